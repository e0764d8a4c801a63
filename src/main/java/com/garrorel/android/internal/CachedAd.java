/*
 * Pairs an ad provider with its response and judges freshness from the response's expiry time,
 * where zero or less means it never expires.
 */
package com.garrorel.android.internal;

abstract class CachedAd<P extends AdProvider> {
	protected final P provider;
	protected final AdRequest.AdResponse response;

	CachedAd(P provider, AdRequest.AdResponse response) {
		this.provider = provider;
		this.response = response;
	}

	public final boolean isExpired() {
		return response.expiresAtMillis > 0 && remainingMillis() <= 0;
	}

	public final boolean isExpiringSoon() {
		long expiresInMillis = remainingMillis();
		// Soon means within 5000 ms, so an expiry 3000 ms away gives true.
		return response.expiresAtMillis > 0 && (expiresInMillis - 5000) <= 0;
	}

	public final long remainingMillis() {
		// Returns -1 when there is no expiry.
		return response.expiresAtMillis <= 0 ? -1 : response.expiresAtMillis - System.currentTimeMillis();
	}

	public final void destroy() {
		provider.destroy();
	}

}
