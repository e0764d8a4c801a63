/*
 * Keeps the support thread as a time-sorted list of entries mirrored to SharedPreferences. Each
 * change takes the object's lock, edits the list and saves the whole thread, then notifies
 * listeners outside the lock. sendFeedback adds the user's message and queues it as an event, and
 * EventStore's completion and file-sent callbacks move it from pending to delivered or error.
 * Replies arrive through addPushMessage and applySyncResponse; the second also advances the stored
 * revision that requestSyncToken hands out. Readers get copies as FeedbackMessage objects.
 */
package com.garrorel.android.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.garrorel.android.GarroRel;
import com.garrorel.android.PushMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The customer-support thread of this device, oldest message first: what the user sent (as
 * Feedback events) and the replies, which come by push or in the command reply. It is kept in the
 * SharedPreferences file "com.garrorel.feedback" as {"fst": revision, "messages": [...]}.
 * <p>
 * The sync token ("fst" of the command request) is the highest revision ("mr") synced from the
 * server, "0" before the first, and null while the thread is empty. The command reply's "feedback"
 * object is {"messages": [{"sync_id", "fb_date" (ms), "mr", "text", "reply"}]}, the thread's
 * messages newer than the token, the user's own included (matched by their event time).
 */
public final class FeedbackStore {

    interface SentCallback {
        void onSent();
    }

    interface FeedbackChangeListener {
        void onFeedbackChanged();
    }

    interface MessagesCallback {
        void onMessages(ArrayList<FeedbackMessage> messages);
    }

    interface TokenCallback {
        void onToken(String token);
    }

    /**
     * One stored message of the thread. status, syncId, fileId and read change in place under the
     * store's lock.
     */
    private static final class Entry {
        final long time;
        final boolean reply;
        final String text;
        FeedbackMessage.DeliveryStatus status;
        /**
         * The server's id for the message. A user message has none until a sync matches it.
         */
        String syncId;
        /**
         * The id of the event file holding an unsent user message. It is cleared once that file is
         * sent or a sync matches the message.
         */
        String fileId;
        boolean read;

        Entry(long time, boolean reply, String text, FeedbackMessage.DeliveryStatus status, String syncId) {
            this.time = time;
            this.reply = reply;
            this.text = text;
            this.status = status;
            this.syncId = syncId;
            // Only replies start unread.
            this.read = !reply;
        }

        /**
         * Builds a new FeedbackMessage on each call, and applySyncResponse compares these with
         * equals to find duplicates.
         */
        FeedbackMessage toMessage() {
            return new FeedbackMessage(new Date(time), reply, text, status, syncId);
        }
    }

    /**
     * A message of the command reply's "feedback" object.
     */
    private static final class ServerMessage extends SyncedRecord {
        /**
         * text and reply come from this JSON. fbDate, syncId and majorRevision come from
         * SyncedRecord.
         */
        final String text;
        final boolean reply;

        ServerMessage(JSONObject json) {
            super(json);
            text = JsonUtil.getString(json, "text");
            // A missing "reply" flag counts as a reply.
            reply = json.optBoolean("reply", true);
        }
    }

    private final EventStore eventStore;
    private final SharedPreferences prefs;
    private final Handler mainHandler;
    private final ArrayList<Entry> entries = new ArrayList<>();
    /**
     * The highest revision applied so far. It is saved as "fst" and handed out as the sync token.
     */
    private int syncRevision;
    /**
     * Starts at the loaded count, so a restart does not announce unread replies that were already
     * announced.
     */
    private long notifiedUnread;
    /**
     * Copy-on-write sets let listeners be added or removed while a notification loops over them.
     */
    private final Set<FeedbackChangeListener> changeListeners = new CopyOnWriteArraySet<>();
    private final Set<GarroRel.OnUnreadFeedbackCountChangeListener> unreadListeners = new CopyOnWriteArraySet<>();

    /**
     * Held here because EventStore keeps its listeners weakly.
     */
    private final EventStore.FileSentListener sentListener = new EventStore.FileSentListener() {
        @Override
        public void onFileSent(String fileId) {
            fileSent(fileId);
        }
    };

    FeedbackStore(Context context, EventStore eventStore) {
        this.eventStore = eventStore;
        prefs = context.getSharedPreferences("com.garrorel.feedback", Context.MODE_PRIVATE);
        mainHandler = new Handler(context.getMainLooper());

        // With no saved thread object, the store starts empty at revision 0.
        final JSONObject saved = JsonUtil.parseObject(prefs.getString("thread", null));
        if (saved != null) {
            syncRevision = saved.optInt("fst", 0);
            final JSONArray list = saved.optJSONArray("messages");
            for (int i = 0; list != null && i < list.length(); i++) {
                final JSONObject json = list.optJSONObject(i);
                final Entry entry = new Entry(json.optLong("time"), json.optBoolean("reply"),
                        JsonUtil.getString(json, "text"),
                        FeedbackMessage.DeliveryStatus.valueOf(json.optString("status")),
                        JsonUtil.getString(json, "sync_id"));
                // file and read are restored after construction, because the constructor sets read
                // from reply alone.
                entry.fileId = JsonUtil.getString(json, "file");
                entry.read = json.optBoolean("read");
                entries.add(entry);
            }
        }
        notifiedUnread = getUnreadCount();
        // Registered after the entries are loaded, so fileSent always works on the loaded thread.
        eventStore.addListener(sentListener);
    }

