/*
 * Stand-in for the analytics SDK (net.toeach.analytics), which cannot be had here: it keeps the
 * app's calls and only logs them.
 */
package net.toeach.analytics.android;

import android.content.Context;
import android.util.Log;

public class LogAgent {
	private final Context context;

	public LogAgent(Context context) {
		this.context = context;
	}

	/** Ends the analytics session. */
	public void logout() {
		Log.d("LogAgent", "logout " + context.getPackageName());
	}
}
