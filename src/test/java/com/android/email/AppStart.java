/*
 * Runs the app's launcher against UpdateServer, fed with releases read from a file, and prints the
 * resulting dialog as plain text. This lets the update flow be seen without a device. The file
 * path comes from the releases system property, with one release per line.
 */
package com.android.email;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the stub update server and the launcher activity; prints what a user sees. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		VersionCheckTest.serve(Files.readAllLines(Path.of(System.getProperty("releases", "stubs/releases.txt")))
				.toArray(new String[0]));
		VersionCheckTest.launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null) {
			System.out.println("No dialog opened: the app is up to date.");
			return;
		}
		View view = shadowOf(dialog).getView();
		// The checkbox line is printed only when the dialog's custom view is a CheckBox, which the
		// tests expect for a common update.
		System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage()
				+ (view instanceof CheckBox ? "\n[ ] " + ((CheckBox) view).getText() : "")
				+ "\n[" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "] ["
				+ dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
	}
}
