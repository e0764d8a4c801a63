/*
 * Shows a feedback conversation as a full activity screen: an action bar with an up button, a list
 * of message bubbles under a non-selectable header, and a footer with a message editor and a Send
 * button. onCreate builds the views. While resumed, the screen listens to the feedback manager and
 * refetches messages on each change, showing them through MessageAdapter on the UI thread and
 * marking them read while visible. A visible flag turns start/resume and pause/stop into single
 * sendCsOpen and sendCsClose calls. Editor text and list position are saved in a nested bundle.
 */
package com.garrorel.android.internal;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garrorel.android.FeedbackCommand;

import java.util.ArrayList;

import org.json.JSONObject;

final class FeedbackThreadScreen extends FeedbackHandler implements FeedbackStore.FeedbackChangeListener {
    private ListView threadList;
    private MessageAdapter adapter;
    private EditText messageField;
    /**
     * True from the first of onStart/onResume until the first of onPause/onStop. It is read on the
     * UI thread to decide whether fetched messages are marked read.
     */
    private boolean visible = false;
    /**
     * Set through setHeader; when it is null, the header text comes from the config or its
     * default.
     */
    private CharSequence header = null;
    private final JSONObject config;

    FeedbackThreadScreen(ActivityHost activity, FeedbackCommand command, JSONObject config) {
        super(activity, command);
        this.config = config;
    }

    FeedbackThreadScreen(ActivityHost activity) {
        this(activity, null, null);
    }

    /**
     * Read only in onCreate, so it must be called before onCreate to take effect.
     */
    void setHeader(CharSequence header) { this.header = header; }

