package com.garrorel.android.internal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WebView component which supports JavaScript. Also provides JavaScript-to-Native communication
 * via custom URL scheme.
 */
class JsWebView extends WebView
{
    /**
     * Provides a callback mechanism for {@link JsWebView#evaluateJsWithCallback(String, Callback)}
     */
    interface Callback
    {
        /**
         * Reason why no response value was received from JavaScript
         */
        enum Status { TIMEOUT, ERROR }

        /**
         * Result of calling back from JavaScript is either an object ({@link String}, {@link Number}, etc.) or
         * a {@link Status} indicating why no response was received.
         * @param result Result value from JavaScript
         */
        void onResponse(Object result);
    }

    /**
     * Set by {@link #lockScrolling()}; when true, touch move events are consumed so the page
     * cannot be scrolled.
     */
    private boolean scrollsDisabled = false;
    /**
     * Client to implement JavaScript bridge functionality
     */
    private final JsBridgeClient jsClient = new JsBridgeClient();
    /**
     * Client to route the JavaScript console and handle JavaScript dialogs
     */
    private final ChromeClient chromeClient = new ChromeClient();
    /**
     * Detects taps and long presses to record user interaction for bridge methods that require it
     */
    private final GestureDetector gestureDetector;
    /**
     * Tracks outstanding Native -> JS -> Native calls in progress
     */
    private final HashMap<String, PendingCall> pendingResponses = new HashMap<String, PendingCall>();
    /**
     * Incrementing counter for {@link #pendingResponses} keys
     */
    private long nextRequestId = 0;
    /**
     * Last orientation value injected into the page as window.orientation; -1 until first set.
     */
    private int lastOrientation = -1;

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    JsWebView(Context context) {
        super(context);

        registerHandler("__jsresponse", new ResponseHandler());
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Every touch event goes to this detector through the listener below; its TapListener only
        // arms the user-gesture flag.
        gestureDetector = new GestureDetector(context, new TapListener());
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    // Taking focus on press and release lets page inputs receive keys; the check
                    // avoids repeated focus requests.
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                    break;
                }

                // Returning true consumes the event before the WebView sees it; with scrolling
                // locked every ACTION_MOVE is swallowed, which blocks scrolling while taps still
                // reach the page.
                return gestureDetector.onTouchEvent(event)
                        || (scrollsDisabled && event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        // Install the internal clients; the public setters register delegates with them
        super.setWebViewClient(jsClient);
        super.setWebChromeClient(chromeClient);
    }

    /**
     * Add a handler for a 'js-bridge' interface. Any calls to use this handler will be performed on the
     * main thread.
     * @param name Name of the bridge object (through which calls will be made in JavaScript)
     * @param bridge Handler which executes incoming calls to the bridge
     */
    final void registerHandler(String name, JsBridge bridge) {
        jsClient.registerHandler(name, bridge);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // Keeps jsClient installed so bridge URLs are still intercepted after callers supply their
        // own client.
        jsClient.registerClient(client);
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        chromeClient.registerClient(client);
    }

