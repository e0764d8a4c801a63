/*
 * Prepares an HTML interstitial from impression JSON and shows it through ActivityHost, talking to
 * the shown screen over Messengers. load builds the HTML, the base URL and a Bundle of display
 * options, then reports loaded or an error. show relies on the context, HTML and options that load
 * stored, so it must come after load. Replies are handled on the main looper: a connect reports an
 * impression, a click opens its URL externally, and a close reports closing and drops the
 * listener. destroy messages the stored reply messenger if there is one and clears the listener.
 */
package com.garrorel.android.internal;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.garrorel.android.AdError;

import org.json.JSONObject;

final class InterstitialAd extends WebContentHelper implements AdSession {

    /**
     * Code 1 stores replyTo as the messenger to answer on and reports an impression only the first
     * time, when no messenger was stored yet. Code 4 reports a click and opens the url even when
     * the listener is already gone. Code 3 clears the messenger and listener so later messages
     * report nothing, and unknown codes return false.
     */
    private class InterstitialMessageHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            boolean result = true;
            switch (message.what) {
                case 1:
                    boolean initial = messenger == null;
                    messenger = message.replyTo;
                    if (initial && (listener != null)) {
                        listener.onImpression(InterstitialAd.this);
                    }
                    break;

                case 4:
                    if (listener != null) {
                        listener.onClick(InterstitialAd.this);
                    }
                    openUrlExternally(context, message.getData().getString("url"));
                    break;

                case 3:
                    messenger = null;

                    if (listener != null) {
                        listener.onClosed(InterstitialAd.this);
                        listener = null;
                    }
                    break;

                default:
                    result = false;
                    break;
            }
            return result;
        }
    }

    /**
     * A string goes through Color.parseColor, which throws IllegalArgumentException on an unknown
     * format. An object supplies a, r, g and b channels, each defaulting to 255. Any other type,
     * or a missing key, keeps defaultColor.
     */
    private int parseColor(JSONObject impressionInfo, String key, int defaultColor) {
        int color = defaultColor;
        Object value = impressionInfo.opt(key);
        if (value != null) {
            if (value instanceof String) {
                color = Color.parseColor((String) value);
            } else if (value instanceof JSONObject) {
                JSONObject values = (JSONObject) value;
                int a = values.optInt("a", 255);
                int r = values.optInt("r", 255);
                int g = values.optInt("g", 255);
                int b = values.optInt("b", 255);
                // An object holding only "a":0 leaves the other channels white and maps to
                // Color.TRANSPARENT, whose bits are all zero, rather than to argb(0, 255, 255,
                // 255).
                if (a == 0 && r == 255 && g == 255 && b == 255) {
                    color = Color.TRANSPARENT;
                } else {
                    color = Color.argb(a, r, g, b);
                }
            }
        }
        return color;
    }

    /**
     * Only the exact strings "landscape" and "portrait" are recognised; anything else, including a
     * missing key, yields ORIENTATION_UNDEFINED.
     */
    private int parseOrientation(JSONObject impressionInfo, String key) {
        String orientation = JsonUtil.getString(impressionInfo, key);
        int result = Configuration.ORIENTATION_UNDEFINED;
        if ("landscape".equals(orientation)) {
            result = Configuration.ORIENTATION_LANDSCAPE;
        } else if ("portrait".equals(orientation)) {
            result = Configuration.ORIENTATION_PORTRAIT;
        }
        return result;
    }

    private Context context;
    private AdProviderListener<AdSession> listener;
    private String html;
    private Messenger messenger;
    private Bundle options;
    private String url;

    @Override
    public void load(Context context, JSONObject impressionInfo, AdProviderListener<AdSession> listener) {
        this.context = context;
        this.listener = listener;
        url = getBaseUrl(impressionInfo);
        try {
            html = buildHtml(impressionInfo, "interstitial");
        } catch (Exception e) {
            listener.onError(this, AdError.ServerFailure, e);
            return;
        }

        // Each option is put only when its key is present in the JSON, so the Bundle holds no
        // entry at all for absent keys.
        options = new Bundle();
        if (impressionInfo.has("enable_js_dialogs")) {
            options.putBoolean("enable_js_dialogs", impressionInfo.optBoolean("enable_js_dialogs", false));
        }
        if (impressionInfo.has("show_status_bar")) {
            options.putBoolean("show_status_bar", impressionInfo.optBoolean("show_status_bar", false));
        }
        if (impressionInfo.has("scroll_enabled")) {
            options.putBoolean("scroll_enabled", impressionInfo.optBoolean("scroll_enabled", false));
        }
        if (impressionInfo.has("background_color")) {
            options.putInt("background_color", parseColor(impressionInfo, "background_color", Color.BLACK));
        }
        if (impressionInfo.has("orientation")) {
            options.putInt("orientation", parseOrientation(impressionInfo, "orientation"));
        }
        if (impressionInfo.has("show_close_delay")) {
            options.putLong("show_close_delay", impressionInfo.optLong("show_close_delay"));
        }

        // A null HTML after a build that did not throw is reported as InventoryUnavailable rather
        // than as a server failure.
        if (html == null) {
            listener.onError(this, AdError.InventoryUnavailable, null);
        } else {
            listener.onLoaded(this);
        }
    }

    @Override
    public boolean show() {
        try {
            // The Handler runs on the context's main looper, so every listener callback from the
            // interstitial arrives on the main thread. Any Throwable while presenting is logged
            // and turns into false.
            Handler handler = new Handler(context.getMainLooper(), new InterstitialMessageHandler());
            ActivityHost.showInterstitial(context, url, html, options, new Messenger(handler));
            return true;
        } catch (Throwable e) {
            Log.e("GarroRel", "Error presenting interstitial", e);
            return false;
        }
    }

    @Override
    public void destroy() {
        // Sends only when a connect message has stored a reply messenger, and send failures are
        // swallowed. The listener is cleared in any case, so the handler makes no further
        // callbacks to it.
        if (messenger != null) {
            try {
                Message message = Message.obtain();
                message.what = 2;
                messenger.send(message);
            } catch (Throwable e) {
                // ignored
            }
        }
        listener = null;
    }
}
