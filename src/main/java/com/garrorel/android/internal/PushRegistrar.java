/*
 * Base for one push provider, keeping its state in the "com.garrorel.push" preferences under keys
 * prefixed with getName(), so several providers share one file. register resets the backoff and
 * hands off to the subclass's doRegister; when a token arrives, onRegistrationId passes it to
 * registerWithServer, which queues a RegisterPush event unless this token is already marked as on
 * the server. Only after that event's file is reported sent is the token marked on the server, for
 * one week. dispatchPushMessage routes received push intents to a local notification or an
 * in-package broadcast.
 */
package com.garrorel.android.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.garrorel.android.PushMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

abstract class PushRegistrar implements IntentHandler {
    static final Random random = new Random();
    /**
     * 3,600 seconds, that is 3,600,000 ms.
     */
    static final int oneHourMs = (int) TimeUnit.SECONDS.toMillis(3600);

    /**
     * Static, so it is true once per process: the first isOnServer check after start reads false
     * and forces one fresh report.
     */
    private static boolean firstLaunch = true;

    /**
     * Keyed by provider name, so each provider keeps only its latest listener alive.
     */
    private static final Map<String, EventStore.FileSentListener> sentListeners =
            new ConcurrentHashMap<String, EventStore.FileSentListener>();

    protected abstract boolean doRegister(Context context, Intent intent);

