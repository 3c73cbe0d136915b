/*
 * Turns the SDK's payment response into app broadcasts: a success action for code 0, and a cancel
 * action otherwise. A toast is added for -1 and -2, and any other code gets none. Other response
 * types are only logged. The activity finishes after every response.
 */
package com.privivia.channel.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.BaseActivity;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.utils.LogUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付成功与否的界面
 * */
public class WXPayEntryActivity extends BaseActivity implements
		IWXAPIEventHandler {

	/**
	 * Created in onCreate, which always runs before onNewIntent can use it.
	 */
	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);

		api = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID");
		api.handleIntent(getIntent(), this);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so later getIntent calls return it rather than the launching one.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		LogUtils.logInfo("errcode:" + resp.errCode + ", msg:" + resp.errStr);
		// 5: payment response
		if (resp.getType() == 5) {
			switch (resp.errCode) {
			case 0:
				sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_WEIXIN_PAY_SUCCESS"));
				break;
			case -1:
				sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_WEIXIN_PAY_CANCEL"));
				SApplication.showToast(R.string.toast_pay_failure);
				break;
			case -2:
				sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_WEIXIN_PAY_CANCEL"));
				SApplication.showToast(R.string.toast_pay_cancel);
				break;
			// Unknown codes still send the cancel action, so listeners always receive one of the
			// two outcomes.
			default:
				sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_WEIXIN_PAY_CANCEL"));
				break;
			}
		}
		finish();
	}

	/**
	 * The base-class hooks are unused here: getParam returns null, onResult ignores input and
	 * getController returns null.
	 */
	@Override
	public Object getParam(int flag) {
		return null;
	}

	@Override
	public void onResult(Object result, int flag) {
	}

	@Override
	protected ChannelPresenter getController() {
		return null;
	}
}
