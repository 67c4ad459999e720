/*
 * An Activity subclass that adds no behaviour or members of its own.
 */
package com.garravio.webcore.base;

import android.app.Activity;

public class BaseSplashActivity extends Activity {
}
