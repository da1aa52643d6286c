/*
 * Runs one request to the MARS REST server as an androidx AsyncTaskLoader and saves the outcome in
 * preferences. The constructor reads the port, server address, TLS flag and the stored credentials
 * or ticket, then builds an HttpRequest. loadInBackground sends it through executeRequest, and for
 * a combined login it then sends a PASS request using the ticket it has just saved. deliverResult,
 * on the main thread, writes or clears login info or PASS entries according to requestType, which
 * loadInBackground may have changed, and then passes the result on without its body. The result is
 * cached, so when loading starts again the cached result is delivered instead of reconnecting.
 */
package jp.co.zensavia.common.utils;

import android.content.Context;
import android.os.Build;

import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.annotations.SerializedName;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.CommonSharedPreferences;
import jp.co.zensavia.common.preferences.MarsPreferences;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * The constructor fixes which request runs; request, requestType, serverAddress and useTls are
 * then read again by loadInBackground and deliverResult.
 */
public class MarsConnectTaskLoader extends AsyncTaskLoader<MarsConnectTaskLoader.ResultData> {
    /**
     * リクエストタイプ：認証チケット取得
     */
    public static final int CONNECT_REQUEST_AUTH = 1;

    /**
     * リクエストタイプ：認証チケット取得 (+ ticket を利用した PASS 取得)
     */
    public static final int CONNECT_AUTH_AND_GET_PASS = 4;

    /**
     * リクエストタイプ：PASS 取得
     */
    private static final int CONNECT_REQUEST_PASS = 2;

    /**
     * リクエストタイプ：ログアウト
     */
    private static final int CONNECT_REQUEST_LOGOUT = 3;

    /**
     * 処理中のリクエストのタイプ
     * @see #CONNECT_REQUEST_AUTH
     */
    public int requestType = 0;

    /**
     * サーバとの通信リクエスト
     */
    public HttpRequest request = null;

    /**
     * サーバからの返答格納
     */
    public ResultData result = null;

    /**
     * TLS を利用するか否かと MARS サーバのアドレス
     */
    public boolean useTls;
    /**
     * Stays null when no port is stored; loadInBackground appends the PASS path to it for the
     * follow-up request.
     */
    public String serverAddress;


    /**
     * Takes CONNECT_REQUEST_AUTH, CONNECT_AUTH_AND_GET_PASS, or the private values 2 and 3; any
     * other type leaves request null, so loading yields ResultData(false).
     */
    public MarsConnectTaskLoader(Context context, int requestType) {
        super(context);

        this.requestType = requestType;

        // preferenceの取得
        CommonSharedPreferences sharedPreferences = new CommonSharedPreferences(context);

        // MARS unavailable
        int port = sharedPreferences.getMarsPort();
        // No port (-1 when none is stored) leaves request, serverAddress and useTls at their
        // defaults. loadInBackground then returns a failed result without touching the network.
        if (port <= 0) {
            return;
        }
        // SSG ポリシーからサーバアドレスを取得
        serverAddress = SSGPolicyUtil.getMarsServerAddress(context);
        useTls = sharedPreferences.useTLS();

        switch (requestType) {
            case CONNECT_REQUEST_AUTH:
            case CONNECT_AUTH_AND_GET_PASS:
                // Both login types send the stored account and password. The combined type is then
                // stored as CONNECT_REQUEST_AUTH with the pending flag set, which tells
                // loadInBackground to chain the PASS request.
                request = HttpRequest.createLoginRequest(serverAddress + "/rest/user/login",
                        sharedPreferences.getAccount(), sharedPreferences.getPassword(), useTls);
                if (requestType == CONNECT_AUTH_AND_GET_PASS) {
                    this.requestType = CONNECT_REQUEST_AUTH;
                    HttpRequest.setPassRequestPending(request, true);
                }
                break;
            case CONNECT_REQUEST_PASS:
                // createGetRequest and createPostRequest return null when no ticket is stored, so
                // a PASS or logout without a prior login fails in loadInBackground without any
                // network call.
                request = HttpRequest.createGetRequest(serverAddress + "/rest/user/pass",
                        new MarsPreferences(context).getTicketCode(), useTls);
                break;
            case CONNECT_REQUEST_LOGOUT:
                request = HttpRequest.createPostRequest(serverAddress + "/rest/user/logout",
                        new MarsPreferences(context).getTicketCode(), useTls);
                break;
            default:
                break;
        }
    }

    /**
     * Cancels any running load and drops the cached result, so the next start loads from the
     * server again.
     */
    @Override
    public void onReset() {
        super.onReset();
        onStopLoading();
        result = null;
    }

