package com.garrorel.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garrorel.android.internal.AdRequest;
import com.garrorel.android.internal.BannerAdHolder;
import com.garrorel.android.internal.BannerRequest;
import com.garrorel.android.internal.SdkState;

import java.util.Map;

/**
 * Display banner ads.
 * 
 * A BannerAdView is a {@link android.view.View View} that loads and displays
 * banner ads. You can include a BannerAdView in your layout XML, or create and
 * add it dynamically. In edit mode it shows a placeholder banner.
 * <p>
 * Ads are only requested while the view is shown and not {@link #pause()
 * paused}; a request made while it cannot be displayed is deferred until it
 * becomes displayable. After each load or failed load another load is
 * scheduled using the ad's refresh interval. A failed load removes the current
 * ad and the listener's
 * {@link AdListener#onBannerFailedToLoad(BannerAdView, AdError)
 * onBannerFailedToLoad} callback is called. Once {@link #destroy()} has been
 * called, no further loads are made.
 */
@Deprecated
public final class BannerAdView extends ViewGroup {

	@Deprecated
	public interface AdListener {
		public void onBannerLoaded(BannerAdView ad);
		public void onBannerFailedToLoad(BannerAdView ad, AdError error);
		public void onBannerBeginAction(BannerAdView ad);
		public void onBannerFinishAction(BannerAdView ad);
		public void onBannerClick(BannerAdView ad);
	}
	
	@Deprecated
	public enum AdSize {
        DEFAULT,
        MEDIUM
    }

    /**
     * Once set, this is never cleared, and loadAd returns early for the rest of the view's life.
     */
    private boolean destroyed = false;

    private AdListener adListener;
    private AdSize adSize = AdSize.DEFAULT;

    /**
     * Only steers loads started by visibility changes. Refreshes already posted by scheduleRefresh
     * still run.
     */
    private boolean autoRefresh = true;
    /**
     * Set when a load was asked for while the view could not be shown. The load is made on the
     * next change to displayable, even before nextRefreshTime.
     */
    private boolean refreshPending = false;
    /**
     * fetchAd ignores requests before this time. scheduleRefresh sets it to half the refresh
     * interval after a load finishes.
     */
    private long nextRefreshTime;
    /**
     * True while a request is in flight. It limits the view to one outstanding load.
     */
    private boolean loadPending = false;
    /**
     * Nesting depth of pause(). Only the 0 to 1 and 1 to 0 changes have effects.
     */
    private int pauseCount = 0;

    /**
     * Goes through loadAd, so a refresh that fires while hidden, paused or destroyed is deferred
     * or dropped.
     */
    private final Runnable refreshRunnable = new Runnable() {
		public void run() {
			loadAd();
		}
	};

    /**
     * Last result of isDisplayable. updateWindowVisibility acts only when this value changes.
     */
    private boolean windowVisible = false;
    private Map<String, String> adParameters;
    private BannerAdHolder loadedAd;
    private View adView;

	/**
	 * Posted for the ad's remaining lifetime. It checks expiry again when it runs, then drops the
	 * ad and reports AdUnloaded. It does not schedule a new load.
	 */
	private final Runnable expiryRunnable = new Runnable() {
		public void run() {
			if (loadedAd != null && loadedAd.isExpired()) {
				Log.w("GarroRel", "Banner has expired");
				
				applyLoadedAd(null);
				if (adListener != null) {
					adListener.onBannerFailedToLoad(BannerAdView.this, AdError.AdUnloaded);
				}
			}
		}
	};

	/**
	 * Basic constructor for banner ads.
	 * 
	 * @param context the view's context.
	 * 
	 * @see #fetchAd()
	 */
    public BannerAdView(Context context) {
        super(context);
        initPreview();
    }

	/**
	 * Basic constructor that allows views to be constructed from XML.
	 * 
	 * @param context the view's context.
	 * @param attributes the attributes for the view.
	 * 
	 * @see #fetchAd()
	 */
    public BannerAdView(Context context, AttributeSet attributes) {
        super(context, attributes);
        initPreview();
    }

