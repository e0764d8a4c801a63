/*
 * Wraps command data in a parcelable command that has no responses of its own. parseResponse
 * always returns null, and complete() finishes the command by passing null to the base complete.
 * Parceling writes and reads only the base fields.
 */
package com.garrorel.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrorel.android.internal.CommandData;

import org.json.JSONException;

/**
 * A payload command. It has no responses of its own; applications complete it
 * with {@link #complete()}.
 */
public final class PayloadCommand extends Command<Command.Response> implements Parcelable {

    /**
     * Has the same effect as {@link #complete(Response)} call with <b>null</b> argument.
     */
    public void complete() {
        complete(null);
    }

    PayloadCommand(CommandData commandData, Command<?> parentCommand) throws JSONException {
        super(commandData, parentCommand);
    }

    /**
     * Matches writeToParcel, which adds nothing after the base fields.
     */
    private PayloadCommand(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
    }

    @Override
    protected Response parseResponse(String id) {
        // No response id maps to a Response for this command.
        return null;
    }

    public static final Parcelable.Creator<PayloadCommand> CREATOR = new Parcelable.Creator<PayloadCommand>() {
        public PayloadCommand createFromParcel(Parcel source) {
            return new PayloadCommand(source);
        }

        public PayloadCommand[] newArray(int size) {
            return new PayloadCommand[size];
        }
    };
}
