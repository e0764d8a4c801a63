/*
 * Registers the app with Amazon Device Messaging and routes the broadcasts that come back.
 * doRegister asks one shared, lazily created AdmClient for an existing registration id, and starts
 * registration if there is none. The result arrives later as a REGISTRATION intent, which handle
 * passes to handleRegistrationIntent. A SERVICE_NOT_AVAILABLE error schedules an ADM_RETRY alarm
 * with jittered, doubling backoff, and that retry intent comes back through handle to start
 * registration again. prepare checks the manifest's permissions and receiver filters, throwing
 * IllegalStateException with the manifest lines to add.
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

import java.util.List;

final class AdmMessenger extends PushRegistrar {
    /**
     * Shared by every instance and guarded by the synchronized getClient; it is built from the
     * Context of the first call.
     */
    private static AdmClient client;

    @Override
    public String getName() {
        return "adm";
    }

    /**
     * Synchronized so that two threads cannot each create a client; calls after the first ignore
     * their ctxt argument.
     */
    private static synchronized AdmClient getClient(Context ctxt) {
        if (client == null) {
            client = new AdmClient(ctxt);
        }
        return client;
    }

    @Override
    public boolean isAvailable(Context ctxt) {
        AdmClient adm = getClient(ctxt);

        return adm != null && adm.isSupported();
    }

    @Override
    public boolean doRegister(Context ctxt, Intent i) {
        boolean succeeded = false;

        AdmClient adm = getClient(ctxt);
        // Returns true whenever ADM is supported, so true means an id was delivered or a
        // registration was started, not that registration finished.
        if (adm != null && adm.isSupported()) {
            String registrationId = adm.getRegistrationId();

            // With no stored id a fresh registration starts, and the id arrives later in a
            // REGISTRATION broadcast.
            if (registrationId == null) {
                adm.startRegister();
            }
            else {
                onRegistrationId(ctxt, registrationId);
            }

            succeeded = true;
        }

        return succeeded;
    }

    /**
     * Extras are checked in priority order: an id wins over the unregistered flag, which wins over
     * an error, and an intent with none of them does nothing.
     */
    private void handleRegistrationIntent(Context ctxt, Intent i) {
        String registrationId = i.getStringExtra("registration_id");
        String error = i.getStringExtra("error");
        String errorDescription = i.getStringExtra("error_description");
        String unregistered = i.getStringExtra("unregistered");

        if (registrationId != null) {
            onRegistrationId(ctxt, registrationId);
        }
        else if (unregistered != null) {
            init(ctxt);
        }
        else if (error != null) {
            if ("SERVICE_NOT_AVAILABLE".equals(error)) {
                int backoff = getBackoffMs(ctxt);
                // Picks a delay in [backoff/2, backoff*3/2); for example, a backoff of 4000 ms
                // gives 2000 plus 0..3999, so 2000 to 5999 ms. nextInt throws unless backoff is
                // positive.
                int backoffWithJitter = backoff / 2 + random.nextInt(backoff);

                Log.d("GarroRelPush", "Scheduling "+getName()+" registration retry in "+backoffWithJitter);

                Intent retryIntent = new Intent("com.garrorel.android.intent.ADM_RETRY");
                // Package and class make the intent explicit to PushService, and handle checks
                // this package before acting on a retry.
                retryIntent.setPackage(ctxt.getPackageName());
                retryIntent.setClassName(ctxt, "com.garrorel.android.PushService");
                // Request code 0 with only FLAG_IMMUTABLE reuses an equal existing PendingIntent.
                // AlarmManager.set then replaces any earlier retry alarm instead of stacking a
                // second one.
                PendingIntent retryPendingIntent = PendingIntent.getService(ctxt, 0, retryIntent, PendingIntent.FLAG_IMMUTABLE);

                AlarmManager mgr = (AlarmManager)ctxt.getSystemService(Context.ALARM_SERVICE);
                // ELAPSED_REALTIME does not wake a sleeping device, so the retry may run only at
                // the next wake.
                mgr.set(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime()+backoffWithJitter,
                        retryPendingIntent);

                // Doubling stops once backoff reaches an hour; 40 minutes becomes 80 minutes,
                // which is then kept for later retries.
                if (backoff < oneHourMs) {
                    setBackoffMs(ctxt, backoff*2);
                }

            }
            else {
                // The description is appended only when ADM supplied one.
                String errorDetails = "";
                if (errorDescription != null) {
                    errorDetails = "; description="+errorDescription;
                }

                Log.w("GarroRelPush", "Failed to register with "+getName()+"; error="+error+errorDetails);
            }
        }
    }

    @Override
    public void handle(Context ctxt, Intent i) {
        // Everything downstream receives the application context rather than the caller's
        // component context.
        Context appCtxt = ctxt.getApplicationContext();
        String action = i.getAction();

        // A null action makes the string switch throw NullPointerException; actions that match no
        // case are ignored.
        switch (action) {
            case "com.amazon.device.messaging.intent.REGISTRATION":
                handleRegistrationIntent(appCtxt, i);
                break;
            case "com.amazon.device.messaging.intent.RECEIVE":
                dispatchPushMessage(appCtxt, i);
                break;
            case "com.garrorel.android.intent.ADM_RETRY": {
                /*
                 * Scheduled retry after a transient registration error.  Retry
                 * registration now.
                 */

                String pkg = i.getPackage();
                // A retry goes ahead only when the intent names this app's own package, as the
                // scheduled retry intent does.
                if (pkg != null && pkg.equals(appCtxt.getPackageName())) {
                    getClient(appCtxt).startRegister();
                }
            }
            break;
        }
    }

    /**
     * Searches only this app's manifest receivers by exact class name, returning null when the
     * package lookup fails, when there are no receivers, or when none matches.
     */
    private ActivityInfo findReceiver(Context ctxt) {
        PackageManager pkgMgr = ctxt.getPackageManager();
        String pkgName = ctxt.getPackageName();

        PackageInfo pkgInfo;
        try {
            pkgInfo = pkgMgr.getPackageInfo(pkgName, PackageManager.GET_RECEIVERS);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        if (pkgInfo.receivers == null || pkgInfo.receivers.length == 0) {
            return null;
        }

        for (ActivityInfo aInfo : pkgInfo.receivers) {
            if (aInfo.name.equals("com.garrorel.android.ADMBroadcastReceiver")) {
                return aInfo;
            }
        }

        return null;
    }

    @Override
    public void prepare(Context ctxt) {
        ActivityInfo aInfo = findReceiver(ctxt);

        // When no ADMBroadcastReceiver is declared, prepare skips every check and returns
        // normally.
        if (aInfo != null) {
            PackageManager pkgMgr = ctxt.getPackageManager();
            String pkgName = ctxt.getPackageName();

            // The permission name is derived from the package; for example, com.example.app needs
            // com.example.app.permission.RECEIVE_ADM_MESSAGE.
            String requiredPerm = pkgName+".permission.RECEIVE_ADM_MESSAGE";
            try {
                // Only checks that the permission is defined; the error message shows how to both
                // define and request it.
                pkgMgr.getPermissionInfo(requiredPerm, PackageManager.GET_PERMISSIONS);
            }
            catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException("Package does not have permission "+requiredPerm+" required by ADM."
                        +"\nYou can fix this by adding the following to your AndroidManifest.xml file:"
                        +"\n<permission android:name=\""+requiredPerm+"\" android:protectionLevel=\"signature\" />"
                        +"\n<uses-permission android:name=\""+requiredPerm+"\" />");
            }

            // Unlike the app permission above, this one must actually be granted to the package.
            int permState = pkgMgr.checkPermission("com.amazon.device.messaging.permission.RECEIVE", pkgName);
            if (permState != PackageManager.PERMISSION_GRANTED) {
                throw new IllegalStateException(
                        "Package does not have permission com.amazon.device.messaging.permission.RECEIVE required by ADM."
                                +"\nYou can fix this by adding the following to your AndroidManifest.xml file:"
                                +"\n<uses-permission android:name=\"com.amazon.device.messaging.permission.RECEIVE\" />");
            }

            // Both receiver checks throw IllegalStateException, and the catch below adds the full
            // receiver snippet to whichever message they throw.
            try {
                if (!"com.amazon.device.messaging.permission.SEND".equals(aInfo.permission)) {
                    throw new IllegalStateException(
                            "com.garrorel.android.ADMBroadcastReceiver requires permission "
                                    +"com.amazon.device.messaging.permission.SEND");
                }

                checkReceiverFilter(ctxt, aInfo, "com.amazon.device.messaging.intent.REGISTRATION");
                checkReceiverFilter(ctxt, aInfo, "com.amazon.device.messaging.intent.RECEIVE");
            }
            catch (IllegalStateException e) {
                throw new IllegalStateException(
                        e.getMessage()
                                +"\nYou can fix this by adding or updating the following in your AndroidManifest.xml file:"
                                +"\n<receiver"
                                +"\n      android:name=\"com.garrorel.android.ADMBroadcastReceiver\""
                                +"\n      android:permission=\"com.amazon.device.messaging.permission.SEND\">"
                                +"\n      <intent-filter>"
                                +"\n          <action android:name=\"com.amazon.device.messaging.intent.RECEIVE\" />"
                                +"\n          <action android:name=\"com.amazon.device.messaging.intent.REGISTRATION\" />"
                                +"\n          <category android:name=\""+pkgName+"\" />"
                                +"\n      </intent-filter>"
                                +"\n</receiver>");
            }
        }
    }

    /**
     * Builds the broadcast shape the receiver must accept (action, this package, and the package
     * name as category) and asks PackageManager which receivers match. It throws if the given
     * receiver is not among them, which catches both a missing action and a missing category.
     */
    private static void checkReceiverFilter(Context ctxt, ActivityInfo aInfo, String action) {
        PackageManager pkgMgr = ctxt.getPackageManager();
        String pkgName = ctxt.getPackageName();

        Intent i = new Intent(action);
        i.setPackage(pkgName);
        i.addCategory(pkgName);

        List<ResolveInfo> receivers = pkgMgr.queryBroadcastReceivers(i, PackageManager.GET_INTENT_FILTERS);
        boolean hasReceiver = false;

        for (ResolveInfo info : receivers) {
            if (info.activityInfo.name.equals(aInfo.name)) {
                hasReceiver = true;
                break;
            }
        }

        if (!hasReceiver) {
            throw new IllegalStateException("Receiver "+aInfo.name+" is missing "+action+" action intent filter");
        }
    }
}
