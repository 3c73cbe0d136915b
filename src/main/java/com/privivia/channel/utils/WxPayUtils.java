/*
 * Starts WeChat payments through the WeChat open SDK: one call checks that the WeChat app is
 * installed and new enough to pay, and another fills a PayReq from the given order fields and
 * sends it.
 */
package com.privivia.channel.utils;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WxPayUtils {

	public static final String appId = "YOUR_WX_APP_ID";
	
	public static boolean isWeixinAvailable(){
		IWXAPI mWeixinAPI = WXAPIFactory.createWXAPI(SApplication.getInstance(), null);
		// Requires both the installed app and a supported API level of at least
		// PAY_SUPPORTED_SDK_INT; on failure a toast is shown before false is returned.
		boolean result = mWeixinAPI.isWXAppInstalled() && mWeixinAPI.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
		if(!result)SApplication.showToast(R.string.toast_weixin_error);
		return result;
	}
	
	/**
	 * @param partnerid 商家
	 * @param noncestr 随机串，防重发
	 * @param timestamp 时间戳，防重发
	 * @param prepayid 预支付订单
	 * @param sign 签名
	 * @param packageValue 商家根据文档填写的数据和签名 
	 */
	public static void pay(String partnerid,String noncestr,String timestamp,String prepayid,String sign,String packageValue){
		// Without a network connection nothing is sent, and a toast is shown instead.
		if(AppUtils.isNetworkConnected()){
			IWXAPI mWeixinAPI = WXAPIFactory.createWXAPI(SApplication.getInstance(), null);
			PayReq request = new PayReq();
			request.appId = appId;
			request.partnerId = partnerid;
			request.prepayId= prepayid;
			request.packageValue = packageValue;
			request.nonceStr= noncestr;
			request.timeStamp= timestamp;
			request.sign= sign;
			// The app id is registered on this API object just before sendReq hands the request to
			// the WeChat app.
			mWeixinAPI.registerApp(appId);
			mWeixinAPI.sendReq(request);
		}else{
			SApplication.showToast(R.string.toast_network_exception);
		}
	}
	
}
