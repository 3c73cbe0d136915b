// Stand-in for Umeng share's WXCallbackActivity (not served by Maven Central): the screen WeChat calls back
// into; it closes once WeChat has answered.
package com.umeng.socialize.weixin.view;

import android.app.Activity;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXCallbackActivity extends Activity implements IWXAPIEventHandler {

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Umeng's version passes the answer on to its share handler before it closes; this stub
        // drops the answer.
        finish();
    }
}
