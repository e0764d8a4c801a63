/*
 * Holds one banner request's size and parameters. The map is copied in the constructor, so later
 * changes to the caller's map do not reach a request already made.
 */
package com.garrorel.android.internal;

import com.garrorel.android.BannerAdView;

import java.util.HashMap;
import java.util.Map;

/**
 * One banner request: the size asked for and a copy of the view's ad parameters (null when none
 * were set).
 */
public final class BannerRequest {
	final BannerAdView.AdSize size;
	final HashMap<String, String> params;

	public BannerRequest(BannerAdView.AdSize size, Map<String, String> params) {
		this.size = size;
		this.params = params == null ? null : new HashMap<String, String>(params);
	}
}
