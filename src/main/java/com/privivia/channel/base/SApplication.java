/*
 * Holds app-wide state for a single process: it initializes the SDKs, the shared HTTP client and
 * the upload manager in onCreate, then serves as a singleton that screens reach through
 * getInstance. Most per-user settings go to the channel_info preferences under keys that end with
 * the current account id, so each account, or the device-named visitor, keeps its own values. The
 * account is loaded lazily from ChannelDatabase2 and cached. Lifecycle callbacks count started
 * activities to broadcast foreground and background changes. The system property
 * channel.api.server redirects HTTP, image and upload traffic through serverUrl and
 * getUploadManager.
 */
package com.privivia.channel.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.view.WindowManager;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.privivia.channel.R;
import com.privivia.channel.unread.ChannelDatabase2;
import com.privivia.channel.bean.AccountBean;
import com.privivia.channel.bean.ActiviteBean;
import com.privivia.channel.bean.DynamicBean;
import com.privivia.channel.bean.OpenfireBean;
import com.privivia.channel.openfire.ReConnectService;
import com.privivia.channel.utils.ActivityStackHelper;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.BitmapCache;
import com.privivia.channel.utils.FileUtils;
import com.privivia.channel.utils.LogUtils;
import com.privivia.channel.utils.ServiceHelper;
import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.common.Zone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.cookie.CookieJarImpl;
import com.zhy.http.okhttp.cookie.store.MemoryCookieStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SApplication extends MultiDexApplication {

	/**
	 * Created in onCreate on the main thread, so anything posted to it, such as the toasts from
	 * showToast, runs on the main thread.
	 */
	private Handler mainHandler;

	/**
	 * Set once in initDisplayAndUtils, in the orientation current at startup; nothing in this
	 * class updates them later.
	 */
	public static int screenWidth, screenHeight;

	private static SApplication instance;

	private AccountBean account;
	private OpenfireBean openfireAccount;

	private int refCount; // 启动的activity统计
	private boolean exiting; // App是否退出标示

	private int space50; // 50间距

	private Bitmap spotMask;
	private Bitmap screenBitmap;

	private UploadManager uploadManager;

	/**
	 * Changed only by the lifecycle callbacks, apart from refCount, which only incrementRef and
	 * decrementRef change; a value of 0 means no activity is started, so the app is in the
	 * background.
	 */
	private int activeActivityCount;

	public static boolean enabled = true;

	public static SharedPreferences prefs;

	public static IWXAPI wxApi;

	public String emptyValue = ""; // 自定义变量

	private String tag = "BaseActivity";

	private boolean trackFlag = false;

	/**
	 * In memory only, so it is empty after each process start; it holds names by channel tag plus
	 * the derived entry under channelNickName.
	 */
	private HashMap<String, String> cache = new HashMap<String, String>();

	private boolean reconnectFlag = false;

	private boolean cancelFlag = true;

	/**
	 * Used as both the connect timeout and the read timeout of the shared OkHttp client, in
	 * milliseconds.
	 */
	private long timeout = (long) (5 * 1000);// 超时设置

	private Intent reconnectIntent;

	private ActiviteBean activite;

	private boolean channelFlag;

	private boolean flagSet = false;

	private boolean openfireLoggedIn;

	private String token;

	private String userSign;

	private int pageIndex;

	private DynamicBean currentDynamic;

	private DynamicBean publishedDynamic;

	@Override
	public void onCreate() {
		super.onCreate();
		SDKInitializer.initialize(this);
		mainHandler = new Handler();
		// Set before the init helpers run, so any of them that call getInstance get this object
		// rather than null.
		instance = this;
		initDisplayAndUtils();
		initHttpClient();
		initUploadManager();
		initWeChat();
		// The static put helpers use prefs, so they fail with a NullPointerException if called
		// before this line runs.
		prefs = SApplication.this.getSharedPreferences("channel",
				Context.MODE_PRIVATE);
		ActivityStackHelper.init(this);/* 初始化AM */
		JPushInterface.init(this);
		JPushInterface.setDebugMode(true);
		JPushInterface.resumePush(this);

		registerLifecycleCallbacks();
	}

	private void registerLifecycleCallbacks() {
		registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity,
					Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
				// When one activity opens another, the new one starts before the old one stops, so
				// the count goes 1, 2, 1 and no broadcast is sent; only the step from 0 to 1 means
				// the app has come back to the front.
				activeActivityCount++;
				if (activeActivityCount == 1) {
					LogUtils.logInfo("从后台回到了前台" + activeActivityCount);
					sendBroadcast(new Intent("action_app_is_front")
							.putExtra("type", true));
				}
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
				activeActivityCount--;
				// Reaching 0 means the last started activity has stopped, so the broadcast tells
				// receivers the app is now in the background.
				if (activeActivityCount == 0) {
					LogUtils.logInfo("前台到后台" + activeActivityCount);
					sendBroadcast(new Intent("action_app_is_front")
							.putExtra("type", false));
				}
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity,
					Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	public void initWeChat() {
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
	}

	public boolean isReconnectFlag() {
		return reconnectFlag;
	}

	/**
	 * 服务重连
	 */
	public Intent getReconnectIntent() {
		// One intent is built on first use and reused on each later call, always aimed at
		// ReConnectService.
		if (reconnectIntent == null) {
			reconnectIntent = new Intent(SApplication.getInstance(),
					ReConnectService.class);
		}
		return reconnectIntent;
	}

	public void setReconnectFlag(boolean reconnectFlag) {
		this.reconnectFlag = reconnectFlag;
	}

	public boolean isCancelFlag() {
		return cancelFlag;
	}

	public void setCancelFlag(boolean cancelFlag) {
		this.cancelFlag = cancelFlag;
	}

	public Bitmap getScreenBitmap() {
		// Rebuilt when it was never made or was recycled; for example a 1080 x 1920 screen with a
		// 72 px status bar gives 1080 x 1848 pixels at 4 bytes each, about 8 MB.
		if (screenBitmap == null || screenBitmap.isRecycled()) {
			screenBitmap = createScreenBitmap();
		}
		return screenBitmap;
	}

	private static Bitmap createScreenBitmap() {
		return Bitmap.createBitmap(screenWidth, screenHeight
				- AppUtils.getStatusBarHeight(), Bitmap.Config.ARGB_8888);
	}

	public Bitmap getSpotMask() {
		if (spotMask == null || spotMask.isRecycled()) {
			spotMask = createAlphaMask(BitmapFactory.decodeResource(
					getResources(), R.drawable.spot_mask));
		}
		return spotMask;
	}

	private static Bitmap createAlphaMask(Bitmap source) {
		// ALPHA_8 stores only the alpha channel, so drawing the source into it keeps its
		// transparency and drops its colour.
		Bitmap resultBitmap = Bitmap.createBitmap(source.getWidth(),
				source.getHeight(), Bitmap.Config.ALPHA_8);
		Canvas canvas = new Canvas(resultBitmap);
		canvas.drawBitmap(source, 0.0f, 0.0f, null);
		return resultBitmap;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public boolean isChannelFlag() {
		return channelFlag;
	}

	public void setChannelFlag(boolean channelFlag) {
		this.channelFlag = channelFlag;
	}

	public boolean isFlagSet() {
		return flagSet;
	}

	public void setFlagSet(boolean flagSet) {
		this.flagSet = flagSet;
	}

	public void setOpenfireLoggedIn(boolean openfireLoggedIn) {
		this.openfireLoggedIn = openfireLoggedIn;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUserSign() {
		return userSign;
	}

	public void setUserSign(String userSign) {
		this.userSign = userSign;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	/**
	 * 单个跟换频道内昵称
	 */
	public void putChannelNickName(String tag, String value) {
		// The name is stored first so that saveChannelNickName resolves it; an empty value
		// resolves to the account nickname instead.
		cache.put(tag, value);
		saveChannelNickName(tag);
	}

	/**
	 * An empty or missing entry falls back to the account nickname (a visitor has none).
	 */
	public String getChannelNickName(String tag) {
		String nick = cache.get(tag);
		if (AppUtils.isEmptyString(nick)) {
			// For a visitor this is a fresh AccountBean that only has an id set.
			nick = getAccount().getNickName();
		}
		return nick;
	}

	/**
	 * 频道昵称的缓存
	 */
	public void saveChannelNickName(String tag) {
		// The resolved name shares the map with the per-tag names, so getSavedChannelNickName
		// returns the name for the tag saved most recently.
		cache.put("channelNickName", getChannelNickName(tag));
	}

	/**
	 * @return 频道昵稱
	 **/
	public String getSavedChannelNickName() {
		String nickName = cache.get("channelNickName");
		return nickName;
	}

	/**
	 * 获取频道的纬度
	 */
	public double getChannelLatitude() {
		SharedPreferences read = SApplication.this.getSharedPreferences(
				"channel_info", Context.MODE_PRIVATE);
		// Stored as text by saveChannelLocation; with nothing saved, "0" parses to 0.0.
		return Double.parseDouble(read.getString("channel_lation", "0"));
	}

	public double getChannelLongitude() {

		SharedPreferences read = SApplication.this.getSharedPreferences(
				"channel_info", Context.MODE_PRIVATE);
		return Double.parseDouble(read.getString("channel_lontion", "0"));
	}

	/**
	 * 获取登陆成功之后的AccountId
	 */
	public String getAccountId() {
		// The visitor account is never cached in the field, so with no stored account this returns
		// "" rather than the device-based id.
		getAccount();
		return account != null ? account.getId() : "";
	}

	private void initDisplayAndUtils() {

		space50 = getResources().getDimensionPixelSize(R.dimen.space_50);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		// These stay static so drawing code such as createScreenBitmap can read them without a
		// context.
		screenWidth = wm.getDefaultDisplay().getWidth();
		screenHeight = wm.getDefaultDisplay().getHeight();

		FileUtils.createCacheDirs();
		BitmapCache.init();
		ServiceHelper.getInstance().init(this);

		// fall back to the legacy merge sort for Arrays.sort
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

		// 复制城市数据库
        FileUtils.copyAssetToCache(this, "city.sqlite");

	}

	public int getSpace50() {
		return space50;
	}

	public ActiviteBean getActivite() {
		return activite;
	}

	public void setActivite(ActiviteBean activite) {
		this.activite = activite;
	}

	/**
	 * The post a list screen hands to the detail screen it opens.
	 */
	public DynamicBean getCurrentDynamic() {
		return currentDynamic;
	}

	public void setDetailDynamic(DynamicBean dynamic) {
		this.currentDynamic = dynamic;
	}

	/**
	 * The post just published from this device, kept until the server confirms it.
	 */
	public DynamicBean getPublishedDynamic() {
		return publishedDynamic;
	}

	public void cacheDynamic(DynamicBean dynamic) {
		this.publishedDynamic = dynamic;
	}

	public void setTrackFlag(boolean trackFlag) {
		this.trackFlag = trackFlag;
	}

	/*
	 * 保存频道坐标
	 */

	public void saveChannelLocation(double lation, double lontion) {
		SharedPreferences.Editor write = SApplication.this
				.getSharedPreferences("channel_info", Context.MODE_PRIVATE)
				.edit();
		// Doubles are stored as strings, for example 31.23 becomes "31.23", which
		// Double.parseDouble turns back into the same value.
		write.putString("channel_lation", lation + "");
		write.putString("channel_lontion", lontion + "");
		write.commit();
	}

	public LatLng getChannelLatLng() {
		SharedPreferences read = SApplication.this.getSharedPreferences(
				"channel_info", Context.MODE_PRIVATE);
		double lat = Double.parseDouble(read.getString("channel_lation", "0"));
		double lon = Double.parseDouble(read.getString("channel_lontion", "0"));
		LatLng latLng = new LatLng(lat, lon);
		return latLng;
	}

	/**
	 * 保存输入框文本
	 *
	 */
	public void saveInputText(String activityMapKey, String text) {
		SharedPreferences.Editor write = SApplication.this
				.getSharedPreferences("channel_info", Context.MODE_PRIVATE)
				.edit();
		// For account id 42 and key chat the key is channel_inputtext_42_chat, so drafts are kept
		// apart per account and per screen.
		write.putString(
				"channel_inputtext_" + getAccount().getId() + "_"
						+ activityMapKey, text);
		write.commit();
	}

	public String getInputText(String activityMapKey) {
		SharedPreferences read = SApplication.this.getSharedPreferences(
				"channel_info", Context.MODE_PRIVATE);
		String inputText = read.getString("channel_inputtext_"
				+ getAccount().getId() + "_" + activityMapKey, "");
		return inputText;
	}

	/**
	 * 是否有新的红包包裹
	 *
	 */
	public void saveRedEnable(int num) {
		SharedPreferences.Editor write = SApplication.this
				.getSharedPreferences("channel_info", Context.MODE_PRIVATE)
				.edit();
		write.putInt("channel_red_isenable_" + getAccount().getId(), num);
		write.commit();
	}

	public int getRedEnable() {
		SharedPreferences read = SApplication.this.getSharedPreferences(
				"channel_info", Context.MODE_PRIVATE);
		// Returns 1 until saveRedEnable has written a value for this account.
		int enab = read.getInt("channel_red_isenable_" + getAccount().getId(),
				1);
		return enab;
	}

	public String getRedInfo(String redID) {
		SharedPreferences read = SApplication.this.getSharedPreferences(
				"channel_info", Context.MODE_PRIVATE);
		String flag = read.getString("channel_red_info_" + getAccount().getId()
				+ "_" + redID, "");
		return flag;
	}

	public void saveTip(String file, boolean b) {
		// An empty name is ignored, so no key ending in an empty suffix is written.
		if (!AppUtils.isEmptyString(file)) {
			SharedPreferences.Editor write = SApplication.this
					.getSharedPreferences("channel_info", Context.MODE_PRIVATE)
					.edit();
			write.putBoolean("channel_tip_" + getAccount().getId() + "_" + file,
					b);
			write.commit();

		}
	}

	public boolean getTip(String file) {
		SharedPreferences read = SApplication.this.getSharedPreferences(
				"channel_info", Context.MODE_PRIVATE);
		boolean flag = read.getBoolean("channel_tip_" + getAccount().getId()
				+ "_" + file, false);
		return flag;
	}

	/**
	 * 保存置顶
	 */

	public void saveTop(String topID) {
		if (!AppUtils.isEmptyString(topID)) {
			SharedPreferences.Editor write = SApplication.this
					.getSharedPreferences("channel_info", Context.MODE_PRIVATE)
					.edit();
			write.putString("channel_top_" + getAccount().getId(), topID);
			write.commit();
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs before onCreate, so the classes in secondary dex files can be loaded by the time
		// initialization begins.
		MultiDex.install(this);
	}

	public void clearTop() {

		SharedPreferences.Editor write = SApplication.this
				.getSharedPreferences("channel_info", Context.MODE_PRIVATE)
				.edit();
		// Writes an empty value instead of removing the key, so getTop returns "" whether the top
		// item was cleared or never set.
		write.putString("channel_top_" + getAccount().getId(), "");
		write.commit();
	}

	public String getTop() {
		SharedPreferences read = SApplication.this.getSharedPreferences(
				"channel_info", Context.MODE_PRIVATE);
		String flag = read.getString("channel_top_" + getAccount().getId(), "");
		return flag;
	}

	/**
	 * 保存粉丝量
	 */
	public void saveFans(int num) {
		SharedPreferences.Editor write = SApplication.this
				.getSharedPreferences("channel_info", Context.MODE_PRIVATE)
				.edit();
		write.putInt("channel_fans_" + getAccount().getId(), num);
		write.commit();
	}

	public int getFans() {

		SharedPreferences read = SApplication.this.getSharedPreferences(
				"channel_info", Context.MODE_PRIVATE);
		return read.getInt("channel_fans_" + getAccount().getId(), 0);
	}

	/**
	 * 我的二维码 显示
	 */
	public void saveTwoCode(String url) {
		SharedPreferences.Editor write = SApplication.this
				.getSharedPreferences("channel_info", Context.MODE_PRIVATE)
				.edit();
		write.putString("channel_my_twocode_" + getAccount().getId(), url);
		write.commit();
	}

	public String getTwoCode() {

		SharedPreferences read = SApplication.this.getSharedPreferences(
				"channel_info", Context.MODE_PRIVATE);
		return read.getString("channel_my_twocode_" + getAccount().getId(), "");
	}

	// 频道视屏
	public void saveVideo(int video) {
		SharedPreferences.Editor write = SApplication.this
				.getSharedPreferences("channel_info", Context.MODE_PRIVATE)
				.edit();
		write.putInt("channel_video", video);
		write.commit();
	}

	public int getVideo() {

		SharedPreferences read = SApplication.this.getSharedPreferences(
				"channel_info", Context.MODE_PRIVATE);
		// Returns 2 until saveVideo has stored a value; unlike most of these settings, this key is
		// not tied to an account.
		return read.getInt("channel_video", 2);
	}

	public void saveProvince(String video) {

		SharedPreferences.Editor write = SApplication.this
				.getSharedPreferences("channel_info", Context.MODE_PRIVATE)
				.edit();
		write.putString("channel_province", video);
		write.commit();
	}

	public String getProvince() {
		SharedPreferences read = SApplication.this.getSharedPreferences(
				"channel_info", Context.MODE_PRIVATE);
		return read.getString("channel_province", "");
	}

	public void saveCity(String video) {
		SharedPreferences.Editor write = SApplication.this
				.getSharedPreferences("channel_info", Context.MODE_PRIVATE)
				.edit();
		write.putString("channel_city", video);
		write.commit();
	}

	public String getCity() {
		SharedPreferences read = SApplication.this.getSharedPreferences(
				"channel_info", Context.MODE_PRIVATE);
		return read.getString("channel_city", "");
	}

	public void saveArea(String video) {
		SharedPreferences.Editor write = SApplication.this
				.getSharedPreferences("channel_info", Context.MODE_PRIVATE)
				.edit();
		write.putString("channel_area", video);
		write.commit();
	}

	public String getArea() {
		SharedPreferences read = SApplication.this.getSharedPreferences(
				"channel_info", Context.MODE_PRIVATE);
		return read.getString("channel_area", "");
	}

	public void saveAddress(String address) {
		SharedPreferences.Editor write = SApplication.this
				.getSharedPreferences("channel_info", Context.MODE_PRIVATE)
				.edit();
		write.putString("channel_address", address);
		write.commit();
	}

	public static void showToast(final Object message) {
		// Posting to the main handler lets any thread call this; null or any type other than
		// Integer and String shows nothing.
		getInstance().mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (message instanceof Integer) {
					// A server-exception message is turned into a network-exception message when
					// the device has no connection.
					if (R.string.toast_server_exception == Integer
							.parseInt(message.toString())
							&& !AppUtils.isNetworkConnected()) {// 如果是服务器异常但是网络也连接不上提示是网路异常
						Toast.makeText(getInstance(),
								R.string.toast_network_exception,
								Toast.LENGTH_SHORT).show();
					} else {
						// An Integer that is not a string resource id throws
						// Resources.NotFoundException, which is caught and logged, so no toast
						// appears.
						try {
							Toast.makeText(getInstance(),
									Integer.parseInt(message.toString()),
									Toast.LENGTH_SHORT).show();
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						}
					}

				} else if (message instanceof String) {
					Toast.makeText(getInstance(), message.toString(),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	public static void showToastRes(Integer message) {
		// Unlike showToast, this and showToastText call Toast directly, so they must run on a
		// thread with a Looper, usually the main thread.
		Toast.makeText(getInstance(),
				getInstance().getResources().getString(message),
				Toast.LENGTH_SHORT).show();
	}

	public static void showToastText(String message) {
		Toast.makeText(getInstance(), message, Toast.LENGTH_SHORT).show();
	}

	public static SApplication getInstance() {
		// Returns null until onCreate has run.
		return instance;
	}

	/**
	 * Loaded from the database on first use and then cached; clearAccount forces a reload on the
	 * next call. With no stored account the app is used by a visitor, whose account is named after
	 * the device ("device_" and the device id) and is not cached.
	 */
	public AccountBean getAccount() {
		if (account == null) {
			// Returns the cached account if one is set; otherwise it reads the database on every
			// call until an account is stored there.
			account = ChannelDatabase2.getInstance().loadAccount();
		}
		if (account == null) {
			// A new visitor is built on each call, so changes made to it are not kept.
			AccountBean visitor = new AccountBean();
			visitor.setId("device_" + AppUtils.getDeviceId());
			return visitor;
		}
		return account;
	}

	public void clearAccount() {
		// The next getAccount call reads the database again, for example after a login or logout
		// has changed the stored account.
		account = null;
	}

	/**
	 * Auto-login is the saved account's flag; with no saved account it is off.
	 */
	public void setAutoLogin(boolean isAuto) {
		ChannelDatabase2.getInstance().updateAutoLogin(isAuto);
	}

	public boolean isAutoLogin() {
		return getAccount().isAuto();
	}

	public OpenfireBean getOpenfireAccount() {
		// Cached after the first load that is not null; nothing in this class resets it.
		if (openfireAccount == null) {
			openfireAccount = ChannelDatabase2.getInstance().loadOpenfire();
		}
		return openfireAccount;
	}

	public void incrementRef() {
		refCount++;
	}

	/**
	 * 当前App的Activity数减1
	 */
	public void decrementRef() {
		refCount--;
		// Values at or below zero are clamped to zero before the process is ended, so an extra
		// decrement also exits.
		if (refCount <= 0) {
			refCount = 0;
			exiting = true;
			// 退出App
			System.exit(0);
		}
	}

	/**
	 * App是否退出
	 */
	public boolean isExiting() {
		return exiting;
	}

	private void initHttpClient() {
		com.zhy.http.okhttp.cookie.CookieJarImpl cookieJar = new CookieJarImpl(
				new MemoryCookieStore());
		// Cookies live only in memory and are lost when the process ends; the interceptor rewrites
		// each URL before it is sent.
		OkHttpClient okHttpClient = new OkHttpClient.Builder()
				.cookieJar(cookieJar)
				.addInterceptor(apiServerInterceptor)
				.connectTimeout(timeout, TimeUnit.MILLISECONDS)
				.readTimeout(timeout, TimeUnit.MILLISECONDS).build();
		OkHttpUtils.initClient(okHttpClient);
		// Pictures load through the same client, so they follow channel.api.server as well.
		Glide.get(this).register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(okHttpClient));
	}

	/**
	 * With the system property channel.api.server set (e.g. http://127.0.0.1:8080), every request
	 * goes to that server instead, path and query kept; unset, requests go where they are sent.
	 */
	private static final Interceptor apiServerInterceptor = new Interceptor() {
		@Override
		public Response intercept(Chain chain) throws IOException {
			// The rewrite is applied to every request; with no server set, serverUrl returns the
			// URL unchanged and so does the request.
			Request request = chain.request();
			return chain.proceed(request.newBuilder().url(serverUrl(request.url().toString())).build());
		}
	};

	/**
	 * Where a request for this URL goes, by the same setting: the loaders that open their own
	 * connections (ImageLoader2, AppUtils.downloadFile) fetch the uploaded files through it too.
	 */
	public static String serverUrl(String url) {
		HttpUrl server = HttpUrl.parse(System.getProperty("channel.api.server", ""));
		HttpUrl target = HttpUrl.parse(url);
		if (server == null || target == null) {
			return url;
		}
		return target.newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build().toString();
	}

	private void initUploadManager() {
		uploadManager = createUploadManager(Zone.zone0);
	}

	private static UploadManager createUploadManager(Zone zone) {
		// Files larger than 512 KiB are uploaded in 256 KiB chunks; the timeouts are in seconds,
		// and no recorder is set, so an interrupted upload starts again from the first chunk.
		Configuration config = new Configuration.Builder()
				.chunkSize(256 * 1024)
				.putThreshhold(512 * 1024)
				.connectTimeout(10)
				.responseTimeout(60)
				.recorder(null)
				.zone(zone)
				.build();
		return new UploadManager(config);
	}

	/**
	 * With channel.api.server set, uploads go to that server too.
	 */
	public UploadManager getUploadManager() {
		String server = System.getProperty("channel.api.server");
		if (server != null) {
			// A new manager is built on each call while the property is set, and the same server
			// is used as both primary and backup address.
			return createUploadManager(new Zone(new ServiceAddress(server), new ServiceAddress(server)));
		}
		return uploadManager;
	}

	public static boolean putString(String key, String value) {
		// All three helpers use commit, which writes synchronously and returns whether the write
		// succeeded.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		return editor.commit();
	}

	public static boolean putBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		return editor.commit();
	}

	public static boolean putInt(String key, int value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		return editor.commit();
	}

}
