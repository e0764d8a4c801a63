package com.garrorel.android.internal;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.garrorel.android.internal.Event.EventType;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Tracks a GarroRel session state.
 */
final class SessionTracker {

    /**
     * Keeps state data for each active context.
     */
    private static class NoCommandsFlag {
        final boolean noCommands;

        NoCommandsFlag(Context context) {
            this.noCommands = checkNoCommands(context);
        }

        /**
         * Read once, when the context is registered. A change to the manifest flag needs a new
         * onStart to be seen. Non-activity contexts always report false.
         */
        private static boolean checkNoCommands(Context context) {
            // Only activities can carry the flag
            if (context instanceof Activity) {
                Activity activity = (Activity) context;

                // Determine if the chosen activity has the NoCommands flag set
                ActivityInfo activityInfo;
                try {
                    activityInfo = activity.getPackageManager().getActivityInfo(activity.getComponentName(),
                            PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
                    if (activityInfo != null && activityInfo.metaData != null) {
                        Bundle customData = activityInfo.metaData;
                        if (customData.getBoolean("com.garrorel.NoCommands")) {
                            return true;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            return false;
        }
    }

    // Keeps track of last GarroRel session being alive
    private static volatile SessionTracker instance;
    /**
     * These statics keep the most recently finished session, so a quick restart can resume it.
     */
    private static String lastSessionId;
    private static long lastSessionStart;
    private static long lastSessionEnd;
    private static String apiKey;

    /**
     * A map with a flag per Context, weak so we don't hold onto any deactivated activities.
     */
    private final WeakHashMap<Context, NoCommandsFlag> contexts = new WeakHashMap<>();
    private final String sessionId;
    private final long sessionStart;
    private final Context appContext;
    private long sessionEnd;

    private SessionTracker(Context context) {
        appContext = context.getApplicationContext();
        // Generate session ID and start time, or restore it from previous session
        final long time = SystemClock.elapsedRealtime();
        // elapsedRealtime keeps counting through sleep. The session resumes only if the new start
        // falls within the store's expiration of the last end.
        boolean restoreSession = lastSessionId != null && lastSessionEnd + SdkState.getAnalyticsStore(context).getSessionExpiration() >= time;
        if (restoreSession) {
            sessionId = lastSessionId;
            sessionStart = lastSessionStart;
        } else {
            sessionId = UUID.randomUUID().toString();
            sessionStart = time;
        }
        sessionEnd = time;

        Map<String, Object> metaData = new HashMap<>();
        metaData.put("session_id", sessionId);
        // Reported in seconds. Example: a resumed session started 90000 ms ago gives 90.0. A new
        // session gives 0.0.
        metaData.put("session_length", (sessionEnd - sessionStart) / 1000.0);
        SdkState.getAnalyticsStore(context).sendEvent(new Event(EventType.Startup, null, metaData));
    }

    /**
     * Returns the current SessionTracker instance.
     *
     * @return null if no session has been started, otherwise an instance of the tracker.
     */
    static SessionTracker getInstance() {
        return instance;
    }

    /**
     * @return True if a session is active, false otherwise.
     */
    static boolean isActive() {
        return instance != null;
    }

    /**
     * Query whether or not Commands have been opted out on the given context.
     *
     * @param context the context to check
     * @return true if commands have been opted out
     */
    boolean hasNoCommands(Context context) {
        // Contexts never registered by startSession report false.
        synchronized (SessionTracker.class) {
            NoCommandsFlag value = contexts.get(context);
            return value != null && value.noCommands;
        }
    }

    /**
     * @return ID of the current GarroRel session, or of the last one if none is active.
     */
    static String getSessionId(Context context) {
        return instance == null ? lastSessionId : instance.sessionId;
    }

    static long getSessionLength(Context context) {
        return instance == null ? lastSessionEnd - lastSessionStart : instance.sessionEnd - instance.sessionStart;
    }

    /**
     * Starts the session for the provided context.
     *
     * @param context a non-null Android context.
     * @param apiKey the apiKey specified when SDK was started.
     * @return True if this call created the session.
     */
    static boolean startSession(Context context, String apiKey) {
        // A null key is allowed and falls back to the manifest or saved key. An empty key is
        // rejected.
        if (context == null) {
            throw new NullPointerException("Null context");
        }
        if (apiKey != null && apiKey.length() == 0) {
            throw new IllegalArgumentException("Invalid API Key");
        }
        synchronized (SessionTracker.class) {
            if (apiKey != null) {
                if (SessionTracker.apiKey != null && !SessionTracker.apiKey.equals(apiKey)) {
                    throw new IllegalArgumentException("Each call to onStart must use the same API key");
                }
                SessionTracker.apiKey = apiKey;
            }
        }

        // Called before the tracker is built, because the SessionTracker constructor needs the
        // analytics store.
        SdkState.initialize(context, apiKey);
        boolean firstSession = false;
        synchronized (SessionTracker.class) {
            if (instance == null) {
                firstSession = true;
                instance = new SessionTracker(context);
            }
            // Weak keys mean a collected Activity drops out without a matching stop.
            if (instance.contexts.containsKey(context)) {
                throw new IllegalArgumentException("Cannot call onStart multiple times with the same context, it is recommended to use the Activity or Service context");
            }
            
            // Register the context
            instance.contexts.put(context, new NoCommandsFlag(context));
        }
        return firstSession;
    }

    /**
     * Runs only if no context was registered in the meantime. A start within the delay cancels the
     * shutdown. The Shutdown event is queued before the flush that sends it.
     */
    private void finishSession() {
        synchronized (SessionTracker.class) {
            // A late finish of a tracker that has already ended leaves the current session alone.
            if (instance == this && contexts.isEmpty()) {
                // Notify instance shutdown if no more active contexts
                sessionEnd = SystemClock.elapsedRealtime();
                Map<String, Object> metaData = new HashMap<>();
                metaData.put("session_id", sessionId);
                metaData.put("session_length", (sessionEnd - sessionStart) / 1000.0);
                SdkState.getAnalyticsStore(appContext).sendEvent(new Event(EventType.Shutdown, null, metaData));
                SdkState.getAnalyticsStore(appContext).scheduleFlush();

                // Save session before shutting down
                lastSessionId = instance.sessionId;
                lastSessionStart = instance.sessionStart;
                lastSessionEnd = instance.sessionEnd;

                instance = null;
            }
        }
    }

    /**
     * Called by reflection, because isChangingConfigurations exists from API 11. Any failure
     * counts as not changing.
     */
    private static boolean isChangingConfigurations(Activity activity) {
        try {
            Method m = activity.getClass().getMethod("isChangingConfigurations");
            return (Boolean) m.invoke(activity);
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Stops (and discards) the session for the given context.
     *
     * @param context which context to stop recording.
     * @return False if the matching start wasn't found. Otherwise, true is returned.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    boolean stopSession(Context context) {
        // Returns true whenever the context had been registered, whether or not the session ends.
        if (context == null) {
            throw new NullPointerException("Null context");
        }
        synchronized (SessionTracker.class) {
            boolean lastContext = false;
            if (contexts.remove(context) == null) {
                Log.e("GarroRel", "Matching onStart was not found for provided context");
            } else {
                if (contexts.isEmpty()) {
                    if (context instanceof Activity) {
                        boolean changingConfigurations = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || isChangingConfigurations((Activity) context);
                        lastContext = changingConfigurations && !((Activity) context).isFinishing();
                    } else {
                        lastContext = true;
                    }
                    if (lastContext) {
                        // Wait for 500 milliseconds before finishing session, this will give time for another
                        // activity starting, for example after an orientation change
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finishSession();
                            }
                        }, 500);
                    } else {
                        // Activity is finishing, shut down now
                        finishSession();
                    }
                }
                lastContext = true;
            }
            return lastContext;
        }
    }
}
