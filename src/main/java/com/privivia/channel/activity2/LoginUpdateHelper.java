/*
 * Handles sign-in and app-update checks. Each login path sends a PindaoApi request, clears the
 * stored credentials of the account SApplication currently holds, and saves the returned
 * AccountBean and its chat-server settings in ChannelDatabase2. It then runs connectOpenfire off
 * the main thread to log in to the XMPP server and fetch offline messages. Login results reach the
 * caller through the ResponseListener passed in. The update check runs on its own thread and
 * reports back through handler2 and the inherited callback, then shows either a notification or a
 * dialog.
 */
package com.privivia.channel.activity2;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.widget.RemoteViews;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.AccountBean;
import com.privivia.channel.bean.OpenfireBean;
import com.privivia.channel.bean.UpdateInfo;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.unread.ChannelDatabase2;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.network.http.JsonHttpClient;
import com.privivia.channel.network.http.HttpCallbacks.ResponseListener;
import com.privivia.channel.openfire.XmppConnectionManager;
import com.privivia.channel.receiver.AlarmBroadcastReciver;
import com.privivia.channel.ui.login.LoginFirstActivity;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.LogUtils;
import com.privivia.channel.utils.SystemUtils;
import com.privivia.channel.utils.thread.ThreadUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUpdateHelper extends ChannelPresenter {

	/**
	 * Created in the constructor without a Looper argument, so it posts to the thread that built
	 * this helper; building the helper on the main thread keeps update results and the
	 * notification or dialog work on that thread.
	 */
	private Handler handler2;

	private final Context context;

	public LoginUpdateHelper(Context context) {
		super(context);
		this.context = context;
		handler2 = new Handler();
	}

	/**
	 * Refreshes the token for the signed-in account and, on success, saves the new AccountBean
	 * with the current account's type so the chat connection is rebuilt; a failure is ignored and
	 * nothing is reported.
	 */
	public static void autoLogin() {
		PindaoApi.refreshUserToken(new ResponseListener() {

			@Override
			public void onSuccess(Object data) {
				// 保存账号信息
				LoginUpdateHelper.saveAccountAndConnect(
						SApplication.getInstance().getAccount().getType(),
						(AccountBean) data);

			}

			@Override
			public void onFailure(Object data) {
			}
		});
	}

	/**
	 * 账号登陆并保存账户信息
	 * 
	 * @param account
	 * @param password
	 */
	public void loginWithCredentials(final String account,
			final String password, final ResponseListener listener) {
		// The account is saved and the chat login is scheduled before the listener hears of
		// success, so the caller already sees the stored account.
		PindaoApi.logIn(account, password, new ResponseListener() {

			@Override
			public void onSuccess(Object data) {
				// 如果成功
				// 保存账号信息
				saveAccountCredentials(account, password, (AccountBean) data);
				listener.onSuccess(data);

			}

			@Override
			public void onFailure(Object data) {
				// 登录失败
				listener.onFailure(data);
			}
		});
	}

	/**
	 * 第三方登录。并保存账户信息和密码
	 * 
	 * @param phone
	 */
	public void loginByPhone(String phone, final ResponseListener listener) {
		// On success the account is stored with a fixed password and type 1 (see
		// saveAccountWithPassword) before the listener is told; on failure a toast is shown first,
		// then the listener gets the raw failure data.
		PindaoApi.weixinLogin(phone, new ResponseListener() {

			@Override
			public void onSuccess(Object data) {
				// 保存账号信息。密码写死
				saveAccountWithPassword("12345678", (AccountBean) data);
				// 登录成功
				listener.onSuccess(data);

			}

			@Override
			public void onFailure(Object data) {
				// 登录失败
				SApplication.showToastText(context.getResources().getString(
						R.string.toast_login_failure));
				listener.onFailure(data);
			}
		});
	}

	/**
	 * Used by autoLogin. Fills gaps in the new bean, marks it for automatic login and saves it
	 * with its chat-server name, port and address. Unlike the other save methods it keeps whatever
	 * password the bean already carries and takes the type from the caller.
	 */
	public static void saveAccountAndConnect(int type, AccountBean accountBean) {
		// 清除原有信息
		ChannelDatabase2 db = ChannelDatabase2.getInstance();
		db.clearCredentials(SApplication.getInstance().getAccount());
		// 保存账户信息
		if (AppUtils.isEmptyString(accountBean.getNickName())) {
			// An empty nickname is replaced by the tv_usernickname string formatted with the
			// bean's id.
			accountBean.setNickName(SApplication
					.getInstance()
					.getResources()
					.getString(R.string.tv_usernickname, accountBean.getId()));
		}

		// An empty account name falls back to the id, so the saved record always has a login name.
		if (AppUtils.isEmptyString(accountBean.getAccount())) {
			accountBean.setAccount(accountBean.getId());
		}

		accountBean.setType(type);

		accountBean.setAuto(true);
		db.saveAccount(accountBean);
		// 保存openfire信息
		OpenfireBean openfire = new OpenfireBean();
		openfire.setServerName(accountBean.getImServiceName());
		openfire.setPort(accountBean.getImServerPort());
		openfire.setServer(accountBean.getImServerIp());
		db.saveOpenfire(openfire);
		// connectOpenfire blocks on network work and sleeps, so it runs on a new thread; it starts
		// only after the account and server settings are saved.
		new Thread(new Runnable() {

			@Override
			public void run() {

				LoginUpdateHelper.connectOpenfire();

			}
		}).start();

	}

	/**
	 * 保存账户信息
	 * 
	 * @param accountBean
	 */
	public void saveAccountWithPassword(final String password,
			AccountBean accountBean) {
		// Same steps as saveAccountAndConnect, except the type is forced to 1 and the given
		// password is set on the bean before saving.
		ChannelDatabase2 db = ChannelDatabase2.getInstance();
		db.clearCredentials(SApplication.getInstance().getAccount());

		// 保存账户信息
		if (AppUtils.isEmptyString(accountBean.getNickName())) {
			accountBean.setNickName(SApplication
					.getInstance()
					.getResources()
					.getString(R.string.tv_usernickname, accountBean.getId()));
		}

		if (AppUtils.isEmptyString(accountBean.getAccount())) {
			accountBean.setAccount(accountBean.getId());
		}

		// 保存账户信息
		accountBean.setType(1);
		accountBean.setPassword(password);
		accountBean.setAuto(true);
		db.saveAccount(accountBean);

		// 保存openfire信息
		OpenfireBean openfire = new OpenfireBean();
		openfire.setServerName(accountBean.getImServiceName());
		openfire.setPort(accountBean.getImServerPort());
		openfire.setServer(accountBean.getImServerIp());
		db.saveOpenfire(openfire);
		// 用新的账户登录openfire
		new Thread(new Runnable() {

			@Override
			public void run() {

				LoginUpdateHelper.connectOpenfire();

			}
		}).start();

	}

	/**
	 * 保存用户信息
	 * 
	 * @param account
	 * @param password
	 * @param accountBean
	 */
	public void saveAccountCredentials(String account, String password,
			AccountBean accountBean) {
		// 清除原有信息
		ChannelDatabase2 db = ChannelDatabase2.getInstance();
		db.clearCredentials(SApplication.getInstance().getAccount());
		// 保存账户信息
		if (AppUtils.isEmptyString(accountBean.getNickName())) {
			accountBean.setNickName(SApplication
					.getInstance()
					.getResources()
					.getString(R.string.tv_usernickname, accountBean.getId()));
		}
		// The login name and password entered by the user always overwrite the server's values, so
		// no id fallback is needed; the type is left as the server returned it.
		accountBean.setAccount(account);
		accountBean.setPassword(password);
		accountBean.setAuto(true);
		db.saveAccount(accountBean);
		// 保存openfire信息
		OpenfireBean openfire = new OpenfireBean();
		openfire.setServerName(accountBean.getImServiceName());
		openfire.setPort(accountBean.getImServerPort());
		openfire.setServer(accountBean.getImServerIp());
		db.saveOpenfire(openfire);

		// Uses the shared background executor instead of a new thread; connectOpenfire still runs
		// only after both records are saved.
		ThreadUtils.executeBackground(new Runnable() {

			@Override
			public void run() {

				LoginUpdateHelper.connectOpenfire();

			}
		});

	}

	/**
	 * openfire连接登录
	 * 
	 * @return 登录auth结果
	 */
	public static boolean connectOpenfire() {

		// Drops the existing connection and logs in again with the id and password of
		// SApplication's current account. The last stored message id is read first and, after a
		// successful login, used to request the messages missed since then. Returns the login
		// result; any exception is logged and yields false.
		try {

			String lastId = ChannelDatabase.getInstance().queryLastMessageId();
			// Disconnecting first means each call starts a new session for the account now stored.
			XmppConnectionManager.getInstance().getConnection().disconnect();
			AccountBean account = SApplication.getInstance().getAccount();
			XmppConnectionManager.getInstance().getConnection().connect();
			LogUtils.logInfo("开始登录Openfire服务器");
			boolean auth = XmppConnectionManager.getInstance().login(
					account.getId(), account.getPassword());
			// The reconnect service below is started whether auth is true or false; only an
			// exception thrown earlier skips it.
			if (auth) {
				// 登录成功的逻辑
				LogUtils.logInfo("登陆openfire成功");
				// The logged-in flag is set only when authentication succeeds.
				SApplication.getInstance().setOpenfireLoggedIn(true);
				try {
					// Waits half a second after login before asking for offline messages; an
					// interruption is only printed and the request still goes out.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// 请求离线消息
				XmppConnectionManager.getInstance().requestOfflineMessages(
						lastId);
			}

			// 开启重连服务
			SApplication.getInstance().startService(
					SApplication.getInstance().getReconnectIntent());
			LogUtils.logInfo("开启重连服务");
			return auth;
		} catch (Exception error) {
			LogUtils.logError("登录Openfire服务器失败:" + error.toString());
		}

		return false;
	}

	/**
	 * NEW_TASK together with CLEAR_TASK removes every activity already in the task, so the login
	 * screen becomes the only one.
	 */
	public void openLoginPage(Activity activity) {
		Intent intent = new Intent(activity, LoginFirstActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
	}

	/**
	 * 检查版本更新
	 * 
	 * @param silent
	 *            静默检查
	 */
	public void checkAppUpdate(final boolean silent) {
		// 一定在新的线程中请求
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Runs on this worker thread because postStringMap blocks; every outcome is handed
				// to the callback through handler2.
				HashMap<String, String> map = new HashMap<String, String>();
				// 设定客户端类型
				map.put("clientType", 1 + "");
				final String resultJson = JsonHttpClient.postStringMap(map,
						"https://api.service.example/channelVersion/getVersion");
				try {
					JSONObject jsonObject = new JSONObject(resultJson);
					// success defaults to false, so a reply without it is handled like a failed
					// request.
					boolean success = jsonObject.optBoolean("success", false);
					if (success) {
						JSONObject dataJson = jsonObject.optJSONObject("data");
						// Result code 144 means there is nothing to install; a missing data object
						// is reported the same way as an up-to-date app.
						if (dataJson == null) {
							// 没有数据仍然视为没有更新
							handler2.post(new Runnable() {

								@Override
								public void run() {
									callback.onResult(null, 144);
								}
							});
							return;
						}
						final UpdateInfo info = new UpdateInfo();
						info.setVersion(dataJson.optString("versionCode"));
						info.setUrl(dataJson.optString("url"));
						info.setLength(dataJson.optLong("length"));
						// mustUpdate equal to "1" marks a forced update; a missing key defaults to
						// "2", so the update counts as optional.
						info.setForceUpdate("1".equals(dataJson.optString(
								"mustUpdate", "2")));
						String localVersion = SystemUtils.getVersionName();
						// Versions are compared as strings: local "1.2.0" against server "1.3.0"
						// gives a negative result, so the code goes on to report an update; an
						// equal or greater local string reports 144.
						if (localVersion.compareTo(info.getVersion()) >= 0) {
							handler2.post(new Runnable() {

								@Override
								public void run() {
									callback.onResult(null, 144);
								}
							});
							return;
						}
						// Code 145 carries whether the update is forced. Optional updates found by
						// a non-silent check go to the notification bar; forced updates, and any
						// update found by a silent check, open a dialog, which requires callback
						// to be an Activity.
						handler2.post(new Runnable() {

							@Override
							public void run() {
								// 非强制且非静默检查时显示通知栏，否则弹窗更新
								callback.onResult(info.isForceUpdate(), 145);

								if (!info.isForceUpdate() && !silent) {
									showUpdateNotification(info);

								} else {
									AppUtils.showUpdateDialog(
											(Activity) callback,
											info.isForceUpdate(), info.getUrl(),
											info.getLength(),
											info.getDescription(),
											info.getVersion());
								}
							}
						});

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Reached by every path that did not return above, including a JSON parse error
				// and a false success flag, and reports code 124 on the handler thread.
				handler2.post(new Runnable() {

					@Override
					public void run() {
						callback.onResult(null, 124);
					}
				});

			}
		}).start();

	}

	// 构建更新通知
	private void showUpdateNotification(UpdateInfo info) {
		// callback must be a Context here; notification id 3 is cancelled and then reused, so only
		// one update notification exists at a time.
		Context context = (Context) callback;
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(3);
		String model = Build.MANUFACTURER;
		Notification notification = new Notification();
		// 设置通知按钮的点击事件
		Intent confirmIntent = new Intent(SApplication.getInstance(),
				AlarmBroadcastReciver.class);
		confirmIntent.setAction("version.update.notify");
		confirmIntent.putExtra("UpdateInfo", info);
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent, so tapping the button delivers
		// this check's UpdateInfo to AlarmBroadcastReciver with the version.update.notify action.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0,
				confirmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		RemoteViews rv = new RemoteViews(context.getPackageName(),
				R.layout.notification_layout);

		// 图片
		rv.setOnClickPendingIntent(R.id.notify_confirm, pi);
		// 通知类容
		rv.setTextViewText(R.id.notify_content, "升级到" + info.getVersion()
				+ "版本");
		// 对华为手机进行兼容
		if ("HUAWEI".equals(model)) {
			// On devices whose manufacturer string matches, the title and content are drawn in
			// black and a separate confirm image is used.
			rv.setTextColor(R.id.notify_title_tv, SApplication.getInstance()
					.getResources().getColor(R.color.black));

			rv.setTextColor(R.id.notify_content, SApplication.getInstance()
					.getResources().getColor(R.color.black));

			rv.setImageViewResource(R.id.notify_confirm,
					R.drawable.notify_confirm_hw_img);
		}
		// The custom RemoteViews layout supplies the whole content; the ticker text is set, but
		// sound and vibration are cleared, so the notice appears without either.
		notification.contentView = rv;
		// 点击后自动清除通知
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// 设置图标
		notification.icon = R.drawable.ic_launcher_icon;

		notification.tickerText = "版本升级";
		notification.sound = null;
		notification.vibrate = null;
		notificationManager.notify(3, notification);
	}
}
