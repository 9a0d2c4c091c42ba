/*
 * Launcher screen that starts an update check, with no handler, as soon as it is created.
 */
package com.android.email.activity;

import android.app.Activity;
import android.os.Bundle;

import com.android.email.VersionCheck;

/** 应用的启动界面：启动时检查更新。 */
public class AboutAndUpdateActivity extends Activity {
	/** 是否正在检查更新。 */
	public static boolean isRunning;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tests wait for this to turn false, so it is set before the check begins.
		isRunning = true;
		new VersionCheck(this, null).detectVersion(false, false);
	}
}
