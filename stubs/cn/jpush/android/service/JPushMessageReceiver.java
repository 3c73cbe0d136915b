// Stand-in for the JPush SDK's JPushMessageReceiver (device push service, not served by Maven Central): the
// receiver that hears the results of tag, alias and mobile-number operations. The push service reports a
// result as a broadcast RECEIVE_MESSAGE to the app's package with these extras: "operation" (tag,
// check_tag, alias or mobile_number), "code" (0 for success), "tags" (String[]) and "alias"; this hands
// it to the callback of that operation.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushMessage;

import java.util.Arrays;
import java.util.LinkedHashSet;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String[] tags = intent.getStringArrayExtra("tags");
        JPushMessage message = new JPushMessage(intent.getIntExtra("code", 0),
                tags == null ? null : new LinkedHashSet<>(Arrays.asList(tags)), intent.getStringExtra("alias"));
        String operation = String.valueOf(intent.getStringExtra("operation"));
        switch (operation) {
            case "tag":
                onTagOperatorResult(context, message);
                break;
            case "check_tag":
                onCheckTagOperatorResult(context, message);
                break;
            case "alias":
                onAliasOperatorResult(context, message);
                break;
            case "mobile_number":
                onMobileNumberOperatorResult(context, message);
                break;
            default:
                break;
        }
    }

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
    }
}
