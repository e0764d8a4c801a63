package com.garrorel.android.internal;

/**
 * Cannot be directly constructed by user code.
 */
public final class AdLoader extends CachedAd<AdSession> {
  AdLoader(AdSession session, AdRequest.AdResponse response) {
    super(session, response);
  }

  /**
   * @return true if a provider is attached, false otherwise
   */
  public boolean isAttached() {
    return provider != null;
  }

  /**
   * Shows the ad and reports an impression if the provider presented it.
   *
   * @return true if the ad was shown, false otherwise
   */
  public boolean showIfReady() {
    // An impression is reported only when a provider is attached and shows the ad. Otherwise
    // nothing is reported.
    if (provider == null) {
      return false;
    }
    if (provider.show()) {
      response.reportImpression();
      return true;
    } else {
      return false;
    }
  }
}