    @Override
    public void onStartLoading() {
        // A cached result goes straight to the base class and skips this class's deliverResult.
        // Preferences are therefore not written a second time, and the body, already nulled, stays
        // null.
        if (result != null) {
            super.deliverResult(result);
            return;
        }

        SSBLog.d("" + getId());

        // On every path that reaches here result is null, so forceLoad always runs;
        // takeContentChanged is still evaluated first and clears the content-changed flag.
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    public void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        super.onStopLoading();
        cancelLoad();
    }

    /**
     * 取得したレスポンス（ByteBuffer）からログイン情報を生成する。
     * @return ログイン情報
     */
    public final MarsLoginInfo parseLoginInfo(ByteBuffer data) {
        // Copies the bytes from the buffer's position to its limit, which moves the position to
        // the limit, so a second parse of the same buffer sees no bytes. The text is decoded with
        // the platform default charset.
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);

        String json = new String(bytes);
        return (MarsLoginInfo) GsonUtils.getObjectFromJson(json, MarsLoginInfo.class);
    }

    /**
     * リクエストを発行する。
     * （引数は渡されないため、事前にこのインスタンス内に request をセットしておく必要がある）
     */
    public final ResultData executeRequest() {
        // Returns null when an exception is thrown before the status code is read, such as an
        // unknown host or a TLS setup failure. Otherwise it returns a ResultData whose success is
        // true only for status 200.
        HttpURLConnection connection = null;
        ResultData resultData = null;

        try {
            // ローカルのプロキシ経由で接続する
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 1235));

            // Only the socket goes to the HTTP proxy on local port 1235; the full server URL is
            // kept, so the proxy receives it in the request line for HTTP or in a CONNECT tunnel
            // for HTTPS.
            connection = (HttpURLConnection) new URL(HttpRequest.getUrl(request)).openConnection(proxy);
            connection.setRequestMethod(HttpRequest.getMethod(request).toString());

            // Allows 15 seconds each for connecting and for waiting on data; exceeding either
            // throws SocketTimeoutException, an IOException caught below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            connection.setDoInput(true);
            // The comparison is inclusive, so API level 18 itself also sends the close header.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Intentionally turn off HTTP keep-alive.
                connection.setRequestProperty("Connection", "close");
            }

            // For a key that is already set, such as Connection from the step above, the value is
            // added as a second value rather than replacing the first; new keys are simply set.
            for (Map.Entry<String, String> header : HttpRequest.getHeaders(request).entrySet()) {
                if (connection.getRequestProperty(header.getKey()) == null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                } else {
                    connection.addRequestProperty(header.getKey(), header.getValue());
                }
            }

            // init with three nulls picks the platform defaults for key managers and the random
            // source as well as for trust managers.
            if (HttpRequest.isTls(request)) {
                // use the platform's default trust managers
                SSLContext sslcontext = SSLContext.getInstance("TLS");
                sslcontext.init(null, null, null);
                SSLSocketFactory NoSSLv3Factory = sslcontext.getSocketFactory();
                ((HttpsURLConnection)connection).setSSLSocketFactory(NoSSLv3Factory);
            }

            // Only a POST with a body writes output. The login request qualifies; logout is a POST
            // with a null body, so it sends headers only.
            if (HttpRequest.getMethod(request) == HttpMethod.POST && request != null && HttpRequest.getBody(request) != null) {
                connection.setDoOutput(true);
                // Fixed-length streaming sends Content-Length up front and streams the body
                // without buffering the whole request.
                connection.setFixedLengthStreamingMode(HttpRequest.getBody(request).getBytes().length);

                DataOutputStream os = new DataOutputStream(connection.getOutputStream());
                os.write(HttpRequest.getBody(request).getBytes("UTF-8"));
                os.flush();
                os.close();

            }


            // The status is read first, so resultData already exists when getInputStream throws
            // for an error status. A 201 or 204 gives success false even though its body is still
            // read.
            resultData = new ResultData(connection.getResponseCode() == HttpURLConnection.HTTP_OK);
            resultData.body = ByteBuffer.wrap(IOUtils.toByteArray(connection.getInputStream()));

        } catch (UnknownHostException | FileNotFoundException exception) {
            // Reached for an unknown host, where resultData is still null, or for the
            // FileNotFoundException that HttpURLConnection throws from getInputStream on 404 or
            // 410, where resultData already holds success false.
            SSBLog.d(exception);

            // エラーレスポンスが取得できる場合はその内容をログに出力する
            if (connection != null) {
                InputStream errorStream = connection.getErrorStream();
                if (errorStream != null) {
                    try {
                        ResultData.ErrorInfo error;
                        byte[] contents = IOUtils.toByteArray(connection.getErrorStream());
                        ByteBuffer data = ByteBuffer.wrap(contents);
                        String errorResponse = new String(data.array(), "UTF-8");

                        // When a ResultData exists, the code and msg fields of the error JSON are
                        // stored on it for the caller; otherwise the raw error text is only
                        // logged.
                        if (resultData != null) {
                            error = (ResultData.ErrorInfo) GsonUtils.getObjectFromJson(errorResponse, ResultData.ErrorInfo.class);
                            resultData.error = error;
                            if (resultData.error != null) {
                                SSBLog.d("connection error. %s (%s)", resultData.error.getMessage(), resultData.error.getCode());
                            } else {
                                // パースに失敗
                                SSBLog.d("connection error. (ERROR_CONNECT_FAIL)");
                            }
                        } else {
                            SSBLog.d("connection error. (%s)", errorResponse);
                        }
                    } catch (IOException e) {
                        SSBLog.d(e);
                    }
                }
            }
        } catch (IOException ioException) {
            // Other I/O failures, including timeouts and error statuses other than 404 and 410,
            // are only logged. resultData is returned as it stood: null, or with success false and
            // no body.
            SSBLog.d(ioException);
        } catch (NoSuchAlgorithmException e) {
            SSBLog.d(e);
        } catch (KeyManagementException e) {
            SSBLog.d(e);
        } finally {
            // Runs on every path, after the body or error stream has already been read into
            // memory.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return resultData;
    }

    /**
     * サーバとの通信結果を格納するクラス。
     */
    @SuppressWarnings("unused")
    public class ResultData {
        /**
         * success is fixed at construction; executeRequest fills body and error afterwards, and
         * deliverResult sets body to null before handing the object on.
         */
        public final boolean success;
        public ByteBuffer body = null;
        public ErrorInfo error = null;

        public ResultData(boolean isSuccess) {
            this.success = isSuccess;
        }

        public boolean isSuccess() {
            return success;
        }

        /**
         * サーバからのエラーメッセージを格納するクラス。
         */
        public class ErrorInfo {
            /**
             * Gson fills this from an error body with code and msg keys; a key missing from the
             * JSON leaves its field null.
             */
            @SerializedName("code")
            public String code;
            @SerializedName("msg")
            public String message;

            public String getCode() {
                return code;
            }

            public String getMessage() {
                return message;
            }
        }
    }


    /**
     * リクエストを実行する。
     * ログインに成功し PASS 取得が保留されている場合は、続けて PASS 取得リクエストを実行する。
     */
    @Override
    public ResultData loadInBackground() {
        // Runs on a worker thread. A null request, or a null from executeRequest, becomes
        // ResultData(false).
        ResultData result;
        if (request == null) {
            // request is null. config request first.
            return new ResultData(false);
        }
        result = executeRequest();

        if (result == null) {
            return new ResultData(false);
        }

        if (result.isSuccess() && result.body != null) {
            // For the combined login the ticket is saved here rather than in deliverResult,
            // because the PASS request that follows reads it back from MarsPreferences.
            if (HttpRequest.isPassRequestPending(request)) {
                MarsPreferences marsPreferences = new MarsPreferences(getContext());
                marsPreferences.setMarsLoginInfo(parseLoginInfo(result.body));
                HttpRequest passRequest = HttpRequest.createGetRequest(serverAddress + "/rest/user/pass", marsPreferences.getTicketCode(), useTls);
                // If no ticket came back, passRequest is null and request keeps its pending flag,
                // so deliverResult's auth branch removes the login info saved just above.
                // Otherwise request and requestType switch to PASS, and deliverResult stores the
                // PASS entries.
                if (passRequest != null) {
                    this.request = passRequest;
                    this.requestType = CONNECT_REQUEST_PASS;
                    result = executeRequest();
                    if (result == null) {
                        result = new ResultData(false);
                    }
                }
            }
        }

        return result;
    }

    @Override
    public void deliverResult(ResultData data) {
        // When the loader is reset, the data is neither cached nor delivered.
        if (isReset()) {
            // deliver method is undeliverable because Loader is being reset.
            return;
        }

        this.result = data;

        if (this.result != null) {
            MarsPreferences marsPreferences = new MarsPreferences(getContext());

            // auth request
            if (this.requestType == CONNECT_REQUEST_AUTH) {
                MarsLoginInfo loginInfo;
                // The pending flag can only still be set here if the PASS step never started,
                // because login failed or no ticket was returned, so the login info is removed. A
                // plain login saves the info only on success with a body.
                if (this.result.isSuccess() && !HttpRequest.isPassRequestPending(request) && this.result.body != null) {
                    loginInfo = parseLoginInfo(this.result.body);
                    marsPreferences.setMarsLoginInfo(loginInfo);
                } else {
                    marsPreferences.removeMarsLoginInfo();
                }
            }

            // get pass request
            else if (this.requestType == CONNECT_REQUEST_PASS) {
                if (this.result.isSuccess()) {
                    if (this.result.body != null) {
                        // The PASS body is passed to setPassItems as text in the default charset.
                        // A success with no body leaves the stored entries untouched, while any
                        // failure clears them.
                        byte[] bytes = new byte[this.result.body.remaining()];
                        this.result.body.get(bytes);

                        String json = new String(bytes);
                        MarsPreferences.setPassItems(json);

                    }
                } else {
                    MarsPreferences.clearPassEntries();
                }
            }

            // logout request
            else if (this.requestType == CONNECT_REQUEST_LOGOUT) {
                // Logout removes the local login info whatever the server answered.
                marsPreferences.removeMarsLoginInfo();
            }
        }


        if (this.result != null) {
            // The delivered and cached result carry only success and error; the auth and PASS
            // branches have already moved the buffer to its limit.
            this.result.body = null;
        }

        super.deliverResult(this.result);
    }

    /**
     * Describes one call: method, URL, headers, an optional body, the TLS flag and the
     * pending-PASS flag. The ticket factories return null when there is no ticket.
     */
    public static class HttpRequest {
        public final HttpMethod method;
        public final String url;
        public String body;
        public Map<String, String> headers = new HashMap<>();
        /**
         * Set only for the combined login; loadInBackground checks it after a successful login to
         * decide whether to chain the PASS request.
         */
        public boolean passRequestPending = false;
        public final boolean useTls;

        public HttpRequest(HttpMethod method, String url, boolean useTls) {
            this.method = method;
            this.url = url;
            this.useTls = useTls;
        }

        public static boolean isTls(HttpRequest request) {
            return request.useTls;
        }

        public static boolean isPassRequestPending(HttpRequest request) {
            return request.passRequestPending;
        }

        public static boolean setPassRequestPending(HttpRequest request, boolean enabled) {
            // Returns the value just assigned.
            return request.passRequestPending = enabled;
        }

        public static HttpRequest createLoginRequest(String url, String account, String password, boolean useTls) {
            return HttpRequest.buildPassRequest(url, account, password, useTls);
        }

        public static HttpRequest createGetRequest(String url, String ticket, boolean useTls) {
            return HttpRequest.buildGetRequest(url, ticket, useTls);
        }

        public static HttpRequest createPostRequest(String url, String ticket, boolean useTls) {
            return HttpRequest.buildPostRequest(url, ticket, useTls);
        }

        public static String getUrl(HttpRequest request) {
            return request.url;
        }

        public static HttpMethod getMethod(HttpRequest request) {
            return request.method;
        }

        public static Map<String, String> getHeaders(HttpRequest request) {
            return request.headers;
        }

        public static String getBody(HttpRequest request) {
            return request.body;
        }

        public static HttpRequest buildGetRequest(String url, String ticket, boolean useTls) {
            // A null or empty ticket yields null instead of a request, and callers treat that as
            // having no request.
            if (ticket == null || ticket.isEmpty()) {
                return null;
            }
            HttpRequest request = new HttpRequest(HttpMethod.GET, url, useTls);
            // The ticket travels only in the X-MARS-ticket header; no body is set.
            request.putHeader("X-MARS-ticket", ticket);
            return request;
        }

        public static HttpRequest buildPostRequest(String url, String ticket, boolean useTls) {
            if (ticket == null || ticket.isEmpty()) {
                return null;
            }
            // Same ticket header as the GET, but with POST; the body stays null, so executeRequest
            // writes nothing after the headers.
            HttpRequest request = new HttpRequest(HttpMethod.POST, url, useTls);
            request.putHeader("X-MARS-ticket", ticket);
            return request;
        }

        /**
         * The body is JSON text with three keys: type, fixed as pass; id, the account; and pass,
         * the output of AESUtil.encrypt called with the account and the password. The password
         * itself is not put into the map.
         */
        public static HttpRequest buildPassRequest(String url, String userName, String password, boolean useTls) {
            Map<String, String> postData = new HashMap<>();
            postData.put("type", "pass");
            postData.put("id", userName);
            String ecpassword = AESUtil.encrypt(userName, password);
            postData.put("pass", ecpassword);
            String body = new JSONObject(postData).toString();
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/x-www-form-urlencoded");
            HttpRequest request = new HttpRequest(HttpMethod.POST, url, useTls);
            request.setBody(body);
            request.putHeaders(headers);
            return request;
        }

        public final void putHeader(String key, String value) {
            headers.put(key, value);
        }

        public void putHeaders(Map<String, String> headers) {
            // Entries whose key is already present are overwritten.
            this.headers.putAll(headers);
        }

        public final void setBody(String json) {
            body = json;
        }
    }

    /**
     * The factories in this file build only GET and POST requests.
     */
    public enum HttpMethod {
        GET,
        POST,
        PUT
    }
}
