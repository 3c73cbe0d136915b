/*
 * Receives WeChat callback intents. handleIntent routes each one to onReq or onResp, which log the
 * event; onResp also logs the share outcome and closes the activity.
 */
package com.umeng.soexample.wxapi;

import android.os.Bundle;

import com.privivia.channel.base.SApplication;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

	private IWXAPI mApi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SApplication.log((Object) "sdds");
		mApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true); // 注册申请的那个APP_ID
		mApi.handleIntent(getIntent(), this);

	}

	@Override
	public void onReq(BaseReq req) {

		SApplication.log((Object) "onReq");
	}

	@Override
	public void onResp(BaseResp resp) {

		SApplication.log((Object) "onResp111");
		// Only denied and OK codes get a message; any other code is just followed by finish().
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			SApplication.log((Object) "分享失败");
			break;
		case BaseResp.ErrCode.ERR_OK:
			SApplication.log((Object) "分享成功");
			break;
		}
		finish();
	}

}
