/*
 * Stand-in for the analytics SDK (net.toeach.analytics), which cannot be had here: it only logs.
 */
package net.toeach.analytics.android;

import android.content.Context;
import android.util.Log;

public class LogAgent {
	public LogAgent(Context context) {
	}

	/** Ends the analytics session. */
	public void logout() {
		Log.d("LogAgent", "logout");
	}
}
