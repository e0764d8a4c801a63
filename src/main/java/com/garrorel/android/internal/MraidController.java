/*
 * Bridges an ad's JavaScript interface to its native AdView. Calls arrive by name through
 * dispatch, update a shared ViewState or drive the host, and results go back as scripts run in the
 * page through the bridge object named by init. Until init supplies that name, visibility and
 * state changes are only recorded and no script runs; init then sends the container geometry and a
 * ready call with placement, state and visibility. A controller built with a parent is the
 * expanded child: it copies the parent's properties, reports its own host's position as current,
 * and collapses through the parent's host. Property changes reach the Listener with a bit mask
 * that says which group changed.
 */
package com.garrorel.android.internal;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;

import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

final class MraidController extends BridgeModule implements JsBridge {

	/**
	 * The lowercase name is what the page receives in the ready call, e.g. "inline".
	 */
	public enum Placement {
		INTERSTITIAL,
		INLINE;
		@Override
		public String toString() { return super.toString().toLowerCase(Locale.ROOT); }
	};

	/**
	 * Lowercase names are sent to the page through state(), e.g. state('expanded').
	 */
	private enum State {
		DEFAULT, EXPANDED, HIDDEN;
		@Override
		public String toString() { return super.toString().toLowerCase(Locale.ROOT); }
	};

	interface Listener {
		void onPropertiesChanged(ViewState properties, int flags);
		void onVisibilityChange(boolean visible);
		void setStatusBarHidden(boolean hidden);
		boolean openUrl(String url);
	}

	/**
	 * Layout and orientation settings requested by the page; the Listener receives this same
	 * instance on every change.
	 */
	static final class ViewState {
		int width = -1;
		int height = -1;
		int forceOrientation = Configuration.ORIENTATION_UNDEFINED;
		boolean lockOrientation = false;
		int currentOrientation = Configuration.ORIENTATION_UNDEFINED;
		boolean useCustomClose = false;
		final Placement placement;
		int containerBackgroundColor = Color.BLACK;
		boolean hasBackgroundColor = false;
		int backgroundColor = Color.BLACK;

		ViewState(Placement placement) {
			this.placement = placement;
		}

		/**
		 * Seeds an expanded child from its parent; all fields are primitives or the shared enum,
		 * so later edits to either copy do not affect the other.
		 */
		ViewState(ViewState src) {
			placement = src.placement;
			width = src.width;
			height = src.height;
			forceOrientation = src.forceOrientation;
			lockOrientation = src.lockOrientation;
			currentOrientation = src.currentOrientation;
			useCustomClose = src.useCustomClose;
			containerBackgroundColor = src.containerBackgroundColor;
			backgroundColor = src.backgroundColor;
			hasBackgroundColor = src.hasBackgroundColor;
		}

		/**
		 * Locking takes a snapshot of the orientation the device is in now; unlocking keeps the
		 * old snapshot, which getRequestedOrientation ignores while unlocked.
		 */
		public void setOrientationLock(Context context, boolean locked) {
			lockOrientation = locked;
			if(lockOrientation)
				currentOrientation = context.getResources().getConfiguration().orientation;
		}

		/**
		 * A forced orientation wins, then a lock, else undefined; e.g. force undefined, locked and
		 * currentOrientation undefined gives portrait.
		 */
		public int getRequestedOrientation() {
			if(forceOrientation != Configuration.ORIENTATION_UNDEFINED)
				return forceOrientation;
			else if(lockOrientation) {
				return currentOrientation == Configuration.ORIENTATION_UNDEFINED ? Configuration.ORIENTATION_PORTRAIT : currentOrientation;
			}
			else
				return Configuration.ORIENTATION_UNDEFINED;
		}
	}

	/**
	 * Non-null only for the expanded child; it changes how hide, expand, collapse and container
	 * geometry behave.
	 */
	private final MraidController parent;
	private final AdView host;
	private final Listener listener;
	private final ViewState properties;
	private boolean visible;
	/**
	 * Null until init, and every script-sending method does nothing before then.
	 */
	private String bridgeName;
	private State state = State.DEFAULT;

	MraidController(AdView host, Placement placement, Listener listener) {
		this.parent = null;
		this.properties = new ViewState(placement);
		this.host = host;
		this.listener = listener;
	}

