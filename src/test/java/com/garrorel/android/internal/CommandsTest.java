/*
 * Robolectric tests that drive server commands end to end: each test queues JSON commands on the
 * shared StandInServer, lets GarroRel fetch them (on session start or through
 * requestCommandsWithTag), then polls the main looper until listeners fire, GarroRelActivity is
 * started, or Command records show up in the server's event log. setUp starts a session and swaps
 * GarroRel's static appContext for this test's Application. tearDown puts it back, closes any open
 * screen, clears both listeners and ends the session before waiting for SDK idle. The helpers
 * share two things: the responses list, filled by the listener set in setUp, and the screen
 * controller, which awaitSdkActivity sets and closeScreen clears.
 */
package com.garrorel.android.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garrorel.android.AlertCommand;
import com.garrorel.android.Command;
import com.garrorel.android.GarroRel;
import com.garrorel.android.GarroRelActivity;
import com.garrorel.android.PayloadCommand;
import com.garrorel.android.WebCommand;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Server commands through GarroRel's calls: fetched from the stand-in command server, handed to
 * the app's listeners, shown in GarroRelActivity, completed and reported.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    /**
     * Taken from StandInServer.shared() and configured for this Application on every run. Tests
     * add commands to it and read uploaded records back from its events.
     */
    private StandInServer server;
    private Application app;
    /**
     * Host activity the session is started with. endSession sets it to null, which lets tearDown
     * skip ending a session that is already over.
     */
    private Activity activity;
    /** Every (command, response) the OnCommandResponseListener got. */
    private final List<Object[]> responses = new ArrayList<>();
    /** The SDK's activity of the running test, if it started one. */
    private ActivityController<GarroRelActivity> screen;
    /**
     * GarroRel keeps the context of the first onStart in the process (one Application in an app);
     * Robolectric gives each test its own, so this test's stands in while it runs.
     */
    private Field appContext;
    /**
     * The value onStart left in appContext, written back in tearDown.
     */
    private Object firstAppContext;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.shared();
        // Configured before GarroRel.onStart, so the session started below already sees this
        // test's setup.
        server.configure(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GarroRel.onStart(activity, null);
        appContext = GarroRel.class.getDeclaredField("appContext");
        appContext.setAccessible(true);
        // Read after onStart, so the context that call kept is saved before it is replaced with
        // this test's Application.
        firstAppContext = appContext.get(null);
        appContext.set(null, app);
        // Installed for every test. commandListenersAreReplacedAndRemoved replaces it, and that is
        // why responses stays empty there.
        GarroRel.setOnCommandResponseListener((command, response) -> responses.add(new Object[] {command, response}));
    }

    @After
    public void tearDown() throws Exception {
        // Restored before screens are closed and the session is ended.
        appContext.set(null, firstAppContext);
        // Covers tests that fail before calling closeScreen: the screen still goes through pause,
        // stop and destroy.
        if (screen != null) closeScreen();
        // Runs whatever the destroy posted to the main looper before the listeners are removed.
        shadowOf(Looper.getMainLooper()).idle();
        GarroRel.setOnCommandListener(null);
        GarroRel.setOnCommandResponseListener(null);
        // Skipped when the test has already ended the session itself, as
        // commandArrivingAfterTheSessionEndedIsDropped does.
        if (activity != null) endSession();
        SdkIdle.await();
    }

    /**
     * Ends the session and waits for its Shutdown record to be uploaded: Robolectric drops what is
     * still queued on the SDK's background looper when a test ends, which would leave the event
     * store sending for good.
     */
    private void endSession() throws Exception {
        // Read before onStop ends the session, so the wait can match the Shutdown record to this
        // session and not to an earlier test's.
        String sessionId = SessionTracker.getSessionId(app);
        GarroRel.onStop(activity);
        activity = null;
        // EventStore's private sending flag, read by reflection; the wait ends only once it reads
        // false.
        Field sending = EventStore.class.getDeclaredField("sending");
        sending.setAccessible(true);
        EventStore store = SdkState.getAnalyticsStore(app);
        // Finishes when a Shutdown record whose headers.session_id is this session is on the
        // server and the store has stopped sending. Shutdown records of other sessions on the
        // shared server are passed over.
        await(() -> {
            try {
                for (JSONObject record : server.events.records())
                    if ("Shutdown".equals(record.optString("type"))
                            && sessionId.equals(record.optJSONObject("headers").optString("session_id")))
                        return !sending.getBoolean(store);
                return false;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Runs the main looper until done; its clock moves no faster than real time. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Checks the condition before each pass, so a condition that is already true returns at
        // once. Otherwise each pass moves the main looper's clock 10 ms and sleeps 10 ms of wall
        // time, for at most 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private void closeScreen() {
        // Takes the SDK activity through the rest of its lifecycle. Setting screen to null tells
        // tearDown there is nothing left to close.
        screen.pause().stop().destroy();
        screen = null;
    }

    /** Waits for the SDK to start GarroRelActivity for a command, and runs it. */
    private ActivityController<GarroRelActivity> awaitSdkActivity() throws InterruptedException {
        // One-element array, so the lambda can hand back the intent it polled.
        Intent[] started = new Intent[1];
        await(() -> {
            // getNextStartedActivity removes the intent from the queue, so it has to be kept here;
            // a second read would not see it again.
            started[0] = shadowOf(app).getNextStartedActivity();
            return started[0] != null;
        });
        assertEquals(GarroRelActivity.class.getName(), started[0].getComponent().getClassName());
        // Built from the intent the SDK started, so the activity gets whatever the SDK put in it.
        // setup runs create, start and resume, and the controller is kept in screen.
        return screen = Robolectric.buildActivity(GarroRelActivity.class, started[0]).setup();
    }

    /**
     * Registers a handler activity for ACTION_VIEW of url with the package manager shadow, so a
     * query for that intent finds one match.
     */
    private static void resolvable(String url) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.browser";
        info.activityInfo.name = "org.example.browser.Browse";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    /**
     * Pre-order, depth-first walk that appends view and all of its descendants to into, then
     * returns into.
     */
    private static List<View> views(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), into);
        return into;
    }

    /**
     * Command records whose fields.command_id equals commandId, in the order the server lists
     * them; an empty list while none has been uploaded.
     */
    private List<JSONObject> commandRecords(String commandId) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject record : server.events.records())
            if ("Command".equals(record.optString("type"))
                    && commandId.equals(record.optJSONObject("fields").optString("command_id")))
                found.add(record);
        return found;
    }

    @Test
    public void startupAlertShownAnsweredAndReported() throws Exception {
        // The Go button opens this URL, so it is made resolvable first.
        resolvable("http://example.org/go");
        server.commands.addCommand(new JSONObject("{id:'a1', type:'ALERT', title:'Hello', message:'Hi', buttons:["
                + "{id:'go', title:'Go', open_url:'http://example.org/go', command:{id:'p1', type:'PAYLOAD'}},"
                + "{id:'no', title:'No', cancel:true}]}"));

        // No requestCommandsWithTag here: running the looper lets the fetch that comes with the
        // session deliver a1.
        awaitSdkActivity();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Hi", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Two responses: a1 answered with button go, then p1, the PAYLOAD command nested in that
        // button.
        await(() -> responses.size() == 2);
        closeScreen();

        AlertCommand alert = (AlertCommand) responses.get(0)[0];
        assertEquals("a1", alert.commandId);
        assertEquals("go", ((Command.Response) responses.get(0)[1]).responseId);
        assertEquals("p1", ((Command<?>) responses.get(1)[0]).commandId);
        // The button's open_url was started as a VIEW intent after the SDK's own GarroRelActivity
        // intent, which awaitSdkActivity already took.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("http://example.org/go"), opened.getData());
        // The report is uploaded after the responses, so it needs its own wait.
        await(() -> !commandRecords("a1").isEmpty());
        JSONObject fields = commandRecords("a1").get(0).getJSONObject("fields");
        assertEquals("go", fields.getString("button_id"));
        assertEquals("alert", commandRecords("a1").get(0).getJSONObject("headers").getString("name"));
    }

    @Test
    public void taggedCommandGoesToItsTagListenerFirst() throws Exception {
        List<String> global = new ArrayList<>();
        // Returns false, so it would let a command through if it were ever called. The final check
        // shows it never is.
        GarroRel.setOnCommandListener(command -> {
            global.add(command.commandId);
            return false;
        });
        server.commands.addCommand(new JSONObject("{id:'t1', type:'PAYLOAD', tags:['level']}"));
        Map<String, Command<?>> got = new HashMap<>();
        // This tag listener completes t1 and returns true, which claims it, so the global
        // OnCommandListener never receives it.
        GarroRel.requestCommandsWithTag(activity, "level", (tag, command) -> {
            got.put(tag, command);
            ((PayloadCommand) command).complete();
            return true;
        });
        // A tag with nothing queued still calls back once, with a null command.
        GarroRel.requestCommandsWithTag(activity, "nothing", (tag, command) -> {
            got.put(tag, command);
            return true;
        });
        await(() -> got.size() == 2 && responses.size() == 1);

        assertEquals("t1", got.get("level").commandId);
        assertEquals("level", got.get("level").requestedTag);
        assertNull(got.get("nothing"));
        assertTrue(global.isEmpty());
        // The overload without a listener rejects a null tag right away, with no looper run.
        try {
            GarroRel.requestCommandsWithTag(activity, null);
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void webCommandOpensWithItsToolbarAndClosingCompletesIt() throws Exception {
        server.commands.addCommand(new JSONObject("{id:'w1', type:'WEB', url:'http://example.org/page', tags:['web']}"));
        GarroRel.requestCommandsWithTag(activity, "web");
        awaitSdkActivity();

        WebToolbarView toolbarView = null;
        Button done = null;
        // Walks the whole decor-view tree, not only the content view. The last WebToolbarView and
        // the last Button reading Done that it finds are kept.
        for (View view : views(screen.get().getWindow().getDecorView(), new ArrayList<>())) {
            if (view instanceof WebToolbarView) toolbarView = (WebToolbarView) view;
            if (view instanceof Button && "Done".contentEquals(((Button) view).getText())) done = (Button) view;
        }
        assertNotNull(toolbarView);
        // The page's title, progress and icon go to the window's title bar.
        assertTrue(screen.get().getWindow().getDecorView().findViewById(android.R.id.title).isShown());
        done.performClick();
        // Done only finishes the activity. The WebCommand response, whose response object is null,
        // is awaited after closeScreen destroys the screen.
        assertTrue(screen.get().isFinishing());
        closeScreen();
        await(() -> responses.size() == 1);
        assertEquals("w1", ((WebCommand) responses.get(0)[0]).commandId);
        assertNull(responses.get(0)[1]);
    }

    @Test
    public void payloadIsCompletedByTheAppListenerOrElseByItself() throws Exception {
        // Completes only pa. For pb it returns false, so the SDK completes pb without app code, as
        // the second response shows.
        GarroRel.setOnCommandListener(command -> {
            if (!command.commandId.equals("pa")) return false;
            ((PayloadCommand) command).complete();
            return true;
        });
        server.commands.addCommand(new JSONObject("{id:'pa', type:'PAYLOAD', tags:['pay'], data:{k:'v'}}"));
        server.commands.addCommand(new JSONObject("{id:'pb', type:'PAYLOAD', tags:['pay']}"));
        GarroRel.requestCommandsWithTag(activity, "pay");
        await(() -> responses.size() == 2);
        // Responses come in queue order: pa with its data object, then pb.
        assertEquals("v", ((PayloadCommand) responses.get(0)[0]).data.getString("k"));
        assertEquals("pb", ((PayloadCommand) responses.get(1)[0]).commandId);
        await(() -> !commandRecords("pb").isEmpty());
    }

    @Test
    public void commandListenersAreReplacedAndRemoved() throws Exception {
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        // Replaced by the next call before any command arrives, so first never hears l1.
        GarroRel.setOnCommandListener(command -> first.add(command.commandId));
        GarroRel.setOnCommandListener(command -> {
            ((PayloadCommand) command).complete();
            return second.add(command.commandId);
        });
        List<Command<?>> heard = new ArrayList<>();
        // This replaces setUp's response listener as well, which is why responses stays empty.
        GarroRel.setOnCommandResponseListener((command, response) -> heard.add(command));
        server.commands.addCommand(new JSONObject("{id:'l1', type:'PAYLOAD', tags:['l1']}"));
        GarroRel.requestCommandsWithTag(activity, "l1");
        await(() -> heard.size() == 1);
        assertEquals("[l1]", second.toString());
        assertTrue(first.isEmpty() && responses.isEmpty());

        // With both listeners cleared, l2 is still fetched and reported. The test waits on its
        // Command record because no listener will fire.
        GarroRel.setOnCommandListener(null);
        GarroRel.setOnCommandResponseListener(null);
        server.commands.addCommand(new JSONObject("{id:'l2', type:'PAYLOAD', tags:['l2']}"));
        GarroRel.requestCommandsWithTag(activity, "l2");
        await(() -> !commandRecords("l2").isEmpty());
        assertEquals("[l1]", second.toString());
        assertEquals(1, heard.size());
    }

    @Test
    public void ratingPromptShowsTheStoredRatingCommand() throws Exception {
        // Removes any rating command a previous test stored, so both calls report nothing to show.
        SdkState.getPrefs(activity).edit().remove("rating.command").commit();
        assertFalse(GarroRel.canShowRatingPrompt(activity));
        assertFalse(GarroRel.showRatingPrompt(activity));

        String store = "market://details?id=com.torritix";
        resolvable(store);
        // A RATING_YES button starts this app-store intent rather than its own open_url, as the
        // last assertion checks.
        GarroRel.setAppStoreRatingIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(store)));
        try {
            server.commands.setRatingCommand(new JSONObject("{id:'r1', type:'ALERT', alert_type:'RATING', title:'Rate us',"
                    + " buttons:[{id:'yes', title:'Rate', is_app_store:true, open_url:'http://example.org/no-store'},"
                    + " {id:'no', title:'No'}, {id:'later', title:'Later'}]}"));
            boolean[] fetched = {false};
            // A fetch with the rating tag brings in the rating command set on the server. The
            // callback only marks that the fetch has finished.
            GarroRel.requestCommandsWithTag(activity, "rating", (tag, command) -> fetched[0] = true);
            await(() -> fetched[0]);
            assertTrue(GarroRel.canShowRatingPrompt(activity));
            // Showing the prompt starts GarroRelActivity, which displays the stored alert.
            assertTrue(GarroRel.showRatingPrompt(activity));

            awaitSdkActivity();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Rate us", shadowOf(dialog).getTitle().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            await(() -> responses.size() == 1);
            closeScreen();
            assertEquals(AlertCommand.Button.Type.RATING_YES, ((AlertCommand.Button) responses.get(0)[1]).type);
            assertEquals(Uri.parse(store), shadowOf(app).getNextStartedActivity().getData());
        } finally {
            // Static and stored state is cleared even if the test fails, so later tests start with
            // no stored prompt and no store intent.
            SdkState.getPrefs(activity).edit().remove("rating.command").commit();
            Field storeIntent = GarroRel.class.getDeclaredField("appStoreRatingIntent");
            storeIntent.setAccessible(true);
            storeIntent.set(null, null);
        }
    }

    @Test
    public void commandArrivingAfterTheSessionEndedIsDropped() throws Exception {
        server.commands.addCommand(new JSONObject("{id:'late', type:'PAYLOAD', tags:['late']}"));
        List<Command<?>> got = new ArrayList<>();
        GarroRel.requestCommandsWithTag(activity, "late", (tag, command) -> got.add(command));
        // The session ends before the looper runs the fetch, so the command arrives with no
        // session and the listener gets null.
        endSession();
        await(() -> got.size() == 1);
        assertNull(got.get(0));
    }

    @Test
    public void unparsableCommandIsReportedUnprocessed() throws Exception {
        // An ALERT with no title, message or buttons. The listener gets null, and the uploaded
        // Command record is named unprocessed with reason parse_error.
        server.commands.addCommand(new JSONObject("{id:'bad', type:'ALERT', tags:['bad']}"));
        List<Command<?>> got = new ArrayList<>();
        GarroRel.requestCommandsWithTag(activity, "bad", (tag, command) -> got.add(command));
        await(() -> got.size() == 1 && !commandRecords("bad").isEmpty());
        assertNull(got.get(0));
        JSONObject record = commandRecords("bad").get(0);
        assertEquals("unprocessed", record.getJSONObject("headers").getString("name"));
        assertEquals("parse_error", record.getJSONObject("fields").getString("reason"));
    }

    @Test
    public void alertTakesItsThemeFromTheApplicationMetaData() throws Exception {
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        // Puts a theme resource under the SDK's alert meta-data key, editing the package info the
        // shadow keeps in place. The finally block removes the key.
        metaData.putInt("com.garrorel.android.theme.alert", android.R.style.Theme_DeviceDefault_Light_Dialog);
        try {
            server.commands.addCommand(new JSONObject("{id:'th', type:'ALERT', tags:['th'], buttons:[{id:'ok', title:'OK'}]}"));
            GarroRel.requestCommandsWithTag(activity, "th");
            awaitSdkActivity();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // The dialog's context wraps a ContextThemeWrapper whose theme is the one from the
            // meta-data; the outer wrapper belongs to the dialog.
            ContextThemeWrapper themed = (ContextThemeWrapper) ((ContextThemeWrapper) dialog.getContext()).getBaseContext();
            assertEquals(android.R.style.Theme_DeviceDefault_Light_Dialog, themed.getThemeResId());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            await(() -> responses.size() == 1);
        } finally {
            metaData.remove("com.garrorel.android.theme.alert");
        }
    }
}
