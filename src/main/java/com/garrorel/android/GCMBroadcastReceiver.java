package com.garrorel.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Google Cloud Messaging Broadcast Receiver for push notifications.
 * 
 * If you have chosen to handle push notifications, you should add something
 * like the following to your AndroidManifest.xml:
 * 
 * <pre>
 * &lt;receiver android:name="com.garrorel.android.GCMBroadcastReceiver"
 * 				android:permission="com.google.android.c2dm.permission.SEND"&gt;
 * 	&lt;intent-filter&gt;
 * 		&lt;category android:name="com.yourapp.package" /&gt;
 * 		&lt;action android:name="com.google.android.c2dm.intent.RECEIVE" /&gt;
 * 		&lt;action android:name="com.google.android.c2dm.intent.REGISTRATION" /&gt;
 * 	&lt;/intent-filter&gt;
 * &lt;/receiver&gt;
 * </pre>
 */
public final class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
    	// RESULT_OK is set after handing off the intent, whatever the handler did with it.
    	PushService.handleIntent(context, intent);
        setResult(Activity.RESULT_OK, null, null);
    }
}
