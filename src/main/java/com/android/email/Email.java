/*
 * Holds process-wide update flags in static fields that this code never persists.
 */
package com.android.email;

/** 应用的全局状态。 */
public class Email {
	public static boolean isNewUpdateVersion;
	public static boolean hasSendData;
	public static boolean hasUpdateVersion;
}
