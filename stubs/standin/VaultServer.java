/*
 * Stand-in for the SSO vault ("Mars" REST server) that MarsConnectTaskLoader signs in to through
 * the app's tunnel: a plain HTTP server on 127.0.0.1 that checks the posted id/pass against
 * <dataDir>/users.txt, hands out a ticket, and returns the user's password entries from
 * <dataDir>/vault.json.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.zensavia.common.utils.AESUtil;

/**
 * <pre>
 *   POST /rest/user/login  body {"type":"pass","id":account,"pass":AESUtil.encrypt(account,password)}
 *        -> 200 {"ticket":{"code":..,"expired":"yyyy-MM-dd HH:mm"},"user":{"general":{"account":..,"cn":..}}}
 *        -> 401 {"code":"AUTH_FAILED","msg":..}
 *   GET  /rest/user/pass   header X-MARS-ticket
 *        -> 200 {"user":{"Pass":{"PassEntry":[..the account's entries of vault.json..]}}}
 *        -> 401 {"code":"INVALID_TICKET","msg":..}
 * </pre>
 * The password travels in the app's AESUtil form keyed by the account, as the app sends it and
 * reads INPUT_PASSWORD back (PassItem), so both sides use the app's AESUtil. vault.json keeps
 * INPUT_PASSWORD plain: {"account":[{"Id":1,"Type":..,"Version":1,"FORM_V1":{..}}, ..], ..}.
 */
public class VaultServer extends JsonHttpServer {

    private final Map<String, String> tickets = new ConcurrentHashMap<>();

    @Override
    protected void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if ("POST".equals(method) && "/rest/user/login".equals(path)) {
            login(exchange);
        } else if ("GET".equals(method) && "/rest/user/pass".equals(path)) {
            pass(exchange);
        } else {
            reply(exchange, 404, error("NOT_FOUND", method + " " + path));
        }
    }

    private void login(HttpExchange exchange) throws IOException {
        String id = null;
        String password = null;
        try {
            JsonObject body = JsonParser.parseString(
                    new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
            id = body.get("id").getAsString();
            password = AESUtil.decrypt(id, body.get("pass").getAsString());
        } catch (RuntimeException e) {
            // malformed body: refused below
        }
        if (id == null || password == null || !password.equals(Gateway.readUsers(dataDir).get(id))) {
            reply(exchange, 401, error("AUTH_FAILED", "wrong id or password"));
            return;
        }
        String code = UUID.randomUUID().toString();
        tickets.put(code, id);

        JsonObject ticket = new JsonObject();
        ticket.addProperty("code", code);
        ticket.addProperty("expired", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                .format(new Date(System.currentTimeMillis() + 8 * 3600 * 1000L)));
        JsonObject general = new JsonObject();
        general.addProperty("account", id);
        general.addProperty("cn", id);
        general.addProperty("role", 0);
        JsonObject user = new JsonObject();
        user.add("general", general);
        JsonObject reply = new JsonObject();
        reply.add("ticket", ticket);
        reply.add("user", user);
        reply(exchange, 200, reply);
    }

    private void pass(HttpExchange exchange) throws IOException {
        String code = exchange.getRequestHeaders().getFirst("X-MARS-ticket");
        String account = code == null ? null : tickets.get(code);
        if (account == null) {
            reply(exchange, 401, error("INVALID_TICKET", "unknown ticket"));
            return;
        }
        JsonArray entries = new JsonArray();
        File file = new File(dataDir, "vault.json");
        if (file.isFile()) {
            JsonObject vault = JsonParser.parseString(
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            if (vault.has(account)) {
                for (JsonElement element : vault.getAsJsonArray(account)) {
                    JsonObject entry = element.getAsJsonObject().deepCopy();
                    JsonObject form = entry.getAsJsonObject("FORM_V1");
                    if (form != null && form.has("INPUT_PASSWORD")) {
                        form.addProperty("INPUT_PASSWORD", AESUtil.encrypt(account, form.get("INPUT_PASSWORD").getAsString()));
                    }
                    entries.add(entry);
                }
            }
        }
        JsonObject passSection = new JsonObject();
        passSection.add("PassEntry", entries);
        JsonObject user = new JsonObject();
        user.add("Pass", passSection);
        JsonObject reply = new JsonObject();
        reply.add("user", user);
        reply(exchange, 200, reply);
    }

    private static JsonObject error(String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("msg", message);
        return error;
    }
}
