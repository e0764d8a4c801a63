/*
 * Stand-in for the device's Amazon Device Messaging service, which cannot be had here. On the
 * test class path only. It has the members the SDK reaches by reflection: a device that supports
 * ADM, and a registration that is answered with a REGISTRATION broadcast carrying a new id.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class ADM {
    private final Context context;
    /** The device keeps one registration for the app. */
    private static String registrationId;

    public ADM(Context context) {
        this.context = context;
    }

    /**
     * Always true here; real ADM reports whether the device supports it.
     */
    public boolean isSupported() {
        return true;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void startRegister() {
        registrationId = "adm:" + UUID.randomUUID();
        String pkg = context.getPackageName();
        Intent reply = new Intent("com.amazon.device.messaging.intent.REGISTRATION");
        reply.setPackage(pkg);
        reply.addCategory(pkg);
        reply.putExtra("registration_id", registrationId);
        context.sendOrderedBroadcast(reply, null);
    }
}
