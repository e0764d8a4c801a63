/*
 * Receivers call handleIntent to have an intent processed by this service. The intent is copied,
 * pointed at PushService, covered by a wake lock and started, and the lock is dropped at once if
 * the system reports that no service was started.
 */
package com.garrorel.android;

import android.content.Context;
import android.content.Intent;

import com.garrorel.android.internal.PushIntentService;
import com.garrorel.android.internal.WakeLockManager;

/**
 * The push service the app declares in its manifest. The receivers hand each intent to it.
 */
public class PushService extends PushIntentService {
    public PushService() {
        super();
    }

    /**
     * Passes a copy of the intent to this service under a wake lock. The lock is released by
     * onHandleIntent, or here when the service cannot be started.
     */
    public static void handleIntent(Context context, Intent intent) {
        // Copying leaves the caller's intent unchanged when its target class is set.
        Intent si = new Intent(intent);
        si.setClass(context, PushService.class);
        WakeLockManager.acquireWakeLock(context, si, true);
        if (context.startService(si) == null) {
            WakeLockManager.releaseWakeLock(si);
        }
    }
}
