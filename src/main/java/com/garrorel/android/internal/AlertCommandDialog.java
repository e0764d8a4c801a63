/*
 * Shows an AlertCommand as an AlertDialog in the activity supplied by the ActivityHost, and
 * finishes that activity once a button is picked. onCreate builds one of three layouts: rating
 * buttons placed by type, up to three buttons placed by their cancel flag, or a centered list for
 * more. The dialog cannot be cancelled, so a click reported through command.complete is the way
 * out. Dialog state is saved and restored across recreation, and onRestoreInstanceState shows the
 * dialog when onCreate held it back.
 */
package com.garrorel.android.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garrorel.android.AlertCommand;

import java.util.List;

final class AlertCommandDialog extends CommandHandler<AlertCommand> {
	private AlertDialog dialog;

	AlertCommandDialog(ActivityHost host, AlertCommand command) {
		super(host, command);
	}

	/**
	 * On API 11 and up the alert.dialog theme override is passed to the (Context, int) constructor
	 * found by reflection; with no override (-1) or a failed construction the one-argument builder
	 * is used.
	 */
	private AlertDialog.Builder createBuilder(Context context) {
		AlertDialog.Builder builder = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			int dialogTheme = getThemeOverride("alert.dialog");
			if (dialogTheme != -1) {
				try {
					builder = AlertDialog.Builder.class.getConstructor(Context.class, int.class).newInstance(context, dialogTheme);
				} catch (Throwable e) {
					builder = null;
				}
			}
		}
		if (builder == null) {
			builder = new AlertDialog.Builder(context);
		}
		return builder;
	}

	/**
	 * A failing command.complete is logged and does not stop activity.finish, so the activity
	 * closes after the click.
	 */
	private void onButtonClicked(AlertCommand.Button button) {
		try {
			command.complete(button);
		} catch (Exception e) {
			Log.e("AdSdk", "Error sending command complete", e);
		}
		activity.finish();
	}

	@Override void onCreate(Bundle savedInstanceState) {
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Context dialogContext = wrapContext(activity, getThemeResId(), "alert");
		AlertDialog.Builder builder = createBuilder(dialogContext);
		// Back presses and outside taps do not close it; only a button ends the command.
		builder.setCancelable(false);
		final List<AlertCommand.Button> buttons = command.buttons;
		if (command.alertType == AlertCommand.AlertType.RATING) {
			if (command.message != null) {
				builder.setMessage(command.message);
			}
			if (command.title != null) {
				builder.setTitle(command.title);
			}
			for (final AlertCommand.Button button: buttons) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialogInterface, int i) {
						onButtonClicked(button);
					}
				};
				// Only the three rating types get a slot; a button of any other type is not added.
				switch (button.type) {
				case RATING_YES:
					builder.setPositiveButton(button.text, clickListener);
					break;
				case RATING_NO:
					builder.setNegativeButton(button.text, clickListener);
					break;
				case RATING_REMINDME:
					builder.setNeutralButton(button.text, clickListener);
					break;
				}
			}
		} else if (buttons.size() <= 3) {
			if (command.message != null) {
				builder.setMessage(command.message);
			}
			if (command.title != null) {
				builder.setTitle(command.title);
			}
			boolean positiveUsed = false;
			for (final AlertCommand.Button button: buttons) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialogInterface, int i) {
						onButtonClicked(button);
					}
				};
				// Cancel buttons go negative, the first other button positive and the rest
				// neutral, each setter replacing that slot's earlier button. Example: [OK, Later,
				// Cancel] gives positive OK, neutral Later, negative Cancel.
				if (button.cancel) {
					builder.setNegativeButton(button.text, clickListener);
				} else if (!positiveUsed) {
					builder.setPositiveButton(button.text, clickListener);
					positiveUsed = true;
				} else {
					builder.setNeutralButton(button.text, clickListener);
				}
			}
		} else {
			// With more than three buttons they are shown as a list, and the message goes in the title
			if (command.message != null) {
				builder.setTitle(command.message);
			} else if (command.title != null) {
				builder.setTitle(command.title);
			}
			ArrayAdapter<AlertCommand.Button> adapter = new ArrayAdapter<AlertCommand.Button>(
					wrapContext(dialogContext, -1, "alert", "dialog", "button"),
					android.R.layout.select_dialog_item,
					buttons)
			{
				@Override public View getView(int position, View convertView, ViewGroup parent) {
					View retval = super.getView(position, convertView, parent);
					if (retval instanceof TextView) {
						TextView tv = (TextView) retval;
						tv.setGravity(Gravity.CENTER);
					}
					return retval;
				}
			};
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					// which is the list position, matching the index in buttons since the adapter
					// shows that list in order.
					onButtonClicked(buttons.get(which));
				}
			});
		}
		dialog = builder.create();
		// After recreation, onRestoreInstanceState restores or shows the dialog instead.
		if (savedInstanceState == null) {
			dialog.show();
		}
	}

	@Override void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (dialog != null) {
			Bundle dialogState = dialog.onSaveInstanceState();
			if (dialogState != null) {
				outState.putBundle("garrorel:alert", dialogState);
			}
		}
	}

	/**
	 * With saved dialog state the dialog restores from it; otherwise it is shown here, covering
	 * the recreation case where onCreate skipped show.
	 */
	@Override void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (dialog != null) {
			Bundle dialogState = savedInstanceState.getBundle("garrorel:alert");
			if (dialogState != null) {
				dialog.onRestoreInstanceState(dialogState);
			} else {
				dialog.show();
			}
		}
	}

	@Override void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
