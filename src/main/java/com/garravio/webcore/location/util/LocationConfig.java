/*
 * Hands out the application Context through MallcooApplication.getInstance, so it fails if called
 * before that Application's onCreate.
 */
package com.garravio.webcore.location.util;

import android.content.Context;

import com.garravio.webcore.MallcooApplication;

public class LocationConfig {

	public static Context getContext() {
		return MallcooApplication.getInstance().getApplicationContext();
	}
}
