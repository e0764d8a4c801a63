/*
 * Declares the SDK's activity and a check, run during startup, that the app's manifest declares
 * it.
 */
package com.garrorel.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.garrorel.android.internal.SdkActivityBase;

public final class GarroRelActivity extends SdkActivityBase {
    /**
     * Returns true only when getActivityInfo finds the declaration; any exception, such as the
     * lookup failing for an undeclared activity, yields false.
     */
    static boolean hasActivityDeclaration(Context context) {
        boolean result = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            ComponentName componentName = new ComponentName(context, GarroRelActivity.class.getName());
            ActivityInfo activityInfo = packageManager.getActivityInfo(componentName, 0);
            if (activityInfo != null) {
                result = true;
            }
        } catch (Throwable ex) {
        }
        return result;
    }
}
