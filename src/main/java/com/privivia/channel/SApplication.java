/*
 * Application subclass that sets up process-wide services and keeps session state for the rest of
 * the app. onCreate first initializes the map SDK, then screen metrics, the image cache, the HTTP
 * client, the upload manager and the WeChat API. It then opens the shared "channel" preferences
 * and publishes itself through getInstance, so static helpers and other classes can reach it. Most
 * per-user settings live in a preferences file named by getChannelKey, with keys that also embed
 * the account id, so they need a current account. Location, region and video-mode values live in
 * the account-independent "channel_info" file, and toasts are posted through a main-thread
 * Handler.
 */
package com.privivia.channel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.view.WindowManager;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.privivia.channel.common.AppConstants;
import com.privivia.channel.store.MemberInfoStore;
import com.privivia.channel.bean.AccountBean;
import com.privivia.channel.bean.ActiviteBean;
import com.privivia.channel.bean.OpenfireBean;
import com.privivia.channel.utils.AppInitializer;
import com.privivia.channel.utils.ChannelKeyBuilder;
import com.privivia.channel.utils.CommonUtils;
import com.privivia.channel.utils.ConfigInitializer;
import com.privivia.channel.utils.DisplayInitializer;
import com.privivia.channel.utils.UIManager;
import com.qiniu.android.common.Zone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.cookie.CookieJarImpl;
import com.zhy.http.okhttp.cookie.store.MemoryCookieStore;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.FinalBitmap;

import okhttp3.OkHttpClient;

public class SApplication extends MultiDexApplication {

    /**
     * Backs the static put*Pref helpers; it stays null until onCreate assigns it, so calling those
     * helpers earlier throws NullPointerException.
     */
    public static SharedPreferences prefs;
    /**
     * Assigned in onCreate; getInstance returns null before that.
     */
    private static SApplication instance;
    /**
     * Filled by initDisplay and read by createBlankBitmap, so initDisplay has to run before
     * getBlankBitmap is first called.
     */
    public static int screenWidth; // 屏幕宽度
    public static int screenHeight; // 屏幕高度
    private int spaceSize; // 页面基本间距
    /**
     * Built once in initUploader; getUploadManager returns null until onCreate has run.
     */
    private UploadManager uploadManager;
    /**
     * Read by showErrorToast to decide whether error toasts appear outside auto-login; the default
     * name contains neither LoginActivity nor ForgetActivity.
     */
    private String currentActivityName = "BaseActivity";
    /**
     * Per-key overrides for the names returned by getDisplayName; logout empties it.
     */
    private HashMap<String, String> inputCache = new HashMap<>();
    public static FinalBitmap imageCache;
    private String headUrl;
    private Bitmap spotMaskBitmap;

    /**
     * Reuses one full-screen bitmap and rebuilds it when it was never made or has been recycled,
     * so a caller that recycles it gets a fresh one on the next call.
     */
    public Bitmap getBlankBitmap() {
        if (blankBitmap == null || blankBitmap.isRecycled()) {
            blankBitmap = createBlankBitmap();
        }
        return blankBitmap;
    }

    /**
     * Sized to the screen minus the status bar. For example, a 1080 x 1920 screen with a 72 px
     * status bar yields 1080 x 1848 in ARGB_8888, at four bytes per pixel, which is about 8 MB.
     */
    private static Bitmap createBlankBitmap() {
        return Bitmap.createBitmap(
                screenWidth, screenHeight - CommonUtils.getStatusBarHeight(), Bitmap.Config.ARGB_8888
        );
    }

