/*
 * Stand-in for the cloud sign-in service (the auth URL of app.server.auth.AuthClient) and the AR20 device service
 * (PUT /PushToken of app.push.api.PushTokenApi). A plain JDK HTTP server on 127.0.0.1, free port.
 * Auth: reads the base64 JSON request and answers a token made from the keycode it got, with no licence
 * (licence type NONE, expiry date = now). PushToken: records each body under the session token it came with.
 */
package app.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CloudStandInServer {
    private final HttpServer server;
    private final Map<String, String> tokens = Collections.synchronizedMap(new HashMap<String, String>());
    private final List<String> pushTokenBodies = Collections.synchronizedList(new ArrayList<String>());

    public CloudStandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/cloud/auth", this::auth);
        server.createContext("/v1/PushToken", this::pushToken);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String getAuthUrl() {
        return getBaseUrl() + "/cloud/auth";
    }

    public String getDeviceUrl() {
        return getBaseUrl() + "/v1";
    }

    /** The bodies PUT to /PushToken with a token this server handed out. */
    public List<String> getPushTokenBodies() {
        return new ArrayList<String>(pushTokenBodies);
    }

    public void stop() {
        server.stop(0);
    }

    private void auth(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(Base64.getDecoder().decode(read(exchange.getRequestBody()).trim()), StandardCharsets.UTF_8));
            String keyCode = request.getJSONObject("IDATA").optString("KEYCODE", "");
            if (keyCode.isEmpty()) {
                answer.put("ERROR", 1).put("ERRORTEXT", "KEYCODE missing");
            } else {
                String token = sha256(keyCode + ":" + request.optString("MID1") + ":" + System.nanoTime());
                tokens.put(token, keyCode);
                JSONObject idata = new JSONObject().put("TOKEN", token).put("TOKENEXPIRE", 3600).put("LICENSETYPE", "NONE")
                        .put("EXPIRYDATE", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
                answer.put("ERROR", 0).put("ERRORTEXT", "").put("IDATA", idata);
            }
        } catch (Exception e) {
            send(exchange, 400, e.toString());
            return;
        }
        send(exchange, 200, Base64.getEncoder().encodeToString(answer.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private void pushToken(HttpExchange exchange) throws IOException {
        if (!"PUT".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "");
            return;
        }
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        String body = read(exchange.getRequestBody());
        if (!tokens.containsKey(query.get("token"))) {
            send(exchange, 401, "{\"error\":\"unknown token\"}");
            return;
        }
        pushTokenBodies.add(body);
        send(exchange, 200, "{}");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
