package jp.co.zensavia.common.utils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * Checks that the SSG's server certificate was issued for the host name connected to (subject
 * alternative names, else the common name; wildcards as RFC 2818 allows).
 */
public class SSBHostnameVerifier implements HostnameVerifier {
    public static final SSBHostnameVerifier INSTANCE = new SSBHostnameVerifier();

    private SSBHostnameVerifier() {
    }

    @Override
    public boolean verify(String host, SSLSession session) {
        return OkHostnameVerifier.INSTANCE.verify(host, session);
    }
}
