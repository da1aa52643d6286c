/*
 * Stand-in for the company gateway (SSG) that the app logs in to and tunnels through: a small TLS
 * server on 127.0.0.1 speaking the SlSP frames as jp.co.zensavia.common.ssg.SSGSocket and the
 * SP_AUTH_* classes write and read them, plus the 8-byte-session-id tunnel that SSGProxy uses.
 * Test data only: users from <dataDir>/users.txt, the policy from <dataDir>/policy.json.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Frames (all integers big-endian, each frame starts with "SlSP" and its total length):
 * <ul>
 * <li>client info (28 bytes + extra): command at bytes 20-21, sub command at 22-23;
 *     0/0 auth, 1/0 logout + session id, 2/0 policy, 3/0 session count, 3/1 session check + id.</li>
 * <li>policy info (reply to 2/0, 3/0, 3/1): 12-byte header, then the policy JSON or an int.</li>
 * <li>auth specify (16 bytes, byte 9 = 0): asks for the user info frame.</li>
 * <li>user info (16 bytes + user id + password, lengths as u16 at bytes 12 and 14).</li>
 * <li>auth result (28 bytes + policy JSON, byte 9 = 1): Mars port (u16), result, session id,
 *     ext flags.</li>
 * </ul>
 * A connection that starts with anything else is a tunnel: 8-byte session id, then an HTTP
 * proxy request (absolute URL) or CONNECT. The reply starts with the session id echoed, or with
 * 8 zero bytes when the session is unknown or expired.
 */
public class Gateway {

    static final int RESULT_FAIL_AUTH = 0x80000000;
    private static final int IDLE_TIMEOUT = 120000;
    private static final char[] STORE_PASSWORD = "standin".toCharArray();
    private static SSLContext sslContext;

    private final Map<String, Integer> hostMap = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Set<Socket> openSockets = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
    private final SecureRandom random = new SecureRandom();
    private volatile int marsPort;
    private volatile boolean clientCertRequested;
    private volatile int replyDelayMillis;
    private volatile SSLServerSocket serverSocket;
    private File dataDir;

