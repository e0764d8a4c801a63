/*
 * Stand-in for the device's Google Services Framework (GCM registration and delivery), which
 * cannot be had here. On the test class path only. It plays GSF's side of the c2dm intents:
 * it answers a REGISTER intent with a REGISTRATION broadcast to the app that asked, and delivers
 * RECEIVE broadcasts carrying a push payload.
 */
package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GsfStandIn {
    /** When set, the next REGISTER is answered with this error instead of a token. */
    public static String nextError;
    /** GCM gives an app the same token for the same senders until it unregisters. */
    private static final Map<String, String> tokens = new HashMap<>();

    /** Answers a REGISTER intent; returns the token sent, or null when an error was sent. */
    public static synchronized String register(Context context, Intent register) {
        if (!"com.google.android.c2dm.intent.REGISTER".equals(register.getAction())
                || register.getStringExtra("sender") == null) {
            // GSF itself answers through a broadcast and never throws back to the sender; here a
            // malformed intent fails the caller at once.
            throw new IllegalArgumentException("Not a GCM REGISTER intent: " + register);
        }
        PendingIntent app = register.getParcelableExtra("app");
        Intent reply = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        String token = null;
        if (nextError != null) {
            reply.putExtra("error", nextError);
            nextError = null;
        } else {
            String key = app.getCreatorPackage() + "/" + register.getStringExtra("sender");
            if (!tokens.containsKey(key)) {
                // Tokens last only as long as this process, in a static map.
                tokens.put(key, register.getStringExtra("sender") + ":" + UUID.randomUUID());
            }
            token = tokens.get(key);
            reply.putExtra("registration_id", token);
        }
        send(context, app.getCreatorPackage(), reply);
        return token;
    }

    /** Delivers a GCM message; ap is the "_ap" extra (none when null). */
    public static void deliver(Context context, String from, String ap) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.putExtra("from", from);
        if (ap != null) {
            message.putExtra("_ap", ap);
        }
        send(context, context.getPackageName(), message);
    }

    private static void send(Context context, String pkg, Intent intent) {
        intent.setPackage(pkg);
        intent.addCategory(pkg);
        // GSF sends ordered broadcasts: the receiver reports a result.
        context.sendOrderedBroadcast(intent, null);
    }
}