    private Bitmap blankBitmap;
    private double latitude;
    private double longitude;
    private int pageIndex;
    private OpenfireBean openfireBean;
    private String token;
    private String userSign;
    private boolean payVerified;
    /**
     * Counter kept by incrementActiveCount and decrementActiveCount; when it reaches zero the
     * process ends.
     */
    private int activeCount;
    /**
     * Becomes true only when decrementActiveCount drops the count to zero; logout sets it back to
     * false.
     */
    private boolean exited;
    private AccountBean account;
    private ActiviteBean activite;
    /**
     * Name of the preferences file for per-account settings, derived from the account id in
     * getChannelKey.
     */
    private String channelKey;
    private String baseUrl;
    private boolean refreshing;
    /**
     * Starts true; startTipDelay clears it for ten seconds, and either delayTask or
     * setAutoLogin(true) sets it back.
     */
    private boolean tipReady = true;
    private boolean flagSet=false;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Created in onCreate, which runs on the main thread, so the Handler binds to the main looper
     * and Runnables posted to it run there.
     */
    private Handler mainHandler;
    public static boolean enabled = true;
    //微信 api
    public static IWXAPI wxApi;
    @Override
    public void onCreate() {
        super.onCreate();
        SDKInitializer.initialize(this);
        mainHandler = new Handler();
        // instance is published before the init helpers below, so getInstance is already non-null
        // while they run.
        instance = this;
        // Must come before anything that reads screenWidth or screenHeight, such as
        // getBlankBitmap.
        initDisplay();
        initImageCache();
        initHttpClient();
        initUploader();
        initWxApi();
        // prefs is assigned before AppInitializer.init runs, so the static put*Pref helpers work
        // from this point on.
        SApplication.prefs = getSharedPreferences("channel",MODE_PRIVATE);
        AppInitializer.init(this);
        timer=new Timer();
        timerTask=new TimerTask() {
            @Override
            public void run() {
                Message message=new Message();
                message.what=1;
                messageHandler.sendMessage(message);
            }
        };
    }

    /**
     * Creates the WeChat API handle and registers the app id with it; the third argument turns on
     * the SDK's signature check. wxApi stays null until onCreate reaches this call.
     */
    public void initWxApi(){
        wxApi=WXAPIFactory.createWXAPI(this,"YOUR_WX_APP_ID",true);
        wxApi.registerApp("YOUR_WX_APP_ID");
    }


    public boolean isFlagSet() {
        return flagSet;
    }

