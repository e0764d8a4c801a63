/*
 * Screen handler that shows a WebCommand's URL in a WebToolbarView filling the activity. onCreate
 * requests window features, then wires a chrome client that copies page progress, title and
 * favicon onto the window. It loads the URL only on a fresh start. After re-creation, the page
 * comes back through onRestoreInstanceState, which restores the view state saved under
 * "garrorel:web". Closing from the view finishes the activity.
 */
package com.garrorel.android.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.garrorel.android.WebCommand;

import java.lang.reflect.Constructor;

final class WebViewHandler extends CommandHandler<WebCommand> {
    private WebToolbarView contentView;

    WebViewHandler(ActivityHost activity, WebCommand command) {
        super(activity, command);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void requestActionBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so these calls come ahead of
        // building the content.
        requestActionBar();
        activity.requestWindowFeature(Window.FEATURE_PROGRESS);
        activity.requestWindowFeature(Window.FEATURE_LEFT_ICON);

        contentView = new WebToolbarView(activity, new WebToolbarView.CloseListener() {
            @Override
            public void onClose() {
                activity.finish();
            }
        });

        contentView.setChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Window progress runs 0 to 10000 while WebView reports 0 to 100, so 50 percent
                // becomes 5000.
                activity.setProgress(newProgress * 100);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                activity.setTitle(title);
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                // Tries the Resources-aware constructor by reflection so the icon gets the screen
                // density. If that fails, it falls back to the deprecated bitmap-only one. Any
                // failure is swallowed so a bad icon never breaks the page.
                BitmapDrawable drawable = null;
                try {
                    Constructor<BitmapDrawable> constructor =
                            BitmapDrawable.class.getConstructor(Resources.class, Bitmap.class);

                    if (constructor != null) {
                        drawable = constructor.newInstance(activity.getResources(), icon);
                    }
                } catch (Throwable ignored) {}

                try {
                    if (drawable == null) {
                        drawable = new BitmapDrawable(icon);
                    }

                    activity.setFeatureDrawable(Window.FEATURE_LEFT_ICON, drawable);
                } catch (Throwable ignored) {}
            }
        });

        // Before API 18 the favicon database has to be opened explicitly, here at a private
        // "icons" directory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            WebIconDatabase.getInstance().open(activity.getDir("icons", Context.MODE_PRIVATE).getPath());
        }

        // On re-creation the URL isn't reloaded, leaving the page to the restored WebView state.
        if (savedInstanceState == null) {
            contentView.loadCommand(command);
        }
        FrameLayout wrapper = new FrameLayout(activity);
        wrapper.setBackgroundColor(Color.WHITE);
        wrapper.addView(contentView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        activity.setContentView(wrapper);
    }

    @Override
    void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // contentView is null until onCreate has run.
        if (contentView != null) {
            outState.putParcelable("garrorel:web", contentView.onSaveInstanceState());
        }
    }

    @Override
    void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Null when the saved bundle holds no web state.
        Parcelable instanceState = savedInstanceState.getParcelable("garrorel:web");
        if (instanceState != null && contentView != null) {
            contentView.onRestoreInstanceState(instanceState);
        }
    }

    /**
     * Empty body: this handler adds no action of its own on back.
     */
    @Override
    void onBackPressed() {}
}