	MraidController(AdView host, MraidController parent, Listener listener) {
		this.parent = parent;
		this.properties = new ViewState(parent.properties);
		this.host = host;
		this.listener = listener;
	}

	ViewState getProperties() {
		return properties;
	}

	/**
	 * A script is sent only on an actual change, so repeated calls with the same value send
	 * nothing.
	 */
	public void setViewable(boolean visible) {
		if(this.visible != visible) {
			this.visible = visible;
			if(bridgeName != null)
				host.runScript(bridgeName + ".viewable(" + (visible ? "true" : "false") + ");");
		}
	}

	private void setState(State state) {
		if(this.state != state) {
			this.state = state;
			if(bridgeName != null)
				host.runScript(bridgeName + ".state('" + state + "');");
		}
	}

	/**
	 * JSONObject.quote turns each text into a quoted, escaped JavaScript string literal.
	 */
	private void sendError(String message, String action) {
		if(bridgeName != null) {
			host.runScript(bridgeName + ".error(" + JSONObject.quote(message) + "," + JSONObject.quote(action) + ")");
		}
	}

	public void init(String interfaceObject, WebView v) {
		// Must be set before notifyContainerChanged, which is a no-op while the name is null.
		this.bridgeName = interfaceObject;
		this.notifyContainerChanged(v);
		// The ready call reports the state and visibility gathered before init, since those
		// earlier changes sent no script.
		host.runScript(interfaceObject + ".ready('" + properties.placement + "','" + state + "'," + (visible ? "true" : "false") + ")");
    }

	/**
	 * Fills r, or a new Rect when r is null, with v's absolute screen bounds; e.g. a 100x50 view
	 * at screen (10,20) gives left 10, top 20, right 110, bottom 70.
	 */
	private static Rect computeScreenRect(View v, Rect r) {
		if(r == null) {
			r = new Rect();
		}
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		r.left = location[0];
		r.top = location[1];
		r.right = r.left + v.getWidth();
		r.bottom = r.top + v.getHeight();
		return r;
	}

	private static Point computeViewSize(View v, Point r) {
		if(r == null) {
			r = new Point();
		}
		r.x = v.getWidth();
		r.y = v.getHeight();
		return r;
	}

	/**
	 * Writes a JavaScript object literal in units converted by SdkState.pixelsToDip, in the form
	 * {x:..,y:..,width:..,height:..}.
	 */
	private static StringBuilder appendRect(StringBuilder sb, DisplayMetrics metrics, Rect rect) {
		sb.append("{x:");
		sb.append(SdkState.pixelsToDip(metrics, rect.left));
		sb.append(",y:");
		sb.append(SdkState.pixelsToDip(metrics, rect.top));
		sb.append(",width:");
		sb.append(SdkState.pixelsToDip(metrics, rect.width()));
		sb.append(",height:");
		sb.append(SdkState.pixelsToDip(metrics, rect.height()));
		sb.append('}');
		return sb;
	}

	private static StringBuilder appendSize(StringBuilder sb, DisplayMetrics metrics, Point size) {
		sb.append("{width:");
		sb.append(SdkState.pixelsToDip(metrics, size.x));
		sb.append(",height:");
		sb.append(SdkState.pixelsToDip(metrics, size.y));
		sb.append('}');
		return sb;
	}

	/**
	 * Sends containerChanged(visible, default rect, root view size, current rect, display size),
	 * with every value converted from pixels.
	 */
	void notifyContainerChanged(View v) {
		if(bridgeName != null) {
			Context ctx = host.getContext();
			DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
			Rect currentRect = new Rect();
			Point maxSize = new Point();
			Rect defaultRect = new Rect();
			StringBuilder sb = new StringBuilder();
			sb.append(bridgeName).append(".containerChanged(");
			sb.append(visible ? "true" : "false");
			sb.append(",");
			appendRect(sb, dm, computeScreenRect(v, defaultRect)).append(",");
			appendSize(sb, dm, computeViewSize(host.getRootView(), maxSize)).append(",");
			// The expanded child reports its host's own screen bounds as current; a top-level
			// controller repeats the default rect of v.
			if(parent != null) {
				appendRect(sb, dm, computeScreenRect(host, currentRect));
			}
			else {
				appendRect(sb, dm, defaultRect);
			}
			sb.append(",");
			// maxSize is reused here: the root view size has already been appended, so overwriting
			// it with the display pixel size does not change what was written.
			maxSize.set(dm.widthPixels, dm.heightPixels);
			appendSize(sb, dm, maxSize);
			sb.append(");");
			host.runScript(sb.toString());
		}
	}