    private void updateOverlayScrollbars() {
        // Overlay scrollbars are switched off only on API 22 and lower; newer releases keep their
        // default.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            setHorizontalScrollbarOverlay(false);
            setVerticalScrollbarOverlay(false);
        }
    }

    /**
     * Nothing in the view sets scrollsDisabled back to false, so the lock lasts for the life of
     * the view; move events are consumed by the touch listener, and scrollbars and zoom are
     * removed.
     */
    void lockScrolling() {
        scrollsDisabled = true;
        setHorizontalScrollBarEnabled(false);
        updateOverlayScrollbars();
        setVerticalScrollBarEnabled(false);
        getSettings().setSupportZoom(false);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    void disableLongClick() {
        // Consuming the long click stops the WebView's own long-press handling; the
        // GestureDetector still reports the press, so it still counts as a user gesture.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        setLongClickable(false);
    }

    public void setAlertsEnabled(boolean enabled) {
        chromeClient.setAlertsEnabled(enabled);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onPause() {
        // Swallowing NoSuchMethodError lets callers pause and resume without checking whether the
        // platform WebView has these methods.
        try {
            super.onPause();
        } catch (NoSuchMethodError e) {
            // not available on this platform version
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onResume() {
        try {
            super.onResume();
        } catch (NoSuchMethodError e) {
            // not available on this platform version
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Handlers are dropped after teardown, so a bridge URL still queued via post finds no
        // handler and gets the 'not found' error instead of being dispatched.
        jsClient.clearHandlers();
    }

    void evaluateJs(String js) {
        // Runs the script as a javascript: URL in the page's global context; any value it produces
        // is discarded.
        super.loadUrl("javascript:" + js);
    }

    /**
     * Performs JavaScript evaluation with expected return value. A timeout is applied and if valid result
     * isn't received within that duration, then callback will be executed with TIMEOUT result. The result
     * is sent back serialized as JSON in the form `{ "arg" : EXPRESSION }` and the callback receives the
     * value of "arg".
     * @param js Script to run in global webpage context
     * @param callback Callback execute on either valid response value or timeout/error received
     */
    void evaluateJsWithCallback(String js, Callback callback) {
        // Ids are decimal strings from a per-view counter, such as "0" and "1", and become the
        // method segment of the response URL.
        final String requestId = Long.toString(nextRequestId++);
        final PendingCall pending = new PendingCall();
        pending.callback = callback;
        // The timeout reports TIMEOUT only while the entry is still present; ResponseHandler
        // removes the entry first when a real response arrives, so the two paths give at most one
        // callback between them.
        pending.timeoutTask = new Runnable() {
            @Override
            public void run() {
                PendingCall pc = pendingResponses.remove(requestId);
                if (pc != null) {
                    pc.callback.onResponse(Callback.Status.TIMEOUT);
                }
            }
        };
        // pendingResponses is a plain HashMap that the timeout and ResponseHandler also use, and
        // both run on the UI thread, so this method must be called on the UI thread too.
        pendingResponses.put(requestId, pending);
        StringBuilder builder = new StringBuilder();
        builder.append("javascript:")
              .append("setTimeout(function() {")
              .append("var r;")
              .append("r=eval(").append(JSONObject.quote(js)).append(");")
              .append("var iframe = document.createElement('iframe');")
              .append("iframe.setAttribute('src', 'ap-jsbridge://__jsresponse/").append(requestId)
                    .append("?' + encodeURIComponent(JSON.stringify({'arg':r})));")
              .append("document.documentElement.appendChild(iframe);")
              .append("iframe.parentNode.removeChild(iframe);")
              .append("iframe = null;")
              .append("}, 0);");
        super.loadUrl(builder.toString());
        // A call that gets no answer within 10 * 1000 ms, which is ten seconds, receives TIMEOUT.
        postDelayed(pending.timeoutTask, 10 * 1000);
    }

    /**
     * Maps the configuration orientation plus the display rotation onto the window.orientation
     * values 0, 90, -90 or 180. For example, a portrait configuration at ROTATION_90 gives 180,
     * and a landscape configuration at ROTATION_0 gives 90.
     */
    private void updateOrientation() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();

        int orientation = -1;
        switch (getContext().getResources().getConfiguration().orientation) {
        case Configuration.ORIENTATION_PORTRAIT:
            switch (rotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_270:
                orientation = 0;
                break;

            case Surface.ROTATION_90:
            case Surface.ROTATION_180:
                orientation = 180;
                break;
            }
            break;

        case Configuration.ORIENTATION_LANDSCAPE:
            switch (rotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_90:
                orientation = 90;
                break;

            case Surface.ROTATION_180:
            case Surface.ROTATION_270:
                orientation = -90;
                break;
            }
        }

        // Both inner switches cover all four rotations, so this fallback runs when the
        // configuration is neither portrait nor landscape, or when the rotation is none of the
        // Surface constants; in that second case orientation stays -1.
        if (orientation == -1) {
            // actual hardware rotation isn't in a state that matches configuration
            // use hardware as a backup
            switch (rotation) {
            case Surface.ROTATION_0:
                orientation = 0;
                break;

            case Surface.ROTATION_90:
                orientation = 90;
                break;

            case Surface.ROTATION_180:
                orientation = 180;
                break;

            case Surface.ROTATION_270:
                orientation = -90;
                break;
            }
        }

        // Injects only on change, so resizes that keep the orientation fire no events; a result of
        // -1 matches the initial lastOrientation and injects nothing.
        if (orientation != lastOrientation) {
            lastOrientation = orientation;
            // Overrides window.orientation with a getter that returns the computed value, then
            // dispatches a bubbling, non-cancelable orientationchange event on window so listeners
            // in the page react.
            evaluateJs("window.__defineGetter__('orientation',function(){return " + orientation + ";});"
                    + "(function(){"
                    + " var e = document.createEvent('Events');e.initEvent('orientationchange',true,false);"
                    + "window.dispatchEvent(e);"
                    + "})();");
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        updateOrientation();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Attachment and size changes are the only triggers for the orientation check; a rotation
        // normally changes the view's size.
        updateOrientation();
    }

    /**
     * Implements the JsBridge functionality. Requests arrive as URLs with a custom scheme which are
     * intercepted before loading, with the following URL syntax:
     * <pre>ap-jsbridge://{object-name}/{method-name}?{json-data}</pre>
     * Field definitions:
     * <ul>
     * <li><b>object-name</b> is the name under which the handler was registered. The handler decides
     * which method names can be invoked</li>
     * <li><b>method-name</b> within the object which is to be invoked. If the handler does not know the
     * name, a JS error is returned through the error callback of the request.</li>
     * <li><b>json-data</b> parameters are provided as a URL-encoded JSON string to ensure the delimiters
     * do not interfere with formatting of the request URL. The "arg" value is passed to the handler,
     * "success" and "error" name the JavaScript functions which receive the result or the error.</li>
     * </ul>
     */
    private static final class JsBridgeClient extends WebViewClientBase {
        /**
         * Registered handlers for different kinds of remote JS calls
         */
        private final HashMap<String, JsBridge> handlers = new HashMap<String, JsBridge>();
        /**
         * Signal from GestureDetector that a user tap event has been received. reset on invocation.
         */
        private boolean pendingUserGesture = false;

        private void clearHandlers() {
            handlers.clear();
        }

        private void grantUserGesture() {
            pendingUserGesture = true;
        }

        private void registerHandler(String name, JsBridge handler) {
            handlers.put(name, handler);
        }

        /**
         * Resolves a dotted function name from window one property at a time, so "app.cb.ok"
         * becomes window.app.cb.ok, and calls it with the JSON array as its arguments. It is
         * posted so that the load runs on the view's thread.
         */
        private void invokeJs(final String method, final JSONArray params,
                final WebView webView) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:(function(){var o=window;var n="
                            + JSONObject.quote(method)
                            + ".split('.');for(var i=0;i<n.length;i++){o=o[n[i]];}"
                            + "o.apply(null," + params + ");})();");
                }
            });
        }

        private void sendError(String message, JSONObject data, final WebView webView) {
            // The error function receives the whole request object as its single argument, so the
            // page can tell which call failed.
            Log.w("GarroRel", "JS: " + message);
            String errorFunc = JsonUtil.getString(data, "error");
            if (errorFunc != null) {
                invokeJs(errorFunc, new JSONArray(Collections.singletonList(data)), webView);
            }
        }

        private void sendSuccess(Object value, JSONObject data, final WebView webView) {
            String successFunc = JsonUtil.getString(data, "success");
            if (successFunc != null) {
                // The success function receives the dispatched result as its single argument.
                invokeJs(successFunc, new JSONArray(Collections.singletonList(value)), webView);
            }
        }

        private void handleUrl(final WebView webView, final String url) {
            JSONObject data = null;
            try {
                Uri uri = Uri.parse(url);
                String method;
                String objectName = uri.getHost();
                List<String> path = uri.getPathSegments();
                if (path.size() > 0) {
                    method = path.get(0);
                } else {
                    method = null;
                }
                // Parsed before any check so that every later error can reach the page's error
                // function.
                data = JsonUtil.parseObject(uri.getQuery());
                JsBridge bridge = handlers.get(objectName);
                if (bridge == null) {
                    sendError("Object '" + objectName + "' not found", data, webView);
                } else if (method == null || method.length() == 0) {
                    sendError("Invalid method name '" + objectName + "." + method + "'", data, webView);
                } else {
                    Object arg = data.opt("arg");
                    // A gated method consumes the flag set by the latest gesture, so one tap
                    // allows one such call; with no pending gesture the call is refused before
                    // dispatch.
                    if (bridge.requiresUserGesture(method)) {
                        if (pendingUserGesture) {
                            pendingUserGesture = false;
                        } else {
                            sendError("MRAID method requires user interaction", data, webView);
                            return;
                        }
                    }
                    Object result = bridge.dispatch(method, arg, webView);
                    // SENTINEL is the handler's signal for an unknown method name; any other
                    // value, including null, counts as success.
                    if (result == JsBridge.SENTINEL) {
                        sendError("Invalid method name '" + objectName + "." + method + "'", data, webView);
                    } else {
                        sendSuccess(result, data, webView);
                    }
                }
            } catch (Exception ex) {
                Log.w("GarroRel", "Error handling request", ex);
                // A failed call still completes on the page, through its error function if any.
                if (data != null) {
                    sendError(String.valueOf(ex), data, webView);
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
            // Returning true stops the navigation, so bridge URLs never load as pages; handling is
            // posted and runs later on the UI thread.
            if (url.startsWith("ap-jsbridge:")) {
                // may be called on a background thread, so marshal to main UI thread
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        handleUrl(webView, url);
                    }
                });
                return true;
            }
            return super.shouldOverrideUrlLoading(webView, url);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView webView, final String url) {
            // Bridge URLs loaded as subresources, such as the iframe used by
            // evaluateJsWithCallback, can arrive here; the request is scheduled through
            // shouldOverrideUrlLoading and answered with an empty text/plain body, so nothing is
            // fetched.
            if (url.startsWith("ap-jsbridge:") && shouldOverrideUrlLoading(webView, url)) {
                return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[] { }));
            }
            return super.shouldInterceptRequest(webView, url);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Newer platforms call this overload; it reduces the request to its URL string and
            // reuses the handling above.
            return shouldInterceptRequest(view, request.getUrl().toString());
        }
    }

    /**
     * WebChromeClient which routes the JavaScript console to the log and handles JavaScript dialogs
     * (alert, prompt, confirm, before-unload).
     */
    private static final class ChromeClient extends WebChromeClientBase {
        /**
         * When true, JavaScript dialogs are answered automatically instead of being shown.
         */
        private boolean alertsEnabled = true;

        /**
         * Controls how alerts, confirm dialogs, prompts and before-unload dialogs are handled.
         * @param enable true to answer them automatically without showing them, false to leave them
         *               to the default handling
         */
        public void setAlertsEnabled(boolean enable) {
            alertsEnabled = enable;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage message) {
            // Lines take the form source:line; message, for example "page.js:12; hello". DEBUG,
            // WARNING and ERROR map to the matching log levels and every other level to info;
            // returning true marks the message as handled.
            StringBuilder sb = new StringBuilder()
                    .append(message.sourceId()).append(":").append(message.lineNumber())
                    .append("; ").append(message.message());
            switch (message.messageLevel()) {
            case DEBUG:
                Log.d("GarroRelWeb", sb.toString());
                break;

            case WARNING:
                Log.w("GarroRelWeb", sb.toString());
                break;

            case ERROR:
                Log.e("GarroRelWeb", sb.toString());
                break;

            default:
                Log.i("GarroRelWeb", sb.toString());
                break;
            }
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // When enabled, the alert is dismissed at once without being shown; returning false
            // leaves it to the platform default.
            if (alertsEnabled) {
                result.confirm();
                return true;
            }
            return false;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            if (alertsEnabled) {
                // Cancelling makes confirm() return false to the page.
                result.cancel();
                return true;
            }
            return false;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                JsPromptResult result) {
            if (alertsEnabled) {
                // Cancelling the prompt gives the page null instead of any input.
                result.cancel();
                return true;
            }
            return false;
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            if (alertsEnabled) {
                // Confirming lets the page unload without asking the user.
                result.confirm();
                return true;
            }
            return false;
        }
    }

    /**
     * Pairs a callback with its timeout runnable so ResponseHandler can cancel the timer with
     * removeCallbacks when the response arrives.
     */
    private class PendingCall {
        Callback callback;
        Runnable timeoutTask;
    }

    /**
     * Every tap, double tap and long press arms the bridge's one-shot gesture flag; returning
     * false leaves the events unconsumed.
     */
    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            jsClient.grantUserGesture();
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            jsClient.grantUserGesture();
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            jsClient.grantUserGesture();
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            jsClient.grantUserGesture();
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            jsClient.grantUserGesture();
            return false;
        }
    }

    private class ResponseHandler implements JsBridge
    {
        @Override
        public boolean requiresUserGesture(String method) {
            return false;
        }

        @Override
        public Object dispatch(String method, Object arg, WebView webView) {
            try {
                // The page can report failure by sending the string "__error" as the value, which
                // becomes an ERROR status.
                if ("__error".equals(arg)) {
                    arg = Callback.Status.ERROR;
                }

                // Here the method name is the request id; a missing entry means the timeout has
                // already fired, so a late response is dropped.
                PendingCall pc = pendingResponses.remove(method);
                if (pc != null) {
                    removeCallbacks(pc.timeoutTask);
                    pc.callback.onResponse(arg);
                }
            } catch (Throwable t) {
                // Exceptions from the callback are logged here instead of reaching handleUrl's own
                // error path.
                Log.e("GarroRelWeb", "Error processing JavaScript response", t);
            }
            // null is not SENTINEL, so handleUrl treats every response as a success.
            return null;
        }
    }
}
