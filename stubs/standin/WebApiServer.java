/*
 * Stand-in for the gateway's web API (the "profile-service" and "userinfo-service" of the policy's
 * api-info), reached by the app through its tunnel at the policy's general.hostname: a plain HTTP
 * server on 127.0.0.1 that keeps each user's profile (user policy) and personal settings
 * (personal bookmarks, quick access). Paths as unnamed.WebApiRequest documents them.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <pre>
 *   GET  /profile-service/profile/{account}          -> 200 {"errors":[{"reason":0,..}],"profile":{..}}
 *   GET  /userinfo-service/personal-info/{account}   -> 200 {"errors":[{"reason":0,..}],"personal-info":{..}}
 *        nothing stored yet                          -> 404 {"errors":[{"reason":13,..}]}
 *   POST either path, body = the JSON object to keep  -> 200 {"errors":[{"reason":0,..}]}
 * </pre>
 * What a POST stores is kept in memory. Before the first POST, a GET answers the file
 * {@code <dataDir>/profile/<account>.json} or {@code <dataDir>/personal-info/<account>.json}
 * when there is one.
 */
public class WebApiServer extends JsonHttpServer {

    private static final String PROFILE_PATH = "/profile-service/profile/";
    private static final String PERSONAL_INFO_PATH = "/userinfo-service/personal-info/";

    private final Map<String, String> stored = new ConcurrentHashMap<>();

    @Override
    protected void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        // "profile" or "personal-info": the reply's member and the seed folder
        String kind;
        String account;
        if (path.startsWith(PROFILE_PATH)) {
            kind = "profile";
            account = path.substring(PROFILE_PATH.length());
        } else if (path.startsWith(PERSONAL_INFO_PATH)) {
            kind = "personal-info";
            account = path.substring(PERSONAL_INFO_PATH.length());
        } else {
            reply(exchange, 404, errors(1, "no such service"));
            return;
        }
        account = URLDecoder.decode(account, "UTF-8");
        if (account.isEmpty() || account.contains("/")) {
            reply(exchange, 404, errors(1, "no such account path"));
            return;
        }
        String key = kind + "/" + account;

        if ("GET".equals(exchange.getRequestMethod())) {
            String data = stored.get(key);
            if (data == null) {
                data = readSeed(kind, account);
            }
            if (data == null) {
                reply(exchange, 404, errors(13, "no data for " + account));
                return;
            }
            JsonObject body = errors(0, "OK");
            body.add(kind, JsonParser.parseString(data));
            reply(exchange, 200, body);
        } else if ("POST".equals(exchange.getRequestMethod())) {
            String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            JsonObject data;
            try {
                data = JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                reply(exchange, 400, errors(1, "body is not a JSON object"));
                return;
            }
            stored.put(key, data.toString());
            reply(exchange, 200, errors(0, "OK"));
        } else {
            reply(exchange, 405, errors(1, "method not allowed"));
        }
    }

    private String readSeed(String kind, String account) throws IOException {
        if (!account.matches("[A-Za-z0-9_@-][A-Za-z0-9._@-]*")) {
            return null;
        }
        File file = new File(new File(dataDir, kind), account + ".json");
        if (!file.isFile()) {
            return null;
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static JsonObject errors(int reason, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("reason", reason);
        JsonObject body = new JsonObject();
        JsonArray list = new JsonArray();
        list.add(error);
        body.add("errors", list);
        return body;
    }
}
