/*
 * Loads the bundled runtime script through ScriptResource.readResource on the first call and keeps
 * the bytes in a static field, under the class lock, for every later call.
 */
package com.garrorel.android.internal;

/**
 * The Handlebars 2.0.0 runtime (the npm package handlebars@2.0.0, dist/handlebars.runtime.min.js,
 * MIT licence, kept beside this class as handlebars.runtime-v2.0.0.js), served to ad pages as
 * _apresource://handlebars.runtime-v2.0.0.js.
 */
final class HandlebarsScript {
    private static byte[] scriptBytes;

    public static synchronized byte[] getScriptBytes() {
        // A failed read throws before the field is set, so the next call tries again.
        if (scriptBytes == null) {
            scriptBytes = ScriptResource.readResource("handlebars.runtime-v2.0.0.js");
        }
        return scriptBytes;
    }
}
