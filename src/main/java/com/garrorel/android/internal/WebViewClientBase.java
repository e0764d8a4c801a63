/*
 * Forwards page start and finish, URL overriding, request interception, load errors and SSL errors
 * to a single registered WebViewClient. registerClient replaces that client, and null removes it.
 * With no client, each callback falls back to the WebView's ordinary behaviour.
 */
package com.garrorel.android.internal;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient that hands every callback it does not handle itself on to one registered client,
 * so an internal client can stay installed while callers still set their own.
 */
class WebViewClientBase extends WebViewClient {
    /**
     * Read at each callback, so a client registered after loading has begun still gets later
     * events.
     */
    private WebViewClient delegate;

    void registerClient(WebViewClient client) {
        delegate = client;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (delegate != null) {
            delegate.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (delegate != null) {
            delegate.onPageFinished(view, url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // With no delegate this returns false, and the WebView loads the URL itself.
        return delegate != null && delegate.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Returning null lets the WebView fetch the resource normally.
        return delegate == null ? null : delegate.shouldInterceptRequest(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (delegate != null) {
            delegate.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The delegate then decides through handler; the default super call, used when no client
        // is registered, cancels the load.
        if (delegate != null) {
            delegate.onReceivedSslError(view, handler, error);
        } else {
            super.onReceivedSslError(view, handler, error);
        }
    }
}
