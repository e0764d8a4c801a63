/*
 * Reads sync metadata from JSON: sync_id, fb_date as a long, and "mr" split at non-digits into
 * major and minor revisions, e.g. "3.14" gives 3 and 14, "7" gives 7 and null.
 */
package com.garrorel.android.internal;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SyncedRecord {

    final String syncId;
    final Long fbDate;
    final Integer majorRevision;
    final Integer minorRevision;

    protected SyncedRecord(JSONObject json) {
        Long date = null;
        Integer major = null, minor = null;
        syncId = JsonUtil.getString(json, "sync_id");
        if (json.has("fb_date")) {
            try {
                date = json.getLong("fb_date");
            } catch (JSONException ignored) {
            }
        }
        fbDate = date;
        try {
            String ver = JsonUtil.getString(json, "mr");
            if (ver != null) {
                // "3..1" gives major 3 and a null minor from the empty token; a leading non-digit
                // leaves both null.
                String[] tokens = ver.split("[^0-9]");
                major = tokens.length > 0 ? Integer.valueOf(tokens[0]) : null;
                minor = tokens.length > 1 ? Integer.valueOf(tokens[1]) : null;
            }
        } catch (Exception ignored) {
        }
        majorRevision = major;
        minorRevision = minor;
    }
}
