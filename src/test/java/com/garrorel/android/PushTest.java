/*
 * These Robolectric tests cover push messaging: registration for GCM sender ids and ADM,
 * notifications built from delivered messages, reports of opens and dismissals, and feedback
 * replies. runDevice plays the platform: it idles the main looper and drains started services,
 * keeping REGISTER intents for GsfStandIn and running PushService intents straight through
 * onHandleIntent. push() delivers a message through GsfStandIn, runs the device and returns the
 * newest notification tagged "ap". Results that reach the server are checked with awaitRecord,
 * which flushes and polls the decoded records.
 */
package com.garrorel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.amazon.device.messaging.ADM;
import com.torritix.MainActivity;

import com.garrorel.android.internal.SdkIdle;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.GsfStandIn;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;
    private StandInServer server;
    private NotificationManager notifications;
    /** REGISTER intents the app sent to GSF, in order. */
    private final List<Intent> registers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.shared();
        server.configure(app);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Started with the application context and a null key; runDevice then runs whatever
        // services the start asked for before any test code.
        GarroRel.onStart(app, null);
        runDevice();
    }

    @After
    public void tearDown() throws Exception {
        GarroRel.onStop(app);
        SdkIdle.await();
    }

    /**
     * Plays the device: delivers pending broadcasts, runs each intent started for PushService as
     * the platform would, and collects the REGISTER intents meant for GSF.
     */
    private void runDevice() {
        ShadowLooper.idleMainLooper();
        // Each started intent is consumed once, and the loop re-reads after idling, so services
        // started while another one runs are handled too.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if ("com.google.android.c2dm.intent.REGISTER".equals(started.getAction())) {
                registers.add(started);
            } else if (started.getComponent().getClassName().equals(PushService.class.getName())) {
                PushService service = Robolectric.buildService(PushService.class, started).create().get();
                // Called directly on the test thread; the platform would run it on the service's
                // own worker.
                service.onHandleIntent(started);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Waits for a record of this type whose field has this value to reach the analytics stand-in. */
    private JSONObject awaitRecord(String type, String field, String value) throws Exception {
        // Polls for up to 10 s of wall time, sleeping 200 ms between rounds.
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(200)) {
            GarroRel.flush(); // a flush asked for while a round is being sent is dropped
            for (JSONObject record : server.events.records()) {
                // The value is looked up in "fields" first and falls back to "headers", so one
                // helper serves records that carry the key in either place.
                if (type.equals(record.getString("type")) && value.equals(record.getJSONObject("fields")
                        .optString(field, record.getJSONObject("headers").optString(field)))) {
                    return record;
                }
            }
        }
        // The message lists every record received, to show what did arrive.
        throw new AssertionError("no " + type + " with " + field + "=" + value + " in " + server.events.records());
    }

    private StatusBarNotification lastNotification(String tag) {
        StatusBarNotification last = null;
        for (StatusBarNotification n : notifications.getActiveNotifications()) {
            // Among active notifications with this tag, keeps the latest post time; with >=, a tie
            // goes to the one found later. Returns null when none matches.
            if (tag.equals(n.getTag()) && (last == null || n.getPostTime() >= last.getPostTime())) {
                last = n;
            }
        }
        return last;
    }

    /**
     * Returns null when no "ap" notification is active, as when the message is null.
     */
    private Notification push(String ap) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // notifications are numbered by the time
        GsfStandIn.deliver(app, "1234", ap);
        runDevice();
        StatusBarNotification n = lastNotification("ap");
        return n == null ? null : n.getNotification();
    }

    @Test
    public void registrationSendsTokensOfGcmAndAdm() throws Exception {
        // Two sender ids are joined into one comma-separated "sender" extra: "111", "222" gives
        // "111,222".
        GarroRel.registerGCMSenderIDs(app, "111", "222");
        runDevice();
        Intent register = registers.get(registers.size() - 1);
        assertEquals("com.google.android.gsf", register.getPackage());
        assertEquals("111,222", register.getStringExtra("sender"));

        // GsfStandIn answers the REGISTER intent and returns the token it handed out.
        String token = GsfStandIn.register(app, register);
        runDevice();
        JSONObject record = awaitRecord("RegisterPush", "token", token);
        assertEquals("gcm", record.getJSONObject("fields").getString("service"));
        // The record names the app's own package.
        assertEquals("com.torritix", record.getJSONObject("fields").getString("package"));
        // The ADM stand-in answered the same START_REGISTER with its own id.
        String admId = new ADM(app).getRegistrationId();
        assertNotNull(admId);
        assertEquals("adm", awaitRecord("RegisterPush", "token", admId).getJSONObject("fields").getString("service"));
    }

    @Test
    public void tokenOnServerIsNotSentAgain() throws Exception {
        GarroRel.registerGCMSenderIDs(app, "555");
        runDevice();
        Intent register = registers.get(registers.size() - 1);
        String token = GsfStandIn.register(app, register);
        runDevice();
        awaitRecord("RegisterPush", "token", token);
        GarroRel.addEvent("sent-once");
        awaitRecord("Custom", "name", "sent-once"); // the upload of the token was confirmed before this one

        // Asking again yields the same token.
        assertEquals(token, GsfStandIn.register(app, register));
        runDevice();
        // A later event is awaited so that a second upload of the token, had one been made, would
        // be among the records counted below.
        GarroRel.addEvent("asked-again");
        awaitRecord("Custom", "name", "asked-again");
        int sent = 0;
        for (JSONObject record : server.events.records()) {
            if (token.equals(record.getJSONObject("fields").optString("token"))) sent++;
        }
        // The token must appear in exactly one record.
        assertEquals(1, sent);
    }

    @Test
    public void serviceNotAvailableRetriesRegistration() throws Exception {
        GarroRel.registerGCMSenderIDs(app, "333");
        runDevice();
        // The next register answers with this error and returns null instead of a token.
        GsfStandIn.nextError = "SERVICE_NOT_AVAILABLE";
        assertNull(GsfStandIn.register(app, registers.remove(registers.size() - 1)));
        runDevice();

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires the retry alarm's PendingIntent as if its time had come; runDevice then runs the
        // retry.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        runDevice();
        // The failed REGISTER was removed above, so only the retry remains.
        assertEquals(1, registers.size());
        assertEquals("333", registers.get(0).getStringExtra("sender"));
    }

    @Test
    public void messageShowsNotification() throws Exception {
        Notification n = push("{\"id\":\"m1\",\"title\":\"Sale\",\"text\":\"Half price\","
                + "\"sound\":\"content://sounds/bell\",\"priority\":1}");
        assertEquals("Sale", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Half price", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("content://sounds/bell", String.valueOf(n.sound));
        // With an explicit sound, the default-sound flag must be clear.
        assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
        assertEquals(1, n.priority);

        // Receiver meta-data without the icon key leaves the app's icon.
        for (ActivityInfo receiver : shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).receivers) {
            receiver.metaData = new Bundle();
        }
        n = push("{\"id\":\"m2\",\"text\":\"No title\"}");
        // Without the icon key, the app's icon is used; without a title, the app's label; without
        // a sound field, no sound.
        assertEquals(app.getApplicationInfo().icon, n.getSmallIcon().getResId());
        assertEquals(app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString(),
                n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(n.sound);
    }

    @Test
    public void openingAndDismissingAreReported() throws Exception {
        Notification n = push("{\"id\":\"m3\",\"text\":\"See\",\"uri\":\"https://example.org/deal\"}");
        // A message with a "uri" opens that URI with ACTION_VIEW and reports OpenedPush with the
        // message id.
        n.contentIntent.send();
        ShadowLooper.idleMainLooper();
        awaitRecord("OpenedPush", "id", "m3");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/deal", opened.getDataString());

        // Swiping the notification away reports DismissedPush.
        n.deleteIntent.send();
        ShadowLooper.idleMainLooper();
        awaitRecord("DismissedPush", "id", "m3");

        // Without a "uri", opening starts the app's MainActivity.
        push("{\"id\":\"m4\",\"text\":\"Home\"}").contentIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void feedbackReplyIsStoredAndOpensCustomerSupport() throws Exception {
        long unread = GarroRel.getUnreadFeedbackCount();
        // A feedback message is counted as unread and shown under the tag "ap_fb" rather than
        // "ap".
        GsfStandIn.deliver(app, "1234", "{\"id\":\"fb\",\"text\":\"We fixed it\",\"sync_id\":\"r1\"}");
        runDevice();
        assertEquals(unread + 1, GarroRel.getUnreadFeedbackCount());
        StatusBarNotification reply = lastNotification("ap_fb");
        assertEquals("We fixed it", reply.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        reply.getNotification().contentIntent.send();
        runDevice();
        Intent support = shadowOf(app).getNextStartedActivity();
        assertEquals(GarroRelActivity.class.getName(), support.getComponent().getClassName());

        // While the thread is open, a reply is stored but not notified.
        ActivityController<GarroRelActivity> thread = Robolectric.buildActivity(GarroRelActivity.class, support).setup();
        runDevice();
        try {
            int shown = notifications.getActiveNotifications().length;
            GsfStandIn.deliver(app, "1234", "{\"id\":\"fb\",\"text\":\"Anything else?\",\"sync_id\":\"r2\"}");
            runDevice();
            assertEquals(shown, notifications.getActiveNotifications().length);
        } finally {
            // The thread is closed in any case, so that later tests are notified again.
            thread.pause().stop().destroy();
            runDevice();
        }
    }

    @Test
    public void receiveWithoutPushDataIsIgnored() {
        int shown = notifications.getActiveNotifications().length;
        // Cleared first so that only broadcasts caused by this delivery are checked.
        shadowOf(app).clearBroadcastIntents();
        push(null);
        assertEquals(shown, notifications.getActiveNotifications().length);
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Every broadcast sent since clearing is a c2dm one; the app sent none of its own for
            // an empty message.
            assertTrue(sent.getAction().startsWith("com.google.android.c2dm."));
        }
    }
}
