// Stand-in for Umeng's Meizu push receiver, which no registry serves: it only logs the broadcasts that reach it.
package com.umeng.message.meizu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UmengMeizuPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("UmengMeizuPushReceiver", "action: " + intent.getAction() + " extras: " + intent.getExtras());
	}
}
