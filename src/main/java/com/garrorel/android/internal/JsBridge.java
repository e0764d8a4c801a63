/*
 * Declares named-method dispatch with data and a WebView, and per-method gesture requirements.
 */
package com.garrorel.android.internal;

import android.webkit.WebView;

interface JsBridge {
  static final Object SENTINEL = new Object();

  boolean requiresUserGesture(String method);
  Object dispatch(String method, Object data, WebView view);
}
