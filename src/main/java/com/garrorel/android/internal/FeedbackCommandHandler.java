/*
 * Feedback command handler that shows either a threaded feedback screen or a feedback dialog and
 * forwards every activity lifecycle and menu callback to that choice. The choice comes from the
 * command's "input_type" config, then from the stored "feedback.input_type" preference, and
 * defaults to "thread". resolveText gives the delegates display strings looked up first in the
 * config and then in preferences, with optional HTML rendering.
 */
package com.garrorel.android.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.garrorel.android.FeedbackCommand;

import org.json.JSONObject;

final class FeedbackCommandHandler extends CommandHandler<FeedbackCommand> {

   private final CommandHandler<FeedbackCommand> delegate;

   FeedbackCommandHandler(ActivityHost host, FeedbackCommand command) {
      super(host, command);
      final JSONObject config = command.config;
      String mode = config != null ? JsonUtil.getString(config, "input_type") : null;
      if (mode == null) {
         mode = SdkState.getPrefs(host).getString("feedback.input_type", "thread");
      }

      if ("thread".equals(mode)) {
         delegate = new FeedbackThreadScreen(host, command, config);
      } else {
         // Any mode other than "thread", unknown values included, selects the dialog.
         delegate = new FeedbackDialog(host, command, config);
      }
   }

   @Override
   void onCreate(Bundle savedInstanceState) {
      delegate.onCreate(savedInstanceState);
   }

   @Override
   void onResume() {
      delegate.onResume();
   }

   @Override
   void onPause() {
      delegate.onPause();
   }

   @Override
   void onDestroy() {
      delegate.onDestroy();
      // The delegate is torn down before this handler's own teardown runs.
      super.onDestroy();
   }

   @Override
   void onStart() {
      delegate.onStart();
   }

   @Override
   void onStop() {
      delegate.onStop();
   }

   @Override
   void onRestart() {
      delegate.onRestart();
   }

   @Override
   void onConfigurationChanged(Configuration newConfig) {
      delegate.onConfigurationChanged(newConfig);
   }

   @Override
   void onSaveInstanceState(Bundle outState) {
      delegate.onSaveInstanceState(outState);
   }

   @Override
   void onRestoreInstanceState(Bundle savedInstanceState) {
      delegate.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   boolean onOptionsItemSelected(MenuItem item) {
      return delegate.onOptionsItemSelected(item);
   }

   @Override
   void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      delegate.onCreateContextMenu(menu, v, menuInfo);
   }

   @Override
   boolean onContextItemSelected(MenuItem item) {
      return delegate.onContextItemSelected(item);
   }

   private static CharSequence formatText(String textStyle, String text) {
      // Only a style of "HTML", in any letter case, is parsed as markup; any other or missing
      // style returns the text unchanged.
      return text == null ? null : "HTML".equalsIgnoreCase(textStyle) ? Html.fromHtml(text) : text;
   }

   /**
    * The style always comes from the same source as the text. For example, config text with no
    * "text_style" stays plain even if preferences hold an HTML style, and defaultValue is returned
    * only when neither source has the key.
    */
   static CharSequence resolveText(Context context, JSONObject config, String key, CharSequence defaultValue) {
      String text, textStyle = null;
      if (config != null) {
         text = JsonUtil.getString(config, key);
         if (text != null) {
            textStyle = JsonUtil.getString(config, "text_style");
         }
      } else {
         text = null;
      }

      if (text == null) {
         final SharedPreferences prefs = SdkState.getPrefs(context);
         // Preference keys are the config key with a "feedback." prefix.
         text = prefs.getString("feedback." + key, null);
         if (text != null) {
            textStyle = prefs.getString("feedback.text_style", null);
         }
      }

      return (text != null) ? formatText(textStyle, text) : defaultValue;
   }
}
