// Stand-in for the tracker's collector and UserDB services (Obbetro's servers aren't reachable here): a small local HTTP server.
package com.obbetro.collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET /i records each event's query parameters. POST /u/getuserdbdata answers the user's record
 * from the events received for its duid: pageViews (page views recorded), segments (those of
 * segments.json whose minPageViews the user has reached), updateTS (seconds of the last event)
 * and nextUpdate (milliseconds until the tracker should ask again).
 */
public class CollectorServer {

    private final HttpServer server;
    private final JSONArray segments;
    private final List<Map<String, String>> events = new ArrayList<>();
    private final List<JSONObject> userDBRequests = new ArrayList<>();
    private final Map<String, Long> lastEventTS = new LinkedHashMap<>();
    private int userDBStatus = 200;
    private boolean userDBEmptyBody = false;
    private final long nextUpdate = 60 * 60 * 1000;

    public CollectorServer() throws IOException, JSONException {
        segments = new JSONArray(read(CollectorServer.class.getResourceAsStream("segments.json")));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/i", this::event);
        server.createContext("/u/getuserdbdata", this::userDB);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    // What the UserDB answers next: an HTTP status other than 200 is an error; an empty body is empty
    public synchronized void setUserDBStatus(int status) { userDBStatus = status; }
    public synchronized void setUserDBEmptyBody(boolean empty) { userDBEmptyBody = empty; }

    public synchronized List<Map<String, String>> events() { return new ArrayList<>(events); }
    public synchronized List<JSONObject> userDBRequests() { return new ArrayList<>(userDBRequests); }

    // Waits until this many events have arrived; returns them all
    public synchronized List<Map<String, String>> awaitEvents(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (events.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return events();
    }

    // A base64 context (cx, ue_px, mx, mlx) as the collector decodes it: either alphabet, padded or not
    public static JSONObject decode(String base64) throws JSONException {
        String s = base64.replace('+', '-').replace('/', '_').replace("=", "");
        return new JSONObject(new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8));
    }

    private void event(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        synchronized (this) {
            events.add(params);
            if (params.containsKey("duid")) {
                lastEventTS.put(params.get("duid"), System.currentTimeMillis() / 1000);
            }
            notifyAll();
        }
        send(exchange, 200, "");
    }

    private void userDB(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "");
            return;
        }
        String body;
        synchronized (this) {
            try {
                JSONObject request = new JSONObject(read(exchange.getRequestBody()));
                userDBRequests.add(request);
                body = userDBEmptyBody ? "" : record(request.optString("duid")).toString();
            } catch (JSONException e) {
                send(exchange, 400, e.getMessage());
                return;
            }
        }
        send(exchange, userDBStatus, userDBStatus == 200 ? body : "UserDB failure");
    }

    private JSONObject record(String duid) throws JSONException {
        int pageViews = 0;
        for (Map<String, String> e : events) {
            if (duid.equals(e.get("duid")) && "pv".equals(e.get("e"))) pageViews++;
        }
        JSONArray userSegments = new JSONArray();
        for (int i = 0; i < segments.length(); i++) {
            JSONObject s = segments.getJSONObject(i);
            if (pageViews >= s.getInt("minPageViews")) {
                userSegments.put(new JSONObject().put("id", s.getString("id")).put("name", s.getString("name")));
            }
        }
        Long updateTS = lastEventTS.get(duid);
        return new JSONObject()
                .put("pageViews", pageViews)
                .put("segments", userSegments)
                .put("updateTS", updateTS != null ? updateTS : System.currentTimeMillis() / 1000)
                .put("nextUpdate", nextUpdate);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
