/*
 * Keeps a static reference to itself, set in onCreate, so getInstance returns null before then;
 * initAll starts the update service.
 */
package com.garravio.webcore;

import android.app.Application;
import android.content.Intent;

import com.garravio.webcore.update.UpdateAppService;

public class MallcooApplication extends Application {
	private static MallcooApplication instance;

	public static MallcooApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public void initAll() {
		startService(new Intent(this, UpdateAppService.class));
	}
}
