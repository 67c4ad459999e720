/*
 * Runs UpdateAPP's update each time the service is started; it refuses binding, and
 * START_NOT_STICKY stops the system restarting it after a kill.
 */
package com.garravio.webcore.update;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** 下载并安装待更新的apk */
public class UpdateAppService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new UpdateAPP(this).update();
		return START_NOT_STICKY;
	}
}
