/*
 * Runs push work on an IntentService worker thread, which handles queued intents one at a time.
 * onCreate instantiates each listed provider class and keeps those reporting themselves available;
 * every incoming intent is first passed to each kept provider, and then its action picks
 * registration, opening customer support, or a change to a static count of open support screens.
 * While that count is above zero, showNotification records the message but posts nothing.
 * startRegister, sendCsOpen and sendCsClose start PushService with these actions, and the wake
 * lock startRegister takes is released by onHandleIntent once the intent is done.
 */
package com.garrorel.android.internal;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.util.Log;

import com.garrorel.android.GarroRelActivity;
import com.garrorel.android.PushMessage;
import com.garrorel.android.PushService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class PushIntentService extends IntentService {
    /**
     * Changed only by CS_OPEN and CS_CLOSE intents; clamped at zero on close.
     */
    private static int openSupportScreens = 0;

    /**
     * Request codes for notification PendingIntents; each build takes the next value.
     */
    private static final AtomicInteger notificationIds = new AtomicInteger();
    private static final List<Class<? extends IntentHandler>> PROVIDER_CLASSES =
            Arrays.asList(GcmPushHandler.class, AdmMessenger.class);

    /**
     * Per service instance, filled in onCreate with the providers whose isAvailable returned true.
     */
    private final List<IntentHandler> providers = new ArrayList<IntentHandler>();

    public PushIntentService() {
        super("GarroRelPushService");
    }

    static void startRegister(Context context, String[] senderIds) {
        Intent si = new Intent("com.garrorel.android.push.intent.START_REGISTER");
        si.putExtra("gcm_sender_ids", senderIds);
        si.setClassName(context, PushService.class.getName());
        List<ResolveInfo> services =
                context.getPackageManager().queryIntentServices(si, 0);
        // When nothing resolves the intent, no lock is taken, nothing starts and no error is
        // thrown.
        if (services != null && !services.isEmpty()) {
            WakeLockManager.acquireWakeLock(context, si, false);
            // A null from startService means the service could not be found, so the lock taken
            // just before is given back; the exception is raised only when GCM sender ids were
            // passed, otherwise registration is quietly skipped.
            if (context.startService(si) == null) {
                WakeLockManager.releaseWakeLock(si);
                if (senderIds != null && senderIds.length > 0) {
                    throw new IllegalStateException("Application defined GCM Sender Ids, " +
                            "but is missing the GarroRel push service.\n" +
                            "You can fix this by adding the following to your AndroidManifest.xml file:\n" +
                            "<service android:name=\"com.garrorel.android.PushService\" " +
                            "android:label=\"GarroRel Push Service\"/>");
                }
            }
        }
    }

    /**
     * Reads an icon resource id from the metadata of PushService's manifest entry, falling back to
     * the application icon when the entry or key is missing.
     */
    private static int getNotificationIcon(Context context) {
        try {
            ServiceInfo info = context.getPackageManager().getServiceInfo(
                    new ComponentName(context, PushService.class),
                    PackageManager.GET_META_DATA);
            // Without metadata, or without the key in it, the default icon is used.
            if (info.metaData != null) {
                return info.metaData.getInt(
                        "com.garrorel.android.push.icon", AccountSource.getAppIcon(context));
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return AccountSource.getAppIcon(context);
    }

    private static Notification buildNotification(Context context, PushMessage pushMessage) {
        NotificationCompat.NotificationBuilder builder =
                new NotificationCompat.NotificationBuilder(context);
        CharSequence contentTitle = pushMessage.contentTitle == null
                ? AccountSource.getAppLabel(context)
                : pushMessage.contentTitle;
        CharSequence contentText = pushMessage.contentText;
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setTicker(contentTitle + ": " + contentText);
        builder.setIcon(getNotificationIcon(context));
        Intent intent = new Intent("com.garrorel.android.push.intent.FEEDBACK_OPEN");
        intent.setClass(context, PushService.class);
        // The push message's extras ride along on the FEEDBACK_OPEN intent that a tap delivers to
        // PushService.
        intent.putExtras(pushMessage.intent);
        // PendingIntents match on request code and intent but not on extras, so a fresh request
        // code keeps FLAG_UPDATE_CURRENT from overwriting the extras of an earlier notification
        // still showing.
        builder.setContentIntent(PendingIntent.getService(context,
                notificationIds.incrementAndGet(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        builder.setDefaults(Notification.DEFAULT_ALL);
        // "default" keeps all defaults including sound; any other value drops the default sound
        // and, if non-null, is parsed as a sound URI, so a null sound gives a silent notification.
        if (!"default".equals(pushMessage.sound)) {
            builder.setDefaults(Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND);
            if (pushMessage.sound != null) {
                builder.setSound(Uri.parse(pushMessage.sound));
            }
        }
        builder.setPriority(pushMessage.priority);
        // The expanded text style is only set when there is text to expand.
        if (contentText != null) {
            builder.setStyle(new NotificationCompat.BigTextStyle()
                    .setBigText(contentText));
        }
        builder.setAutoCancel(true);
        return builder.build();
    }

    static void showNotification(Context context, PushMessage message) {
        // The message is recorded and a flush scheduled even when the notification is suppressed
        // below.
        SdkState.getFeedbackManager(context).addPushMessage(message);
        SdkState.getCommandHandler(context).scheduleFlush();
        if (openSupportScreens <= 0) {
            Notification notification = buildNotification(context, message);
            if (notification != null) {
                // Current time truncated to an int, under the fixed tag "ap_fb"; two notifications
                // in the same millisecond would share an id.
                int notificationId = (int) System.currentTimeMillis();
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(
                                Context.NOTIFICATION_SERVICE);
                try {
                    notificationManager.notify(
                            "ap_fb",
                            notificationId,
                            notification);
                } catch (SecurityException e) {
                    // Retries once without the vibrate default, the part that needs the VIBRATE
                    // permission checked in initProviders; a second SecurityException propagates.
                    notification.defaults &= ~Notification.DEFAULT_VIBRATE;
                    notificationManager.notify(
                            "ap_fb",
                            notificationId,
                            notification);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        for (Class<? extends IntentHandler> providerClass : PROVIDER_CLASSES) {
            try {
                // newInstance needs an accessible no-argument constructor; a class that cannot be
                // created, or whose isAvailable throws, is logged and skipped.
                IntentHandler provider = providerClass.newInstance();
                if (provider.isAvailable(this)) {
                    providers.add(provider);
                }
            } catch (Exception e) {
                Log.d("GarroRelPush", "Failed to load push provider class: " + providerClass.toString(), e);
            }
        }
    }

    private void initProviders() {
        // A missing VIBRATE permission is only logged; showNotification copes with it by dropping
        // vibration.
        if (this.getPackageManager().checkPermission(android.Manifest.permission.VIBRATE,
                this.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            Log.e("GarroRelPush", "Package does not have permission " +
                android.Manifest.permission.VIBRATE + " required by push." +
                "\nYou can fix this by adding the following to your AndroidManifest.xml file:" +
                "\n<uses-permission android:name=\"" + android.Manifest.permission.VIBRATE + "\" />");
        }
        WakeLockManager.checkWakeLockPermission(this);
        for (IntentHandler provider : providers) {
            provider.prepare(this);
        }
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        try {
            Context context = this.getApplicationContext();
            String action = intent.getAction();
            // Every intent reaches each provider's handle before the action switch, whatever its
            // action; an exception here skips the switch but still releases the wake lock.
            for (IntentHandler provider : providers) {
                provider.handle(this, intent);
            }
            switch (action) {
                case "com.garrorel.android.push.intent.START_REGISTER":
                    initProviders();
                    for (IntentHandler provider : providers) {
                        // Each provider registers in its own try, so one failing provider does not
                        // stop the rest.
                        try {
                            provider.register(this, intent);
                        } catch (Exception e) {
                            Log.d("GarroRelPush", "Exception registering with push provider: " + provider.getClass().toString(), e);
                        }
                    }
                    break;
                case "com.garrorel.android.push.intent.FEEDBACK_OPEN":
                    GarroRelActivity.startCustomerSupportActivity(context, null);
                    break;
                case "com.garrorel.android.push.intent.CS_OPEN":
                    ++openSupportScreens;
                    break;
                case "com.garrorel.android.push.intent.CS_CLOSE":
                    --openSupportScreens;
                    // Clamping keeps an unmatched close from hiding a later open: close, close,
                    // open yields 1 and suppresses notifications, where an unclamped count would
                    // reach -1 and keep showing them.
                    if (openSupportScreens < 0) {
                        openSupportScreens = 0;
                    }
                    break;
            }
        } finally {
            // Runs even when handling throws, so the lock WakeLockManager tied to this intent is
            // not held past it.
            WakeLockManager.releaseWakeLock(intent);
        }
    }

    static void sendCsOpen(Context context) {
        Intent open = new Intent("com.garrorel.android.push.intent.CS_OPEN");
        open.setClass(context, PushService.class);
        context.startService(open);
    }

    static void sendCsClose(Context context) {
        Intent close = new Intent("com.garrorel.android.push.intent.CS_CLOSE");
        close.setClass(context, PushService.class);
        context.startService(close);
    }

    /**
     * Report that a push notification has been opened within the current application.
     *
     * @param context The application whose push notification was opened.
     * @param pushId  The ID attached to the opened push notification.
     */
    public static void reportPushOpened(Context context, String pushId) {
        // A null id sends no event.
        if (pushId != null) {
            SdkState.getAnalyticsStore(context).sendEvent(new Event(
                    Event.EventType.OpenedPush, null,
                    Collections.singletonMap("id", pushId)));
        }
    }

    /**
     * Report that a push notification has been dismissed without being opened.
     *
     * @param context The application whose push notification was dismissed.
     * @param pushId  The ID attached to the dismissed push notification.
     */
    public static void reportPushDismissed(Context context, String pushId) {
        if (pushId != null) {
            SdkState.getAnalyticsStore(context).sendEvent(new Event(
                    Event.EventType.DismissedPush, null,
                    Collections.singletonMap("id", pushId)));
        }
    }
}
