/*
 * Receives JPush results for tag, alias, tag-check and mobile-number operations. Tag and alias
 * results are written to the info log with their error code, while tag-check and mobile-number
 * results are passed to the shared TagAliasHandler instance. Each callback calls the base class
 * method after its own handling.
 */
package com.privivia.channel.jpush;

import android.content.Context;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.privivia.channel.utils.LogUtils;

public class MyJPushMessageReceiver extends JPushMessageReceiver {
	
	@Override
	public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
            int errorCode = jPushMessage.getErrorCode();
            if (errorCode != 0) {
            }
            // The code and the tag set are logged whatever the code's value, so successes and
            // failures produce the same kind of log line.
            LogUtils.logInfo("JPush:Code："+errorCode+"tags；"+jPushMessage.getTags().toString());
            super.onTagOperatorResult(context, jPushMessage);
	}
	
	@Override
    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        //检查tag的调用结果
        TagAliasHandler.getInstance().handleCheckTagResult(context, jPushMessage);
        // The handler runs before the base callback, so its handling of the check result comes
        // first.
        super.onCheckTagOperatorResult(context, jPushMessage);
    }
	
	@Override
	public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
            int errorCode = jPushMessage.getErrorCode();
            if (errorCode != 0) {
            }
            // As with tags, every alias result is logged, and the alias text follows the code
            // directly.
            LogUtils.logInfo("JPush:Code："+errorCode+"Alias；"+jPushMessage.getAlias());
            super.onAliasOperatorResult(context, jPushMessage);
	}
	
	//设置手机号码的调用结果
    @Override
    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
        //设置手机号码的回调处理
    	TagAliasHandler.getInstance().handleMobileNumberResult(context, jPushMessage);
        super.onMobileNumberOperatorResult(context, jPushMessage);
    }
	
}
