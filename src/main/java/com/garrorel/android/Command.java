package com.garrorel.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrorel.android.internal.CommandData;
import com.garrorel.android.internal.JsonUtil;
import com.garrorel.android.internal.PendingCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base class of Web, Payload, Alert, Interstitial, and Feedback commands.
 * It holds the data received from the server and tracks if the user has responded to
 * it.
 */
public abstract class Command<T extends Command.Response> extends PendingCommand<T> {
	
	/**
	 * The type of this command.
	 */
	public final Type type;
	
	/**
	 * The parent of this command.
	 */
	public final Command<?> parentCommand;

	/**
	 * The first tag on this command which is requested by this app.
	 */
	public final String requestedTag;

	/**
	 * Whether this command is marked as a test command.
	 */
	public final boolean test;

	/**
	 * The String ID of this command.
	 */
	public final String commandId;

	/**
	 * The tags on this command.
	 */
	public final Set<String> tags;

	/**
	 * Raw {@link org.json.JSONObject} data associated with this command.
	 */
	public final JSONObject data;

	/**
	 * Walks up the parent chain and uses the nearest parent's messenger. It falls back to this
	 * command's own messenger only when no parent has one.
	 */
	@Override
	protected final Messenger getMessenger() {
		Messenger messenger = null;
		if (parentCommand != null) {
			messenger = parentCommand.getMessenger();
		}
		if (messenger == null) {
			messenger = super.getMessenger();
		}
		return messenger;
	}
	
	@Override
	public void complete(T response) {
		super.complete(response);
	}

	@Override
	public boolean isComplete() {
		return super.isComplete();
	}

	public static enum Type {
		WEB,
		ALERT,
		PAYLOAD,
		INTERSTITIAL,
		FEEDBACK
	}

	public static abstract class Response extends PendingCommand.CommandRequest implements Parcelable {
		/**
		 * The response ID.
		 * 
		 * This can be used for tracking unique responses.
		 */
		public final String responseId;
		
		/**
		 * The URL to open for this response.
		 */
		public final String url;
		
		/**
		 * The command contained in this response.
		 */
		public final Command<?> command;
		
		/**
		 * Whether this response is flagged as an app store response.
		 */
		public final boolean isAppStore;

        /**
         * An open URL that cannot be used is tolerated only for app-store responses while a rating
         * intent is available. In that case url is null. Otherwise the exception escapes the
         * constructor.
         */
        Response(Context context, JSONObject rdata, Command<?> parentCommand, CommandData requestData)
                throws JSONException {
        	super(nextId(requestData.requestId));
        	responseId = JsonUtil.getString(rdata, "id");
			isAppStore = rdata.optBoolean("is_app_store");
        	String resolvedUrl;
			try {
				resolvedUrl = resolveUrl(context, rdata);
			} catch (UnusableUrlException e) {
				if (isAppStore && GarroRel.getAppStoreRatingIntent() != null) {
					resolvedUrl = null;
				} else {
					throw e;
				}
			}
			url = resolvedUrl;

        	JSONObject cdata = rdata.optJSONObject("command");
        	if (cdata != null) {
        		// The nested command's data is keyed as the request ID, a hyphen, then the
        		// response ID. Example: request "r1" and response "x" give "r1-x".
        		this.command = createCommand(context, createData(cdata, requestData.requestId + "-" + responseId), parentCommand);
        	} else {
        		this.command = null;
        	}
        }
        
		/**
		 * Fields are read in the same order writeToParcel writes them.
		 */
		Response(Parcel in) {
			super(in);
			responseId = in.readString();
			url = in.readString();
			command = (Command<?>) in.readParcelable(getClass().getClassLoader());
			isAppStore = in.readByte() == 1;
		}

		@Override
		public int hashCode() {
			// A Response with an ID is compared by ID only. Two Responses without IDs fall back to
			// the superclass. A Response with an ID never equals one without.
			return responseId == null ? super.hashCode() : responseId.hashCode();
		}
		
		@Override
		public boolean equals(Object o) {
			if (o instanceof Response) {
				Response other = (Response) o;
				if (responseId == null && other.responseId == null) {
					return super.equals(o);
				} else {
					return responseId != null && responseId.equals(other.responseId);
				}
			} else {
				return false;
			}
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeString(responseId);
			dest.writeString(url);
			dest.writeParcelable((Parcelable) command, 0);
			dest.writeByte((byte) (isAppStore ? 1 : 0));
		}

		/**
		 * Find the data URL for the response and optional backup URLs.
		 * 
		 * @param data the JSON data.
		 * 
		 * @return the user launch URL.
		 */
		static String resolveUrl(Context context, JSONObject data) throws UnusableUrlException {
			return chooseOpenUrl(context, data);
		}
	}

	/**
	 * Unchecked, so it can leave the Response constructor without a throws clause.
	 */
	private static final class UnusableUrlException extends IllegalArgumentException {
		UnusableUrlException() {
			super("Could not find a usable URL");
		}
	}

	public static Command<?> valueOf(Context context, CommandData commandParameters) throws JSONException {
		return createCommand(context, commandParameters, null);
	}

