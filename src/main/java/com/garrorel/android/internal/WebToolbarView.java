/*
 * A vertical layout with a WebView on top and a 44 dp toolbar slot below, whose buttons the loaded
 * page defines. While a page loads, the slot shows a spinner and a Stop button. When loading ends,
 * a script reads meta tags from the page, and the toolbar spec they carry becomes spacers and
 * buttons, or the default Done toolbar. Button clicks can report an event, call a method on a page
 * element, or close through the CloseListener. Load errors, SSL errors and user-stopped loads also
 * close. Saved state wraps the parent's state together with the WebView's own.
 */
package com.garrorel.android.internal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.garrorel.android.WebCommand;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
final class WebToolbarView extends LinearLayout {
    /**
     * Layout shared by whichever view occupies the toolbar slot: full width, 44 dp high.
     */
    private final LinearLayout.LayoutParams childParams;
    private final JsWebView webView;
    /**
     * Set by the Stop button so onPageFinished closes instead of building a toolbar; once set it
     * stays true.
     */
    private boolean stopRequested;
    private final CloseListener closeListener;
    private final View defaultView, loadingView;
    /**
     * The view now in the toolbar slot; setCurrentView keeps at most one attached.
     */
    private View currentView;

    public interface CloseListener {
        void onClose();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle outState = new Bundle();
        // The class name tags the bundle so onRestoreInstanceState can tell its own format from a
        // plain parent state.
        outState.putString("class", getClass().getName());
        outState.putParcelable("parent", super.onSaveInstanceState());

        Bundle webSaveState = new Bundle();
        webView.saveState(webSaveState);
        outState.putBundle("webView", webSaveState);

        return outState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // State not in this bundle format goes to the parent untouched.
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }

        Bundle savedState = (Bundle)state;
        if (!getClass().getName().equals(savedState.getString("class"))) {
            super.onRestoreInstanceState(state);
            return;
        }

