/*
 * Contract for a named handler that checks availability, registers, prepares and processes Android
 * intents.
 */
package com.garrorel.android.internal;

import android.content.Context;
import android.content.Intent;

interface IntentHandler {
	boolean isAvailable(Context ctx);
	boolean register(Context ctx, Intent intent);
	void handle(Context ctx, Intent intent);
	void prepare(Context ctx);
	String getName();
}
