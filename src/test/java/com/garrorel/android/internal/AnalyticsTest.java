/*
 * These Robolectric tests cover analytics: sessions, custom and timed events, user data, opt-out,
 * config taken from server replies, and files left by an earlier process. Each test starts the SDK
 * with KEY on a new activity, then reads what StandInServer decoded from the uploads. Events are
 * queued, not sent at once, so await() flushes repeatedly until a matching record shows up.
 * Opt-out flags, app version and server config outlive a test, so tests that change them restore
 * them in finally blocks. Names carry a UUID so that records from other tests, which pile up on
 * the shared server, cannot match.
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
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.garrorel.android.GarroRel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import standin.StandInServer;

/** Sessions, events and user data, read back as the stand-in analytics server decoded them. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * Every onStart in the process must use this one key; another key throws
     * IllegalArgumentException.
     */
    private static final String KEY = "torritix-demo-key";
    private StandInServer server;
    private Activity activity;
    /**
     * Whether tearDown still owes an onStop; tests that stop the session themselves clear it,
     * because an onStop without a matching onStart throws.
     */
    private boolean started;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.shared();
        server.configure(RuntimeEnvironment.getApplication());
        // Built but never set up; the activity is only passed to onStart and onStop.
        activity = Robolectric.buildActivity(Activity.class).get();
        GarroRel.onStart(activity, KEY);
        started = true;
    }

    @After
    public void tearDown() throws Exception {
        if (started) GarroRel.onStop(activity);
        SdkIdle.await();
    }

    private static String unique(String prefix) {
        return prefix + "-" + UUID.randomUUID();
    }

    private JSONObject find(Predicate<JSONObject> match) {
        // Returns the first match in the order records() gives, or null.
        for (JSONObject r : server.events.records()) if (match.test(r)) return r;
        return null;
    }

    /** Flushes until a record that matches has reached the stand-in. */
    private JSONObject await(Predicate<JSONObject> match) throws Exception {
        // Flushes every 100 ms for up to 10 s of wall time.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            GarroRel.flush();
            JSONObject r = find(match);
            if (r != null) return r;
        }
        fail("no such record arrived");
        // Unreachable, since fail() always throws; it only lets the method end.
        return null;
    }

    private static Predicate<JSONObject> named(String type, String name) {
        return r -> type.equals(r.optString("type")) && name.equals(r.optJSONObject("headers").optString("name"));
    }

    private static Predicate<JSONObject> field(String type, String key, Object value) {
        // Compared with equals, so the type matters: field("UserData", "age", 42.0) matches a
        // Double 42.0 but not an Integer 42.
        return r -> type.equals(r.optString("type")) && value.equals(r.optJSONObject("fields").opt(key));
    }

    private static Predicate<JSONObject> header(String type, String key, String value) {
        return r -> type.equals(r.optString("type")) && value.equals(r.optJSONObject("headers").optString(key));
    }

    @Test
    public void sessionStartsWithStartupAndEndsWithShutdown() throws Exception {
        String sessionId = SdkState.getSessionId(activity);
        // Only a Shutdown stamped at or after this moment counts.
        long before = System.currentTimeMillis();
        GarroRel.onStop(activity);
        started = false;
        JSONObject stop = await(r -> header("Shutdown", "session_id", sessionId).test(r) && r.optLong("timestamp") >= before);
        assertTrue(stop.getJSONObject("headers").getDouble("session_length") >= 0);
        JSONObject start = await(header("Startup", "session_id", sessionId));
        assertTrue(start.getJSONObject("headers").getDouble("session_length") >= 0);

        try {
            // A second onStop for the same start must throw.
            GarroRel.onStop(activity);
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().startsWith("GarroRel.onStop called without a matching GarroRel.onStart"));
        }
    }

    @Test
    public void lateEndOfAnEndedSessionLeavesTheNextSessionRunning() throws Exception {
        // A turned screen ends the session 500 ms late; before that, a closing screen ends it at
        // once and the next screen starts a new one.
        Activity turning = Robolectric.buildActivity(Activity.class).get();
        GarroRel.onStart(turning, KEY);
        GarroRel.onStop(activity);
        started = false;
        // Makes isChangingConfigurations() true, so this stop is handled as a turned screen.
        ReflectionHelpers.setField(turning, "mChangingConfigurations", true);
        GarroRel.onStop(turning);
        Activity closing = Robolectric.buildActivity(Activity.class).get();
        GarroRel.onStart(closing, KEY);
        GarroRel.onStop(closing);
        Activity next = Robolectric.buildActivity(Activity.class).get();
        GarroRel.onStart(next, KEY);
        // Idles past the 500 ms delay so that the late end runs; it must not end the session of
        // next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(SessionTracker.isActive());
        // started is already false, so tearDown will not stop again.
        GarroRel.onStop(next);
    }

    @Test
    public void callsBeforeOnStartOrWithAnotherKeyThrow() throws Exception {
        try {
            GarroRel.onStart(Robolectric.buildActivity(Activity.class).get(), "another-key");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Each call to onStart must use the same API key", e.getMessage());
        }

        // The SDK was started by an earlier test of this process; a cleared context stands for a
        // process where onStart never ran.
        Field appContext = GarroRel.class.getDeclaredField("appContext");
        appContext.setAccessible(true);
        Object saved = appContext.get(null);
        appContext.set(null, null);
        try {
            GarroRel.addEvent("too-early");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Make sure to call GarroRel.onStart in your Activity or Service onStart method", e.getMessage());
        } finally {
            appContext.set(null, saved);
        }
    }

    @Test
    public void addEventSendsCustomRecordWithTypedData() throws Exception {
        String name = unique("event");
        Map<String, Object> data = new HashMap<>();
        data.put("text", "hello");
        data.put("count", 3);
        data.put("price", 12.5);
        data.put("ok", true);
        GarroRel.addEvent(name, data);
        JSONObject fields = await(named("Custom", name)).getJSONObject("fields");
        assertEquals("hello", fields.getString("text"));
        assertEquals(3, fields.getInt("count"));
        assertEquals(12.5, fields.getDouble("price"), 0);
        assertTrue(fields.getBoolean("ok"));

        String plain = unique("plain");
        GarroRel.addEvent(plain);
        // An event without data has empty fields.
        assertEquals(0, await(named("Custom", plain)).getJSONObject("fields").length());
    }

    @Test
    public void flushSendsQueuedEventsNow() throws Exception {
        String name = unique("queued");
        GarroRel.addEvent(name);
        // Three hundred ms without a flush must not be enough for the event to arrive.
        Thread.sleep(300);
        assertNull(find(named("Custom", name)));
        GarroRel.flush();
        for (long end = System.currentTimeMillis() + 5000; find(named("Custom", name)) == null; Thread.sleep(50)) {
            assertTrue("not sent after flush", System.currentTimeMillis() < end);
        }
    }

    @Test
    public void timedEventStartAndStopShareOneUniqueId() throws Exception {
        String name = unique("timed");
        GarroRel.startTimedEvent(name);
        // A second start of a running timed event adds no CustomStart; the loop below expects
        // exactly one.
        GarroRel.startTimedEvent(name);
        Map<String, Object> data = new HashMap<>();
        data.put("result", "done");
        GarroRel.stopTimedEvent(name, data);
        String never = unique("never");
        // Stopping a name that was never started sends nothing.
        GarroRel.stopTimedEvent(never);
        String marker = unique("marker");
        GarroRel.addEvent(marker);
        // The marker is awaited so that the records above have arrived before they are checked.
        await(named("Custom", marker));

        JSONObject stop = find(named("CustomStop", name));
        String id = stop.getJSONObject("headers").getString("unique_id");
        assertEquals("done", stop.getJSONObject("fields").getString("result"));
        int starts = 0;
        for (JSONObject r : server.events.records()) {
            if (named("CustomStart", name).test(r)) {
                starts++;
                assertEquals(id, r.getJSONObject("headers").getString("unique_id"));
            }
        }
        assertEquals(1, starts);
        assertNull(find(named("CustomStop", never)));

        GarroRel.startTimedEvent(name);
        GarroRel.stopTimedEvent(name);
        // After a stop, starting the same name again gives a new unique_id; r != stop excludes the
        // first stop record.
        JSONObject again = await(r -> named("CustomStop", name).test(r) && r != stop
                && !id.equals(r.optJSONObject("headers").optString("unique_id")));
        assertNotNull(again);
    }

    @Test
    public void userDataIsSentAndInvalidValuesAreNot() throws Exception {
        String email = unique("user") + "@example.com";
        String userName = unique("name");
        String userId = unique("id");
        // A lowercase gender is expected to arrive uppercased, as "F".
        GarroRel.setGender("f");
        // Ages 151 and -1 are expected to be dropped, leaving only 42.
        GarroRel.setAge(151);
        GarroRel.setAge(-1);
        GarroRel.setAge(42);
        // An email without a valid form is not sent.
        GarroRel.setEmail("not-an-address");
        GarroRel.setEmail(email);
        GarroRel.setUserName(userName);
        GarroRel.setUserID(userId);

        await(field("UserData", "userid", userId));
        assertNotNull(find(field("UserData", "gender", "F")));
        assertNotNull(find(field("UserData", "age", 42.0)));
        assertNotNull(find(field("UserData", "email", email)));
        assertNotNull(find(field("UserData", "username", userName)));
        assertNull(find(field("UserData", "age", 151.0)));
        assertNull(find(field("UserData", "age", -1.0)));
        assertNull(find(field("UserData", "email", "not-an-address")));
    }

    @Test
    public void optedOutUserSendsNoEventsAndEnvironmentSaysOptOut() throws Exception {
        EventStore store = SdkState.getAnalyticsStore(activity);
        String dropped = unique("dropped");
        GarroRel.setOptedOut(true);
        try {
            assertTrue(GarroRel.isOptedOut());
            GarroRel.addEvent(dropped);
            // Commands are sent even so; the second one opens a file after the opt-out.
            String first = unique("command");
            // sendCommand with a null second argument.
            store.sendCommand(first, null);
            await(named("Command", first));
            String second = unique("command");
            store.sendCommand(second, null);
            String file = await(named("Command", second)).getString("file");
            // The Environment record of that file must carry OptOut true.
            assertNotNull(find(r -> file.equals(r.optString("file")) && field("Environment", "OptOut", true).test(r)));
            // The Custom event added while opted out never arrives.
            assertNull(find(named("Custom", dropped)));
        } finally {
            // Restored even when an assertion fails, since the flag outlives the test.
            GarroRel.setOptedOut(false);
        }
        assertFalse(GarroRel.isOptedOut());
    }

    @Test
    public void serverReplyOptsOut() throws Exception {
        // The server attaches opt_out to its next reply.
        server.events.setConfig(new JSONObject().put("opt_out", true));
        try {
            String name = unique("before");
            GarroRel.addEvent(name);
            await(named("Custom", name));
            for (long end = System.currentTimeMillis() + 5000; !GarroRel.isOptedOut(); Thread.sleep(50)) {
                assertTrue("not opted out", System.currentTimeMillis() < end);
            }
            GarroRel.setOptedOut(false);
            // A local opt-in does not undo an opt-out set by the server.
            assertTrue("only the server can opt back in", GarroRel.isOptedOut());
        } finally {
            server.events.setConfig(new JSONObject());
            // Replies are handled in order: once this one is in, no opt-out reply is left.
            String last = unique("last");
            SdkState.getAnalyticsStore(activity).sendCommand(last, null);
            await(named("Command", last));
            // The server never opts back in: reset the flags for the tests that follow.
            SdkState state = (SdkState) field(SdkState.class, "instance").get(null);
            field(SdkState.class, "optOut").set(state, false);
            field(SdkState.class, "optOutServer").set(state, false);
            // commit() writes synchronously, so the stored flags are cleared before the next test
            // starts the SDK.
            SdkState.getPrefs(activity).edit().putBoolean("optOut", false).putBoolean("optOutServer", false).commit();
        }
    }

    /**
     * Reads and writes private fields by reflection; it takes a Class, unlike the predicate helper
     * of the same name.
     */
    private static Field field(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void newApplicationVersionShowsInNextFileEnvironment() throws Exception {
        String oldVersion = GarroRel.getApplicationVersion();
        CharSequence oldName = GarroRel.getApplicationName();
        String version = unique("9.9");
        try {
            GarroRel.setApplicationName("Renamed");
            GarroRel.setApplicationVersion(version);
            assertEquals("Renamed", GarroRel.getApplicationName());
            assertEquals(version, GarroRel.getApplicationVersion());
            String first = unique("versioned");
            // The first event is awaited before the second is added, so the second goes into a
            // file begun after the change.
            GarroRel.addEvent(first);
            await(named("Custom", first));
            String next = unique("versioned");
            GarroRel.addEvent(next);
            String file = await(named("Custom", next)).getString("file");
            assertNotNull(find(r -> file.equals(r.optString("file")) && field("Environment", "AppVersion", version).test(r)));
        } finally {
            // The old name and version are put back, since both outlive the test.
            GarroRel.setApplicationName(oldName);
            GarroRel.setApplicationVersion(oldVersion);
        }
    }

    @Test
    public void serverReplyConfigIsApplied() throws Exception {
        String analytics = server.url("/ac/moved");
        String commands = server.url("/cs/moved");
        // The first upload's reply carries this config; uploads after it go to the moved paths.
        server.events.setConfig(new JSONObject()
                .put("analytics", new JSONObject().put("server", analytics).put("max_pending_files", 30))
                .put("command", new JSONObject().put("server", commands)));
        try {
            String first = unique("first");
            GarroRel.addEvent(first);
            await(named("Custom", first));
            String second = unique("second");
            GarroRel.addEvent(second);
            assertEquals("/ac/moved", await(named("Custom", second)).getString("path"));
            assertEquals(commands, SdkState.getPrefs(activity).getString("command.server", null));
            // The new command server and the pending-file limit are stored in preferences under
            // these keys.
            assertEquals(30, SdkState.getPrefs(activity).getInt("event.max_pending_files", 0));
        } finally {
            // The defaults are put back and one more event is sent, so that a reply carrying them
            // is applied; only then is the config cleared.
            server.events.setConfig(new JSONObject()
                    .put("analytics", new JSONObject().put("server", server.url("/ac")).put("max_pending_files", 20))
                    .put("command", new JSONObject().put("server", server.url("/cs"))));
            String back = unique("back");
            GarroRel.addEvent(back);
            await(named("Custom", back));
            server.events.setConfig(new JSONObject());
        }
    }

    @Test
    public void nextProcessSendsProtectedFilesAndKeepsSessionExpiration() throws Exception {
        // Two stores on one folder and one preferences file stand for two processes of the app.
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getCacheDir(), unique("process"));
        SharedPreferences prefs = context.getSharedPreferences(unique("prefs"), Context.MODE_PRIVATE);
        // Here the cache folder and the protected folder are the same; protected files go to its
        // "analytics" subfolder.
        EventStore earlier = new EventStore(context, dir, dir, prefs);
        // session_expiration is given as 60 and read back below as 60000 ms through the shared
        // preferences.
        earlier.applyConfig(new JSONObject().put("server", server.url("/ac")).put("session_expiration", 60));
        String name = unique("feedback");
        earlier.sendEvent(new Event(Event.EventType.Feedback, name, null));
        File protectedDir = new File(dir, "analytics");
        // Waits up to 5 s for the Feedback event to be written to the protected folder.
        for (long end = System.currentTimeMillis() + 5000; protectedDir.list() == null || protectedDir.list().length == 0; Thread.sleep(50)) {
            assertTrue("feedback file not protected", System.currentTimeMillis() < end);
        }

        // The later process cannot make its cache folder, yet still sends the protected file.
        File badCache = new File(dir, "file");
        // A plain file at this path keeps a folder from being made there.
        assertTrue(badCache.createNewFile());
        EventStore later = new EventStore(context, badCache, dir, prefs);
        assertEquals(60000L, later.getSessionExpiration());
        // Only a flush is scheduled; the protected file must still reach the server within 5 s.
        later.scheduleFlush();
        for (long end = System.currentTimeMillis() + 5000; find(named("Feedback", name)) == null; Thread.sleep(50)) {
            assertTrue("protected file not sent", System.currentTimeMillis() < end);
        }
    }
}
