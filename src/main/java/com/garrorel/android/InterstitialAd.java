package com.garrorel.android;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.garrorel.android.internal.AdLoader;
import com.garrorel.android.internal.AdRequest;
import com.garrorel.android.internal.CommandManager;
import com.garrorel.android.internal.InterstitialParams;
import com.garrorel.android.internal.PendingCommand;
import com.garrorel.android.internal.SdkState;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * Display interstitial ads.
 * 
 * An InterstitialAd loads and then presents an interstitial ad to the user.
 * <p>
 * An InterstitialAd has the following life cycle:
 * <ol>
 * <li>When you create an InterstitialAd, the interstitial ad is requested in
 * the background shortly afterwards. The {@link AdListener#onInterstitialLoaded(InterstitialAd)
 * onInterstitialLoaded} callback is fired on the specified
 * {@link InterstitialAd.AdListener AdListener} when the InterstitialAd object
 * is ready to be displayed. To check for readiness, call {@link #isLoaded()}.</li>
 * <li>You display the interstitial ad by calling {@link #show()}. The ad is not
 * shown until a call to {@link #show()} is made. If you are
 * displaying an Interstitial Command on an InterstitialAd object, this is
 * handled automatically and {@code show()} will be called when the ad is
 * loaded.</li>
 * <li>If a fetch for the interstitial ad fails, the
 * {@link AdListener#onInterstitialFailedToLoad(InterstitialAd, AdError)
 * onInterstitialFailedToLoad} callback on the listener will be called and the
 * InterstitialAd instance is released.</li>
 * <li>Once the {@link AdListener#onInterstitialDismissed(InterstitialAd)
 * onInterstitialDismissed} callback is fired, the InterstitialAd object is
 * released and cannot be displayed again.</li>
 * </ol>
 */
public final class InterstitialAd {

	/**
	 * Interface definition for a callback to be invoked when an interstitial is
	 * loaded.
	 */
	public interface AdListener {
		/**
		 * Called when an interstitial has been loaded.
		 * <p>
		 * This callback is invoked when an interstitial advertisement has been
		 * successfully requested and received.
		 */
		public void onInterstitialLoaded(InterstitialAd ad);

		/**
		 * Called when an error has occurred during a load.
		 */
		public void onInterstitialFailedToLoad(InterstitialAd ad, AdError error);

		/**
		 * Called when the interstitial was displayed.
		 */
		public void onInterstitialShown(InterstitialAd ad);

		/**
		 * Called when the interstitial was dismissed.
		 */
		public void onInterstitialDismissed(InterstitialAd ad);

		/**
		 * Called when an interstitial is clicked.
		 */
		public void onInterstitialClick(InterstitialAd ad);
	}

	/**
	 * Static, so it is shared by every instance. It is set on impression and cleared on close, so
	 * only one interstitial is presented at a time.
	 */
	private static final AtomicBoolean showing = new AtomicBoolean();

	private final Context context;
	private final InterstitialCommand command;
	private Map<String, String> parameters;
	private AdListener adListener;
	private AdLoader loadedAd;
	private boolean shown = false;

	/**
	 * Creates a new interstitial ad, which starts loading shortly after
	 * construction.
	 * 
	 * @param context The application or activity context.
	 */
	public InterstitialAd(Context context) {
		this(context, null);
	}

	/**
	 * The request is posted 100 ms later on the main looper. A listener or parameters set right
	 * after construction are therefore used. Any exception reports Unknown, completes the command
	 * with a null response, and releases the ad.
	 */
	public InterstitialAd(Context context, final InterstitialCommand command) {
		this.context = context;
		this.command = command;
		
		new Handler(context.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				try {
					requestAd();
				} catch (Exception e) {
					Log.e("GarroRel", "Error fetching interstitial", e);
					if (adListener != null) {
						adListener.onInterstitialFailedToLoad(InterstitialAd.this, AdError.Unknown);
					}
					if (command != null && ! command.isComplete()) {
						command.complete(null);
					}
					release();
				}
			}
		}, 100);
		
		// With a command, the default listener shows the ad as soon as it loads. Calling
		// setAdListener replaces this behavior.
		if (command != null) {
			setAdListener(new AdListener() {
				public void onInterstitialLoaded(InterstitialAd ad) {
					show();
				}
				
				public void onInterstitialShown(InterstitialAd ad) {
				}
				
				public void onInterstitialFailedToLoad(InterstitialAd ad, AdError error) {
				}
				
				public void onInterstitialDismissed(InterstitialAd ad) {
				}
				
				public void onInterstitialClick(InterstitialAd ad) {
				}
			});
		}
	}

	public boolean isLoaded() {
		// A loader that is no longer attached does not count as loaded.
		return loadedAd != null && loadedAd.isAttached();
	}

	/**
	 * Set the listener for this interstitial.
	 * 
	 * @param listener the listener to be set.
	 * 
	 * @see AdListener
	 */
	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	/**
	 * Retrieve the currently-set listener on this interstitial.
	 * 
	 * @return the listener specified by
	 *         {@link #setAdListener(AdListener)}.
	 */
	public AdListener getAdListener() {
		return adListener;
	}

	/**
	 * Provide parameters to associate with this ad.
	 * 
	 * The parameters are passed along with the ad request. This should be
	 * called before the ad is requested.
	 * 
	 * @param parameters Name-value pairs.
	 */
	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	/**
	 * Retrieve the parameters associated with this ad.
	 * 
	 * @return the parameters associated with this ad.
	 * 
	 * @see #setParameters(Map)
	 */
	public Map<String, String> getParameters() {
		return this.parameters;
	}

	/**
	 * Show the interstitial ad, if one has successfully been loaded.
	 * <p>
	 * If you are displaying an Interstitial Command on an InterstitialAd
	 * object, the ad is displayed automatically once loaded. Otherwise you
	 * need to call this method explicitly or the ad will not be displayed.
	 * 
	 * @return true if the interstitial was actually shown.
	 */
	public boolean show() {
		// shown is set only after showIfReady succeeds, so a failed attempt can be retried.
		if (shown) {
			Log.w("GarroRel", "Cannot show interstitial ad, it has already been shown.");
			return false;
		} else if ( ! isLoaded()) {
			Log.w("GarroRel", "Interstitial is not ready to be shown");
			return false;
		} else if (showing.get()) {
			Log.w("GarroRel", "Cannot present multiple interstitials at the same time.");
			return false;
		} else if ( ! SdkState.isSessionActive()) {
			Log.w("GarroRel", "Cannot present interstitial while not in the foreground");
			return false;
		}

		// Read once into a local variable, because release can clear the field.
		AdLoader adLoader = loadedAd;
		if (adLoader == null) {
			return false;
		} else if (adLoader.isExpired()) {
			Log.w("GarroRel", "Interstitial is expired");
			return false;
		} else if (adLoader.showIfReady()) {
			shown = true;
			
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Clearing the listener stops any further callbacks to the app. A command that is still
	 * incomplete is answered with the Unknown state.
	 */
	private void release() {
		parameters = null;
		adListener = null;
		if (command != null && ! command.isComplete()) {
			CommandManager.respond(command, null, PendingCommand.CommandState.Unknown, null);
		}
		if (loadedAd != null) {
			loadedAd.destroy();
		}
		loadedAd = null;
	}

	/**
	 * The field is set before the callback, so a show() from onInterstitialLoaded passes the
	 * isLoaded check.
	 */
	private void setLoadedAd(AdLoader adLoader) {
		loadedAd = adLoader;
		if (adListener != null) {
			adListener.onInterstitialLoaded(this);
		}
	}

	private void requestAd() throws JSONException {
		final InterstitialParams params = new InterstitialParams(command, parameters);
		SdkState.getAdRequest(context).loadInterstitial(context, params, new AdRequest.AdCallback<AdLoader>() {
			@Override
			public void onLoaded(AdLoader adLoader) {
				setLoadedAd(adLoader);
			}

			@Override
			public void onFailed(AdLoader adLoader, AdError error) {
				if (adListener != null) {
					adListener.onInterstitialFailedToLoad(InterstitialAd.this, error);
				}
				if (command != null && ! command.isComplete()) {
					// The command is answered with Error before release, which only answers
					// commands that are still incomplete.
					CommandManager.respond(command, null, PendingCommand.CommandState.Error, error.toString());
				}
				release();
			}
			
			@Override
			public void onImpression() {
				InterstitialAd.showing.set(true);
				if (adListener != null) {
					adListener.onInterstitialShown(InterstitialAd.this);
				}
			}

			@Override
			public void onClosed() {
				// Cleared before the callbacks, so a listener can present another interstitial
				// from onInterstitialDismissed.
				InterstitialAd.showing.set(false);
				if (command != null && ! command.isComplete()) {
					CommandManager.respond(command, command.closeResponse, PendingCommand.CommandState.Dismiss, null);
				}
				if (adListener != null) {
					adListener.onInterstitialDismissed(InterstitialAd.this);
				}
				release();
			}

			@Override
			public void onClicked() {
				if (command != null) {
					// Unlike close, a click is answered without checking isComplete.
					CommandManager.respond(command, command.clickResponse, PendingCommand.CommandState.Click, null);
				}
				if (adListener != null) {
					adListener.onInterstitialClick(InterstitialAd.this);
				}
			}
		});
	}
}
