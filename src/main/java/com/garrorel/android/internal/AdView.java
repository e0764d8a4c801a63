/*
 * Hosts an MRAID ad in a web view inside a RelativeLayout, with an optional drawn close button,
 * and can expand the ad into a fullscreen dialog. A constructor builds an MraidController and then
 * the views through setupViews, and routes the controller's callbacks to applyProperties, the
 * AdEventListener and the DisplayListener. Touches pass through a GestureDetector that marks a
 * pending click on the MraidWebViewClient, so the next navigation goes to the event listener
 * instead of loading. expand either moves the live content into an ExpandedDialog or opens a
 * second AdView on the same bridge, and onExpandedDismissed puts things back. release must be the
 * last call, since most methods dereference the web view it sets to null.
 */
package com.garrorel.android.internal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;

@SuppressLint("ViewConstructor")
final class AdView extends RelativeLayout {

	/**
	 * Called from expand's dismiss handler after the expanded dialog closes, with the AdView that
	 * was expanded.
	 */
	public interface DismissListener {
		void onDismissed(AdView adView);
	}

	/**
	 * Receives orientation and fullscreen requests from the Bundle attributes and from the
	 * controller's callbacks; it may be null, and each call site checks for that.
	 */
	interface DisplayListener {
		void onOrientationChange(int orientation);
		void onFullscreenChange(boolean fullscreen);
	}

	/**
	 * The controller's openUrl callback returns onUrlRequested's result, while
	 * shouldOverrideUrlLoading ignores it and blocks the load either way.
	 */
	interface AdEventListener {
		boolean onUrlRequested(AdView adView, String url);
		void onExpanded(AdView adView);
		void onCollapsed(AdView adView);
		void onVisibilityChanged(AdView adView, boolean visible);
	}

	/**
	 * Registers the controller as the JavaScript handler named mraid and reports every layout pass
	 * to it, so the controller hears of size and position changes.
	 */
	private static final class MraidWebView extends JsWebView {
		MraidController bridge;

		MraidWebView(Context context, MraidController bridge) {
			super(context);
			setBackgroundColor(Color.argb(1, 255, 255, 255));
			setLayoutParams(new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			disableLongClick();

			this.bridge = bridge;
			registerHandler("mraid", bridge);
		}

		@Override
		public void destroy() {
			super.destroy();
			bridge = null;
		}
		
		@Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			bridge.notifyContainerChanged(this);
		}
	}
	
	/**
	 * Feeds TapGestureListener, which marks a pending click for each recognized tap.
	 */
	private final GestureDetector gestureDetector;
	/**
	 * Created with the view, before setupViews installs it, and kept for the whole AdView; it
	 * holds the click-pending flag and does the MRAID script injection.
	 */
	private final MraidWebViewClient webViewClient = new MraidWebViewClient();

	private RelativeLayout contentLayout;
	private MraidWebView webView;
	private View placeholderView;

	/**
	 * Set by setCloseButtonVisible from useCustomClose; when true the button shows level 0, the
	 * transparent image, and the interstitial delay runnable leaves it that way.
	 */
	private boolean closeEnabled;
	private ImageButton closeButton;
	private ExpandedDialog expandedDialog;

	private AdEventListener eventListener;

	private AdView(Context context) {
		super(context);
		gestureDetector = new GestureDetector(context, new TapGestureListener());
		gestureDetector.setIsLongpressEnabled(false);
	}

	/**
	 * No attributes and no display listener; the placement alone decides interstitial behaviour.
	 */
	AdView(Context context, MraidController.Placement placement) {
		this(context, null, placement, null);
	}

