/*
 * Stand-in for the SDK's servers, which cannot be had here: one small program on the JDK's HTTP
 * server at 127.0.0.1 that plays the analytics server (PUT /ac), the command server (POST /cs,
 * with the feedback thread) and the ad server (POST /ad, tracking GETs under /track). Tests and
 * the start command point the SDK at it through the settings event.server and command.server
 * (SharedPreferences "com.garrorel") and the ad parameter "server".
 */
package standin;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public class StandInServer {
    private static StandInServer shared;

    public final EventPart events = new EventPart();
    public final FeedbackPart feedback = new FeedbackPart(events);
    public final CommandPart commands = new CommandPart(feedback);
    public final AdPart ads = new AdPart();
    private final HttpServer http;

    private StandInServer() throws IOException {
        // Port 0 takes a free port in each process; url reads it back.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/ac", events);
        http.createContext("/cs", commands);
        http.createContext("/ad", ads);
        http.createContext("/track", ads);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    /** The one server of this process, started on a free port at the first call. */
    public static synchronized StandInServer shared() throws IOException {
        if (shared == null) {
            shared = new StandInServer();
        }
        return shared;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    /** Points the SDK of this app at this server. */
    public void configure(Context context) {
        context.getSharedPreferences("com.garrorel", Context.MODE_PRIVATE).edit()
                .putString("event.server", url("/ac"))
                .putString("command.server", url("/cs"))
                .commit();
    }

    static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // An empty body sends length -1, which the JDK server takes as no body at all.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
