/*
 * Builds interstitial parameters by merging request parameters with those in a command's JSON.
 * Entries under the command's "params" object override request entries that have the same key. The
 * command's "data" object is kept alongside. Without a command, the request map goes to the base
 * class unchanged, possibly null.
 */
package com.garrorel.android.internal;

import com.garrorel.android.InterstitialCommand;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class InterstitialParams extends InterstitialParamsBase {
  /**
   * The command's "data" object, or null when there is no command, no JSON, or no such object.
   */
  final JSONObject data;

  private static Map<String, String> mergeParams(InterstitialCommand cmd, Map<String, String> requestParams) throws JSONException {
    if (cmd != null) {
      final HashMap<String, String> merged = new HashMap<String, String>();
      if (requestParams != null) {
        merged.putAll(requestParams);
      }
      final JSONObject params = cmd.json.optJSONObject("params");
      if (params != null) {
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
          final String key = keys.next();
          merged.put(key, params.getString(key));
        }
      }
      return merged;
    } else {
      return requestParams;
    }
  }

  public InterstitialParams(InterstitialCommand cmd, Map<String, String> requestParams) throws JSONException {
    super(mergeParams(cmd, requestParams));
    if (cmd != null && cmd.json != null) {
      this.data = cmd.json.optJSONObject("data");
    } else {
      this.data = null;
    }
  }
}