	/**
	 * The controller is built first, then the views, then the Bundle is applied; the attribute
	 * handling reads webView.bridge and calls setJsDialogsEnabled, so setupViews has to run before
	 * it.
	 */
	AdView(Context context, Bundle attrs, MraidController.Placement placement, final DisplayListener displayListener) {
		this(context);

		// Scrolling stays locked unless the Bundle holds scroll_enabled set to true; a null Bundle
		// or a missing key both lock it.
		boolean scrollEnabled = (attrs != null && attrs.containsKey("scroll_enabled") && attrs.getBoolean("scroll_enabled"));
		MraidController bridge = new MraidController(this, placement, new MraidController.Listener() {
			// Each property change re-applies close-button and background state, then forwards the
			// requested orientation to the display listener.
			@Override public void onPropertiesChanged(MraidController.ViewState properties, int changes) {
				applyProperties(properties, changes);
				if (displayListener != null) {
					displayListener.onOrientationChange(properties.getRequestedOrientation());
				}
			}

			@Override public boolean openUrl(String url) {
				// Answers false when there is no event listener.
				return eventListener != null && eventListener.onUrlRequested(AdView.this, url);
			}

			@Override public void onVisibilityChange(boolean visible) {
				if (eventListener != null) {
					eventListener.onVisibilityChanged(AdView.this, visible);
				}
			}

			@Override public void setStatusBarHidden(boolean hidden) {
				if (displayListener != null) {
					displayListener.onFullscreenChange(hidden);
				}
			}
		});

		setupViews(context, bridge, !scrollEnabled);

		long closeDelay = 0;
		boolean isInterstitial = (placement == MraidController.Placement.INTERSTITIAL);
		if (attrs != null) {
			if (attrs.containsKey("show_close_delay")) {
				closeDelay = attrs.getLong("show_close_delay");
			}
			if (attrs.containsKey("show_status_bar")) {
				// show_status_bar is turned into a hidden flag: true tells the display listener
				// fullscreen is false.
				boolean hidden = !attrs.getBoolean("show_status_bar", false);
				if (displayListener != null) {
					displayListener.onFullscreenChange(hidden);
				}
			}
			if (attrs.containsKey("background_color")) {
				int backgroundColor = attrs.getInt("background_color");
				// Example: background_color 0x80000000 has alpha 128, so with no show_close_delay,
				// or one of 0, the delay becomes 3000 ms; an opaque color leaves it at 0.
				if (closeDelay == 0 && Color.alpha(backgroundColor) != 255) {
					closeDelay = 3000; // delay the close button for translucent backgrounds
				}
				setBackgroundColor(backgroundColor);
				// Also stored on the controller, because applyProperties resets the background to
				// containerBackgroundColor on every property change.
				webView.bridge.getProperties().containerBackgroundColor = backgroundColor;
			}
			if (attrs.containsKey("orientation")) {
				int forceOrientation = attrs.getInt("orientation");
				// Kept in the controller's properties and also sent straight to the display
				// listener so the host can apply it at once.
				webView.bridge.getProperties().forceOrientation = forceOrientation;
				if (displayListener != null) {
					displayListener.onOrientationChange(forceOrientation);
				}
			}
			setJsDialogsEnabled(!attrs.getBoolean("enable_js_dialogs", false));
		}
		if (isInterstitial) {
			// Interstitials get a close button, hidden until the delay has passed
			updateCloseButton(true, true);
			// updateCloseButton(true, true) starts the image at level 0; after closeDelay
			// milliseconds, or at once when the delay is 0, level 1 draws the button unless
			// useCustomClose has set closeEnabled meanwhile.
			if (closeDelay != 0) {
				postDelayed(new Runnable() {
					@Override public void run() {
						// release() clears closeButton, and this post is not removed then.
						if (!closeEnabled && closeButton != null) {
							closeButton.setImageLevel(1);
						}
					}
				}, closeDelay);
			} else if (!closeEnabled) {
				closeButton.setImageLevel(1);
			}
		}
	}

	/**
	 * Builds the view shown in the dialog when expand gets a URL: its controller is created from
	 * the parent's bridge, a visibility change collapses that parent bridge, and status bar
	 * requests do nothing.
	 */
	private AdView(Context context, MraidController bridge, final DisplayListener displayListener) {
		this(context);

		MraidController childBridge = new MraidController(this, bridge, new MraidController.Listener() {
			@Override public void onPropertiesChanged(MraidController.ViewState properties, int changes) {
				applyProperties(properties, changes);
				if (displayListener != null) {
					displayListener.onOrientationChange(properties.getRequestedOrientation());
				}
			}

			@Override public boolean openUrl(String url) {
				return eventListener != null && eventListener.onUrlRequested(AdView.this, url);
			}

			@Override public void onVisibilityChange(boolean visible) {
				bridge.collapse();
			}

			@Override public void setStatusBarHidden(boolean shouldHide) {
				// Nothing
			}
		});
		setupViews(context, childBridge, true);
		// The button is added before setCloseButtonVisible so the level from useCustomClose lands
		// on an existing button rather than only being stored in closeEnabled.
		setCloseButtonShown(true);
		setCloseButtonVisible(webView.bridge.getProperties().useCustomClose);
	}