    private String prefixKey(String key) {
        return this.getName() + "." + key;
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public final boolean register(Context context, Intent intent) {
        resetBackoff(context);
        return doRegister(context, intent);
    }

    private void registerWithServer(final Context context, final String registrationId) {
        // A changed or null token resets the on-server state, so the new token gets reported.
        if (registrationId == null || !registrationId.equals(loadRegistrationId(context))) {
            clearRegistration(context);
        }
        if (!isOnServer(context)) {
            storeRegistrationId(context, registrationId);

            HashMap<String, Object> metadata = new HashMap<String, Object>();
            metadata.put("service", getName());
            // A null token is reported without the token key.
            if (registrationId != null) {
                metadata.put("token", registrationId);
            }
            metadata.put("package", context.getPackageName());
            final EventStore store = SdkState.getAnalyticsStore(context);
            store.queueEvent(
                    new Event(Event.EventType.RegisterPush, null, metadata),
                    new EventStore.CompletionListener() {
                        @Override
                        public void onComplete(final String fileId) {
                            // A null file id means nothing was queued, so the token stays unmarked
                            // and the next registration reports again.
                            if (fileId == null) {
                                return;
                            }
                            // The store holds its listeners weakly: this map keeps the latest one.
                            EventStore.FileSentListener listener = new EventStore.FileSentListener() {
                                @Override
                                public void onFileSent(String sentId) {
                                    // Other files sent by the store are ignored; only this event's
                                    // file marks the token as on the server.
                                    if (fileId.equals(sentId)) {
                                        markOnServer(context, true);
                                    }
                                }
                            };
                            sentListeners.put(getName(), listener);
                            store.addListener(listener);
                        }
                    });
            store.scheduleFlush();
        }
    }

    void onRegistrationId(Context context, String registrationId) {
        resetBackoff(context);
        Log.d("GarroRelPush", "Push registration: " +
                "service=" + getName() + "; " +
                "registrationId=" + registrationId);
        registerWithServer(context, registrationId);
    }

    void init(Context context) {
        resetBackoff(context);
    }

    void dispatchPushMessage(Context context, Intent intent) {
        // Intents without the "_ap" extra are left alone.
        if (intent.getStringExtra("_ap") != null) {
            PushMessage message = new PushMessage(intent);
            if ("fb".equals(message.id)) {
                PushIntentService.showNotification(context, message);
            } else {
                Intent i = new Intent("com.garrorel.android.push.intent.RECEIVE");
                i.putExtras(intent);
                // setPackage limits the RECEIVE broadcast to receivers in this application.
                i.setPackage(context.getPackageName());
                context.sendBroadcast(i);
            }
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.garrorel.push", Context.MODE_PRIVATE);
    }

    int getBackoffMs(Context context) {
        // 3000 ms when nothing is stored.
        return prefs(context).getInt(prefixKey("backoff_ms"), 3000);
    }

    @SuppressLint("CommitPrefEdits")
    void setBackoffMs(Context context, int backoffMs) {
        SharedPreferences.Editor editor = prefs(context).edit();
        // The default is kept as an absent key, so getBackoffMs reads 3000 either way; commit
        // writes synchronously.
        if (backoffMs == 3000) {
            editor.remove(prefixKey("backoff_ms"));
        } else {
            editor.putInt(prefixKey("backoff_ms"), backoffMs);
        }
        editor.commit();
    }

    void resetBackoff(Context context) {
        setBackoffMs(context, 3000);
    }

    @SuppressLint("CommitPrefEdits")
    private void storeRegistrationId(Context context, String registrationId) {
        SharedPreferences prefs = prefs(context);
        int appVersion = SdkState.getVersionCode(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Null and empty tokens both remove the id and its version together.
        if (registrationId == null || registrationId.isEmpty()) {
            editor.remove(prefixKey("registration_id"));
            editor.remove(prefixKey("app_version"));
        } else {
            editor.putString(prefixKey("registration_id"), registrationId);
            editor.putInt(prefixKey("app_version"), appVersion);
        }
        editor.commit();
    }

    private void clearRegistration(Context context) {
        storeOnServerState(context, false, 0);
        storeRegistrationId(context, null);
    }

    private String loadRegistrationId(Context context) {
        String registrationId = null;
        SharedPreferences prefs  = prefs(context);
        String fetchedId = prefs.getString(prefixKey("registration_id"), null);
        int storedVersion = prefs.getInt(prefixKey("app_version"), Integer.MIN_VALUE);
        int appVersion = SdkState.getVersionCode(context);
        // Integer.MIN_VALUE means no version was stored and is accepted; a different stored
        // version clears the registration, so an id saved under version code 12 reads null after
        // an update to 13.
        if (storedVersion == Integer.MIN_VALUE || storedVersion == appVersion) {
            registrationId = fetchedId;
        } else {
            clearRegistration(context);
        }
        return registrationId;
    }

    private void markOnServer(Context context, boolean stored) {
        // 604,800,000 ms.
        long oneWeek = 1000L * 60 * 60 * 24 * 7;
        storeOnServerState(context, stored, System.currentTimeMillis() + oneWeek);
    }

    @SuppressLint("CommitPrefEdits")
    private void storeOnServerState(Context context, boolean stored, long expiration) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (stored) {
            editor.putBoolean(prefixKey("on_server"), true);
        } else {
            editor.remove(prefixKey("on_server"));
        }
        // An expiration of 0 removes the key rather than storing it.
        if (expiration != 0) {
            editor.putLong(prefixKey("on_server_expiration"), expiration);
        } else {
            editor.remove(prefixKey("on_server_expiration"));
        }
        editor.commit();
    }

    /**
     * Check if the push notification token has been registered with the server.
     * Always reports false on the first check after launch.
     */
    private boolean isOnServer(Context context) {
        boolean onServer = false;
        if (PushRegistrar.firstLaunch) {
            PushRegistrar.firstLaunch = false;
        } else if (loadRegistrationId(context) != null) {
            SharedPreferences prefs  = prefs(context);
            onServer = prefs.getBoolean(prefixKey("on_server"), false);
            if (onServer) {
                // A missing expiry reads as -1, always in the past, so the flag then counts as
                // expired.
                long expiration = prefs.getLong(prefixKey("on_server_expiration"), -1);
                if (System.currentTimeMillis() > expiration) {
                    onServer = false;
                }
            }
        }
        return onServer;
    }
}
