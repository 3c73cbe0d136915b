/*
 * Runs two background requests for a presenter's callback: adding a friend by resolving a user id,
 * and joining a channel. Both read their endpoint from callback.getParam(-1), report through
 * callback.onResult with a numeric code, and drop the result once destroyed is set. Joining is a
 * chain: fetch channel info, stop if already joined or out of range, join the chat room, then
 * register with the app server and store the channel locally. Only the join task is kept in a
 * field, so destroy can cancel it, while the friend task relies on the destroyed check alone.
 */
package com.privivia.channel.activity2;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.privivia.channel.R;
import com.privivia.channel.base.BaseFragment;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.ChannelBean;
import com.privivia.channel.network.http.JsonHttpClient;
import com.privivia.channel.network.http.FileLogger;
import com.privivia.channel.openfire.ChatMessageSender;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.LogUtils;
import com.google.gson.Gson;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelJoiner extends ChannelPresenter {
	/**
	 * Holds the latest join task so destroy can cancel it; calling joinChannel again replaces the
	 * reference without cancelling the earlier task.
	 */
	private JoinChannelTask joinTask;

	public ChannelJoiner(Context context) {
		super(context);
	}

	public ChannelJoiner(BaseFragment fragment) {
		super(fragment);
	}

	@Override
	public void destroy() {
		super.destroy();
		if (joinTask != null) {
			// cancel(true) may interrupt the background thread, and a cancelled AsyncTask skips
			// onPostExecute, so no result reaches the callback.
			joinTask.cancel(true);
		}
	}

	public void addFriend() {
		AddFriendTask task = new AddFriendTask();
		task.execute();
	}

	public void joinChannel() {
		joinTask = new JoinChannelTask();
		joinTask.execute();
	}

	class AddFriendTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			return requestUserId(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handleResult(result);
		}

		protected String requestUserId(Void... params) {
			// The endpoint comes from the callback and the request body is an empty map.
			String url = (String) callback.getParam(-1);
			HashMap<String, String> param = new HashMap<>();
			String jsonResult = JsonHttpClient.postStringMap(param, url);
			try {
				JSONObject jObject = new JSONObject(jsonResult);
				if (jObject.optBoolean("success", false)) {
					JSONObject data = jObject.optJSONObject("data");
					// If success is true but "data" is missing, no userId is returned.
					if (data != null) {
						return data.optString("userId");
					}
				} else {
					// A false success flag passes the add-friend failure text to
					// handleServerError, and the method then returns null.
					handleServerError(jObject, R.string.toast_add_friend_failure);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				SApplication.showToast(R.string.toast_server_exception);
				FileLogger.getInstance().logException(e, "服务忙，请稍后再连接" + (String) callback.getParam(-1));
			}

			return null;
		}

		protected void handleResult(String userId) {

			// Code -4 carries a non-empty user id; a null or empty id, a server error and a parse
			// failure all become code 3.
			if (!destroyed) {
				if (!AppUtils.isEmptyString(userId)) {
					callback.onResult(userId, -4);
				}else {
					callback.onResult(null, 3);
				}
			}
		}

	}

	class JoinChannelTask extends AsyncTask<Void, Void, Boolean> {
		// 1：已加入，2：不在有效范围内
		private int joinStatus = -1;
		/**
		 * Set by parseChannel on each successful response, and handed to the callback with codes
		 * 101, 102 and 2.
		 */
		private ChannelBean channel = null;
		private ChannelBean joinedChannel = null;

		public void parseChannel(JSONObject data) {
			// A fresh bean is made even when channelInfo is absent, so channel is non-null after
			// this call but its fields stay unset in that case.
			channel = new ChannelBean();
			if (data != null) {
				channel.setDesc(data.optString("channelDesc"));
				channel.setId(data.optString("channelId"));
				// Missing coordinates and distance default to 0 and go straight into the proximity
				// check later.
				channel.setLocaltionLat(data.optDouble("localtionLat", 0));
				channel.setLocationLon(data.optDouble("locationLon", 0));
				channel.setName(data.optString("channelName"));
				channel.setValidDistance(data.optDouble("validDistance", 0));
				channel.setPersonnum(data.optInt("personNum"));
				channel.setChannelAddress(data.optString("channelAddress"));
			}
		}

		protected Boolean requestJoin(Void... params) {
			HashMap<String, Object> param = new HashMap<>();
			String url = (String) callback.getParam(-1);
			String jsonResult = JsonHttpClient.postObjectMap(param, url);
			// Checked right after the blocking request, so a destroyed presenter does no parsing
			// or toasting.
			if (destroyed) {
				return false;
			}

			try {
				JSONObject jObject = new JSONObject(jsonResult);
				LogUtils.logInfo("加入频道111：" + jsonResult);
				if (jObject.optBoolean("success", false)) {
					JSONObject data = jObject.optJSONObject("data");
					if (data != null) {

						JSONObject channelObject = data.optJSONObject("channelInfo");
						parseChannel(channelObject);
						// An already-joined response sets status 1 and returns before the location
						// check and room join, so handleResult reports code 101 with the parsed
						// channel.
						if (data.optBoolean("isJoin", false)) {
							joinStatus = 1;
							return false;
						}
						// Without a channel id nothing can be joined; this ends as code 3 in
						// handleResult.
						if (AppUtils.isEmptyString(channel.getId())) {
							return false;
						}
					}else {
						SApplication.showToast(R.string.toast_data_exception);
						return false;
					}
				} else {
					handleServerError(jObject, R.string.toast_add_channel_failure);
					return false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				SApplication.showToast(R.string.toast_server_exception);
				FileLogger.getInstance().logException(e, "服务忙，请稍后再连接" + (String) callback.getParam(-1));
				return false;
			}

			// The second destroyed check comes before the chat-room join and the second request,
			// which both have side effects.
			if (destroyed) {
				return false;
			}

			//校验地理位置
			if (!AppUtils.isNearby(channel.getLocaltionLat(), channel.getLocationLon(), channel.getValidDistance())) {
				// Status 2 makes handleResult report code 102 with the channel instead of the
				// generic failure.
				joinStatus = 2;
				return false;
			}
			//加入openfire的群组
			param.clear();
			param.put("channelId", channel.getId());
			// The chat room is joined first; if the app server then refuses, leaveRoom below
			// undoes the room join.
			boolean roomJoin = ChatMessageSender.joinRoom(channel.getId());
			if (roomJoin) {
				//加入自己服务器的组
				url = "https://api.service.example/joinChannel";

				jsonResult = JsonHttpClient.postObjectMap(param, url);
				if (destroyed) {
					return false;
				}
				LogUtils.logInfo(param + ", 加入频道:" + jsonResult);
				try {
					JSONObject jObject = new JSONObject(jsonResult);
					if (jObject.optBoolean("success", false)) {
						SApplication.showToast(R.string.toast_add_channel_success);
						String jsonObject = jObject.optString("data");
						Gson gson = new Gson();
						// The whole data field is parsed by Gson into a second ChannelBean,
						// separate from the channel parsed earlier, and saved to the local channel
						// store with 0 as the second argument.
						joinedChannel = gson.fromJson(jsonObject, ChannelBean.class);
						ChannelDatabase.getInstance().saveChannel(joinedChannel, 0);
						return true;
					} else {
						ChatMessageSender.leaveRoom(channel.getId());
						handleServerError(jObject, R.string.toast_add_channel_failure);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					SApplication.showToast(R.string.toast_server_exception);
					// This log message appends the fixed join URL rather than the callback
					// parameter used by the first request.
					FileLogger.getInstance().logException(e, "服务忙，请稍后再连接" + url);
				}

			} else {

				// A failed chat-room join shows a literal text toast and skips the app-server
				// request.
				SApplication.showToast("加入失败");
			}
			return false;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return requestJoin(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			handleResult(result);
		}

		protected void handleResult(Boolean result) {
			if (!destroyed) {
				// Status is tested before the boolean, because requestJoin returns false for both
				// the already-joined and out-of-range cases.
				if (joinStatus == 1) {
					callback.onResult(channel, 101);
				} else if (joinStatus == 2) {
					callback.onResult(channel, 102);
				} else if (result) {
					// On success two broadcasts go out first, one with the exit-channel action
					// carrying the current account id and one carrying joinedChannel under
					// extra_channel; only then does the callback get code 2 with the channel from
					// the first response.
					SApplication
							.getInstance()
							.sendBroadcast(
									new Intent("com.privivia.channel.constant.ACTION_EXIT_CHANNEL")
											.putExtra("userId", SApplication.getInstance().getAccountId()));
					SApplication
							.getInstance()
							.sendBroadcast(
									new Intent("https://api.service.example/joinChannel").putExtra(
											"extra_channel", joinedChannel));
					callback.onResult(channel, 2);
				} else {
					callback.onResult(null, 3);
				}
			}
		}
	}
}
