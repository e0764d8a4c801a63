/*
 * Shows an HTML banner in an AdView held by a FrameLayout that applies a portrait or landscape
 * height whenever the screen rotation changes. load reads both sizes from the impression JSON,
 * wires the AdView's events to the provider listener and starts loading the HTML. The layout is
 * built only when the page finishes, so getView returns null until then. An AtomicBoolean allows
 * at most one of onLoaded or onError per load, and destroy detaches the layout, releases the
 * AdView and clears both fields.
 */
package com.garrorel.android.internal;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.garrorel.android.AdError;
import com.garrorel.android.BannerAdView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

@Deprecated
final class InlineBannerAd extends WebContentHelper implements BannerAdImpl {

    /**
     * Reads prefix+"width" and prefix+"height", e.g. "pwidth" and "pheight" for prefix "p",
     * defaulting to 0 and 50 when absent; a null prefix reads the bare keys.
     */
    private static Point parsePoint(String prefix, JSONObject object) {
        if (prefix == null) {
            prefix = "";
        }
        Point result = new Point();
        result.x = object.optInt(prefix + "width", 0);
        result.y = object.optInt(prefix + "height", 50);
        return result;
    }

    /**
     * Rotations of 90 and 270 degrees count as landscape; 0, 180 and any other value fall back to
     * portrait.
     */
    private static Point selectSize(int rotation, Point portrait, Point landscape) {
        switch (rotation) {
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                return landscape;

            default:
                return portrait;
        }
    }

    /**
     * Only the height is taken from size, converted by SdkState.toPixels. The width always matches
     * the parent, so the width read by parsePoint never reaches the layout.
     */
    private static void applyLayoutParams(Context context, View view, Point size) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                SdkState.toPixels(context, size.y), Gravity.CENTER_HORIZONTAL | Gravity.FILL_VERTICAL);
        view.setLayoutParams(params);
    }

    private AdView adView;
    private FrameLayout layout;

    private void buildLayout(Context context, final AdView adView, final Point portrait, final Point landscape) {
        FrameLayout layout = new FrameLayout(context) {
            // Starts at -1, a value no rotation constant has, so the first measure always applies
            // a size.
            private int lastRotation = -1;

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                WindowManager window = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                @SuppressWarnings("deprecation")
                int rotation = window.getDefaultDisplay().getRotation();
                // Resize the ad only when the screen rotation changes
                if (rotation != lastRotation) {
                    lastRotation = rotation;
                    Point size = selectSize(rotation, portrait, landscape);
                    // The new params are set before super.onMeasure, so the new height already
                    // counts in this same measure pass.
                    applyLayoutParams(getContext(), adView, size);
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        layout.addView(adView);
        this.adView = adView;
        this.layout = layout;
    }

    @Override
    public void load(final Context context, BannerAdView.AdSize adSize, JSONObject impressionInfo,
            final AdProviderListener<BannerAdImpl> listener) {
        final Point portrait = parsePoint("p", impressionInfo);
        final Point landscape = parsePoint("l", impressionInfo);
        final AdView adView = new AdView(context, MraidController.Placement.INLINE);
        adView.setEventListener(new AdView.AdEventListener() {
            @Override
            public void onVisibilityChanged(AdView adView, boolean visible) {
                listener.onError(InlineBannerAd.this, AdError.AdUnloaded, null);
            }

            @Override
            public void onExpanded(AdView adView) {
                listener.onImpression(InlineBannerAd.this);
            }

            @Override
            public void onCollapsed(AdView adView) {
                listener.onClosed(InlineBannerAd.this);
            }

            @Override
            public boolean onUrlRequested(AdView adView, String url) {
                listener.onClick(InlineBannerAd.this);
                return openUrlExternally(context, url);
            }
        });
        // Shared by the page-finished, page-error and exception paths; the first to flip it wins
        // and later ones report nothing, e.g. an error after onPageFinished is ignored.
        final AtomicBoolean completed = new AtomicBoolean(false);
        adView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (completed.compareAndSet(false, true)) {
                    buildLayout(context, adView, portrait, landscape);
                    listener.onLoaded(InlineBannerAd.this);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (completed.compareAndSet(false, true)) {
                    listener.onError(InlineBannerAd.this, AdError.ServerFailure, null);
                }
            }
        });
        try {
            // An exception thrown while loading the HTML becomes a ServerFailure carrying that
            // exception, unless a WebView callback has already completed the load.
            loadHtml(adView, impressionInfo, "banner");
        } catch (Exception e) {
            if (completed.compareAndSet(false, true)) {
                listener.onError(this, AdError.ServerFailure, e);
            }
        }
    }

    @Override
    public View getView() {
        return layout;
    }

    @Override
    public void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void resume() {
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void setVisible(boolean visible) {
        adView.setAdVisible(visible);
    }

    @Override
    public void destroy() {
        // Removes the layout from whatever ViewGroup holds it before the AdView is released.
        // Nulling both fields afterwards turns later pause and resume calls into no-ops.
        if (layout != null) {
            ViewParent parent = layout.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(layout);
            }
        }
        if (adView != null) {
            adView.release();
        }
        adView = null;
        layout = null;
    }

}
