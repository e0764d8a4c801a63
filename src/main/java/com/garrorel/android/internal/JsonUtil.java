/*
 * Static helpers for reading org.json values, mapping JSONObject.NULL to Java null, and converting
 * objects and arrays into HashMap and ArrayList trees.
 */
package com.garrorel.android.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonUtil {
  /**
   * A substring match, so "application/json; charset=utf-8" also counts.
   */
  public static boolean isJsonContentType(String ctype) {
    return ctype != null && ctype.contains("application/json");
  }

  /**
   * Returns null for null input or any parse failure instead of throwing.
   */
  public static JSONObject parseObject(String str) {
    JSONObject rval = null;
    try {
      if (str != null) {
        rval = new JSONObject(str);
      }
    } catch (Exception ex) {
      // No-op.
    }
    return rval;
  }

  /**
   * Missing keys and JSON null both read as null.
   */
  static Object getValue(JSONObject obj, String key) {
    final Object v = obj.opt(key);
    return (v == null || v == JSONObject.NULL)
        ? null
        : v;
  }

  private static Object getArrayValue(JSONArray lst, int idx) {
    final Object v = lst.opt(idx);
    return (v == null || v == JSONObject.NULL)
        ? null
        : v;
  }

  public static String getArrayString(JSONArray lst, int idx) {
    final Object v = getArrayValue(lst, idx);
    return (v == null)
        ? null
        : (v instanceof String)
        ? (String)v
        : v.toString();
  }

  public static String getString(JSONObject obj, String key) {
    return getStringOr(obj, key, null);
  }

  /**
   * Non-string values are turned into text with toString, so the number 42 gives "42"; the default
   * is returned only when the value is absent or JSON null.
   */
  static String getStringOr(JSONObject obj, String key, String def) {
    final Object v = getValue(obj, key);
    if (v == null) {
      return def;
    } else if (v instanceof String) {
      return (String)v;
    } else {
      return v.toString();
    }
  }

  public static String toJsonString(JSONObject obj) {
    return (obj == null)
        ? null
        : obj.toString();
  }

  /**
   * Converts recursively: nested objects become maps, arrays become lists, JSON null becomes null,
   * and other values pass through.
   */
  private static Object unwrap(Object v) {
    return (JSONObject.NULL.equals(v))
        ? null
        : (v instanceof JSONObject)
        ? toMap((JSONObject)v)
        : (v instanceof JSONArray)
        ? toList((JSONArray)v)
        : v;
  }

  private static ArrayList<Object> toList(JSONArray lst) {
    if (lst == null) {
      return null;
    } else {
      final ArrayList<Object> rval = new ArrayList<Object>();
      final int len = lst.length();
      for (int i = 0; i < len; ++i) {
        rval.add(unwrap(lst.opt(i)));
      }
      return rval;
    }
  }

  public static HashMap<String, Object> toMap(JSONObject obj) {
    if (obj == null) {
      return null;
    } else {
      final HashMap<String, Object> rval = new HashMap<String, Object>();
      for (Iterator<String> en = obj.keys(); en.hasNext(); ) {
        final String k = en.next();
        rval.put(k, unwrap(obj.opt(k)));
      }
      return rval;
    }
  }
}
