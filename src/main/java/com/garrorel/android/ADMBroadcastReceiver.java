package com.garrorel.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives ADM intents and passes them to {@link PushService}.
 */
public class ADMBroadcastReceiver extends BroadcastReceiver {
    /**
     * Reports success to the ordered broadcast after the intent has been passed on.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        PushService.handleIntent(context, intent);
        setResult(Activity.RESULT_OK, null, null);
    }
}
