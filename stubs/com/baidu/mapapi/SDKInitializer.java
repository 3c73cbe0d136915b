// Stand-in for the Baidu map SDK's SDKInitializer (device/host SDK, not served by Maven Central): there is
// no map engine or key check to start; it only keeps the application context for BMapManager.getContext().
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    public static final String SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_ERROR = "permission check error";
    public static final String SDK_BROADTCAST_ACTION_STRING_NETWORK_ERROR = "network error";

    public static void initialize(Context context) {
        BMapManager.context = context.getApplicationContext();
    }
}
