/*
 * Shows the splash layout and checks for phone-state and external-storage permissions. Once both
 * are held, it initializes the application singleton, reports an app-start behavior and a forward
 * navigation under the activity's local class name, and hands off to StartUtils. If either
 * permission is missing, it requests both with request code 200. The listener repeats the same
 * four steps only when the grant callback carries that code.
 */
package com.garnotor.runda;

import android.os.Bundle;

import com.garravio.webcore.MallcooApplication;
import com.garravio.webcore.action.UserActions;
import com.garravio.webcore.base.BaseSplashActivity;
import com.garravio.webcore.util.Common;
import com.garravio.webcore.util.StartUtils;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;

import java.util.List;

public class SplashActivity extends BaseSplashActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		// Startup runs here only when both permissions are already granted; otherwise it waits for
		// the permission callback.
		if (AndPermission.hasPermission(SplashActivity.this, android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			MallcooApplication.getInstance().initAll();
			Common.uploadBehavior(this, UserActions.UserActionEnum.AppStart, getLocalClassName());
			Common.uploadGoForward(this, getLocalClassName(), "");
			new StartUtils().start(SplashActivity.this);
		} else {
			AndPermission.with(this).requestCode(200)
					.permission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE)
					.callback(listener)
					.start();
		}
	}

	private PermissionListener listener = new PermissionListener() {
		@Override
		public void onSucceed(int requestCode, List<String> grantPermissions) {
			// 权限申请成功回调。

			// 这里的requestCode就是申请时设置的requestCode。
			// 和onActivityResult()的requestCode一样，用来区分多个不同的请求。
			if (requestCode == 200) {
				// Same order as the direct path in onCreate: initialization comes before the
				// uploads and the StartUtils hand-off.
				MallcooApplication.getInstance().initAll();
				Common.uploadBehavior(SplashActivity.this, UserActions.UserActionEnum.AppStart, getLocalClassName());
				Common.uploadGoForward(SplashActivity.this, getLocalClassName(), "");
				new StartUtils().start(SplashActivity.this);
			}
		}

		// With this body empty, a denial never triggers startup.
		@Override
		public void onFailed(int requestCode, List<String> deniedPermissions) {

		}
	};
}
