/*
 * Gathers what one SSG connection needs (proxy, settings, credentials, an optional client
 * certificate chain and three flags) and lets SSGProxyConnectTask drive the proxy with it.
 * ExecuteTask builds the object on a pool thread, because the constructor reads KeyChain and
 * preferences. It then applies any non-null flag overrides on the main thread and passes the
 * object to SSGProxyConnectTask.connect. The other methods wrap SSGProxy calls: setting connection
 * parameters, connecting, fetching a policy, and reading the policy back from the proxy's
 * extension data.
 */
package jp.co.zensavia.common.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.security.KeyChain;
import android.security.KeyChainException;

import androidx.annotation.NonNull;

import java.security.cert.X509Certificate;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.CommonSharedPreferences;
import jp.co.zensavia.common.ssg.SSGPolicy;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.common.ssg.SSGProxy;
import jp.co.zensavia.common.ssg.SSGSocket;

public class SSGProxyConnectionInfo {
	public final SSGProxy proxy;
	public final String username;
	public final String mPassword;
	public final String certAlias;
	public X509Certificate[] certificateChain = null;
	public AccessPoint.SettingData settingData;
	/**
	 * These are the values that stay in place when ExecuteTask gets null for a flag: errors
	 * ignored, no reconnect, and login required.
	 */
	public boolean ignoreError = true;
	public boolean reconnect = false;
	public boolean policyOnly = false;
	
	/**
	 * Each flag override is a Boolean, so that null can mean keep the field's default.
	 */
	public static class ExecuteTask extends AsyncTask<Object, Void, SSGProxyConnectionInfo> {
		public final SSGProxyConnectTask task;
		public final Boolean ignoreError;
		public final Boolean reconnect;
		public final Boolean policyOnly;
		
		public ExecuteTask(@NonNull SSGProxyConnectTask task,
				Boolean ignoreError, Boolean reconnect, Boolean policyDownloadOnly) {
			this.task = task;
			this.ignoreError = ignoreError;
			this.reconnect = reconnect;
			this.policyOnly = policyDownloadOnly;
		}

		public static void login(@NonNull SSGProxyConnectTask task, boolean ignoreError,
				@NonNull Context context, @NonNull AccessPoint.SettingData settingData, @NonNull SSGProxy proxy,
				String username, String password, String certAlias) {
			// The six varargs must follow the order in which doInBackground casts them: context,
			// settings, proxy, username, password, certAlias.
			new ExecuteTask(task, ignoreError, null, null).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR,
					context, settingData, proxy, username, password, certAlias);
		}

