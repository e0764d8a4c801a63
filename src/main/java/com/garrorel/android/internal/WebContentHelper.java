/*
 * Turns a JSON content object into HTML, loads it into an AdView, and opens URLs in another app.
 * Type "fragment" becomes the body of a full page with a title, no-cache headers and full-size
 * transparent styling; "script" gets the same page with the content inside script tags; any other
 * type is returned unchanged.
 */
package com.garrorel.android.internal;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

abstract class WebContentHelper {

    static String getBaseUrl(JSONObject obj) {
        return JsonUtil.getString(obj, "base_url");
    }

    static String buildHtml(JSONObject obj, String title) throws JSONException {
        String type = obj.getString("type");
        String content = obj.getString("content");
        if ("fragment".equals(type)) {
            // %% is a literal percent in String.format; title and content are inserted as given.
            content = String.format("<html><head>" +
                    "<title>%s</title>" +
                    "<meta http-equiv=\"Pragma\" content=\"no-cache\">" +
                    "<meta http-equiv=\"expires\" content=\"0\">" +
                    "<style type=\"text/css\"> " +
                    "html {width:100%%;height:100%%;} " +
                    "body {width:100%%;height:100%%;margin:0;padding:0;overflow:hidden;background:transparent} " +
                    "* {-webkit-user-select:none;} " +
                    "</style></head><body>%s</body></html>", title, content);
        } else if ("script".equals(type)) {
            content = String.format("<html><head>" +
                    "<title>%s</title>" +
                    "<meta http-equiv=\"Pragma\" content=\"no-cache\">" +
                    "<meta http-equiv=\"expires\" content=\"0\">" +
                    "<style type=\"text/css\"> " +
                    "html {width:100%%;height:100%%;} " +
                    "body {width:100%%;height:100%%;margin:0;padding:0;overflow:hidden;background:transparent} " +
                    "* {-webkit-user-select:none;} " +
                    "</style></head><body>%s</body></html>", title, "<script>" + content + "</script>");
        }
        return content;
    }

    static void loadHtml(AdView view, JSONObject json, String title) throws JSONException {
        String baseUrl = getBaseUrl(json);
        String html = buildHtml(json, title);
        view.setJsDialogsEnabled(!json.optBoolean("enable_js_dialogs", false));
        // base_url serves as both the base URL and the history URL.
        view.loadAdData(baseUrl, html, "text/html", "UTF-8", baseUrl);
    }

    boolean openUrlExternally(Context context, final String url) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.setData(HttpHelper.normalizeUri(Uri.parse(url)));
        // NEW_TASK lets a non-Activity context start the viewer.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        return true;
    }
}
