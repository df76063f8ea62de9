/*
 * Builds and shows AlertDialogs: a text prompt that reports through PromptListener, a plain alert
 * with an OK button, and an alert with positive and neutral buttons. Each method shows its dialog
 * at once and returns without waiting.
 */
package com.wellario.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.widget.EditText;

public class DialogUtil {

	public interface PromptListener {
		void onStringInput(String input);
		void onCancel();
	}

	/** Asks for a line of text; the listener gets it when the button is pressed. */
	public static void showPrompt(Context context, String title, String message, boolean cancelable,
			String defaultText, String buttonText, final PromptListener listener) {
		// The EditText is kept in a final local so the button's listener can read its text when
		// pressed.
		final EditText input = new EditText(context);
		input.setSingleLine();
		input.setText(defaultText);
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setView(input)
				.setCancelable(cancelable)
				.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onStringInput(input.getText().toString());
					}
				});
		// Only a cancelable dialog gets a cancel button. Otherwise the positive button is the only
		// way out, and onCancel is never called. Back or an outside touch on a cancelable dialog
		// closes it without calling onCancel.
		if (cancelable) {
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onCancel();
				}
			});
		}
		builder.show();
	}

	public static void showAlert(Context context, String title, String message) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	public static void showAlertWithPosNeutButtons(Context context, String title, String message, Drawable icon,
			DialogInterface.OnClickListener positiveListener, String positiveText,
			DialogInterface.OnClickListener neutralListener, String neutralText) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setIcon(icon)
				.setPositiveButton(positiveText, positiveListener)
				.setNeutralButton(neutralText, neutralListener)
				.show();
	}
}
