/*
 * Handles a tapped push notification that arrives through the Umeng click activity. onMessage
 * reads the notification's JSON body, getBundle turns selected fields of its "extra" object into a
 * Bundle, and Common.startMainActivity receives that Bundle before this screen closes.
 */
package com.garravio.webcore.umengpush;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garravio.webcore.R;
import com.garravio.webcore.util.Common;
import com.umeng.message.UmengNotifyClickActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PushActivity extends UmengNotifyClickActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_activity);
	}

	@Override
	public void onMessage(Intent intent) {
		super.onMessage(intent);
		String body = intent.getStringExtra("body");
		Common.println("body == " + body);
		// An empty or missing body closes the screen without launching anything.
		if (TextUtils.isEmpty(body)) {
			finish();
		} else {
			try {
				Bundle bundle = getBundle(body);
				Common.startMainActivity(this, bundle);
				finish();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies only non-empty values, because optString returns an empty string for absent keys;
	 * "redirect" is stored as "url" and "msgid" as "msgId". For example,
	 * {"extra":{"redirect":"x"}} yields a Bundle holding only url=x, and a body with no extra
	 * object yields an empty Bundle.
	 */
	private Bundle getBundle(String body) throws JSONException {
		JSONObject jsonObj = new JSONObject(body);
		JSONObject extraJsonObj = jsonObj.optJSONObject("extra");
		Common.println("extra: " + extraJsonObj);
		Bundle bundle = new Bundle();
		if (extraJsonObj != null) {
			String mid = extraJsonObj.optString("mid");
			String detailId = extraJsonObj.optString("DetailID");
			String redirect = extraJsonObj.optString("redirect");
			String activityId = extraJsonObj.optString("ActivityID");
			String detailParamId = extraJsonObj.optString("DetailParamID");
			String msgId = extraJsonObj.optString("msgid");
			if (!TextUtils.isEmpty(mid)) {
				bundle.putString("mid", mid);
			}
			if (!TextUtils.isEmpty(detailId)) {
				bundle.putString("DetailID", detailId);
			}
			if (!TextUtils.isEmpty(redirect)) {
				bundle.putString("url", redirect);
			}
			if (!TextUtils.isEmpty(activityId)) {
				bundle.putString("ActivityID", activityId);
			}
			if (!TextUtils.isEmpty(detailParamId)) {
				bundle.putString("DetailParamID", detailParamId);
			}
			if (!TextUtils.isEmpty(msgId)) {
				bundle.putString("msgId", msgId);
			}
		}
		return bundle;
	}
}
