/*
 * Stand-in for the ad server, which cannot be had: POST /ad answers each request with a simple
 * HTML ad of the requested type ("b" banner, "i" interstitial, from the form field "type") built
 * from the request, or with "no fill" (error_code 3) when the app's ad parameters hold "nofill"
 * (sent as X_nofill). The reply names impression, click and close URLs under /track, and the GETs
 * that reach them are recorded for tests to read.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdPart implements HttpHandler {
    private final List<Map<String, String>> requests = new ArrayList<>();
    private final List<String> tracked = new ArrayList<>();

    public AdPart() {
    }

    /** The form fields of every ad request so far, oldest first. */
    public synchronized List<Map<String, String>> requests() {
        return new ArrayList<>(requests);
    }

    /** Every tracking GET so far as "kind/responseId" (kind: impression, click, close), oldest first. */
    public synchronized List<String> tracked() {
        return new ArrayList<>(tracked);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if ("GET".equals(method) && path.startsWith("/track/")) {
            synchronized (this) {
                tracked.add(path.substring("/track/".length()));
            }
            StandInServer.send(exchange, 200, "text/plain", "ok");
        } else if ("POST".equals(method) && path.equals("/ad")) {
            Map<String, String> form = decode(new String(StandInServer.readBody(exchange), StandardCharsets.UTF_8));
            int count;
            synchronized (this) {
                requests.add(form);
                count = requests.size();
            }
            String base = "http://127.0.0.1:" + exchange.getLocalAddress().getPort();
            try {
                StandInServer.send(exchange, 200, "application/json", reply(form, base, "ad" + count).toString());
            } catch (JSONException e) {
                StandInServer.send(exchange, 500, "text/plain", e.toString());
            }
        } else {
            StandInServer.send(exchange, 404, "text/plain", "");
        }
    }

    private static JSONObject reply(Map<String, String> form, String base, String id) throws JSONException {
        JSONObject reply = new JSONObject();
        if (form.containsKey("X_nofill")) {
            return reply.put("error_code", 3).put("error", "no fill");
        }
        // Any type other than "b", including none, is served as an interstitial.
        boolean banner = "b".equals(form.get("type"));
        String kind = banner ? "banner" : "interstitial";
        JSONObject config = new JSONObject()
                .put("type", "fragment")
                .put("base_url", base + "/ad/")
                .put("content", "<script src=\"mraid.js\"></script><a href=\"" + base + "/landing/" + id
                        + "\">Test " + kind + " " + id + "</a>");
        if (banner) {
            // Only "medium" gets 250; every other size value, or none, gets a 50 pixel banner.
            int height = "medium".equals(form.get("size")) ? 250 : 50;
            config.put("pheight", height).put("lheight", height);
        }
        return reply.put("provider", "html")
                .put("response_id", id)
                .put("refresh_interval", 30000)
                .put("provider_config", config)
                .put("impression_urls", new JSONArray().put(base + "/track/impression/" + id))
                .put("click_urls", new JSONArray().put(base + "/track/click/" + id))
                .put("close_urls", new JSONArray().put(base + "/track/close/" + id));
    }

    private static Map<String, String> decode(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs with no "=" or an empty name are dropped.
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
