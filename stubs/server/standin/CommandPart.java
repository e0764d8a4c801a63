/*
 * Stand-in for the SDK's command server (POST /cs), part of StandInServer. It answers with what a
 * run has queued here: the commands, the available_tags and the rating_command. A command whose
 * "tags" name a requested tag (query parameter "tag") goes to that request; a command without
 * tags goes to a startup request ("startup=1"). Each command, and the rating command, is given
 * out once. The reply's "feedback" object is FeedbackPart's answer to the device's sync token.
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
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class CommandPart implements HttpHandler {
    private final FeedbackPart feedback;
    private final List<JSONObject> commands = new ArrayList<>();
    private JSONArray availableTags;
    private JSONObject ratingCommand;

    public CommandPart(FeedbackPart feedback) {
        this.feedback = feedback;
    }

    /** Queues a command (the server's json: id, type, tags, data...). */
    public synchronized void addCommand(JSONObject command) {
        commands.add(command);
    }

    /** The available_tags of every reply from now on; null sends none. */
    public synchronized void setAvailableTags(String... tags) {
        availableTags = tags == null ? null : new JSONArray(Arrays.asList(tags));
    }

    /** The rating_command of the next reply. */
    public synchronized void setRatingCommand(JSONObject command) {
        ratingCommand = command;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // The body is read and dropped; only the query string and the device header shape the
        // reply.
        StandInServer.readBody(exchange);
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInServer.send(exchange, 405, "text/plain", "");
            return;
        }
        boolean startup = false;
        List<String> tags = new ArrayList<>();
        String syncToken = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (name.equals("startup")) {
                startup = true;
            } else if (name.equals("tag")) {
                tags.add(value);
            } else if (name.equals("fst")) {
                syncToken = value;
            }
        }
        JSONObject reply = new JSONObject();
        try {
            synchronized (this) {
                JSONArray given = new JSONArray();
                for (Iterator<JSONObject> i = commands.iterator(); i.hasNext(); ) {
                    JSONObject command = i.next();
                    // A tagged command waits in the queue until some request names one of its
                    // tags; a startup request alone does not take it.
                    if (matches(command.optJSONArray("tags"), startup, tags)) {
                        given.put(command);
                        i.remove();
                    }
                }
                reply.put("commands", given);
                if (availableTags != null) {
                    reply.put("available_tags", availableTags);
                }
                if (ratingCommand != null) {
                    reply.put("rating_command", ratingCommand);
                    ratingCommand = null;
                }
            }
            JSONObject feedbackReply = feedback.sync(exchange.getRequestHeaders().getFirst("X-GarroRel-DeviceID"), syncToken);
            if (feedbackReply != null) {
                reply.put("feedback", feedbackReply);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        StandInServer.send(exchange, 200, "application/json", reply.toString());
    }

    private static boolean matches(JSONArray commandTags, boolean startup, List<String> tags) {
        if (commandTags == null || commandTags.length() == 0) {
            return startup;
        }
        for (int i = 0; i < commandTags.length(); i++) {
            if (tags.contains(commandTags.optString(i))) {
                return true;
            }
        }
        return false;
    }
}
