/*
 * Robolectric tests for feedback. The thread is opened through showCustomerSupport or through
 * FEEDBACK commands, messages are typed into the screen's EditText and sent with its Button, and
 * each one must reach the shared server as a Feedback record. Further tests cover FeedbackStore
 * persistence and sync, copying a message to the clipboard, and how MirrorDrawable draws. Every
 * test starts a session with the app's API key and opens GarroRelActivity screens through open, so
 * tearDown can close them. Waits poll the main looper until the server or the screen reaches the
 * expected state.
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
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.garrorel.android.GarroRel;
import com.garrorel.android.GarroRelActivity;
import com.garrorel.android.PushMessage;
import com.torritix.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private StandInServer server;
    private Activity host;
    /**
     * Base-36 nanoTime, distinct for each test instance. It is added to texts and ids because the
     * shared server, and the stored thread, keep entries from earlier tests, and lookups by text
     * must match only this run's.
     */
    private final String run = Long.toString(System.nanoTime(), 36);
    /**
     * Every screen built through open; tearDown closes each one that is not already destroyed.
     */
    private final List<ActivityController<GarroRelActivity>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.shared();
        server.configure(RuntimeEnvironment.getApplication());
        host = Robolectric.buildActivity(Activity.class).setup().get();
        GarroRel.onStart(host, host.getString(R.string.garrorel_api_key));
    }

    /**
     * Closes the screens and lets the command request and event upload under way finish: the
     * loopers are reset between tests, which would drop their last step and leave them open.
     */
    @After
    public void tearDown() throws Exception {
        for (ActivityController<GarroRelActivity> controller : opened) close(controller);
        GarroRel.onStop(host);
        SdkIdle.await();
    }

    private static void close(ActivityController<GarroRelActivity> controller) {
        // Tests may already have closed a controller themselves, and this keeps it from being
        // destroyed a second time.
        if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    /**
     * Polls condition for at most 10 seconds of wall time. Each pass moves the main looper's clock
     * 100 ms and sleeps 20 ms so background threads can progress, and the failure message names
     * what was awaited.
     */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * Pre-order, depth-first search that includes view itself and returns the first match, or
     * null. So find(content, Button.class) is the first Button in layout order, the one send
     * clicks.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Takes the next started intent off the queue; each intent can be read only once.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private ActivityController<GarroRelActivity> openThread() {
        GarroRel.showCustomerSupport(host);
        // Read right after the call with no looper run, so showCustomerSupport must start the
        // activity synchronously.
        Intent intent = nextStarted();
        assertEquals(GarroRelActivity.class.getName(), intent.getComponent().getClassName());
        return open(intent);
    }

    private ActivityController<GarroRelActivity> open(Intent intent) {
        ActivityController<GarroRelActivity> controller = Robolectric.buildActivity(GarroRelActivity.class, intent).setup();
        opened.add(controller);
        return controller;
    }

    private static View content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    private static List<FeedbackMessage> shown(Activity activity) {
        // Null adapter items are skipped, so the result holds only FeedbackMessage rows, in
        // adapter order.
        ListView list = find(content(activity), ListView.class);
        List<FeedbackMessage> messages = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) != null) messages.add((FeedbackMessage) list.getAdapter().getItem(i));
        }
        return messages;
    }

    private static FeedbackMessage shownText(Activity activity, String text) {
        // The first shown message whose text matches exactly, or null.
        for (FeedbackMessage message : shown(activity)) if (text.equals(message.text)) return message;
        return null;
    }

    private static void send(Activity activity, String text) {
        find(content(activity), EditText.class).setText(text);
        // The first EditText is filled and the first Button under content clicked.
        find(content(activity), Button.class).performClick();
    }

    private JSONObject record(String type, String name) throws Exception {
        for (JSONObject record : server.events.records()) {
            // Returns the first record of type whose headers.name equals name; the tests look up
            // Feedback records by message text this way.
            if (type.equals(record.getString("type")) && name.equals(record.getJSONObject("headers").optString("name"))) return record;
        }
        return null;
    }

    @Test
    public void showCustomerSupportOpensThreadWithStoredHistoryAndUpCloses() throws Exception {
        ActivityController<GarroRelActivity> first = openThread();
        send(first.get(), "history " + run);
        // The first screen is closed before reopening, so the second screen has to load the
        // message from storage rather than from the first screen's views.
        close(first);

        GarroRelActivity thread = openThread().get();
        assertEquals("Feedback", thread.getTitle().toString());
        assertNotNull(shownText(thread, "history " + run));
        // Up (android.R.id.home) is handled and finishes the screen.
        assertTrue(thread.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(thread.isFinishing());
    }

    @Test
    public void sentMessageShowsPendingReachesServerThenShowsDelivered() throws Exception {
        final GarroRelActivity thread = openThread().get();
        Button sendButton = find(content(thread), Button.class);
        // Send stays disabled while the input is empty.
        assertFalse(sendButton.isEnabled());

        final String text = "hello " + run;
        send(thread, text);
        // DeliveryPending is set synchronously by the click, before any looper run.
        assertEquals(FeedbackMessage.DeliveryStatus.DeliveryPending, shownText(thread, text).status);
        await("the Feedback record", () -> record("Feedback", text) != null);
        await("delivered", () -> shownText(thread, text).status == FeedbackMessage.DeliveryStatus.Delivered);
        // The input is cleared after sending.
        assertEquals("", find(content(thread), EditText.class).getText().toString());
    }

    @Test
    public void replyArrivesBySyncRaisesUnreadCountAndOpeningTheThreadReadsIt() throws Exception {
        ActivityController<GarroRelActivity> first = openThread();
        final String question = "question " + run;
        send(first.get(), question);
        close(first);
        // The question must be on the server before the reply is queued, so that the sync brings
        // back both.
        await("the question", () -> record("Feedback", question) != null);

        final List<Long> counts = new ArrayList<>();
        GarroRel.setOnUnreadFeedbackCountChangeListener(counts::add);
        try {
            long before = GarroRel.getUnreadFeedbackCount();
            // The server replies to this device's thread. SdkIdle.await lets work already in
            // flight settle before the sync request.
            server.feedback.reply(SdkState.getDeviceId(host), "answer " + run);
            SdkIdle.await();
            GarroRel.requestCommandsWithTag(host, "feedback-sync");
            // Both the count and the listener must reach before + 1. Comparing with the earlier
            // count keeps the test valid if an earlier test left replies unread.
            await("the reply", () -> GarroRel.getUnreadFeedbackCount() == before + 1 && counts.contains(before + 1));

            GarroRelActivity thread = openThread().get();
            FeedbackMessage answer = shownText(thread, "answer " + run);
            assertTrue(answer.isReply);
            assertEquals(FeedbackMessage.DeliveryStatus.FromServer, answer.status);
            int questions = 0;
            for (FeedbackMessage message : shown(thread)) if (message.text.equals(question)) questions++;
            assertEquals("the synced copy of the question replaces the sent one", 1, questions);
            // Opening the thread marks the reply read, so the count drops to 0 and the last value
            // the listener heard is 0.
            assertEquals(0, GarroRel.getUnreadFeedbackCount());
            await("the count of 0", () -> counts.get(counts.size() - 1) == 0L);
        } finally {
            GarroRel.setOnUnreadFeedbackCountChangeListener(null);
        }
    }

    private ActivityController<GarroRelActivity> openCommand(String id, String config) throws Exception {
        // The id is also the command's only tag. config, when not null, is inserted as raw JSON.
        // The command is then requested by that tag, and the activity the SDK starts is opened.
        server.commands.addCommand(new JSONObject("{\"id\": \"" + id + "\", \"type\": \"FEEDBACK\", \"tags\": [\"" + id + "\"]"
                + (config != null ? ", \"config\": " + config : "") + "}"));
        GarroRel.requestCommandsWithTag(host, id);
        final Intent[] started = new Intent[1];
        await("the command's activity", () -> (started[0] = nextStarted()) != null);
        return open(started[0]);
    }

    @Test
    public void feedbackCommandDialogSendsTextAndEmailWithCommandIdsAndCloses() throws Exception {
        final String id = "fd-" + run;
        ActivityController<GarroRelActivity> controller = openCommand(id, "{\"input_type\": \"dialog\"}");
        final GarroRelActivity activity = controller.get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        AutoCompleteTextView email = find(dialog.getWindow().getDecorView(), AutoCompleteTextView.class);
        ViewGroup box = (ViewGroup) email.getParent();
        email.setText("me@example.com");
        ((EditText) box.getChildAt(box.getChildCount() - 1)).setText("dialog " + run);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Sending from the dialog finishes the activity.
        await("the activity to close", activity::isFinishing);
        await("the Feedback record", () -> record("Feedback", "dialog " + run) != null);
        JSONObject fields = record("Feedback", "dialog " + run).getJSONObject("fields");
        assertEquals("me@example.com", fields.getString("from"));
        // The Feedback record carries the typed address and the id of the command that opened the
        // dialog.
        assertEquals(id, fields.getString("command_id"));
    }

    @Test
    public void feedbackCommandDialogWithoutConfigCancelClosesAndCompletesTheCommand() throws Exception {
        final String id = "fc-" + run;
        // With no config in the command, the dialog input type comes from this pref, which is
        // removed in finally.
        SdkState.getPrefs(host).edit().putString("feedback.input_type", "dialog").commit();
        try {
            final GarroRelActivity activity = openCommand(id, null).get();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotNull(find(dialog.getWindow().getDecorView(), AutoCompleteTextView.class));
            // Cancelling still completes the command, which shows up as its Command record on the
            // server.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

            await("the activity to close", activity::isFinishing);
            await("the command's completion", () -> {
                for (JSONObject record : server.events.records()) {
                    if ("Command".equals(record.getString("type")) && id.equals(record.getJSONObject("fields").optString("command_id"))) return true;
                }
                return false;
            });
        } finally {
            SdkState.getPrefs(host).edit().remove("feedback.input_type").commit();
        }
    }

    @Test
    public void feedbackCommandWithThreadInputOpensTheThreadScreen() throws Exception {
        // Thread input opens the full thread screen, titled from config.
        ActivityController<GarroRelActivity> controller = openCommand("ft-" + run, "{\"input_type\": \"thread\", \"title\": \"Support\"}");
        assertEquals("Support", controller.get().getTitle().toString());
        assertNotNull(find(content(controller.get()), ListView.class));
    }

    private static List<FeedbackMessage> messages(FeedbackStore store) {
        final List<FeedbackMessage> result = new ArrayList<>();
        // The result is returned straight away, so this relies on fetchMessages calling back
        // before it returns.
        store.fetchMessages(null, 100L, result::addAll);
        return result;
    }

    private static String token(FeedbackStore store) {
        final String[] token = new String[1];
        // Null until any sync token has been stored.
        store.requestSyncToken(t -> token[0] = t);
        return token[0];
    }

    @Test
    public void storeKeepsTheThreadAcrossRestartsAndSyncReplacesThePushedCopy() throws Exception {
        FeedbackStore store = new FeedbackStore(RuntimeEnvironment.getApplication(), SdkState.getAnalyticsStore(host));
        assertNull(token(store));
        // The push payload travels in the _ap extra. Its sync_id d-2, fb_date 2000 and mr 2 match
        // the reply the sync response lists next.
        Intent push = new Intent().putExtra("_ap", "{\"id\": \"fb\", \"text\": \"pushed\", \"sync_id\": \"d-2\", \"fb_date\": 2000, \"mr\": \"2\"}");
        store.addPushMessage(new PushMessage(push));
        assertEquals(1, store.getUnreadCount());
        // A pushed message counts as unread but moves the token only to 0; applySyncResponse is
        // what advances it.
        assertEquals("a push does not move the token", "0", token(store));

        store.applySyncResponse(new JSONObject("{\"messages\": [{\"sync_id\": \"d-1\", \"fb_date\": 1000, \"mr\": \"1\", \"text\": \"mine\", \"reply\": false},"
                + " {\"sync_id\": \"d-2\", \"fb_date\": 2000, \"mr\": \"2\", \"text\": \"pushed\", \"reply\": true}]}"));

        // A new FeedbackStore over the same Application reads what the first one saved. d-2
        // appears once, so the synced copy replaced the pushed one.
        FeedbackStore restarted = new FeedbackStore(RuntimeEnvironment.getApplication(), SdkState.getAnalyticsStore(host));
        List<FeedbackMessage> thread = messages(restarted);
        assertEquals(2, thread.size());
        assertEquals("mine", thread.get(0).text);
        assertEquals(FeedbackMessage.DeliveryStatus.Delivered, thread.get(0).status);
        assertEquals(FeedbackMessage.DeliveryStatus.FromServer, thread.get(1).status);
        // The replaced copy of the reply is still unread, and the token is now 2, the mr of the
        // response's last message.
        assertEquals(1, restarted.getUnreadCount());
        assertEquals("2", token(restarted));
    }

    @Test
    public void copyPutsMessageTextOnClipboard() throws Exception {
        GarroRelActivity thread = openThread().get();
        send(thread, "copy me " + run);
        ListView list = find(content(thread), ListView.class);
        View root = content(thread);
        // Laid out 480 wide and 8000 tall, so the list creates a child view for every row and the
        // last child is the message just sent.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 8000);
        // A long press opens an item menu, and its first entry copies the message text.
        list.getChildAt(list.getChildCount() - 1).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) thread.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy me " + run, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void replyBubbleIsMirroredInsideItsBounds() {
        // The window canvas of software drawing is wider than the bubble.
        float[] shift = new float[1];
        // A canvas that adds up every x translation, so the test can see the shift MirrorDrawable
        // applies before it flips.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888)) {
            @Override public void translate(float dx, float dy) {
                shift[0] += dx;
                super.translate(dx, dy);
            }
        };
        MirrorDrawable bubble = new MirrorDrawable(new ColorDrawable(Color.RED));
        // Bounds run from 10 to 30. Flipping about the canvas origin would move them to -30 to
        // -10, off the bitmap, so the drawable has to shift by left + right, 10 + 30 = 40.
        bubble.setBounds(10, 0, 30, 20);
        bubble.draw(canvas);
        // Scaling x by -1 after the shift maps x to 40 - x, so 10 to 30 stays 10 to 30.
        assertEquals(40f, shift[0], 0f);
    }
}
