package com.garrorel.android;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.garrorel.android.internal.CommandManager;
import com.garrorel.android.internal.CustomStartEvent;
import com.garrorel.android.internal.PendingCommand;
import com.garrorel.android.internal.SdkState;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Entry point of the GarroRel SDK. It has:
 *   - methods for event tracking
 *   - methods for feedback and rating prompts
 *   - methods for handling commands
 *
 * {@link #onStart(android.content.Context, String)} must be called before the other methods are used.
 */
public final class GarroRel {
    private GarroRel() {}

    public static final String VERSION = "2.0.6";
    public static final String COPYRIGHT = "GarroRel Android SDK v" + VERSION + " (f119bed). Copyright 2014-2015 Sample Corp., All Rights Reserved.";

    /**
     * Started timed events keyed by name. Guarded by a lock on this map, not on GarroRel.class.
     */
    private static final Map<String, CustomStartEvent> timedEvents = new HashMap<String, CustomStartEvent>();
    /**
     * Set once, by the first onStart, and never replaced. A null value means the SDK has not been
     * started.
     */
    private static Context appContext = null;

    /**
     * True when a session start could not request commands because they were disabled, so the next
     * onStart tries again.
     */
    private static boolean syncPending = false;

    /**
     * Holds OnCommandListener registered by user code through
     * {@link GarroRel#setOnCommandListener(OnCommandListener)} method
     */
    private static OnCommandListener commandListener = null;

    /**
     * Holds OnCommandResponseListener registered by user code through
     * {@link GarroRel#setOnCommandResponseListener(OnCommandResponseListener)} method
     */
    private static OnCommandResponseListener commandResponseListener = null;

    /**
     * Holds OnUnreadFeedbackCountChangeListener registered by user code through
     * {@link GarroRel#setOnUnreadFeedbackCountChangeListener(OnUnreadFeedbackCountChangeListener)}
     * method.
     */
    private static OnUnreadFeedbackCountChangeListener unreadFeedbackListener = null;

    /**
     * When set, app store responses use this intent instead of their URL.
     */
    private static Intent appStoreRatingIntent = null;

    /**
     * Makes the manifest checks run at most once per process, even with concurrent onStart calls.
     * The flag is set before the checks, so later calls skip them even if the first one threw.
     */
    private static final AtomicBoolean permissionChecked = new AtomicBoolean(false);

    /**
     * Listener for commands delivered to the app.
     */
    public interface OnCommandListener {
        /**
         * Called on the main thread for a command.
         * Returning true marks the command as handled; returning false lets the SDK handle it.
         *
         * @param command content instance
         * @return true if the command was handled
         * @see GarroRel#setOnCommandListener(OnCommandListener)
         */
        boolean onCommand(Command<?> command);
    }

    /**
     * Listener for responses to commands.
     *
     * @see GarroRel#setOnCommandResponseListener(OnCommandResponseListener)
     */
    public interface OnCommandResponseListener {
        /**
         * Callback for command responses.
         * @param command being responded command
         * @param response selected response
         */
        void onCommandResponse(Command<?> command, Command.Response response);
    }

    /**
     * Listener for changes of the number of unread feedback items.
     *
     * @see GarroRel#setOnUnreadFeedbackCountChangeListener(OnUnreadFeedbackCountChangeListener)
     */
    public interface OnUnreadFeedbackCountChangeListener {
        /**
         * Callback for item count changes.
         *
         * @param count new item count
         */
        void onUnreadFeedbackCountChange(long count);
    }

    /**
     * Listener for commands requested with a tag.
     *
     * @see GarroRel#requestCommandsWithTag(android.content.Context, String, GarroRel.OnTagCommandListener)
     */
    public interface OnTagCommandListener {
        /**
         * Called first for a command requested with a tag. If it returns true, no other
         * listener is called and the SDK does not handle the command.
         *
         * @param tag tag of command
         * @param command content instance
         * @return true if the command was handled
         *
         * @see GarroRel#requestCommandsWithTag(android.content.Context, String, GarroRel.OnTagCommandListener)
         * @see com.garrorel.android.Command
         */
        boolean onTagCommand(String tag, Command<?> command);
    }

    /**
     * The INTERNET permission is checked first and fails with SecurityException. A missing
     * activity declaration fails with IllegalStateException.
     */
    private static void checkRequirements(Context context) {
        if (permissionChecked.compareAndSet(false, true)) {
            Context realContext = context.getApplicationContext();
            PackageManager packageManager = realContext.getPackageManager();
            if (packageManager.checkPermission(Manifest.permission.INTERNET, realContext.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                Log.e("GarroRel", "Package does not have permission " + Manifest.permission.INTERNET);
                Log.i("GarroRel", "You can fix this by adding the following to your AndroidManifest.xml file:\n" +
                        "<uses-permission android:name=\"" + Manifest.permission.INTERNET + "\" />");
                throw new SecurityException("Package does not have permission " + Manifest.permission.INTERNET);
            } else if (!GarroRelActivity.hasActivityDeclaration(realContext)) {
                String error = "Missing required activity declaration: " + GarroRelActivity.class.getName();
                Log.e("GarroRel", error);
                Log.i("GarroRel", "You can fix this by adding the following to your AndroidManifest.xml file:\n" +
                        "<activity android:name=\"" + GarroRelActivity.class.getName() + "\"\n" +
                        "          android:configChanges=\"keyboard|keyboardHidden|orientation|screenLayout|uiMode|screenSize|smallestScreenSize\"\n" +
                        "          android:theme=\"@android:style/Theme.Translucent\"/>");
                throw new IllegalStateException(error);
            }
        }
    }

    private static synchronized void ensureStarted() {
        // Both the stored context and a started SDK state are required. Synchronized with
        // onStart's write of appContext.
        if (appContext == null || !SdkState.isStarted())
            throw new IllegalStateException("Make sure to call GarroRel.onStart in your Activity or Service onStart method");
    }

    private static synchronized Context requireContext() {
        ensureStarted();
        return appContext;
    }


    /**
     * Checks the manifest before starting the session, so a misconfigured app fails on its first
     * call. Commands are requested when a new session starts, or when an earlier request was
     * skipped.
     */
    public static void onStart(Context context, String apiKey) {
        checkRequirements(context);

        final boolean sessionStarted = SdkState.startSession(context, apiKey);
        synchronized (GarroRel.class) {
            // appContext must be set before requestCommands, which reads it through
            // requireContext.
            if (appContext == null)
                appContext = context.getApplicationContext();
            if (syncPending || sessionStarted) {
                // Stays pending while commands are disabled, so each later onStart retries.
                syncPending = !requestCommands(context, null, null);
            }
        }

    }

    public static void registerGCMSenderIDs(Context context, String... senderIds) {
        ensureStarted();
        SdkState.setSenderIds(context, senderIds);
    }

    public static void onStop(Context context) {
        ensureStarted();
        SdkState.endSession(context);
    }


    /**
     * Sets the listener that gets commands before the SDK handles them.
     * If the listener returns true, the SDK does not show the command itself.
     *
     * Note:
     * Multiple calls of this method will cause replacing of listener.
     */
    public static synchronized void setOnCommandListener(OnCommandListener onCommandListener) {
        commandListener = onCommandListener;
    }

    /**
     * Sets the listener notified of responses to commands.
     *
     * Note:
     * Multiple calls of this method will cause replacing of listener.
     *
     * @param onCommandResponseListener target listener implementation or null to remove listener
     */
    public static synchronized void setOnCommandResponseListener(OnCommandResponseListener onCommandResponseListener) {
        commandResponseListener = onCommandResponseListener;
    }

    /**
     * Sets OnUnreadFeedbackCountChangeListener to process callbacks.
     *
     * @param onUnreadFeedbackCountChangeListener listener to set/change/remove
     */
    public static synchronized void setOnUnreadFeedbackCountChangeListener(OnUnreadFeedbackCountChangeListener onUnreadFeedbackCountChangeListener) {
        // The old listener is removed before the new one is added, so at most one is registered. A
        // null listener only removes.
        final Context context = requireContext();
        if (unreadFeedbackListener != null)
            SdkState.removeUnreadFeedbackListener(context, unreadFeedbackListener);
        unreadFeedbackListener = onUnreadFeedbackCountChangeListener;
        if (unreadFeedbackListener != null)
            SdkState.addUnreadFeedbackListener(context, unreadFeedbackListener);
    }

    /**
     * Adds an event.
     *
     * @param name name of the event
     */
    public static void addEvent(String name) {
        SdkState.getAnalyticsStore(requireContext()).trackCustomEvent(name, null);
    }

    /**
     * Adds an event with data.
     *
     * @param name name of the event
     * @param data optional event data
     */
    public static void addEvent(String name, Map<String, Object> data) {
        SdkState.getAnalyticsStore(requireContext()).trackCustomEvent(name, data);
    }

    /**
     * Starts a timed event. When the event is finished {@link #stopTimedEvent(String)} should be called.
     * A start for a name that is already started is ignored.
     *
     * @param name event name
     */
    public static void startTimedEvent(String name) {
        startTimedEvent(name, null);
    }

    /**
     * Starts a timed event with data.
     * When the event is finished {@link #stopTimedEvent(String)} should be called.
     * A start for a name that is already started is ignored.
     *
     * @param name event name
     * @param data optional event data
     * @see #addEvent(String, java.util.Map)
     */
    public static void startTimedEvent(String name, Map<String, Object> data) {
        // The check and the put happen under one lock, so two threads cannot both start the same
        // name.
        synchronized (timedEvents) {
            if (timedEvents.containsKey(name))
                Log.d("GarroRel", "Ignoring event start " + name + ", it is already started");
            else {
                // requireContext throws before anything is stored if the SDK has not been started.
                CustomStartEvent event = SdkState.getAnalyticsStore(requireContext()).startTimedEvent(name, data);
                timedEvents.put(name, event);
            }
        }
    }

    /**
     * Stops a timed event. A stop for a name that was not started is ignored.
     *
     * @param name event name
     */
    public static void stopTimedEvent(String name) {
        stopTimedEvent(name, null);
    }

    /**
     * Stops a timed event with data. A stop for a name that was not started is ignored.
     *
     * @param name event name
     * @param data event data
     * @see #addEvent(String, java.util.Map)
     */
    public static void stopTimedEvent(String name, Map<String, Object> data) {
        CustomStartEvent start;
        // Removed under the lock and recorded outside it; the same name can be started again as
        // soon as it has been removed.
        synchronized (timedEvents) { start = timedEvents.remove(name);}
        if (start == null)
            Log.w("GarroRel", "Ignoring event stop " + name + ", it was not started");
        else
            SdkState.getAnalyticsStore(requireContext()).stopTimedEvent(start, data);
    }


    /**
     * Requests commands with the given tag.
     *
     * @param context client app context
     * @param tag commands tag
     */
    public static void requestCommandsWithTag(Context context, String tag) {
        requestCommandsWithTag(context, tag, null);
    }

    /**
     * Requests commands with the given tag. The listener, if not null, gets them
     * before the other command listeners.
     *
     * @param context client app context
     * @param tag commands tag
     * @param listener callback for the commands, may be null
     * @throws NullPointerException if tag is null
     */
    public static void requestCommandsWithTag(Context context, String tag,
                                              OnTagCommandListener listener) {
        if (tag == null) {
            throw new NullPointerException("Null tag");
        }
        requestCommands(context, tag, listener);
    }

    public static void flush() {
        SdkState.getAnalyticsStore(requireContext()).scheduleFlush();
    }

    /**
     * Sets the user's gender.
     * A string of exactly one character is passed as that character; any other string as '\0'.
     * A null value is ignored.
     *
     * @param gender gender of the user
     */
    public static void setGender(String gender) {
        char genderChar = '\0';
        // The null check comes first, so a null gender returns without requiring onStart.
        if (gender != null) {
            genderChar = gender.length() == 1 ? gender.charAt(0) : 0;
            SdkState.setGender(requireContext(), genderChar);
        }
    }

    /**
     * Sets the user's age.
     *
     * @param age value of age
     */
    public static void setAge(int age) {
        SdkState.setAge(requireContext(), age);
    }

    /**
     * Sets the user's e-mail address.
     *
     * @param email email
     */
    public static void setEmail(String email) {
        SdkState.setEmail(requireContext(), email);
    }

    /**
     * Sets the user's name.
     *
     * @param userName username
     */
    public static void setUserName(String userName) {
        SdkState.setUsername(requireContext(), userName);
    }

    /**
     * Sets the user's identifier.
     *
     * @param userID user id
     */
    public static void setUserID(String userID) {
        SdkState.setUserId(requireContext(), userID);
    }

    /**
     * Sets whether the user opted out.
     *
     * @param optedOut opt-out flag
     */
    public static void setOptedOut(boolean optedOut) {
        SdkState.setOptOut(requireContext(), optedOut);
    }

    /**
     * Gets the opt-out flag
     *
     * @return whether the user opted out
     */
    public static boolean isOptedOut() {
        return SdkState.isOptedOut(requireContext());
    }

    /**
     * Sets the application name.
     *
     * @param applicationName application name
     */
    public static void setApplicationName(CharSequence applicationName) {
        SdkState.setAppName(requireContext(), applicationName);
    }

    /**
     * Gets current application name
     *
     * @return current application name
     */
    public static CharSequence getApplicationName() {
        return SdkState.getAppName(requireContext());
    }

    /**
     * Sets the application version.
     *
     * @param applicationVersion application version
     */
    public static void setApplicationVersion(String applicationVersion) {
        SdkState.setAppVersion(requireContext(), applicationVersion);
    }

    /**
     * Gets current application version
     *
     * @return current application version
     */
    public static String getApplicationVersion() {
        return SdkState.getAppVersion(requireContext());
    }

    /**
     * Gets the number of unread feedback items.
     *
     * @return unread items count
     * @throws IllegalStateException if GarroRel was not started
     */
    public static long getUnreadFeedbackCount() {
        return SdkState.getUnreadFeedbackCount(requireContext());
    }

    /**
     * Checks if SDK can show rating prompt.
     *
     * @param context the context of the app.
     * @return true if a rating prompt can be shown.
     */
    public static boolean canShowRatingPrompt(Context context) {
        return SdkState.getCommandHandler(requireContext()).loadRatingCommand();
    }

    /**
     * Shows a rating prompt if one is available.
     *
     * @param context the context of the app.
     * @return true if a rating prompt was started.
     */
    public static boolean showRatingPrompt(Context context) {
        Command<?> command = SdkState.getCommandHandler(requireContext()).takeRatingCommand();
        if (command != null) {
            // runCommand only posts to the main thread, so true means the prompt was queued, not
            // already shown.
            runCommand(context, command, null);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets the <b>Intent</b> used to open the app store for rating.
     * A copy with {@link Intent#FLAG_ACTIVITY_NEW_TASK} is stored.
     *
     * @param appStoreRatingIntent
     *         Intent that opens an app store.
     */
    public static void setAppStoreRatingIntent(Intent appStoreRatingIntent) {
        // Stored as a copy, so later changes to the caller's Intent do not affect it. NEW_TASK is
        // added because the intent is started from the application context.
        GarroRel.appStoreRatingIntent = new Intent(appStoreRatingIntent);
        GarroRel.appStoreRatingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Gets the <b>Intent</b> set with {@link #setAppStoreRatingIntent(Intent)}.
     * @return The previously set Intent, or null
     */
    public static Intent getAppStoreRatingIntent() {
        return GarroRel.appStoreRatingIntent;
    }

    /**
     * Opens the customer support screen.
     */
    public static void showCustomerSupport(Activity parentActivity) {
        ensureStarted();
        GarroRelActivity.startCustomerSupportActivity(parentActivity, null);
    }



    /**
     * Requests commands, optionally only those with the given tag.
     *
     * @param tag tag of the commands, or null
     * @return false if commands are disabled
     */
    private static boolean requestCommands(Context context, String tag,
                                           OnTagCommandListener tagListener) {
        // A false result tells onStart to retry on its next call.
        if (SdkState.isCommandsDisabled(context))
            return false;

        SdkState.getCommandHandler(requireContext()).requestCommands(tag, new TagCommandForwarder(context, tagListener));
        return true;
    }

    private static void launchCommand(Context context, Command<?> command) {
        // Alert, web and feedback commands are shown by GarroRelActivity, and interstitials
        // build an InterstitialAd. Any other type is reported Complete at once with no response.
        switch (command.type) {
            case ALERT:
            case WEB:
            case FEEDBACK:
                GarroRelActivity.startCommand(context, command);
                break;
            case INTERSTITIAL:
                new InterstitialAd(context, (InterstitialCommand)command);
                break;
            default:
                CommandManager.respond(command, null, PendingCommand.CommandState.Complete, null);
        }
    }

    private static Intent buildResponseIntent(Command.Response commandResponse, HashMap<String, Object> completionParams) {
        if (commandResponse == null) {
            return null;
        }

        Intent intent;
        // An app store response uses the configured store intent, when one is set, in place of the
        // response URL.
        if (commandResponse.isAppStore && GarroRel.appStoreRatingIntent != null) {
            intent =  GarroRel.appStoreRatingIntent;
        } else {
            if (commandResponse.url == null) {
                return null;
            }

            intent = null;
            try {
                // Component and selector are cleared and URI grant flags removed. The server's URL
                // then resolves only as an implicit intent and grants no access to this app's
                // URIs.
                intent = Intent.parseUri(commandResponse.url, 0);
                intent.setComponent(null);
                intent.setSelector(null);
                intent.setFlags(intent.getFlags()
                        & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                // Needed because the intent is started from the application context, not an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } catch (Throwable ex) {
                Log.e("GarroRel", "Error parsing intent URL " +  commandResponse.url, ex);
            }
        }

        if (intent != null) {
            try {
                // An intent that no activity handles becomes null, so it is never started. The
                // package of a resolved activity goes into completionParams.
                ComponentName componentName = intent.resolveActivity(requireContext().getPackageManager());
                if (componentName != null) {
                    completionParams.put("package_name", componentName.getPackageName());
                } else {
                    intent = null;
                }
            } catch (Throwable ex) {
                Log.e("GarroRel", "Error resolving intent for " + intent.toUri(0), ex);
            }
        }

        // Reported only when no store intent is configured and nothing resolved. The URL may
        // itself be null here.
        if (GarroRel.appStoreRatingIntent == null && intent == null) {
            completionParams.put("url_unavailable", commandResponse.url);
        }

        return intent;
    }

    /**
     * Order: the response listener, then any follow-up command, then the response intent. The
     * follow-up is only posted, so it runs after the intent has been started.
     */
    private static void handleCommandResponse(Context context, Command<?> command, Command.Response commandResponse, HashMap<String, Object> completionParams, OnCommandListener listener) {
        OnCommandResponseListener localCommandResponseListener;

        // Read under the lock but called outside it, so the lock is not held while user code runs.
        synchronized (GarroRel.class) {
            localCommandResponseListener = GarroRel.commandResponseListener;
        }

        if (localCommandResponseListener != null) {
            localCommandResponseListener.onCommandResponse(command, commandResponse);
        }

        if (commandResponse != null && commandResponse.command != null) {
            runCommand(context, commandResponse.command, listener);
        }

        Intent responseIntent = buildResponseIntent(commandResponse, completionParams);
        if (responseIntent != null) {
            try {
                requireContext().startActivity(responseIntent);
            } catch (Throwable ex) {
                Log.e("GarroRel", "Error launching URL " + responseIntent.toUri(0), ex);
            }
        }
    }

    /**
     * All of this runs on the main thread. The command is registered with its completion listener
     * before any listener sees it. A null command still reaches the tag listener, as null, but
     * nothing is launched.
     */
    private static void runCommand(final Context context, final Command<?> command, final OnCommandListener listener) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            public void run() {
                if (command != null) {
                    CommandManager.CompletionListener completionListener = new CommandManager.CompletionListener() {
                        public void onComplete(Command<?> complete, Command.Response commandResponse, HashMap<String, Object> completionParams) {
                            handleCommandResponse(context, complete, commandResponse, completionParams, listener);
                        }
                    };
                    SdkState.getCommandHandler(requireContext()).sendCommand(command, completionListener);
                }

                // The tag listener goes first. If it returns true, the global listener is skipped
                // and the SDK does not launch the command.
                boolean processed = listener != null && listener.onCommand(command);
                if (command != null && !processed) {
                    OnCommandListener localCommandListener = null;
                    synchronized (GarroRel.class) {
                        localCommandListener = GarroRel.commandListener;
                    }

                    // With no global listener the result stays false, so the SDK launches the
                    // command.
                    boolean isProcessed = localCommandListener != null ? localCommandListener.onCommand(command) : processed;
                    if (!isProcessed) {
                        launchCommand(context, command);
                    }
                }
            }
        });
    }

    private static class TagCommandForwarder implements CommandManager.TagListener {
        private final Context context;
        private final OnTagCommandListener tagListener;

        private TagCommandForwarder(Context context, OnTagCommandListener tagListener) {
            this.context = context;
            this.tagListener = tagListener;
        }

        public void onCommands(final String tag, Command<?> command) {
            // A command arriving after the session ended is cancelled and passed on as null. The
            // tag listener still gets its callback, but nothing is shown.
            if (command != null && !SdkState.isSessionActive()) {
                SdkState.getCommandHandler(requireContext()).cancelCommand(command);
                command = null;
            }

            OnCommandListener listener = null;
            if (tagListener != null) {
                // Binds the tag so the tag listener can be called through the plain
                // OnCommandListener path.
                listener = new OnCommandListener() {
                    public boolean onCommand(Command<?> command) {
                        return tagListener.onTagCommand(tag, command);
                    }
                };
            }

            runCommand(context, command, listener);
        }
    }
}
