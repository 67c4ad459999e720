/*
 * Static helpers for logging, reading the app label, opening the main screen by broadcast, and
 * reporting events to the server. A report builds a GET URL from the server_url resource, one path
 * segment and paired query parameters, then sends it on a new thread whose response code is only
 * logged.
 */
package com.garravio.webcore.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.garravio.webcore.R;
import com.garravio.webcore.action.UserActions;
import com.garravio.webcore.receiver.StartMainActivityReceiver;

import java.net.HttpURLConnection;
import java.net.URL;

public class Common {

	public static void println(String msg) {
		Log.d("webcore", msg);
	}

	public static String getAppName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/** 通过StartMainActivityReceiver打开主界面 */
	public static void startMainActivity(Context context, Bundle bundle) {
		// An explicit broadcast aimed at StartMainActivityReceiver, carrying the caller's extras.
		context.sendBroadcast(new Intent(context, StartMainActivityReceiver.class).putExtras(bundle));
	}

	public static void uploadBehavior(Context context, UserActions.UserActionEnum action, String page) {
		upload(context, "behavior", "action", action.name(), "page", page);
	}

	public static void uploadGoForward(Context context, String page, String param) {
		upload(context, "goforward", "page", page, "param", param);
	}

	/** 在后台线程把参数发给服务器 */
	private static void upload(Context context, String path, String... params) {
		Uri.Builder builder = Uri.parse(context.getString(R.string.server_url)).buildUpon().appendPath(path);
		// params must alternate name and value. For example uploadGoForward(ctx, "SplashActivity",
		// "") gives server_url/goforward?page=SplashActivity&param= with an empty value.
		for (int i = 0; i < params.length; i += 2) {
			builder.appendQueryParameter(params[i], params[i + 1]);
		}
		final String url = builder.toString();
		// The request runs off the caller's thread because Android rejects network calls on the
		// main thread; any failure is printed and dropped, so callers never learn the outcome.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// getResponseCode sends the request and waits for the reply; the body is never
					// read.
					println("upload " + url + " : " + conn.getResponseCode());
					conn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
