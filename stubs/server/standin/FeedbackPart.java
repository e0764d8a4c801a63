/*
 * Stand-in for the feedback side of the command server, a part of StandInServer. It keeps each
 * device's customer-support thread: the messages of the Feedback records EventPart decoded (the
 * text is the record's name) and the replies a run posts here. CommandPart asks it for the
 * "feedback" object of a reply, the thread's messages newer than the request's sync token "fst":
 * {"messages": [{"sync_id", "fb_date" (ms), "mr" (revision, counted per device from 1), "text",
 * "reply"}]}. The token is the highest revision the device has synced, "0" before the first.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedbackPart {
    private final EventPart events;
    private final Map<String, List<JSONObject>> threads = new HashMap<>();
    private int recordsSeen;

    public FeedbackPart(EventPart events) {
        this.events = events;
    }

    /** Posts a reply from support to the device's thread. */
    public synchronized void reply(String device, String text) throws JSONException {
        collect();
        add(device, System.currentTimeMillis(), text, true);
    }

    /** The "feedback" object for a command request of the device, or null when nothing is newer. */
    public synchronized JSONObject sync(String device, String fst) throws JSONException {
        // A request without fst gets no feedback object at all, even when the thread has messages.
        if (fst == null) {
            return null;
        }
        collect();
        JSONArray newer = new JSONArray();
        List<JSONObject> thread = threads.get(device);
        for (JSONObject message : thread == null ? new ArrayList<JSONObject>() : thread) {
            if (message.getInt("mr") > Integer.parseInt(fst)) {
                newer.put(message);
            }
        }
        return newer.length() == 0 ? null : new JSONObject().put("messages", newer);
    }

    /** Adds the Feedback records that arrived since the last look to their devices' threads. */
    private void collect() throws JSONException {
        List<JSONObject> records = events.records();
        for (; recordsSeen < records.size(); recordsSeen++) {
            JSONObject record = records.get(recordsSeen);
            if ("Feedback".equals(record.getString("type"))) {
                add(record.optString("device"), record.getLong("timestamp"),
                        record.getJSONObject("headers").optString("name"), false);
            }
        }
    }

    private void add(String device, long time, String text, boolean reply) throws JSONException {
        List<JSONObject> thread = threads.get(device);
        if (thread == null) {
            threads.put(device, thread = new ArrayList<>());
        }
        // Revisions count messages per device from 1, across both device Feedback records and
        // posted replies.
        String revision = String.valueOf(thread.size() + 1);
        thread.add(new JSONObject().put("sync_id", device + "-" + revision).put("fb_date", time)
                .put("mr", revision).put("text", text).put("reply", reply));
    }
}