    public void setFlagSet(boolean flagSet) {
        this.flagSet = flagSet;
    }
    Handler messageHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };


    /**
     * The first call decodes the drawable and converts it to an alpha-only mask; the mask is
     * rebuilt only if the cached copy has been recycled.
     */
    public Bitmap getSpotMaskBitmap() {
        if (spotMaskBitmap == null || spotMaskBitmap.isRecycled()) {
            spotMaskBitmap = createAlphaMask(BitmapFactory.decodeResource(
                    getResources(), R.drawable.spot_mask));
        }
        return spotMaskBitmap;
    }

    /**
     * Drawing the decoded image onto an ALPHA_8 bitmap keeps only each pixel's alpha and drops the
     * colour. The result has the source's width and height at one byte per pixel.
     */
    private static Bitmap createAlphaMask(Bitmap spot) {
        Bitmap bitmap = Bitmap.createBitmap(spot.getWidth(), spot.getHeight(), Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(spot, 0.0F, 0.0F, null);
        return bitmap;
    }

    /**
     * showErrorToast tests the name stored here for LoginActivity or ForgetActivity, so a screen
     * that wants error toasts outside auto-login has to record its name.
     */
    public void setCurrentActivityName(String currentActivityName) {
        this.currentActivityName = currentActivityName;
    }

    public String getCurrentActivityName() {
        return currentActivityName;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public void putInputCache(String key, String name) {
        inputCache.put(key, name);
    }

    /**
     * Falls back to the account nickname when the key is absent or its cached value is empty. For
     * example, after putInputCache("a", ""), getDisplayName("a") returns the nickname. Both
     * fallback cases need a current account.
     */
    public String getDisplayName(String key) {
        if (!inputCache.containsKey(key)) return getAccount().getNickName();
        return CommonUtils.isEmpty(inputCache.get(key)) ?
                getAccount().getNickName() : inputCache.get(key);
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }


    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Calling getAccount first loads the account from MemberInfoStore if needed; with no account
     * the result is an empty string rather than null.
     */
    public String getAccountId() {
        getAccount();
        return (account != null) ?
                account.getId() : "";
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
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

    private void initImageCache() {
        baseUrl = AppConstants.IMAGE_CACHE_PATH;
        imageCache = FinalBitmap.create(getApplicationContext());
        imageCache.c(4).a(baseUrl).b(209715200)
                .a(0.7F).a(52428800)
                .a(false);
    }

    private void initDisplay() {
        // getBaseSpacing returns this value, the pixel size of the space_50 dimension.
        spaceSize = getResources().getDimensionPixelSize(R.dimen.space_50);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The screen size comes from the default display and is kept in static fields shared by
        // createBlankBitmap and any other reader.
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();
        ConfigInitializer.init();
        DisplayInitializer.init();
        UIManager.getInstance().init(this);
        // Makes object sorts through Arrays.sort and Collections.sort use the legacy merge sort,
        // which does not throw IllegalArgumentException when a comparator breaks its contract.
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
    }

    public int getBaseSpacing() {
        return spaceSize;
    }

    public ActiviteBean getActivite() {
        return activite;
    }

    public void setActivite(ActiviteBean activite) {
        this.activite = activite;
    }

    public boolean isPayVerified() {
        return payVerified;
    }

    public void setPayVerified(boolean payVerified) {
        this.payVerified = payVerified;
    }

    /**
     * Built from the current account id on first use and then kept. Nothing in this class resets
     * it, so the file name does not change when clearAccount or logout run. The first call needs a
     * current account.
     */
    private String getChannelKey() {
        if (channelKey == null) {
            channelKey = ChannelKeyBuilder.build(getAccount().getId());
        }
        return channelKey;
    }

    public void setAutoLogin(boolean isAuto) {
        // 开启自动登录时取消延时任务并允许显示提示
        if (isAuto) {
            mainHandler.removeCallbacks(delayTask);
            tipReady = true;
        }
        // The flag goes into the per-account file under a fixed key; commit writes it
        // synchronously before returning.
        SharedPreferences.Editor editor = getSharedPreferences(getChannelKey(), Context.MODE_PRIVATE).edit();
        editor.putBoolean("channel_isauto", isAuto);
        editor.commit();
    }

    /**
     * Returns false without touching preferences when there is no account, which also keeps
     * getChannelKey from being called without one; showErrorToast depends on this check.
     */
    public boolean isAutoLogin() {
        if (getAccount() == null) return false;
        return getSharedPreferences(getChannelKey(), Context.MODE_PRIVATE)
                .getBoolean("channel_isauto", false);
    }

    /**
     * Records the current time in milliseconds as the tip marker for this account and chat, so
     * hasMessageTip then reports true. Empty chat ids are ignored.
     */
    public void markMessageTip(final String chatId) {
        if (CommonUtils.isEmpty(chatId)) return;
        SharedPreferences.Editor editor = getSharedPreferences(getChannelKey(), Context.MODE_PRIVATE).edit();
        editor.putLong("channel_messagetip_" + getAccount().getId() + "_" + chatId, System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Uses the same key as markMessageTip but stores the given value, so setMessageTipTime(id, 0)
     * makes hasMessageTip(id) false again.
     */
    public void setMessageTipTime(String chatId, int time) {
        if (CommonUtils.isEmpty(chatId)) return;
        SharedPreferences.Editor editor = getSharedPreferences(getChannelKey(), Context.MODE_PRIVATE).edit();
        editor.putLong("channel_messagetip_" + getAccount().getId() + "_" + chatId, time);
        editor.commit();
    }

    /**
     * Writes the in-memory coordinates as strings to the account-independent channel_info file,
     * which loadLocation reads when the per-account file holds nothing usable.
     */
    public void saveLocation() {
        SharedPreferences.Editor editor = getSharedPreferences("channel_info", Context.MODE_PRIVATE).edit();
        editor.putString("channel_lation", latitude + "");
        editor.putString("channel_lontion", longitude + "");
        editor.commit();
    }

    /**
     * Zeroes the coordinates in the per-account file, so loadLocation moves them to channel_info
     * only once.
     */
    private void clearLocation() {
        SharedPreferences.Editor editor = getSharedPreferences(getChannelKey(), Context.MODE_PRIVATE).edit();
        editor.putString("channel_lation", "0");
        editor.putString("channel_lontion", "0");
        editor.commit();
    }

    /**
     * Reads the per-account file first. A positive latitude there is copied into channel_info and
     * then zeroed per account; otherwise both values come from channel_info. For example, a stored
     * per-account latitude of 31.2 is moved, and the next call reads 31.2 back from channel_info.
     * A zero or negative latitude takes the channel_info branch. The fields are overwritten in
     * both cases before the LatLng is built.
     */
    public LatLng loadLocation() {
        latitude = Double.parseDouble(getSharedPreferences(getChannelKey(), Context.MODE_PRIVATE)
                .getString("channel_lation", "0"));
        longitude = Double.parseDouble(getSharedPreferences(getChannelKey(), Context.MODE_PRIVATE)
                .getString("channel_lontion", "0"));
        if (latitude > 0) {
            saveLocation();
            // 将用户登录状态下的坐标数清空
            clearLocation();
        } else {
            latitude = Double.parseDouble(getSharedPreferences("channel_info", Context.MODE_PRIVATE)
                    .getString("channel_lation", "0"));
            longitude = Double.parseDouble(getSharedPreferences("channel_info", Context.MODE_PRIVATE)
                    .getString("channel_lontion", "0"));
        }
        return new LatLng(latitude, longitude);
    }

    public boolean isTipReady() {
        return tipReady;
    }

    /**
     * Each call posts delayTask again, so tipReady turns true when the earliest pending post runs,
     * ten seconds after the call that posted it. setAutoLogin(true) removes every pending post at
     * once.
     */
    public void startTipDelay() {
        tipReady = false;
        mainHandler.postDelayed(delayTask, 10 * 1000);
    }

    Runnable delayTask = new Runnable() {
        @Override
        public void run() {
            tipReady = true;
        }
    };

    /**
     * Keys include both the account id and the caller's key, so each account keeps its own texts;
     * getInputText returns an empty string when nothing was stored.
     */
    public void putInputText(String key, String text) {
        SharedPreferences.Editor editor = getSharedPreferences(getChannelKey(), Context.MODE_PRIVATE).edit();
        editor.putString("channel_inputtext_" + getAccount().getId() + "_" + key, text);
        editor.commit();
    }

    public String getInputText(String key) {
        return getSharedPreferences(getChannelKey(), Context.MODE_PRIVATE)
                .getString("channel_inputtext_" + getAccount().getId() + "_" + key, "");
    }

    /**
     * True only when the stored marker is positive; the default 0 and a value set back to 0 both
     * read as no tip.
     */
    public boolean hasMessageTip(String chatId) {
        return getSharedPreferences(getChannelKey(), Context.MODE_PRIVATE)
                .getLong("channel_messagetip_" + getAccount().getId() + "_" + chatId, 0) > 0;
    }

    public void setRedEnabled(int is) {
        SharedPreferences.Editor editor = getSharedPreferences(getChannelKey(), Context.MODE_PRIVATE).edit();
        editor.putInt("channel_red_isenable_" + getAccount().getId(), is);
        editor.commit();
    }

    /**
     * Returns an int flag rather than a boolean, defaulting to 1 until setRedEnabled stores a
     * value.
     */
    public int isRedEnabled() {
        return getSharedPreferences(getChannelKey(), Context.MODE_PRIVATE)
                .getInt("channel_red_isenable_" + getAccount().getId(), 1);
    }

    public String getRedInfo(String openfireJid) {
        return getSharedPreferences(getChannelKey(), Context.MODE_PRIVATE)
                .getString("channel_red_info_" + getAccount().getId() + "_" + openfireJid, "");
    }

    /**
     * Per-account boolean flags keyed by tip id; empty ids are ignored on write, and isTip
     * defaults to false.
     */
    public void setTip(String tipId, boolean tip) {
        if (CommonUtils.isEmpty(tipId)) return;
        SharedPreferences.Editor editor = getSharedPreferences(getChannelKey(), Context.MODE_PRIVATE).edit();
        editor.putBoolean("channel_tip_" + getAccount().getId() + "_" + tipId, tip);
        editor.commit();
    }

    public boolean isTip(String tipId) {
        return getSharedPreferences(getChannelKey(), Context.MODE_PRIVATE)
                .getBoolean("channel_tip_" + getAccount().getId() + "_" + tipId, false);
    }

    /**
     * Empty ids are ignored here, so clearing has to go through clearTopId.
     */
    public void setTopId(String topId) {
        if (CommonUtils.isEmpty(topId)) return;
        SharedPreferences.Editor editor = getSharedPreferences(getChannelKey(), Context.MODE_PRIVATE).edit();
        editor.putString("channel_top_" + getAccount().getId(), topId);
        editor.commit();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, before onCreate, so that classes in secondary dex
        // files can be loaded.
        MultiDex.install(this);
    }

    /**
     * Stores an empty string rather than removing the key, so getTopId returns "" both after
     * clearing and when nothing was ever set.
     */
    public void clearTopId() {
        SharedPreferences.Editor editor = getSharedPreferences(getChannelKey(), Context.MODE_PRIVATE).edit();
        editor.putString("channel_top_" + getAccount().getId(), "");
        editor.commit();
    }

    public String getTopId() {
        return getSharedPreferences(getChannelKey(), Context.MODE_PRIVATE)
                .getString("channel_top_" + getAccount().getId(), "");
    }

    /**
     * These counters and the TwoCode URL are stored per account; unset values read as 0 or an
     * empty string.
     */
    public void setFansCount(int count) {
        SharedPreferences.Editor editor = getSharedPreferences(getChannelKey(), Context.MODE_PRIVATE).edit();
        editor.putInt("channel_fans_" + getAccount().getId(), count);
        editor.commit();
    }

    public int getFansCount() {
        return getSharedPreferences(getChannelKey(), Context.MODE_PRIVATE)
                .getInt("channel_fans_" + getAccount().getId(), 0);
    }

    public void setMyPraise(int count) {
        SharedPreferences.Editor editor = getSharedPreferences(getChannelKey(), Context.MODE_PRIVATE).edit();
        editor.putInt("channel_my_praise_" + getAccount().getId(), count);
        editor.commit();
    }

    public int getMyPraise() {
        return getSharedPreferences(getChannelKey(), Context.MODE_PRIVATE)
                .getInt("channel_my_praise_" + getAccount().getId(), 0);
    }

    public void setMyTwoCode(String url) {
        SharedPreferences.Editor editor = getSharedPreferences(getChannelKey(), Context.MODE_PRIVATE).edit();
        editor.putString("channel_my_twocode_" + getAccount().getId(), url);
        editor.commit();
    }

    public String getMyTwoCode() {
        return getSharedPreferences(getChannelKey(), Context.MODE_PRIVATE)
                .getString("channel_my_twocode_" + getAccount().getId(), "");
    }

    /**
     * Stored in channel_info, so all accounts share this setting; getVideoMode returns 2 until a
     * mode is saved.
     */
    public void setVideoMode(int videoMode) {
        SharedPreferences.Editor editor = getSharedPreferences("channel_info", Context.MODE_PRIVATE).edit();
        editor.putInt("channel_video", videoMode);
        editor.commit();
    }

    public int getVideoMode() {
        return getSharedPreferences("channel_info", Context.MODE_PRIVATE).getInt("channel_video", 2);
    }

    public void sendOchatBroadcast(int type) {
        Intent intent = new Intent("com.roya.ochat.V2");
        intent.putExtra("type", 100);
        sendBroadcast(intent);
    }

    /**
     * Loads the URL from the account only while the cache is empty, so after logout clears the
     * cache the next call reads the account again. setHeadUrl2 updates both copies together.
     */
    public String getHeadUrl2() {
        if (CommonUtils.isEmpty(headUrl)) headUrl = getAccount().getHeadUrl();
        return headUrl;
    }

    public void setHeadUrl2(String headUrl) {
        getAccount().setHeadUrl(headUrl);
        this.headUrl = headUrl;
    }


    /**
     * Region names and codes are stored in channel_info and shared across accounts; the getters
     * return empty strings until a value is set.
     */
    public void setProvince(String province) {
        SharedPreferences.Editor editor = getSharedPreferences("channel_info", Context.MODE_PRIVATE).edit();
        editor.putString("channel_province", province);
        editor.commit();
    }

    public String getProvince() {
        return getSharedPreferences("channel_info", Context.MODE_PRIVATE).getString("channel_province", "");
    }

    public void setCity(String city) {
        SharedPreferences.Editor editor = getSharedPreferences("channel_info", Context.MODE_PRIVATE).edit();
        editor.putString("channel_city", city);
        editor.commit();
    }

    public String getCity() {
        return getSharedPreferences("channel_info", Context.MODE_PRIVATE).getString("channel_city", "");
    }

    public void setArea(String area) {
        SharedPreferences.Editor editor = getSharedPreferences("channel_info", Context.MODE_PRIVATE).edit();
        editor.putString("channel_area", area);
        editor.commit();
    }

    public String getArea() {
        return getSharedPreferences("channel_info", Context.MODE_PRIVATE).getString("channel_area", "");
    }


    public void setAddress(String address) {
        SharedPreferences.Editor editor = getSharedPreferences("channel_info", Context.MODE_PRIVATE).edit();
        editor.putString("channel_address", address);
        editor.commit();
    }

    public void setProvinceCode(String province) {
        SharedPreferences.Editor editor = getSharedPreferences("channel_info", Context.MODE_PRIVATE).edit();
        editor.putString("channel_province_CODE", province);
        editor.commit();
    }

    public String getProvinceCode() {
        return getSharedPreferences("channel_info", Context.MODE_PRIVATE).getString("channel_province_CODE", "");
    }

    public void setCityCode(String city) {
        SharedPreferences.Editor editor = getSharedPreferences("channel_info", Context.MODE_PRIVATE).edit();
        editor.putString("channel_city_CODE", city);
        editor.commit();
    }

    public String getCityCode() {
        return getSharedPreferences("channel_info", Context.MODE_PRIVATE).getString("channel_city_CODE", "");
    }

    public void setAreaCode(String area) {
        SharedPreferences.Editor editor = getSharedPreferences("channel_info", Context.MODE_PRIVATE).edit();
        editor.putString("channel_area_CODE", area);
        editor.commit();
    }

    public String getAreaCode() {
        return getSharedPreferences("channel_info", Context.MODE_PRIVATE).getString("channel_area_CODE", "");
    }


    /**
     * Accepts a string resource id as an Integer or literal text as a String; any other type
     * produces no toast. Every toast is posted to mainHandler, so this may be called from any
     * thread, but onCreate must have run because it reads getInstance.
     */
    public static void showErrorToast(final Object obj) {
        // With auto-login on, every Integer or String is shown as given.
        if (getInstance().isAutoLogin()) {
            getInstance().mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (obj instanceof Integer) {
                        // The server-exception id is replaced by the network-exception text when
                        // no network is available.
                        if (R.string.toast_server_exception == Integer.parseInt(obj.toString()) && !CommonUtils.isNetworkAvailable()) {
                            Toast.makeText(getInstance(), R.string.toast_network_exception, Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                // An Integer that is not a valid string resource throws
                                // Resources.NotFoundException, which is caught and logged, so no
                                // toast appears.
                                Toast.makeText(getInstance(), Integer.parseInt(obj.toString()), Toast.LENGTH_SHORT).show();
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (obj instanceof String) {
                        Toast.makeText(getInstance(), obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // Without auto-login, the 99003 error id is always dropped; Strings pass this check.
            if (!(obj instanceof Integer) ||
                    R.string.toast_error_99003 != Integer.parseInt(obj.toString())) {
                String activeName = getInstance().getCurrentActivityName();
                // Only screens whose recorded name contains LoginActivity or ForgetActivity get
                // the same handling as the auto-login branch.
                if (activeName.contains("LoginActivity") || activeName.contains("ForgetActivity") ||
                        getInstance().isAutoLogin()) {
                    getInstance().mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (obj instanceof Integer) {
                                if (R.string.toast_server_exception == Integer.parseInt(obj.toString()) && !CommonUtils.isNetworkAvailable()) {
                                    Toast.makeText(getInstance(), R.string.toast_network_exception, Toast.LENGTH_SHORT).show();
                                } else {
                                    try {
                                        Toast.makeText(getInstance(), Integer.parseInt(obj.toString()), Toast.LENGTH_SHORT).show();
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    } catch (Resources.NotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else if (obj instanceof String) {
                                Toast.makeText(getInstance(), obj.toString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    // On any other screen Strings are dropped and only three ids produce a toast;
                    // the need-join id is shown with the need-login text.
                    if ((obj instanceof Integer)) {
                        if (R.string.toast_need_join == Integer.parseInt(obj.toString())) {
                            getInstance().mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getInstance(), R.string.toast_need_login, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        if (R.string.toast_register_failure == Integer.parseInt(obj.toString())) {
                            getInstance().mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getInstance(), R.string.toast_register_failure, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        if (R.string.toast_need_login == Integer.parseInt(obj.toString())) {
                            getInstance().mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getInstance(), R.string.toast_need_login, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike showErrorToast, these two helpers call Toast directly, so they have to run on a
     * thread with a Looper, normally the main thread.
     */
    public static void showResourceToast(Integer resId) {
        Toast.makeText(getInstance(), getInstance().getResources().getString(resId), Toast.LENGTH_SHORT).show();
    }

    public static void showTextToast(String string) {
        Toast.makeText(getInstance(), string, Toast.LENGTH_SHORT).show();
    }


    public static SApplication getInstance() {
        return instance;
    }

    public AccountBean getAccount() {
        // Loads the account lazily from MemberInfoStore and keeps it. clearAccount forces a reload
        // on the next call, and a null result from the store is retried on every call.
        if (account == null) account = MemberInfoStore.getInstance().getCurrentAccount();
        return account;
    }

    public void clearAccount() {
        account = null;
    }

    /**
     * Resets exited, empties the name and head-URL caches, drops openfireBean, and turns off
     * auto-login and clears the password on the cached account. The account itself stays cached;
     * clearAccount is needed to reload it.
     */
    public void logout() {
        exited = false;
        inputCache.clear();
        headUrl = null;
        account = getAccount();
        if (account != null) {
            account.setAuto(false);
            account.setPassword(null);
        }
        if (openfireBean != null) {
            openfireBean = null;
        }
    }

    public void incrementActiveCount() {
        activeCount++;
    }

    /**
     * When the count reaches zero or below it is clamped to 0, exited is set, and System.exit(0)
     * ends the whole process. For example, two increments followed by two decrements exit on the
     * second decrement.
     */
    public void decrementActiveCount() {
        activeCount--;
        if (activeCount <= 0) {
            activeCount = 0;
            exited = true;
            System.exit(0);
        }
    }

    public boolean isExited() {
        return exited;
    }

    private void initHttpClient() {
        // Cookies live in a MemoryCookieStore, so they last only as long as the process; the
        // finished client is installed globally in OkHttpUtils.
        CookieJarImpl cookieJar = new CookieJarImpl(new MemoryCookieStore());
        // 使用系统默认的证书校验
        OkHttpClient client = new OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .build();
        OkHttpUtils.initClient(client);
    }

    private void initUploader() {
        // Files larger than the 512 KB threshold are uploaded in 256 KB chunks: a 1 MB file goes
        // up in four pieces, while a 400 KB file goes in a single request.
        Configuration configuration = new Configuration.Builder()
                .chunkSize(256 * 1024)  //分片上传时，每片的大小
                .putThreshhold(512 * 1024)  // 启用分片上传阀值
                .connectTimeout(10) // 链接超时，单位秒
                .responseTimeout(60) // 服务器响应超时，单位秒
                .recorder(null)  // recorder分片上传时，已上传片记录器
                .zone(Zone.zone0) // 设置区域
                .build();
        uploadManager = new UploadManager(configuration);
    }

    public UploadManager getUploadManager() {
        return uploadManager;
    }

    /**
     * The three static writers use the "channel" file held in prefs and return the result of
     * commit, which writes synchronously.
     */
    public static boolean putStringPref(String name, String value) {
        SharedPreferences.Editor editor = SApplication.prefs.edit();
        editor.putString(name, value);
        return editor.commit();
    }

    public static boolean putBooleanPref(String name, boolean value) {
        SharedPreferences.Editor editor = SApplication.prefs.edit();
        editor.putBoolean(name, value);
        return editor.commit();
    }

    public static boolean putIntPref(String name, int value) {
        SharedPreferences.Editor editor = SApplication.prefs.edit();
        editor.putInt(name, value);
        return editor.commit();
    }


}
