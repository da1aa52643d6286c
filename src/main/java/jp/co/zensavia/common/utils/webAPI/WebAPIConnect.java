/*
 * Sends one WebApiRequest over HttpURLConnection through a local HTTP proxy. It wraps the success
 * flag, status code and parsed body in WebAPIConnect_ResultData. The enums name the request
 * categories, HTTP methods, loader events, sync actions and personal info outcomes that the loader
 * model and the task loader share. execute returns null when the connection fails before a status
 * code is read.
 */
package jp.co.zensavia.common.utils.webAPI;

import android.os.Build;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.ByteBuffer;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.utils.GsonUtils;

import org.apache.commons.io.IOUtils;

import unnamed.WebApiRequest;

/**
 * SSGと接続して情報の取得やデータの送信をおこなう
 *
 */
public class WebAPIConnect {

    /**
     * The category chooses both how execute decodes the body and which loader factory the model
     * calls.
     */
    public enum WebAPIConnect_Category {
        PROFILE,
        PERSONAL_INFO,
    }

    public enum RequestType {
        GET,
        POST,
        DELETE,
    }

    public enum WebApiConnect_Event {
        STARTED_STATE_CHANGED,  // 状態変更
        FINISH_GET,
        FINISH_POST,
        FINISH_DELETE,
        CANCEL,         // キャンセル
    }

    /**
     * The task loader's factories set only SAVE and SYNC, and loadInBackground changes its
     * behaviour only for SYNC.
     */
    public enum SyncAction {
        SAVE,
        SYNC,
        GET,
        UPLOAD,
        NONE,
    }

        /**
     * @brief WebApi実行時のResult
     */
    public enum PersonalInfoResult {
        SUCCESS,            // 成功
        FAILED,             // 失敗
        LATEST_IN_SERVER,   // サーバー内のデータのほうが新しい
        NOT_CONNECT,        // 接続していない
    }

    /**
     * @brief データ取得実行
     * @param request    実行するWebApiRequest
     * @return            取得したデータ
     */
   public static WebAPIConnect_ResultData execute(WebApiRequest request) {
        // A null request gives a failed result instead of null.
        if (request == null) {
            return new WebAPIConnect_ResultData(false);
        }
        SSBLog.d();
        // All traffic goes through an HTTP proxy at localhost port 1235. If nothing listens there,
        // an IOException is thrown and logged, and the method returns null.
        Proxy proxy = new Proxy(Proxy.Type.HTTP,
                new InetSocketAddress("localhost", 1235));

        HttpURLConnection connection = null;
        WebAPIConnect_ResultData result = null;
        try {
            connection = (HttpURLConnection) new URL(request.url).openConnection(proxy);
            // The enum constant's name becomes the HTTP method, so RequestType names must be valid
            // methods such as GET, POST and DELETE.
            connection.setRequestMethod(request.requestType.toString());
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoInput(true);
            connection.addRequestProperty("Cache-Control", "no-cache");

            // On API level 18 and lower, each request asks the server to close the connection
            // instead of keeping it alive.
            if (Build.VERSION.SDK_INT <= 18) {
                connection.setRequestProperty("Connection", "close");
            }
            if (request.requestType == RequestType.POST) {
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                // Fixed-length streaming needs the byte count before any body bytes are written.
                connection.setFixedLengthStreamingMode(request.body.getBytes().length);
                DataOutputStream dataStream = new DataOutputStream(connection.getOutputStream());
                dataStream.write(request.body.getBytes("UTF-8"));
                dataStream.flush();
                dataStream.close();
            }
            int statusCode = connection.getResponseCode();
            // Only 200, 201 and 204 count as success. A status such as 400 still yields a result,
            // with the flag false and the status code recorded.
            boolean isSuccess = (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_CREATED || statusCode == HttpURLConnection.HTTP_NO_CONTENT);
            result = new WebAPIConnect_ResultData(isSuccess);
            result.setStatusCode(statusCode);

            // レスポンスボディ取得.
            ByteBuffer buf = ByteBuffer.wrap(IOUtils.toByteArray(connection.getInputStream()));
            String data = null;
            if (buf != null) {
                // Both branches decode with the platform default charset. PROFILE uses the whole
                // backing array, which matches the remaining bytes here because the buffer was
                // just wrapped.
                switch (request.category) {
                    case PERSONAL_INFO:
                        byte[] bytes = new byte[buf.remaining()];
                        buf.get(bytes);
                        data = new String(bytes);
                        break;
                    case PROFILE:
                        data = new String(buf.array());
                        break;
                }

                result.setResponse(GsonUtils.getObjectFromJson(data, request.getResponseClass()));
            }
        } catch (FileNotFoundException e) {
            // 404エラーやリクエスト失敗時のエラーレスポンスを取得
            if (connection != null) {
                // HttpURLConnection throws FileNotFoundException for statuses such as 404 once the
                // status has been read. The result is then non-null, and the error body is parsed
                // into it; if the exception came earlier, the body is only logged.
                try {
                    ByteBuffer buf = ByteBuffer.wrap(IOUtils.toByteArray(connection.getErrorStream()));
                    String data = new String(buf.array(), "UTF-8");
                    if (result != null) {
                        result.setResponse(GsonUtils.getObjectFromJson(data, request.getResponseClass()));
                    }
                    else {
                        SSBLog.d("connection error.(%s)", data);
                    }
                } catch (IOException e2) {
                    SSBLog.e(e2.getMessage());
                }
            }
        } catch (IOException e) {
            // Any other I/O failure is only logged, so the result is either null or a status with
            // no parsed response.
            SSBLog.e(e.getMessage());
        } finally {
            // The connection is released on every path, including after exceptions.
            if (connection != null) { connection.disconnect(); }
        }
        // May be null when no status code was obtained.
        return result;
    }
}
