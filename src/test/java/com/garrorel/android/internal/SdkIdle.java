/*
 * Makes a test wait until the SDK has no command request and no upload under way. It reaches into
 * the SDK through reflection for three things: the analytics store's handler, its sending flag and
 * the command manager's pendingRequests count. It then idles the store's looper and the main
 * looper every 20 ms until five polls in a row find nothing pending, and it fails after 10
 * seconds.
 */
package com.garrorel.android.internal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Robolectric clears the queue of every looper when a test ends. A command request or an upload
 * still under way then never finishes: the command manager answers every later request with null,
 * or the analytics store stays "sending" and sends no later file, for the rest of the JVM. Call
 * await() at the end (@After) of every test that starts the SDK.
 */
public final class SdkIdle {
    private SdkIdle() {}

    public static void await() throws Exception {
        if (!SdkState.isStarted()) return;
        Context app = RuntimeEnvironment.getApplication();
        EventStore store = SdkState.getAnalyticsStore(app);
        CommandManager commands = SdkState.getCommandHandler(app);
        Field handler = EventStore.class.getDeclaredField("handler");
        Field sending = EventStore.class.getDeclaredField("sending");
        Field pending = CommandManager.class.getDeclaredField("pendingRequests");
        handler.setAccessible(true);
        sending.setAccessible(true);
        pending.setAccessible(true);
        // The store runs its work on its handler's looper, which need not be the main one, so both
        // loopers are idled.
        Looper looper = ((Handler) handler.get(store)).getLooper();
        int quietPolls = 0;
        // Five quiet polls in a row, about 100 ms, are needed because an idle pass can start new
        // work.
        for (long end = System.currentTimeMillis() + 10000; quietPolls < 5; Thread.sleep(20)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("a command request or an upload is still under way");
            shadowOf(looper).idle();
            shadowOf(Looper.getMainLooper()).idle();
            boolean quiet = pending.getLong(commands) == 0 && !sending.getBoolean(store);
            quietPolls = quiet ? quietPolls + 1 : 0;
        }
    }
}
