/*
 * Receives callbacks from the SDK: onCreate and onNewIntent pass the incoming intent to
 * handleIntent, which calls onReq or onResp. For an auto account, onResp uses isFlagSet to turn
 * the error code into either a login broadcast or a share toast. In every other case only a
 * SendAuth.Resp is passed on, to handleAuthResult, which sends the login broadcast. Every response
 * path finishes the activity.
 */
package com.privivia.channel.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.BaseActivity;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.AccountBean;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Delivers the launching intent to the SDK, which calls back into onReq or onResp on this
		// object.
		SApplication.wxApi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Handles a new delivery when this activity is reused instead of recreated.
		SApplication.wxApi.handleIntent(intent, this);
	}

	/**
	 * Not used as a screen: getController, getParam and onResult provide nothing.
	 */
	@Override
	protected ChannelPresenter getController() {
		return null;
	}

	@Override
	public Object getParam(int flag) {
		return null;
	}

	@Override
	public void onResult(Object result, int flag) {
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {

		// With no account or a non-auto account only a login result is handled; any other
		// response just closes this activity.
		AccountBean account = SApplication.getInstance().getAccount();
		if (account != null) {
			if (account.isAuto()) {
				// Error codes other than these three skip the switch, and the activity still
				// finishes below.
				switch (resp.errCode) {
				case BaseResp.ErrCode.ERR_OK:
					// isFlagSet selects between a login reply and a share reply, since both arrive
					// through this same callback.
					if (SApplication.getInstance().isFlagSet()) {
						// The auth code goes in the "code" extra, restricted to this app's
						// package; cancel and denial send the same action without a code.
						sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_WEIXIN_LOGIN")
								.setPackage(getPackageName())
								.putExtra(
										"code",
										((SendAuth.Resp) resp).code));
					} else {
						SApplication.showToast("分享成功");
						SApplication.getInstance().sendBroadcast(
								new Intent("https://api.service.example/app/page/down/downApp.html"));
					}
					break;
				case BaseResp.ErrCode.ERR_USER_CANCEL:
					if (SApplication.getInstance().isFlagSet()) {
						sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_WEIXIN_LOGIN"));
					} else {
						SApplication.showToast("分享取消");
					}
					break;
				case BaseResp.ErrCode.ERR_AUTH_DENIED:
					if (SApplication.getInstance().isFlagSet()) {
						sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_WEIXIN_LOGIN"));
					} else {
						SApplication.showToast("分享失败");
					}
					break;
				}
				finish();
				return;
			}
		}

		// Only a login reply carries a code; any other reply just closes this activity.
		if (resp instanceof SendAuth.Resp) {
			handleAuthResult(resp.errCode, ((SendAuth.Resp) resp).code);
		} else {
			finish();
		}
	}

	/**
	 * 处理授权结果
	 */
	private void handleAuthResult(int result, String code) {
		// On success the code is sent as an ordered broadcast, so receivers get it one at a time
		// in priority order.
		switch (result) {
		case BaseResp.ErrCode.ERR_OK:
			sendOrderedBroadcast(new Intent("com.privivia.channel.constant.ACTION_WEIXIN_LOGIN")
					.setPackage(getPackageName())
					.putExtra("code", code), null);
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_WEIXIN_LOGIN"));
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_WEIXIN_LOGIN"));
			break;
		}
		finish();
	}
}