	private void notifyPropertyChange(int flags) {
		listener.onPropertiesChanged(properties, flags);
	}

	/**
	 * "transparent" in any letter case maps to Color.TRANSPARENT; any other string goes to
	 * Color.parseColor, e.g. "#FF0000".
	 */
	private int parseColor(String color) {
		return "transparent".equalsIgnoreCase(color) ? Color.TRANSPARENT : Color.parseColor(color);
	}

	/**
	 * Missing keys keep their current values, so a partial object changes only the keys it names.
	 */
	public void setExpandProperties(JSONObject params) {
		int width = params.optInt("width", properties.width);
		int height = params.optInt("height", properties.height);
		boolean lockOrientation = params.optBoolean("lockOrientation",
				properties.lockOrientation);
		boolean useCustomClose = params.optBoolean("useCustomClose",
				properties.useCustomClose);
		// A backgroundColor that cannot be read or parsed is ignored and the previous color stays.
		try {
			if(params.has("backgroundColor")) {
				String color = JsonUtil.getString(params, "backgroundColor");
				properties.backgroundColor = parseColor(color);
				properties.hasBackgroundColor = true;
			}
		}
		catch(Throwable ignored) {}

		// The listener is told only when one of these four values changed, with
		// SET_EXPAND_PROPERTIES as the flags.
		if(properties.width != width || properties.height != height
				|| properties.lockOrientation != lockOrientation
				|| properties.useCustomClose != useCustomClose) {
			properties.width = width;
			properties.height = height;
			properties.lockOrientation = lockOrientation;
			properties.useCustomClose = useCustomClose;
			notifyPropertyChange(SET_EXPAND_PROPERTIES);
		}
	}

	/**
	 * The expanded child, or an expanded top-level controller, collapses instead of hiding;
	 * otherwise the state becomes hidden and the listener is told later through host.post.
	 */
	public void hide(final boolean visible) {
		if(parent != null || state == State.EXPANDED) {
			collapse();
		}
		else {
			setState(State.HIDDEN);
			host.post(new Runnable() {
				@Override
				public void run() {
					listener.onVisibilityChange(visible);
				}
			});
		}
	}

	public void hideAd() {
		hide(true);
	}

	public void expandWithoutUrl() {
		expand(null);
	}

	/**
	 * Returns null for null or all-whitespace input, else the trimmed text; e.g. "  " gives null
	 * and " a " gives "a".
	 */
	private static String trimToNull(String str) {
		String retval = null;
		if(str != null) {
			str = str.trim();
			if(str.length() != 0) {
				retval = str;
			}
		}
		return retval;
	}

	/**
	 * Only a top-level inline controller in the default state may expand; in each other case an
	 * error is sent to the page and nothing else happens.
	 */
	public void expand(String url) {
		if(parent != null) {
			sendError("Already expanded ", "expand");
			return;
		}
		if(properties.placement != Placement.INLINE) {
			sendError("Cannot expand interstitial", "expand");
			return;
		}
		else if (state != State.DEFAULT) {
			sendError("Cannot expand", "expand");
			return;
		}

		// A blank URL becomes null and skips validation; a non-blank one must parse as a
		// java.net.URL.
		url = trimToNull(url);
		if(url != null) {
			try {
				new URL(url);
			} catch (Exception e) {
				sendError("Invalid URL", "expand");
				return;
			}
		}

		// When the expanded view is dismissed, the controller returns to the default state.
		host.expand(url, properties, new AdView.DismissListener() {
			@Override
			public void onDismissed(AdView view) {
				setState(State.DEFAULT);
			}
		});
		// Set after host.expand returns, so the page sees the expanded state only once the request
		// has been handed over.
		setState(State.EXPANDED);
	}

	/**
	 * The child closes the expansion through its parent's host; a top-level controller uses its
	 * own host.
	 */
	public void collapse() {
		if(parent != null) {
			parent.host.closeExpanded();
		}
		else if(host != null) {
			host.closeExpanded();
		}
	}

