/*
 * Wraps the socket factory of a given SSLContext and passes every call through to it. The overload
 * that takes a host string and a port, and the layered-socket overload, first write the host name
 * into the InetAddress through reflection. In the first case, the name is resolved to an address,
 * the original name is written back onto that address, and the address is passed to the delegate.
 * The remaining overloads and the cipher-suite getters pass straight through.
 */
package jp.co.zensavia.common.ssg;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class MySSLSocketFactory extends SSLSocketFactory {

    /**
     * Set once in the constructor, and every override forwards to it.
     */
    public SSLSocketFactory delegate;

    /**
     * SSLSocketFactoryオブジェクトを取得する
     * 
     * @param context SSLContext
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws UnrecoverableKeyException
     */
    public MySSLSocketFactory(SSLContext context) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
        this.delegate = context.getSocketFactory();
    }

    /**
     * Writes the private hostName field of InetAddress through reflection. If the field is missing
     * or access is refused, the exception is swallowed and the address keeps whatever name it had.
     */
    public final void spoofHostName(InetAddress ipAddress, String host) {
        try {
            Field hostNameField = InetAddress.class.getDeclaredField("hostName");
            hostNameField.setAccessible(true);
            hostNameField.set(ipAddress, host);
        } catch (Exception e) {
            // ホスト名を設定できない場合は無視する
        }
    }

    @Override
    public Socket createSocket(String string, int i) throws IOException, UnknownHostException {
        // Resolves the name first, and a failed lookup throws UnknownHostException to the caller.
        InetAddress inetAddress = InetAddress.getByName(string);
        spoofHostName(inetAddress, string);
        // The delegate receives the address object carrying the name, not the original string.
        return delegate.createSocket(inetAddress, i);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(InetAddress addr, int port) throws IOException {
        return delegate.createSocket(addr, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        // Passes the host string directly to the delegate without the reflection step.
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Writes the name onto the address of the existing socket before wrapping it. If the
        // socket is not connected, its address is null, and the exception that follows is
        // swallowed in spoofHostName.
        spoofHostName(s.getInetAddress(), host);
        return delegate.createSocket(s, host, port, autoClose);
    }
}
