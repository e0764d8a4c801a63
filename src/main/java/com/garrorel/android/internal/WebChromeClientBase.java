/*
 * Holds one delegate WebChromeClient and passes progress, title and icon callbacks to it; with no
 * delegate these callbacks do nothing. registerClient replaces any earlier delegate, and passing
 * null removes it.
 */
package com.garrorel.android.internal;

import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * WebChromeClient that hands the page progress, title and icon on to one registered client, so an
 * internal client can stay installed while callers still set their own.
 */
class WebChromeClientBase extends WebChromeClient {
    /**
     * Read at each callback, so a client registered while a page is loading still gets later
     * events.
     */
    private WebChromeClient delegate;

    void registerClient(WebChromeClient client) {
        delegate = client;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Only these three callbacks are forwarded; every other WebChromeClient callback keeps the
        // default behaviour.
        if (delegate != null) {
            delegate.onProgressChanged(view, newProgress);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (delegate != null) {
            delegate.onReceivedTitle(view, title);
        }
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        if (delegate != null) {
            delegate.onReceivedIcon(view, icon);
        }
    }
}