	/**
	 * Construct a Command object from a CommandData object.
	 * 
	 * @param cdata the CommandData object to be used to create the Command object.
	 * @param parentCommand the parent Command.
	 * @return A Command object of the type named in the data.
	 */
	private static Command<?> createCommand(Context context, CommandData cdata, Command<?> parentCommand) throws JSONException {
		// A missing type throws JSONException. A name that is not a Type constant throws
		// IllegalArgumentException, so the default branch cannot be reached.
		Type type = Type.valueOf(cdata.json.getString("type"));
		switch (type) {
		case WEB:
			return new WebCommand(cdata, parentCommand);
		case ALERT:
			return new AlertCommand(context, cdata, parentCommand);
		case PAYLOAD:
			return new PayloadCommand(cdata, parentCommand);
		case INTERSTITIAL:
			return new InterstitialCommand(context, cdata, parentCommand);
		case FEEDBACK:
			return new FeedbackCommand(cdata, parentCommand);
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Tags keep their server order and drop duplicates. requestedTag is the first of the request's
	 * tags, in request order, that the command carries. Example: request [a, b] and command [b, a]
	 * give "a".
	 */
	Command(CommandData cdata, Command<?> parentCommand) throws JSONException {
		super(cdata);

		JSONObject json = cdata.json;
		this.parentCommand = parentCommand;
		this.commandId = JsonUtil.getString(json, "id");
		this.type = Type.valueOf(json.getString("type"));
		this.test = json.optBoolean("test", false);
		this.data = json.optJSONObject("data");
		
		JSONArray jsonTags = json.optJSONArray("tags");
		if (jsonTags != null) {
			Set<String> tagSet = new LinkedHashSet<String>();
			for (int i = 0; i < jsonTags.length(); ++i) {
				tagSet.add(jsonTags.getString(i));
			}
			tags = Collections.unmodifiableSet(tagSet);
			String commonTag = null;
			if (cdata.tags != null && ! cdata.tags.isEmpty()) {
				for (String t : cdata.tags) {
					if (tagSet.contains(t)) {
						commonTag = t;
						break;
					}
				}
			}
			requestedTag = commonTag;
		} else {
			tags = Collections.emptySet();
			requestedTag = null;
		}
	}
	
	/**
	 * The read order must mirror writeToParcel exactly.
	 */
	Command(Parcel in) {
		super(in);
		this.type = Type.valueOf(in.readString());
		this.parentCommand = (Command<?>) in.readParcelable(getClass().getClassLoader());
		this.commandId = in.readString();
		this.test = in.readByte() != 0;
		this.requestedTag = in.readString();
		this.data = JsonUtil.parseObject(in.readString());

		ArrayList<String> tagList = in.createStringArrayList();
		if (tagList != null) {
			tags = Collections.unmodifiableSet(new LinkedHashSet<String>(tagList));
		} else {
			tags = Collections.emptySet();
		}
	}
	
	@Override
    protected void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(type.name());
		// The parent is written as null, so an unparcelled command has no parentCommand, and
		// getMessenger uses its own messenger.
		dest.writeParcelable(null, 0);
		dest.writeString(commandId);
		dest.writeByte((byte) (test ? 1 : 0));
		dest.writeString(requestedTag);
		dest.writeString(JsonUtil.toJsonString(data));
		dest.writeStringList(new ArrayList<String>(tags));
	}


    /**
	 * Return true if {@code parseUri} produces a URL that can be resolved for the current package.
	 * @param url the URL to test.
	 */
	private static boolean canResolveUrl(PackageManager packageManager, String url) {
		// Any parse or lookup failure, including a malformed URI, counts as unresolvable.
		if (url != null) {
			try {
				Intent intent = Intent.parseUri(url, 0);
				return intent.resolveActivity(packageManager) != null;
			} catch (Throwable t) {
				// return false, which will happen below
			}
		}
		return false;
	}

	/**
	 * Determines what to launch for a command response.
	 * @param data the JSON response data
	 * @return the URL to launch or null if there isn't one
	 */
	private static String chooseOpenUrl(Context context, JSONObject data) throws UnusableUrlException {
		// Returns null only when there is no open_url and no alternates. Once an alternate list is
		// present, having no resolvable entry throws, even if open_url was absent.
		PackageManager packageManager = context.getApplicationContext().getPackageManager();

		// If the original URL can be resolved, use it
		String openUrl = JsonUtil.getString(data, "open_url");
		if (canResolveUrl(packageManager, openUrl)) {
			return openUrl;
		}

		// Check for the next to try: either an item from the optional list, or none
		JSONArray altOpenUrl = data.optJSONArray("alt_open_url");
		if (altOpenUrl == null || altOpenUrl.length() == 0) {
			if (openUrl != null) {
				// Alternate list doesn't exist, and the original URL is unusable
				throw new UnusableUrlException();
			} else {
				// Alternate list is empty, and there is no original URL
				return null;
			}
		} else {
			// Find the first element in the optional list that can be resolved
			int len = altOpenUrl.length();
			for (int i = 0; i < len; ++i) {
				String url = JsonUtil.getArrayString(altOpenUrl, i);
				if (url != null && canResolveUrl(packageManager, url)) {
					return url;
				}
			}

			// Alternate list has no usable URLs
			throw new UnusableUrlException();
		}
	}
}
