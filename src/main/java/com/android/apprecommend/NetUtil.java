/*
 * Reports whether a network is connected right now. getActiveNetworkInfo gives null when there is
 * no active network, and that counts as offline.
 */
package com.android.apprecommend;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil {
	/** 网络是否可用。 */
	public static boolean checkNetStatus(Context context) {
		NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
