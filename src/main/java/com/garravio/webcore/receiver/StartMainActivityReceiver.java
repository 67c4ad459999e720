/*
 * Relays any broadcast it receives into a launch of MainActivity, copying the broadcast's extras
 * onto the launch intent.
 */
package com.garravio.webcore.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garravio.webcore.MainActivity;
import com.garravio.webcore.util.Common;

public class StartMainActivityReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle b = intent.getExtras();
		Common.println("StartMainActivityReceiver:action:" + intent.getAction() + ":b:" + b);
		Intent mainIntent = new Intent(context, MainActivity.class);
		// CLEAR_TOP reuses a running MainActivity instead of stacking a copy, and NEW_TASK is
		// needed because a receiver's context is not an Activity.
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(b != null) {
			mainIntent.putExtras(b);
		}
		context.startActivity(mainIntent);
	}

}
