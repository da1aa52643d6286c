/*
 * Runs one SSG connection request at a time on the shared AsyncTask thread pool and reports its
 * progress to observers as Event values through java.util.Observable. A connect starts a
 * ConnectAsyncTask whose background step calls mConnect.sendRequest, and the outcome comes back on
 * the main thread. A cancel stops the request through mConnect and reports a cancel error itself.
 * Callers read the outcome once with getConnectResult.
 */
package jp.co.zensavia.common.utils;

import android.os.AsyncTask;

import androidx.annotation.VisibleForTesting;

import java.util.Observable;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.ssg.SSGSocket;

/**
 * Task class for connecting to SSG server.
 * The request runs in a doInBackground Thread; when cancel is requested the
 * thread is not interrupted and its result is ignored.
 * This class help managing Async Task easier.
 */
public class SSGProxyConnectTask extends Observable {
	public enum Event {
		STARTED_STATE_CHANGED,
		SSG_SOCKET_ERROR_CHANGED,
		SSG_SET_RESULT,
	};

    public boolean started;
    public SSGSocket.SSG_SOCKET_ERROR socketError;
    public AsyncTask<SSGProxyConnectionInfo, Void, SSGProxyConnectResult> connectTask;

    @VisibleForTesting
	public SSGProxyConnect mConnect = new SSGProxyConnect();
    public SSGProxyConnectResult result = null;
    
    public class ConnectAsyncTask extends AsyncTask<SSGProxyConnectionInfo, Void, SSGProxyConnectResult>{

        @Override
        public void onPostExecute(SSGProxyConnectResult result) {
        	SSBLog.v();
        	
        	updateStarted(false);
            updateSocketError(result.getSsgSocketError());
            updateResult(result);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public SSGProxyConnectResult doInBackground(SSGProxyConnectionInfo... arg0) {
        	SSBLog.d();

        	return mConnect.sendRequest(arg0[0]);
        }
    };

    public void cancel() {
    	SSBLog.v();
    	
    	// A repeated cancel, or a cancel before any connect, does nothing and sends no events.
    	if (!started) return;
    	updateStarted(false);
    	
        this.mConnect.cancelConnect();
        // Passing false lets the running sendRequest finish. No onPostExecute follows a cancel, so
        // cancel reports the new state itself.
        this.connectTask.cancel(false);
        updateSocketError(SSGSocket.SSG_SOCKET_ERROR.SSGSOCKET_ERR_CANCEL);
    }
    
    public void connect(SSGProxyConnectionInfo info) {
    	// A second connect while one is running is ignored, not queued.
    	if (this.started) return;
    	
    	updateStarted(true);
    	// The result is cleared so hasResult stays false for the whole run.
    	this.result = null;
    	this.connectTask = new ConnectAsyncTask();
    	this.connectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, info);
    }
    
    public final void updateResult(SSGProxyConnectResult result) {
    	this.result = result;
    	// setChanged must come first or notifyObservers does nothing. Unlike updateStarted, this
    	// method and updateSocketError notify even when the value is unchanged.
    	setChanged();
    	notifyObservers(Event.SSG_SET_RESULT);
    }
    
    public final void updateSocketError(SSGSocket.SSG_SOCKET_ERROR error) {
    	this.socketError = error;
    	setChanged();
    	notifyObservers(Event.SSG_SOCKET_ERROR_CHANGED);
    }
    
    public final void updateStarted(boolean started) {
    	// Notification is skipped when the state is unchanged, for example on a cancel that comes
    	// after onPostExecute.
    	if (this.started == started) return;
    	
    	this.started = started;
    	setChanged();
    	notifyObservers(Event.STARTED_STATE_CHANGED);
    }
    
    public boolean isStarted() {
    	return this.started;
    }

    public SSGProxyConnectResult getConnectResult() {
    	// The result is handed out once: a second call returns null, and hasResult turns false.
    	SSGProxyConnectResult ret = this.result;
    	this.result = null;
    	return ret;
    }
    
    public SSGSocket.SSG_SOCKET_ERROR getSsgSocketError() {
    	return socketError;
    }
    
    public boolean hasResult() {
    	return (this.result != null);
    }

}
