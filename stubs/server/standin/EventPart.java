/*
 * Stand-in for the SDK's analytics server (PUT /ac), a part of StandInServer. It decodes each
 * uploaded event file as EventStore and LittleEndianOutputStream write it: records of a 4-byte
 * little-endian length, a type byte, an 8-byte timestamp, then fields of a code byte and two
 * strings (2-byte length, UTF-8), name and value; codes 100 and up are header fields. It keeps
 * the records once per X-GarroRel-FileID and answers 200 application/json with {"config": ...}
 * as a test has set it (empty by default).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EventPart implements HttpHandler {
    /** Record type names by code, as Event.EventType numbers them. */
    private static final Map<Integer, String> TYPES = new HashMap<>();
    /** Header field names by code, as EventStore.serializeEvent writes them. */
    private static final Map<Integer, String> HEADERS = new HashMap<>();

    static {
        String[] types = {"1", "Startup", "2", "Shutdown", "3", "Environment", "4", "Custom", "7", "UserData",
                "8", "Command", "9", "CustomStart", "10", "CustomStop", "11", "TagRequest", "12", "RegisterPush",
                "13", "OpenedPush", "14", "AdImpression", "15", "AdClick", "16", "AdStatus", "17", "AdClose",
                "18", "Feedback", "19", "DismissedPush", "20", "UnregisterPush"};
        for (int i = 0; i < types.length; i += 2) TYPES.put(Integer.valueOf(types[i]), types[i + 1]);
        String[] headers = {"100", "name", "101", "instance_id", "102", "unique_id", "103", "device_id",
                "104", "limit_ad_tracking", "107", "session_id", "108", "session_length"};
        for (int i = 0; i < headers.length; i += 2) HEADERS.put(Integer.valueOf(headers[i]), headers[i + 1]);
    }

    private final Map<String, List<JSONObject>> files = new LinkedHashMap<>();
    private JSONObject config = new JSONObject();

    /** The config object of every later reply. */
    public synchronized void setConfig(JSONObject config) {
        this.config = config;
    }

    /**
     * Every record received so far, files in arrival order: {"file", "path", "device", "type", "timestamp",
     * "headers": {name: value}, "fields": {name: string, number, boolean or "lat,lon,acc"}}.
     */
    public synchronized List<JSONObject> records() {
        List<JSONObject> all = new ArrayList<>();
        for (List<JSONObject> file : files.values()) all.addAll(file);
        return all;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"PUT".equals(exchange.getRequestMethod())) {
            StandInServer.send(exchange, 405, "text/plain", "");
            return;
        }
        String fileId = exchange.getRequestHeaders().getFirst("X-GarroRel-FileID");
        byte[] body = StandInServer.readBody(exchange);
        List<JSONObject> records;
        try {
            records = decode(fileId, exchange.getRequestURI().getPath(), body);
            for (JSONObject record : records) record.put("device", exchange.getRequestHeaders().getFirst("X-GarroRel-DeviceID"));
        } catch (RuntimeException | JSONException e) {
            StandInServer.send(exchange, 400, "text/plain", "bad event file: " + e);
            return;
        }
        String reply;
        synchronized (this) {
            // A file without the FileID header, or with an id that arrived before, is decoded and
            // answered but not kept, so a resent file counts once.
            if (fileId != null && !files.containsKey(fileId)) files.put(fileId, records);
            reply = "{\"config\":" + config + "}";
        }
        StandInServer.send(exchange, 200, "application/json", reply);
    }

    private static List<JSONObject> decode(String fileId, String path, byte[] body) throws JSONException {
        ByteBuffer in = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        List<JSONObject> records = new ArrayList<>();
        while (in.hasRemaining()) {
            int length = in.getInt();
            ByteBuffer record = in.slice().order(ByteOrder.LITTLE_ENDIAN);
            record.limit(length);
            in.position(in.position() + length);

            int code = record.get() & 0xff;
            JSONObject json = new JSONObject();
            json.put("file", fileId);
            json.put("path", path);
            json.put("type", TYPES.containsKey(code) ? TYPES.get(code) : String.valueOf(code));
            json.put("timestamp", record.getLong());
            JSONObject headers = new JSONObject();
            JSONObject fields = new JSONObject();
            while (record.hasRemaining()) {
                int fieldCode = record.get() & 0xff;
                String name = readString(record);
                String value = readString(record);
                if (fieldCode >= 100) {
                    headers.put(HEADERS.containsKey(fieldCode) ? HEADERS.get(fieldCode) : String.valueOf(fieldCode), value);
                } else if (fieldCode == 2) {
                    // Code 2 values become numbers and code 3 values booleans ("1" is true,
                    // anything else false); every other code stays a string.
                    fields.put(name, Double.parseDouble(value));
                } else if (fieldCode == 3) {
                    fields.put(name, "1".equals(value));
                } else {
                    fields.put(name, value);
                }
            }
            json.put("headers", headers);
            json.put("fields", fields);
            records.add(json);
        }
        return records;
    }

    private static String readString(ByteBuffer in) {
        byte[] bytes = new byte[in.getShort()];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
