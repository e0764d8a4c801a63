/*
 * These Robolectric tests cover InterstitialAd. Each test builds an ad that points at the shared
 * StandInServer "/ad" endpoint, waits for it to load and calls show(). It then plays the system's
 * part: it starts the GarroRelActivity that show() asked for and closes or taps it. Listener
 * callbacks go into the shared calls list in arrival order, so assertions compare the exact
 * callback sequence. Server effects (ad requests, impression, close and click tracking) are read
 * back from the server's logs. The last test drives interstitials through INTERSTITIAL commands
 * and checks which button id each command is answered with.
 */
package com.garrorel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.garrorel.android.internal.SdkIdle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {
    private StandInServer server;
    private Application app;
    private Activity host;
    /**
     * Listener callbacks in arrival order, one string each; a failure carries the error's string
     * form, e.g. "failed InventoryUnavailable".
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.shared();
        server.configure(app);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The key is null here; the onStop in tearDown pairs with this call.
        GarroRel.onStart(host, null);
    }

    @After
    public void tearDown() throws Exception {
        GarroRel.onStop(host);
        // Runs after onStop so that work set off by the stop is waited for before the next test
        // begins.
        SdkIdle.await();
    }

    /**
     * Extra params are key/value pairs: newAd("nofill", "1") gives {server=<url>/ad, nofill=1}.
     * Pairs are put after "server", so a "server" pair would replace the default. An odd count
     * throws ArrayIndexOutOfBoundsException at params[i + 1].
     */
    private InterstitialAd newAd(String... params) {
        InterstitialAd ad = new InterstitialAd(app);
        Map<String, String> map = new HashMap<>();
        map.put("server", server.url("/ad"));
        for (int i = 0; i < params.length; i += 2) {
            // Values go in as given; a repeated key keeps its last value.
            map.put(params[i], params[i + 1]);
        }
        ad.setParameters(map);
        ad.setAdListener(new InterstitialAd.AdListener() {
            public void onInterstitialLoaded(InterstitialAd ad) { calls.add("loaded"); }
            public void onInterstitialFailedToLoad(InterstitialAd ad, AdError error) { calls.add("failed " + error); }
            public void onInterstitialShown(InterstitialAd ad) { calls.add("shown"); }
            public void onInterstitialDismissed(InterstitialAd ad) { calls.add("dismissed"); }
            public void onInterstitialClick(InterstitialAd ad) { calls.add("click"); }
        });
        return ad;
    }

    private String load(InterstitialAd ad) throws Exception {
        // Advances the main looper by 100 ms so that the load's posted work can run before polling
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> ad.isLoaded() || calls.stream().anyMatch(c -> c.startsWith("failed")));
        // Fails with the recorded callbacks as its message when the wait ended on a failure
        // instead of a load.
        assertTrue(calls.toString(), ad.isLoaded());
        // The tests expect the ad to be named after the server's request count, e.g. "ad3" after
        // the third request; they look for that id in the creative and in tracking paths.
        return "ad" + server.ads.requests().size();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls for up to 10 s of wall time. Every 10 ms it idles the main looper so that posted
        // callbacks run; fail() throws, which ends the loop.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Starts the activity that show() asked for, as the system would. */
    private ActivityController<GarroRelActivity> present() {
        // getNextStartedActivity consumes the intent, so each show() can be presented only once;
        // if show() started nothing, getComponent() throws NullPointerException.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(GarroRelActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, as the system would for a started activity.
        ActivityController<GarroRelActivity> controller = Robolectric.buildActivity(GarroRelActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The system's part once the activity has called finish(). */
    private static void finishes(ActivityController<GarroRelActivity> controller) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        // Destroying the activity is what closingDismissesTheInterstitial relies on when it checks
        // that the WebView was destroyed.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first, pre-order search that also tests the view itself; returns the first match, or
     * null when none exists.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void close(ActivityController<GarroRelActivity> controller) {
        // The first ImageButton in the decor view is taken to be the close button.
        find(controller.get().getWindow().getDecorView(), ImageButton.class).performClick();
        finishes(controller);
    }

    /** A tap on the ad followed by the navigation it starts. */
    private static boolean tapAndNavigate(ActivityController<GarroRelActivity> controller, String url) {
        WebView webView = find(controller.get().getWindow().getDecorView(), WebView.class);
        // The WebView's grandparent is the view that watches touches for the ad.
        ViewGroup adView = (ViewGroup) webView.getParent().getParent();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // DOWN then UP at (5, 5), with down and event time 0, so that the SDK sees a tap
            // before the navigation that follows.
            adView.onInterceptTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
        }
        // True means the client took the URL away from the WebView instead of loading it there.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    @Test
    public void interstitialLoadsAndShowsInTheSdkActivity() throws Exception {
        InterstitialAd ad = newAd();
        // show() before a load must refuse.
        assertFalse(ad.show());
        String id = load(ad);
        // The newest ad request must carry type "i".
        assertEquals("i", server.ads.requests().get(server.ads.requests().size() - 1).get("type"));
        assertEquals("[loaded]", calls.toString());

        assertTrue(ad.show());
        ActivityController<GarroRelActivity> controller = present();
        WebView webView = find(controller.get().getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Test interstitial " + id));
        assertEquals("[loaded, shown]", calls.toString());
        waitFor(() -> server.ads.tracked().contains("impression/" + id));
        // After it has been shown, the same ad cannot be shown again.
        assertFalse(ad.show());
        close(controller);
    }

    @Test
    public void onlyOneInterstitialShowsAtATime() throws Exception {
        InterstitialAd first = newAd();
        load(first);
        InterstitialAd second = newAd();
        load(second);
        assertTrue(first.show());
        ActivityController<GarroRelActivity> controller = present();
        // While the first interstitial's screen is up, another loaded ad must refuse to show; once
        // that screen is closed, it may.
        assertFalse(second.show());
        close(controller);
        assertTrue(second.show());
        close(present());
    }

    @Test
    public void closingDismissesTheInterstitial() throws Exception {
        InterstitialAd ad = newAd();
        String id = load(ad);
        ad.show();
        ActivityController<GarroRelActivity> controller = present();
        WebView webView = find(controller.get().getWindow().getDecorView(), WebView.class);
        close(controller);
        assertEquals("[loaded, shown, dismissed]", calls.toString());
        // Closing also unloads the ad.
        assertFalse(ad.isLoaded());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        waitFor(() -> server.ads.tracked().contains("close/" + id));
    }

    @Test
    public void clickOpensTheUrlOutside() throws Exception {
        InterstitialAd ad = newAd();
        String id = load(ad);
        ad.show();
        ActivityController<GarroRelActivity> controller = present();
        String landing = server.url("/landing/" + id);
        // The spinner of a page still loading would show 500 ms later, after the screen finished.
        WebView webView = find(controller.get().getWindow().getDecorView(), WebView.class);
        // Progress 50 marks the page as still loading, which is the case that would schedule the
        // spinner.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 50);
        assertTrue(tapAndNavigate(controller, landing));
        // Idles 600 ms, past the 500 ms delay, to prove that no dialog comes up after the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(ShadowDialog.getLatestDialog());
        // The tap alone finishes the screen; the close button is never pressed, yet the callbacks
        // end in "dismissed" after "click".
        finishes(controller);
        assertEquals("[loaded, shown, click, dismissed]", calls.toString());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(landing, opened.getDataString());
        waitFor(() -> server.ads.tracked().contains("click/" + id));
    }

    @Test
    public void noFillFailsTheLoad() throws Exception {
        // The "nofill" parameter makes the load fail; the ad then has nothing to show.
        InterstitialAd ad = newAd("nofill", "1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> !calls.isEmpty());
        assertEquals("[failed InventoryUnavailable]", calls.toString());
        assertFalse(ad.show());
    }

    /** Runs an INTERSTITIAL command whose ad comes from the ad server, or from its "data" reply. */
    private Command.Response runCommand(String tag, boolean click, JSONObject reply) throws Exception {
        // Button "later" is the cancel button and "go" is the other one; the test expects a close
        // to answer with the first and a click with the second. With reply null, org.json's put
        // removes "data", so the ad comes from the server.
        JSONObject command = new JSONObject()
                .put("id", "cmd-" + tag).put("type", "INTERSTITIAL").put("tags", new JSONArray().put(tag))
                .put("params", new JSONObject().put("server", server.url("/ad"))).put("data", reply)
                .put("buttons", new JSONArray()
                        .put(new JSONObject().put("id", "later").put("cancel", true))
                        .put(new JSONObject().put("id", "go")));
        server.commands.addCommand(command);
        final List<Object> answer = new ArrayList<>();
        // A global listener; the finally block clears it so that it cannot outlive this call.
        GarroRel.setOnCommandResponseListener(new GarroRel.OnCommandResponseListener() {
            public void onCommandResponse(Command<?> c, Command.Response response) {
                answer.add(response);
            }
        });
        try {
            int requests = server.ads.requests().size();
            // A tag request made while another request is under way is answered empty: ask again.
            for (int i = 0; i < 500 && shadowOf(app).peekNextStartedActivity() == null; i++) {
                if (i % 50 == 0) {
                    GarroRel.requestCommandsWithTag(host, tag);
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(10);
            }
            // An inline "data" reply means no ad request at all; without one, exactly one request.
            assertEquals(requests + (reply == null ? 1 : 0), server.ads.requests().size());
            ActivityController<GarroRelActivity> controller = present();
            if (reply != null) {
                WebView webView = find(controller.get().getWindow().getDecorView(), WebView.class);
                // The inline content is loaded as given, with nothing around it.
                assertEquals("inline ad", shadowOf(webView).getLastLoadDataWithBaseURL().data);
            }
            if (click) {
                tapAndNavigate(controller, server.url("/landing"));
                finishes(controller);
                assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
            } else {
                close(controller);
            }
            waitFor(() -> !answer.isEmpty());
            return (Command.Response) answer.get(0);
        } finally {
            GarroRel.setOnCommandResponseListener(null);
        }
    }

    @Test
    public void interstitialCommandIsAnsweredWithItsCloseOrClickResponse() throws Exception {
        // Three cases: closed, clicked, and closed with inline data.
        assertEquals("later", runCommand("inter-close", false, null).responseId);
        assertEquals("go", runCommand("inter-click", true, null).responseId);
        JSONObject reply = new JSONObject().put("provider", "html").put("provider_config",
                new JSONObject().put("type", "html").put("content", "inline ad"));
        assertEquals("later", runCommand("inter-data", false, reply).responseId);
    }
}