    /**
     * Only called on API 11 and up; the action bar feature must be requested before setContentView
     * runs at the end of onCreate.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void enableActionBar(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
    }

    @Override
    void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            enableActionBar(activity);
        }

        activity.setTitle(FeedbackCommandHandler.resolveText(getContext(), config, "title", "Feedback"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        Context pageContext = wrapContext(activity, getThemeResId(), "feedback", "thread");

        LinearLayout view = new LinearLayout(pageContext);

        // -1, the fallback passed in, marks an unresolved attribute; the layout then gets no
        // background.
        int windowBackground = ThemeUtils.resolveResourceId(pageContext, android.R.attr.windowBackground, -1);
        if (windowBackground != -1) {
            view.setBackgroundResource(windowBackground);
        }
        view.setOrientation(LinearLayout.VERTICAL);

        // The list gets its own context so a "feedback.thread.list" override applies to it alone,
        // while the editor and footer keep the page theme.
        Context listContext;
        int listTheme = getThemeOverride("feedback.thread.list");
        if (listTheme != -1) {
            listContext = new ContextThemeWrapper(pageContext, listTheme);
        } else {
            // Fall back to the activity's theme.
            listContext = new ContextThemeWrapper(pageContext, getThemeResId());
        }

        threadList = new ListView(listContext);
        activity.registerForContextMenu(threadList);

        // A transparent selector means tapping a message shows no highlight.
        threadList.setSelector(new ColorDrawable(Color.TRANSPARENT));

        // Disable dividers between items.
        threadList.setDividerHeight(0);
        threadList.setDivider(new ColorDrawable(Color.TRANSPARENT));

        // Always-scroll transcript mode moves the list to the bottom whenever the adapter reports
        // a change, so the newest message stays in view after each refresh.
        threadList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        TextView headerView = new TextView(listContext);

        // The 6 dp bottom padding separates the header from the first bubble; side padding matches
        // list items so the header lines up with them.
        int paddingB = SdkState.toPixels(pageContext, 6);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Copy list item padding from the theme.
            int paddingL = (int)ThemeUtils.resolveDimension(listContext, android.R.attr.listPreferredItemPaddingLeft, 0.0f);
            int paddingR = (int)ThemeUtils.resolveDimension(listContext, android.R.attr.listPreferredItemPaddingRight, 0.0f);
            headerView.setPadding(paddingL, 0, paddingR, paddingB);
        } else {
            int paddingX = SdkState.toPixels(listContext, 6);
            headerView.setPadding(paddingX, 0, paddingX, paddingB);
        }

        ThemeUtils.setTextAppearanceFromAttr(headerView, android.R.attr.textAppearanceLarge);

        if (header != null) {
            headerView.setText(header);
        } else {
            headerView.setText(FeedbackCommandHandler.resolveText(getContext(), config, "header", "Please tell us what you think about this App. Thank you!"));
        }
        // Added before setAdapter, with null data and not selectable. It takes position 0 of the
        // list, which shifts every message position by one in the list's wrapped adapter.
        threadList.addHeaderView(headerView, null, false);

        adapter = new MessageAdapter(listContext);
        threadList.setAdapter(adapter);

        FrameLayout listContainer = new FrameLayout(listContext);
        // Weight 1 gives the list all the height left after the divider and footer, keeping the
        // footer at the bottom.
        listContainer.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        int backgroundResId = ThemeUtils.resolveResourceId(listContext, android.R.attr.colorBackground, -1);
        if (backgroundResId != -1) {
            listContainer.setBackgroundResource(backgroundResId);
        }
        threadList.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        listContainer.addView(threadList);

        view.addView(listContainer);

        // The divider image between the list and the footer is added only when the theme supplies
        // a listDivider drawable.
        int listDivider = ThemeUtils.resolveResourceId(pageContext, android.R.attr.listDivider, 0);
        if (listDivider != 0) {
            ImageView divider = new ImageView(pageContext);
            divider.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
            divider.setImageResource(listDivider);
            divider.setScaleType(ImageView.ScaleType.FIT_XY);
            view.addView(divider);
        }

        LinearLayout footer = new LinearLayout(pageContext);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            footer.setElevation(SdkState.toPixels(pageContext, 4));
        }
        footer.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        // Weight 1 lets the editor take the width the button bar leaves over.
        LinearLayout.LayoutParams flexibleParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        flexibleParams.gravity = Gravity.BOTTOM;

        messageField = new EditText(pageContext);
        messageField.setGravity(Gravity.BOTTOM);
        messageField.setLayoutParams(flexibleParams);
        messageField.setHint(FeedbackCommandHandler.resolveText(getContext(), config, "message", "Message"));
        footer.addView(messageField);

        LinearLayout buttonBar = new LinearLayout(pageContext);
        buttonBar.setOrientation(LinearLayout.VERTICAL);
        buttonBar.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        // With weight 1 in the vertical bar, this view fills the space above the button, so the
        // button stays at the bottom as the editor grows taller.
        HiddenView hiddenView = new HiddenView(pageContext);
        hiddenView.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        buttonBar.addView(hiddenView);

        LinearLayout.LayoutParams gravityBottom = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        gravityBottom.gravity = Gravity.BOTTOM;

        final Button sendButton;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The borderless button style is used from API 11; earlier versions get the default
            // Button.
            sendButton = new Button(pageContext, null, android.R.attr.borderlessButtonStyle);
        } else {
            sendButton = new Button(pageContext);
        }
        sendButton.setLayoutParams(gravityBottom);
        sendButton.setText(FeedbackCommandHandler.resolveText(getContext(), config, "send", "Send"));
        // Disabled until the editor has text; the watcher below keeps it in step.
        sendButton.setEnabled(false);
        buttonBar.addView(sendButton);

        footer.addView(buttonBar);

        messageField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean hasText = s.length() > 0;
                sendButton.setEnabled(hasText);
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor and button are locked while sending; the email is always null from
                // this screen.
                sendButton.setEnabled(false);
                messageField.setEnabled(false);
                String text = messageField.getText().toString();
                sendFeedback(text, null, new FeedbackStore.SentCallback() {
                    @Override
                    public void onSent() {
                        // post runs the reset on the UI thread. Clearing the text fires the
                        // watcher with length 0, so Send stays disabled until something new is
                        // typed.
                        messageField.post(new Runnable() {
                            @Override
                            public void run() {
                                messageField.setText("");
                                messageField.setEnabled(true);
                            }
                        });
                    }
                });
            }
        });
        view.addView(footer);

        activity.setContentView(view);
    }

    /**
     * Sends a notification only on a real change: onStart then onResume sends one open, and
     * onPause then onStop sends one close.
     */
    private void setVisible(boolean visible) {
        if (this.visible != visible) {
            if (!visible) {
                PushIntentService.sendCsClose(getContext());
            } else {
                PushIntentService.sendCsOpen(getContext());
            }
            this.visible = visible;
        }
    }

