/*
 * Builds an alert command from JSON command data and carries it across process boundaries as a
 * Parcelable. The JSON constructor reads the alert type, language, title, message and a list of
 * buttons, running each text through convertText with one shared text style. The parcel
 * constructor restores the same fields in the order writeToParcel writes them. When a response
 * comes back, parseResponse matches a response id against the buttons, and createMessage checks
 * that a chosen button belongs to this command before adding alert click data.
 */
package com.garrorel.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.garrorel.android.internal.CommandData;
import com.garrorel.android.internal.JsonUtil;
import com.garrorel.android.internal.PendingCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AlertCommand extends Command<AlertCommand.Button> implements Parcelable {
    /**
     * Delegates to the private parcel constructor, which must read fields in the same order that
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<AlertCommand> CREATOR = new Parcelable.Creator<AlertCommand>() {
        @Override
        public AlertCommand createFromParcel(Parcel source) {
            return new AlertCommand(source);
        }

        @Override
        public AlertCommand[] newArray(int size) {
            return new AlertCommand[size];
        }
    };

    public enum AlertType {
        UNKNOWN,
        RATING,
        MESSAGE,
        FEEDBACK_OR_RATING_INTRO
    }

    public final AlertType alertType;

    /**
     * Language of the command's texts.
     */
    public String language;

    /**
     * Title text, styled when the text style is HTML.
     */
    public CharSequence title;

    /**
     * Message text, styled when the text style is HTML.
     */
    public CharSequence message;

    /**
     * Button objects list.
     */
    public final List<Button> buttons;

    AlertCommand(Context context, CommandData commandData, Command<?> parent) throws JSONException {
        super(commandData, parent);

        JSONObject data = commandData.json;

        AlertType alertType = AlertType.UNKNOWN;

        // The name "LIKE" maps to FEEDBACK_OR_RATING_INTRO; any other name must match an AlertType
        // constant exactly, so "rating" in lower case makes valueOf throw and leaves UNKNOWN.
        try {
            String alertTypeName = JsonUtil.getString(data, "alert_type");
            if ("LIKE".equals(alertTypeName))
                alertType = AlertType.FEEDBACK_OR_RATING_INTRO;
            else
                alertType = AlertType.valueOf(alertTypeName);
        } catch (Exception ex) {
            // unknown alert types stay UNKNOWN
        }

        this.alertType = alertType;

        // One text_style applies to the title, the message and every button label.
        String textStyle = JsonUtil.getString(data, "text_style");

        this.language = JsonUtil.getString(data, "lang");
        this.title = convertText(textStyle, JsonUtil.getString(data, "title"));
        this.message = convertText(textStyle, JsonUtil.getString(data, "message"));

        List<Button> buttons = new ArrayList<Button>();
        // getJSONArray throws JSONException when "buttons" is absent, so a command without that
        // key cannot be built.
        JSONArray buttonArray = data.getJSONArray("buttons");
        // An IllegalArgumentException from any single button drops the whole command; for RATING
        // alerts it is replaced by a message about the store URL, otherwise it is rethrown
        // unchanged.
        try {
            for (int i = 0; i < buttonArray.length(); i++)
                buttons.add(new Button(context, buttonArray.getJSONObject(i), this, commandData, textStyle));
        } catch (IllegalArgumentException ex) {
            if (this.alertType == AlertType.RATING)
                throw new IllegalArgumentException("Can't show rating prompt, unable to find a usable store URL");
            throw ex;
        }
        // Unmodifiable, so callers cannot change the list that createMessage checks selected
        // buttons against.
        this.buttons = Collections.unmodifiableList(buttons);
    }

    /**
     * Reads the inherited fields first, then alertType, language, title, message and buttons,
     * matching writeToParcel; changing either order breaks every parceled command.
     */
    private AlertCommand(Parcel source) {
        super(source);

        this.alertType = AlertType.valueOf(source.readString());
        this.language = source.readString();
        this.title = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source);
        this.message = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source);
        this.buttons = Collections.unmodifiableList(source.createTypedArrayList(Button.CREATOR));
    }

    /**
     * Null input stays null; only a style equal to "HTML" ignoring case, such as "html", turns
     * markup into styled text, and any other style returns the string as is.
     */
    private static CharSequence convertText(String textStyle, String inputString) {
        if (inputString == null) {
            return null;
        } else if ("HTML".equalsIgnoreCase(textStyle)) {
            return Html.fromHtml(inputString);
        } else {
            return inputString;
        }
    }

    @Override
    protected Message createMessage(Button selectedButton, PendingCommand.CommandState state, String errMessage) {
        if (selectedButton != null && !buttons.contains(selectedButton)) {
            Log.e("GarroRel", "Provided button does not belong to this command");
            return super.createMessage(null, PendingCommand.CommandState.Error, "wrong_response");
        } else {
            Message message = super.createMessage(selectedButton, state, errMessage);
            if (selectedButton != null) {
                final Bundle messageData = message.getData();
                messageData.putString("event_name", "alert");
                messageData.putString("action", "click");
            }
            return message;
        }
    }

    @Override
    protected Button parseResponse(String responseId) {
        // Matches the response id against this command's buttons through the inherited
        // findResponse.
        return findResponse(buttons, responseId);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The enum is written by name so the reader can rebuild it with valueOf.
        dest.writeString(this.alertType.name());
        dest.writeString(this.language);
        TextUtils.writeToParcel(title, dest, flags);
        TextUtils.writeToParcel(message, dest, flags);
        dest.writeTypedList(buttons);
    }

    /**
     * Represents a button in a {@link com.garrorel.android.AlertCommand}.
     */
    public static class Button extends Command.Response implements Parcelable {
        public static final Parcelable.Creator<Button> CREATOR = new Parcelable.Creator<Button>() {
            @Override
            public Button createFromParcel(Parcel source) {
                return new Button(source);
            }

            @Override
            public Button[] newArray(int size) {
                return new Button[size];
            }
        };

        public enum Type {
            OTHER, RATING_YES, RATING_NO, RATING_REMINDME
        }

        /**
         * Represents button type - generic type or type of Rating response.
         */
        public final Type type;

        /**
         * Cancel flag of this button, read from the command data.
         */
        public final boolean cancel;

        /**
         * Button label, styled when the text style is HTML.
         */
        public CharSequence text;

        /**
         * The type comes from the response id only for RATING alerts: "yes", "no" and "later" map
         * to the three rating types, and any other id, or any non-rating alert, gives OTHER. The
         * label needs a "title" key, and cancel defaults to false.
         */
        private Button(Context context, JSONObject data, AlertCommand command, CommandData commandData, String textStyle) throws JSONException {
            super(context, data, command, commandData);
            this.cancel = data.optBoolean("cancel", false);
            this.text = convertText(textStyle, data.getString("title"));

            if (command.alertType == AlertType.RATING) {
                switch (responseId) {
                    case "yes":
                        type = Type.RATING_YES;
                        break;
                    case "no":
                        type = Type.RATING_NO;
                        break;
                    case "later":
                        type = Type.RATING_REMINDME;
                        break;
                    default:
                        type = Type.OTHER;
                }
            } else {
                type = Type.OTHER;
            }
        }

        /**
         * Reads type, cancel and text after the inherited fields, in the order writeToParcel
         * writes them.
         */
        private Button(Parcel source) {
            super(source);
            this.type = Type.valueOf(source.readString());
            this.cancel = source.readByte() == 1;
            this.text = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source);
        }

        @Override
        public String toString() {
            return this.text.toString();
        }

        @Override
        public boolean equals(Object obj) {
            // Requires a Button before deferring to the inherited equality, which buttons.contains
            // relies on in createMessage.
            return obj instanceof Button && super.equals(obj);
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(this.type.name());
            // cancel is stored as byte 1 or 0 and read back as readByte() == 1.
            dest.writeByte((byte) (this.cancel ? 1 : 0));
            TextUtils.writeToParcel(text, dest, flags);
        }
    }
}
