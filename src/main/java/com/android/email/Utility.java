/*
 * Small helpers that store boolean settings in the default shared preferences and close the app's
 * screens.
 */
package com.android.email;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

public class Utility {
	public static void setPreference(Context context, String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
	}

	/** 是否显示网络设置对话框。 */
	public static void setNeedToShowNetSetttingDialog(Context context, boolean value) {
		setPreference(context, "need_to_show_net_setting_dialog", value);
	}

	/** 关闭应用的界面；不结束进程。 */
	public static void appExit(Context context) {
		// Only an Activity can finish its task's activities, so any other context makes this a
		// no-op.
		if (context instanceof Activity) {
			((Activity) context).finishAffinity();
		}
	}
}
