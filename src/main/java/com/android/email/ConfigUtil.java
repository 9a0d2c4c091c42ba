/*
 * Reads one application meta-data entry from the app's manifest as a string, or gives null when
 * the entry is missing.
 */
package com.android.email;

import android.content.Context;
import android.content.pm.PackageManager;

/** 读取随应用发布的配置：AndroidManifest.xml 中 application 的 meta-data。 */
public class ConfigUtil {
	public static String getValue(Context context, String key) {
		try {
			Object value = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA).metaData.get(key);
			// Numeric or boolean entries come back as text through toString, so 13 becomes "13".
			return value == null ? null : value.toString();
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
