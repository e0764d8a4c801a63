/*
 * Shows a feedback form as an AlertDialog inside a host activity: a header, an optional email
 * field with account suggestions, and a message field, all inside a ScrollView. Labels come from
 * resolveText on the JSON config, each with an English default. Send stays disabled while the
 * message is empty. Pressing it locks the inputs, hands the text and email to sendFeedback, and
 * finishes the activity once its callback fires. Cancelling completes the command and finishes.
 * onCreate must run before the save and restore methods, since they only touch views it built;
 * their state goes into one nested bundle.
 */
package com.garrorel.android.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrorel.android.FeedbackCommand;

import org.json.JSONObject;

final class FeedbackDialog extends FeedbackHandler {
    private final JSONObject config;
    /**
     * Assigned near the end of onCreate. The text watcher and the Send handler read this field
     * rather than their listener argument, so it must be set before any user input.
     */
    private AlertDialog dialog;
    /**
     * Stays null when the config sets show_email to false; the Send handler and the save and
     * restore methods check for that.
     */
    private AutoCompleteTextView emailField;
    private EditText messageField;

    FeedbackDialog(ActivityHost activity, FeedbackCommand command, JSONObject config) {
        super(activity, command);
        this.config = config;
    }

    @Override
    void onCreate(Bundle savedInstanceState) {
        int dialogTheme = getThemeResId();
        Context context = wrapContext(activity, dialogTheme, "feedback");

        // A -1 result means no override. Otherwise the "feedback.dialog" theme is layered on top
        // of the context built from the dialog theme, so its attributes take precedence.
        int feedbackTheme = getThemeOverride("feedback.dialog");
        if (feedbackTheme != -1) {
            context = new ContextThemeWrapper(context, feedbackTheme);
        }

        // The host window gets no title bar, but the resolved title is still set on the activity.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.setTitle(FeedbackCommandHandler.resolveText(context, config, "title", "Feedback"));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LinearLayout box = new LinearLayout(context);
        box.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        box.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams item = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        // This params object, with its 8 dp bottom margin, is used only by the header; the email
        // and message fields get margin-free params of their own.
        item.setMargins(0, 0, 0, SdkState.toPixels(context, 8));

        TextView header = new TextView(context);
        header.setText(FeedbackCommandHandler.resolveText(context, config, "header",
                "Please tell us what you think about this App. Thank you!"));
        header.setLayoutParams(item);
        box.addView(header);

        // A null config shows the field, and so does a config without show_email; only an explicit
        // false hides it.
        if (config == null || config.optBoolean("show_email", true)) {
            emailField = new AutoCompleteTextView(context);
            emailField.setSingleLine();
            // Suggestions appear after the first typed character, drawn from the device account
            // emails in the adapter.
            emailField.setThreshold(1);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    context, android.R.layout.simple_dropdown_item_1line,
                    AccountSource.getAccountEmails(context));
            emailField.setAdapter(adapter);
            emailField.setInputType(InputType.TYPE_CLASS_TEXT|
                	InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            emailField.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
            emailField.setHint(FeedbackCommandHandler.resolveText(context, config, "from", "Email"));
            box.addView(emailField);
        } else {
            emailField = null;
        }

        messageField = new EditText(context);
        messageField.setGravity(Gravity.BOTTOM);
        messageField.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        messageField.setHint(FeedbackCommandHandler.resolveText(context, config, "message", "Message"));
        box.addView(messageField);

        // Give the header the same padding as the message field.
        int padL = messageField.getPaddingLeft();
        int padT = messageField.getPaddingTop();
        int padR = messageField.getPaddingRight();
        int padB = messageField.getPaddingBottom();
        header.setPadding(padL, padT, padR, padB);

        // The ScrollView lets the form scroll when the window shrinks, which the adjust-resize
        // input mode set below causes when the keyboard opens.
        final ScrollView scrollView = new ScrollView(context);
        scrollView.addView(box);

        messageField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // We disable the positive button until
                // the user enters a message.
                boolean hasText = s.length() > 0;
                // Deleting the last character disables Send again, so an empty message cannot be
                // submitted from the button.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(hasText);
            }
        });

        builder.setNegativeButton(FeedbackCommandHandler.resolveText(context, config, "cancel", "Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel() triggers the OnCancelListener set below, which completes the command
                // and finishes the activity.
                dialog.cancel();
            }
        });
        builder.setPositiveButton(FeedbackCommandHandler.resolveText(context, config, "send", "Send"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface unused, int which) {
                Button sendButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                // Disable input while sending; the activity finishes
                // once the feedback has been sent.
                sendButton.setEnabled(false);
                cancelButton.setEnabled(false);

                messageField.setEnabled(false);
                String text = messageField.getText().toString();
                String email = emailField != null ? emailField.getText().toString() : null;
                // The activity finishes from the onSent callback, not here. finish() goes through
                // runOnUiThread so it runs on the UI thread whichever thread calls onSent.
                sendFeedback(text, email, new FeedbackStore.SentCallback() {
                    @Override
                    public void onSent() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.finish();
                            }
                        });
                    }
                });
            }
        });

        // create() builds the dialog from the builder as configured so far, so the buttons and
        // their listeners above must be set before this call.
        dialog = builder.create();

        // Setting the initial Send state on show covers both a fresh empty form and one whose
        // message text was restored.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // We disable the positive button until
                // the user enters a message.
                boolean hasText = messageField.length() > 0;
                ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(hasText);
            }
        });
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A tap outside the dialog is ignored, so only the Cancel button or the back key can start
        // the cancel path.
        dialog.setCanceledOnTouchOutside(false);
        ThemeUtils.setTextAppearanceFromAttr(header, android.R.attr.textAppearanceLarge);
        int padding = 0;
        // The theme's preferred dialog padding is read only on API 22 and up; older versions get
        // 0, so the view sits flush with the dialog edges there. Bottom padding is always 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            padding = (int)ThemeUtils.resolveDimension(activity, android.R.attr.dialogPreferredPadding, 0.0f);
        }
        dialog.setView(scrollView, padding, padding, padding, 0);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface unused) {
                // Reached from the Cancel button or the back key; completes the command before
                // finishing the activity.
                command.complete();
                activity.finish();
            }
        });
        // Adjust-resize shrinks the window for the soft keyboard instead of panning it, so the
        // ScrollView can keep the focused field in view.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Show the dialog the first time, but not after we've been
        // recreated (e.g. due to a rotate).
        if (savedInstanceState == null) {
            dialog.show();
        }
    }

    @Override
    void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // All of this class's view state goes into one nested bundle under a namespaced key,
        // keeping it apart from other entries in the activity bundle.
        Bundle state = new Bundle();
        if (dialog != null) {
            Bundle dialogState = dialog.onSaveInstanceState();
            // A null dialog state is not stored; restore then falls back to calling show().
            if (dialogState != null) {
                state.putParcelable("dialog", dialogState);
            }
        }
        if (emailField != null) {
            state.putParcelable("email", emailField.onSaveInstanceState());
        }
        if (messageField != null) {
            state.putParcelable("message", messageField.onSaveInstanceState());
        }
        savedInstanceState.putBundle("garrorel:feedback", state);
    }

    @Override
    void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Bundle state = savedInstanceState.getBundle("garrorel:feedback");
        if (state != null) {
            if (dialog != null) {
                Bundle dialogState = state.getBundle("dialog");
                if (dialogState != null) {
                    // Dialog.onRestoreInstanceState reshows the dialog if it was showing when
                    // saved, which is why onCreate skips show() on recreation.
                    dialog.onRestoreInstanceState(dialogState);
                } else {
                    dialog.show();
                }
            }

            // A field's state is restored only when that field exists now; a saved email state is
            // ignored if the config hides the email field.
            if (emailField != null) {
                Parcelable emailState = state.getParcelable("email");
                if (emailState != null) {
                    emailField.onRestoreInstanceState(emailState);
                }
            }

            if (messageField != null) {
                Parcelable messageState = state.getParcelable("message");
                if (messageState != null) {
                    messageField.onRestoreInstanceState(messageState);
                }
            }
        }
    }

    @Override
    void onDestroy() {
        if (dialog != null) {
            // Dismissing here removes the dialog window before the host goes away, so it is not
            // left attached to a finished activity.
            dialog.dismiss();
        }
    }
}
