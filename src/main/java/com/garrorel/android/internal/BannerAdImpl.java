/*
 * Declares the banner calls on top of AdProvider: loading for a requested size with impression
 * info and a listener, visibility, view access, pause and resume.
 */
package com.garrorel.android.internal;

import android.content.Context;
import android.view.View;

import com.garrorel.android.BannerAdView;

import org.json.JSONObject;

@Deprecated
interface BannerAdImpl extends AdProvider {
	void load(Context context, BannerAdView.AdSize requestedSize, JSONObject impressionInfo, AdProvider.AdProviderListener<BannerAdImpl> listener);
	void setVisible(boolean visible);
	View getView();
	void pause();
	void resume();
}
