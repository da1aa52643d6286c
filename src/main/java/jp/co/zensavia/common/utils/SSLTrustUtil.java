/*
 * Holds the TLS key and trust managers for a client connection and hands them out as arrays in the
 * form javax.net.ssl APIs take. The trust manager is fixed when the object is built. The key
 * manager exists only after setAlias has loaded both a private key and a certificate chain from
 * Android KeyChain for one alias.
 */
package jp.co.zensavia.common.utils;

import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainException;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import jp.co.zensavia.common.log.SSBLog;

public class SSLTrustUtil  {
	public Context context;
	public String alias;
	public PrivateKey privateKey;
	public X509Certificate[] certificateChain;
	public X509TrustManager trustManager;
	public X509KeyManager keyManager;
	
	
	
	public SSLTrustUtil(Context context) {
		super();
		this.context = context;
		this.alias = null;
		this.privateKey = null;
		this.certificateChain = null;
		this.trustManager = new TrustAllManager();
		this.keyManager = null;
	}

	public KeyManager[] createKeyManager(){
		// This is null until setAlias succeeds, which means no client certificate is offered.
		return (this.keyManager == null ? null :
			new KeyManager[]{this.keyManager});
	}
	
	public TrustManager[] createTrustManager(){
		return (this.trustManager == null ? null :
			new TrustManager[]{this.trustManager});
	}
	
	public X509TrustManager getX509TrustManager() {
		return trustManager;
	}

	public void setAlias(String alias) {
		// Everything is cleared first, so a failed lookup leaves no key from an earlier alias. A
		// null or empty alias only clears.
		this.alias = null;
		this.keyManager = null;
		this.privateKey = null;
		this.certificateChain = null;
		
		if( alias != null && ! alias.isEmpty()){
			
			this.alias = alias;
			
			try{
				// Both calls may block while waiting on the KeyChain service. On failure the
				// exception is logged and the missing part stays null.
				this.privateKey = KeyChain.getPrivateKey(context, this.alias);
				this.certificateChain = KeyChain.getCertificateChain(context, this.alias);
			}catch(KeyChainException | InterruptedException e){
				SSBLog.d(e);
			}
			
			if(this.privateKey != null && this.certificateChain != null){
				// 証明書と秘密鍵が取得できれば、KeyManagerを生成
				this.keyManager = new KeyManagerImpl();
			}			
		}
	}

	/**
	 * Serves only the one alias held by the outer object and ignores the keyType, issuers and
	 * alias arguments. Because it reads the outer fields, a later setAlias changes what it
	 * returns. Server-side and listing calls throw.
	 */
	public class KeyManagerImpl extends X509ExtendedKeyManager{
		@Override
		public String[] getClientAliases(String keyType, Principal[] issuers) {
			throw new UnsupportedOperationException();
		}
		@Override
		public String chooseClientAlias(String[] keyType,
				Principal[] issuers, Socket socket) {
			return SSLTrustUtil.this.alias;
		}
		@Override
		public String[] getServerAliases(String keyType, Principal[] issuers) {
			throw new UnsupportedOperationException();
		}
		@Override
		public String chooseServerAlias(String keyType, Principal[] issuers,
				Socket socket) {
			throw new UnsupportedOperationException();
		}
		@Override
		public X509Certificate[] getCertificateChain(String alias) {
			return SSLTrustUtil.this.certificateChain;
		}
		@Override
		public PrivateKey getPrivateKey(String aliass) {
			return SSLTrustUtil.this.privateKey;
		}
	}

	
	// Accepts every client and server certificate without checking.
	public class TrustAllManager implements X509TrustManager {

		@Override
		public void checkClientTrusted(X509Certificate[] arg0, String arg1)
				throws CertificateException {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] arg0, String arg1)
				throws CertificateException {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// An empty array, not null, which names no issuers.
			return new X509Certificate[0];
		}
		
	}
}
