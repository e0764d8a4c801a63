/*
 * Handles three broadcast actions for push messages. On receive it builds and posts a status-bar
 * notification; on open or dismiss it reports the event for the push id and then runs an
 * overridable hook. The notification carries two pending broadcasts, OPEN and DISMISS, each
 * copying the original push extras and limited to this app's package, so a tap or a dismissal
 * comes back through onReceive. Subclasses customise the icon, notification, display, opening and
 * dismissal through protected methods, while onReceive itself is final.
 */
package com.garrorel.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.garrorel.android.internal.AccountSource;
import com.garrorel.android.internal.NotificationCompat;
import com.garrorel.android.internal.PushIntentService;

import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Extend this class to receive push commands. It handles the {@link #ACTION_RECEIVE},
 * open and {@link #ACTION_DISMISS} actions.
 */
public class PushBroadcastReceiver extends BroadcastReceiver {
    /**
     * Action string to receive a push message.
     */
    public static final String ACTION_RECEIVE = "com.garrorel.android.push.intent.RECEIVE";

    /**
     * Action string to listen for push notification deletion.
     */
    public static final String ACTION_DISMISS = "com.garrorel.android.push.intent.DISMISS";

    /**
     * Shared across all notifications, and each notification takes two codes. Distinct request
     * codes keep FLAG_UPDATE_CURRENT from overwriting the extras of earlier notifications' pending
     * intents.
     */
    private static final AtomicInteger requestCodes = new AtomicInteger();

    /**
     * Override to provide a custom small icon to use for the push notification in the status bar.
     * Default implementation reads the <code>com.garrorel.android.push.icon</code> meta data of this
     * receiver and otherwise falls back to the application's default icon.
     * @param context current context
     * @param push received {@link PushMessage push message}
     * @return a resource id of the icon to use
     */
    protected int getNotificationIcon(Context context, PushMessage push) {
        try {
            PackageManager pm = context.getPackageManager();
            // Looks up the manifest entry of the concrete subclass. When the meta-data exists but
            // lacks the icon key, the app icon is returned as the default value.
            Bundle metaData = pm.getReceiverInfo(new ComponentName(context, getClass()), PackageManager.GET_META_DATA).metaData;
            if (metaData != null)
                return metaData.getInt("com.garrorel.android.push.icon", AccountSource.getAppIcon(context));
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Also reached when the receiver entry is not found, since NameNotFoundException is
        // swallowed.
        return AccountSource.getAppIcon(context);
    }

    private Notification buildNotification(Context context, PushMessage pushMessage) {
        NotificationCompat.NotificationBuilder builder = new NotificationCompat.NotificationBuilder(context);
        CharSequence title = pushMessage.contentTitle;
        CharSequence text = pushMessage.contentText;
        // A missing title falls back to the app label. The text may stay null, in which case the
        // ticker reads "<title>: null".
        if (title == null)
            title = AccountSource.getAppLabel(context);

        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setTicker(title + ": " + text);
        builder.setIcon(getNotificationIcon(context, pushMessage));

        String packageName = context.getPackageName();
        Intent openIntent = new Intent("com.garrorel.android.push.intent.OPEN");
        // Copies every extra of the received intent, including the "_ap" payload. Without it, the
        // OPEN and DISMISS broadcasts could not be rebuilt into a PushMessage in onReceive.
        openIntent.putExtras(pushMessage.intent);
        openIntent.setPackage(packageName);
        PendingIntent openPendingIntent = PendingIntent.getBroadcast(context, requestCodes.incrementAndGet(),
                openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(openPendingIntent);

        Intent dismissIntent = new Intent(PushBroadcastReceiver.ACTION_DISMISS);
        dismissIntent.putExtras(pushMessage.intent);
        dismissIntent.setPackage(packageName);
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, requestCodes.incrementAndGet(),
                dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setDeleteIntent(dismissPendingIntent);

        builder.setDefaults(Notification.DEFAULT_ALL);

        // A sound of "default" keeps all defaults. Any other value, including null, drops the
        // default sound, and only a non-null value is then parsed as a sound Uri. Example: a null
        // sound gives lights and vibration but no sound.
        if (!"default".equals(pushMessage.sound)) {
            builder.setDefaults(Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND);
            if (pushMessage.sound != null)
                builder.setSound(Uri.parse(pushMessage.sound));
        }
        builder.setPriority(pushMessage.priority);

        // The expanded big-text style is used only when there is text to show.
        if (text != null)
            builder.setStyle(new NotificationCompat.BigTextStyle().setBigText(text));

        builder.setAutoCancel(true);

        return builder.build();
    }

    /**
     * Override to provide a custom push notification builder. Default implementation uses
     * a notification builder class to build the notification.
     * @param context current context
     * @param push received {@link PushMessage push message}
     * @return push notification
     */
    protected Notification createNotification(Context context, PushMessage push) {
        return buildNotification(context, push);
    }

    /**
     * Override to do something with the received push message notification. The default
     * implementation creates a notification using the {@link #createNotification(Context, PushMessage)}
     * method and shows it in the status bar.
     * @param context current context
     * @param push received {@link PushMessage push message}
     */
    protected void showNotification(Context context, PushMessage push) {
        Log.i("GarroRelPush", "onPushReceive: " + push.intent);

        // An override that returns null suppresses the notification entirely.
        final Notification n = createNotification(context, push);
        if (n != null) {
            // The int cast keeps the low 32 bits of the millisecond clock; together with the tag
            // "ap", this id identifies the posted notification.
            int id = (int)System.currentTimeMillis();
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // If posting throws SecurityException, the vibrate default is cleared and the post is
            // retried once. A second SecurityException propagates.
            try {
                nm.notify("ap", id, n);
            } catch (SecurityException e) {
                n.defaults &= ~Notification.DEFAULT_VIBRATE;
                nm.notify("ap", id, n);
            }
        }
    }

    /**
     * Override to do something when the user chooses to open a push notification.
     * Default implementation launches an intent specified by push message {@link PushMessage#uri uri}
     * if set. Otherwise it launches the main activity for the application.
     * @param context current context
     * @param push push message that user chose to open.
     */
    protected void openNotification(Context context, PushMessage push) {
        Log.i("GarroRelPush", "onNotificationOpen: " + push.intent);

        Intent intent = null;
        // A uri in the push is parsed as an intent URI. A parse failure, or a rejection by
        // restrictOpenIntent, falls back to the app's launch intent.
        if (push.uri != null) {
            try {
                intent = restrictOpenIntent(context, Intent.parseUri(push.uri, 0));
            } catch (URISyntaxException e) {
                Log.e("GarroRelPush", "Error parsing push open uri", e);
            }
        }

        if (intent == null) {
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            intent = packageManager.getLaunchIntentForPackage(packageName);

            if (intent == null) {
                Log.w("GarroRelPush", "Unable to find an intent to launch push message");
                return;
            }
            // Only the fallback launch intent receives the push extras; an intent built from the
            // uri keeps just its own extras.
            intent.putExtras(push.intent);
        }

        // NEW_TASK is needed because a receiver's context is not an activity, and startActivity
        // from such a context requires it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Clears any selector and strips the URI read and write grant flags from the parsed intent. It
     * then rejects the intent if it resolves to an activity that is not exported. An intent that
     * resolves to nothing is returned unchanged.
     */
    private static Intent restrictOpenIntent(Context context, Intent intent) {
        if (intent == null)
            return null;
        intent.setSelector(null);
        intent.setFlags(intent.getFlags()
                & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        if (info != null && info.activityInfo != null && !info.activityInfo.exported) {
            Log.w("GarroRelPush", "Push open uri targets a non-exported activity");
            return null;
        }
        return intent;
    }

    /**
     * Override to do something when the user dismisses a push notification.
     * @param context current context
     * @param push dismissed push message
     */
    protected void onNotificationDismissed(Context context, PushMessage push) {
    }

    private void reportOpened(Context context, PushMessage push) {
        PushIntentService.reportPushOpened(context, push.id);
    }

    private void reportDismissed(Context context, PushMessage push) {
        PushIntentService.reportPushDismissed(context, push.id);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The PushMessage is built before the action is checked, so any intent without an "_ap"
        // extra throws IllegalArgumentException here, whatever its action.
        PushMessage push = new PushMessage(intent);
        switch (action) {
            case ACTION_RECEIVE:
                showNotification(context, push);
                break;
            case "com.garrorel.android.push.intent.OPEN":
                // Reporting runs before the hook, so an open is reported even when no activity can
                // be launched.
                reportOpened(context, push);
                openNotification(context, push);
                break;
            case ACTION_DISMISS:
                // Dismissals are reported before the subclass hook, which does nothing by default.
                reportDismissed(context, push);
                onNotificationDismissed(context, push);
                break;
        }
    }
}
