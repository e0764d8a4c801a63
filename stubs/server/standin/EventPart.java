package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/** PLACEHOLDER: filled by its area. */
public class EventPart implements HttpHandler {
    public EventPart() {
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        StandInServer.send(exchange, 501, "text/plain", "");
    }
}
