/*
 * A parcelable command carrying one URL taken from the command JSON's "url" field. It has no
 * responses: parseResponse always returns null, and complete() finishes it with null. The URL is
 * written after the base fields and read back in the same order, so both parcel methods must
 * change together.
 */
package com.garrorel.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrorel.android.internal.CommandData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A web loading command that carries a URL to load.
 * Applications call {@link #complete()} after they are done with the request.
 */
public final class WebCommand extends Command<Command.Response> implements Parcelable {
    /**
     * A URL to be loaded.
     */
    public final String url;

    /**
     * Has the same effect as {@link #complete(Response)} call with <b>null</b> argument.
     */
    public void complete() {
        complete(null);
    }

    WebCommand(CommandData commandData, Command<?> parentCommand) throws JSONException {
        super(commandData, parentCommand);
        JSONObject json = commandData.json;
        // getString throws JSONException when "url" is missing, so construction fails and url is
        // never left unset.
        url = json.getString("url");
    }

    private WebCommand(Parcel in) {
        super(in);
        // Must follow super(in) because writeToParcel writes the URL after the base fields.
        url = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(url);
    }

    @Override
    protected Response parseResponse(String id) {
        // No response id maps to a Response, so completion never carries one.
        return null;
    }

    public static final Parcelable.Creator<WebCommand> CREATOR = new Parcelable.Creator<WebCommand>() {
        public WebCommand createFromParcel(Parcel source) {
            return new WebCommand(source);
        }

        public WebCommand[] newArray(int size) {
            return new WebCommand[size];
        }
    };
}