	/**
	 * Basic constructor that allows views to be constructed from XML.
	 * 
	 * @param context the view's context.
	 * @param attributes the attributes for the view.
	 * @param defStyle the default style for the view.
	 * 
	 * @see #fetchAd()
	 */
    public BannerAdView(Context context, AttributeSet attributes, int defStyle) {
        super(context, attributes, defStyle);
        initPreview();
    }

	/**
	 * Builds a fixed placeholder only inside layout editors. It sets adView, so isLoaded returns
	 * true there.
	 */
	private void initPreview() {
		if (isInEditMode()) {
			FrameLayout frame = new FrameLayout(getContext());
			TextView text = new TextView(getContext());
			text.setText("GarroRel Banner Ad");
			text.setTextSize(26.0f);
			text.setGravity(Gravity.CENTER);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, SdkState.toPixels(getContext(), 50));
			params.gravity = Gravity.CENTER;
			text.setLayoutParams(params);
			frame.addView(text);

			adView = frame;
			addView(adView);
		}
	}

	/**
	 * Return whether this view currently holds an ad view.
	 * 
	 * @return true if this ad is loaded.
	 */
	public boolean isLoaded() {
		return adView != null;
	}

	/**
	 * Set the size of the banner.
	 * 
	 * This should be called before the first call to {@link #fetchAd()}.
	 * 
	 * @param adSize The size of the banner.
	 */
    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

	/**
	 * Get the banner size for this view.
	 * 
	 * @return The banner size.
	 */
    public AdSize getAdSize() {
        return adSize;
    }

	/**
	 * Enable auto-refresh of ads.
	 * 
	 * @param autoRefresh enable (true) or disable (false) auto-refreshing.
	 * 
	 * @see #setAutoRefresh(boolean)
	 * @see #isAutoRefresh()
	 * @see #fetchAd()
	 */
    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

	/**
	 * Return whether auto-refresh is enabled.
	 * 
	 * @return true if auto-refresh is enabled.
	 * 
	 * @see #setAutoRefresh(boolean)
	 * @see #isAutoRefresh()
	 * @see #fetchAd()
	 */
    public boolean isAutoRefresh() {
        return autoRefresh;
    }

	/**
	 * Set the listener for this banner view.
	 * 
	 * @param listener The listener to set.
	 */
    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

	/**
	 * Retrieve the currently set listener for this view.
	 * 
	 * @return The listener.
	 */
    public AdListener getAdListener() {
        return adListener;
    }

	/**
	 * Provide parameters to be associated with this ad.
	 * 
	 * The parameters are passed along with ad requests. This should be
	 * called before the first call to {@link #fetchAd()}.
	 * 
	 * @param parameters The parameters to attach to the ad.
	 */
    public void setParameters(Map<String, String> parameters) {
        this.adParameters = parameters;
    }

	/**
	 * Retrieve the parameters associated with this ad.
	 * 
	 * @return the parameters associated with this ad.
	 * 
	 * @see #setParameters(Map)
	 */
    public Map<String, String> getParameters() {
        return this.adParameters;
    }

	/**
	 * Call this method from the onDestroy method of the Activity that contains
	 * this BannerAdView to destroy the view and clean up any outstanding
	 * resources.
	 * <p>
	 * Once this method is called it is an error to subsequently call any method
	 * on the BannerAdView object.
	 */
    public void destroy() {
    	// Removes the views before the holder is destroyed. A refresh that is still posted later
    	// hits the destroyed check in loadAd. Clearing autoRefresh stops visibility changes from
    	// starting a load.
    	removeAllViews();
    	destroyed = true;
    	removeCallbacks(expiryRunnable);
        autoRefresh = false;
    	adView = null;
    	if (loadedAd != null) {
    		loadedAd.destroy();
    	}
        loadedAd = null;
        adListener = null;
        adParameters = null;
    }

	/**
	 * Notify the view that the activity that contains this BannerAdView
	 * has been paused.
	 * 
	 * No ads are loaded until every call to this method has been matched by a
	 * call to {@link #resume()}.
	 */
	public void pause() {
        // Only the outermost pause pauses the ad. The visibility update then marks the view as not
        // displayable.
        pauseCount = pauseCount + 1;
        if (pauseCount == 1) {
            if (loadedAd != null) {
                loadedAd.pause();
            }
            updateWindowVisibility();
        }
	}

	/**
	 * Notify the view that the activity that contains this BannerAdView
	 * has been resumed from paused.
	 * 
	 * Once every call to {@link #pause()} has been matched, a deferred load
	 * is carried out if the view is displayable.
	 */
	public void resume() {
		// A resume with no matching pause is ignored, so the count never goes negative.
		if (pauseCount == 0) {
			return;
		}

		pauseCount = pauseCount - 1;
		if (pauseCount == 0) {
            if (loadedAd != null) {
                loadedAd.resume();
            }
            updateWindowVisibility();
		}
	}

	/**
	 * Request a new ad for this view.
	 * 
	 * The request is ignored if the previous load finished less than half of
	 * its refresh interval ago, unless a load has been deferred because the
	 * view could not be displayed.
	 */
	public void fetchAd() {
		// With a 60000 ms refresh interval, calls made within 30000 ms of the last load finishing
		// do nothing, unless a deferred load is pending.
		if (refreshPending || System.currentTimeMillis() >= nextRefreshTime) {
			loadAd();
		}
	}

	/**
	 * Returns false, and leaves the current view in place, when the new holder expires too soon to
	 * show. The old expiry timer is cancelled in every case.
	 */
	private boolean applyLoadedAd(BannerAdHolder loadedAd) {
		removeCallbacks(expiryRunnable);
		if (loadedAd != null) {
			if (loadedAd.isExpiringSoon()) {
				Log.w("GarroRel", "Banner has expired");
				loadedAd.destroy();
				return false;
			}
			
			// The timer is posted only when time remains, so a holder with no remaining time gets
			// no timer.
			if (loadedAd.remainingMillis() > 0) {
				postDelayed(expiryRunnable, loadedAd.remainingMillis());
			}
		}

		// The new view is added before the old one is removed, so the two views are swapped in one
		// pass.
		BannerAdHolder oldLoadedAd = this.loadedAd;
		View oldAdView = this.adView;
		this.loadedAd = loadedAd;
		if (loadedAd != null) {
			// An ad that arrives while the view is paused is paused at once, because no later
			// pause() call will reach it.
			if (pauseCount > 0) {
				loadedAd.pause();
			}
			adView = this.loadedAd.getBannerView();
			if (adView != null) {
				addView(adView);
				// The ad learns the current visibility here. A visibility transition may already
				// have happened and will not repeat.
				loadedAd.setVisible(windowVisible);
			}
		} else {
			adView = null;
		}
		
		if (oldAdView != null) {
			removeView(oldAdView);
			if (oldLoadedAd != null) {
				oldLoadedAd.destroy();
			}
		}
		
		return true;
	}

	/**
	 * A null holder means a failed load, which is retried after 60000 ms. Example: an interval of
	 * 30000 lets fetchAd load after 15000 ms, and the automatic refresh runs at 30000 ms. An
	 * interval of zero or less lets fetchAd load at any time.
	 */
	private void scheduleRefresh(BannerAdHolder loadedAd) {
		long refreshInterval;
		if (loadedAd == null) {
			refreshInterval = 60000;
		} else {
			refreshInterval = loadedAd.getRefreshInterval();
		}

		if (refreshInterval > 0) {
			nextRefreshTime = System.currentTimeMillis() + (refreshInterval / 2);
			postDelayed(refreshRunnable, refreshInterval);
		} else {
			nextRefreshTime = System.currentTimeMillis();
		}
	}

    private boolean isDisplayable() {
		// The view counts as displayable only when it is not paused, its window is visible, and it
		// and all its ancestors are visible.
		return ((pauseCount <= 0) && (getWindowVisibility() == View.VISIBLE) && isShown());
	}

	/**
	 * Every window, visibility and attach callback funnels through here. When the view becomes
	 * displayable, a deferred load runs first. An empty view with auto-refresh then loads. The
	 * second loadAd is a no-op if the first one started.
	 */
	private void updateWindowVisibility() {
        boolean previous = windowVisible;
        windowVisible = isDisplayable();
        if (previous != windowVisible) {
        	if (windowVisible) {
	            if (refreshPending) {
	                loadAd();
	            }
	            if (autoRefresh && !loadPending && loadedAd == null) {
	                loadAd();
	            }
        	}
        	if (loadedAd != null) {
        		loadedAd.setVisible(windowVisible);
        	}
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateWindowVisibility();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateWindowVisibility();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateWindowVisibility();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        updateWindowVisibility();
    }

	/**
	 * The guard order matters. A load is never deferred in edit mode, after destroy, or while
	 * another load is in flight.
	 */
	private void loadAd() {
		if (isInEditMode()) {
			return;
		}
		if (destroyed) {
			return;
		}
		if (loadPending) {
			return;
		}
		
		if ( ! isDisplayable()) {
			// Deferred rather than dropped. updateWindowVisibility makes the load once the view
			// can be shown.
			refreshPending = true;
			return;
		} else {
			refreshPending = false;
		}

		// Set before the request, so a reentrant call during loadBanner returns early.
		loadPending = true;

		BannerRequest request = new BannerRequest(adSize, adParameters);
		SdkState.getAdRequest(getContext()).loadBanner(getContext(), request, new AdRequest.AdCallback<BannerAdHolder>() {
			@Override
			public void onLoaded(BannerAdHolder holder) {
				// A holder rejected by applyLoadedAd is reported as AdUnloaded. A refresh is still
				// scheduled.
				if (applyLoadedAd(holder)) {
					if (adListener != null) {
						adListener.onBannerLoaded(BannerAdView.this);
					}
				} else if (adListener != null) {
					adListener.onBannerFailedToLoad(BannerAdView.this, AdError.AdUnloaded);
				}

				// Cleared before scheduling, so the next refresh is allowed to load.
				loadPending = false;
				scheduleRefresh(holder);
			}

			@Override
			public void onFailed(BannerAdHolder holder, AdError error) {
				applyLoadedAd(null);
				if (adListener != null) {
					adListener.onBannerFailedToLoad(BannerAdView.this, error);
				}
				
				// A refresh is scheduled only while a load is pending. A later failure for a
				// request that already finished posts no second refresh.
				if (loadPending) {
					loadPending = false;
					scheduleRefresh(holder);
				}
			}

			@Override
			public void onImpression() {
				if (adListener != null) {
					adListener.onBannerBeginAction(BannerAdView.this);
				}
			}
			
			@Override
			public void onClosed() {
				if (adListener != null) {
					adListener.onBannerFinishAction(BannerAdView.this);
				}
			}
			
			@Override
			public void onClicked() {
				if (adListener != null) {
					adListener.onBannerClick(BannerAdView.this);
				}
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void applyMeasuredState(int width, int height, View childView) {
		if (childView != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				width |= (childView.getMeasuredState() & View.MEASURED_STATE_MASK);
				// The height state is stored shifted down in getMeasuredState. Shifting it back up
				// puts it in the bits that setMeasuredDimension expects.
				height |= ((childView.getMeasuredState() << View.MEASURED_HEIGHT_STATE_SHIFT) & View.MEASURED_STATE_MASK);
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int height = 0;

		View childView = adView;
		if (childView != null) {
			childView.measure(widthMeasureSpec, heightMeasureSpec);
			width = childView.getMeasuredWidth();
			height = childView.getMeasuredHeight();
		}

		width = Math.max(width, getSuggestedMinimumWidth());
		height = Math.max(height, getSuggestedMinimumHeight());

		applyMeasuredState(width, height, childView);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View childView = adView;
		if (childView != null) {
			// The ad view fills the whole of this view, placed at its own origin.
			childView.layout(0, 0, r - l, b - t);
		}
	}

}
