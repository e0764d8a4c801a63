/*
 * Per-screen logic driven by an ActivityHost, which also serves as the screen's Context. Besides
 * the lifecycle hooks, it resolves a theme from manifest metadata. wrapContext calls
 * resolveThemeResId, which tries shorter and shorter dotted name prefixes through
 * getThemeOverride. getThemeOverride reads an int through getMetaDataInt, which checks the
 * activity's metadata first and then the application's. The first value found is used; otherwise
 * the caller's default applies.
 */
package com.garrorel.android.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;

/**
 * Per-screen logic run through an ActivityHost. Hooks default to no-ops, except onCreate and
 * onBackPressed, which every screen must implement.
 */
abstract class ActivityDelegate {
    /**
     * Host activity, set once in the constructor; all package manager lookups and getContext go
     * through it.
     */
    final ActivityHost activity;

    ActivityDelegate(ActivityHost activity) {
        this.activity = activity;
    }

    final Context getContext() {
        return activity;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static int getDialogThemeResId() {
        // Holo themes exist only from Honeycomb on, so older platforms get the plain light theme
        // instead of the dialog-when-large variant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return android.R.style.Theme_Holo_Light_DialogWhenLarge;
        } else {
            return android.R.style.Theme_Light;
        }
    }

    /**
     * Theme a screen uses unless a subclass overrides this.
     */
    int getThemeResId() {
        return getDialogThemeResId();
    }

    /**
     * Activity-level metadata takes precedence; the application's metadata is read only when the
     * activity bundle is absent or lacks the key. Any exception leaves defaultValue as the result,
     * such as a name lookup failure or a null application metaData bundle.
     */
    private int getMetaDataInt(String key, int defaultValue) {
        int result = defaultValue;
        try {
            PackageManager pm = activity.getPackageManager();
            Bundle bundle = pm.getActivityInfo(
                    activity.getComponentName(),
                    PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES).metaData;
            if (bundle != null && bundle.containsKey(key)) {
                result = bundle.getInt(key, defaultValue);
            } else {
                ApplicationInfo info = pm.getApplicationInfo(
                        activity.getPackageName(), PackageManager.GET_META_DATA);
                result = info.metaData.getInt(key, defaultValue);
            }
        } catch (Exception ignored) {}

        return result;
    }

    /**
     * The key is "com.garrorel.android.theme", extended with "." plus name when a name is
     * given. -1 means no override.
     */
    final int getThemeOverride(String name) {
        String key = "com.garrorel.android.theme";
        if (name != null) {
            key += '.' + name;
        }

        int result = getMetaDataInt(key, -1);
        if (name == null) {
            return result != -1 ? result : -1;
        } else {
            return result;
        }
    }

    /**
     * Joins the first count components with dots, e.g. {"a","b","c"} with count 2 gives "a.b"; a
     * count at or above the array length joins them all. Returns null for no components or count
     * 0, which getThemeOverride reads as the bare key.
     */
    private static String joinNamePrefix(String[] comps, int count) {
        if (comps == null || comps.length == 0 || count == 0) { return null; }
        StringBuilder joined = new StringBuilder();
        int curCount = 0;
        for (String cmp : comps) {
            if (curCount >= count) { break; }
            if (curCount > 0) { joined.append('.'); }
            joined.append(cmp);
            curCount += 1;
        }
        return joined.toString();
    }

    /**
     * Starts from the full name and drops one trailing component per try, ending at attempt 0, the
     * bare key. For {"web","dark"} the keys tried are the base key plus ".web.dark", then ".web",
     * then the base key alone; the first result other than -1 wins, else defaultResId.
     */
    private int resolveThemeResId(int defaultResId, String... nameComps) {
        int attempt = nameComps != null ? nameComps.length : 0;
        int resId = -1;
        while (attempt >= 0) {
            String name = joinNamePrefix(nameComps, attempt);
            resId = getThemeOverride(name);
            if (resId != -1) { break; }
            attempt -= 1;
        }

        return resId != -1 ? resId : defaultResId;
    }

    final Context wrapContext(Context baseContext, int defaultResId, String... nameComps) {
        int resId = resolveThemeResId(defaultResId, nameComps);
        // Reached only when no override was found and defaultResId itself was -1; the base context
        // is then returned unwrapped.
        if (resId == -1) { return baseContext; }

        return new ContextThemeWrapper(baseContext, resId);
    }


    void onStart() {}

    void onResume() {}

    void onPause() {}

    void onStop() {}

    void onDestroy() {}

    void onConfigurationChanged(Configuration newConfig) {}

    void onSaveInstanceState(Bundle outState) {}

    void onRestoreInstanceState(Bundle savedInstanceState) {}

    abstract void onCreate(Bundle savedInstanceState);

    boolean onOptionsItemSelected(MenuItem item) { return false; }

    void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {}

    boolean onContextItemSelected(MenuItem item) { return false; }

    abstract void onBackPressed();
}
