/*
 * The base for a command's screen in the SDK activity. Back finishes the activity. On destruction
 * the screen's dialog is closed, and an unfinished command is reported dismissed through
 * CommandManager, unless the activity is only being recreated for a configuration change.
 */
package com.garrorel.android.internal;

import com.garrorel.android.Command;

/**
 * The screen of a command in the SDK's activity (the command is null for customer support). A
 * command still open when its screen goes away is reported dismissed.
 */
abstract class CommandHandler<T extends Command<?>> extends ActivityDelegate {
    final T command;

    CommandHandler(ActivityHost activity, T command) {
        super(activity);
        this.command = command;
    }

    void onRestart() {}

    /**
     * Closes what the screen shows over the activity, such as a dialog.
     */
    void dismiss() {}

    @Override
    void onBackPressed() {
        activity.finish();
    }

    @Override
    void onDestroy() {
        dismiss();
        if (command != null && !command.isComplete() && !activity.isChangingConfigurations()) {
            CommandManager.respond((Command<?>) command, null, PendingCommand.CommandState.Dismiss, null);
        }
    }
}
