/*
 * Runs an interstitial ad full screen inside a host activity, driven by that activity's lifecycle
 * callbacks. onCreate reads the options bundle, base URL and HTML from the launching intent,
 * builds an AdView, wires its display, progress, page and event listeners, and loads the HTML. The
 * ad's display listener updates the fullscreen flag and the requested orientation, and finishing
 * the page load makes the ad visible. A visibility change, or the first URL request, finishes the
 * activity. An optional progress dialog appears only after a delay and hides once loading reaches
 * 100.
 */
package com.garrorel.android.internal;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.concurrent.atomic.AtomicBoolean;

final class InterstitialController extends ActivityDelegate {

  /**
   * Shows a progress bar only if loading lasts longer than 500 ms, so fast loads never flash the
   * dialog; hide and onStop cancel a pending show.
   */
  private static final class ProgressDialog extends Dialog {
    private ProgressBar progressBar;
    /**
     * True while a delayed show is pending; cleared when the show runs or is cancelled.
     */
    private boolean showing = false;
    private final Handler handler = new Handler();
    private final Runnable showRunnable = new Runnable() {
      @Override public void run() {
        // If hide() or onStop() runs before the delay ends, showing is cleared and this post does
        // nothing. Nor does it once the activity is finishing, whose window is going away.
        if (showing && !getOwnerActivity().isFinishing()) {
          showing = false;
          showNow();
        }
      }
    };
    /**
     * Stored so a value set before onCreate builds the bar is applied once the bar exists.
     */
    private int progress = 0;

    /**
     * The context must be an Activity, or the cast throws ClassCastException.
     */
    public ProgressDialog(Context context) {
      super(context, android.R.style.Theme_Translucent);
      // Kept so the delayed show can see whether the activity is finishing.
      setOwnerActivity((Activity) context);
      setCancelable(true);
      setCanceledOnTouchOutside(false);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      progressBar = new ProgressBar(getContext());
      progressBar.setMax(100);
      progressBar.setIndeterminate(false);
      progressBar.setProgress(progress);
      final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      setContentView(progressBar, lp);
      final Window w = getWindow();
      w.setGravity(Gravity.CENTER);
      w.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
      final WindowManager.LayoutParams wlp = w.getAttributes();
      wlp.dimAmount = 0.2f;
      // Replaces every window flag with FLAG_DIM_BEHIND alone, dimming what lies behind to 20%.
      wlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
      w.setAttributes(wlp);
    }

    private void showNow() {
      super.show();
    }

    /**
     * Repeated calls while a show is pending queue no further posts.
     */
    @Override public void show() {
      if (!showing) {
        showing = true;
        handler.postDelayed(showRunnable, 500);
      }
    }

    @Override public void hide() {
      super.hide();
      showing = false;
      handler.removeCallbacks(showRunnable);
    }

    /**
     * Clears every pending message on the handler, not only the show runnable.
     */
    @Override public void onStop() {
      super.onStop();
      showing = false;
      handler.removeCallbacksAndMessages(null);
    }

    public void setProgress(int v) {
      progress = v;
      if (progressBar != null) {
        progressBar.setProgress(v);
      }
    }
  }

  /**
   * Starts true; the ad can change it, and it is applied again after every page load.
   */
  private boolean fullscreen = true;
  private AdView webView;
  private ProgressDialog progressDialog;

  InterstitialController(ActivityHost activity) {
    super(activity);
  }

  private void applyFullscreen() {
    if (fullscreen) {
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    } else {
      activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
  }

  @Override void onCreate(Bundle savedInstanceState) {
    final Intent intent = activity.getIntent();
    activity.requestWindowFeature(Window.FEATURE_NO_TITLE);

    final Bundle extra = intent.getBundleExtra("com.garrorel.android.InterstitialOpts");
    webView = new AdView(activity, extra, MraidController.Placement.INTERSTITIAL, new AdView.DisplayListener() {
      @Override public void onFullscreenChange(boolean v) {
        fullscreen = v;
        applyFullscreen();
      }

      @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
      @Override public void onOrientationChange(int orient) {
        // Any value other than portrait or landscape leaves the orientation to the user. The USER_
        // variants need API 18; older devices fall back to the SENSOR_ variants.
        int sdkorient = ActivityInfo.SCREEN_ORIENTATION_USER;
        switch (orient) {
        case Configuration.ORIENTATION_PORTRAIT:
          sdkorient =
              (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
              ? ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
              : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
          break;
        case Configuration.ORIENTATION_LANDSCAPE:
          sdkorient =
              (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
              ? ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
              : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
          break;
        }
        activity.setRequestedOrientation(sdkorient);
      }
    });

    // The dialog is created unless the "no_progress" option is true.
    final boolean showProgress = !extra.getBoolean("no_progress", false);
    if (showProgress) {
      progressDialog = new ProgressDialog(activity);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override public void onCancel(DialogInterface dialog) {
          activity.finish();
        }
      });
      webView.setWebChromeClient(new WebChromeClient() {
        @Override public void onProgressChanged(WebView view, int progress) {
          // At 100 a pending show is cancelled; any other value schedules the delayed show (at
          // most once) and updates the bar.
          if (progress == 100) {
            progressDialog.hide();
          } else {
            progressDialog.show();
            progressDialog.setProgress(progress);
          }
        }
      });
    }

    webView.setWebViewClient(new WebViewClient() {
      @Override public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The ad is made visible only after the page finishes, and fullscreen is applied again at
        // that point.
        webView.setAdVisible(true);
        applyFullscreen();
      }
    });

    // Lets only the first URL request through: it is sent to the host and the activity finishes.
    // Later requests return false.
    final AtomicBoolean didOpenURL = new AtomicBoolean(false);
    webView.setEventListener(new AdView.AdEventListener() {
      // Any visibility change finishes the activity, whichever value v has.
      @Override public void onVisibilityChanged(AdView view, boolean v) {
        activity.finish();
      }
      @Override public void onExpanded(AdView view) {}
      @Override public void onCollapsed(AdView view) {}
      @Override public boolean onUrlRequested(AdView view, String uri) {
        if (didOpenURL.compareAndSet(false, true)) {
          activity.sendOpenUrl(uri);
          activity.finish();
          return true;
        }
        return false;
      }
    });

    activity.setContentView(webView);

    final String baseurl = intent.getStringExtra("com.garrorel.android.BaseUrl");
    final String html = intent.getStringExtra("com.garrorel.android.HtmlContent");
    // The base URL also serves as the history URL.
    webView.loadAdData(baseurl, html, "text/html", "UTF-8", baseurl);
  }

  @Override void onStop() {
    if (webView != null) {
      webView.pause();
    }
  }

  @Override void onDestroy() {
    if (webView != null) {
      webView.release();
    }
  }

  /**
   * Dismisses the progress dialog when one was created.
   */
  @Override void onBackPressed() {
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }
}
