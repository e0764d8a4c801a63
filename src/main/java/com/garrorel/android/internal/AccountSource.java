/*
 * Gathers device and app details: a device id, the advertising id and ad-tracking flag, app
 * version, icon, label, display metrics and account email addresses. The device id, advertising
 * info, icon and label are kept in static fields after the first lookup, and the synchronized
 * methods share the class lock. The device id is resolved in this order: memory, the "deviceId"
 * preference, the advertising id, ANDROID_ID, and finally a random UUID. Failed package or account
 * lookups give null, 0 or an empty array instead of throwing.
 */
package com.garrorel.android.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.WindowManager;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class AccountSource {
    private static String deviceIdCache;

    // The prefix marks where the id came from: 3 = advertising id, 2 = random UUID, 1 = ANDROID_ID.
    @SuppressLint("CommitPrefEdits")
    static synchronized String getDeviceId(Context context, SharedPreferences prefs) {
        if (deviceIdCache != null) {
            return deviceIdCache;
        }
        // A stored id wins over every fresh source, so a UUID saved earlier stays stable across
        // process restarts.
        deviceIdCache = prefs.getString("deviceId", null);
        if (deviceIdCache != null) {
            return deviceIdCache;
        }
        String advertisingIdValue = AccountSource.getAdvertisingId(context);
        if (advertisingIdValue != null) {
            deviceIdCache = "3|" + advertisingIdValue;
        } else {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // This particular ANDROID_ID value is treated as unusable, which sends it down the
            // random UUID path.
            if ("9774d56d682e549c".equals(id)) {
                id = null;
            }
            if (id == null) {
                id = UUID.randomUUID().toString();
                deviceIdCache = "2|" + id;
                // Only the UUID branch writes to preferences, because ad id and ANDROID_ID can be
                // read again later. commit() writes synchronously before the id is returned.
                prefs.edit().putString("deviceId", deviceIdCache).commit();
            } else {
                deviceIdCache = "1|" + id;
            }
        }
        return deviceIdCache;
    }

    /**
     * Set before the fetch, so a failed fetch is never retried and leaves the values below null.
     */
    private static boolean advertisingInfoFetched;
    private static String advertisingId;
    private static Boolean limitAdTracking = null;

    private static synchronized void ensureAdvertisingInfo(Context context) {
        if (!advertisingInfoFetched) {
            advertisingInfoFetched = true;
            try {
                advertisingId = AdvertisingIdProvider.getAdvertisingId(context);
                // If the advertising id succeeds but this call throws, advertisingId is set while
                // limitAdTracking stays null.
                limitAdTracking = AdvertisingIdProvider.getLimitAdTracking(context);
            } catch (Throwable ignored) {
            }
        }
    }

    static synchronized String getAdvertisingId(Context context) {
        ensureAdvertisingInfo(context);
        return advertisingId;
    }

    static synchronized Boolean getLimitAdTracking(Context context) {
        ensureAdvertisingInfo(context);
        return limitAdTracking;
    }

    static String getVersionName(Context context) {
        String version = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Falls back to the numeric versionCode as text, for example "42", when versionName is
            // null.
            version = packageInfo.versionName != null ? packageInfo.versionName : Integer.toString(packageInfo.versionCode);
        } catch (final PackageManager.NameNotFoundException ignored) {
        }
        return version;
    }

    static int getVersionCode(Context context) {
        int code = 0;
        try {
            code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (final PackageManager.NameNotFoundException ignored) {
        }
        return code;
    }

    private static int appIcon;

    public static synchronized int getAppIcon(Context context) {
        // Zero doubles as "not cached", so an app whose icon resource is 0 is looked up again on
        // each call.
        if (appIcon == 0) {
            appIcon = context.getApplicationInfo().icon;
        }
        return appIcon;
    }

    private static CharSequence appLabel = null;

    public static synchronized CharSequence getAppLabel(Context context) {
        if (appLabel == null) {
            CharSequence result;
            try {
                PackageManager pm = context.getPackageManager();
                result = pm.getApplicationLabel(pm.getApplicationInfo(context.getPackageName(), 0));
            } catch (PackageManager.NameNotFoundException e) {
                // Returns without caching, so the next call tries the lookup again.
                return null;
            }
            appLabel = result;
        }
        return appLabel;
    }

    static DisplayMetrics getDisplayMetrics(Context context) {
        return getMetrics(context, new DisplayMetrics());
    }

    private static DisplayMetrics getMetrics(Context context, DisplayMetrics metrics) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Fills the caller's object in place from the default display and returns that same
        // object.
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    private static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    static String[] getAccountEmails(Context context) {
        // The set drops duplicate names, and the order of the returned array is not defined.
        Set<String> emails = new HashSet<String>();
        try {
            AccountManager am = AccountManager.get(context);
            for (Account account : am.getAccounts()) {
                if (isValidEmail(account.name)) {
                    emails.add(account.name);
                }
            }
        } catch (Throwable ignored) {
        }
        return emails.toArray(new String[emails.size()]);
    }
}
