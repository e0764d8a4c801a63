/*
 * Keeps partial wake locks alive across the handoff of an Intent. acquireWakeLock creates a
 * non-reference-counted lock, stores it in a shared table under a fresh id, and writes that id
 * into the Intent. releaseWakeLock reads the id back, removes the entry and releases the lock. Two
 * static flags record whether wake locks can be used and whether the permission warning was
 * logged. Once the permission is known to be missing, acquisition returns without doing anything.
 */
package com.garrorel.android.internal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.util.Log;
import android.util.SparseArray;

import com.garrorel.android.PushService;

import java.util.concurrent.atomic.AtomicBoolean;

public final class WakeLockManager {
    /**
     * Locks keyed by ids from nextLockId; synchronizing on this array guards both the table and
     * the counter.
     */
    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<>();
    private static int nextLockId = 0;
    private static final AtomicBoolean canUseWakeLock = new AtomicBoolean(true);
    private static final AtomicBoolean warningLogged = new AtomicBoolean(false);

    @SuppressLint("Wakelock")
    static void checkWakeLockPermission(Context context) {
        // The lookup runs while locks are still considered usable or no warning has been logged.
        // Once the permission is found missing, both flags flip and later calls skip the check.
        if (canUseWakeLock.get() || !warningLogged.get()) {
            int permCheckResult = context.getPackageManager().checkPermission(
                    Manifest.permission.WAKE_LOCK, context.getPackageName());
            if (permCheckResult != PackageManager.PERMISSION_GRANTED) {
                canUseWakeLock.set(false);
                warningLogged.set(true);
                Log.e(
                        "GarroRel",
                        "Package does not have permission " + Manifest.permission.WAKE_LOCK + '.'
                                + " This is required for push.\n"
                                + "You can fix this by adding the following to your AndroidManifest.xml file:\n"
                                + "<uses-permission android:name=\"" + Manifest.permission.WAKE_LOCK
                                + "\" />"
                );
            }
        }
    }

    public static void acquireWakeLock(Context context, Intent forIntent, boolean canWarn) {
        if (!canUseWakeLock.get()) {
            // Logs only while warningLogged is false, so a permission warning from any path
            // suppresses repeats.
            if (!warningLogged.get()) {
                Log.e(
                        "GarroRel",
                        "Unable to acquire a PowerManager.WakeLock.  This is required for push.\n"
                                + "You can fix this by adding the following to your AndroidManifest.xml file:\n"
                                + "<uses-permission android:name=\"" + Manifest.permission.WAKE_LOCK + "\" />"
                );
                warningLogged.set(true);
            }
            return;
        }

        try {
            PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock =
                    manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PushService.class.getName());

            int lockId;
            synchronized (wakeLocks) {
                lockId = nextLockId;
                // Ids only grow, so append keeps the SparseArray keys in ascending order without a
                // search.
                wakeLocks.append(nextLockId, wakeLock);
                nextLockId += 1;
            }

            // Not reference counted, so the single release in releaseWakeLock frees it fully.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
            // The id travels with the Intent so its receiver can hand it to releaseWakeLock.
            forIntent.putExtra("com.garrorel.android.WakeLock", lockId);
        } catch (SecurityException ex) {
            // canWarn only controls logging; the flag below disables every later acquisition
            // either way.
            if (canWarn) {
                Log.e(
                        "GarroRel",
                        "Unable to acquire a PowerManager.WakeLock.  This is required for push.\n"
                                + "You can fix this by adding the following to your AndroidManifest.xml file:\n"
                                + "<uses-permission android:name=\"" + Manifest.permission.WAKE_LOCK + "\" />"
                );
                warningLogged.set(true);
            }
            canUseWakeLock.set(false);
        }
    }

    public static void releaseWakeLock(Intent fromIntent) {
        // Intents that never received a lock are ignored.
        if (!fromIntent.hasExtra("com.garrorel.android.WakeLock")) {
            return;
        }

        int lockId = fromIntent.getIntExtra("com.garrorel.android.WakeLock", -1);
        PowerManager.WakeLock wakeLock;
        synchronized (wakeLocks) {
            // An unknown or already released id yields null, so a second release for the same
            // Intent does nothing.
            wakeLock = wakeLocks.get(lockId);
            wakeLocks.remove(lockId);
        }

        if (wakeLock != null) {
            wakeLock.release();
        }
    }
}
