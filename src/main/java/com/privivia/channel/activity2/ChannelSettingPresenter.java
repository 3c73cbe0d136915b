/*
 * Loads and saves a channel's settings through two HTTP endpoints and reports each outcome through
 * the inherited callback with integer result codes. The constructor starts a background load. Its
 * parsed bean is delivered on the main thread with code 2, or code 3 when nothing was parsed.
 * Saving the private-chat switch runs on a plain thread, signals code 1 before starting, then
 * posts code 101 on success or 102 on failure through the inherited handler. The inherited
 * destroyed flag and the task's own cancelled flag suppress results that arrive after destroy or a
 * reload.
 */
package com.privivia.channel.activity2;

import android.app.Activity;
import android.os.AsyncTask;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.ChannelSettingBean;
import com.privivia.channel.network.http.FileLogger;
import com.privivia.channel.network.http.JsonHttpClient;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.view.SwitchView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelSettingPresenter extends ChannelPresenter {
	
	/**
	 * Holds the latest load task only; replacing it first marks the previous task cancelled, so
	 * that task's result is dropped.
	 */
	private ChannelSettingLoadTask settingTask;

	public ChannelSettingPresenter(Activity context) {
		super(context);
		loadSettings();
	}
	
	@Override
	public void destroy() {
		super.destroy();
		
		if (settingTask != null) {
			// This only sets a flag; an HTTP request already under way still runs to completion.
			settingTask.cancelTask();
		}
	}
	
	public void loadSettings() {
		if (settingTask != null) {
			settingTask.cancelTask();
		}
		settingTask = new ChannelSettingLoadTask();
		settingTask.execute();
	}
	
	public boolean setPrivateChat( final SwitchView switchView) {
		// Param -1 holds the channel id; without it no request is made, and false tells the caller
		// nothing was started.
		String channelId = (String) callback.getParam(-1);
		if (AppUtils.isEmptyString(channelId)) {
			return false;
		}
		callback.onResult(null, 1);
		new Thread(new Runnable() {
			@Override
			public void run() {
				saveSettings(switchView);
			}
		}).start();
		return true;
	}
	
	private void saveSettings( final SwitchView switchView) {
		
		final String channelId = (String) callback.getParam(-1);
		String backMsg = (String) callback.getParam(-2);
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		// The switch state is sent as "1" when checked and "2" when unchecked.
		paramsMap.put("privateChatFlag", switchView.isChecked()? "1" : "2");
		paramsMap.put("channelId", channelId);
		paramsMap.put("backMsg", backMsg);
		String jsonStr = JsonHttpClient.postStringMap(paramsMap, "https://api.server.example/channelUser/setting/modify");
		// Once the presenter is destroyed, the response is ignored and no toast or callback is
		// issued.
		if (!destroyed) {
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				boolean success = jsonObj.optBoolean("success", false);
				if (success) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onResult(switchView, 101);
						}
					});
					// Returning here skips the failure post below, so a successful save posts only
					// code 101.
					return;
				}else{
					handleServerError(jsonObj, R.string.toast_setting_failure);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				SApplication.showToast((Object) R.string.toast_server_exception);
				FileLogger.getInstance().logException(e, "服务忙，请稍后再连接https://api.server.example/channelUser/setting/modify");
			}
			// Both an unsuccessful reply and an unparseable one end here with code 102.
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onResult(switchView, 102);
				}
			});
		}
	}
	
	class ChannelSettingLoadTask extends AsyncTask<Void, Void, ChannelSettingBean> {

		/**
		 * Written by cancelTask and read by both the background fetch and the main-thread
		 * delivery.
		 */
		private boolean cancelled;

		@Override
		protected ChannelSettingBean doInBackground(Void... params) {
			return fetchSettings(params);
		}

		@Override
		protected void onPostExecute(ChannelSettingBean result) {
			deliverSettings(result);
		}

		protected ChannelSettingBean fetchSettings(Void... params) {
			ChannelSettingBean settingBean = null;
			String channelId = (String) callback.getParam(-1);
			HashMap<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("channelId", channelId);
			String jsonStr = JsonHttpClient.postStringMap(paramsMap, "https://api.server.example/channel/setting");
			try {
				// A task cancelled before the response arrives skips parsing and returns null
				// without showing any toast.
				if (!cancelled) {
					JSONObject jsonObj = new JSONObject(jsonStr);
					boolean success = jsonObj.optBoolean("success", false);
					if (success) {
						JSONObject dataObj = jsonObj.optJSONObject("data");
						settingBean = new ChannelSettingBean();
						settingBean.setBackMsg(dataObj.optString("backMsg"));
						settingBean.setChannelNickName(dataObj.optString("channelNickName"));
						// A missing key reads as 0, so each flag below becomes true only when the
						// server sends exactly 1.
						settingBean.setMaxPersionNum(dataObj.optInt("maxPersionNum"));
						settingBean.setPrivateChatFlag(dataObj.optInt("privateChatFlag") == 1);
						settingBean.setVisibility(dataObj.optInt("visibility") == 1);
						JSONArray arr = dataObj.optJSONArray("managerList");
						// An absent or empty managerList leaves the bean's list unset rather than
						// setting an empty list.
						if (arr != null && arr.length() > 0) {
							List<String> admins = new ArrayList<String>();
							for(int i=0;i<arr.length();i++){
								admins.add(arr.optString(i));
							}
							settingBean.setManagerList(admins);
						}
					} else {
						handleServerError(jsonObj, R.string.toast_get_list_failure);
						settingBean = null;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				SApplication.showToast((Object) R.string.toast_server_exception);
				FileLogger.getInstance().logException(e, "服务忙，请稍后再连接https://api.server.example/channel/setting");
			}
			return settingBean;
		}

		protected void deliverSettings(ChannelSettingBean settingBean) {

			// This check runs on the main thread, so a task cancelled or a presenter destroyed
			// while the request was in flight delivers nothing.
			if (destroyed || cancelled) {
				return;
			}
			
			if (settingBean != null) {
				callback.onResult(settingBean, 2);
			} else {
				callback.onResult(null, 3);
			}
		}
		
		private void cancelTask() {
			cancelled = true;
		}
	}
	
}
