package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the cloud service (a server that can't be had): a JDK HTTP server on this machine, where the
 * app's setting cloud_server_url points (http://127.0.0.1:8480/), with ApiConstants' paths. activate takes an
 * activation code that was registered and the phone's BTAN, and answers {"credentialToken": ..} made with
 * CardScheme for that phone (unknown or used codes are refused with a message); deactivate takes a BTDA and
 * revokes its credential; check answers "true" while a BTAN's credential is active, else "false".
 */
public final class Cloud {
    public static final int PORT = 8480;
    private static HttpServer server;
    private static volatile Cloud current;

    private final byte[] key;
    private final Map<String, byte[][]> codes = new HashMap<>();
    private final List<String> used = new ArrayList<>();
    private final List<Active> active = new ArrayList<>();

    /** An active credential: the phone's BTAN, its device hash and the token it stores. */
    private record Active(String btan, byte[] dh, byte[] token) {
    }

    private record Reply(int status, String text) {
    }

    private Cloud(byte[] key) {
        this.key = key;
    }

    /** A fresh cloud for phones registered with the SDK key key; the server starts once per JVM. */
    public static synchronized Cloud start(byte[] key) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.createContext("/activate", e -> answer(e, current::activate));
            server.createContext("/deactivate", e -> answer(e, current::deactivate));
            server.createContext("/check", e -> answer(e, current::check));
            server.start();
        }
        current = new Cloud(key);
        return current;
    }

    /** Registers an activation code for token info, valid from..to (yy MM dd HH mm). */
    public synchronized void register(String code, byte[] info, byte[] from, byte[] to) {
        codes.put(code, new byte[][]{info, from, to});
    }

    /** An administrator's answer to a mailed BTAN request (the QR text for remote authorization), or null. */
    public synchronized String issue(String btan, byte[] info, byte[] from, byte[] to) {
        String credential = CardScheme.credential(key, btan, info, from, to);
        if (credential != null) {
            byte[] dh = Arrays.copyOfRange(CardScheme.parseCode(btan, "BTAN#"), 1, 9);
            active.add(new Active(btan, dh, CardScheme.storedToken(key, dh, info)));
        }
        return credential;
    }

    /** An administrator revokes the credential of a BTAN. */
    public synchronized void revoke(String btan) {
        active.removeIf(a -> a.btan.equals(btan));
    }

    private synchronized Reply activate(JSONObject body) throws JSONException {
        String code = body.getString("UniqueActivationCode");
        byte[][] grant = codes.get(code);
        if (grant == null) {
            return new Reply(404, used.contains(code) ? "This activation code has been used" : "Unknown activation code");
        }
        String credential = issue(body.getString("BTAN"), grant[0], grant[1], grant[2]);
        if (credential == null) {
            return new Reply(400, "Invalid BTAN");
        }
        codes.remove(code);
        used.add(code);
        return new Reply(200, new JSONObject().put("credentialToken", credential).toString());
    }

    private synchronized Reply deactivate(JSONObject body) throws JSONException {
        String btda = body.getString("BTDA");
        for (Active a : active) {
            if (CardScheme.checkDeactivate(key, btda, a.dh, a.token)) {
                active.remove(a);
                return new Reply(200, "Deactivated");
            }
        }
        return new Reply(404, "Unknown deactivation code");
    }

    private synchronized Reply check(JSONObject body) throws JSONException {
        String btan = body.getString("BTAN");
        return new Reply(200, String.valueOf(active.stream().anyMatch(a -> a.btan.equals(btan))));
    }

    private interface Handler {
        Reply handle(JSONObject body) throws JSONException;
    }

    /** Reads the JSON body, hands it on, and sends back the status and text the handler gives. */
    private static void answer(HttpExchange exchange, Handler handler) throws IOException {
        Reply reply;
        try {
            reply = handler.handle(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            reply = new Reply(400, "Bad request");
        }
        byte[] text = reply.text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply.status, text.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(text);
        }
    }
}
