/*
 * Turns JPush operation results into log lines. Each handler reads the message's error code and
 * logs a success at info level, adding the returned tags for the tag check. Any nonzero code is
 * logged at error level. One lazily created instance is shared, and the handlers keep no state and
 * never read their Context argument.
 */
package com.privivia.channel.jpush;

import android.content.Context;

import cn.jpush.android.api.JPushMessage;

import com.privivia.channel.utils.LogUtils;

/**
 * Handles the results of the JPush tag check and mobile-number operations that
 * MyJPushMessageReceiver passes on: an error code of 0 means success, anything else is logged as
 * a failure.
 */
public class TagAliasHandler {

	private static TagAliasHandler instance;

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized TagAliasHandler getInstance() {
		if (instance == null) {
			instance = new TagAliasHandler();
		}
		return instance;
	}

	private TagAliasHandler() {
	}

	public void handleCheckTagResult(Context context, JPushMessage jPushMessage) {
		int errorCode = jPushMessage.getErrorCode();
		// Only 0 counts as success, so any other code, including a negative one, takes the failure
		// branch.
		if (errorCode == 0) {
			LogUtils.logInfo("JPush:check tags success；" + jPushMessage.getTags());
		} else {
			LogUtils.logError("JPush:check tags failed, Code：" + errorCode);
		}
	}

	public void handleMobileNumberResult(Context context, JPushMessage jPushMessage) {
		int errorCode = jPushMessage.getErrorCode();
		if (errorCode == 0) {
			LogUtils.logInfo("JPush:set mobile number success");
		} else {
			LogUtils.logError("JPush:set mobile number failed, Code：" + errorCode);
		}
	}
}
