/*
 * Forwards debug messages unchanged to Android's log at debug level.
 */
package com.android.email;

import android.util.Log;

public class DebugPrint {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
