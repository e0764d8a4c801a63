package com.garrorel.android.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.garrorel.android.GarroRel;
import com.garrorel.android.internal.Event.EventType;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hooks into the SDK state.
 */
public final class SdkState {
    /**
     * Log tag shared by every message this class writes.
     */
    private static final String TAG = "GarroRel";

    /**
     * Process-wide singleton, created once by createInstance with the application context and
     * never replaced.
     */
    private static SdkState instance;
    private final String apiKey;
    private final Context context;
    private final SharedPreferences prefs;
    private final FeedbackStore feedbackManager;
    private final String instanceId;
    private final String packageName;
    private final String installerPackage;
    private CharSequence appName;
    private final String versionName;
    private String versionOverride;
    private final int versionCode;
    private final String userAgent;
    private boolean optOut;
    private boolean optOutServer;
    private final EventStore analyticsStore;
    private final CommandManager commandHandler;
    private final AdRequest adRequest;
    private String[] senderIds;
    private final boolean productionDevice;
    private String username;
    private String email;
    private String userId;
    private Character gender;
    private Integer age;

    static String getApiKey(Context context) {
        return getInstance(context).apiKey;
    }

    static String getDeviceId(Context context) {
        final SdkState instance = getInstance(context);
        return AccountSource.getDeviceId(instance.context, instance.prefs);
    }

    static String getAdvertisingId(Context context) {
        return AccountSource.getAdvertisingId(context.getApplicationContext());
    }

    static boolean isAdTrackingLimited(Context context) {
        final Boolean limited = AccountSource.getLimitAdTracking(context.getApplicationContext());
        return limited == null ? false : limited;
    }

    static boolean isProductionDevice(Context context) {
        return getInstance(context).productionDevice;
    }

    /**
     * Reads the key from manifest meta-data. Any failure, including a missing meta-data bundle, is
     * logged and gives null, so the constructor falls back to the saved or given key.
     */
    private static String readApiKey(Context context) {
        try {
            final PackageManager pm = context.getPackageManager();
            final String packageName = context.getPackageName();
            final ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            final Bundle data = info.metaData;
            return data.getString("com.garrorel.android.api_key");
        } catch (Exception ex) {
            Log.w(TAG, "Error reading com.garrorel.android.api_key");
            return null;
        }
    }

