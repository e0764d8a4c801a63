package com.garrorel.android.internal;

import android.view.View;

/**
 * Pairs a banner provider with its ad response.
 */
@Deprecated
public final class BannerAdHolder extends CachedAd<BannerAdImpl> {
	BannerAdHolder(BannerAdImpl provider, AdRequest.AdResponse response) {
		super(provider, response);
	}

	/**
	 * The banner ad view.
	 *
	 * @return the View from the cached ad, or {@code null} if there is no View.
	 */
	public View getBannerView() {
		return provider == null? null : provider.getView();
	}

	/**
	 * Pauses the ad.
	 */
	public void pause() {
		// Needs a provider, unlike getBannerView and setVisible, which accept null.
		provider.pause();
	}

	/**
	 * Resumes the ad.
	 */
	public void resume() {
		provider.resume();
	}


	/**
	 * Sets whether the view is currently on-screen.  Becoming visible reports an impression.
	 *
	 * @param visible whether the view is visible.
	 */
	public void setVisible(boolean visible) {
		if (visible && response != null) {
			// reportImpression runs on every true call with a response, even without a provider.
			response.reportImpression();
		}
		if (provider != null) {
			provider.setVisible(visible);
		}
	}

	/**
	 * The refresh interval as defined by the ad.
	 * @return the time interval in milliseconds (60 seconds if there is no response).
	 */
	public long getRefreshInterval() {
		return response == null ? 60000 : response.refreshIntervalMillis;
	}
}
