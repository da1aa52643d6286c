/*
 * Starts the stand-ins for the app's outside servers together on 127.0.0.1: the gateway (SSG,
 * Gateway), the web API behind it (WebApiServer) and the SSO vault (VaultServer), wired the way
 * the app reaches them: the policy's general.hostname is mapped in the gateway's tunnel to the
 * web API (any port) and, at the Mars port the gateway hands out, to the vault.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * {@code java standin.StandIns [dataDir [gatewayPort]]} (defaults stubs/standin/data, 45443).
 * dataDir holds users.txt, policy.json, vault.json and optionally profile/ and personal-info/.
 */
public class StandIns {

    public final Gateway gateway = new Gateway();
    public final WebApiServer webApi = new WebApiServer();
    public final VaultServer vault = new VaultServer();
    private String hostname;

    /**
     * Starts the gateway on gatewayPort (0 = any free port), the other two on free ports.
     */
    public void start(int gatewayPort, File dataDir) throws IOException {
        webApi.start(0, dataDir);
        vault.start(0, dataDir);
        gateway.setMarsPort(vault.getPort());
        JsonObject policy = JsonParser.parseString(new String(
                Files.readAllBytes(new File(dataDir, "policy.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        if (policy.has("general") && policy.getAsJsonObject("general").has("hostname")) {
            hostname = policy.getAsJsonObject("general").get("hostname").getAsString();
            gateway.mapHost(hostname, webApi.getPort());
            gateway.mapHost(hostname + ":" + vault.getPort(), vault.getPort());
        }
        gateway.start(gatewayPort, dataDir);
    }

    /**
     * The gateway's port: the access point's port in the app.
     */
    public int getPort() {
        return gateway.getPort();
    }

    public void stop() {
        gateway.stop();
        webApi.stop();
        vault.stop();
    }

    public static void main(String[] args) throws Exception {
        File dataDir = new File(args.length > 0 ? args[0] : "stubs/standin/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 45443;
        StandIns standIns = new StandIns();
        standIns.start(port, dataDir);
        System.out.println("gateway (access point)  127.0.0.1:" + standIns.getPort());
        System.out.println("web API    " + standIns.hostname + " (any port) -> 127.0.0.1:" + standIns.webApi.getPort());
        System.out.println("SSO vault  " + standIns.hostname + ":" + standIns.vault.getPort()
                + " (Mars port in the auth result) -> 127.0.0.1:" + standIns.vault.getPort());
        System.out.println("data       " + dataDir.getAbsolutePath() + "   (Ctrl-C stops)");
        Thread.sleep(Long.MAX_VALUE);
    }
}
