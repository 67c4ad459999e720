/*
 * Robolectric tests that start each entry point as Android would: the launcher splash,
 * AndPermission's request flow, MainActivity's URL choice, push clicks, the Meizu receiver, WeChat
 * pay callbacks and the update service. A MockWebServer on port 18765 is started before and shut
 * down after each test, so uploads and downloads can be counted and inspected. Started activities
 * and services are read from the shadow Application's queues, and each read consumes one entry.
 */
package com.garnotor.runda;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.garnotor.runda.wxapi.WXPayEntryActivity;
import com.garravio.webcore.MainActivity;
import com.garravio.webcore.data.VersionData;
import com.garravio.webcore.umengpush.PushActivity;
import com.garravio.webcore.update.*;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.yanzhenjie.permission.PermissionActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** Each job of the app, started where Android starts it; the app's server is a MockWebServer. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
	/**
	 * JUnit builds a new instance per test, so each test gets its own server and request queue.
	 */
	private final MockWebServer server = new MockWebServer();
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		// The port has to match the app's resources; the start-page test expects localhost:18765.
		server.start(18765); // the server_url setting
	}

	@After
	public void stopServer() throws Exception {
		server.shutdown();
	}

	/**
	 * Pops one queued activity intent, returning null when the queue is empty.
	 */
	private String nextActivity() {
		Intent started = shadowOf(app).getNextStartedActivity();
		return started == null ? null : started.getComponent().getClassName();
	}

	/**
	 * Queues one empty response for each of the two startup uploads (behavior and goforward), then
	 * runs SplashActivity from the launcher intent through create, start and resume.
	 */
	private SplashActivity launch() {
		server.enqueue(new MockResponse());
		server.enqueue(new MockResponse());
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
	}

	/**
	 * Checks the whole startup: an ImageView as content, UpdateAppService started, both uploads
	 * received, MainActivity opened and the splash finishing.
	 */
	private void assertStarted(SplashActivity splash) throws Exception {
		assertTrue(((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0) instanceof ImageView);
		assertEquals(UpdateAppService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// A set, because each upload runs on its own thread and arrival order varies; a
		// takeRequest that times out returns null and fails the comparison.
		Set<String> uploads = new HashSet<>();
		uploads.add(server.takeRequest(5, TimeUnit.SECONDS).getPath());
		uploads.add(server.takeRequest(5, TimeUnit.SECONDS).getPath());
		assertEquals(Set.of("/behavior?action=AppStart&page=SplashActivity", "/goforward?page=SplashActivity&param="), uploads);
		assertEquals(MainActivity.class.getName(), nextActivity());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void permissionsHeldStartStraightAway() throws Exception {
		// With both permissions already held, no PermissionActivity is queued.
		shadowOf(app).grantPermissions(READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE);
		assertStarted(launch());
	}

	/** AndPermission asks through PermissionActivity: once for the rationale, then for both permissions. */
	private SplashActivity launchAndAnswer(int answer) {
		SplashActivity splash = launch();
		// Creating the first queued PermissionActivity makes it queue the next request intent,
		// which is read on the following line.
		Robolectric.buildActivity(PermissionActivity.class, shadowOf(app).getNextStartedActivity()).create();
		Intent asked = shadowOf(app).getNextStartedActivity();
		// Compared as sets, so the order in which the permissions were requested does not matter.
		assertEquals(Set.of(WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE), Set.of(asked.getStringArrayExtra("KEY_INPUT_PERMISSIONS")));
		PermissionActivity request = Robolectric.buildActivity(PermissionActivity.class, asked).create().get();
		// Discards the dialog intent so later nextActivity checks see an empty queue.
		shadowOf(app).getNextStartedActivity(); // the system's permission dialog
		// The shadow grants only what the test grants, so a granted answer must also change the
		// app's permission state before the callback checks it.
		if (answer == PackageManager.PERMISSION_GRANTED) {
			shadowOf(app).grantPermissions(READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE);
		}
		request.onRequestPermissionsResult(1, new String[] {WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE}, new int[] {answer, answer});
		// Runs work posted to the main thread by the callback, such as the splash continuing its
		// startup.
		ShadowLooper.idleMainLooper();
		return splash;
	}

	@Test
	public void grantedRequestStartsEverything() throws Exception {
		assertStarted(launchAndAnswer(PackageManager.PERMISSION_GRANTED));
	}

	@Test
	public void deniedRequestOpensNothing() throws Exception {
		// A denial leaves the splash open and starts nothing; a one-second takeRequest returning
		// null shows that no upload was made.
		assertFalse(launchAndAnswer(PackageManager.PERMISSION_DENIED).isFinishing());
		assertNull(nextActivity());
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(server.takeRequest(1, TimeUnit.SECONDS));
	}

	/**
	 * Reads the URL last given to the WebView that MainActivity set as its only content child.
	 */
	private String loadedUrl(Intent intent) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		return shadowOf((WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
	}

	@Test
	public void mainActivityLoadsUrlElseStartPage() {
		// With no url extra, the start_page resource is loaded.
		assertEquals("http://localhost:18765/index.html", loadedUrl(new Intent()));
		assertEquals("http://localhost:18765/d", loadedUrl(new Intent().putExtra("url", "http://localhost:18765/d")));
	}

	@Test
	public void pushClickOpensMainActivityWithItsExtras() {
		PushActivity push = Robolectric.buildActivity(PushActivity.class).create().get();
		// Each field of the JSON "extra" object should reach MainActivity's extras; redirect
		// arrives as url and msgid as msgId.
		push.onMessage(new Intent().putExtra("body", "{\"extra\":{\"mid\":\"1\",\"DetailID\":\"2\",\"redirect\":\"u\","
				+ "\"ActivityID\":\"3\",\"DetailParamID\":\"4\",\"msgid\":\"5\"}}"));
		// onMessage's work reaches the main thread only once the looper is idled.
		ShadowLooper.idleMainLooper();
		assertTrue(push.isFinishing());
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// The flags must equal exactly these two, with no others set.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, main.getFlags());
		Bundle b = main.getExtras();
		assertEquals("1 2 u 3 4 5", String.join(" ", b.getString("mid"), b.getString("DetailID"), b.getString("url"),
				b.getString("ActivityID"), b.getString("DetailParamID"), b.getString("msgId")));
	}

	@Test
	public void pushClickWithEmptyBodyOpensNothing() {
		PushActivity push = Robolectric.buildActivity(PushActivity.class).create().get();
		// An intent without a body still finishes PushActivity but opens no activity.
		push.onMessage(new Intent());
		ShadowLooper.idleMainLooper();
		assertTrue(push.isFinishing());
		assertNull(nextActivity());
	}

	@Test
	public void meizuPushBroadcastReachesMeizuReceiver() {
		// Meizu messages carry this action with the app's package as category; the package
		// manager's first matching receiver must be MeizuReceiver.
		Intent message = new Intent("com.meizu.flyme.push.intent.MESSAGE").addCategory(app.getPackageName());
		assertEquals(MeizuReceiver.class.getName(), app.getPackageManager().queryBroadcastReceivers(message, 0).get(0).activityInfo.name);
	}

	/** Plays WeChat's part: sends a pay response to the app's entry activity. */
	private WXPayEntryActivity payResult(int errCode) {
		// Serialises a PayResp with the given code into the bundle WeChat's message channel uses,
		// addressed to the app's WXPayEntryActivity.
		PayResp resp = new PayResp();
		resp.errCode = errCode;
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.bundle = new Bundle();
		resp.toBundle(args.bundle);
		args.bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
		args.targetPkgName = app.getPackageName();
		args.targetClassName = app.getPackageName() + ".wxapi.WXPayEntryActivity";
		args.content = "pay";
		// The overridden package name makes the message appear to come from com.tencent.mm.
		MMessageActV2.send(new ContextWrapper(app) {
			@Override
			public String getPackageName() {
				return "com.tencent.mm";
			}
		}, args);
		// send queues an activity start; that intent is used to create the entry activity so it
		// handles the response.
		return Robolectric.buildActivity(WXPayEntryActivity.class, shadowOf(app).getNextStartedActivity()).create().get();
	}

	@Test
	public void payResultShowsItsOutcome() {
		// 0 and -2 are the SDK's OK and user-cancel codes; -1 matches neither, so it gets the
		// failure toast.
		assertTrue(payResult(0).isFinishing());
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		assertTrue(payResult(-2).isFinishing());
		assertEquals("支付取消", ShadowToast.getTextOfLatestToast());
		assertTrue(payResult(-1).isFinishing());
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		// Without a WeChat intent the activity handles nothing, stays open and shows no toast, so
		// the count stays at three.
		assertFalse(Robolectric.buildActivity(WXPayEntryActivity.class).create().get().isFinishing());
		assertEquals(3, ShadowToast.shownToastCount());
	}

	@Test
	public void pendingUpdateIsDownloadedAndInstalled() throws Exception {
		// A 3000-character body; an exact copy on disk proves the whole download was saved.
		String apk = "apk".repeat(1000);
		server.enqueue(new MockResponse().setBody(apk));
		VersionData.setApkName(app, "new.apk");
		VersionData.setApkUrl(app, server.url("/new.apk").toString());
		// Empties FileProvider's static cache so no path strategy left by an earlier test's files
		// is reused.
		ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
		Robolectric.buildService(UpdateAppService.class).create().startCommand(0, 1);
		ShadowNotificationManager notices = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Captured while it is still posted; the test later expects this id to have been
		// cancelled.
		Notification progress = notices.getNotification(123456789);
		// The stored name and URL are cleared as soon as the update starts, so a second start
		// finds nothing pending.
		assertEquals("", VersionData.getApkName(app) + VersionData.getApkUrl(app));
		Intent install = null;
		// Polls up to 100 times at 50 ms (about five seconds), idling the main looper each time so
		// posted progress and completion work can run.
		for (int i = 0; i < 100 && install == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			install = shadowOf(app).getNextStartedActivity();
		}
		assertEquals(apk, Files.readString(new File(UpdateAPP.getUpdateAppPath() + "new.apk").toPath()));
		// Inflates the notification's RemoteViews to read its final title and percent texts.
		View shown = progress.contentView.apply(app, null);
		assertEquals("下载完成 100%", ((TextView) shown.findViewById(R.id.notificationTitle)).getText() + ""
				+ ((TextView) shown.findViewById(R.id.notificationPercent)).getText());
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The apk is offered through the app's FileProvider content URI.
		assertEquals("com.garnotor.runda.fileProvider", install.getData().getAuthority());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertNull(notices.getNotification(123456789));
		// The service stops itself once the install activity has been started.
		assertEquals(UpdateAppService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void noPendingUpdateDownloadsNothing() {
		// With nothing stored, both getters return empty strings and the update makes no request
		// and posts no notification.
		Robolectric.buildService(UpdateAppService.class).create().startCommand(0, 1);
		assertEquals(0, server.getRequestCount());
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
	}
}
