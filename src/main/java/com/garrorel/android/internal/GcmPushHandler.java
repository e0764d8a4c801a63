/*
 * Registers the app with the C2DM/GCM service and routes the broadcasts that come back. doRegister
 * resets the backoff and sends a REGISTER intent that names the sender IDs. The reply arrives
 * through handle as a REGISTRATION broadcast, which passes a registration ID on, calls init, or
 * schedules a GCM_RETRY alarm with a growing backoff. That alarm returns through handle and
 * registers again with the stored sender IDs. RECEIVE broadcasts without a message type are
 * dispatched as push messages, and prepare checks the manifest up front, throwing
 * IllegalStateException with the entries needed.
 */
package com.garrorel.android.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.util.Log;

final class GcmPushHandler extends PushRegistrar {

    @Override
    public String getName() {
        return "gcm";
    }

    /**
     * Reports the handler as usable on every device; no check for the service is made here.
     */
    @Override
    public boolean isAvailable(Context context) {
        return true;
    }

    /**
     * Joins the IDs with commas in order, e.g. {"a","b","c"} gives "a,b,c", and a single ID comes
     * back unchanged. Throws IllegalArgumentException when the array is null or empty.
     */
    private static String joinSenderIds(String... senderIds) {
        if ((senderIds == null) || (senderIds.length == 0)) {
            throw new IllegalArgumentException("No senderIds");
        }
        StringBuilder buf = new StringBuilder(senderIds[0]);
        for (int i = 1; i < senderIds.length; ++i) {
            buf.append(',').append(senderIds[i]);
        }
        return buf.toString();
    }

    /**
     * Formatting is skipped unless the GarroRelPush tag is loggable at this level.
     */
    private static void logMessage(int level, String format, Object... values) {
        if (Log.isLoggable("GarroRelPush", level)) {
            Log.println(level, "GarroRelPush", String.format(format, values));
        }
    }

    /**
     * Builds the REGISTER intent for the GSF package, with an immutable broadcast PendingIntent in
     * the app extra and the joined ID list in the sender extra. Returns true only when
     * startService resolved a service; whether registration worked is known only later, from a
     * REGISTRATION broadcast.
     */
    private static boolean sendRegistration(Context context, String... senderIds) {
        String senders = joinSenderIds(senderIds);
        logMessage(Log.VERBOSE, "Registering app for senders %s", senders);

        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage("com.google.android.gsf");
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        intent.putExtra("sender", senders);

        return context.startService(intent) != null;
    }

    /**
     * Returns false without sending when the intent has no gcm_sender_ids array or an empty one.
     * Otherwise the backoff is reset first, so a fresh registration starts from the base delay
     * rather than one grown by earlier failures.
     */
    @Override
    public boolean doRegister(Context context, Intent intent) {
        String[] senderIds = intent.getStringArrayExtra("gcm_sender_ids");
        if ((senderIds != null) && (senderIds.length != 0)) {
            resetBackoff(context);
            return sendRegistration(context, senderIds);
        }
        return false;
    }

