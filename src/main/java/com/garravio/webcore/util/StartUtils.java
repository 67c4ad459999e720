/*
 * Opens MainActivity and finishes the calling activity, so Back from the main screen does not
 * return to it.
 */
package com.garravio.webcore.util;

import android.app.Activity;
import android.content.Intent;

import com.garravio.webcore.MainActivity;

public class StartUtils {

	public void start(Activity activity) {
		activity.startActivity(new Intent(activity, MainActivity.class));
		activity.finish();
	}
}
