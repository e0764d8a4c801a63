/*
 * Builds one ActivityDelegate per activity from the launching intent's extras and forwards each
 * lifecycle, menu, state and back call to it. startCommand and startCustomerSupportActivity build
 * the intents that createScreen later reads. onCreate calls createScreen; if nothing matches, the
 * activity finishes itself, which is why every later callback checks screen for null. The screen
 * stays in one field for the activity's whole life.
 */
package com.garrorel.android.internal;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.garrorel.android.AlertCommand;
import com.garrorel.android.Command;
import com.garrorel.android.FeedbackCommand;
import com.garrorel.android.WebCommand;

/**
 * The SDK's activity: shows the screen that the intent's PresentType names (an interstitial,
 * customer support, or a command) and hands it every lifecycle, menu, save and back call.
 */
public class SdkActivityBase extends ActivityHost {
    private ActivityDelegate screen;

    public static void startCommand(Context context, Command<?> command) {
        Intent intent = createActivityIntent(context);
        intent.putExtra("com.garrorel.android.PresentType", "command");
        // The command must also be Parcelable, or this cast throws ClassCastException before any
        // activity starts.
        intent.putExtra("com.garrorel.android.Command", (Parcelable) command);
        context.startActivity(intent);
    }

    public static void startCustomerSupportActivity(Context context, CharSequence header) {
        context.startActivity(createCustomerSupportIntent(context, header));
    }

    private ActivityDelegate createScreen(Intent intent) {
        // A missing PresentType, or the value "command", falls through to the command checks
        // below.
        String type = intent.getStringExtra("com.garrorel.android.PresentType");
        if ("interstitial".equals(type)) {
            return new InterstitialController(this);
        } else if ("customerSupport".equals(type)) {
            FeedbackThreadScreen thread = new FeedbackThreadScreen(this);
            // The header comes from the extra header_message; when that extra is absent, setHeader
            // receives null.
            thread.setHeader(intent.getCharSequenceExtra("header_message"));
            return thread;
        }
        // The match is by runtime type, so a missing extra or any other Parcelable yields null and
        // the activity finishes.
        Parcelable command = intent.getParcelableExtra("com.garrorel.android.Command");
        if (command instanceof AlertCommand) {
            return new AlertCommandDialog(this, (AlertCommand) command);
        } else if (command instanceof WebCommand) {
            return new WebViewHandler(this, (WebCommand) command);
        } else if (command instanceof FeedbackCommand) {
            return new FeedbackCommandHandler(this, (FeedbackCommand) command);
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is made after super.onCreate, so the activity is set up before the delegate
        // gets the saved state.
        screen = createScreen(getIntent());
        if (screen == null) {
            // finish() does not stop the remaining lifecycle callbacks from running, so they must
            // all cope with a null screen.
            finish();
        } else {
            screen.onCreate(savedInstanceState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (screen != null) screen.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only CommandHandler screens get onRestart; other delegates receive no restart call.
        if (screen instanceof CommandHandler) ((CommandHandler<?>) screen).onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (screen != null) screen.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (screen != null) screen.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (screen != null) screen.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (screen != null) screen.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (screen != null) screen.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (screen != null) screen.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (screen != null) screen.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The screen sees the item first; the activity's default handling runs only without a
        // screen or when the screen returns false.
        return (screen != null && screen.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (screen != null) screen.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Same order as for options items: screen first, then the activity's default.
        return (screen != null && screen.onContextItemSelected(item)) || super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (screen != null) {
            // With a screen present, super.onBackPressed is never called, so the default close
            // happens only when there is no screen.
            screen.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
