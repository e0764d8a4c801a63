/*
 * Builds and sends ad requests and turns the replies into loaded ads. loadBanner and
 * loadInterstitial call fetchAd, which either parses JSON it is given at once or, in a background
 * task, builds the server URL and parameter map and posts them. The reply becomes an AdResponse,
 * and its provider name selects a class from the static registries filled in the static block.
 * That class is instantiated and loaded with the provider config. A BaseProviderListener subclass
 * turns its events into AdCallback calls and one-time click and close reports.
 */
package com.garrorel.android.internal;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.garrorel.android.AdError;
import com.garrorel.android.BannerAdView;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests an ad from the server, parses the JSON reply into an AdResponse and creates the
 * provider class registered under the reply's "provider" name.
 */
public final class AdRequest {

	/**
	 * Banner provider classes by identifier; loadBanner looks up the reply's provider name here.
	 */
	@Deprecated
	private static final HashMap<String, Class<? extends BannerAdImpl>> bannerProviders = new HashMap<String, Class<? extends BannerAdImpl>>();
	/**
	 * Keyed by provider identifier, so the same identifier can name one banner class and one
	 * interstitial class; their key sets are the "p" list sent with each request.
	 */
	private static final HashMap<String, Class<? extends AdSession>> interstitialProviders = new HashMap<String, Class<? extends AdSession>>();

	static {
		// Each class goes into whichever registry its type fits, both under "html". If a registry
		// stays empty, requests of its type end before any HTTP post is made.
		registerProvider("html", InlineBannerAd.class);
		registerProvider("html", InterstitialAd.class);
	}

	/**
	 * A class implementing both interfaces lands in both maps; the casts are guarded by the
	 * isAssignableFrom checks. Registering an identifier again replaces the earlier class.
	 */
	private static void registerProvider(String identifier, Class<? extends AdProvider> cls) {
		if (BannerAdImpl.class.isAssignableFrom(cls)) {
			bannerProviders.put(identifier, (Class<? extends BannerAdImpl>) cls);
		}
		if (AdSession.class.isAssignableFrom(cls)) {
			interstitialProviders.put(identifier, (Class<? extends AdSession>) cls);
		}
	}

	/**
	 * Used for every request this instance makes and for each AdResponse it builds.
	 */
	private final Context context;

	AdRequest(Context context) {
		this.context = context;
	}

	/**
	 * T is the holder type, BannerAdHolder or AdLoader. onFailed gets a null ad when the provider
	 * class could not be created or loaded.
	 */
	public static interface AdCallback<T> {
		public abstract void onLoaded(T ad);

		public abstract void onFailed(T ad, AdError error);

		public abstract void onImpression();

		public abstract void onClicked();

		public abstract void onClosed();
	}

	/**
	 * Parsed server reply for one ad. Each of impression, click and close is reported at most once
	 * per response.
	 */
	public static final class AdResponse {
		private boolean impressionReported;
		private boolean clickReported;
		private boolean closeReported;

		final Context context;
		final String providerName;
		final String responseId;
		final JSONObject providerConfig;
		final boolean noRetry;
		final JSONObject retryConfig;
		final ArrayList<String> excludedProviders;
		final long refreshIntervalMillis;
		final long expiresAtMillis;
		final AdError error;
		final String errorMessage;

		private URL[] impressionUrls;
		private URL[] clickUrls;
		private URL[] closeUrls;

