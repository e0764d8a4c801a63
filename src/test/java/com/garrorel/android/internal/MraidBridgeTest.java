package com.garrorel.android.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ImageButton;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Scriptable;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The MRAID bridge of an inline AdView: its web view client takes ap-jsbridge://mraid/... loads
 * as the page would make them, and mraid.js runs in Rhino in place of the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MraidBridgeTest.RecordingWebView.class)
public class MraidBridgeTest {

	/** Keeps every script the controller runs in the page (ShadowWebView keeps the last load only). */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Static, so it outlives each web view and test; setUp clears it so every test starts
		 * empty.
		 */
		static final List<String> scripts = new ArrayList<>();

		@Implementation
		protected void loadUrl(String url) {
			// Only calls into the mraidbridge object are kept, stored without the "javascript:"
			// prefix so Rhino can evaluate them as they are; other loads, such as the script from
			// evaluateJsWithCallback, are not recorded.
			if (url.startsWith("javascript:mraidbridge."))
				scripts.add(url.substring("javascript:".length()));
			// Passing every load on keeps ShadowWebView's last-loaded URL, which
			// scriptResultKeepsAccentsAndNonLatinLetters reads.
			super.loadUrl(url);
		}
	}

	/** The page's DOM as far as the scripts use it: each iframe's src is a request to the bridge. */
	private static final String PAGE = "var window = this, sent = [], log = [], setTimeout = function(f) { f(); };"
			+ "var document = { documentElement: {"
			+ "  appendChild: function(e) { sent.push(e.src); e.parentNode = this; }, removeChild: function() {} },"
			+ "  createElement: function() { return { setAttribute: function(k, v) { this[k] = v; } }; } };";

	/**
	 * Each callback appends one line, and the tests compare whole sequences, so order and repeats
	 * matter (e.g. "orientation 2" twice).
	 */
	private final List<String> events = new ArrayList<>();
	private Activity activity;
	private AdView adView;
	private WebView webView;

	@Before
	public void setUp() {
		RecordingWebView.scripts.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		adView = new AdView(activity, null, MraidController.Placement.INLINE, new AdView.DisplayListener() {
			@Override public void onOrientationChange(int orientation) { events.add("orientation " + orientation); }
			@Override public void onFullscreenChange(boolean fullscreen) {}
		});
		adView.setEventListener(new AdView.AdEventListener() {
			@Override public boolean onUrlRequested(AdView v, String url) { events.add("open " + url); return true; }
			@Override public void onExpanded(AdView v) { events.add("expanded"); }
			@Override public void onCollapsed(AdView v) { events.add("collapsed"); }
			// Records "hidden" whatever the visible flag is.
			@Override public void onVisibilityChanged(AdView v, boolean visible) { events.add("hidden"); }
		});
		activity.setContentView(adView);
		// The web view sits inside a container that is AdView's first child; the tests later
		// expect the close button as that container's second child.
		webView = (WebView) ((ViewGroup) adView.getChildAt(0)).getChildAt(0);
	}

	/** Hands a load to the web view's client, as the WebView does for an iframe the page adds. */
	private void load(String url) {
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
		// Idling the main looper runs whatever the call posted, so the events and scripts exist
		// before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void call(String method, String json) {
		load("ap-jsbridge://mraid/" + method + "?" + Uri.encode(json));
	}

	private void tap() {
		long t = SystemClock.uptimeMillis();
		// A down and an up 10 ms apart at (5, 5) count as the user gesture that expand and open
		// need; the first expand below shows nothing happens without one.
		webView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/** The last script run in the page, leaving out the reports of layout passes. */
	private String lastScript() {
		List<String> scripts = RecordingWebView.scripts;
		int i = scripts.size() - 1;
		// Walks back from the newest script past containerChanged reports; if no other script was
		// recorded, the index drops below zero and get throws.
		while (scripts.get(i).startsWith("mraidbridge.containerChanged("))
			i--;
		return scripts.get(i);
	}

	@Test
	public void bridgeCallsDoWhatTheControllerSays() {
		call("init", "{\"arg\":\"mraidbridge\"}");
		// The first script reports the container; the init arg names the object the controller
		// then calls, as in mraidbridge.ready('inline','default',false).
		assertTrue(RecordingWebView.scripts.get(0).startsWith("mraidbridge.containerChanged(false,{x:"));
		assertEquals("mraidbridge.ready('inline','default',false)", lastScript());

		// allowOrientationChange false locks the current (portrait) orientation; a forced one wins.
		call("setOrientationProperties", "{\"arg\":{\"allowOrientationChange\":false}}");
		call("setOrientationProperties", "{\"arg\":{\"forceOrientation\":\"landscape\"}}");
		call("setExpandProperties", "{\"arg\":{\"useCustomClose\":true,\"backgroundColor\":\"#ff0000\"}}");
		// allowOrientationChange false gives 1 (portrait); forceOrientation "landscape" gives 2;
		// setExpandProperties reports 2 once more though nothing changed.
		assertEquals(Arrays.asList("orientation 1", "orientation 2", "orientation 2"), events);
		events.clear();

		call("expand", "{}");
		// No tap has happened since setUp, so this expand is refused.
		assertTrue("expand needs a user gesture", events.isEmpty());
		tap();
		call("expand", "{}");
		assertEquals(Arrays.asList("expanded"), events);
		assertEquals("mraidbridge.state('expanded');", lastScript());
		// The forced landscape reaches the activity only on expand, as USER_LANDSCAPE.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation());
		// The "#ff0000" backgroundColor from setExpandProperties becomes AdView's ColorDrawable.
		assertEquals(Color.RED, ((ColorDrawable) adView.getBackground()).getColor());
		ImageButton close = (ImageButton) ((ViewGroup) webView.getParent()).getChildAt(1);
		// useCustomClose true leaves the built-in close button's drawable at level 0.
		assertEquals("custom close hides the built-in button", 0, close.getDrawable().getLevel());

		call("collapse", "{}");
		assertEquals(Arrays.asList("expanded", "collapsed"), events);
		assertEquals("mraidbridge.state('default');", lastScript());
		// Collapse puts the web view's container back under the AdView.
		assertEquals(adView, ((ViewGroup) webView.getParent()).getParent());

		// Each open needs its own tap; the malformed URL yields an error script and no "open"
		// event.
		tap();
		call("open", "{\"arg\":\"not a url\"}");
		assertEquals("mraidbridge.error(\"Invalid URL\",\"open\")", lastScript());
		tap();
		call("open", "{\"arg\":\"http://example.com/offer\"}");
		// hide both notifies the listener and sends state 'hidden'.
		call("hide", "{}");
		assertEquals(Arrays.asList("expanded", "collapsed", "open http://example.com/offer", "hidden"), events);
		assertEquals("mraidbridge.state('hidden');", lastScript());
	}

	@Test
	public void scriptResultKeepsAccentsAndNonLatinLetters() {
		List<Object> results = new ArrayList<>();
		JsWebView view = (JsWebView) webView;
		// The callback's value comes back through the page: the loaded script is run in Rhino, it
		// adds an iframe whose src encodes the result, and that src is handed to the client.
		view.evaluateJsWithCallback("'Fermé 日本'", results::add);
		org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
		try {
			// Level -1 makes Rhino interpret scripts instead of generating classes.
			cx.setOptimizationLevel(-1);
			Scriptable page = cx.initStandardObjects();
			cx.evaluateString(page, PAGE, "page", 1, null);
			cx.evaluateString(page, shadowOf(view).getLastLoadedUrl().substring("javascript:".length()), "page", 1, null);
			// The first iframe src the script added carries the encoded result.
			String sent = strings(page.get("sent", page)).get(0);
			shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, sent);
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			// Pairs with enter() so the thread's Rhino context is released even when an assertion
			// fails.
			org.mozilla.javascript.Context.exit();
		}
		// The string must survive URL encoding and decoding unchanged, accents and CJK letters
		// included.
		assertEquals(Arrays.asList("Fermé 日本"), results);
	}

	@Test
	public void closeDelayEndingAfterReleaseIsHarmless() {
		// The close button of this interstitial is to appear after 1000 ms.
		Bundle attrs = new Bundle();
		attrs.putLong("show_close_delay", 1000);
		AdView interstitial = new AdView(activity, attrs, MraidController.Placement.INTERSTITIAL, null);
		activity.setContentView(interstitial);
		// Released before the delay ends; idling 1100 ms then runs the delayed task on a released
		// view, and the test passes if nothing throws.
		interstitial.release();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	/** A script array's items as Java strings (Rhino may hold joined strings as other types). */
	private static List<String> strings(Object array) {
		List<String> list = new ArrayList<>();
		// The cast relies on Rhino's NativeArray implementing java.util.List; toString turns each
		// item into a plain Java string.
		for (Object item : (List<?>) array)
			list.add(item.toString());
		return list;
	}

	private String served(String url) throws IOException {
		// The client's shouldInterceptRequest supplies the body; a null response here would throw,
		// failing the test.
		WebResourceResponse response = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, url);
		// The bytes are decoded with the encoding the response itself declares.
		return new String(response.getData().readAllBytes(), response.getEncoding());
	}

	@Test
	public void scriptMakesExactlyTheBridgeCalls() throws IOException {
		org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
		try {
			cx.setOptimizationLevel(-1);
			Scriptable page = cx.initStandardObjects();
			cx.evaluateString(page, PAGE, "page", 1, null);
			// Both scripts as the ad web view serves them to the page.
			cx.evaluateString(page, served("http://ad.adsdk.example/mraid.js"), "mraid.js", 1, null);
			// Handlebars comes from the _apresource scheme; the next line checks that this is
			// version 2.0.0.
			cx.evaluateString(page, served("_apresource://handlebars.runtime-v2.0.0.js"), "handlebars", 1, null);
			assertEquals("2.0.0", cx.evaluateString(page, "Handlebars.VERSION", "page", 1, null));
			// Each listener logs its event name with up to two arguments, e.g. "stateChange
			// expanded".
			cx.evaluateString(page, "['ready', 'stateChange', 'error'].forEach(function(e) {"
					+ "  mraid.addEventListener(e, function(a, b) { log.push(e + (a ? ' ' + a : '') + (b ? ' ' + b : '')); }); });",
					"page", 1, null);
			List<String> calls = new ArrayList<>();
			// The empty first step runs nothing new, so its only request is the init that loading
			// mraid.js queued.
			String[] steps = {
				"",
				"mraid.setExpandProperties({width: 320, height: 480, useCustomClose: false}); mraid.useCustomClose(true);",
				"mraid.setOrientationProperties({allowOrientationChange: false, forceOrientation: 'portrait'});",
				"mraid.expand('http://example.com/big');",
				"mraid.expand(); mraid.open('http://example.com/offer');",
				"mraid.close();",
				"mraid.close();",
			};
			for (String step : steps) {
				cx.evaluateString(page, step, "page", 1, null);
				for (String url : strings(page.get("sent", page))) {
					Uri uri = Uri.parse(url);
					assertEquals("ap-jsbridge", uri.getScheme());
					assertEquals("mraid", uri.getHost());
					// getQuery decodes the JSON, so the expected calls below read as plain text.
					calls.add(uri.getPathSegments().get(0) + " " + uri.getQuery());
					// Taps ahead of each request, so the gesture rule does not stop the expand.
					tap();
					load(url);
				}
				// Emptied so the next step sees only its own requests.
				cx.evaluateString(page, "sent.length = 0;", "page", 1, null);
				// Running the controller's replies in Rhino updates mraid.js's state before the
				// next step, e.g. to expanded.
				for (String script : RecordingWebView.scripts)
					cx.evaluateString(page, script, "bridge", 1, null);
				RecordingWebView.scripts.clear();
			}
			assertEquals(Arrays.asList(
					"init {\"arg\":\"mraidbridge\"}",
					"setExpandProperties {\"arg\":{\"width\":320,\"height\":480,\"useCustomClose\":false}}",
					"setExpandProperties {\"arg\":{\"useCustomClose\":true}}",
					"setOrientationProperties {\"arg\":{\"allowOrientationChange\":false,\"forceOrientation\":\"portrait\"}}",
					"expand {\"arg\":\"http://example.com/big\"}",
					"expand {}",
					"open {\"arg\":\"http://example.com/offer\"}",
					"collapse {}",
					"hide {}"), calls);
			// The second expand is still sent, but the already expanded ad answers it with an
			// error. The first close then collapses, and the second, from the default state,
			// hides.
			assertEquals(Arrays.asList("ready", "stateChange expanded", "error Cannot expand expand",
					"stateChange default", "stateChange hidden"), strings(page.get("log", page)));
			// The two property calls are merged: width and height from the first, useCustomClose
			// from the second, plus isModal.
			assertEquals("{\"width\":320,\"height\":480,\"useCustomClose\":true,\"isModal\":true}",
					cx.evaluateString(page, "JSON.stringify(mraid.getExpandProperties())", "page", 1, null).toString());
			// Orientation callbacks are dropped; only the order of the other events is checked.
			events.removeIf(e -> e.startsWith("orientation"));
			assertEquals(Arrays.asList("expanded", "open http://example.com/offer", "collapsed", "hidden"), events);
		} finally {
			org.mozilla.javascript.Context.exit();
		}
	}
}
