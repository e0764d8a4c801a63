/*
 * Base for a command that waits for a result and reports it once over a Messenger. Instances are
 * built from CommandData or from a Parcel written by writeToParcel, and they carry the pending id,
 * messenger, completion flag, config, event data and raw JSON. complete, finish and
 * sendUnprocessed each set the synchronized complete flag and send one Message whose what and
 * bundle tell the receiver how the command ended; a second completion throws
 * IllegalStateException. Subclasses supply parseResponse and may adjust messages through
 * createMessage, and CommandRequest builds request ids per command.
 */
package com.garrorel.android.internal;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import com.garrorel.android.Command;

import java.util.Collection;
import java.util.HashMap;

import org.json.JSONObject;

public abstract class PendingCommand<T extends Command.Response> {
    public enum CommandState {
        /**
         * Each state's code is the int placed in the message bundle under "reason".
         */
        Unknown(0),
        Requested(1),
        Complete(2),
        Dismiss(3),
        Click(4),
        Error(5);

        final int code;

        CommandState(int code) {
            this.code = code;
        }
    }

    protected final String pendingId;

    protected Messenger messenger;

    protected boolean complete;

    protected final JSONObject config;

    protected final JSONObject json;

    protected final HashMap<String, Object> eventData;

    protected Messenger getMessenger() {
        return messenger;
    }

    /**
     * Constructs from command JSON data, with the messenger (if any) through which the command is
     * completed.
     * @param cmdData Command data
     */
    protected PendingCommand(CommandData cmdData) {
        JSONObject data = cmdData.json;
        pendingId = cmdData.pendingId;
        messenger = cmdData.messenger;
        config = data.optJSONObject("config");
        json = data;
        HashMap<String, Object> eventData = JsonUtil.toMap(data.optJSONObject("event_data"));
        // An absent or empty event_data object is stored as null, so callers only need to test for
        // null.
        this.eventData = eventData == null || eventData.isEmpty() ? null : eventData;
    }

    /**
     * Constructs from a parcel, including the messenger through which the command is completed.
     *
     * @param parcel ipc data bundle that we will construct from
     */
    protected PendingCommand(Parcel parcel) {
        // Reads fields in the same order writeToParcel writes them: pendingId, messenger, complete
        // flag, config JSON, event map, command JSON. Changing one side without the other misreads
        // the parcel.
        pendingId = parcel.readString();
        messenger = parcel.readParcelable(getClass().getClassLoader());
        complete = parcel.readByte() != 0;
        config = JsonUtil.parseObject(parcel.readString());
        eventData = parcel.readHashMap(getClass().getClassLoader());
        json = JsonUtil.parseObject(parcel.readString());
    }

    protected void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pendingId);
        dest.writeParcelable(messenger, 0);
        dest.writeByte((byte) (complete ? 1 : 0));
        dest.writeString(JsonUtil.toJsonString(config));
        dest.writeMap(eventData);
        dest.writeString(JsonUtil.toJsonString(json));
    }

    /**
     * Helper method to select the first non-null response from a collection whose id equals the
     * given id. If provided a null Collection or id, {@code null} is returned.
     * @param responses Responses to search
     * @param id Search for object with an ID equal to the id
     * @return {@code null} if none found, or a single object
     */
    protected final T findResponse(Collection<T> responses, String id) {
        // Matching compares each response's id field, so entries must carry a non-null id.
        if (responses == null || id == null) {
            return null;
        }

        for (T r : responses) {
            if (r != null && r.id.equals(id)) {
                return r;
            }
        }

        return null;
    }

    /**
     * Bundle keys: responsePendingId only when there is a response, pendingId always, reason as
     * the state's code, and message only when one is given; the message type is COMPLETE_COMMAND.
     */
    private Message buildMessage(T response, CommandState reason, String message) {
        Bundle data = new Bundle(2);
        if (response != null) {
            data.putString("responsePendingId", response.id);
        }
        data.putString("pendingId", pendingId);
        if (reason != null) {
            data.putInt("reason", reason.code);
        }
        if (message != null) {
            data.putString("message", message);
        }
        Message msg = Message.obtain();
        msg.what = CommandManager.COMPLETE_COMMAND;
        msg.setData(data);
        return msg;
    }

    /**
     * Override point for subclasses; only complete and finish go through it, while sendUnprocessed
     * builds its message directly.
     */
    protected Message createMessage(T response, CommandState reason, String message) {
        return buildMessage(response, reason, message);
    }

    private void sendMessage(T response, CommandState reason, String message) {
        Message msg = createMessage(response, reason, message);
        try {
            getMessenger().send(msg);
        } catch (RemoteException e) {
            // A failed send surfaces as an unchecked exception after complete has already been
            // set, so the command cannot be completed again.
            throw new RuntimeException(e);
        }
    }

    /**
     * Ends the command without a listener: the message is switched to
     * COMPLETE_COMMAND_SKIP_LISTENER and tagged with event_name "unprocessed".
     */
    final synchronized void sendUnprocessed(CommandState reason, String message) {
        if (complete) {
            throw new IllegalStateException("Command has already been flagged as complete");
        }

        complete = true;
        Message msg = buildMessage(null, reason, message);
        msg.getData().putString("event_name", "unprocessed");
        msg.what = CommandManager.COMPLETE_COMMAND_SKIP_LISTENER;
        try {
            getMessenger().send(msg);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    protected synchronized void complete(T response) {
        if (complete) {
            throw new IllegalStateException("Command has already been flagged as complete");
        }

        complete = true;
        // A non-null response is reported as Click; with no response the reason is Requested.
        sendMessage(response, response != null ? CommandState.Click : CommandState.Requested, null);
    }

    /**
     * Lets the caller choose both the reason and the message, such as Error with a description.
     */
    synchronized void finish(T response, CommandState reason, String message) {
        if (complete) {
            throw new IllegalStateException("Command has already been flagged as complete");
        }

        complete = true;
        sendMessage(response, reason, message);
    }

    protected synchronized boolean isComplete() {
        return complete;
    }

    protected abstract T parseResponse(String responsePendingId);

    @Override
    public int hashCode() {
        // Identity rests on the pending id alone, so two instances for the same command are equal.
        return pendingId.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PendingCommand)) {
            return false;
        }
        return pendingId.equals(((PendingCommand) o).pendingId);
    }

    public static abstract class CommandRequest {
        private static long idCounter = 0;

        protected final String id;

        protected CommandRequest(String id) {
            this.id = id;
        }

        protected CommandRequest(Parcel parcel) {
            this.id = parcel.readString();
        }

        protected void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof CommandRequest)) {
                return false;
            }
            CommandRequest other = (CommandRequest) o;
            return id.equals(other.id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        /**
         * The counter is shared by all commands and guarded by the class lock, so numbers keep
         * rising across commands: "42#1" may be followed by "7#2".
         */
        public static synchronized String nextId(String commandPendingId) {
            return commandPendingId + '#' + (++idCounter);
        }

        protected static CommandData createData(
            JSONObject commandJson,
            String requestPendingId)
        {
            // Request data is built without a messenger.
            return new CommandData(commandJson, null, requestPendingId);
        }
    }
}
