/*
 * Adds nothing to WeiXinResultActivity; its onCreate only passes the saved state up to the
 * superclass.
 */
package com.garnotor.runda.wxapi;

import android.os.Bundle;

import com.garravio.webcore.pay.WeiXinResultActivity;

public class WXPayEntryActivity extends WeiXinResultActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
