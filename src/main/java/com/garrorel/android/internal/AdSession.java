/*
 * The contract for interstitial providers: AdRequest creates one from the reply's provider name
 * and loads it with the reply's provider config.
 */
package com.garrorel.android.internal;

import android.content.Context;

import org.json.JSONObject;

/**
 * Provider side of an interstitial ad: loads from the reply's provider config and presents itself.
 */
interface AdSession extends AdProvider {
	void load(Context context, JSONObject impressionInfo, AdProvider.AdProviderListener<AdSession> listener);
	boolean show();
}
