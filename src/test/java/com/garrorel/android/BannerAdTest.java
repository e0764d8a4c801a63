/*
 * Robolectric tests of BannerAdView against the shared StandInServer. Each test attaches a banner
 * with parameters, then idles the main looper until listener calls or server-side tracking appear.
 * The tests cover loading, refresh, pause and destroy, tap-gated clicks, MRAID expand, collapse
 * and hide, and load failures. The listener records every callback as a string in calls, and tests
 * compare whole lists to fix their order. tearDown destroys the banner and waits on SdkIdle, so
 * work from one test does not run into the next.
 */
package com.garrorel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrorel.android.internal.SdkIdle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * The shadow applies to every WebView created in these tests, including the one an expand opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BannerAdTest.LoadingWebView.class)
public class BannerAdTest {
    /** A WebView that finishes loading the HTML it is given, as a real one would. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // Reports a successful page load to the client before passing the data to the stock
            // shadow, which records it for getLastLoadDataWithBaseURL.
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            performNoPageLoadClientCallbacks();
        }
    }

    private StandInServer server;
    private Activity activity;
    private BannerAdView banner;
    /**
     * Synchronized, so appends from the listener and reads in waitFor do not overlap unguarded.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        // The ad ids below are derived from this server's running request count.
        server = StandInServer.shared();
        server.configure(RuntimeEnvironment.getApplication());
        // A banner loads only while its window is visible, which Robolectric marks on request
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        // setup() takes the activity through create, start and resume, so the banner is attached
        // to a resumed activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("robolectric.areWindowsMarkedVisible");
        // Every test must have attached a banner, because destroy is called here without a null
        // check.
        banner.destroy();
        SdkIdle.await();
    }

    private void attach(String... params) {
        Map<String, String> map = new HashMap<>();
        // Arguments come as key and value pairs: attach("server", url, "nofill", "1") gives two
        // entries, and an odd count throws on params[i + 1].
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        banner = new BannerAdView(activity);
        banner.setParameters(map);
        banner.setAdListener(new BannerAdView.AdListener() {
            public void onBannerLoaded(BannerAdView ad) { calls.add("loaded"); }
            public void onBannerFailedToLoad(BannerAdView ad, AdError error) { calls.add("failed " + error); }
            public void onBannerBeginAction(BannerAdView ad) { calls.add("begin"); }
            public void onBannerFinishAction(BannerAdView ad) { calls.add("finish"); }
            public void onBannerClick(BannerAdView ad) { calls.add("click"); }
        });
        // Making the banner the content view attaches it to the window, which setUp's property
        // marks visible, so it can load.
        activity.setContentView(banner);
    }

    private String loadBanner() throws Exception {
        attach("server", server.url("/ad"));
        waitFor(() -> calls.contains("loaded"));
        // The id is "ad" plus the one-based request count, for example "ad3" after the third
        // request; the page text and the tracking paths are expected to contain it.
        return "ad" + server.ads.requests().size();
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls for up to 10 seconds, idling the main looper each round so posted work runs. On
        // timeout it fails with the recorded calls and the tracked events, to show what did
        // happen.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out: " + calls + " " + server.ads.tracked());
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger tap on the ad: the ad's container watches it, the WebView receives it. */
    private static void tap(WebView webView) {
        // Two getParent steps reach the ad container, so this relies on the WebView sitting
        // exactly two levels below it.
        ViewGroup adView = (ViewGroup) webView.getParent().getParent();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events hit point (5, 5) with zero times; the container sees each one through
            // onInterceptTouchEvent before the WebView receives it.
            MotionEvent event = MotionEvent.obtain(0, 0, action, 5, 5, 0);
            adView.onInterceptTouchEvent(event);
            webView.dispatchTouchEvent(event);
        }
    }

    /** Calls the ad page's MRAID bridge as the page's script does. */
    private static void bridge(WebView webView, String method, String json) {
        // Calling the client directly takes the place of the page navigating to the bridge URL;
        // the idle lets posted work such as showing a dialog run before the asserts.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "ap-jsbridge://mraid/" + method + "?" + json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bannerLoadsShowsAdAndReportsImpression() throws Exception {
        String id = loadBanner();
        // Turns "adN" back into N to fetch the N-th request, for example "ad3" reads index 2, and
        // checks that its type parameter is "b".
        assertEquals("b", server.ads.requests().get(Integer.parseInt(id.substring(2)) - 1).get("type"));
        assertTrue(banner.isLoaded());
        assertEquals(1, banner.getChildCount());
        WebView webView = findWebView(banner);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Test banner " + id));
        waitFor(() -> server.ads.tracked().contains("impression/" + id));
        assertEquals(Collections.singletonList("loaded"), calls);
    }

    @Test
    public void bannerRefreshesAfterTheReplysInterval() throws Exception {
        String first = loadBanner();
        View firstView = banner.getChildAt(0);
        // 29 seconds of looper time bring no new request, and one more second brings the second
        // load, which puts the refresh 30 seconds after the reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(29000));
        assertEquals(first, "ad" + server.ads.requests().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        waitFor(() -> calls.size() == 2);
        assertEquals("[loaded, loaded]", calls.toString());
        // The new ad replaces the old view instead of being added as a second child.
        assertTrue(banner.getChildAt(0) != firstView && banner.getChildCount() == 1);
    }

    @Test
    public void pauseResumeAndDestroyReachTheWebView() throws Exception {
        loadBanner();
        WebView webView = findWebView(banner);
        banner.pause();
        // pause must not also resume; wasOnResumeCalled turns true only after resume.
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        assertFalse(shadowOf(webView).wasOnResumeCalled());
        banner.resume();
        assertTrue(shadowOf(webView).wasOnResumeCalled());
        banner.destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertFalse(banner.isLoaded());
    }

    @Test
    public void tapThenNavigationIsAClickOpenedOutside() throws Exception {
        String id = loadBanner();
        WebView webView = findWebView(banner);
        String landing = server.url("/landing/" + id);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Before any tap, a navigation is not overridden: the WebView loads it and no click is
        // reported.
        assertFalse(client.shouldOverrideUrlLoading(webView, landing));
        assertFalse(calls.contains("click"));

        tap(webView);
        // The scheme is opened in lower case, and the port stays.
        assertTrue(client.shouldOverrideUrlLoading(webView, landing.replace("http:", "HTTP:")));
        assertTrue(calls.contains("click"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The ACTION_VIEW intent carries the original URL, so another app opens the landing page.
        assertEquals(landing, opened.getDataString());
        waitFor(() -> server.ads.tracked().contains("click/" + id));
    }

    @Test
    public void resourceFetchAfterTapIsNoClick() throws Exception {
        loadBanner();
        WebView webView = findWebView(banner);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        tap(webView);
        // After a tap, the bridge script is still served by the SDK and other resources get null
        // and load normally; neither counts as a click, only the next navigation does.
        assertNotNull(client.shouldInterceptRequest(webView, server.url("/ad/mraid.js")));
        assertNull(client.shouldInterceptRequest(webView, server.url("/ad/picture.png")));
        assertFalse(calls.contains("click"));
        assertTrue(client.shouldOverrideUrlLoading(webView, server.url("/landing")));
        assertTrue(calls.contains("click"));
    }

    @Test
    public void mraidExpandNeedsATapAndCollapseFinishesTheAction() throws Exception {
        loadBanner();
        WebView webView = findWebView(banner);
        // Without a prior tap, expand is ignored: no dialog opens and no begin call is made.
        bridge(webView, "expand", "{}");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("[loaded]", calls.toString());

        tap(webView);
        bridge(webView, "expand", "{}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("[loaded, begin]", calls.toString());

        bridge(webView, "collapse", "{}");
        assertFalse(dialog.isShowing());
        assertEquals("[loaded, begin, finish]", calls.toString());
    }

    @Test
    public void clickInsideAnExpandedUrlIsAClick() throws Exception {
        loadBanner();
        WebView webView = findWebView(banner);
        tap(webView);
        // An arg URL makes expand open a second WebView inside the dialog, found here through the
        // dialog's decor view.
        bridge(webView, "expand", "{\"arg\":\"" + server.url("/expanded") + "\"}");
        WebView expanded = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(expanded != webView);

        tap(expanded);
        assertTrue(shadowOf(expanded).getWebViewClient().shouldOverrideUrlLoading(expanded, server.url("/landing")));
        assertEquals("[loaded, begin, click]", calls.toString());
        bridge(webView, "collapse", "{}");
        // Collapsing through the banner's bridge also destroys the expanded WebView.
        assertTrue(shadowOf(expanded).wasDestroyCalled());
    }

    @Test
    public void mraidCloseUnloadsTheBanner() throws Exception {
        loadBanner();
        bridge(findWebView(banner), "hide", "{}");
        // hide reaches the listener as a failed load with AdUnloaded, and the banner drops its
        // view.
        assertEquals("[loaded, failed AdUnloaded]", calls.toString());
        assertFalse(banner.isLoaded());
        assertEquals(0, banner.getChildCount());
    }

    @Test
    public void noFillAndNoServerFailTheLoad() throws Exception {
        // With nofill the load ends in InventoryUnavailable rather than loaded.
        attach("server", server.url("/ad"), "nofill", "1");
        waitFor(() -> !calls.isEmpty());
        assertEquals("[failed InventoryUnavailable]", calls.toString());
        // Each case destroys its banner before attach replaces the field, since tearDown destroys
        // only the last one.
        banner.destroy();

        int port;
        // Port 0 gets a free port, and closing the socket leaves nothing listening there, so the
        // request cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        calls.clear();
        attach("server", "http://127.0.0.1:" + port + "/ad");
        waitFor(() -> !calls.isEmpty());
        assertEquals("[failed ServerFailure]", calls.toString());
        assertFalse(banner.isLoaded());

        // The stand-in answers 404 with no body on any other path.
        banner.destroy();
        calls.clear();
        attach("server", server.url("/ad/none"));
        waitFor(() -> !calls.isEmpty());
        assertEquals("[failed ServerFailure]", calls.toString());
    }
}
