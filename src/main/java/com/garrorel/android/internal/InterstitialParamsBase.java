/*
 * Copies the caller's parameter map when constructed, so later edits to the original do not reach
 * these params.
 */
package com.garrorel.android.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * The request parameters of an interstitial, as AdRequest.loadInterstitial sends them.
 */
abstract class InterstitialParamsBase {
  final HashMap<String, String> params;

  InterstitialParamsBase(Map<String, String> params) {
    // A null map stays null; it does not become empty.
    this.params = params != null ? new HashMap<String, String>(params) : null;
  }
}
