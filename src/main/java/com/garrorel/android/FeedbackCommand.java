package com.garrorel.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrorel.android.internal.CommandData;

import org.json.JSONException;

/**
 * A FeedbackCommand instance provides a Feedback command's parameters to the app.
 * 
 * Calling complete() completes the command without a response.
 */
public final class FeedbackCommand extends Command<Command.Response> implements Parcelable {

    /**
     * Complete the feedback command without a response.
     * 
     * Call this when you know that the user has decided not to continue with the feedback.
     */
    public void complete() {
		// A null response completes the command without an answer.
		complete(null);
	}

	FeedbackCommand(CommandData cdata, Command<?> parentCommand) throws JSONException {
		super(cdata, parentCommand);
	}

    private FeedbackCommand(Parcel in) {
        super(in);
    }

    @Override
	protected Response parseResponse(String response) {
		return null;
	}

	/**
	 * Required by Parcelable. It rebuilds the command through the private Parcel constructor.
	 */
	public static final Parcelable.Creator<FeedbackCommand> CREATOR =
            new Parcelable.Creator<FeedbackCommand>() {
                public FeedbackCommand createFromParcel(Parcel in) {
                    return new FeedbackCommand(in);
                }
                
                public FeedbackCommand[] newArray(int size) {
                    return new FeedbackCommand[size];
                }
            };
        
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
}
