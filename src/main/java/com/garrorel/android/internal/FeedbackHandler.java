/*
 * Command handler for feedback commands. It passes feedback text to the SDK's feedback manager,
 * tagged with the sender and with the ids of the command and its parent when they exist.
 */
package com.garrorel.android.internal;

import com.garrorel.android.FeedbackCommand;

import java.util.HashMap;

abstract class FeedbackHandler extends CommandHandler<FeedbackCommand> {

    FeedbackHandler(ActivityHost activity, FeedbackCommand command) {
        super(activity, command);
    }

    /**
     * Null values are left out of the map rather than stored as null; the callback is handed
     * through unchanged.
     */
    void sendFeedback(String text, String from, FeedbackStore.SentCallback callback) {
        HashMap<String, Object> eventProperties = new HashMap<>();
        if (from != null) { eventProperties.put("from", from); }

        if (command != null) {
            if (command.commandId != null)  {
                eventProperties.put("command_id", command.commandId);
            }
            if (command.parentCommand != null && command.parentCommand.commandId != null)  {
                eventProperties.put("parent_command_id", command.parentCommand.commandId);
            }
        }

        SdkState.getFeedbackManager(getContext()).sendFeedback(text, eventProperties, callback);
    }
}
