// Stand-in for the JPush SDK's JPushInterface (device push service, not served by Maven Central): there is
// no push service to register with, so these calls do nothing and no push arrives.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

    public static void init(Context context) {
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void resumePush(Context context) {
    }

    public static void setAlias(Context context, int sequence, String alias) {
    }
}
