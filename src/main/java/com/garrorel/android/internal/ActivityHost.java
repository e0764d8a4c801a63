/*
 * Launches GarroRelActivity for an interstitial or customer support screen, and the base activity
 * keeps a two-way Messenger link with whoever asked for the screen. onCreate sends what 1 with a
 * reply Messenger, and MessageCallback finishes the activity when a what 2 arrives; the activity
 * itself sends what 4 with a URL and what 3 with no data. Pausing without finishing posts the what
 * 3 send on a 3000 ms delay keyed by the launch id, and a new instance created for the same id
 * cancels it. The static map and handler behind those delays are shared by all instances and
 * guarded by the synchronized static methods.
 */
package com.garrorel.android.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.garrorel.android.GarroRelActivity;

import java.util.HashMap;
import java.util.UUID;

/**
 * Base functionality for the interstitial and customer support activities
 */
abstract class ActivityHost extends Activity {

    /**
     * Posted delay runnables by launch id; null whenever nothing is pending, together with
     * handler.
     */
    private static HashMap<Object, Runnable> pendingDismissals;
    private static Handler handler;

    /**
     * Caller's Messenger from the launch intent; null until onCreate finds one and again after
     * disconnect, which turns every send into a no-op.
     */
    private Messenger messenger;

    static Intent createActivityIntent(Context context) {
        Intent intent = new Intent(context, GarroRelActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        // Starting an activity from a non-Activity context requires NEW_TASK; an Activity caller
        // keeps its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    static void showInterstitial(Context context,
                                 String baseUrl,
                                 String html,
                                 Bundle opts,
                                 Messenger resultMessenger) {
        Intent intent = ActivityHost.createActivityIntent(context);
        intent.putExtra("com.garrorel.android.PresentType", "interstitial");
        // A fresh random id per launch keys the pending dismissal, so onCreate and disconnect
        // cancel only this screen's delayed send.
        intent.putExtra("com.garrorel.android.id", UUID.randomUUID().toString());
        intent.putExtra("com.garrorel.android.BaseUrl", baseUrl);
        intent.putExtra("com.garrorel.android.HtmlContent", html);
        intent.putExtra("com.garrorel.android.Messenger", resultMessenger);
        intent.putExtra("com.garrorel.android.InterstitialOpts", opts);
        context.startActivity(intent);
    }

    static Intent createCustomerSupportIntent(Context context, CharSequence contentTitle) {
        Intent i = new Intent(context, GarroRelActivity.class);
        i.putExtra("com.garrorel.android.PresentType", "customerSupport");
        // With a null title the extra is left out entirely.
        if (contentTitle != null) {
            i.putExtra("header_message", contentTitle);
        }
        if (!(context instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return i;
    }

    void sendOpenUrl(String url) {
        // Any failure of the send, including a remote end that has died, is swallowed and the URL
        // is simply not delivered.
        try {
            if (messenger != null) {
                Message m = Message.obtain();
                m.what = 4;
                Bundle data = m.getData();
                data.putString("url", url);
                messenger.send(m);
            }
        } catch (Throwable t) {
        }
    }

    private void sendDismiss() {
        try {
            if (messenger != null) {
                Message m = Message.obtain();
                m.what = 3;
                messenger.send(m);
            }
        } catch (Throwable t) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent i = getIntent();
            if (i != null) {
                String id = i.getStringExtra("com.garrorel.android.id");
                // Cancels a delayed send posted by an earlier instance with the same launch id,
                // such as one paused and destroyed during a configuration change.
                if (id != null) {
                    cancelPendingDismiss(id);
                }
                messenger = i.getParcelableExtra("com.garrorel.android.Messenger");
                if (messenger != null) {
                    Message m = Message.obtain();
                    m.what = 1;
                    // Replies are handled on this thread's looper by MessageCallback.
                    m.replyTo = new Messenger(new Handler(new MessageCallback()));
                    messenger.send(m);
                }
            }
        } catch (Exception e) {
            Log.w("GarroRel", "Error starting GarroRelActivity", e);
            // A failure while connecting closes the screen instead of showing it without a link.
            finish();
        }
    }

    void disconnect() {
        // Only a launch that carried an id sends what 3 here; the Messenger is dropped either way.
        Intent i = getIntent();
        if (i != null) {
            String id = i.getStringExtra("com.garrorel.android.id");
            if (id != null) {
                cancelPendingDismiss(id);
                sendDismiss();
            }
        }
        messenger = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // isChangingConfigurations is looked up by reflection; during a configuration change
            // the link is kept for the recreated instance, and if the lookup or call throws,
            // nothing is sent.
            if (!((Boolean)this.getClass()
                    .getMethod("isChangingConfigurations")
                    .invoke(this))) {
                disconnect();
            }
        } catch (Throwable t) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A finishing screen sends at once; otherwise the send waits 3000 ms so a new instance for
        // the same id can cancel it first.
        if (isFinishing()) {
            sendDismiss();
        } else {
            final String id = getIntent().getStringExtra("com.garrorel.android.id");
            if (id != null) {
                scheduleDismiss(this, id, new Runnable() {
                    @Override
                    public void run() {
                        sendDismiss();
                    }
                });
            }
        }
    }

    static synchronized void cancelPendingDismiss(Object id) {
        if (handler != null && pendingDismissals != null) {
            Runnable removed = pendingDismissals.remove(id);
            if (removed != null) {
                handler.removeCallbacks(removed);
            }
            // When the last entry goes, both map and handler are dropped; scheduleDismiss
            // recreates them on the main looper.
            if (pendingDismissals.size() == 0) {
                pendingDismissals = null;
                handler = null;
            }
        }
    }

    static synchronized void scheduleDismiss(Context context, final Object id, final Runnable dismiss) {
        if (id != null) {
            if (handler == null) {
                handler = new Handler(context.getMainLooper());
            }
            if (pendingDismissals == null) {
                pendingDismissals = new HashMap<Object, Runnable>();
            }
            // The wrapper removes its own entry before running the send, so a fired dismissal also
            // frees the shared state when it was the last one.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    cancelPendingDismiss(id);
                    dismiss.run();
                }
            };
            pendingDismissals.put(id, runnable);
            handler.postDelayed(runnable, 3000);
        }
    }

    private class MessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            boolean handled = false;
            switch (msg.what) {
                case 2:
                    finish();
                    handled = true;
                    break;
            }
            // Codes other than 2 return false so Handler falls back to its own handleMessage.
            return handled;
        }
    }
}
