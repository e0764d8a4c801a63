/*
 * Turns a push intent into read-only fields. The "_ap" string extra is parsed as JSON, and its
 * keys fill id, title, text, sound, uri, priority and the nested data object, while "from" comes
 * straight from the intent extras. The public constructor rejects intents without "_ap"; the
 * package-private constructor takes payload JSON that is already parsed.
 */
package com.garrorel.android;

import android.app.Notification;
import android.content.Intent;

import com.garrorel.android.internal.JsonUtil;
import com.garrorel.android.internal.SyncedRecord;

import org.json.JSONObject;

public class PushMessage extends SyncedRecord {
    public final Intent intent;
    public final String from;
    public final String id;
    public final CharSequence contentTitle;
    public final CharSequence contentText;
    public final String sound;
    public final String uri;
    public final int priority;
    public final JSONObject data;

    private static JSONObject extractPushData(Intent intent) {
        // This extra is the only required input; every other field may end up null.
        String pushDataString = intent.getStringExtra("_ap");
        if (pushDataString == null)
            throw new IllegalArgumentException("Invalid GarroRel push intent");
        return JsonUtil.parseObject(pushDataString);
    }

    public PushMessage(Intent intent) {
        this(intent, extractPushData(intent));
    }

    PushMessage(Intent intent, JSONObject pushData) {
        super(pushData);
        this.intent = intent;
        from = intent.getStringExtra("from");
        id = JsonUtil.getString(pushData, "id");
        contentTitle = JsonUtil.getString(pushData, "title");
        contentText = JsonUtil.getString(pushData, "text");
        sound = JsonUtil.getString(pushData, "sound");
        uri = JsonUtil.getString(pushData, "uri");
        // A missing or non-numeric priority gives Notification.PRIORITY_DEFAULT, which
        // PushBroadcastReceiver passes to setPriority.
        priority = pushData.optInt("priority", Notification.PRIORITY_DEFAULT);
        // optJSONObject yields null when "data" is absent or is not an object.
        data = pushData.optJSONObject("data");
    }
}
