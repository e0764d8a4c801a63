/*
 * Exercises the browser app under Robolectric: MainActivity loading and bookmarking URLs,
 * FavouriteList showing and opening bookmarks, DatabaseHandler's rows, and the SDK session tied to
 * MainActivity. Each test first points the SDK at StandInServer and gets a fresh DatabaseHandler.
 * Activities started through open() are kept and torn down after the test, and SdkIdle.await then
 * lets the SDK's requests finish.
 */
package com.torritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;


import com.garrorel.android.GarroRel;
import com.garrorel.android.internal.SdkIdle;
import com.garrorel.android.internal.SdkState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Every controller opened through open(), so tearDown can take each one through pause, stop
     * and destroy.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private DatabaseHandler db;

    @Before
    public void setUp() throws Exception {
        StandInServer.shared().configure(RuntimeEnvironment.getApplication());
        db = new DatabaseHandler(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        // Activities are stopped and destroyed before the wait, so work they start on the way down
        // is also waited for.
        for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
        SdkIdle.await();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private MainActivity openMain(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (url != null) intent.putExtra("url", url);
        return open(MainActivity.class, intent);
    }

    @Test
    public void mainScreenShowsUrlOrStartPageAndBookmarksIt() {
        MainActivity start = openMain(null);
        WebView startView = start.findViewById(R.id.webView);
        assertEquals("https://www.example.com/", shadowOf(startView).getLastLoadedUrl());

        MainActivity main = openMain("https://a.example/");
        WebView webView = main.findViewById(R.id.webView);
        assertEquals("https://a.example/", shadowOf(webView).getLastLoadedUrl());
        main.findViewById(R.id.btnBookmark).performClick();
        // Both activities bookmark into the same database, so the rows appear in click order.
        start.findViewById(R.id.btnBookmark).performClick();

        List<UrlModel> rows = db.getAllURL();
        assertEquals(2, rows.size());
        assertEquals("https://a.example/", rows.get(0).url);
        // The saved title is the page title, or the URL itself when the web view has no title.
        assertEquals(webView.getTitle() != null ? webView.getTitle() : "https://a.example/", rows.get(0).title);
        assertEquals("https://www.example.com/", rows.get(1).url);

        main.findViewById(R.id.btnBookmarks).performClick();
        assertEquals(FavouriteList.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bookmarkListShowsNewestFirstAndOpensTheTappedUrl() {
        db.addUrl(new UrlModel("https://old.example/", "Old"));
        db.addUrl(new UrlModel("https://new.example/", "New"));
        FavouriteList list = open(FavouriteList.class, null);
        RecyclerView recycler = list.findViewById(R.id.recyclerview);
        // Measuring and laying out the list makes RecyclerView create its rows, so getChildAt
        // finds them.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        // Old was added first yet shows second, so the list runs newest first.
        assertEquals("New", ((TextView) recycler.getChildAt(0)).getText().toString());
        assertEquals("Old", ((TextView) recycler.getChildAt(1)).getText().toString());

        recycler.getChildAt(1).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://old.example/", opened.getStringExtra("url"));
        // Opening a bookmark also finishes the list.
        assertTrue(list.isFinishing());
    }

    @Test
    public void emptyBookmarkListToastsAndBackCloses() {
        FavouriteList list = open(FavouriteList.class, null);
        assertEquals("No Bookmarks Added yet !!!", ShadowToast.getTextOfLatestToast());
        // With no rows, the list shows a toast and never gets an adapter.
        assertNull(((RecyclerView) list.findViewById(R.id.recyclerview)).getAdapter());
        list.findViewById(R.id.ivBack).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void databaseAddsListsCountsAndDeletesEveryRowOfAUrl() {
        db.addUrl(new UrlModel("https://a.example/", "A"));
        db.addUrl(new UrlModel("https://b.example/", "B"));
        // The same URL may be added twice, giving three rows.
        db.addUrl(new UrlModel("https://a.example/", "A again"));
        assertEquals(3, db.getHistoryCount());

        // Deleting by URL removes both rows of a.example, leaving only b.example.
        db.deleteHistory("https://a.example/");
        List<UrlModel> rows = db.getAllURL();
        assertEquals(1, rows.size());
        assertEquals("https://b.example/", rows.get(0).url);
        assertEquals("B", rows.get(0).title);
        assertEquals(1, db.getHistoryCount());
    }

    @Test
    public void mainScreenStartsAndEndsAnSdkSession() {
        // Built with create().start() and kept out of `opened`, so tearDown does not take it
        // through pause, stop and destroy again.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).create().start();
        assertTrue(SdkState.isSessionActive());
        controller.stop();
        try {
            // A second onStop throws IllegalStateException when no session is open, which shows
            // that stopping MainActivity ended its session.
            GarroRel.onStop(controller.get());
            fail("the session of MainActivity was still open after onStop");
        } catch (IllegalStateException expected) {
        }
    }
}