    /**
     * Key precedence is manifest, then the key saved in prefs, then the parameter. The parameter
     * is ignored whenever either of the other two exists. Throws IllegalStateException if none of
     * the three gives a key.
     */
    private SdkState(Context context, String apiKey) {
        // Get access to prefs
        final SharedPreferences prefs = context.getSharedPreferences("com.garrorel", Context.MODE_PRIVATE);

        // Load API key: first from manifest, then from prefs, then from parameter;
        // a key given as parameter is saved
        String key = SdkState.readApiKey(context);
        final boolean manifestKey = key != null;
        if (key == null) {
            // No API key in manifest, see if we saved one before
            key = prefs.getString("api_key", null);
        }
        if (key == null) {
            // OK no saved API key, try given key
            if (apiKey == null) {
                // OK no API key at all, got to throw an error
                throw new IllegalStateException("Make sure to call GarroRel.onStart in your Activity or Service onStart method");
            }
            this.apiKey = apiKey;
            // And lets remember for next time
            prefs.edit().putString("api_key", apiKey).apply();
        } else {
            this.apiKey = key;
            // A manifest key makes any API key saved before unneeded
            if (manifestKey) {
                prefs.edit().remove("api_key").apply();
            }
        }
        this.context = context;
        this.prefs = prefs;

        // New random value on every process start; it is not persisted.
        this.instanceId = UUID.randomUUID().toString();

        // Determine the package name
        final PackageManager pm = context.getPackageManager();
        String installer = null;
        String packageName = context.getPackageName();

        // Determine the installer package through reflection
        try {
            // Looked up by reflection. Any failure leaves the installer null, which makes
            // isRealDevice run its other checks.
            Method installerMethod = pm.getClass().getMethod("getInstallerPackageName", String.class);
            if (installerMethod != null) {
                installer = (String) installerMethod.invoke(pm, packageName);
            }
        } catch (Throwable ignored) {
        }
        this.packageName = packageName;
        this.installerPackage = installer;

        // Application name, version name, and version code
        CharSequence appName = AccountSource.getAppLabel(context);
        String versionName;
        this.appName = appName;
        this.versionName = versionName = AccountSource.getVersionName(context);
        // The override starts equal to the real version name. getVersionName always returns the
        // real name, getAppVersion the override.
        this.versionOverride = versionName;
        this.versionCode = AccountSource.getVersionCode(context);
        this.userAgent = buildUserAgent(appName, versionName);

        // Opt-out flag
        this.optOut = prefs.getBoolean("optOut", false);
        this.optOutServer = prefs.getBoolean("optOutServer", false);

        // Detect if this is occurring on a device or on an emulator
        this.productionDevice = isRealDevice(context, installerPackage);

        // Set up the analytics store, target the cache directory
        File cacheDir = new File(context.getCacheDir(), "com.garrorel");
        if (cacheDir.exists() == false) {
            cacheDir.mkdirs();
        }
        // And also the non-backup directory
        File noBackupDir;
        // getNoBackupFilesDir exists from API 21. Older releases use the same "no_backup" folder
        // under the data directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            noBackupDir = context.getNoBackupFilesDir();
        } else {
            ApplicationInfo appInfo = context.getApplicationInfo();
            noBackupDir = new File(appInfo.dataDir, "no_backup");
        }
        noBackupDir = new File(noBackupDir, "com.garrorel");
        this.analyticsStore = new EventStore(context, cacheDir, noBackupDir, prefs);

        // Set up the feedback manager, needs to happen after the analytics store
        this.feedbackManager = new FeedbackStore(context, analyticsStore);

        // Set up the command handler
        final Looper mainLooper = context.getMainLooper();
        // Given the main looper, so its handler work runs on the UI thread whatever thread created
        // this state.
        this.commandHandler = new CommandManager(context, mainLooper, prefs);