        super.onRestoreInstanceState(savedState.getParcelable("parent"));
        webView.restoreState(savedState.getBundle("webView"));
    }

    @SuppressLint("SetJavaScriptEnabled")
    WebToolbarView(Context context, final CloseListener closeListener) {
        super(context);

        setOrientation(LinearLayout.VERTICAL);
        this.closeListener = closeListener;
        setBackgroundColor(Color.WHITE);

        // Default spec: a flexible spacer pushing a single Done button to the right; no collector
        // code, so its clicks carry none.
        defaultView = createToolbar(context, "space=flex, button=done", null);
        loadingView = createLoadingBar(context);

        webView = new JsWebView(context);
        webView.setWebViewClient(new ToolbarWebViewClient());

        childParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, SdkState.toPixels(context, 44));

        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);

        // setDisplayZoomControls is looked up by reflection so platforms without it keep running.
        // Any failure just leaves the on-screen zoom buttons showing.
        try {
            Method displayMethod = webSettings.getClass().getMethod("setDisplayZoomControls", boolean.class);
            if (displayMethod != null) {
                displayMethod.invoke(webSettings, false);
            }
        } catch (Exception ignored) {}

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Weight 1 lets the WebView take all height left over by the fixed-height toolbar.
        p.weight = 1.0f;
        webView.setLayoutParams(p);
        addView(webView);

        // Added after the WebView, so the toolbar sits at the bottom.
        setCurrentView(defaultView);
    }

    /**
     * Sends a "web" Command event; params are merged last, so they can overwrite "action" or
     * "url".
     */
    private void trackEvent(String action, String url, Map<String, Object> params) {
        Map<String, Object> data = new HashMap<>();
        if (action != null) { data.put("action", action); }
        if (url != null) { data.put("url", url); }
        if (params != null) { data.putAll(params); }
        SdkState.sendEvent(getContext(), new Event(Event.EventType.Command, "web", data));
    }

    private void setCurrentView(View view) {
        // Detach the old toolbar first so only one sits below the WebView.
        if (currentView != null) {
            removeView(currentView);
        }

        currentView = view;
        if (currentView != null) {
            currentView.setLayoutParams(childParams);
            currentView.setBackgroundColor(Color.BLACK);
            addView(currentView);
        }
    }

    /**
     * Indeterminate spinner on the left, a weighted spacer, then a Stop button on the right. Stop
     * halts loading and sets stopRequested so the finish callback closes the view.
     */
    private View createLoadingBar(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.START);

        ProgressBar indicator = new ProgressBar(context);
        indicator.setVisibility(View.VISIBLE);
        indicator.setIndeterminate(true);
        indicator.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        layout.addView(indicator);

        View spacer = new View(context);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 1.0f));
        layout.addView(spacer);

        Button stop = new Button(context);
        stop.setText("Stop");
        LinearLayout.LayoutParams stopParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        stopParams.gravity = Gravity.CENTER_VERTICAL;
        stopParams.setMargins(0, 6, 0, 0);
        stop.setLayoutParams(stopParams);
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopRequested = true;
                webView.stopLoading();
            }
        });
        layout.addView(stop);

        return layout;
    }

    /**
     * Parses "key=value;key=value" with both sides trimmed and URI-decoded, e.g.
     * "button=submit;id=f1;title=Send%20it" gives button=submit, id=f1, title="Send it". Pieces
     * that don't split into exactly two parts on '=', such as "a" or "a=b=c", are dropped. A later
     * duplicate key replaces the earlier one.
     */
    private HashMap<String, String> parseOptions(String optString) {
        HashMap<String, String> result = new HashMap<>();
        String[] options = optString.split(";");
        for (String opt : options) {
            String[] keyVal = opt.split("=");
            if (keyVal.length == 2) {
                result.put(
                        Uri.decode(keyVal[0].trim()),
                        Uri.decode(keyVal[1].trim())
                );
            }
        }
        return result;
    }

    private View createToolbarItem(Context context, String itemOpt, String collectorCode) {
        View resultView = null;
        HashMap<String, String> optMap = parseOptions(itemOpt);
        // The width option is in dp and converted to pixels; when absent or not an integer it
        // stays -1.
        int width = -1;

        try {
            width = optMap.containsKey("width") ?
                    SdkState.toPixels(context, Integer.parseInt(optMap.get("width"))) : -1;
        } catch (Exception ignored) {}

        // Space items are "fixed" (given width) or "flex" (takes spare room); any other space
        // value returns null and the item is skipped.
        if (optMap.containsKey("space")) {
            switch (optMap.get("space")) {
                case "fixed":
                    resultView = new View(context);
                    resultView.setLayoutParams(
                            new LinearLayout.LayoutParams(width, 0));
                    break;
                case "flex":
                    resultView = new View(context);
                    resultView.setLayoutParams(
                            new LinearLayout.LayoutParams(0, 0, 1.0f));
                    break;
            }
        } else if (optMap.containsKey("button")) {
            String type = optMap.get("button");
            String title = optMap.get("title");
            String id = optMap.get("id");
            Button button = new Button(context);
            button.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams buttonParams;
            if (width != -1) {
                buttonParams = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
            } else {
                buttonParams = new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }
            buttonParams.gravity = Gravity.CENTER_VERTICAL;
            buttonParams.setMargins(0, 6, 0, 0);
            button.setLayoutParams(buttonParams);

            if (title != null) {
                button.setText(title);
            }

            String action = null;
            String report = null;
            String method = null;
            // Types other than done, cancel and submit return null, so the item is left out of the
            // toolbar. Done closes without a report, cancel reports "cancel" and closes, and
            // submit reports "submit" and calls submit() on the element.
            switch (type) {
                case "done":
                    if (title == null) {
                        button.setText("Done");
                    }
                    break;
                case "cancel":
                    if (title == null) {
                        button.setText("Cancel");
                    }
                    action = "cancel";
                    report = action;
                    break;
                case "submit":
                    if (title == null) {
                        button.setText("Done");
                    }
                    action = "submit";
                    method = "submit";
                    report = action;
                    break;
                default:
                    return resultView;
            }

            // Explicit event and report options override the type defaults, e.g.
            // "button=done;event=click;id=ok" clicks element "ok" instead of closing.
            if (optMap.containsKey("event")) {
                method = optMap.get("event");
            }

            if (optMap.containsKey("report")) {
                report = optMap.get("report");
            }

            // Only submit, click and focus may be called on an element. Any other method is
            // cleared, and the button closes instead.
            if (!"submit".equals(method)
                    && !"click".equals(method)
                    && !"focus".equals(method)) {
                method = null;
            }

            button.setOnClickListener(new ButtonClickListener(method, id, report, collectorCode));

            resultView = button;
        }

        return resultView;
    }

    @SuppressLint("RtlHardcoded")
    private View createToolbar(Context context, String toolbarOpt, String collectorCode) {
        // More than 20 items gives null, and the caller falls back to the default toolbar. Items
        // that produce no view, such as empty ones, are skipped.
        String[] items = toolbarOpt.split(",");
        if (items.length > 20) {
            return null;
        }

        LinearLayout result = new LinearLayout(context);
        result.setOrientation(LinearLayout.HORIZONTAL);
        result.setGravity(Gravity.LEFT);

        for (String item : items) {
            View itemView = createToolbarItem(context, item, collectorCode);
            if (itemView != null) {
                result.addView(itemView);
            }
        }
        return result;
    }

    /**
     * Reads the content attribute of the meta tags ap_webview_toolbar (toolbar spec),
     * ap_survey_collector (collector code) and ap_webview_onload. A missing or empty spec, an
     * unbuildable toolbar, or a non-object result all yield the default toolbar. An onload value
     * of "close" closes right after the toolbar is set.
     */
    private void fetchToolbarState() {
        JsWebView.Callback callback = new JsWebView.Callback() {
            @Override
            public void onResponse(Object result) {
                if (result instanceof JSONObject) {
                    JSONObject obj = (JSONObject)result;
                    String toolbarSpec = JsonUtil.getString(obj, "t");
                    String collectorCode = JsonUtil.getString(obj, "c");
                    String onload = JsonUtil.getString(obj, "o");
                    View toolbar = null;
                    if (toolbarSpec != null && toolbarSpec.length() > 0) {
                        toolbar = createToolbar(getContext(), toolbarSpec, collectorCode);
                    }
                    if (toolbar == null) {
                        toolbar = defaultView;
                    }
                    setCurrentView(toolbar);
                    if ("close".equals(onload)) {
                        closeListener.onClose();
                    }
                } else {
                    setCurrentView(defaultView);
                }
            }
        };

        webView.evaluateJsWithCallback(
                "(function(){"
                        + "var f=function(e){var e=document.getElementsByName(e)[0];if(e) {return e.getAttribute('content');}};"
                        + "return {t:f('ap_webview_toolbar'),c:f('ap_survey_collector'),o:f('ap_webview_onload')};"
                        + "})()", callback);
    }

    public void setChromeClient(WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    public void loadCommand(WebCommand cmd) {
        webView.loadUrl(cmd.url);
    }

    /**
     * Reports first, then either calls the method on the element or closes. It closes whenever the
     * method or the element id is missing.
     */
    private class ButtonClickListener implements View.OnClickListener {
        private final String event, elementId, report, collectorCode;

        ButtonClickListener(String event, String elId, String report, String collector) {
            this.event = event;
            this.elementId = elId;
            this.report = report;
            this.collectorCode = collector;
        }

        @Override
        public void onClick(View view) {
            if (report != null) {
                Map<String, Object> eventParams =
                        collectorCode != null ? Collections.singletonMap("collector_code", collectorCode) : null;
                trackEvent(report, webView.getOriginalUrl(), eventParams);
            }

            if (event != null && elementId != null) {
                webView.evaluateJs(
                        "document.getElementById('" + elementId + "')." + event + "()");
            } else {
                closeListener.onClose();
            }
        }
    }

    private class ToolbarWebViewClient extends WebViewClient {
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures go to the legacy overload, so a broken subresource doesn't
            // close the view.
            if (request.isForMainFrame()) {
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(),
                        request.getUrl().toString());
            }
        }

        @Override
        public void onReceivedError(
                WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // Each main-frame failure reports an "error" event with code and description, restores
            // the default toolbar and closes.
            HashMap<String, Object> params = new HashMap<>();
            params.put("description", description);
            params.put("code", errorCode);
            trackEvent("error", failingUrl, params);
            setCurrentView(defaultView);
            closeListener.onClose();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Every page start, including navigations within the view, swaps in the loading bar
            // until onPageFinished replaces it.
            setCurrentView(loadingView);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (stopRequested) {
                setCurrentView(defaultView);
                closeListener.onClose();
            } else {
                fetchToolbarState();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The base implementation cancels the request, so the view does not proceed on a
            // certificate error and simply closes.
            super.onReceivedSslError(view, handler, error);
            setCurrentView(defaultView);
            closeListener.onClose();
        }
    }
}
