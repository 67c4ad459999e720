/*
 * Shows a full-screen WebView that loads the intent's "url" extra, falling back to the start_page
 * string resource when that extra is null or empty.
 */
package com.garravio.webcore;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		String url = getIntent().getStringExtra("url");
		webView.loadUrl(TextUtils.isEmpty(url) ? getString(R.string.start_page) : url);
	}
}
