/*
 * Answers HTTP 401 challenges for OkHttp using credentials stored per host and realm. authenticate
 * parses the WWW-Authenticate headers, loads the credentials from HttpAuthSharedPreferences, gives
 * up after too many 401s, and then picks a method. A bare "NTLM" header gets a Type1 negotiate
 * message, an "NTLM <challenge>" header gets a Type3 reply from createNtlmType3Message, and
 * anything else gets Basic. The username and password fields are overwritten on every call.
 */
package jp.co.zensavia.common.utils;

import android.content.Context;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import jp.co.zensavia.common.preferences.HttpAuthSharedPreferences;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * 認証情報を保持するクラスです。
 * 
 */
public class HttpAuthenticator implements Authenticator
{

    public Context context = null;
    /**
     * username and password are those stored for the host and realm of the latest call, or null
     * when none is stored.
     */
    public String username = null;
    public String password = null;

    /**
     * このクラスのインスタンスを生成します。
     * @param context
     */
    public HttpAuthenticator(Context context)
    {
        super();
        this.context = context;
    }

    /**
     * 独自のNTLM Type1メッセージを組み立てて返す
     */
    public final String createNtlmType1Message() {
        // Builds a Type1 message with these fixed flags and empty domain and workstation, then
        // Base64-encodes it for the header.
        int type1Flags = 0xA0088004;
        Type1Message type1Message = new Type1Message(type1Flags, "", "");
        String negotiateString = jcifs.util.Base64.encode(type1Message.toByteArray());
        return negotiateString;
    }

    /**
     * 認証関連の応答データを作成する。
     * <br>
     * 認証情報が入手できない場合はnullを戻す
     *
     * @param route ルート
     * @param response 応答
     * @return 応答 (ヘッダー追加済み) 。
     * @throws IOException
     */
    @Override
    public Request authenticate(Route route, Response response) throws IOException
    {
        String schemeAuth = "";
        String dataAuth = null;
        boolean challengeHeader = false;            // HTTP応答ヘッダ(WWW-Authenticate)に認証スキームが含まれている
        boolean isNTLM = false;                     // HTTP応答ヘッダ(WWW-Authenticate)にNTLM認証が含まれている

        String ntlmAuth = null;                     // HTTP応答ヘッダ(WWW-Authenticate)にチャレンジデータがある場合はそのチャレンジデータを格納(応答Type3メッセージの作成用)

        // HTTP応答ヘッダ(WWW-Authenticate)を解析
        List<String> authenticateList = response.headers("WWW-Authenticate");
        if (authenticateList != null) {
            for (String authenticate : authenticateList) {
                // Each header value is checked in turn; once a Negotiate or NTLM value has been
                // seen, realm parsing stops for that value and all later ones.
                if (authenticate.equalsIgnoreCase("Negotiate")) {
                    challengeHeader = true;
                }
                if (authenticate.equalsIgnoreCase("NTLM")) {
                    isNTLM = true;
                }
                // The text after the 5-character prefix "NTLM " is the Base64 challenge used for
                // the Type3 reply.
                if (authenticate.startsWith("NTLM ")) {
                    ntlmAuth = authenticate.substring(5);
                }
                // Only headers seen before any Negotiate or NTLM header are parsed for a realm, so
                // with NTLM the realm stays empty and the lookup key becomes "host:".
                if( false == challengeHeader && false == isNTLM && ntlmAuth == null ) {
                    // Basic認証
                    String[] items = authenticate.split(",");
                    for (String item : items) {
                        if (item.contains("realm=")) {
                            // Skips the 6 characters of realm= and the opening quote and drops the
                            // last character; for example realm="abc" gives abc.
                            schemeAuth = item.substring(item.indexOf("realm=") + 7, item.length() - 1);
                        }
                    }
                }
            }
        }

        // 認証情報の取得
        this.username = null;
        this.password = null;
        HttpAuthSharedPreferences httpAuthSharedPreferences =
                new HttpAuthSharedPreferences(this.context);
        // Stored entries are keyed "host:realm" and hold "base64(user):base64(password)".
        Map<String, String> map = httpAuthSharedPreferences.getAuthInfo();
        if (map != null) {
            // 保存済み認証情報からスキームに対する認証情報を取得する
            String hostName = response.request().url().host();
            dataAuth = map.get(hostName + ":" + schemeAuth);
            if( null != dataAuth ) {
                // The -1 limit keeps an empty trailing part, so "dXNlcg==:" still yields an empty
                // password string.
                String[] enc_user_pass = dataAuth.split(":", -1);
                String enc_username = enc_user_pass[0];
                String enc_password = enc_user_pass[1];

                if (( enc_username != null ) && ( enc_password != null )) {
                    byte[] username_bytes = android.util.Base64.decode(enc_username, android.util.Base64.DEFAULT);
                    byte[] password_bytes = android.util.Base64.decode(enc_password, android.util.Base64.DEFAULT);

                    if ((username_bytes != null) && (password_bytes != null)) {
                        this.username = new String(username_bytes);
                        this.password = new String(password_bytes);
                    }
                }
            }
        }
        // Returning null tells OkHttp not to retry, so the 401 response goes back to the caller.
        if(this.username == null) {
            return null;
        }
        if(this.password == null) {
            return null;
        }

        // 応答回数が上限を超えた場合は認証を打ち切る(nullを戻す)
        if(countPriorResponses(response) > 3){
            return null;
        }

        // Negotiateを使用する場合としない場合に分ける
        if (isNTLM) {    // HTTP応答ヘッダ(WWW-Authenticate)にNTLMの認証ヘッダが含まれている(Negotiateを使用する)
            // Negotiateを使用して認証要求Type1メッセージを作成
            String authorizationString = "NTLM " + createNtlmType1Message();
            // Starts the NTLM handshake; the server's next 401 carries the challenge that the
            // Type3 branch answers.
            return response.request().newBuilder()
                    .header("Authorization", authorizationString)
                    .build();
        } else if (ntlmAuth != null){       // HTTP応答ヘッダ(WWW-Authenticate)にチャレンジデータがある場合は認証要求Type3メッセージを作成
            // A challenge that cannot be decoded yields null, which ends authentication.
            String type3Message = createNtlmType3Message(this.username, this.password, ntlmAuth);
            if (type3Message == null) {
                return null;
            }
            String authorizationString = "NTLM " + type3Message;
            return response.request().newBuilder()
                    .header("Authorization", authorizationString)
                    .build();
        }
        
        // Basic is used for everything else, including Negotiate-only headers.
        String authorizationString = Credentials.basic(this.username, this.password);
            return response.request().newBuilder()
                    .header("Authorization", authorizationString)
                    .build();
        }

