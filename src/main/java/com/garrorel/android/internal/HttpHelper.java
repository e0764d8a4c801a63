/*
 * Sends GET, PUT and form POST requests over HttpURLConnection and returns the status, content
 * type and decoded body text as an HttpResponse. Each request method opens a fresh connection,
 * calls applyHeaders, writes any body, then hands the connection to readResponse, which picks the
 * charset with parseCharset and reads the text with readText. A request is retried up to three
 * times, but only when it fails with EOFException. The connection is disconnected after every
 * attempt. normalizeUri is a separate helper that lowercases the scheme and host of a Uri.
 */
package com.garrorel.android.internal;

import android.content.Context;
import android.net.Uri;

import com.garrorel.android.GarroRel;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

final class HttpHelper {

  /**
   * Null-tolerant equality: two nulls are equal, and one null against a non-null value is not.
   */
  private static boolean objectsEqual(Object o1, Object o2) {
    if (o1 == o2) {
      return true;
    } else if (o1 == null || o2 == null) {
      return false;
    } else {
      return o1.equals(o2);
    }
  }

  static Uri normalizeUri(Uri uri) {
    String scheme = uri.getScheme();
    if (scheme != null) {
      scheme = scheme.toLowerCase(Locale.ROOT);
    }

    String host = uri.getHost();
    if (host != null) {
      host = host.toLowerCase(Locale.ROOT);
    }

    // When neither part changed, the same Uri instance is returned and no rebuild happens.
    if (objectsEqual(scheme, uri.getScheme())
        && objectsEqual(host, uri.getHost())) {
      return uri;
    } else {
      final Uri.Builder b = uri.buildUpon();
      if (scheme != null) {
        b.scheme(scheme);
      }
      if (host != null) {
        final String userinfo = uri.getUserInfo();
        final boolean anyuserinfo = (userinfo != null && userinfo.length() > 0);
        // Rebuilding the authority puts any non-empty user info back in front of the lowercased
        // host, and any explicit port after it.
        b.encodedAuthority(Uri.encode((anyuserinfo ? (userinfo + "@") : "") + host) + (uri.getPort() != -1 ? ":" + uri.getPort() : ""));
      }
      return b.build();
    }
  }

  /**
   * Copies until read returns -1; neither stream is closed here, so callers own both.
   */
  private static void copyStream(InputStream in, OutputStream out) throws IOException {
    final byte[] buf = new byte[4096];
    for (;;) {
      final int nread = in.read(buf);
      if (-1 == nread) {
        break;
      }
      out.write(buf, 0, nread);
    }
  }

  /**
   * An unknown charset name makes the InputStreamReader constructor throw
   * UnsupportedEncodingException, which is an IOException and reaches the caller.
   */
  private static String readText(InputStream in, String ctype) throws IOException {
    final InputStreamReader r = new InputStreamReader(in, ctype);
    final StringWriter w = new StringWriter();
    final char[] buf = new char[4096];
    for (;;) {
      final int nread = r.read(buf);
      if (-1 == nread) {
        break;
      }
      w.write(buf, 0, nread);
    }
    return w.toString();
  }

  /**
   * Takes the value after "charset=" (matched case-insensitively); for "text/html;
   * charset=ISO-8859-1" this gives "ISO-8859-1". If several parts match, the last one wins, and a
   * null header, no match or an empty value all fall back to UTF-8.
   */
  private static String parseCharset(String val) {
    String cs = null;
    if (val == null) {
      cs = "UTF-8";
    } else {
      final String[] spl = val.split(";");
      cs = null;
      for (String elt : spl) {
        elt = elt.trim();
        if (elt.toLowerCase(Locale.ROOT).startsWith("charset=")) {
          cs = elt.substring("charset=".length());
        }
      }
      if (cs == null || cs.length() == 0) {
        cs = "UTF-8";
      }
    }
    return cs;
  }

  /**
   * When sendSdkHeaders is true, the SDK identity headers are added. Extra headers go in last, so an
   * entry with the same name replaces a default.
   */
  private static void applyHeaders(Context ctx, HttpURLConnection conn, boolean sendSdkHeaders, Map<String, String> extra) {
    // Turn off automatic redirects.
    conn.setInstanceFollowRedirects(false);

    // Turn off caches.
    conn.setUseCaches(false);

    // Add default headers.
    conn.setRequestProperty("User-Agent", SdkState.getUserAgent(ctx));
    if (sendSdkHeaders) {
      conn.setRequestProperty("X-GarroRel-LibraryVersion", GarroRel.VERSION);
      conn.setRequestProperty("X-GarroRel-AppKey", SdkState.getApiKey(ctx));
      conn.setRequestProperty("X-GarroRel-DeviceID", SdkState.getDeviceId(ctx));
      conn.setRequestProperty("X-GarroRel-InstanceID", SdkState.getInstanceId(ctx));
    }
    final String locale = SdkState.getLocale(ctx);
    if (locale != null) {
      conn.setRequestProperty("Accept-Language", locale);
    }

    // Add custom headers.
    if (extra != null) {
      for (Map.Entry<String, String> en : extra.entrySet()) {
        conn.setRequestProperty(en.getKey(), en.getValue());
      }
    }
  }