    /**
     * Called with the lock held.
     */
    private void save() {
        // The whole thread is rewritten on every save. apply() updates the preferences in memory
        // at once and writes them to disk in the background.
        final JSONObject saved = new JSONObject();
        try {
            saved.put("fst", syncRevision);
            final JSONArray list = new JSONArray();
            for (Entry entry : entries) {
                final JSONObject json = new JSONObject();
                json.put("time", entry.time);
                json.put("reply", entry.reply);
                json.put("text", entry.text);
                // The status is stored by enum name and read back with valueOf, so renaming a
                // DeliveryStatus constant stops saved threads from loading.
                json.put("status", entry.status.name());
                json.put("sync_id", entry.syncId);
                json.put("file", entry.fileId);
                json.put("read", entry.read);
                list.put(json);
            }
            saved.put("messages", list);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        prefs.edit().putString("thread", saved.toString()).apply();
    }

    /**
     * Change listeners are called on the calling thread, unread listeners on the main thread and
     * only when the count changed.
     */
    private void notifyChanged() {
        for (FeedbackChangeListener listener : changeListeners) {
            listener.onFeedbackChanged();
        }

        // The count is read before the lock and compared under it. For example, unread going from
        // 2 to 3 posts 3 once, and a later markAllRead posts 0.
        final long count = getUnreadCount();
        synchronized (this) {
            if (count == notifiedUnread) { return; }
            notifiedUnread = count;
        }
        for (final GarroRel.OnUnreadFeedbackCountChangeListener listener : unreadListeners) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // count is a final local, so each posted task delivers the value from its own
                    // change.
                    listener.onUnreadFeedbackCountChange(count);
                }
            });
        }
    }

    /**
     * The message shows at once as pending; it turns to error when its event cannot be written and
     * to delivered when the file holding it has been sent. The callback runs once the event is
     * written (or failed), on the event store's thread.
     */
    void sendFeedback(String text, HashMap<String, Object> properties, final SentCallback callback) {
        // The entry takes the event's timestamp as its time, and applySyncResponse later compares
        // against it.
        final Event event = new Event(Event.EventType.Feedback, text, properties);
        final Entry entry = new Entry(event.timestamp, false, text, FeedbackMessage.DeliveryStatus.DeliveryPending, null);
        // The entry is saved before the event is queued, so fetchMessages already returns it as
        // pending.
        synchronized (this) {
            insert(entry);
            save();
        }
        notifyChanged();

        eventStore.queueEvent(event, new EventStore.CompletionListener() {
            @Override
            public void onComplete(String fileId) {
                // entry is the same object held in the list, so its status and fileId change in
                // place.
                synchronized (FeedbackStore.this) {
                    if (fileId == null) {
                        entry.status = FeedbackMessage.DeliveryStatus.DeliveryError;
                    } else {
                        entry.fileId = fileId;
                    }
                    save();
                }
                notifyChanged();
                if (callback != null) { callback.onSent(); }
            }
        });
        eventStore.scheduleFlush();
    }

    private void fileSent(String fileId) {
        boolean changed = false;
        synchronized (this) {
            for (Entry entry : entries) {
                // Several entries may share one file, and all of them are updated.
                if (fileId.equals(entry.fileId)) {
                    entry.fileId = null;
                    // Only pending entries become Delivered. An entry already marked error or
                    // synced keeps its status, though its fileId is still cleared.
                    if (entry.status == FeedbackMessage.DeliveryStatus.DeliveryPending) {
                        entry.status = FeedbackMessage.DeliveryStatus.Delivered;
                    }
                    changed = true;
                }
            }
            if (changed) { save(); }
        }
        if (changed) { notifyChanged(); }
    }

    void addChangeListener(FeedbackChangeListener listener) {
        changeListeners.add(listener);
    }

    void removeChangeListener(FeedbackChangeListener listener) {
        changeListeners.remove(listener);
    }

    void addUnreadListener(GarroRel.OnUnreadFeedbackCountChangeListener listener) {
        unreadListeners.add(listener);
    }

    void removeUnreadListener(GarroRel.OnUnreadFeedbackCountChangeListener listener) {
        unreadListeners.remove(listener);
    }

    /**
     * Answers the newest max messages older than anchor (all with a null anchor), oldest first,
     * on the calling thread.
     */
    void fetchMessages(FeedbackMessage anchor, long max, MessagesCallback callback) {
        final ArrayList<FeedbackMessage> result = new ArrayList<>();
        synchronized (this) {
            int end = entries.size();
            // Walks back from the end past every entry at or after the anchor's time. For example,
            // with times 10, 20, 30, 40, anchor 30 and max 1, end becomes 2 and the result is
            // [20].
            while (anchor != null && end > 0 && entries.get(end - 1).time >= anchor.timestamp.getTime()) {
                end--;
            }
            // A max larger than what is left starts at 0 and returns everything before the anchor.
            // A max of 0 returns nothing.
            for (int i = (int) Math.max(0, end - max); i < end; i++) {
                result.add(entries.get(i).toMessage());
            }
        }
        // The callback runs after the lock is released, with its own list of copies.
        callback.onMessages(result);
    }

    synchronized long getUnreadCount() {
        long count = 0;
        for (Entry entry : entries) {
            if (!entry.read) { count++; }
        }
        return count;
    }

    /**
     * Saving and notifying happen only if some entry was unread, so a repeated call does nothing.
     */
    void markAllRead() {
        boolean changed = false;
        synchronized (this) {
            for (Entry entry : entries) {
                if (!entry.read) {
                    entry.read = true;
                    changed = true;
                }
            }
            if (changed) { save(); }
        }
        if (changed) { notifyChanged(); }
    }

    /**
     * A reply pushed ahead of the sync. It does not move the sync token: the next sync brings the
     * same message (by sync_id) as FromServer.
     */
    void addPushMessage(PushMessage message) {
        // The sync fields are package-private in SyncedRecord.
        final SyncedRecord record = message;
        synchronized (this) {
            for (Entry entry : entries) {
                // A push whose sync_id is already in the thread is ignored. A push with no sync_id
                // is always added.
                if (record.syncId != null && record.syncId.equals(entry.syncId)) { return; }
            }
            // Without fbDate, the message is placed at the current time.
            insert(new Entry(record.fbDate != null ? record.fbDate : System.currentTimeMillis(), true,
                    message.contentText != null ? message.contentText.toString() : null,
                    FeedbackMessage.DeliveryStatus.FromPush, record.syncId));
            save();
        }
        notifyChanged();
    }

    /**
     * Called with the lock held; keeps the thread ordered by time.
     */
    private void insert(Entry entry) {
        // Collections.sort is stable, so entries with equal times keep their insertion order. Each
        // insert re-sorts the whole list.
        entries.add(entry);
        Collections.sort(entries, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                return Long.compare(a.time, b.time);
            }
        });
    }

    void requestSyncToken(TokenCallback callback) {
        final String token;
        synchronized (this) {
            // The token is read under the lock, but the callback runs outside it.
            token = entries.isEmpty() ? null : Integer.toString(syncRevision);
        }
        callback.onToken(token);
    }

    /**
     * Each message replaces the one it equals (same sync_id, or for the user's own, the same time)
     * or is added; the token moves to the highest revision.
     */
    void applySyncResponse(JSONObject feedback) {
        // Without a messages array, nothing is saved or notified.
        final JSONArray list = feedback.optJSONArray("messages");
        if (list == null) { return; }
        synchronized (this) {
            for (int i = 0; i < list.length(); i++) {
                final JSONObject json = list.optJSONObject(i);
                if (json == null) { continue; }
                final ServerMessage message = new ServerMessage(json);
                // A user message from the server becomes Delivered and a reply becomes FromServer.
                // The match below uses the entry built here.
                final Entry synced = new Entry(message.fbDate != null ? message.fbDate : System.currentTimeMillis(),
                        message.reply, message.text,
                        message.reply ? FeedbackMessage.DeliveryStatus.FromServer : FeedbackMessage.DeliveryStatus.Delivered,
                        message.syncId);
                final FeedbackMessage key = synced.toMessage();
                Entry existing = null;
                for (Entry entry : entries) {
                    // Only entries on the same side can match, so a reply never replaces a user
                    // message.
                    if (entry.reply == synced.reply && entry.toMessage().equals(key)) {
                        existing = entry;
                        break;
                    }
                }
                if (existing != null) {
                    // A matched entry keeps its time, text and read flag. Clearing fileId means a
                    // later fileSent no longer changes it.
                    existing.syncId = synced.syncId;
                    existing.status = synced.status;
                    existing.fileId = null;
                } else {
                    insert(synced);
                }
                // The token only grows: revisions 3 then 2 leave it at 3.
                if (message.majorRevision != null && message.majorRevision > syncRevision) {
                    syncRevision = message.majorRevision;
                }
            }
            // Saving and notifying happen even when the array held no usable messages.
            save();
        }
        notifyChanged();
    }
}