    public void start(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        SSLServerSocket server = (SSLServerSocket) serverContext().getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        serverSocket = server;
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "standin-gateway");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        for (Socket socket : openSockets) {
            closeQuietly(socket);
        }
    }

    /**
     * Relays tunnelled requests for {@code host} (any port) or {@code host:port} to
     * 127.0.0.1:loopbackPort; "host:port" wins over "host".
     */
    public void mapHost(String host, int loopbackPort) {
        hostMap.put(host.toLowerCase(), loopbackPort);
    }

    /**
     * The Mars (SSO vault) port sent in the auth result; 0 = no Mars.
     */
    public void setMarsPort(int port) {
        marsPort = port;
    }

    /**
     * Asks every client for a certificate in the TLS handshake, and ends the handshake of one
     * that sends none (any certificate is accepted).
     */
    public void setClientCertRequested(boolean requested) {
        clientCertRequested = requested;
    }

    /** Waits this long before answering each SlSP frame, as a slow gateway does. */
    public void setReplyDelay(int millis) {
        replyDelayMillis = millis;
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                final SSLSocket socket = (SSLSocket) serverSocket.accept();
                socket.setNeedClientAuth(clientCertRequested);
                openSockets.add(socket);
                Thread handler = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            serve(socket);
                        } catch (IOException e) {
                            // client gone
                        } finally {
                            closeQuietly(socket);
                            openSockets.remove(socket);
                        }
                    }
                }, "standin-gateway-conn");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(SSLSocket socket) throws IOException {
        socket.setSoTimeout(IDLE_TIMEOUT);
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        byte[] head = new byte[8];
        while (true) {
            if (!readFully(in, head, 0, 4)) {
                return;
            }
            if (!readFully(in, head, 4, 4)) {
                return;
            }
            if (head[0] == 'S' && head[1] == 'l' && head[2] == 'S' && head[3] == 'P') {
                byte[] frame = readFrame(in, head);
                if (frame == null || !handleFrame(frame, in, out)) {
                    return;
                }
            } else {
                tunnel(socket, Arrays.copyOf(head, 8), in, out);
                return;
            }
        }
    }

    private boolean handleFrame(byte[] frame, InputStream in, OutputStream out) throws IOException {
        if (frame.length < 28) {
            return false;
        }
        try {
            Thread.sleep(replyDelayMillis);
        } catch (InterruptedException e) {
            return false;
        }
        int cmd = ((frame[20] & 0xFF) << 8) | (frame[21] & 0xFF);
        int sub = ((frame[22] & 0xFF) << 8) | (frame[23] & 0xFF);
        byte[] sid = frame.length >= 36 ? Arrays.copyOfRange(frame, 28, 36) : null;
        if (cmd == 0 && sub == 0) {
            return authenticate(in, out);
        } else if (cmd == 1 && sub == 0) {
            if (sid != null) {
                sessions.remove(hex(sid));
            }
            return false;
        } else if (cmd == 2 && sub == 0) {
            writeReply(out, policyInfo(policyJson(12)));
            return true;
        } else if (cmd == 3 && sub == 0) {
            writeReply(out, policyInfo(ByteBuffer.allocate(4).putInt(sessions.size()).array()));
            return true;
        } else if (cmd == 3 && sub == 1) {
            int valid = (sid != null && sessions.containsKey(hex(sid))) ? 1 : 0;
            writeReply(out, policyInfo(ByteBuffer.allocate(4).putInt(valid).array()));
            return true;
        }
        return false;
    }

    /**
     * Auth specify, then the user info frame, then the auth result. The connection stays open:
     * the proxy sends its tunnelled request on it next.
     */
    private boolean authenticate(InputStream in, OutputStream out) throws IOException {
        ByteBuffer specify = ByteBuffer.allocate(16);
        specify.put(new byte[]{'S', 'l', 'S', 'P'}).putInt(16).put((byte) 1).put((byte) 0).putShort((short) 0).putInt(0);
        writeReply(out, specify.array());

        byte[] head = new byte[8];
        if (!readFully(in, head, 0, 8)) {
            return false;
        }
        byte[] info = readFrame(in, head);
        if (info == null || info.length < 16) {
            return false;
        }
        ByteBuffer buffer = ByteBuffer.wrap(info);
        int userLength = buffer.getShort(12) & 0xFFFF;
        int passwordLength = buffer.getShort(14) & 0xFFFF;
        String user = null;
        String password = null;
        if (userLength > 0 && 16 + userLength + passwordLength <= info.length) {
            user = new String(info, 16, userLength, StandardCharsets.UTF_8);
            password = new String(info, 16 + userLength, passwordLength, StandardCharsets.UTF_8);
        }

        if (user != null && password.equals(readUsers(dataDir).get(user))) {
            byte[] sid = newSessionId();
            sessions.put(hex(sid), user);
            writeReply(out, authResult(0, sid, policyJson(28)));
            return true;
        }
        writeReply(out, authResult(RESULT_FAIL_AUTH, new byte[8], new byte[0]));
        return false;
    }

    private byte[] authResult(int result, byte[] sid, byte[] ext) {
        ByteBuffer buffer = ByteBuffer.allocate(28 + ext.length);
        buffer.put(new byte[]{'S', 'l', 'S', 'P'}).putInt(28 + ext.length);
        buffer.put((byte) 1).put((byte) 1).putShort((short) marsPort);
        buffer.putInt(result).put(sid).putInt(0).put(ext);
        return buffer.array();
    }

    private static byte[] policyInfo(byte[] payload) {
        ByteBuffer buffer = ByteBuffer.allocate(12 + payload.length);
        buffer.put(new byte[]{'S', 'l', 'S', 'P'}).putInt(12 + payload.length).putInt(0).put(payload);
        return buffer.array();
    }

    /**
     * The policy file's bytes; a frame that would be an exact multiple of 8192 bytes long gets
     * one trailing space, so that its last read is a short one (see writeReply).
     */
    private byte[] policyJson(int headerLength) throws IOException {
        byte[] json = Files.readAllBytes(new File(dataDir, "policy.json").toPath());
        if ((headerLength + json.length) % 8192 == 0) {
            json = Arrays.copyOf(json, json.length + 1);
            json[json.length - 1] = ' ';
        }
        return json;
    }

    private byte[] newSessionId() {
        byte[] sid = new byte[8];
        do {
            random.nextBytes(sid);
        } while (sid[0] == 'S' || Arrays.equals(sid, new byte[8]));
        return sid;
    }

    // ---- tunnel ----

    private void tunnel(SSLSocket socket, byte[] sid, InputStream in, OutputStream out) throws IOException {
        if (!sessions.containsKey(hex(sid))) {
            writeReply(out, new byte[8]);
            // the client closes after reading the zeros; read until then
            byte[] skip = new byte[8192];
            try {
                while (in.read(skip) >= 0) {
                    // discard
                }
            } catch (SocketTimeoutException e) {
                // give up
            }
            return;
        }
        socket.setSoTimeout(0);

        ByteArrayOutputStream headBuffer = new ByteArrayOutputStream();
        int end = readHead(in, headBuffer);
        if (end < 0) {
            return;
        }
        byte[] raw = headBuffer.toByteArray();
        String[] lines = new String(raw, 0, end, StandardCharsets.ISO_8859_1).split("\r\n");
        String[] requestLine = lines[0].split(" ");
        if (requestLine.length != 3) {
            writeReply(out, concat(sid, error(400, "Bad Request")));
            return;
        }
        String method = requestLine[0];
        boolean connect = "CONNECT".equalsIgnoreCase(method);
        String host;
        int port;
        String path = null;
        try {
            URI uri = connect ? new URI("tunnel://" + requestLine[1]) : new URI(requestLine[1]);
            if (!connect && !"http".equalsIgnoreCase(uri.getScheme())) {
                throw new IllegalArgumentException(requestLine[1]);
            }
            host = uri.getHost();
            port = uri.getPort() != -1 ? uri.getPort() : 80;
            if (host == null) {
                throw new IllegalArgumentException(requestLine[1]);
            }
            if (!connect) {
                path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
                if (uri.getRawQuery() != null) {
                    path += "?" + uri.getRawQuery();
                }
            }
        } catch (Exception e) {
            writeReply(out, concat(sid, error(400, "Bad Request")));
            return;
        }

        Integer target = resolve(host, port);
        Socket upstream = new Socket();
        try {
            if (target == null) {
                throw new IOException("no route to " + host + ":" + port + " on this machine");
            }
            upstream.connect(new InetSocketAddress("127.0.0.1", target), 10000);
        } catch (IOException e) {
            closeQuietly(upstream);
            writeReply(out, concat(sid, error(502, "Bad Gateway")));
            return;
        }

        try {
            OutputStream toUpstream = upstream.getOutputStream();
            if (connect) {
                writeReply(out, concat(sid, "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1)));
            } else {
                StringBuilder request = new StringBuilder();
                request.append(method).append(' ').append(path).append(' ').append(requestLine[2]).append("\r\n");
                for (int i = 1; i < lines.length; i++) {
                    String name = lines[i].contains(":") ? lines[i].substring(0, lines[i].indexOf(':')).trim() : "";
                    if (name.equalsIgnoreCase("Connection") || name.equalsIgnoreCase("Proxy-Connection")
                            || name.equalsIgnoreCase("Keep-Alive")) {
                        continue;
                    }
                    request.append(lines[i]).append("\r\n");
                }
                request.append("Connection: close\r\n\r\n");
                toUpstream.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
                // the session id goes first on its own, so the app's proxy starts relaying a
                // request body that may still be on its way
                writeReply(out, sid);
            }
            if (raw.length > end + 4) {
                toUpstream.write(raw, end + 4, raw.length - end - 4);
            }
            toUpstream.flush();
            pipe(in, upstream, out);
        } finally {
            closeQuietly(upstream);
        }
    }

    /**
     * 127.0.0.1 port for a tunnelled target: the mapping, else the port itself for a loopback
     * name, else null.
     */
    private Integer resolve(String host, int port) {
        String name = host.toLowerCase();
        Integer mapped = hostMap.get(name + ":" + port);
        if (mapped == null) {
            mapped = hostMap.get(name);
        }
        if (mapped != null) {
            return mapped;
        }
        if (name.equals("localhost") || name.startsWith("127.") || name.equals("[::1]")) {
            return port;
        }
        return null;
    }

    private static void pipe(final InputStream fromClient, final Socket upstream, OutputStream toClient) throws IOException {
        Thread up = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[8192];
                try {
                    OutputStream toUpstream = upstream.getOutputStream();
                    int n;
                    while ((n = fromClient.read(buffer)) >= 0) {
                        toUpstream.write(buffer, 0, n);
                        toUpstream.flush();
                    }
                    upstream.shutdownOutput();
                } catch (IOException e) {
                    // either side closed
                }
            }
        }, "standin-gateway-up");
        up.setDaemon(true);
        up.start();
        byte[] buffer = new byte[8192];
        InputStream fromUpstream = upstream.getInputStream();
        int n;
        try {
            while ((n = fromUpstream.read(buffer)) >= 0) {
                toClient.write(buffer, 0, n);
                toClient.flush();
            }
        } catch (IOException e) {
            // either side closed
        }
    }

    /**
     * Reads up to the blank line; returns the offset of "\r\n\r\n" (the buffer may hold body
     * bytes after it), or -1.
     */
    private static int readHead(InputStream in, ByteArrayOutputStream buffer) throws IOException {
        byte[] chunk = new byte[8192];
        while (buffer.size() < 65536) {
            int n = in.read(chunk);
            if (n < 0) {
                return -1;
            }
            buffer.write(chunk, 0, n);
            byte[] data = buffer.toByteArray();
            for (int i = 0; i + 3 < data.length; i++) {
                if (data[i] == '\r' && data[i + 1] == '\n' && data[i + 2] == '\r' && data[i + 3] == '\n') {
                    return i;
                }
            }
        }
        return -1;
    }

    private static byte[] error(int code, String reason) {
        String body = code + " " + reason + "\n";
        return ("HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: text/plain\r\nContent-Length: "
                + body.length() + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---- helpers ----

    /**
     * users.txt: one "account:password" a line; blank lines and lines starting with # are
     * skipped. The gateway and the vault read the same file.
     */
    static Map<String, String> readUsers(File dataDir) throws IOException {
        Map<String, String> users = new HashMap<>();
        for (String line : Files.readAllLines(new File(dataDir, "users.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#") || line.indexOf(':') < 0) {
                continue;
            }
            users.put(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 1));
        }
        return users;
    }

    private static byte[] readFrame(InputStream in, byte[] head) throws IOException {
        int length = ByteBuffer.wrap(head, 4, 4).getInt();
        if (length < 8 || length > (1 << 20)) {
            return null;
        }
        byte[] frame = Arrays.copyOf(head, length);
        return readFully(in, frame, 8, length - 8) ? frame : null;
    }

    private static boolean readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
        int done = 0;
        while (done < length) {
            int n = in.read(buffer, offset + done, length - done);
            if (n < 0) {
                return false;
            }
            done += n;
        }
        return true;
    }

    /**
     * SSGSocket.readResponse reads 8192 bytes at a time and stops at the first shorter read, and
     * the tunnel's first reply is read with one read: a reply goes out in writes of 8192 bytes
     * (one TLS record each), the last one shorter.
     */
    private static void writeReply(OutputStream out, byte[] data) throws IOException {
        for (int offset = 0; offset < data.length; offset += 8192) {
            out.write(data, offset, Math.min(8192, data.length - offset));
            out.flush();
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // nothing to do
        }
    }

    /**
     * A self-signed key pair for 127.0.0.1 / localhost made once per process with the JDK's
     * keytool. Client certificates, when asked for, are accepted as they come.
     */
    private static synchronized SSLContext serverContext() throws IOException {
        if (sslContext != null) {
            return sslContext;
        }
        File store = File.createTempFile("standin-gateway", ".p12");
        try {
            store.delete();
            File keytool = new File(System.getProperty("java.home"), "bin" + File.separator + "keytool");
            if (!keytool.exists() && System.getenv("JAVA_HOME") != null) {
                keytool = new File(System.getenv("JAVA_HOME"), "bin" + File.separator + "keytool");
            }
            Process process = new ProcessBuilder(keytool.getPath(), "-genkeypair", "-alias", "gateway",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", new String(STORE_PASSWORD), "-keypass", new String(STORE_PASSWORD))
                    .redirectErrorStream(true).start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            InputStream processOut = process.getInputStream();
            byte[] chunk = new byte[1024];
            int n;
            while ((n = processOut.read(chunk)) >= 0) {
                output.write(chunk, 0, n);
            }
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            InputStream storeIn = Files.newInputStream(store.toPath());
            try {
                keyStore.load(storeIn, STORE_PASSWORD);
            } finally {
                storeIn.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, STORE_PASSWORD);
            TrustManager anyClient = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), new TrustManager[]{anyClient}, null);
            sslContext = context;
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            store.delete();
        }
    }
}
