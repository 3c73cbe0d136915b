package com.privivia.channel.activity2;

import android.os.AsyncTask;

import com.privivia.channel.R;
import com.privivia.channel.base.BaseActivity;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.network.http.JsonHttpClient;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.view.SwitchView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ShieldPresenter extends ChannelPresenter {

	private LoadShieldSettingsTask shieldTask;

	public ShieldPresenter(BaseActivity callback) {
		super(callback);
		loadShieldSettings();
	}

	@Override
	public void destroy() {
		super.destroy();
		// Cancelling only flags this task, so a request already in flight still
		// completes.
		if (shieldTask != null) 
			shieldTask.cancel();
	}

	/**
	 * 异步获取屏蔽设置的信息
	 */
	public void loadShieldSettings() {
		// Any previous task is flagged before starting a new one; the flag belongs to that task,
		// so later loads and saves still deliver their results.
		if (shieldTask != null)
			shieldTask.cancel();
		
		shieldTask = new LoadShieldSettingsTask();
		shieldTask.execute();
	}
	
	/**
	 * 提交设置
	 * @param switchView
	 * @param url
	 * @return
	 */
	public boolean saveSwitchSetting(final SwitchView switchView, final String url) {
		// -1：用户ID
		String userId = (String) callback.getParam(-1);
		// An empty user id returns false without posting code 1.
		if (AppUtils.isEmptyString(userId)) return false;
		
		callback.onResult(null, 1);
		new Thread(new Runnable() {
			@Override
            public void run() {
	            postSwitchSetting(switchView, url);
            }
		}).start();
		
		return true;
	}
	
	/**
	 * 把用户设置提交给网络，url表示不同的条目
	 * @param switchView
	 * @param url
	 */
	private void postSwitchSetting(final SwitchView switchView, final String url) {
		String userId = (String) callback.getParam(-1);
		HashMap<String, String> params = new HashMap<String, String>();
		// The server encodes a checked switch as 1 and an unchecked one as 2.
		params.put("value", switchView.isChecked() ? "1" : "2");
		params.put("userId", userId);
		String result = JsonHttpClient.postStringMap(params, url);
		// If the presenter was destroyed, the saved setting still reaches the server, but no 101 or 102
		// is sent back and the switch gets no result.
		if (destroyed) return;
		
		try {
			JSONObject json = new JSONObject(result);
			boolean success = json.optBoolean("success", false);
			if (success) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onResult(switchView, 101);
					}
				});
				return;
			}
			
			handleServerError(json, R.string.toast_setting_failure);
			
		} catch (JSONException e) {
			e.printStackTrace();
			SApplication.showToast(R.string.toast_server_exception);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(switchView, 102);
			}
		});
	}
	
	/**
	 * 异步形式获取屏蔽设置的信息
	 * 
	 */
	class LoadShieldSettingsTask extends AsyncTask<Void, Void, HashMap<String, Integer>> {

		private volatile boolean cancelled;

		@Override
		protected HashMap<String, Integer> doInBackground(Void... params) {
			String userId = (String) callback.getParam(-1);
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("userId", userId);
			String result = JsonHttpClient.postStringMap(map,  "https://api.service.example/user/shield");
			if (cancelled) return null;
			
			HashMap<String, Integer> setting = new HashMap<String, Integer>();
			try {
				JSONObject resultJson = new JSONObject(result);
				boolean success = resultJson.optBoolean("success", false);
				if (success) {
					JSONObject json = resultJson.optJSONObject("data");
						// If success is true but "data" is missing, this throws
						// NullPointerException, which the JSONException catch does not handle.
						setting.put("myStatusView", json.optInt("myStatusView"));
						setting.put("myDynamicView", json.optInt("myDynamicView"));
						setting.put("targetPrivateChat", json.optInt("targetPrivateChat"));
						setting.put("targetDynamicView", json.optInt("targetDynamicView"));
				} else {
					handleServerError(resultJson, R.string.toast_get_list_failure);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				SApplication.showToast(R.string.toast_server_exception);
			}
			
			// A failed request returns an empty map, so deliverShieldSettings sends code 2, not 3.
			return setting;
		}

		@Override
		protected void onPostExecute(HashMap<String, Integer> result) {
			deliverShieldSettings(result);
		}
		
		/**
		 * 把获取到的屏蔽设置到图形展示出来
		 * @param result 获取到的屏蔽设置
		 */
		protected void deliverShieldSettings(HashMap<String, Integer> result) {
			// Results are dropped once the presenter is destroyed or this task was cancelled.
			if (destroyed || cancelled) return;
			
			if (result != null) {
			    callback.onResult(result, 2);
			} else
				callback.onResult(null, 3);
		}
		
		/**
		 * 取消请求
		 */
		private void cancel() {
			cancelled = true;
		}
	}
}