        // Set up the ad requests
        this.adRequest = new AdRequest(context);
    }

    /**
     * Any known installer counts as a real device and skips every other check. Otherwise a
     * debuggable build, an emulator fingerprint or model, or an attached debugger each count as
     * not real.
     */
    private static boolean isRealDevice(Context context, String installerPackage) {
        if (installerPackage != null) {
            return true;
        }

        // Check for debuggable apk
        try {
            String packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                return false;
            }
        } catch (Exception ex) {
        }

        // Check for Android emulator
        if (Build.FINGERPRINT.startsWith("generic") ||
                Build.MODEL.contains("Emulator") ||
                Build.MODEL.contains("Android SDK built for x86") ||
                Build.MODEL.contains("google_sdk") ||
                Build.MANUFACTURER.contains("Genymotion")) {
            return false;
        }
        if ("google_sdk".equals(Build.PRODUCT)) {
            return false;
        }

        // Check for debugger
        try {
            if (Debug.isDebuggerConnected()) {
                return false;
            }
        } catch (Throwable ex) {
        }

        return true;
    }

    /**
     * Returns whether or not the SDK has been started.
     *
     * @return true if the SDK has been started for this process
     */
    public static synchronized boolean isStarted() {
        return instance != null;
    }

    /**
     * Passes a null key, so it throws if nothing was saved and the manifest has no key.
     */
    private static synchronized SdkState getInstance(final Context context) {
        return createInstance(context, null);
    }

    /**
     * Only the first call creates the state, so only the first non-null key passed here can be
     * used. Later keys are ignored. The startup log thread blocks in getDeviceId until this
     * synchronized method returns.
     */
    private static synchronized SdkState createInstance(final Context context, final String apiKey) {
        if (instance == null) {
            instance = new SdkState(context.getApplicationContext(), apiKey);

            // Log the startup in a background thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                Log.i(TAG,"GarroRel Android SDK v2.0.6 (f119bed). Copyright 2014-2015 Examplesoft, All Rights Reserved.");

                final String deviceId = getDeviceId(context);
                Log.i(TAG, "Starting with DeviceID " + deviceId);
                }
            }).start();
        }
        return instance;
    }

    static synchronized void initialize(Context context, String apiKey) {
        createInstance(context, apiKey);
    }

    static synchronized SharedPreferences getPrefs(Context context) {
        return getInstance(context).prefs;
    }

    /**
     * Returns true if the GarroRel session is active. A GarroRel
     * session is opened by a call to GarroRel.onStart, and closed by a
     * call to GarroRel.onStop.
     *
     * @return true if a GarroRel session is active.
     */
    public static boolean isSessionActive() {
        return SessionTracker.isActive();
    }

    /**
     * Starts a GarroRel Session.
     *
     * @param context use the Context of your Activity or Service.
     * @param apiKey The API Key, or null to use the one from the manifest or saved before.
     *
     * @return true If this call starts the very first GarroRel Session in this process.
     *
     * @see #endSession(android.content.Context)
     */
    public static boolean startSession(Context context, String apiKey) {
        // Push registration and the delayed flush happen only for the call that creates the
        // session, not for every Activity start.
        boolean firstSession = false;
        if (SessionTracker.startSession(context, apiKey)) {
            firstSession = true;

            // Start GCM registration process
            PushIntentService.startRegister(context, getSenderIds(context));

            // Flush the session startup event soon
            getAnalyticsStore(context).scheduleFlushDelayed(3000);
        }
        return firstSession;
    }

    /**
     * Stops a GarroRel Session.
     *
     * @see #startSession(android.content.Context, String)
     *
     * @param context use the Context given to the matching start.
     */
    public static void endSession(Context context) {
        SessionTracker tracker = SessionTracker.getInstance();
        // A null tracker means no session is active.
        if (tracker == null || !tracker.stopSession(context)) {
            throw new IllegalStateException("GarroRel.onStop called without a matching GarroRel.onStart. " +
                    "Did you call GarroRel.onStop too many times?");
        }
    }

    /**
     * Sets the Google Cloud Messaging sender IDs to use for push notifications.
     *
     * @param context Context
     * @param senderIds Sender IDs, ignored if null
     */
    public static void setSenderIds(Context context, String... senderIds) {
        // Registration restarts only when the IDs change. It is started outside the lock.
        if (senderIds != null) {
            SdkState state = getInstance(context);
            synchronized (state) {
                // Ignore if the same sender ID's are given
                if (Arrays.equals(senderIds, state.senderIds)) {
                    return;
                }
                state.senderIds = senderIds;
            }
            PushIntentService.startRegister(context, senderIds);
        }
    }

    /**
     * Result is cached after the first call. An empty array records that the manifest had none, so
     * the manifest is not read again, and callers get null instead of an empty array.
     */
    public static String[] getSenderIds(Context context) {
        SdkState instance = getInstance(context);
        synchronized (instance) {
            if (instance.senderIds == null) {
                // No sender ID's set at runtime, attempt to read from the Manifest file
                try {
                    Context appContext = context.getApplicationContext();
                    PackageManager pm = appContext.getPackageManager();
                    String pkgName = appContext.getPackageName();
                    ApplicationInfo info = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
                    Bundle data = info.metaData;

                    String senderIds = data.getString("com.garrorel.android.gcm.sender_id");
                    if (senderIds != null) {
                        // Optional prefix
                        if (senderIds.startsWith("id:")) {
                            senderIds = senderIds.substring(3);
                        }
                        instance.senderIds = senderIds.split(",");
                    } else {
                        instance.senderIds = new String[0];
                    }
                } catch (Exception ex) {
                    Log.w(TAG, "Error reading com.garrorel.android.gcm.sender_id");
                    instance.senderIds = new String[0];
                }
            }
            return instance.senderIds.length == 0 ? null : instance.senderIds;
        }
    }

    /**
     * Requires an active session, because getInstance returns null when none is running.
     */
    public static boolean isCommandsDisabled(Context context) {
        return SessionTracker.getInstance().hasNoCommands(context);
    }

    /**
     * Returns the analytics store.
     */
    public static EventStore getAnalyticsStore(Context context) {
        return getInstance(context).analyticsStore;
    }

    /**
     * Sends a GarroRel event to the GarroRel Analytics store.
     *
     * @param context Context
     * @param event Event to send
     */
    public static void sendEvent(Context context, Event event) {
        getAnalyticsStore(context).sendEvent(event);
    }

    private static void sendUserData(Context context, Map<String, Object> metadata) {
        getAnalyticsStore(context).sendEvent(new Event(EventType.UserData, null, metadata));
    }

    /**
     * Returns the ad requests.
     */
    public static AdRequest getAdRequest(Context context) {
        return getInstance(context).adRequest;
    }

    /**
     * Returns an instance of the Commands Manager.
     */
    public static CommandManager getCommandHandler(Context context) {
        return getInstance(context).commandHandler;
    }

    /**
     * Returns the feedback store.
     */
    public static FeedbackStore getFeedbackManager(Context context) {
        return getInstance(context).feedbackManager;
    }

    /**
     * Binds a listener to the unread feedback count.
     * @param context Context
     * @param listener Listener
     */
    public static void addUnreadFeedbackListener(Context context, GarroRel.OnUnreadFeedbackCountChangeListener listener) {
        getFeedbackManager(context).addUnreadListener(listener);
    }

    /**
     * Unbinds the unread feedback listener.
     * @param context Context
     * @param listener Listener
     */
    public static void removeUnreadFeedbackListener(Context context, GarroRel.OnUnreadFeedbackCountChangeListener listener) {
        getFeedbackManager(context).removeUnreadListener(listener);
    }

    /**
     * Returns the unread feedback count.
     * @param context Context
     */
    public static long getUnreadFeedbackCount(Context context) {
        return getFeedbackManager(context).getUnreadCount();
    }

    static String getSessionId(Context context) {
        return SessionTracker.getSessionId(context);
    }

    static long getSessionLength(Context context) {
        return SessionTracker.getSessionLength(context);
    }

    static String getUserAgent(Context context) {
        return getInstance(context).userAgent;
    }

    static String getInstanceId(Context context) {
        return getInstance(context).instanceId;
    }

    static String getPackageName(Context context) {
        return getInstance(context).packageName;
    }

    static String getInstallerPackage(Context context) {
        return getInstance(context).installerPackage;
    }

    /**
     * Override the application name.
     */
    public static void setAppName(Context context, CharSequence appName) {
        final SdkState state = getInstance(context);
        synchronized (state) {
            state.appName = appName;
        }
    }

    /**
     * Gets the application name, defaults to the application label. May have been overridden.
     * @param context Context
     */
    public static CharSequence getAppName(Context context) {
        final SdkState state = getInstance(context);
        synchronized (state) {
            return state.appName;
        }
    }

    static String getVersionName(Context context) {
        return getInstance(context).versionName;
    }

    /**
     * Sets the app version name.
     */
    public static void setAppVersion(Context context, String version) {
        final SdkState state = getInstance(context);
        synchronized (state) {
            state.versionOverride = version;
        }
    }

    /**
     * Gets the app version name, may be different from actual version name.
     */
    public static String getAppVersion(Context context) {
        final SdkState state = getInstance(context);
        synchronized (state) {
            return state.versionOverride;
        }
    }

    static int getVersionCode(Context context) {
        final SdkState state = getInstance(context);
        synchronized (state) {
            return state.versionCode;
        }
    }

    /**
     * Example: language "en" with country "US" gives "en-us". Without a country it gives just
     * "en". Lower-casing uses Locale.ENGLISH, so the device's own case rules, such as the Turkish
     * dotless i, cannot change the result.
     */
    private static String formatLocale(final Locale locale) {
        if (locale == null) {
            return null;
        }
        String language = locale.getLanguage();
        if (language == null || language.length() == 0) {
            return null;
        }
        String country = locale.getCountry();
        if (country == null || country.length() <= 0) {
            return language;
        }
        return language + '-' + country.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Gets the current configured locale (i.e. language) of the device.
     */
    static String getLocale(Context context) {
        final SdkState state = getInstance(context);
        return formatLocale(state.context.getResources().getConfiguration().locale);
    }

    static Locale getDefaultLocale() {
        return Locale.getDefault();
    }

    /**
     * Opts out the user from any analytics collected by GarroRel.
     * @param shouldOptOut true to opt out, false to opt in
     */
    public static void setOptOut(Context context, boolean shouldOptOut) {
        setOptOutState(context, shouldOptOut, false);
    }

    /**
     * Once the server has opted the user out, only another server call can change the flags. User
     * calls are ignored while optOutServer is set. Unchanged states are not rewritten.
     */
    private static void setOptOutState(Context context, boolean shouldOptOut, boolean optedOutByServer) {
        SdkState state = getInstance(context);
        synchronized (state) {
            if (optedOutByServer || !state.optOutServer) {
                if (state.optOut != shouldOptOut || state.optOutServer != optedOutByServer) {
                    if (shouldOptOut) {
                        if (optedOutByServer) {
                            Log.i(TAG, "Received opt-out from server");
                        } else {
                            Log.i(TAG, "User has opted out");
                        }
                    } else {
                        Log.i(TAG, "User has opted in");
                    }
                    state.optOut = shouldOptOut;
                    state.optOutServer = optedOutByServer;

                    // commit writes synchronously, so the flags are on disk before the lock is
                    // released.
                    state.prefs.edit()
                            .putBoolean("optOut", shouldOptOut)
                            .putBoolean("optOutServer", state.optOutServer)
                            .commit();
                }
            }
        }
    }

    static void handleServerResponse(Context context, JSONObject response) throws JSONException {
        final SdkState state = getInstance(context);

        // Opt out...
        if (response.optBoolean("opt_out")) {
            setOptOutState(context, true, true);
        }

        // Analytics config...
        JSONObject analytics = response.optJSONObject("analytics");
        if (analytics != null) {
            state.analyticsStore.applyConfig(analytics);
        }

        JSONObject command = response.optJSONObject("command");
        if (command != null) {
            state.commandHandler.applyConfig(command);
        }
    }

    /**
     * Returns true if the user has opted out of the analytics collected.
     */
    public static boolean isOptedOut(Context context) {
        final SdkState state = getInstance(context);
        synchronized (state) {
            return state.optOut;
        }
    }

    /**
     * Sets gender of the user currently using the app for demographic information.
     * @param gender 'm' or 'M' for male, 'f' or 'F' for female
     */
    public static void setGender(Context context, char gender) {
        // Lower-case input is accepted. Any other letter is logged and dropped, and nothing is
        // stored or sent.
        if (gender == 'm') {
            gender = 'M';
        }
        if (gender == 'f') {
            gender = 'F';
        }
        if (gender != 'M' && gender != 'F') {
            Log.d(TAG, "User gender must be \"M\" or \"F\"");
            return;
        }
        final SdkState state = getInstance(context);
        synchronized (state) {
            state.gender = gender;
        }
        sendUserData(context, Collections.<String, Object>singletonMap("gender", String.valueOf(gender)));
    }

    static Character getGender(Context context) {
        final SdkState state = getInstance(context);
        synchronized (state) {
            return state.gender;
        }
    }

    /**
     * Sets age of the user currently using the app for demographic information.
     * @param age Age of user
     */
    public static void setAge(Context context, int age) {
        if (age < 0 || age > 150) {
            Log.d(TAG, "Invalid age");
            return;
        }
        final SdkState state = getInstance(context);
        synchronized (state) {
            state.age = age;
        }
        sendUserData(context, Collections.<String, Object>singletonMap("age", age));
    }

    static Integer getAge(Context context) {
        final SdkState state = getInstance(context);
        synchronized (state) {
            return state.age;
        }
    }

    /**
     * Sets the email of the user currently using the app.
     */
    public static void setEmail(Context context, String email) {
        final SdkState state = getInstance(context);
        synchronized (state) {
            // A null or unchanged value sends nothing, so repeated calls do not create repeated
            // UserData events.
            if (email == null || email.equals(state.email)) {
                return;
            }
            // Only checks for an '@' and a '.'. Rejected values leave the stored email unchanged.
            if (!(email.contains("@") && email.contains("."))) {
                Log.d(TAG, "Email address does not appear valid");
                return;
            }
            state.email = email;
        }
        // Sent outside the lock; the local value passed to the event is the one just stored.
        sendUserData(context, Collections.<String, Object>singletonMap("email", email));
    }

    /**
     * Sets the username of the user currently using the app.
     */
    public static void setUsername(Context context, String username) {
        final SdkState state = getInstance(context);
        synchronized (state) {
            if (username == null || username.equals(state.username)) {
                return;
            }
            state.username = username;
        }
        sendUserData(context, Collections.<String, Object>singletonMap("username", username));
    }

    /**
     * Sets the user id of the user currently using the app.
     */
    public static void setUserId(Context context, String userId) {
        final SdkState state = getInstance(context);
        synchronized (state) {
            if (userId == null || userId.equals(state.userId)) {
                return;
            }
            state.userId = userId;
        }
        sendUserData(context, Collections.<String, Object>singletonMap("userid", userId));
    }

    /**
     * Before API 19 this always reports Dalvik. From 19 on, ART is detected by its core library on
     * the boot class path.
     */
    private static boolean isArtRuntime() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                String bcp = System.getProperty("java.boot.class.path", "");
                return bcp.contains("core-libart.jar");
            } catch (Exception ex) {
                return false;
            }
        } else {
            return false;
        }
    }

    static boolean isTablet(Context context) {
        final SdkState state = getInstance(context);
        int layout = state.context.getResources().getConfiguration().screenLayout;
        // Screen size constants increase from small to xlarge, so large and xlarge both count as a
        // tablet.
        return (layout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Example result: "My%20App/1.2 (Linux; U; ART 2.1.0; Android 5.0; ModelX Build/ABC12)
     * AndroidSDK/21 GarroRel/2.0.6". Names are URI-encoded so spaces and slashes cannot break
     * the format.
     */
    private static String buildUserAgent(CharSequence appName, String versionName) {
        StringBuilder sb = new StringBuilder(64);

        // Application name
        if (appName != null) {
            sb.append(Uri.encode(appName.toString()));
        } else {
            sb.append("GarroRel");
        }
        sb.append('/').append(Uri.encode(versionName));
        sb.append(" (Linux; U; ");

        if (isArtRuntime()) {
            sb.append("ART ");
        } else {
            sb.append("Dalvik ");
        }
        sb.append(System.getProperty("java.vm.version"));

        // Android version
        String r = Build.VERSION.RELEASE;
        // An empty or missing release string is reported as "1.0".
        sb.append("; Android ").append(r != null && r.length() > 0 ? r : "1.0");

        // Device
        String model = Build.MODEL;
        if (model != null && model.length() == 0) {
            model = null;
        }

        // Build id
        String id = Build.ID;
        if (id != null && id.length() == 0) {
            id = null;
        }

        // The "; " separator is written only if a model or build id is present, so an empty
        // section never appears.
        if (model != null || id != null) {
            sb.append("; ");

            if (model != null) {
                sb.append(model);
            }

            if (id != null) {
                sb.append(" Build/").append(id);
            }
        }
        sb.append(')');

        sb.append(" AndroidSDK/").append(android.os.Build.VERSION.SDK_INT);
        sb.append(" GarroRel/").append(GarroRel.VERSION);

        return sb.toString();
    }

    /**
     * isFromMockProvider exists from API 18 and is called by reflection. Any failure counts as not
     * mocked.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static boolean isMockLocation(final Location location) {
        if (location == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                Method m = location.getClass().getMethod("isFromMockProvider");
                return (Boolean) m.invoke(location);
            } catch (Throwable ex) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * A mocked location1 is always rejected in favour of location2, even if location2 is null.
     * Within two minutes, accuracy decides. A smaller accuracy value is a tighter radius.
     */
    private static Location pickBetterLocation(Location location1, Location location2) {
        if (isMockLocation(location1)) {
            return location2;
        }
        if (location2 == null) {
            return location1;
        }
        if (location1 == null) {
            return location2;
        }

        // There is already been an initial fix, now check which is better
        long timeDelta = location1.getTime() - location2.getTime();
        // 120000 ms is two minutes. A fix more than two minutes newer wins outright, whatever its
        // accuracy.
        boolean isNewer = timeDelta > 120000L;
        boolean isOlder = timeDelta < -120000L;
        boolean isPositiveDelta = timeDelta > 0;
        if (isNewer) {
            return location1;
        }
        if (isOlder) {
            return location2;
        }
        // Cast truncates fractions. Example: 10.9 and 10.2 metres give 0 and are treated as
        // equally accurate. 260 against 50 gives 210, which counts as much less accurate.
        int accuracyDelta = (int) (location1.getAccuracy() - location2.getAccuracy());
        boolean isLessAccurate1 = accuracyDelta > 0;
        boolean isMoreAccurate1 = accuracyDelta < 0;
        boolean isMuchLessAccurate1 = accuracyDelta > 200;

        // Is from the same provider?
        String p1 = location1.getProvider();
        String p2 = location2.getProvider();
        boolean isSameProvider = p1 == null ? p2 == null : p1.equals(p2);

        // Is better result...
        if (isMoreAccurate1 || (isPositiveDelta && !isLessAccurate1) || (isPositiveDelta && !isMuchLessAccurate1 && isSameProvider)) {
            return location1;
        }

        return location2;
    }

    /**
     * Each new provider result is passed first so that mock fixes are dropped. A provider that
     * throws, for example without location permission, is skipped. A failure reaching the outer
     * catch gives null.
     */
    static Location getLastKnownLocation(final Context context) {
        final SdkState state = getInstance(context);
        Location location = null;
        try {
            LocationManager lm = (LocationManager) state.context.getSystemService(Context.LOCATION_SERVICE);

            List<String> providers = lm.getAllProviders();
            for (String provider : providers) {
                try {
                    location = pickBetterLocation(lm.getLastKnownLocation(provider), location);
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, "Failed to fetch last known location", ex);
            location = null;
        }
        return location;
    }

    private static int dipToPixels(DisplayMetrics metrics, int dip) {
        // Cast truncates. Example: 10 dip at density 1.5 gives 15 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics);
    }

    public static int toPixels(Context context, int dip) {
        return dipToPixels(context.getResources().getDisplayMetrics(), dip);
    }

    public static int pixelsToDip(DisplayMetrics metrics, int px) {
        // Rounds half up for positive values. Example: 301 px at density 2.0 gives 150.5 + 0.5,
        // which truncates to 151.
        return (int) (px / metrics.density + 0.5f);
    }
}