  /**
   * The status code is read first, which sends the request if it has not been sent yet.
   */
  private static HttpResponse readResponse(HttpURLConnection conn) throws IOException {
    final HttpResponse rval = new HttpResponse();
    rval.statusCode = conn.getResponseCode();
    rval.statusMessage = conn.getResponseMessage();
    InputStream body = null;
    try {
      try {
        // getInputStream throws for error statuses, so the error stream is read in its place and
        // callers still get the server's error body.
        body = conn.getInputStream();
      } catch (IOException ex) {
        body = conn.getErrorStream();
      }
      rval.contentType = conn.getContentType();
      // An error status with an empty body has no error stream.
      rval.body = body != null ? readText(body, parseCharset(rval.contentType)) : null;
    } finally {
      if (body != null) {
        try {
          body.close();
        } catch (Throwable t) {
          // No-op.
        }
      }
    }
    return rval;
  }

  /**
   * Only EOFException triggers another attempt; any other IOException propagates at once. lastexc
   * cannot be null at the throw, because the loop only ends after three caught EOFExceptions.
   */
  static HttpResponse get(Context ctx, URL url, boolean sendSdkHeaders, Map<String, String> extra) throws IOException {
    EOFException lastexc = null;
    for (int i = 0; i < 3; ++i) {
      try {
        final HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        try {
          applyHeaders(ctx, conn, sendSdkHeaders, extra);
          return readResponse(conn);
        } finally {
          try {
            conn.disconnect();
          } catch (Exception ex) {
            // No-op.
          }
        }
      } catch (EOFException ex) {
        lastexc = ex;
      }
    }
    throw lastexc;
  }

  static HttpResponse put(
      Context ctx,
      URL url,
      Map<String,String> extra,
      File data,
      String ctype) throws IOException {
    EOFException lastexc = null;
    for (int i = 0; i < 3; ++i) {
      try {
        final HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        FileInputStream in = null;
        try {
          // Output must be enabled, and the method set, before the output stream is requested.
          conn.setDoOutput(true);
          conn.setRequestMethod("PUT");
          if (ctype != null) {
            conn.setRequestProperty("Content-Type", ctype);
          }
          // Runs after Content-Type is set, so an extra entry with the same name replaces it.
          applyHeaders(ctx, conn, true, extra);
          // The fixed length comes from the file size and must be set before getOutputStream is
          // called.
          conn.setFixedLengthStreamingMode((int)data.length());
          in = new FileInputStream(data);
          copyStream(in, conn.getOutputStream());
          return readResponse(conn);
        } finally {
          if (in != null) {
            try {
              in.close();
            } catch (Exception ex) {
              // No-op.
            }
          }
          try {
            conn.disconnect();
          } catch (Exception ex) {
            // No-op.
          }
        }
      } catch (EOFException ex) {
        lastexc = ex;
      }
    }
    throw lastexc;
  }

  /**
   * A Collection value adds the key once per non-null element, and a null value or element is
   * skipped. For example {"a": [1, 2], "b": "x y"} encodes as "a=1&a=2&b=x%20y", in the map's
   * iteration order.
   */
  private static byte[] encodeForm(Map<String, Object> params) throws IOException {
    final Uri.Builder b = new Uri.Builder();
    for (Map.Entry<String, Object> kv : params.entrySet()) {
      Object v = kv.getValue();
      if (v instanceof Collection) {
        for (Object o : (Collection<?>)v) {
          if (o != null) {
            b.appendQueryParameter(kv.getKey(), o.toString());
          }
        }
      } else {
        if (v != null) {
          b.appendQueryParameter(kv.getKey(), v.toString());
        }
      }
    }
    // No parameters at all give an empty form.
    final String query = b.build().getEncodedQuery();
    return query != null ? query.getBytes("UTF-8") : new byte[0];
  }

  /**
   * SDK headers are always sent; the body is the UTF-8 form encoding of params.
   */
  static HttpResponse post(
      Context ctx,
      URL url,
      Map<String, String> extra,
      Map<String, Object> params) throws IOException {
    EOFException lastexc = null;
    for (int i = 0; i < 3; ++i) {
      try {
        final HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        try {
          conn.setDoOutput(true);
          conn.setRequestMethod("POST");
          applyHeaders(ctx, conn, true, extra);
          final byte[] data = encodeForm(params);
          conn.getOutputStream().write(data);
          return readResponse(conn);
        } finally {
          try {
            conn.disconnect();
          } catch (Exception ex) {
            // No-op.
          }
        }
      } catch (EOFException ex) {
        lastexc = ex;
      }
    }
    throw lastexc;
  }

  /**
   * Plain holder filled in by readResponse; body is null when the server gave no readable stream.
   */
  static class HttpResponse {
    int statusCode;
    String statusMessage;
    String contentType;
    String body;
  }
}