	/**
	 * The URL must parse as a java.net.URL; if it does not, or the listener returns false, an
	 * error tagged "open" is sent.
	 */
	public void open(String url) {
		try {
			new URL(url);
		} catch (Exception e) {
			sendError("Invalid URL", "open");
			return;
		}

		if(!listener.openUrl(url)) {
			sendError("Error opening URL", "open");
		}
	}

	/**
	 * Unrecognised strings return def, which leaves the current forced orientation unchanged.
	 */
	private static int parseOrientation(String str, int def) {
		if("none".equals(str)) {
			return Configuration.ORIENTATION_UNDEFINED;
		}
		else if("landscape".equals(str)) {
			return Configuration.ORIENTATION_LANDSCAPE;
		}
		else if("portrait".equals(str)) {
			return Configuration.ORIENTATION_PORTRAIT;
		}
		return def;
	}

	/**
	 * A missing forceOrientation reads as "none" and so clears any forced orientation; a missing
	 * allowOrientationChange keeps the current lock.
	 */
	public void setOrientationProperties(JSONObject params, WebView v) {
		boolean allowOrientationChange = params.optBoolean("allowOrientationChange", !properties.lockOrientation);
		int forceOrientation = parseOrientation(JsonUtil.getStringOr(params, "forceOrientation", "none"), properties.forceOrientation);
		// allowOrientationChange equal to lockOrientation means the lock must flip; e.g. unlocked
		// with allowOrientationChange false locks and captures the current orientation.
		if(allowOrientationChange == properties.lockOrientation || forceOrientation != properties.forceOrientation) {
			properties.setOrientationLock(v.getContext(), !allowOrientationChange);
			properties.forceOrientation = forceOrientation;
			notifyPropertyChange(SET_ORIENTATION_PROPERTIES);
		}
	}

	/**
	 * Each key applies only when present; status bar and hardware layer go straight to the
	 * listener and host, while a background color reaches the listener only when the parsed color
	 * differs.
	 */
	public void setContainerAttributes(JSONObject params) {
		if(params.has("statusBarHidden")) {
			boolean newValue = params.optBoolean("statusBarHidden", true);
			listener.setStatusBarHidden(newValue);
		}
		if(params.has("hardwareAcceleration")) {
			host.setHardwareLayer(params.optBoolean("hardwareAcceleration", true));
		}
		if(params.has("backgroundColor")) {
			String color = JsonUtil.getString(params, "backgroundColor");
			int prev = properties.containerBackgroundColor;
			properties.containerBackgroundColor = parseColor(color);
			if(properties.containerBackgroundColor != prev) {
				notifyPropertyChange(SET_CONTAINER_VIEW_PROPERTIES);
			}
		}
	}

	/**
	 * Bits passed to onPropertiesChanged; SET_EXPAND_PROPERTIES is 0x07 and so includes the
	 * orientation bit 0x02.
	 */
	private static final int SET_ORIENTATION_PROPERTIES = 0x02;
	private static final int SET_EXPAND_PROPERTIES = 0x01|0x02|0x04;
	private static final int SET_CONTAINER_VIEW_PROPERTIES = 0x08;

	/**
	 * Reports expand and open as requiring a user gesture; every other name returns false.
	 */
	@Override
	public boolean requiresUserGesture(String name) {
		return "expand".equals(name) || "open".equals(name);
	}

	/**
	 * Routes a JavaScript call by name: known names return null and unknown ones return SENTINEL.
	 * Casts expect a JSONObject for the property setters, and init and open use arg.toString().
	 */
	@Override
	public Object dispatch(String name, Object arg, WebView v) {
		Object retval = null;
		switch(name) {
			case "init":
				this.init(arg.toString(), v);
				break;
			case "setExpandProperties":
				this.setExpandProperties((JSONObject)arg);
				break;
			case "hide":
				this.hideAd();
				break;
			// A null argument expands without a URL.
			case "expand":
				if(arg != null)
					this.expand(arg.toString());
				else
					this.expandWithoutUrl();
				break;
			case "collapse":
				this.collapse();
				break;
			case "open":
				this.open(arg.toString());
				break;
			case "setOrientationProperties":
				this.setOrientationProperties((JSONObject)arg, v);
				break;
			case "setContainerAttributes":
				this.setContainerAttributes((JSONObject)arg);
				break;
			default:
				retval = SENTINEL;
				break;
		}
		return retval;
	}
}