    /**
     * Checks the extras in a fixed order: a registration ID wins even if error or unregistered is
     * also set, then unregistered, then SERVICE_NOT_AVAILABLE. Any other error, or none, is logged
     * and dropped without a retry.
     */
    private void handleRegistrationResult(Context context, Intent intent) {
        String registrationId = intent.getStringExtra("registration_id");
        String error = intent.getStringExtra("error");
        String unregistered = intent.getStringExtra("unregistered");

        if (registrationId != null) {
            onRegistrationId(context, registrationId);
        } else if (unregistered != null) {
            init(context);
        } else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
            int backoff = getBackoffMs(context);
            // The delay lies between half and one and a half times the backoff; with a backoff of
            // 2000 ms it falls in 1000 to 2999 ms.
            int timeout = backoff / 2 + random.nextInt(backoff);
            Log.d("GarroRelPush", "Scheduling GCM registration retry in " + timeout);
            Intent retryIntent = new Intent("com.garrorel.android.intent.GCM_RETRY");
            retryIntent.setPackage(context.getPackageName());
            // Sent straight to the push service: only GSF may broadcast to the GCM receiver.
            retryIntent.setClassName(context, "com.garrorel.android.PushService");
            // Request code 0 with only FLAG_IMMUTABLE yields an equal PendingIntent each time, so a
            // new alarm replaces any pending retry rather than stacking.
            PendingIntent retry = PendingIntent.getService(context, 0, retryIntent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME counts from boot and does not wake the device, so a retry that
            // falls due while the device sleeps fires at the next wake.
            alarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + timeout, retry);
            // Doubles the backoff only while it is under one hour, so it can pass the hour once
            // and then stops growing; later SERVICE_NOT_AVAILABLE replies reuse that value.
            if (backoff < oneHourMs) {
                setBackoffMs(context, backoff * 2);
            }
        } else {
            Log.v("GarroRelPush", "Failed to register with GCM, not retrying; error=" + error);
        }
    }

    /**
     * Switches on the action, and actions other than the three below are ignored. Each branch gets
     * the application context rather than the caller's.
     */
    @Override
    public void handle(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        switch (intent.getAction()) {
            case "com.google.android.c2dm.intent.REGISTRATION":
                handleRegistrationResult(appContext, intent);
                break;

            case "com.google.android.c2dm.intent.RECEIVE":
                // A message_type extra marks a special GCM message rather than app data; any such
                // message is logged and not dispatched.
                String messageType = intent.getStringExtra("message_type");
                if (messageType != null) {
                    Log.i("GarroRelPush", "Ignoring unknown special message type " + messageType + "; intent=" + intent);
                } else {
                    dispatchPushMessage(appContext, intent);
                }
                break;

            case "com.garrorel.android.intent.GCM_RETRY":
                // Acts only when the retry intent names this app's own package, the package set
                // when the alarm was built. It then registers again with the sender IDs stored by
                // SdkState and leaves the backoff as it is.
                String pkg = intent.getPackage();
                if ((pkg != null) && pkg.equals(appContext.getPackageName())) {
                    String[] senderIds = SdkState.getSenderIds(appContext);
                    sendRegistration(appContext, senderIds);
                }
                break;
        }
    }

    /**
     * The C2D_MESSAGE check sits outside the second try, so its own message and advice reach the
     * caller unchanged. Every failure in the receiver checks is rethrown with the full receiver
     * snippet appended.
     */
    @Override
    public void prepare(Context context) {
        PackageManager pm = context.getPackageManager();
        String pkg = context.getPackageName();
        String permission = pkg + ".permission.C2D_MESSAGE";
        try {
            // Only the existence of the permission definition is tested; a missing one makes
            // getPermissionInfo throw NameNotFoundException.
            pm.getPermissionInfo(permission, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Package does not have permission " + permission + " required by GCM.\n"
                    + "You can fix this by adding the following to your AndroidManifest.xml file:\n"
                    + "<permission android:name=\"" + permission + "\" android:protectionLevel=\"signature\" />\n"
                    + "<uses-permission android:name=\"" + permission + "\" />");
        }
        try {
            // Search for the SDK's receiver in our package and verify it is
            // protected by the GCM send permission.
            PackageInfo pi;
            try {
                pi = pm.getPackageInfo(pkg, PackageManager.GET_RECEIVERS);
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException("Could not get receivers for package " + pkg);
            }
            ActivityInfo receivers[] = pi.receivers;
            if ((receivers == null) || (receivers.length == 0)) {
                throw new IllegalStateException("No receiver for package " + pkg);
            }
            ActivityInfo info = null;
            // Matches the receiver by exact class name, and the first match is used.
            for (ActivityInfo r : receivers) {
                if (r.name.equals("com.garrorel.android.GCMBroadcastReceiver")) {
                    info = r;
                    break;
                }
            }
            if (info == null) {
                throw new IllegalStateException("Could not find receiver: com.garrorel.android.GCMBroadcastReceiver");
            }
            if (!"com.google.android.c2dm.permission.SEND".equals(info.permission)) {
                throw new IllegalStateException("com.garrorel.android.GCMBroadcastReceiver requires "
                        + "permission com.google.android.c2dm.permission.SEND");
            }
            // We have found our receiver. It remains to check whether it has
            // registration and receive intent filters.
            verifyReceiverFilter(context, info, "com.google.android.c2dm.intent.REGISTRATION");
            // Both actions must resolve to this receiver; the order of the two checks only decides
            // which missing filter gets reported.
            verifyReceiverFilter(context, info, "com.google.android.c2dm.intent.RECEIVE");
        } catch (IllegalStateException e) {
            throw new IllegalStateException(e.getMessage() + "\n"
                    + "You can fix this by adding or updating the following in your AndroidManifest.xml file:\n"
                    + "<receiver\n" + "      android:name=\"com.garrorel.android.GCMBroadcastReceiver\"\n"
                    + "      android:permission=\"com.google.android.c2dm.permission.SEND\">\n"
                    + "      <intent-filter>\n"
                    + "          <action android:name=\"com.google.android.c2dm.intent.RECEIVE\" />\n"
                    + "          <action android:name=\"com.google.android.c2dm.intent.REGISTRATION\" />\n"
                    + "          <category android:name=\"" + pkg + "\" />\n" + "      </intent-filter>\n"
                    + "</receiver>");
        }
    }

    /**
     * Resolves the action as a broadcast limited to this package, carrying the package name as
     * category just as the suggested manifest filter does. It passes only if the resolved
     * receivers include the one found in prepare, and otherwise throws IllegalStateException,
     * which prepare wraps with manifest advice.
     */
    private static void verifyReceiverFilter(Context context, ActivityInfo info, String action) {
        PackageManager pm = context.getPackageManager();
        String pkg = context.getPackageName();
        Intent intent = new Intent(action);
        intent.setPackage(pkg);
        intent.addCategory(pkg);
        boolean found = false;
        for (ResolveInfo r : pm.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS)) {
            if (r.activityInfo.name.equals(info.name)) {
                found = true;
                break;
            }
        }
        if (!found) {
            throw new IllegalStateException("Receiver " + info.name + " is missing " + action
                    + " action intent filter");
        }
    }

}
