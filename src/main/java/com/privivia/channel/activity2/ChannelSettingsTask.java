/*
 * Sends per-channel nickname and settings changes on plain background threads, posting the
 * outcomes back through the inherited handler to the callback. Each public method checks the
 * channel id (parameter -1) on the calling thread. If the id is empty it returns false and reports
 * nothing; otherwise it reports code 1 and returns true once the thread has started. The worker
 * posts code 2 on success or code 3 on failure, and posts nothing when loading is set by the time
 * the response arrives. Parameter -2 holds the nickname or background text, and -3 holds a Boolean
 * silent flag.
 */
package com.privivia.channel.activity2;

import com.privivia.channel.R;
import com.privivia.channel.base.BaseActivity;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.network.http.FileLogger;
import com.privivia.channel.network.http.JsonHttpClient;
import com.privivia.channel.utils.AppUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelSettingsTask extends ChannelPresenter {

    public ChannelSettingsTask(BaseActivity activity) {
        super(activity);
    }

    /**
     * The nickname is read on the calling thread into a final local before the thread starts, and
     * that same value is passed back with code 2 on success.
     */
    public boolean modifyNickname() {
        final String channelId = (String) callback.getParam(-1);
        if (AppUtils.isEmptyString(channelId)) {
            return false;
        }
        final String nickname = (String) callback.getParam(-2);
        callback.onResult(null, 1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> paramsMap = new HashMap<>();
                paramsMap.put("channelId", channelId);
                paramsMap.put("channelNickName", nickname);
                String res = JsonHttpClient.postStringMap(paramsMap, "https://api.app.example/channelUser/nickname/modify");
                // loading is checked only after the request has returned, so the request is always
                // sent but its outcome can still be dropped.
                if (!loading) {
                    boolean notify;
                    try {
                        JSONObject jsonRes = new JSONObject(res);
                        notify = jsonRes.optBoolean("success", false);
                        if (notify) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResult(nickname, 2);
                                }
                            });
                            // Returning here keeps the success path from also posting the failure
                            // code 3.
                            return;
                        }
                        handleServerError(jsonRes, R.string.toast_setting_failure);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        SApplication.showToast(R.string.toast_server_exception);
                        FileLogger.getInstance().logException(e, "服务忙，请稍后再连接https://api.app.example/channelUser/nickname/modify");
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(null, 3);
                        }
                    });
                }
            }
        }).start();
        return true;
    }

    /**
     * Only the channel id is checked here; the silent flag and background text are read later, on
     * the worker thread, in updateSettings.
     */
    public boolean saveSettings() {
        if (AppUtils.isEmptyString((String) callback.getParam(-1))) {
            return false;
        }
        callback.onResult(null, 1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateSettings();
            }
        }).start();
        return true;
    }

    /**
     * Runs on the worker thread, so the callback parameters are read off the main thread. The
     * silent flag maps to privateChatFlag "1" when true and "2" when false. For example, silent
     * true with background "x" sends privateChatFlag=1, channelId and backMsg=x.
     */
    private void updateSettings() {
        // Construct params
        String channelId = (String) callback.getParam(-1);
        boolean silent = (Boolean) callback.getParam(-3);
        String background = (String) callback.getParam(-2);
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("privateChatFlag", silent ? "1" : "2");
        paramsMap.put("channelId", channelId);
        paramsMap.put("backMsg", background);
        // Post request
        String res = JsonHttpClient.postStringMap(paramsMap, "https://api.app.example/channelUser/setting/modify");
        if (!loading) {
            boolean notify;
            try {
                JSONObject jsonRes = new JSONObject(res);
                notify = jsonRes.optBoolean("success", false);
                if (notify) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(null, 2);
                        }
                    });
                    return;
                }
                handleServerError(jsonRes, R.string.toast_setting_failure);
            } catch (JSONException e) {
                e.printStackTrace();
                SApplication.showToast(R.string.toast_server_exception);
                FileLogger.getInstance().logException(e, "服务忙，请稍后再连接https://api.app.example/channelUser/setting/modify");
            }
            // Reached after either a server failure or a parse error, so both report code 3 on the
            // handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(null, 3);
                }
            });
        }
    }
}