		public static void reconnect(@NonNull SSGProxyConnectTask task, boolean ignoreError,
				@NonNull Context context, @NonNull AccessPoint.SettingData settingData, @NonNull SSGProxy proxy,
				String username, String password) {
			// This overload passes a null certAlias, so the object it builds loads no certificate
			// chain.
			new ExecuteTask(task, ignoreError, true, null).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR,
					context, settingData, proxy, username, password, null);
		}
		
		public static void reconnect(@NonNull SSGProxyConnectTask task, boolean ignoreError,
				@NonNull Context context, @NonNull AccessPoint.SettingData settingData, @NonNull SSGProxy proxy,
				String username, String password, String certAlias) {
			new ExecuteTask(task, ignoreError, true, null).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR,
					context, settingData, proxy,
					username, password, certAlias);
		}

		public static void getPolicy(@NonNull SSGProxyConnectTask task,
				@NonNull Context context, @NonNull AccessPoint.SettingData settingData,	@NonNull SSGProxy proxy,
				String certAlias) {
			// No credentials are passed, and ignoreError keeps its default of true. Setting
			// policyOnly to true makes isLoginRequired return false.
			new ExecuteTask(task, null, null, true)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					context, settingData, proxy, null, null,  certAlias);
		}

		@Override
		public SSGProxyConnectionInfo doInBackground(Object... arg0) {
			// The object is built here, off the main thread, because the constructor may block on
			// KeyChain.
			SSGProxyConnectionInfo info = new SSGProxyConnectionInfo(
					(Context)arg0[0], (AccessPoint.SettingData)arg0[1], (SSGProxy)arg0[2],
			(String)arg0[3], (String)arg0[4], (String)arg0[5]);
			
			return info;
		}

		@Override
		public void onPostExecute(SSGProxyConnectionInfo info) {
			// This runs on the main thread, so connect and its observer events happen there too.
			if (this.reconnect != null) {
				info.setReconnect(this.reconnect);
			}
			if (this.policyOnly != null) {
				info.setPolicyOnly(this.policyOnly);
			}
			if (this.ignoreError != null) {
				info.setIgnoreError(this.ignoreError);
			}
			this.task.connect(info);
		}
	}
    
    public SSGSocket.SSG_SOCKET_ERROR connectSsg() {
		// ignoreError here is the value after any ExecuteTask override and any
		// updateIgnoreErrorFromPolicy call.
		return proxy.connect_ssg(ignoreError, settingData.getDefaultSSGPolicy());
    }

    public X509Certificate[] getCertificateChain() {
        return this.certificateChain;
    }

    public SSGSocket.SSG_SOCKET_ERROR getPolicyError() {
    	return proxy.get_policy_ssg();
    }
    
    public SSGPolicy getPolicy2() {
    	return parsePolicy(proxy.getExt_data());
    }

    public final SSGPolicy parsePolicy(byte[] extData) {
		// Null extension data gives null, and the callers below then leave their state unchanged.
		if (extData != null) {
			return new SSGPolicy(extData);
		}
		return null;
    }
    public boolean isIgnoreError() {
        return ignoreError;
    }

    public boolean isLoginRequired() {
        return !this.policyOnly;
    }

    public boolean isReconnect() {
		return reconnect;
	}

    public void setPolicyOnly(boolean policyOnly) {
    	this.policyOnly = policyOnly;
    }

    public void setReconnect(boolean reconnect) {
		this.reconnect = reconnect;
	}
    
    public void applyConnectionParams() {
		// A null certAlias is sent as an empty string. Server, port and the info item come from
		// settingData.
		proxy.set_ssg_connection_param(
				settingData.getServer(),
				settingData.getPort(),
				username, mPassword,
				certAlias!=null?certAlias:"",
				settingData.getSSGInfoItem());
    }

    public void updateIgnoreErrorFromPolicy() {
    	SSGPolicy ssgPolicy = parsePolicy(proxy.getExt_data());
    	if (ssgPolicy != null) {
    		// For example, a policy that asks for the server certificate warning sets ignoreError
    		// to false.
    		this.ignoreError = !SSGPolicyUtil.showServerCertificateWarning(ssgPolicy);
    	}
    }
    
    public void applyPolicy() {
    	SSGPolicy ssgPolicy = parsePolicy(proxy.getExt_data());
    	if (ssgPolicy != null) {
    		settingData.setSSGPolicy(ssgPolicy);
    	}
    }

    public void setIgnoreError(boolean ignoreError) {
		this.ignoreError = ignoreError;
	}

	public SSGProxyConnectionInfo(@NonNull Context context, @NonNull AccessPoint.SettingData settingData,
    	@NonNull SSGProxy proxy, String username, String password, String certAlias) {
		this.settingData = settingData;
		if (this.settingData.getSSGPolicy() != null) {
			this.settingData.getSSGPolicy().getLastUpdatePolicy();
		}
		this.proxy = proxy;
		this.username = username;
		this.mPassword = password;
		this.certAlias = certAlias;
    	
	    // certAlias only decides whether the lookup runs; the chain is fetched under
	    // settingData.getCertificate(). If KeyChain fails, the error is logged and
	    // certificateChain stays null.
	    if (this.certAlias != null) {
			try {
				this.certificateChain = KeyChain.getCertificateChain(context, settingData.getCertificate());
			} catch (KeyChainException | InterruptedException e) {
				SSBLog.t(e);
			}
		}
	    // The previously saved SSG info list and its position are restored into the proxy for this
	    // connection.
	    CommonSharedPreferences preferences = new CommonSharedPreferences(context);
	    proxy.setSSGInfoItems(preferences.getPrevSSGInfoList());
	    proxy.setSSGInfoItemsPos(preferences.getPrevSSGInfoListPos());
    }

}
