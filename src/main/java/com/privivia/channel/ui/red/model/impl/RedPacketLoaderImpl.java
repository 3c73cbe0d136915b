/*
 * Posts rpId, pageNum and pageSize to a url on a new thread and reports the parsed reply to the
 * callback. The callback runs on that background thread, so a receiver must move work to the main
 * thread itself, as RedDetailPresenter does with its Handler.
 */
package com.privivia.channel.ui.red.model.impl;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.network.http.FileLogger;
import com.privivia.channel.network.http.JsonHttpClient;
import com.privivia.channel.ui.red.model.RedPacketCallback;
import com.privivia.channel.ui.red.model.RedPacketLoader;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RedPacketLoaderImpl implements RedPacketLoader {
	private RedPacketCallback callback;
	public RedPacketLoaderImpl(final RedPacketCallback callback){
		this.callback = callback;
	}
	
	@Override
	public void requestRecords(final String url,final String rpId,final String pageNum,final String pageSize) {
		new Thread() {
			@Override
			public void run() {
				final HashMap<String, String> params = new HashMap<String, String>();
				params.put("rpId", rpId);
				params.put("pageNum", pageNum);
				params.put("pageSize", pageSize);
				final String response = JsonHttpClient.postStringMap(params, url);
				JSONObject json = null;
				try {
					json = new JSONObject(response);
					// A reply with success false, or with no success key at all, goes to onFailure
					// with the whole JSON.
					if (json.optBoolean("success", false)) {
						callback.onSuccess(url, json.getJSONObject("data"));
					} else {
						callback.onFailure(url, json);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					// json is still null here when the reply itself was not JSON, but holds the
					// reply when only the data block was missing.
					callback.onFailure(url, json);
					SApplication.showToast(R.string.toast_server_exception);
					FileLogger.getInstance().logException(e, "服务忙，请稍后再连接" + url);
				}
			};
		}.start();
	}
}
