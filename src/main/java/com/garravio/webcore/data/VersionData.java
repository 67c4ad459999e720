/*
 * Keeps the pending apk's name and download URL as strings in the private "version"
 * SharedPreferences file; both getters return an empty string for a key never written.
 */
package com.garravio.webcore.data;

import android.content.Context;
import android.content.SharedPreferences;

/** 待更新的apk：名字和下载地址 */
public class VersionData {

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("version", Context.MODE_PRIVATE);
	}

	public static String getApkName(Context context) {
		return prefs(context).getString("apkName", "");
	}

	public static String getApkUrl(Context context) {
		return prefs(context).getString("apkUrl", "");
	}

	public static void setApkName(Context context, String apkName) {
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a following getter already sees the value.
		prefs(context).edit().putString("apkName", apkName).apply();
	}

	public static void setApkUrl(Context context, String apkUrl) {
		prefs(context).edit().putString("apkUrl", apkUrl).apply();
	}
}