		AdResponse(Context context, JSONObject obj) {
			this.context = context;
			// This name is the key into the registries in loadBanner and loadInterstitial.
			this.providerName = JsonUtil.getString(obj, "provider");
			// When this is null, the report methods still send their URLs but send no SDK event.
			this.responseId = JsonUtil.getString(obj, "response_id");
			this.providerConfig = obj.optJSONObject("provider_config");
			this.noRetry = obj.optBoolean("no_retry", false);
			this.retryConfig = obj.optJSONObject("retry");
			this.excludedProviders = parseStringList(obj.optJSONArray("exclude_providers"));

			long refreshInterval = obj.optLong("refresh_interval", 60000);
			// Intervals under 10 seconds fall back to the default: 5000 becomes 60000, 15000 stays
			// 15000, and a missing value gives 60000.
			this.refreshIntervalMillis = refreshInterval >= 10000 ? refreshInterval : 60000;

			long maxAge = obj.optLong("max_age", 0);
			// max_age is relative, so it becomes an absolute time: max_age 30000 at now T gives T
			// + 30000. Zero, negative or missing gives -1, which CachedAd treats as never
			// expiring.
			this.expiresAtMillis = maxAge > 0 ? maxAge + System.currentTimeMillis() : -1;

			String errorMessage = JsonUtil.getString(obj, "error");
			AdError errorCode = AdError.fromCode(obj.optInt("error_code", 0));
			// A Success code with an "error" message still counts as ServerFailure; a null error
			// is what marks the reply as ready.
			if (errorCode == AdError.Success) {
				errorCode = errorMessage != null ? AdError.ServerFailure : null;
			}
			this.error = errorCode;
			this.errorMessage = errorMessage;

			// Each list is null when absent or empty, and reportUrls then has nothing to send.
			this.impressionUrls = parseUrlList(obj.optJSONArray("impression_urls"));
			this.clickUrls = parseUrlList(obj.optJSONArray("click_urls"));
			this.closeUrls = parseUrlList(obj.optJSONArray("close_urls"));
		}

		/**
		 * Callers pass their URL[] field as the varargs array itself, so a list that was already
		 * reported or never present arrives as null.
		 */
		private void reportUrls(final String logLabel, final URL... urls) {
			// Anything thrown while creating or starting the task is swallowed by the final catch,
			// so a report never throws into its caller.
			try {
				// Nothing to send for a missing or empty list, so no task is started.
				if (urls == null || urls.length == 0 || (urls.length == 1 && urls[0] == null)) {
					return;
				}
				// GETs run off the calling thread; each URL is tried on its own, so one failure
				// does not stop the rest.
				new AsyncTask<URL, Void, Void>() {
					@Override
					protected Void doInBackground(URL... params) {
						for (URL url : params) {
							try {
								HttpHelper.get(context, url, false, null);
							} catch (Exception e) {
								// Close reporting passes a null label, so its failures are not
								// logged.
								if (logLabel != null) {
									Log.d("AdSdk", logLabel + " reporting failed: " + url, e);
								}
							}
						}
						return null;
					}
				}.execute(urls);
			} catch (Throwable ignore) {
			}
		}

		/**
		 * URLs are dropped after the first report; the flag keeps repeated calls from sending
		 * again.
		 */
		void reportImpression() {
			if (!impressionReported) {
				reportUrls("Impression", impressionUrls);
				impressionUrls = null;
				if (responseId != null) {
					// The event is named with the response id and carries no data.
					SdkState.sendEvent(context, new Event(Event.EventType.AdImpression, responseId, null));
				}
				impressionReported = true;
			}
		}

		/**
		 * The passed context is used for the event, while the URL GETs use the context the
		 * response was built with.
		 */
		void reportClick(Context context) {
			if (!clickReported) {
				reportUrls("Click", clickUrls);
				clickUrls = null;
				if (responseId != null) {
					SdkState.sendEvent(context, new Event(Event.EventType.AdClick, responseId, null));
				}
				clickReported = true;
			}
		}

		void reportClose(Context context) {
			if (!closeReported) {
				reportUrls(null, closeUrls);
				closeUrls = null;
				if (responseId != null) {
					SdkState.sendEvent(context, new Event(Event.EventType.AdClose, responseId, null));
				}
				closeReported = true;
			}
		}

	}

	/**
	 * fetchAd calls onReady only when the response has no error. onFailed gets a null response
	 * when nothing could be parsed.
	 */
	public static interface AdRequestListener {
		public abstract void onReady(AdResponse response);

		public abstract void onFailed(AdResponse response, AdError error);
	}