    @Override
    void onResume() {
        super.onResume();
        setVisible(true);
        SdkState.getFeedbackManager(getContext()).addChangeListener(this);
        // An immediate refresh picks up changes made while the listener was detached, before any
        // change event arrives.
        onFeedbackChanged();
        SdkState.getCommandHandler(getContext()).scheduleFlush();
    }

    @Override
    void onStop() {
        super.onStop();
        setVisible(false);
    }

    @Override
    void onStart() {
        super.onStart();
        setVisible(true);
    }

    @Override
    void onPause() {
        super.onPause();
        setVisible(false);
        // Listening stops at pause, so no refetch or markAllRead happens while the screen is in
        // the background.
        SdkState.getFeedbackManager(getContext()).removeChangeListener(this);
    }

    @Override
    void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored under one namespaced key so the editor and list states do not mix with other
        // entries in the activity bundle.
        Bundle state = new Bundle();
        if (messageField != null) {
            state.putParcelable("editor", messageField.onSaveInstanceState());
        }

        if (threadList != null) {
            state.putParcelable("list", threadList.onSaveInstanceState());
        }
        savedInstanceState.putBundle("garrorel:feedbackThread", state);
    }

    @Override
    void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Bundle state = savedInstanceState.getBundle("garrorel:feedbackThread");
        // Each part is restored only if both its view and its saved state exist; a missing bundle
        // leaves the fresh views unchanged.
        if (state != null) {
            if (messageField != null) {
                Parcelable editorState = state.getParcelable("editor");
                if (editorState != null) {
                    messageField.onRestoreInstanceState(editorState);
                }
            }
            if (threadList != null) {
                Parcelable listState = state.getParcelable("list");
                if (listState != null) {
                    threadList.onRestoreInstanceState(listState);
                }
            }
        }
    }

    @Override
    void onDestroy() {
        SdkState.getFeedbackManager(getContext()).removeChangeListener(this);
    }

    @Override
    boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
        case android.R.id.home: // app icon in action bar clicked; close the screen
            activity.finish();
            handled = true;
            break;
        default:
            // Returning false lets other handlers process any item other than home.
            handled = false;
            break;
        }
        return handled;
    }

    @Override
    void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only long presses on list rows, which carry AdapterContextMenuInfo, get the Copy entry;
        // android.R.string.copy serves as both the item id and the title.
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            menu.add(0, android.R.string.copy, 0, android.R.string.copy);
        }
    }

    @Override
    boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == android.R.string.copy && item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            // The position comes from the list's own adapter, which includes the header. Position
            // 0 maps to the header's null data, so nothing is copied for it.
            FeedbackMessage message = (FeedbackMessage)threadList.getAdapter().getItem(menuInfo.position);
            if (message != null) {
                ClipboardManager cm = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(message.text);
            }
            // Returns true even for a null item, so the event is not passed on.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    private void showMessages(ArrayList<FeedbackMessage> result) {
        // Change notification is turned off so that clear and add do not each refresh the list;
        // the single notifyDataSetChanged at the end repaints once. A null result leaves the list
        // empty.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        if (result != null) {
            // ArrayAdapter.addAll exists only from API 11, hence the loop for older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                adapter.addAll(result);
            } else {
                for (FeedbackMessage item : result)
                    adapter.add(item);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onFeedbackChanged() {
        // The fetch reports through a callback; its result is applied on the UI thread because it
        // touches the adapter.
        SdkState.getFeedbackManager(getContext()).fetchMessages(null, 100L, new FeedbackStore.MessagesCallback() {
            @Override
            public void onMessages(final ArrayList<FeedbackMessage> messages) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMessages(messages);
                        // visible is checked when the update runs, not when the fetch began, so
                        // messages shown after onPause or onStop stay unread.
                        if (visible) {
                            SdkState.getFeedbackManager(getContext()).markAllRead();
                        }
                    }
                });
            }
        });
    }
}
