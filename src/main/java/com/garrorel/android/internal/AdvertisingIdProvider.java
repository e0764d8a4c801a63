package com.garrorel.android.internal;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;

/**
 * Caches the advertising id and the limit-ad-tracking flag. Google Play Services is reached by
 * reflection, so it is optional at runtime.
 */
final class AdvertisingIdProvider {
	private static boolean fetched;
	private static String advertisingId;
	private static Boolean limitAdTracking;

	private static synchronized void fetchAdvertisingInfo(Context context) {
		if (!fetched) {
			// Set before the attempt, so a failed fetch is never retried and both values stay
			// null.
			fetched = true;
			try {
				Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
				// The Play Services call blocks and must not run on the main thread.
				Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
				limitAdTracking = (Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
				String id = (String) info.getClass().getMethod("getId").invoke(info);
				// An empty id is treated as no id.
				if (id != null && id.length() > 0) {
					advertisingId = id;
				}

			} catch (ClassNotFoundException | NoSuchMethodException | NoSuchMethodError | IllegalAccessException | IllegalAccessError e) {
				// Ignored: Google Play Services is not available
			} catch (InvocationTargetException e) {
				// The exception class is looked up by name, so Play Services is not needed at compile time
				boolean notAvailableException = false;
				try {
					Class<?> notAvailableClass = Class.forName("com.google.android.gms.common.GooglePlayServicesNotAvailableException");
					notAvailableException = notAvailableClass.isAssignableFrom(e.getCause().getClass());
				} catch (Exception e2) {
					// Ignored
				}
				if (!notAvailableException) {
					Log.d("AdSdk", "Error fetching advertising id", e.getCause());
				}

			} catch (Throwable e) {
				// Log any other failure and carry on
				Log.d("AdSdk", "Error fetching advertising id", e);
			}
		}
	}

	// Returns null if the advertising id could not be fetched
	static synchronized String getAdvertisingId(Context context) {
		fetchAdvertisingInfo(context);
		return advertisingId;
	}

	static synchronized Boolean getLimitAdTracking(Context context) {
		fetchAdvertisingInfo(context);
		return limitAdTracking;
	}
}