	/**
	 * A "server" entry in the custom params replaces the default endpoint. A new random rid is
	 * appended each call, so no two request URLs are the same.
	 */
	private String buildServerUrl(HashMap<String, String> extraParams) {
		// Default endpoint. The "server" parameter is also left out of the X_ parameters in
		// buildRequestParams.
		String serverUrl = "https://ad.adsdk.example/ad";
		if (extraParams != null && extraParams.containsKey("server")) {
			serverUrl = extraParams.get("server");
		}
		String rid = UUID.randomUUID().toString();
		Uri.Builder builder = Uri.parse(serverUrl).buildUpon();
		builder.appendQueryParameter("rid", rid);
		return builder.build().toString();
	}

	/**
	 * Forwards provider events to the app callback. A click is reported to the server before the
	 * app hears of it; impressions are only forwarded here.
	 */
	private abstract static class BaseProviderListener<P extends AdProvider> implements AdProvider.AdProviderListener<P> {
		/**
		 * The context for the click event sent through reportClick.
		 */
		private final Context context;
		private final AdResponse response;
		private final AdCallback<?> callback;

		BaseProviderListener(Context context, AdResponse response, AdCallback<?> callback) {
			this.context = context;
			this.response = response;
			this.callback = callback;
		}

		@Override
		public void onImpression(P ad) {
			callback.onImpression();
		}

		@Override
		public void onClosed(P ad) {
			callback.onClosed();
		}

		@Override
		public void onClick(P ad) {
			// The report is started before the callback, so it goes out even if the app's
			// onClicked throws.
			response.reportClick(context);
			callback.onClicked();
		}

	}

	/**
	 * Null names and values are skipped, so an unknown value leaves its key out instead of sending
	 * null.
	 */
	private static void putParam(HashMap<String, Object> params, String name, Object value) {
		if (name != null && value != null) {
			params.put(name, value);
		}
	}

	/**
	 * No exclusions, size or extra JSON are passed. A null result means no interstitial provider
	 * is registered.
	 */
	public static HashMap<String, Object> buildInterstitialParams(Context context, HashMap<String, String> params) {
		return buildRequestParams(context, 'i', null, null, null, params);
	}