    /**
     * NTLM認証 応答Type3メッセージを作成する。(当クラスの他のメソッドから呼び出す場合に使用可)
     * @param userId ユーザID
     * @param password パスワード
     * @param ntlmChallenge チャレンジデータ
     * @return
     */
    public final String createNtlmType3Message(String userId, String password, String ntlmChallenge) {
        Type2Message type2Message;
        try {
            // The challenge is decoded with the jcifs Base64, the same one that encodes the
            // messages.
            byte[] challengeBytes = Base64.decode(ntlmChallenge);
            type2Message = new Type2Message(challengeBytes);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // ターゲット種別のフラグを除外する
        int type2Flags = type2Message.getFlags() & (~0x00030000);       // 0x00030000: NTLMSSP_TARGET_TYPE_DOMAIN | NTLMSSP_TARGET_TYPE_SERVER
        // Domain and workstation are passed empty; the masked flags go into the reply.
        Type3Message type3Message = new Type3Message(type2Message, password, "", userId, "", type2Flags);
        String responseString = jcifs.util.Base64.encode(type3Message.toByteArray());
        return responseString;
    }

    /**
     * 応答回数をカウントする
     * @param response 応答
     * @return 応答回数
     */
    public final int countPriorResponses(Response response) {
        // Starts at 1 to count the response passed in, then adds one for each earlier 401 response
        // in the chain, so redirects do not use up the limit.
        int result = 1;
        // Walks back through the chain of earlier responses to count the 401s.
        while ( (response = response.priorResponse()) != null) {
            if (response.code() == 401) {
                result++;
            }
        }
        return result;
    }
}
