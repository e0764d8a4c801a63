/*
 * Wraps an optional messaging class that is reached only through reflection, so the code builds
 * and runs without it on the classpath. The constructor tries to create one instance. Each later
 * call goes through invokeMethod by name and returns false or null when that instance is missing
 * or the call fails.
 */
package com.garrorel.android.internal;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

// Accesses Amazon Device Messaging through reflection; a missing ADM class leaves it unavailable.
final class AdmClient {
    /**
     * Null when the class is missing or its constructor failed, and every method below then
     * returns its default.
     */
    private final Object admInstance;

    AdmClient(Context appContext) {
        Object adm = null;
        try {
            Class<?> admClass = Class.forName("com.amazon.device.messaging.ADM");
            Constructor<?> admCtor = admClass.getConstructor(Context.class);
            adm = admCtor.newInstance(appContext);
        } catch (ClassNotFoundException ignored) {
        } catch (InvocationTargetException e) {
            // Logs the exception thrown inside the constructor, not the reflection wrapper around
            // it.
            Log.e("GarroRelPush", "Failed to initialize ADM", e.getTargetException());
        } catch (Exception e) {
            Log.w("GarroRelPush", "Failed to initialize ADM", e);
        }
        admInstance = adm;
    }

    /**
     * Invokes a public no-argument method by name. Any reflection or target exception yields null,
     * so callers cannot tell a failure from a real null result.
     */
    private Object invokeMethod(String name) {
        try {
            if (admInstance != null) {
                return admInstance.getClass().getMethod(name).invoke(admInstance);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    boolean isSupported() {
        Object supported = invokeMethod("isSupported");
        // Null or a non-Boolean result counts as unsupported.
        return supported instanceof Boolean && (Boolean) supported;
    }

    void startRegister() {
        invokeMethod("startRegister");
    }

    String getRegistrationId() {
        Object regId = invokeMethod("getRegistrationId");
        return regId instanceof String ? (String) regId : null;
    }
}
