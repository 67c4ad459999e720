/*
 * Downloads a new APK whose name and URL come from VersionData, shows its progress in a custom
 * notification, and then launches the system installer. update starts the work: it builds the
 * notification, starts a background download thread and clears the stored name and URL. The thread
 * writes the file into the directory from getUpdateAppPath and posts messages to mHandler.
 * mHandler redraws the notification, starts installation or reports failure. In the last two cases
 * it also cancels the notification and stops UpdateAppService. progress is written by the thread
 * and read by the handler.
 */
package com.garravio.webcore.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.garravio.webcore.R;
import com.garravio.webcore.data.VersionData;
import com.garravio.webcore.location.util.LocationConfig;
import com.garravio.webcore.util.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateAPP {
	/** 正在下载新版APP */
	public static final int UPDATE_PROGRESS = 202;
	/** 安装APP */
	public static final int INSTALL_APK = 203;
	/** 下载失败 */
	public static final int DOWNLOAD_FAIL = 204;
	/** 通知管理器 */
	private NotificationManager notificationManager;
	/** 主要的消息通知，被显示出来 */
	private Notification notification;
	/** 要更新app的url */
	private String apkUrl;
	/** app的名字 */
	private String apkName;

	/** 上下文 */
	private Context context;

	/**
	 * Built without a Looper argument, so it binds to the looper of the thread that constructs
	 * UpdateAPP; that thread must have one for the notification and Toast calls made here.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case UPDATE_PROGRESS:
				updateProgress();
				break;

			case INSTALL_APK:
				Common.println("安装");
				installAPK();
				// 启动安装后取消下载进度通知
				notificationManager.cancel(123456789);
				Intent it = new Intent(context, UpdateAppService.class);
				context.stopService(it);
				break;

			case DOWNLOAD_FAIL:
				notificationManager.cancel(123456789);
				Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
				context.stopService(new Intent(context, UpdateAppService.class));
				break;

			default:
				break;
			}
			// Drops queued messages of the same kind; because progress is read when a message is
			// handled, skipped progress updates lose nothing.
			mHandler.removeMessages(msg.what);
		}
	};
	/** 更新app保存的路径 */
	private String path = null;
	/** 下载百分比 */
	private int progress = 0;
	/** 正在下载的开关 */
	private boolean isDownloading = true;

	public UpdateAPP(Context context) {
		super();
		this.context = context;
	}

	/**
	 * 更新最新的apk
	 */
	public void update() {
		apkName = VersionData.getApkName(context);
		apkUrl = VersionData.getApkUrl(context);

		Common.println("update:apkName:" + apkName + ":apkUrl:" + apkUrl);

		// Both values must be non-empty; otherwise nothing is shown or downloaded.
		if((!TextUtils.isEmpty(apkName)) && (!TextUtils.isEmpty(apkUrl))) {
			createNotification();
			download();
			// download has already copied the stored values into the fields, so clearing them here
			// does not affect the running thread; a later update does nothing until new values are
			// saved.
			VersionData.setApkName(context, "");
			VersionData.setApkUrl(context, "");
		}
	}

	/**
	 * 创建更新app的消息通知栏
	 */
	private void createNotification() {
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification(R.drawable.icon, Common.getAppName(context) + "升级", System.currentTimeMillis());
		notification.contentView = new RemoteViews(context.getPackageName(), R.layout.notification_item);
		notification.contentView.setTextViewText(R.id.notificationPercent, progress + "%");
		notification.contentView.setProgressBar(R.id.notificationProgress, 100, progress, false);
		Intent intent = new Intent();
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
		notification.contentIntent = pIntent;
		notificationManager.notify(123456789, notification);
	}

	/**
	 * 更新当前的下载进度.
	 */
	private void updateProgress() {
		if(progress == 100) {
			notification.contentView.setTextViewText(R.id.notificationTitle, "下载完成 ");
		} else {
			notification.contentView.setTextViewText(R.id.notificationTitle, "正在下载");
		}
		notification.contentView.setTextColor(R.id.notificationTitle, Color.BLACK);
		notification.contentView.setTextViewText(R.id.notificationPercent, progress + "%");
		notification.contentView.setProgressBar(R.id.notificationProgress, 100, progress, false);
		notificationManager.notify(123456789, notification);
	}

	/**
	 * 安装APP
	 */
	public void installAPK() {
		// uri is used only below Android N; from N on, the installer must receive a content URI
		// from a FileProvider whose authority is the package name plus ".fileProvider".
		Uri uri = Uri.fromFile(new File(getUpdateAppPath() + apkName));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			Common.println("package = " + context.getApplicationContext().getPackageName());
			Uri contentUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileProvider",
					new File(getUpdateAppPath() + apkName));
			intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
		} else {
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
		}
		context.startActivity(intent);
	}

	/**
	 * 启动下载APP的线程来进行更新版本
	 */
	private void download() {
		Common.println("download");
		apkName = VersionData.getApkName(context);
		apkUrl = VersionData.getApkUrl(context);

		if((!TextUtils.isEmpty(apkName)) && (!TextUtils.isEmpty(apkUrl))) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Shared with the handler thread through the field; installAPK rebuilds the
					// same path from getUpdateAppPath and apkName.
					path = getUpdateAppPath();

					Common.println("path = " + path);

					if(path != null) {
						File file = new File(path);
						Common.println("file.exists() = " + file.exists());

						if(!file.exists()) {
							file.mkdirs();
						}
					}

					String fileName = path + apkName;
					HttpURLConnection conn = null;
					InputStream ins = null;
					FileOutputStream outStream = null;
					try {
						URL url = new URL(apkUrl);
						conn = (HttpURLConnection) url.openConnection();
						conn.connect();

						int length = conn.getContentLength();
						ins = conn.getInputStream();
						File file = new File(path);
						// 判断文件目录是否存在
						Common.println("file.exists() = " + file.exists());
						if(!file.exists()) {
							file.mkdir();
						}

						File apkFile = new File(fileName);
						outStream = new FileOutputStream(apkFile);

						int count = 0;
						byte[] buf = new byte[1024];
						// write to outStream
						Common.println("11111111111111");
						do {
							int numread = ins.read(buf);
							// The count is added before the end check, so the final -1 read lowers
							// it briefly, but progress is then forced to 100. Example: length 2048
							// with two 1024-byte reads gives 50% and then 100%.
							count += numread;
							// 当前进度
							progress = length > 0 ? (int) (((float) count / length) * 100) : 0;
							// 更新进度
							mHandler.sendEmptyMessage(UPDATE_PROGRESS);
							// A read of 0 or -1 is treated as the end of the file, and
							// installation is posted only here.
							if(numread <= 0) {
								isDownloading = false;
								// 下載完成通知安装
								progress = 100;
								mHandler.sendEmptyMessage(INSTALL_APK);
								Common.println("22222222222");
								break;
							}
							outStream.write(buf, 0, numread);
						} while (isDownloading);

						outStream.close();
						ins.close();
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
					} finally {
						try {
							if(outStream != null) outStream.close();
							if(ins != null) ins.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if(conn != null) conn.disconnect();
					}
				}
			}).start();
		}
	}

	/**
	 * Root is the external storage directory plus "/update/"; getUpdateAppPath appends the package
	 * name and another "update/" segment.
	 */
	public static String getExternalStorageRootPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "update/";
	}

	/**
	 * Creates the directory if it is missing and returns it with a trailing slash, so callers can
	 * append the file name directly, for example "<root>/update/<package>/update/" followed by
	 * apkName.
	 */
	public static String getUpdateAppPath() {
		String path = getExternalStorageRootPath() + getPackageName() + "/" + "update/";
		Common.println("path = " + path);
		File dirFile = new File(path);
		Common.println("dirFile.exists() = " + dirFile.exists());
		if(!dirFile.exists()) {
			dirFile.mkdirs();
		}
		return path;
	}

	/**
	 * Reads the package name through the context held by LocationConfig; on NameNotFoundException
	 * it returns an empty string, which leaves an empty segment in the update path.
	 */
	private static String getPackageName() {
		String pkName = "";
		try {
			PackageInfo packageInfo = LocationConfig.getContext().getApplicationContext().getPackageManager().getPackageInfo(LocationConfig.getContext().getPackageName(), 0);
			pkName = packageInfo.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pkName;
	}

}
