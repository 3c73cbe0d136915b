/*
 * Drives the wallet screens: integrity check, cash withdrawal, balance lookup and paged lists of
 * sent and received red packets. Each runs as an AsyncTask that posts a form with JsonHttpClient
 * in the background and reports to the inherited callback with an integer result code on the main
 * thread. Every task except the integrity check is kept in a field, so starting a new one cancels
 * the one still running and destroy cancels all of them. Results are dropped once destroyed or the
 * task's own cancelled flag is set. Two page counters track how far each red packet list has been
 * loaded.
 */
package com.privivia.channel.activity2;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.MoneyBean;
import com.privivia.channel.bean.MyMessageNotifyBean;
import com.privivia.channel.bean.ReceviceRedPackageDetails;
import com.privivia.channel.bean.SendRedPackageDetails;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.network.http.JsonHttpClient;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletHelper extends ChannelPresenter {
	/**
	 * The most recent task of each kind; each new request cancels the older task before replacing
	 * it.
	 */
	private RedPacketListTask redPacketTask2;
	private WithdrawTask withdrawTask;
	private BalanceQueryTask balanceTask;
	/**
	 * Next page to request for the sent and received lists; both start at 1 and advance by one
	 * after each page is parsed.
	 */
	private int sendPageNum = 1;
	private int receivePageNum = 1;

	public WalletHelper(Context context) {
		super(context);
	}

	/**
	 * Reports code 1 before the request starts; the task then reports the server's checkResult
	 * through handleIntegrityResult.
	 */
	public void checkAccountIntegrity() {
		callback.onResult(null, 1);
		new IntegrityCheckTask().execute();
	}

	public void notifyWithdrawMessage(String message) {
		callback.onResult(message, -3);
	}

	/**
	 * Cancels a withdrawal still in progress before starting another, so only the newest request
	 * can report a result.
	 */
	public void startWithdraw() {
		if (withdrawTask != null) {
			withdrawTask.cancelTask();
		}
		withdrawTask = new WithdrawTask();
		withdrawTask.execute();
	}

	/**
	 * Call before reloading from the first page; otherwise loadRedPackets continues from the page
	 * after the last one fetched.
	 */
	public void resetPaging() {
		sendPageNum = 1;
		receivePageNum = 1;
	}

	/**
	 * listType 1 loads the sent list; any other value loads the received list.
	 */
	public void loadRedPackets(int listType) {
		if (redPacketTask2 != null) {
			redPacketTask2.cancelTask();
		}
		redPacketTask2 = new RedPacketListTask();
		redPacketTask2.execute(listType);
	}

	public void loadBalance() {
		if (balanceTask != null) {
			balanceTask.cancelTask();
		}
		balanceTask = new BalanceQueryTask();
		balanceTask.execute();
	}

	/**
	 * Runs the base cleanup, then cancels every tracked task so none reports afterwards.
	 */
	@Override
	public void destroy() {
		super.destroy();
		if (redPacketTask2 != null) {
			redPacketTask2.cancelTask();
		}
		if (balanceTask != null) {
			balanceTask.cancelTask();
		}
		if (withdrawTask != null) {
			withdrawTask.cancelTask();
		}
	}

	/**
	 * Not stored in a field, so destroy cannot cancel it; handleIntegrityResult checks destroyed
	 * instead.
	 */
	private class IntegrityCheckTask extends AsyncTask<Void, Integer, Integer> {

		@Override
		protected void onPostExecute(Integer result) {
			handleIntegrityResult(result);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return checkIntegrity(params);
		}

		protected Integer checkIntegrity(Void... params) {
			// -1 means no result; it is kept when the server reports failure or the reply cannot
			// be parsed.
			Integer checkResult = -1;
			HashMap<String, String> map = new HashMap<String, String>();

			String json = JsonHttpClient.postStringMap(map,
					"https://api.service.example/user/checkInfoIntegrity");
			try {
				JSONObject jsonObject = new JSONObject(json);
				// A reply without success counts as successful; a missing data object then throws
				// JSONException, which shows the server-exception toast and keeps -1.
				if (jsonObject.optBoolean("success", true)) {
					JSONObject jo = jsonObject.getJSONObject("data");
					checkResult = jo.optInt("checkResult");
				} else {
					handleServerError(jsonObject, R.string.toast_get_list_failure);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				SApplication.showToast(R.string.toast_server_exception);
			}
			return checkResult;
		}

		protected void handleIntegrityResult(Integer checkResult) {
			if (destroyed) {
				return;
			}
			// Maps checkResult to callback codes: 1 goes through notifyWithdrawMessage as the
			// string "1" with code -3, 2 to -1, 3 to -2, 4 to -4; any other value reports nothing,
			// and -1 reports code 3.
			if (checkResult != -1) {
				switch (checkResult) {
				case 1:
					notifyWithdrawMessage("" + checkResult);
					break;
				case 2:
					callback.onResult(checkResult, -1);
					break;
				case 3:
					callback.onResult(checkResult, -2);
					break;
				case 4:
					callback.onResult(checkResult, -4);
					break;
				}
			} else {
				callback.onResult(null, 3);
			}
		}
	}

	class WithdrawTask extends AsyncTask<Void, Integer, Boolean> {

		private boolean cancelled = false;

		@Override
		protected Boolean doInBackground(Void... params) {
			return withdrawCash(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onWithdrawResult(result);
		}

		protected Boolean withdrawCash(Void... params) {
			HashMap<String, String> map = new HashMap<String, String>();
			// Amount and account password come from the callback's parameters -5 and -6; channel
			// "1" is sent with them.
			String amount = (String) callback.getParam(-5);
			String passwords = (String) callback.getParam(-6);
			map.put("wcAmount", amount);
			map.put("accountPwd", passwords);
			map.put("wcChannel", "1");
			String json = JsonHttpClient.postStringMap(map,
					"https://api.service.example/user/withdrawCash");
			LogUtils.logInfo("提现结果：" + json);
			try {
				JSONObject jsonObject = new JSONObject(json);

				// getBoolean throws when success is missing, and the outer catch turns that into a
				// toast and a false result.
				if (jsonObject.getBoolean("success")) {

					JSONObject jsonObj = jsonObject.optJSONObject("data");
					// When data is present, a local notice with message type -100 and a random
					// uuid is built from the withdrawal and completion times and stored; the
					// withdrawal still counts as successful if data is absent or the notice cannot
					// be built.
					if (jsonObj != null) {
						JSONObject notifyJson = new JSONObject();
						try {
							String time = jsonObj.optString("withDrawsTime", "");
							notifyJson.put("createTime", AppUtils.parseDateTime(time));
							notifyJson.put("messageType", -100);
							notifyJson.put("uuid", UUID.randomUUID().toString());
							JSONObject infoJson = new JSONObject();
							infoJson.put("amount", amount);
							infoJson.put("wayType", "微信");
							infoJson.put("withDrawsTime",
									jsonObj.optString("withDrawsTime", ""));
							infoJson.put("completeTime",
									jsonObj.optString("completeTime", ""));
							notifyJson.put("informMessage", infoJson);
							saveWithdrawMessage(notifyJson);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Announces the successful withdrawal with a broadcast before returning true.
					SApplication.getInstance().sendBroadcast(
							new Intent("com.privivia.channel.constant.ACTION_GET_MONEY_SUCCESS"));
					return true;
				} else {
					handleServerError(jsonObject, R.string.toast_get_money_failure);
				}
			} catch (Exception e) {
				e.printStackTrace();
				SApplication.showToast(R.string.toast_server_exception);
			}
			return false;
		}

		protected void onWithdrawResult(Boolean result) {
			// A true result reports code 157; anything else reports code 124.
			if (destroyed || cancelled) {
				return;
			}
			if (result) {
				callback.onResult(result, 157);
			} else {
				callback.onResult(null, 124);
			}
		}

		/**
		 * cancel(true) lets AsyncTask interrupt the background work; the flag makes the result
		 * handler ignore any result that still arrives.
		 */
		private void cancelTask() {
			cancelled = true;
			cancel(true);
		}

		/**
		 * Copies the built notice into a MyMessageNotifyBean marked as read and stores it for the
		 * current account. Keys the notice does not contain, such as channelId and fromUserId, are
		 * stored as empty strings, and the nested informMessage object is stored as its JSON text.
		 */
		private void saveWithdrawMessage(JSONObject jsonObject) {
			MyMessageNotifyBean notify = new MyMessageNotifyBean();
			notify.setAccount(SApplication.getInstance().getAccountId());
			notify.setChannelId(jsonObject.optString("channelId"));
			notify.setContent(jsonObject.optString("message"));
			notify.setCreateTime(jsonObject.optString("createTime"));
			notify.setDeleteUserId(jsonObject.optString("deleteUserId"));
			notify.setFromUserId(jsonObject.optString("fromUserId"));
			notify.setFromUserName(jsonObject.optString("fromUserName"));
			notify.setIsRead("1");
			notify.setMessageType(jsonObject.optInt("messageType"));
			notify.setUuid(jsonObject.optString("uuid"));
			notify.setChannelName(jsonObject.optString("channelName"));
			notify.setInformMessage(jsonObject.optString("informMessage"));
			ChannelDatabase.getInstance().insertMyNotify(notify);
			// A broadcast tells listeners that a new notice was stored.
			SApplication.getInstance().sendBroadcast(
					new Intent("com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY"));
		}
	}

	class BalanceQueryTask extends AsyncTask<Void, Integer, MoneyBean> {

		private boolean cancelled = false;

		@Override
		protected MoneyBean doInBackground(Void... params) {
			return queryBalance(params);
		}

		@Override
		protected void onPostExecute(MoneyBean result) {
			onBalanceResult(result);
		}

		protected MoneyBean queryBalance(Void... params) {
			HashMap<String, String> map = new HashMap<String, String>();

			// The device id is sent only when it is not empty.
			String deviceNumber = AppUtils.getDeviceId();
			if (!AppUtils.isEmptyString(deviceNumber)) {
				map.put("deviceNumber", deviceNumber);
			}
			final String json = JsonHttpClient.postStringMap(map,
					"https://api.service.example/user/myAccount");
			LogUtils.logInfo("查询我的余额error：" + json);
			try {
				JSONObject jsonObject = new JSONObject(json);
				final boolean status = jsonObject.getBoolean("success");
				if (status) {
					// A missing data object leaves jo null; the resulting exception is caught
					// below, so the method shows the server-exception toast and returns null.
					JSONObject jo = jsonObject.optJSONObject("data");
					MoneyBean bean = new MoneyBean();
					bean.setAmount(jo.optString("amount"));
					bean.setMaximumLimit(jo.optDouble("maximumLimit"));//最高限额
					bean.setMinimumLimit(jo.optDouble("minimumLimit"));//最低限额
					bean.setWcToday(jo.optBoolean("wcToday", false));//是否今天已提现
					bean.setWcAmount(jo.optDouble("wcAmount"));//提现金额
					return bean;
				} else {
					LogUtils.logInfo("查询我的余额error：" + json);
					handleServerError(jsonObject, R.string.toast_get_list_failure);
				}
			} catch (Exception e) {
				e.printStackTrace();
				SApplication.showToast(R.string.toast_server_exception);
			}
			return null;
		}

		/**
		 * A bean reports code 156; null, from any failure, reports code 3.
		 */
		protected void onBalanceResult(MoneyBean moneyBean) {
			if (destroyed || cancelled) {
				return;
			}
			if (moneyBean != null) {
				callback.onResult(moneyBean, 156);
			} else {
				callback.onResult(null, 3);
			}
		}

		private void cancelTask() {
			cancelled = true;
			cancel(true);
		}
	}

	/**
	 * Loads one page of either list; the outer class's page counters decide which page is
	 * requested.
	 */
	class RedPacketListTask extends
			AsyncTask<Integer, Integer, Boolean> {

		private boolean cancelled = false;
		/**
		 * Only the list matching listType is filled; the other stays null.
		 */
		private ArrayList<SendRedPackageDetails> sendDetails = null;
		private ArrayList<ReceviceRedPackageDetails> receiveDetails = null;
		private int listType;

		@Override
		protected Boolean doInBackground(Integer... type) {
			return queryRedPackets(type);
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			onRedPacketsResult(isSuccess);
		}

		protected Boolean queryRedPackets(Integer... params) {
			final HashMap<String, String> map = new HashMap<String, String>();
			JSONObject jsonObject = null;
			String json;
			// Pages hold 10 entries; pageNum is taken from the counter for the chosen list.
			map.put("pageSize", "10");
			String deviceNumber = AppUtils.getDeviceId();
			if (!AppUtils.isEmptyString(deviceNumber)) {
				map.put("deviceNumber", deviceNumber);
			}
			Log.i("lg", "params[0] ========================" + params[0].toString());
			listType = params[0];
			if (listType == 1) {
				// 查询我的红包详情
				map.put("pageNum", sendPageNum + "");
				json = JsonHttpClient.postStringMap(map,
						"https://api.service.example/redPacket/userSendDetail");
				try {
					jsonObject = new JSONObject(json);
					// success defaults to true; data is read as a string and parsed again as an
					// object holding lastPage and list.
					if (jsonObject.optBoolean("success", true)) {
						String dataJson = jsonObject.getString("data");
						json = dataJson + "";
						JSONObject jsonJson = new JSONObject(json);
						// lastPage is stored in the inherited ready field and defaults to false
						// when absent.
						ready = jsonJson.optBoolean("lastPage", false);
						JSONArray listArray = jsonJson.getJSONArray("list");

						// The counter advances once data, lastPage and list have parsed, so a
						// first call requests page 1 and the next call page 2; a request that
						// fails before this point repeats the same page next time.
						sendPageNum++;

						sendDetails = new ArrayList<SendRedPackageDetails>();
						for (int i = 0; i < listArray.length(); i++) {
							JSONObject jsonObj = listArray.optJSONObject(i);
							SendRedPackageDetails info = new SendRedPackageDetails();
							info.setChannelName(jsonObj.optString("channelName"));
							// receiveAmount is read with getString, so a single entry missing it
							// fails the whole page with JSONException.
							info.setReceiveAmount(jsonObj.getString("receiveAmount"));
							info.setReceiveNum(jsonObj.optString("receiveNum"));
							info.setRpType(jsonObj.optString("rpType"));
							info.setSendTime(jsonObj.optString("sendTime"));
							info.setTotalAmount(jsonObj.optString("totalAmount"));
							info.setTotalNum(jsonObj.optString("totalNum"));
							sendDetails.add(info);
						}
						return true;
					} else {
						handleServerError(jsonObject, R.string.toast_get_list_failure);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					SApplication.showToast(R.string.toast_server_exception);
				}
			} else {
				// 查询我收到的红包详情
				map.put("pageNum", receivePageNum + "");
				// Received list: same parsing as the sent list, but it advances receivePageNum
				// instead.
				json = JsonHttpClient.postStringMap(map,
						"https://api.service.example/redPacket/userReceiveDetail");
				try {
					jsonObject = new JSONObject(json);
					if (jsonObject.optBoolean("success", true)) {
						String dataJson = jsonObject.getString("data");
						json = dataJson + "";
						JSONObject jsonJson = new JSONObject(json);
						ready = jsonJson.optBoolean("lastPage", false);
						JSONArray listArray = jsonJson.getJSONArray("list");

						receivePageNum++;
						receiveDetails = new ArrayList<ReceviceRedPackageDetails>();
						for (int i = 0; i < listArray.length(); i++) {
							ReceviceRedPackageDetails info = new ReceviceRedPackageDetails();
							JSONObject jsonObject2 = listArray.optJSONObject(i);
							info.setChannelName(jsonObject2.optString("channelName"));
							info.setNickName(jsonObject2.optString("nickName"));
							info.setReceiveAmount(jsonObject2.getString("receiveAmount"));
							info.setReceiveTime(jsonObject2.optString("receiveTime"));
							info.setUserIcon(jsonObject2.optString("userIcon"));
							info.setUserId(jsonObject2.optString("userId"));
							receiveDetails.add(info);
						}
						return true;
					} else {
						handleServerError(jsonObject, R.string.toast_get_list_failure);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					SApplication.showToast(R.string.toast_server_exception);
				}
			}
			return false;
		}

		/**
		 * Success reports the list for the requested type with code 154; failure reports code 155.
		 */
		protected void onRedPacketsResult(Boolean isSuccess) {
			if (destroyed || cancelled) {
				return;
			}
			if (isSuccess) {
				callback.onResult(listType == 1 ? sendDetails : receiveDetails,
						154);
			} else {
				callback.onResult(null, 155);
			}
		}

		/**
		 * Same pattern as WithdrawTask.cancelTask: interrupt the work and drop any late result.
		 */
		private void cancelTask() {
			cancelled = true;
			cancel(true);
		}
	}
}
