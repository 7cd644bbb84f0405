/*
 * Stand-in for the time clock's web API (https://api.example:81/api/v1/), which cannot be had
 * here: a small working replacement on the JDK's HTTP server, kept in memory. It serves only what
 * MainActivity calls: POST device and POST timbratura; any other path answers 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    /** Registered devices by GUID, each with the codes of its punches. */
    public final Map<String, List<String>> devices = new LinkedHashMap<>();
    private final String gruppo;
    private final HttpServer http;
    private int lastId;

    /** Starts on a free local port; every device it registers joins the given group. */
    public ApiServer(String gruppo) throws IOException {
        this.gruppo = gruppo;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/v1/";
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        JSONObject out = new JSONObject();
        boolean known = path.equals("/api/v1/device") || path.equals("/api/v1/timbratura");
        if (known) {
            JSONObject in = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String guid = in.optString("guid");
            if (path.endsWith("device")) {
                if (guid.isEmpty()) {
                    out.put("error", "GUID mancante");
                } else {
                    out.put("msg", devices.containsKey(guid) ? "Dispositivo riconosciuto" : "Dispositivo registrato");
                    devices.putIfAbsent(guid, new ArrayList<>());
                    out.put("device", new JSONObject().put("gruppo", gruppo));
                }
            } else {
                String qrcode = in.optString("qrcode");
                if (!devices.containsKey(guid)) {
                    out.put("error", "Dispositivo non registrato");
                } else if (qrcode.isEmpty()) {
                    out.put("error", "QR-code mancante");
                } else {
                    devices.get(guid).add(qrcode);
                    out.put("id", ++lastId).put("blnOk", true).put("msg", "Timbratura " + qrcode + " registrata");
                }
            }
            out.put("result", out.has("error") ? "error" : "ok");
        }
        byte[] body = (known ? out.toString() : "Not found").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(known ? 200 : 404, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
