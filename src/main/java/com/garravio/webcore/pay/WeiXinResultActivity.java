/*
 * Receives WeChat's callback intent, lets the SDK parse it with the wx_app_id resource, and for a
 * pay response shows a result toast and finishes. Requests and other response types are ignored,
 * which leaves the activity open.
 */
package com.garravio.webcore.pay;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.garravio.webcore.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeiXinResultActivity extends Activity implements IWXAPIEventHandler {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXAPIFactory.createWXAPI(this, getString(R.string.wx_app_id)).handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			// Only ERR_OK and ERR_USER_CANCEL get their own text; every other errCode shows the
			// failure message.
			int text = resp.errCode == BaseResp.ErrCode.ERR_OK ? R.string.pay_success
					: resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? R.string.pay_cancel : R.string.pay_fail;
			Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
			finish();
		}
	}
}
