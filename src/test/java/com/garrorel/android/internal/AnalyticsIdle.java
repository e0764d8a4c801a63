package com.garrorel.android.internal;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Robolectric clears the queue of every looper when a test ends. A message the analytics store's
 * thread still had to handle then is lost; the one that ends an upload leaves the store "sending"
 * for the rest of the JVM, and no later file is sent. Call await() at the end of a test (@After)
 * that makes the SDK write or send events.
 */
public final class AnalyticsIdle {
    private AnalyticsIdle() {}

    public static void await() throws Exception {
        if (!SdkState.isStarted()) return;
        EventStore store = SdkState.getAnalyticsStore(RuntimeEnvironment.getApplication());
        Field handler = EventStore.class.getDeclaredField("handler");
        Field sending = EventStore.class.getDeclaredField("sending");
        handler.setAccessible(true);
        sending.setAccessible(true);
        Looper looper = ((Handler) handler.get(store)).getLooper();
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(looper).idle();
            if (!sending.getBoolean(store)) return;
        }
        throw new AssertionError("analytics upload still running");
    }
}
