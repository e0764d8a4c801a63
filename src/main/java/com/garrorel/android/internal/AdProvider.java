package com.garrorel.android.internal;

import com.garrorel.android.AdError;

/**
 * An ad implementation created by AdRequest from a provider name.
 */
interface AdProvider {

	public abstract void destroy();

	/**
	 * Events the provider reports back.
	 */
	public static interface AdProviderListener<P extends AdProvider> {
		public abstract void onLoaded(P ad);

		public abstract void onError(P ad, AdError error, Throwable throwable);

		public abstract void onClosed(P ad);

		public abstract void onImpression(P ad);

		public abstract void onClick(P ad);
	}

}