	/**
	 * Returns null when no provider is registered for the type, and callers treat that as failure.
	 * When keys repeat, the later put wins.
	 */
	private static HashMap<String, Object> buildRequestParams(Context context, char type, Collection<String> excluded, JSONObject extraParams,
			BannerAdView.AdSize size, HashMap<String, String> params) {
		HashMap<String, Object> requestParams = new HashMap<String, Object>();

		// First put all extra parameters, so that regular parameters can't be overridden
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// The "server" entry chose the endpoint in buildServerUrl and is not sent as a
				// parameter.
				if (!"server".equals(entry.getKey())) {
					// Prefix custom parameters with "X_"
					putParam(requestParams, "X_" + entry.getKey(), entry.getValue());
				}
			}
		}

		if (!SdkState.isProductionDevice(context)) {
			putParam(requestParams, "e", "p");
		}

		// Only 'b' and 'i' have provider registries; any other type ends with a null result.
		putParam(requestParams, "type", type);

		// Banner size
		if (size != null) {
			// Only MEDIUM sends a size; for every other size the key is left out.
			switch (size) {
			case MEDIUM:
				putParam(requestParams, "size", "medium");
				break;
			default:
				break;
			}
		}

		// Extra parameters
		if (extraParams != null) {
			// These keys get no X_ prefix, and because they are put after type and size they can
			// replace them. Both callers in this class pass null here.
			Iterator<String> keys = extraParams.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				try {
					// Values that getString rejects are skipped one key at a time.
					putParam(requestParams, key, extraParams.getString(key));
				} catch (JSONException e) {
				}
			}
		}

		// Providers
		Collection<String> providers = null;
		switch (type) {
		case 'b':
			providers = bannerProviders.keySet();
			break;
		case 'i':
			providers = interstitialProviders.keySet();
			break;
		}
		if (providers != null && !providers.isEmpty()) {
			// The value is the registry's key set, not a joined string.
			putParam(requestParams, "p", providers);

			// Exclude providers
			if (excluded != null && !excluded.isEmpty()) {
				// The exclusion list is sent only together with a provider list, as a collection.
				putParam(requestParams, "ep", excluded);
			}

			// App-related parameters
			putParam(requestParams, "aaid", SdkState.getAdvertisingId(context));
			if (SdkState.isAdTrackingLimited(context)) {
				putParam(requestParams, "dnt", "1");
			}
			if (SdkState.getAge(context) != null) {
				putParam(requestParams, "u_age", SdkState.getAge(context));
			}
			if (SdkState.getGender(context) != null) {
				putParam(requestParams, "u_gender", SdkState.getGender(context));
			}

			Location location = SdkState.getLastKnownLocation(context);
			if (location != null) {
				putParam(requestParams, "geo_latitude", location.getLatitude());
				putParam(requestParams, "geo_longitude", location.getLongitude());
				putParam(requestParams, "geo_provider", location.getProvider());
				putParam(requestParams, "geo_type", 1);
			}

			// putParam leaves out any SdkState value that comes back null, so missing app data
			// simply drops its key.
			putParam(requestParams, "app_bundle", SdkState.getPackageName(context));
			putParam(requestParams, "app_version", SdkState.getVersionName(context));
			putParam(requestParams, "app_installer", SdkState.getInstallerPackage(context));

			// Connection parameters
			try {
				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
				// With no active network getActiveNetworkInfo returns null; the resulting
				// exception is caught and the parameter is left out.
				int netType = netInfo.getType();
				switch (netType) {
				case ConnectivityManager.TYPE_MOBILE:
					putParam(requestParams, "device_connectiontype", 3); // 1=ethernet, 2=wifi, 3=mobile
					break;
				case ConnectivityManager.TYPE_WIFI:
				case ConnectivityManager.TYPE_WIMAX:
				case ConnectivityManager.TYPE_BLUETOOTH:
					putParam(requestParams, "device_connectiontype", 2);
					break;
				case ConnectivityManager.TYPE_ETHERNET:
					putParam(requestParams, "device_connectiontype", 1);
					break;
				// Other network types send no connection type.
				default:
					break;
				}
			} catch (Exception e) {
				// just don't add the parameter
			}

			// Device parameters
			putParam(requestParams, "device_make", Build.MANUFACTURER);
			putParam(requestParams, "device_model", Build.MODEL);
			putParam(requestParams, "device_os", "Android");
			putParam(requestParams, "device_osversion", Build.VERSION.SDK_INT);

			DisplayMetrics dm = AccountSource.getDisplayMetrics(context);
			// Sent in dip, not pixels, e.g. "360x640".
			putParam(requestParams, "screen_resolution",
					SdkState.pixelsToDip(dm, dm.widthPixels) + "x" + SdkState.pixelsToDip(dm, dm.heightPixels));
			// The raw scale factor: for example, 2.0 on a display where one dip is two pixels.
			putParam(requestParams, "screen_scalefactor", dm.density);
			putParam(requestParams, "screen_xdpi", dm.xdpi);
			putParam(requestParams, "screen_ydpi", dm.ydpi);
			// The JVM default time zone ID, for example "Europe/Berlin".
			putParam(requestParams, "tz", TimeZone.getDefault().getID());

			// Carrier
			try {
				// Any failure reading the telephony service leaves out every carrier field,
				// because the catch below is empty.
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				String name = telephonyManager.getNetworkOperatorName();
				// An operator named "Android", in any case, sends no carrier fields at all.
				if (!"Android".equalsIgnoreCase(name)) {
					putParam(requestParams, "carrier_name", name);
					// The network country's ISO code, for example "us".
					putParam(requestParams, "carrier_icc", telephonyManager.getNetworkCountryIso());
					String mccmnc = telephonyManager.getNetworkOperator();
					// The first three digits are the MCC and the rest the MNC: "310260" gives
					// "310" and "260". Three or fewer characters send neither.
					if (mccmnc != null && mccmnc.length() > 3) {
						String mcc = mccmnc.substring(0, 3);
						String mnc = mccmnc.substring(3);
						putParam(requestParams, "carrier_mcc", mcc);
						putParam(requestParams, "carrier_mnc", mnc);
					}
				}
			} catch (Exception e) {}

			// Idiom
			if (SdkState.isTablet(context)) {
				putParam(requestParams, "idiom", "pad");
			} else {
				putParam(requestParams, "idiom", "phone");
			}
		} else {
			// With no provider to name, nothing is sent, and fetchAd reports ServerFailure.
			Log.e("AdSdk", "No ad providers registered");
			requestParams = null;
		}

		return requestParams;
	}

	/**
	 * With a response object given, it is parsed and the listener called at once on the caller's
	 * thread with no request; otherwise the request runs in the background and the listener is
	 * called from onPostExecute.
	 */
	private void fetchAd(final char type, final Collection<String> exclude, final BannerAdView.AdSize size, final HashMap<String, String> params,
			JSONObject responseObject, final AdRequestListener listener) {
		if (responseObject != null) {
			// Preloaded data goes through the same parsing as a server reply, including its
			// refresh, expiry and error rules.
			AdResponse response = new AdResponse(context, responseObject);
			if (response.error == null) {
				listener.onReady(response);
			} else {
				listener.onFailed(response, response.error);
			}
		} else {
			new AsyncTask<Void, Void, JSONObject>() {
				@Override
				protected JSONObject doInBackground(Void... unused) {
					URL serverUrl;
					try {
						// MalformedURLException is an IOException, so a bad "server" value fails
						// the load here.
						serverUrl = new URL(buildServerUrl(params));
					} catch (IOException e) {
						Log.d("AdSdk", "Error generating ad server URL", e);
						return null;
					}

					HashMap<String, Object> requestParams;
					try {
						// The parameters are built in the background task together with the
						// request, so the service lookups do not run on the caller's thread.
						requestParams = buildRequestParams(context, type, exclude, null, size, params);
						// When no providers are registered for the type, the task ends with null,
						// which handleResponse reports as ServerFailure.
						if (requestParams == null) {
							return null;
						}
					} catch (Exception e) {
						Log.d("AdSdk", "Error generating ad parameters", e);
						return null;
					}

					JSONObject adResponse = null;
					try {
						// requestParams is passed to HttpHelper.post as is, so the collections
						// under "p" and "ep" reach it unjoined.
						HttpHelper.HttpResponse httpResponse = HttpHelper.post(context, serverUrl, null, requestParams);
						// A reply that is not JSON leaves the result null, which is reported as
						// ServerFailure.
						if (JsonUtil.isJsonContentType(httpResponse.contentType)) {
							adResponse = JsonUtil.parseObject(httpResponse.body);
						}
					} catch (IOException e) {
						Log.d("AdSdk", "Error parsing ad response", e);
					}
					return adResponse;
				}

				@Override
				protected void onPostExecute(JSONObject result) {
					// onPostExecute runs on the main thread, so the listener hears about network
					// requests there.
					handleResponse(result);
				}

				protected void handleResponse(JSONObject responseObject) {
					if (responseObject == null) {
						// The listener gets a null response when the request or its parsing
						// failed.
						listener.onFailed(null, AdError.ServerFailure);
					} else {
						AdResponse response = new AdResponse(context, responseObject);
						if (response.error == null) {
							listener.onReady(response);
						} else {
							Log.w("AdSdk", "Error fetching ad: " + response.error + "; " + response.errorMessage);
							listener.onFailed(response, response.error);
						}
					}
				}
			}.execute();
		}
	}

	@Deprecated
	public void loadBanner(final Context context, final BannerRequest request, final AdCallback<BannerAdHolder> callback) {
		// Banner requests pass no exclusions and no preloaded data, so they always go to the
		// server.
		fetchAd('b', null, request.size, request.params, null, new AdRequestListener() {
			@Override
			public void onReady(AdResponse response) {
				try {
					// An unknown provider name gives a null class; the NullPointerException is
					// caught below and reported as Unknown with a null holder.
					Class<? extends BannerAdImpl> providerType = bannerProviders.get(response.providerName);
					// newInstance needs an accessible no-argument constructor. Its failures are
					// also caught below.
					BannerAdImpl provider = providerType.newInstance();
					// BaseProviderListener forwards impression, click and close events. A loaded
					// provider is wrapped with the response in a BannerAdHolder.
					provider.load(context, request.size, response.providerConfig, new BaseProviderListener<BannerAdImpl>(context, response,
							callback) {

						@Override
						public void onLoaded(BannerAdImpl provider) {
							callback.onLoaded(new BannerAdHolder(provider, response));
						}

						@Override
						public void onError(BannerAdImpl provider, AdError error, Throwable throwable) {
							if (throwable != null) {
								Log.e("AdSdk", "Error loading banner: " + error, throwable);
							}
							// The response is still passed on, wrapped with no provider.
							callback.onFailed(new BannerAdHolder(null, response), error);
						}
					});
				} catch (Exception e) {
					Log.e("AdSdk", "Error constructing ad provider", e);
					callback.onFailed(null, AdError.Unknown);
				}
			}

			@Override
			public void onFailed(AdResponse response, AdError error) {
				// The response is null here when nothing was parsed, and it is wrapped in a holder
				// with no provider.
				callback.onFailed(new BannerAdHolder(null, response), error);
			}
		});
	}

	public void loadInterstitial(final Context context, final InterstitialParams interParams, final AdCallback<AdLoader> callback) {
		// Non-null data is used as the server reply, so no request is made.
		fetchAd('i', null, null, interParams.params, interParams.data, new AdRequestListener() {
			@Override
			public void onReady(AdResponse response) {
				try {
					// An unknown provider name gives a null class, so newInstance throws, and the
					// catch reports Unknown with a null loader.
					Class<? extends AdSession> providerType = interstitialProviders.get(response.providerName);
					AdSession session = providerType.newInstance();
					// onClosed is overridden only for interstitials, so only they send a close
					// report; banner loads do not.
					session.load(context, response.providerConfig, new BaseProviderListener<AdSession>(context, response, callback) {
						@Override
						public void onLoaded(AdSession session) {
							callback.onLoaded(new AdLoader(session, response));
						}

						@Override
						public void onError(AdSession session, AdError error, Throwable throwable) {
							if (throwable != null) {
								Log.e("AdSdk", "Exception while requesting interstitial", throwable);
							}
							// The response is kept in the loader even on error, with a null
							// session.
							callback.onFailed(new AdLoader(null, response), error);
						};

						@Override
						public void onClosed(AdSession ad) {
							// The app callback runs first, then the close is reported once.
							super.onClosed(ad);
							response.reportClose(context);
						}

					});
				} catch (Exception e) {
					Log.e("AdSdk", "Error constructing ad provider", e);
					callback.onFailed(null, AdError.Unknown);
				}
			}

			@Override
			public void onFailed(AdResponse response, AdError error) {
				callback.onFailed(new AdLoader(null, response), error);
			}
		});
	}

	/**
	 * Returns null for a missing or empty array. Null and empty entries are dropped, so the list
	 * can be empty but not null when the array had elements.
	 */
	private static ArrayList<String> parseStringList(JSONArray array) {
		ArrayList<String> values = null;
		if (array != null && array.length() != 0) {
			values = new ArrayList<String>();
			for (int i = 0, n = array.length(); i < n; i++) {
				String value = JsonUtil.getArrayString(array, i);
				// For example, ["a", ""] gives ["a"].
				if (value != null && value.length() > 0) {
					values.add(value);
				}
			}
		}
		return values;
	}

	/**
	 * Same null rules as parseStringList; entries that do not parse as URLs are logged and
	 * dropped.
	 */
	private static URL[] parseUrlList(JSONArray array) {
		URL[] urls = null;
		if (array != null && array.length() != 0) {
			ArrayList<URL> list = new ArrayList<URL>();
			for (int i = 0, n = array.length(); i < n; i++) {
				String value = JsonUtil.getArrayString(array, i);
				if (value != null && value.length() > 0) {
					try {
						// A value with no protocol, such as "a/b", throws MalformedURLException
						// here and is dropped.
						list.add(new URL(value));
					} catch (Exception e) {
						Log.w("AdSdk", "Error parsing URL: " + value, e);
					}
				}
			}
			// An array whose entries all fail gives an empty array, not null, and reportUrls then
			// starts no task.
			urls = list.toArray(new URL[list.size()]);
		}
		return urls;
	}
}
