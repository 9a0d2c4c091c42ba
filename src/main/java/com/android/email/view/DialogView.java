/*
 * Shows a two-button alert dialog, optionally holding a checkbox, and afterwards tells whether
 * that checkbox is ticked. Both buttons call one listener, passing 0 for negative and 1 for
 * positive instead of Android's button constants.
 */
package com.android.email.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;

import com.android.emailyh.R;

public class DialogView {
	private Context context;
	/**
	 * Set only when a dialog is built with showCheckBox; it stays null until then.
	 */
	private CheckBox checkBox;

	public DialogView(Context context) {
		this.context = context;
	}

	/**
	 * buttons needs at least two labels: index 0 labels the negative button and index 1 the
	 * positive.
	 */
	public void createNoListDialog(int iconId, String title, String message, String[] buttons,
			final DialogInterface.OnClickListener listener, boolean showCheckBox, boolean cancelable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setIcon(iconId)
				.setTitle(title).setMessage(message).setCancelable(cancelable)
				.setNegativeButton(buttons[0], new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onClick(dialog, 0);
					}
				}).setPositiveButton(buttons[1], new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onClick(dialog, 1);
					}
				});
		if (showCheckBox) {
			checkBox = new CheckBox(context);
			checkBox.setText(R.string.emailyh_youguanjia_no_remind);
			builder.setView(checkBox);
		}
		builder.create().show();
	}

	public boolean isRadioButtonChecked() {
		// Gives false when no checkbox has ever been shown.
		return checkBox != null && checkBox.isChecked();
	}
}
