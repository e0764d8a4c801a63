/*
 * Reads files stored in this class's package into byte arrays. readResource is the shared reader,
 * which HandlebarsScript also uses, and getScriptBytes caches the mraid.js bytes in a static field
 * under the class lock. getScript builds a fresh UTF-8 string from those cached bytes on each
 * call.
 */
package com.garrorel.android.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * The MRAID script (mraid.js beside this class), served to ad pages that ask for mraid.js. It
 * talks to MraidController through ap-jsbridge://mraid/&lt;method&gt;?{"arg":...} requests and
 * receives its answers through the global mraidbridge object.
 */
final class ScriptResource {
    private static byte[] scriptBytes;

    /**
     * Reads a file stored beside this class (src/main/resources).
     */
    static byte[] readResource(String name) {
        try {
            // A name without a leading slash resolves against this class's package.
            InputStream in = ScriptResource.class.getResourceAsStream(name);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(16384);
                byte[] buffer = new byte[4096];
                int count;
                // Copies up to 4096 bytes at a time until read returns -1 at end of stream.
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toByteArray();
            } finally {
                // The stream is closed whether reading ends normally or throws.
                in.close();
            }
        } catch (IOException e) {
            // The checked IOException becomes unchecked, so a failed read leaves the cache null
            // and a later call tries again.
            throw new IllegalStateException("Cannot read " + name, e);
        }
    }

    /**
     * Read once; every caller gets the same array, as with EncodedPngImage.
     */
    public static synchronized byte[] getScriptBytes() {
        if (scriptBytes == null) {
            scriptBytes = readResource("mraid.js");
        }
        return scriptBytes;
    }

    public static String getScript() {
        return new String(getScriptBytes(), Charset.forName("UTF-8"));
    }
}
