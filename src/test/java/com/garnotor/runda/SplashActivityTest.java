package com.garnotor.runda;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.garravio.webcore.MainActivity;
import com.garravio.webcore.update.UpdateAppService;
import com.yanzhenjie.permission.PermissionActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
	private final MockWebServer server = new MockWebServer();
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		server.enqueue(new MockResponse());
		server.enqueue(new MockResponse());
		server.start(18765); // the server_url setting
	}

	@After
	public void stopServer() throws Exception {
		server.shutdown();
	}

	private SplashActivity launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
	}

	private void assertStarted(SplashActivity splash) throws Exception {
		assertTrue(((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0) instanceof ImageView);
		assertEquals(UpdateAppService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		HashSet<String> uploads = new HashSet<>();
		for (int i = 0; i < 2; i++) {
			uploads.add(server.takeRequest(5, TimeUnit.SECONDS).getPath());
		}
		assertEquals(new HashSet<>(Arrays.asList("/behavior?action=AppStart&page=SplashActivity",
				"/goforward?page=SplashActivity&param=")), uploads);
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void permissionsHeldStartStraightAway() throws Exception {
		shadowOf(app).grantPermissions(READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE);
		assertStarted(launch());
	}

	/** AndPermission asks through PermissionActivity: once for the rationale, then for both permissions. */
	private SplashActivity launchAndAnswer(int answer) {
		SplashActivity splash = launch();
		Robolectric.buildActivity(PermissionActivity.class, shadowOf(app).getNextStartedActivity()).create();
		Intent asked = shadowOf(app).getNextStartedActivity();
		assertEquals(new HashSet<>(Arrays.asList(WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE)),
				new HashSet<>(Arrays.asList(asked.getStringArrayExtra("KEY_INPUT_PERMISSIONS"))));
		PermissionActivity request = Robolectric.buildActivity(PermissionActivity.class, asked).create().get();
		shadowOf(app).getNextStartedActivity(); // the system's permission dialog
		if (answer == PackageManager.PERMISSION_GRANTED) {
			shadowOf(app).grantPermissions(READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE);
		}
		request.onRequestPermissionsResult(1, new String[] {WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE}, new int[] {answer, answer});
		ShadowLooper.idleMainLooper();
		return splash;
	}

	@Test
	public void grantedRequestStartsEverything() throws Exception {
		assertStarted(launchAndAnswer(PackageManager.PERMISSION_GRANTED));
	}

	@Test
	public void deniedRequestOpensNothing() throws Exception {
		SplashActivity splash = launchAndAnswer(PackageManager.PERMISSION_DENIED);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(server.takeRequest(1, TimeUnit.SECONDS));
		assertFalse(splash.isFinishing());
	}

	@Test
	public void mainActivityLoadsUrlElseStartPage() {
		WebView page = (WebView) ((ViewGroup) Robolectric.buildActivity(MainActivity.class).setup().get()
				.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://localhost:18765/index.html", shadowOf(page).getLastLoadedUrl());
		page = (WebView) ((ViewGroup) Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("url", "http://localhost:18765/detail")).setup().get()
				.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://localhost:18765/detail", shadowOf(page).getLastLoadedUrl());
	}
}
