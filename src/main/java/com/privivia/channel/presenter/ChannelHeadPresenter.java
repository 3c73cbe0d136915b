/*
 * Each public method reports 1 at once, then posts its request on a new thread through request. It
 * sends the outcome back through handler and drops it when the presenter has been destroyed.
 * request unwraps the server's success envelope, so callers only test for null. Nothing orders the
 * three calls against each other, so a selection can finish before a list load that started
 * earlier.
 */
package com.privivia.channel.presenter;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.BaseFragment;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.HeadBean;
import com.privivia.channel.network.http.JsonHttpClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The head (avatar) the user shows in "channel together". showChannelHead reports 1, then the
 * current head url with -1 ("" when none is chosen yet) or -2 on failure; loadHeads reports 1, then the offered
 * heads with 101 or 3; selectHead reports 1, then 102 or 3. getParam(-2) is the type and
 * getParam(-3) the id sent along with a selection.
 */
public class ChannelHeadPresenter extends ChannelPresenter {

    public ChannelHeadPresenter(Context context) {
        super(context);
    }

    public ChannelHeadPresenter(BaseFragment fragment) {
        super(fragment);
    }

    public void showChannelHead() {
        callback.onResult(null, 1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject data = request("https://api.channel-app.example/together/queryHead", new HashMap<String, String>());
                // Only null marks a failure here, since optString never returns null.
                final String headUrl = data == null ? null : data.optString("headUrl");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This check runs on the handler's thread, so a presenter destroyed while
                        // the request was running never calls callback.
                        if (!destroyed) {
                            callback.onResult(headUrl, headUrl == null ? -2 : -1);
                        }
                    }
                });
            }
        }).start();
    }

    public void loadHeads() {
        callback.onResult(null, 1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject data = request("https://api.channel-app.example/together/headList", new HashMap<String, String>());
                ArrayList<HeadBean> heads = null;
                // Good data that has no "list" array is reported like a failure, with 3.
                if (data != null && data.optJSONArray("list") != null) {
                    heads = new Gson().fromJson(data.optJSONArray("list").toString(), new TypeToken<ArrayList<HeadBean>>() {
                    }.getType());
                }
                final ArrayList<HeadBean> result = heads;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!destroyed) {
                            callback.onResult(result, result == null ? 3 : 101);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * A view without a loaded head passes null, which selects nothing.
     */
    public void selectHead(final HeadBean head) {
        if (head == null) {
            return;
        }
        callback.onResult(null, 1);
        // The params are built here on the calling thread, so getParam is read before the thread
        // starts and later changes on the screen don't reach this request.
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("headUrl", head.getHeadUrl());
        params.put("type", String.valueOf(callback.getParam(-2)));
        Object id = callback.getParam(-3);
        // The id is sent only when the screen gives one.
        if (id != null) {
            params.put("id", id.toString());
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject data = request("https://api.channel-app.example/together/selectHead", params);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!destroyed) {
                            // The chosen head itself is passed back, so the screen can show it
                            // without loading it again.
                            callback.onResult(head, data == null ? 3 : 102);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The envelope's data (an empty object when it has none), or null after a failure, which is
     * shown as a toast.
     */
    private JSONObject request(String url, HashMap<String, String> params) {
        // This runs on the worker thread and blocks it until the response string returns.
        String response = JsonHttpClient.postStringMap(params, url);
        try {
            JSONObject json = new JSONObject(response);
            // A missing "success" counts as false, so an envelope without it goes to
            // handleServerError.
            if (json.optBoolean("success", false)) {
                JSONObject data = json.optJSONObject("data");
                // The empty object keeps a success apart from the null that means failure.
                return data == null ? new JSONObject() : data;
            }
            handleServerError(json, R.string.toast_server_exception);
        } catch (JSONException e) {
            e.printStackTrace();
            SApplication.showToast(R.string.toast_server_exception);
        }
        return null;
    }
}