	@SuppressLint("ClickableViewAccessibility")
	private void setupViews(Context context, MraidController bridge, boolean disableScroll) {
		setBackgroundColor(Color.BLACK);

		contentLayout = new RelativeLayout(context);
		contentLayout.setBackgroundColor(Color.TRANSPARENT);
		contentLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
		contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		addView(contentLayout);

		webView = new MraidWebView(context, bridge);
		if (disableScroll) {
			webView.lockScrolling();
		}
		webView.setWebViewClient(webViewClient);
		contentLayout.addView(webView, 0, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Every tap form only sets the pending-click flag and returns false, so the detector never
	 * consumes the gesture and the web view still receives it.
	 */
	private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			webViewClient.markClickPending();
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			webViewClient.markClickPending();
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			webViewClient.markClickPending();
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			webViewClient.markClickPending();
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			webViewClient.markClickPending();
		}
	}

	/**
	 * Lets the detector see touches bound for children; since its listener returns false it
	 * normally reports nothing handled, and super decides whether to intercept.
	 */
	@Override public boolean onInterceptTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event) || super.onInterceptTouchEvent(event);
	}

	/**
	 * The close-button level is re-applied only when changes has the bit of value 4 set, e.g.
	 * changes 5 (4|1) does and 3 does not; the container background is set on every call.
	 */
	private void applyProperties(MraidController.ViewState properties, int changes) {
		if ((changes & 4) != 0) {
			setCloseButtonVisible(properties.useCustomClose);
		}
		setBackgroundColor(properties.containerBackgroundColor);
	}

	/**
	 * true selects level 0, the transparent image, and false level 1, the button image; the value
	 * is kept in closeEnabled even when no button exists yet.
	 */
	private void setCloseButtonVisible(boolean visible) {
		closeEnabled = visible;
		if (closeButton != null) {
			closeButton.setImageLevel(visible ? 0 : 1);
		}
	}

	/**
	 * The deprecated setter is called with null to drop the ImageButton's default background
	 * before a transparent color is set.
	 */
	@SuppressWarnings("deprecation")
	private static void applyBackground(View view, Drawable drawable) {
		view.setBackgroundDrawable(drawable);
	}

	/**
	 * Adds or removes the button; a button created here starts at level 1.
	 */
	private void setCloseButtonShown(boolean visible) {
		updateCloseButton(visible, false);
	}

	/**
	 * Creates the button once and later only re-adds it to or removes it from contentLayout, so
	 * its level survives hiding; enabled matters only on creation, giving level 0 when true and 1
	 * when false.
	 */
	private void updateCloseButton(boolean visible, boolean enabled) {
		if (visible) {
			if (closeButton == null) {
				int size = SdkState.toPixels(getContext(), 50);
				int pad = SdkState.toPixels(getContext(), 10);

				closeButton = new ImageButton(getContext());
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
				params.addRule(ALIGN_PARENT_TOP);
				params.addRule(ALIGN_PARENT_RIGHT);
				closeButton.setLayoutParams(params);
				closeButton.setPadding(pad, pad, pad, pad);
				closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
				applyBackground(closeButton, null);
				closeButton.setBackgroundColor(Color.TRANSPARENT);
				// The image is decoded from EncodedPngImage's bytes each time a button is created.
				Drawable buttonDrawable = Drawable.createFromStream(new ByteArrayInputStream(EncodedPngImage.getImageBytes()), "close-button.png");
				// Level 0 hides the button, level 1 shows it
				LevelListDrawable drawableLevels = new LevelListDrawable();
				drawableLevels.addLevel(0, 0, new ColorDrawable(Color.TRANSPARENT));
				// Level 1 wraps the image in PressedTintDrawable so it darkens with gray while
				// pressed.
				drawableLevels.addLevel(1, 1, new PressedTintDrawable(buttonDrawable, Color.GRAY));
				closeButton.setImageDrawable(drawableLevels);
				if (enabled) {
					closeButton.setImageLevel(0);
				} else {
					closeButton.setImageLevel(1);
				}
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						// The click goes to the controller's hide whatever level is shown, since
						// the level changes only the image.
						webView.bridge.hide(true);
					}
				});
				contentLayout.addView(closeButton);
			} else if (closeButton.getParent() == null) {
				contentLayout.addView(closeButton);
			}
		} else {
			if (closeButton != null) {
				contentLayout.removeView(closeButton);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void setHardwareLayer(boolean enabled) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			int layer = enabled ? View.LAYER_TYPE_HARDWARE: View.LAYER_TYPE_SOFTWARE;
			if (webView.getLayerType() != layer) {
				webView.setLayerType(layer, null);
			}
		}
	}

	public void runScript(String js) {
		webView.evaluateJs(js);
	}

	/**
	 * Removes all children and destroys the web view; runScript, pause, resume and the other
	 * methods dereference webView, so nothing should be called on this view afterwards.
	 */
	public void release() {
		removeAllViews();
		placeholderView = null;
		contentLayout = null;
		closeButton = null;
		webView.destroy();
		webView = null;
		eventListener = null;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void pause() {
		webView.onPause();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void resume() {
		webView.onResume();
	}

	public void setJsDialogsEnabled(boolean enabled) {
		webView.setAlertsEnabled(enabled);
	}

	/**
	 * registerClient passes the caller's client to MraidWebViewClient instead of replacing it on
	 * the web view, so script serving and click handling stay in place.
	 */
	public void setWebViewClient(WebViewClient webViewClient) {
		this.webViewClient.registerClient(webViewClient);
	}

	public void setWebChromeClient(WebChromeClient webChromeClient) {
		webView.setWebChromeClient(webChromeClient);
	}

	public void setEventListener(AdEventListener eventListener) {
		this.eventListener = eventListener;
	}

	void setAdVisible(boolean visible) {
		webView.bridge.setViewable(visible);
	}

	/**
	 * A null baseUrl gets a fixed default; the content goes through injectMraidScript, which
	 * changes it only when request interception is unavailable.
	 */
	public void loadAdData(String baseUrl, String content, String mimeType, String encoding, String historyUrl) {
		if (baseUrl == null) {
			baseUrl = "http://ad.adsdk.example/";
		}
		String data = webViewClient.injectMraidScript(content);
		webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}

	/**
	 * Snapshots the view for the placeholder shown while content is expanded. With no drawing
	 * cache, a black drawable scaled to the view size is returned; otherwise a bitmap is created
	 * from the cache before the cache is destroyed.
	 */
	private static Drawable captureView(View view) {
		Drawable drawable;
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		if (bitmap == null) {
			drawable = new ScaleDrawable(new ColorDrawable(Color.BLACK), Gravity.CENTER, view.getWidth(), view.getHeight());
		} else {
			bitmap = Bitmap.createBitmap(bitmap); // clone
			view.destroyDrawingCache();
			drawable = new BitmapDrawable(view.getContext().getResources(), bitmap);
		}
		return drawable;
	}

	/**
	 * Returns false with no changes while a dialog is open. With url null the live contentLayout
	 * moves into the dialog and a snapshot ImageView holds its place at index 0; with a url a
	 * child AdView on the same bridge loads it. On dismissal onExpandedDismissed runs first, then
	 * a child is released, the listener called and the background reset to
	 * containerBackgroundColor.
	 */
	public boolean expand(String url, final MraidController.ViewState properties, final DismissListener listener) {
		if (expandedDialog != null) {
			Log.d("AdSdk", "WebView is already expanded");
			return false;
		}
		View content;
		if (url == null) {
			placeholderView = new ImageView(getContext());
			((ImageView) placeholderView).setImageDrawable(captureView(webView));
			placeholderView.setBackgroundColor(Color.TRANSPARENT);
			placeholderView.setLayoutParams(new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			// contentLayout has to leave this view before the dialog's container adds it, as a
			// view can have only one parent.
			removeView(contentLayout);
			addView(placeholderView, 0);
			content = contentLayout;
			setCloseButtonShown(true);
			// The button goes onto contentLayout, which now sits in the dialog, with its level set
			// from useCustomClose.
			setCloseButtonVisible(properties.useCustomClose);
			if (properties.hasBackgroundColor) {
				setBackgroundColor(properties.backgroundColor);
			}
		} else {
			AdView expanded = new AdView(getContext(), webView.bridge, null);
			// The child shares this view's event listener, so its URL requests reach the same
			// receiver.
			expanded.setEventListener(eventListener);
			expanded.webView.loadUrl(url);
			if (properties.hasBackgroundColor) {
				expanded.webView.bridge.getProperties().containerBackgroundColor = properties.backgroundColor;
				expanded.setBackgroundColor(properties.backgroundColor);
			}
			content = expanded;
		}
		expandedDialog = new ExpandedDialog(getContext(), content, properties);
		expandedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface dialog) {
				onExpandedDismissed();
				// A child AdView built for a URL is not reused, so its web view is destroyed here.
				if (content instanceof AdView) {
					((AdView) content).release();
				}
				if (listener != null) {
					listener.onDismissed(AdView.this);
				}
				setBackgroundColor(properties.containerBackgroundColor);
			}
		});
		expandedDialog.show();
		if (eventListener != null) {
			eventListener.onExpanded(this);
		}
		return true;
	}

	/**
	 * Dismissing runs the listener set in expand, which clears expandedDialog; with no dialog open
	 * nothing happens.
	 */
	public void closeExpanded() {
		if (expandedDialog != null) {
			expandedDialog.dismiss();
		}
	}

	/**
	 * Clearing expandedDialog first lets expand open a new dialog later. Then the close button is
	 * removed, and in the url-null case contentLayout is taken out of the dialog container and
	 * re-added in place of the placeholder, before the collapse is reported.
	 */
	private void onExpandedDismissed() {
		expandedDialog = null;
		setCloseButtonShown(false);
		if (placeholderView != null) {
			removeView(placeholderView);
			placeholderView = null;
			ViewGroup contentParent = (ViewGroup) contentLayout.getParent();
			if (contentParent != null) {
				contentParent.removeView(contentLayout);
			}
			addView(contentLayout);
		}
		if (eventListener != null) {
			eventListener.onCollapsed(this);
		}
	}

	/**
	 * Fullscreen dialog holding the expanded content; while started it applies the requested
	 * orientation to the owner activity, and when stopped it puts back the orientation read at
	 * construction.
	 */
	private static class ExpandedDialog extends Dialog {
		// The orientation requested while the dialog is shown
		final int requestedOrientation;
		// The activity's orientation from before the dialog was shown
		final int originalOrientation;

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
		private static int toScreenOrientation(int orientation) {
			switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
					return ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
				else
					return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			case Configuration.ORIENTATION_LANDSCAPE:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
					return ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
				else
					return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			default:
				return ActivityInfo.SCREEN_ORIENTATION_USER;
			}
		}

		public ExpandedDialog(Context context, View content, MraidController.ViewState properties) {
			super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
			if (context instanceof Activity) {
				// getContext() is the dialog's theme wrapper, so the activity is kept as the owner.
				setOwnerActivity((Activity) context);
				this.originalOrientation = ((Activity) context).getRequestedOrientation();
			} else {
				this.originalOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
			}
			this.requestedOrientation = toScreenOrientation(properties.forceOrientation);
			RelativeLayout container = new RelativeLayout(context);
			container.setBackgroundColor(properties.backgroundColor);
			container.addView(content);
			setContentView(container, new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}

		@SuppressLint("WrongConstant")
		@Override protected void onStart() {
			super.onStart();
			// getOwnerActivity is null when the context was not an Activity, and instanceof is
			// false for null, so no orientation is set then.
			if (getOwnerActivity() instanceof Activity && requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
				getOwnerActivity().setRequestedOrientation(requestedOrientation);
			}
		}

		@SuppressLint("WrongConstant")
		@Override protected void onStop() {
			super.onStop();
			if (getOwnerActivity() instanceof Activity && requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
				getOwnerActivity().setRequestedOrientation(originalOrientation);
			}
		}
	}

	/**
	 * One drawable serves both pressed and default states, multiplied by tintColor while pressed,
	 * so no separate pressed image is needed.
	 */
	private static class PressedTintDrawable extends StateListDrawable {
		private final int tintColor;

		public PressedTintDrawable(Drawable drawable, int tintColor) {
			this.tintColor = tintColor;
			addState(new int[] {android.R.attr.state_pressed}, drawable);
			addState(new int[] {}, drawable);
		}

		/**
		 * Example: {state_pressed, state_enabled} applies the multiply filter and {state_enabled}
		 * clears it; super then picks the state's drawable.
		 */
		@Override protected boolean onStateChange(int[] states) {
			boolean pressed = false;
			for (int state: states) {
				if (state == android.R.attr.state_pressed) {
					pressed = true;
					break;
				}
			}
			if (pressed) {
				super.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
			} else {
				super.clearColorFilter();
			}
			return super.onStateChange(states);
		}
	}

	/**
	 * Supplies the MRAID script and bundled resources, by request interception when the platform
	 * has it and by rewriting the HTML otherwise, and turns the first navigation after a tap into
	 * an onUrlRequested call.
	 */
	private final class MraidWebViewClient extends WebViewClientBase {
		private boolean clickPending = false;

		/**
		 * Checks by reflection, on each call, whether WebViewClient declares
		 * shouldInterceptRequest(WebView, String).
		 */
		private boolean isInterceptSupported() {
			try {
				WebViewClient.class.getMethod("shouldInterceptRequest", WebView.class, String.class);
			} catch (NoSuchMethodException e) {
				return false;
			}
			return true;
		}

		private void markClickPending() {
			clickPending = true;
		}

		@Override
		public void onPageFinished(WebView v, String url) {
			super.onPageFinished(v, url);
			// Makes the web view transparent once the page finishes, so the AdView's background
			// color shows through.
			v.setBackgroundColor(Color.TRANSPARENT);
		}

		/**
		 * Only the first occurrence of url is replaced, with a PNG data URI whose base64 has no
		 * line breaks; content without url comes back unchanged.
		 */
		private String replaceWithBase64Image(String content, String url, byte[] data) {
			int index = content.indexOf(url);
			if (index != -1) {
				content = content.substring(0, index) +
						"data:image/png;base64," + Base64.encodeToString(data, Base64.NO_WRAP) +
						content.substring(index + url.length());
			}
			return content;
		}

		/**
		 * With interception the content is returned untouched, since shouldInterceptRequest serves
		 * mraid.js and the close image. Otherwise the script goes right after the opening head
		 * tag, else at the first body tag, else at the start. Example: "<html><head><title>" has
		 * "<head" at 6 and its ">" at 11, so insertion is at 12.
		 */
		private String injectMraidScript(String content) {
			if (!isInterceptSupported()) {
				content = replaceWithBase64Image(content, "_apresource://close_button.png", EncodedPngImage.getImageBytes());

				// Without request interception, inline the MRAID script when the page refers to mraid.js
				int location = content.indexOf("mraid.js");
				if (location != -1 && content.charAt(location) != '/') {
					String mraidScript = ScriptResource.getScript();

					int insertAt = content.indexOf("<head");
					if (insertAt != -1) {
						insertAt = content.indexOf(">", insertAt);
						if (insertAt != -1) {
							insertAt++;
						}
					}
					if (insertAt == -1) {
						insertAt = content.indexOf("<body");
					}
					if (insertAt == -1) {
						insertAt = 0;
					}
					content = content.substring(0, insertAt) + "<script>\n" + mraidScript + "\n</script>" + content.substring(insertAt);
				}
			}
			return content;
		}

		/**
		 * The pending flag is consumed by the first navigation after any tap; that load is blocked
		 * and handed to the event listener. Without a pending click the base class decides.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A load that follows a user gesture is handed to the event listener
			if (clickPending) {
				clickPending = false;
				if (eventListener != null) {
					eventListener.onUrlRequested(AdView.this, url);
				}
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			if (url == null) {
				return super.shouldInterceptRequest(view, url);
			} else if (url.endsWith("/mraid.js")) {
				return new WebResourceResponse("text/javascript", "UTF-8", new ByteArrayInputStream(ScriptResource.getScriptBytes()));
			} else if (url.endsWith("_apresource://close_button.png")) {
				return new WebResourceResponse("image/png", null, new ByteArrayInputStream(EncodedPngImage.getImageBytes()));
			} else if (url.endsWith("_apresource://handlebars.runtime-v2.0.0.js")) {
				return new WebResourceResponse("text/javascript", "UTF-8", new ByteArrayInputStream(HandlebarsScript.getScriptBytes()));
			} else {
				return super.shouldInterceptRequest(view, url);
			}
		}
	}
}
