/*
 * Builds an interstitial command from command JSON, reading an optional alert type and language
 * and choosing at most two button responses from the "buttons" array. The constructor scans the
 * buttons once: the first cancel-marked button becomes the close response and the first other
 * button becomes the click response, and either may stay null. The command and its responses are
 * parcelable, and the parcel constructor reads fields in exactly the order writeToParcel writes
 * them. When the command is completed, createMessage checks that the response is one of the two it
 * holds and, for alert commands, marks the message data as an alert click.
 */
package com.garrorel.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.garrorel.android.AlertCommand.AlertType;
import com.garrorel.android.internal.CommandData;
import com.garrorel.android.internal.JsonUtil;
import com.garrorel.android.internal.PendingCommand;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An interstitial command with a click response and a close response.
 * <p>
 * The first button marked with <code>cancel</code> becomes the {@link #closeResponse close response},
 * the first other button becomes the {@link #clickResponse click response}.
 * <p>
 * Applications complete the command with one of these responses, or with <b>null</b>.
 */
public final class InterstitialCommand extends Command<InterstitialCommand.Response> implements Parcelable {
    /**
     * Alert type, null if the command has no alert type.
     */
    public final AlertType alertType;
    /**
     * Alert language code, null if not set.
     */
    public final String language;

    /**
     * A response attached to an interstitial button.
     */
    public static class Response extends com.garrorel.android.Command.Response implements Parcelable {
        /**
         * Only the enclosing command's constructor builds responses, passing itself and its
         * command data as the parent.
         */
        private Response(Context context, JSONObject json, Command<?> parentCommand, CommandData parentCommandParameters) throws JSONException {
            super(context, json, parentCommand, parentCommandParameters);
        }

        private Response(Parcel source) {
            super(source);
        }

        @Override
        public boolean equals(Object o) {
            // Objects of any other type are rejected before the base comparison runs;
            // createMessage relies on this to match a completed response against clickResponse and
            // closeResponse.
            if (!(o instanceof Response))
                return false;
            return super.equals(o);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Lets readParcelable rebuild each Response inside the command's parcel constructor.
         */
        public static final Parcelable.Creator<Response> CREATOR = new Parcelable.Creator<Response>() {
            public Response createFromParcel(Parcel source) {
                return new Response(source);
            }

            public Response[] newArray(int size) {
                return new Response[size];
            }
        };
    }

    /**
     * A response connected with the first interstitial button marked as cancel.
     */
    public final Response closeResponse;

    /**
     * A response associated with the first interstitial button that did not become the close response.
     */
    public final Response clickResponse;

    InterstitialCommand(Context context, CommandData commandData, Command<?> parentCommand) throws JSONException {
        super(commandData, parentCommand);
        JSONObject json = commandData.json;
        // Alert is optional
        AlertType alertType = null;
        // A missing alert_type leaves alertType null. A value that is not an AlertType constant
        // makes valueOf throw, and it is mapped to UNKNOWN so the whole command still builds.
        if (JsonUtil.getString(json, "alert_type") != null) {
            try {
                alertType = AlertType.valueOf(JsonUtil.getString(json, "alert_type"));
            } catch (Exception e) {
                alertType = AlertType.UNKNOWN;
            }
        }
        this.alertType = alertType;
        language = JsonUtil.getString(json, "lang");
        // getJSONArray throws JSONException when "buttons" is absent, so a command without buttons
        // cannot be constructed.
        JSONArray buttons = json.getJSONArray("buttons");
        Response clickResponse = null;
        Response closeResponse = null;
        for (int i = 0; i < buttons.length(); i++) {
            JSONObject button = buttons.getJSONObject(i);
            // Example: buttons [A, B(cancel), C(cancel)] give click A and close B, and C is
            // ignored. A cancel button that arrives after the close slot is filled falls to the
            // else branch and becomes the click response if that slot is still empty.
            if (button.optBoolean("cancel", false) && closeResponse == null)
                closeResponse = new Response(context, button, this, commandData);
            else if (clickResponse == null)
                clickResponse = new Response(context, button, this, commandData);
            // The scan stops once both slots are filled, so later buttons never get a Response.
            if (clickResponse != null && closeResponse != null)
                break;
        }
        this.clickResponse = clickResponse;
        this.closeResponse = closeResponse;
    }

    /**
     * Reads the base fields, then the alert type name, language, click response and close
     * response, matching writeToParcel. valueOf succeeds here because the name was written with
     * name().
     */
    private InterstitialCommand(Parcel in) {
        super(in);
        String alertTypeName = in.readString();
        alertType = alertTypeName != null ? AlertType.valueOf(alertTypeName) : null;
        language = in.readString();
        clickResponse = in.readParcelable(Response.class.getClassLoader());
        closeResponse = in.readParcelable(Response.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(alertType != null ? alertType.name() : null);
        out.writeString(language);
        out.writeParcelable(clickResponse, 0);
        out.writeParcelable(closeResponse, 0);
    }

    /**
     * Response ids resolve only against the two button responses.
     */
    @Override
    protected Response parseResponse(String id) {
        return findButtonResponse(id);
    }

    protected Response findButtonResponse(String id) {
        // Either list entry can be null when no button filled that slot.
        return findResponse(Arrays.asList(clickResponse, closeResponse), id);
    }

    @Override
    protected Message createMessage(Response response, PendingCommand.CommandState state, String action) {
        // A non-null response that equals neither held response produces an Error-state message
        // with action "wrong_response" in place of the requested state. A null response passes
        // through as completion without a response.
        if (response != null && !response.equals(clickResponse) && !response.equals(closeResponse)) {
            Log.e("GarroRel", "Provided response does not belong to this command");
            return super.createMessage(null, PendingCommand.CommandState.Error, "wrong_response");
        } else {
            Message message = super.createMessage(response, state, action);
            // The alert markers event_name "alert" and action "click" are put into the message
            // data only when the command has an alert type and a response was chosen.
            if (alertType != null && response != null) {
                Bundle data = message.getData();
                data.putString("event_name", "alert");
                data.putString("action", "click");
            }
            return message;
        }
    }

    public static final Parcelable.Creator<InterstitialCommand> CREATOR = new Parcelable.Creator<InterstitialCommand>() {
        public InterstitialCommand createFromParcel(Parcel source) {
            return new InterstitialCommand(source);
        }

        public InterstitialCommand[] newArray(int size) {
            return new InterstitialCommand[size];
        }
    };
}
