/*
 * Runs the signed-in user's own profile screen: a square zooming header pager over the head icon,
 * an editable grid of profile icons, voice and video introductions, and the nickname, sex,
 * birthday and signature lines. Data is first taken from the MemberInfoStore cache in onCreate and
 * is replaced when the icon helper reports fresh server JSON through onEvent, which goes to
 * parseUserInfo. Adapters, the helper and other screens report back through onEvent codes and app
 * broadcasts. Each change is written to memberInfo, saved with MemberInfoStore and usually
 * announced with ACTION_MYINFO_CHANGE. Blocking work (media probing, synchronous HTTP) runs on a
 * private HandlerThread, and view updates return to the main thread through uiHandler.
 */
package com.privivia.channel.ui.me;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.common.AppConstants;
import com.privivia.channel.adapter.TransparentAdapter;
import com.privivia.channel.adapter.PictureAdapter;
import com.privivia.channel.adapter.IconAdapter;
import com.privivia.channel.store.MemberInfoStore;
import com.privivia.channel.bean.AccountBean;
import com.privivia.channel.bean.DynamicBean;
import com.privivia.channel.bean.MemberIcon;
import com.privivia.channel.bean.MemberInfoBean;
import com.privivia.channel.listener.AnimationEndListener;
import com.privivia.channel.presenter.BasePresenter;
import com.privivia.channel.presenter.ImageIconHelper;
import com.privivia.channel.imgselect.imgloader.ImgSelectActivity;
import com.privivia.channel.network.http.ResponseCallback;
import com.privivia.channel.network.http.HttpClient;
import com.privivia.channel.network.http.HttpUtils;
import com.privivia.channel.network.upload.QiniuUploader;
import com.privivia.channel.record.RecordManager;
import com.privivia.channel.ui.VideoActivity;
import com.privivia.channel.ui.channel.ChannelVideoActivity;
import com.privivia.channel.utils.CommonUtils;
import com.privivia.channel.utils.ImageLoader;
import com.privivia.channel.view.AllPageTransformer;
import com.privivia.channel.view.AutoScrollViewPager;
import com.privivia.channel.view.HackyViewPager;
import com.privivia.channel.view.HorizontalListView;
import com.privivia.channel.view.ShareDialog;
import com.ecloud.pulltozoomview.PullToZoomScrollViewEx;
import com.qiniu.android.http.ResponseInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;

/**
 * Work is split across two handlers. updateHandler runs on the realtimeThread looper for media
 * probing and icon sort requests. uiHandler runs on the main looper for view refreshes. Because
 * they are separate handlers, their message codes may overlap.
 */
public class MyInfoActivity extends SwipeBackActivity implements View.OnClickListener {
    /**
     * Endpoint posted synchronously by sortIcons with userIconId and sortNo; it must only be
     * called from the background thread.
     */
    private static final String URL_MODIFY_ICON_SORT = "https://api.app.example/user/icon/sort/modify";
    /**
     * Request code for the multi-image picker; onActivityResult uploads the returned files when it
     * sees it.
     */
    private static final int OPEN_IMAGE = 10;
    /**
     * Messages for updateHandler (background thread); obj carries a local file path or, for
     * sorting, the Bundle carries the icon id and position.
     */
    private static final int UPDATE_AMR_PATH = 2;
    private static final int UPDATE_HEAD_ICONS = 3;
    private static final int UPDATE_SORT_ICONS = 4;
    private static final int UPDATE_VCR_PATH = 5;
    /**
     * Shared request code for both the video recorder and the voice screen.
     */
    private static final int OPEN_VCR = 3;
    /**
     * Codes handled by uiHandler on the main thread; they reuse numbers from the background set
     * without clashing.
     */
    private static final int UPDATE_UI = 5;
    private static final int UPDATE_DEFAULTS = 4;

    /**
     * Full-screen icon preview pager; its visibility decides what back, swipe-back and the right
     * title button do.
     */
    private HackyViewPager photoPager;
    private View detailsLayout;
    private ImageView layerImage;
    private AutoScrollViewPager headPager;
    private GridView iconGrid;
    private PullToZoomScrollViewEx scrollView;
    private ImageView headImage;
    private View bottomLayout;
    /**
     * Icon display list. Index 0 holds the "isAddButton" marker once icons are loaded, so the icon
     * at iconIds index i is at iconUrls index i + 1. The iconPaths and iconIds lists stay in step
     * with each other without that offset.
     */
    private List<String> iconUrls = new ArrayList<String>();
    private List<String> iconPaths = new ArrayList<String>();
    private List<String> iconIds = new ArrayList<String>();
    /**
     * Current voice and video paths, either server-relative paths from the profile or local files
     * after recording; empty or null means nothing recorded.
     */
    private String voicePath;
    private String vcrPath;
    /**
     * Profile bean mirrored into MemberInfoStore after every edit; set to an empty bean when there
     * is no cache, so most code still null-checks it because callbacks may run early.
     */
    private MemberInfoBean memberInfo;
    /**
     * Shared with PictureAdapter; setting praises on it changes what the praise strip shows.
     */
    private DynamicBean dynamicBean = new DynamicBean();
    private HorizontalListView praiseGallery;
    private View voiceLayout, videoLayout;
    private TextView signatureText, nameText, sexText, praiseText, positionText;
    private PictureAdapter praiseAdapter;
    private TransparentAdapter headAdapter;
    private IconAdapter iconAdapter;
    private View dotFirst, dotSecond;
    /**
     * Background looper for the blocking work in prepareMediaUpload and sortIcons; started in
     * setupListeners and quit in onDestroy.
     */
    private HandlerThread realtimeThread;
    private Handler updateHandler;
    private ImageIconHelper iconPresenter;
    /**
     * Per-icon checked flags keyed by icon index; onPause resets one entry for each current icon
     * id to false.
     */
    private HashMap<Integer, Boolean> checkedMap = new HashMap<Integer, Boolean>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: views must exist before loadUserInfo writes into them, and
        // setupListeners creates the background handler and receiver only after the state they
        // touch has been filled.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pull_to_zoom_scroll_view);
        initViews();
        loadUserInfo();
        setupListeners();
    }

    private void initViews() {
        // Builds the title bar and zoom header first; the activity-level lookups below can also
        // reach ids inside the attached head, zoom and content views.
        initTitleBar();
        setTitleText(SApplication.getInstance().getAccount().getNickName(), true);
        setupTitleBar();
        initHeaderViews();
        scrollView = (PullToZoomScrollViewEx) findViewById(R.id.scroll_view);
        //pager
        photoPager = (HackyViewPager) findViewById(R.id.expanded_image);
        //bottom
        bottomLayout = findViewById(R.id.ll_bottom);
        //signature
        detailsLayout = findViewById(R.id.ll_my_details);
        signatureText = (TextView) findViewById(R.id.tv_signture);
        nameText = (TextView) findViewById(R.id.tv_name);
        sexText = (TextView) findViewById(R.id.tv_sex);
        praiseText = (TextView) findViewById(R.id.tv_parise);
        positionText = (TextView) findViewById(R.id.tv_position);
        //praise
        praiseGallery = (HorizontalListView) findViewById(R.id.parise_gallery);
    }

    private void initHeaderViews() {
        // Inflates three views and hands them to the pull-to-zoom container: headView floats over
        // the zoom area, zoomView scales when pulled, and contentView scrolls below.
        PullToZoomScrollViewEx scrollView = (PullToZoomScrollViewEx) findViewById(R.id.scroll_view);
        View headView = LayoutInflater.from(this).inflate(R.layout.profile_head_view, null, false);
        View zoomView = LayoutInflater.from(this).inflate(R.layout.list_head_zoom_view, null, false);
        View contentView = LayoutInflater.from(this).inflate(R.layout.view_my_head_footer, null, false);
        scrollView.setHeaderView(headView);
        scrollView.setZoomView(zoomView);
        scrollView.setScrollContentView(contentView);
        //video、voice
        voiceLayout = headView.findViewById(R.id.ll_my_voice);
        videoLayout = headView.findViewById(R.id.ll_my_video);
        dotFirst = headView.findViewById(R.id.v_1);
        dotSecond = headView.findViewById(R.id.v_2);
        layerImage = (ImageView) headView.findViewById(R.id.iv_layer);
        //portraits
        headImage = (ImageView) zoomView.findViewById(R.id.iv_head);
        //grid view
        iconGrid = (GridView) contentView.findViewById(R.id.my_info_image_list);
        // Keeps the grid from taking focus, so the enclosing scroll view is not scrolled to it
        // when it lays out.
        iconGrid.setFocusable(false);
        //view pager
        int height = SApplication.screenWidth;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(SApplication.screenWidth, height);
        scrollView.setHeaderLayoutParams(layoutParams);
        headAdapter = new TransparentAdapter(this);
        // Pages come from headAdapter; refreshHeadIcons later resets its data and re-attaches it.
        headPager = (AutoScrollViewPager) zoomView.findViewById(R.id.view_pager);
        headPager.setAdapter(headAdapter);
        headPager.setPageTransformer(true, new AllPageTransformer(AllPageTransformer.PageEffect.ACCORD));
    }

    /**
     * Switches the title bar into preview mode. The background -16777216 is opaque black as an
     * ARGB int. The right title button becomes delete, which onClick turns into confirmDeleteIcon
     * while photoPager is visible.
     */
    private void showDetailMode() {
        photoPager.setBackgroundColor(-16777216);
        // The praise adapter is created once and reused on later previews; it shares dynamicBean,
        // so the praise flag set in onEvent 102 shows here.
        if (praiseAdapter == null) {
            praiseAdapter = new PictureAdapter(this);
            praiseAdapter.setListener(this);
            praiseAdapter.setDynamicBean(dynamicBean);
        }
        praiseGallery.setAdapter(praiseAdapter);
        setTitleBar(R.string.title_my_head, R.string.title_delete);
        updateTitleBar();
        bottomLayout.setVisibility(View.VISIBLE);
        // Fades the bottom bar in; hideDetailMode hides it without an animation.
        bottomLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha_in));
    }

    private void hideDetailMode() {
        // Undoes showDetailMode: background 0 is transparent, title color -1 is opaque white, and
        // the title goes back to the nickname with its normal buttons.
        photoPager.setBackgroundColor(0);
        setTitleText(SApplication.getInstance().getAccount().getNickName(), true);
        setTitleBarColor(-1);
        setupTitleBar();
        updateTitleBar();
        bottomLayout.setVisibility(View.INVISIBLE);

    }

    /**
     * Shows the trimmed signature, or the hint text when the signature is null or only whitespace.
     * Then it refreshes the sex line and both icon views, so memberInfo must be non-null here.
     */
    private void refreshSignature() {
        String defaultSign = getString(R.string.hint_signture);
        String nickname = (null == memberInfo.getRealSignture()
                || CommonUtils.isEmptyString(memberInfo.getRealSignture().trim())) ? defaultSign : memberInfo.getRealSignture().trim();
        signatureText.setText(nickname);
        setSexText(memberInfo.getSex(), memberInfo.getBirthday());
        refreshHeadIcons();
    }

    private void openImageSelector() {
        // Caps the total at 24 icons and one pick at 9. For example, 10 icons allow 9, 20 icons
        // allow 24 − 20 = 4, and 24 or more give 0, which shows the limit toast instead of opening
        // the picker.
        int can_select_num = 9;
        if ((24 - iconIds.size()) < 9) {
            can_select_num = 24 - iconIds.size() > 0 ? (24 - iconIds.size()) : 0;
        }

        if (can_select_num == 0) {
            SApplication.showTextToast("超出最大限制");
        } else {
            Intent intent = new Intent(this, ImgSelectActivity.class);
            intent.putExtra("is_select_num", can_select_num);
            startActivityForResult(intent, OPEN_IMAGE);
        }
    }

    /**
     * Without a birthday, only the sex label is shown (1 shows 男, 2 shows 女, anything else shows
     * an empty string). With a birthday it is split on "-". Exactly three parts, for example
     * "1990-05-12", pass month 5 and day 12 to formatBirthday after the sex label. Any other
     * number of parts falls back to the sex label alone. The month and day parts must be numeric,
     * since Integer.parseInt throws otherwise.
     */
    private void setSexText(int sex, String birthday) {
        if (CommonUtils.isEmptyString(birthday)) {
            switch (sex) {
                case 1:
                    sexText.setText("男");
                    break;
                case 2:
                    sexText.setText("女");
                    break;
                default:
                    sexText.setText("");
                    break;
            }
        } else {
            String[] temp = birthday.split("-");
            if (temp.length == 3) {
                switch (sex) {
                    case 1:
                        sexText.setText("男，" + CommonUtils.formatBirthday(Integer.parseInt(temp[1]), Integer.parseInt(temp[2])));
                        break;
                    case 2:
                        sexText.setText("女，" + CommonUtils.formatBirthday(Integer.parseInt(temp[1]), Integer.parseInt(temp[2])));
                        break;
                    default:
                        sexText.setText(CommonUtils.formatBirthday(Integer.parseInt(temp[1]), Integer.parseInt(temp[2])));
                        break;
                }
            } else {
                switch (sex) {
                    case 1:
                        sexText.setText("男");
                        break;
                    case 2:
                        sexText.setText("女");
                        break;
                    default:
                        sexText.setText("");
                        break;
                }
            }

        }
    }

    /**
     * Rebuilds the grid and the header pager from iconUrls and the app-wide head URL. The grid
     * adapter is made once and later only given the list again. The header always gets at least
     * two pages, because onPageSelected alternates a details page and a signature page by position
     * % 2.
     */
    private void refreshHeadIcons() {
        List<String> icons = new ArrayList<String>();
        if (iconUrls != null) {
            if (iconAdapter == null) {
                iconAdapter = new IconAdapter(this);
                iconAdapter.setEditable(true);
                iconAdapter.setListener(this);
                iconAdapter.setIconUrls(iconUrls);
                iconGrid.setAdapter(iconAdapter);
            } else {
                iconAdapter.setIconUrls(iconUrls);
            }
        }

        // With no head URL, the bundled default image is copied once into headDir under a .dat
        // name and used as the first page, while the zoom image falls back to its placeholder
        // drawable.
        if (CommonUtils.isEmptyString(SApplication.getInstance().getHeadUrl2())) {
            if (!new File(AppConstants.headDir, "defalut_head.png.dat").exists())
                CommonUtils.copyAssetFile("defalut_head.png", AppConstants.headDir, "defalut_head.png.dat");
            icons.add("defalut_head.png");
            ImageLoader.getInstance().displayImage(headImage, "http://media.app.example" + SApplication.getInstance().getHeadUrl2(), R.drawable.defalut_head, AppConstants.imageCacheDir);
        } else {
            icons.add(SApplication.getInstance().getHeadUrl2());
            ImageLoader.getInstance().displayImage(headImage, "http://media.app.example" + SApplication.getInstance().getHeadUrl2(), R.drawable.defalut_head, AppConstants.imageCacheDir);
        }
        //布局需占2page位置
        if (icons.size() < 2)
            icons.add("/defalut_head.png");

        headAdapter.setData(icons);
        // Detaching and re-attaching the adapter makes the pager rebuild its pages from the new
        // data.
        headPager.setAdapter(null);
        headPager.setAdapter(headAdapter);
    }

    /**
     * Fills the screen from local data only: nickname and sex from the account, praise count from
     * the app, and icons, voice and video from the cached MemberInfoBean. The ImageIconHelper is
     * then created and asked to load icons, and its results arrive later through onEvent.
     */
    private void loadUserInfo() {
        AccountBean account = SApplication.getInstance().getAccount();
        nameText.setText(account.getNickName());
        switch (account.getSex()) {
            case 1:
                sexText.setText("男");
                break;
            case 2:
                sexText.setText("女");
                break;
            default:
                sexText.setText("");
                break;
        }
        praiseText.setText(getResources().getString(R.string.tv_parise_count, app.getMyPraise()));
        memberInfo = MemberInfoStore.getInstance().getMemberInfo();
        if (memberInfo != null) {
            List<MemberIcon> memberIcons = memberInfo.getMemberIcon();
            if (memberIcons != null) {
                for (MemberIcon icon : memberIcons) {
                    iconUrls.add(icon.getMemberIcon());
                    iconPaths.add(icon.getMemberIcon());
                    iconIds.add(icon.getMemberIconId());
                }
            }
            // The add-button marker is inserted in front only after the cached icons, keeping the
            // iconUrls offset of one relative to iconIds.
            iconUrls.add(0, "isAddButton");
            voicePath = memberInfo.getVoice();
            vcrPath = memberInfo.getVcr();
            refreshSignature();
        } else {
            // No cache yet: an empty bean keeps later null-free paths working, and the defaults
            // view is shown until server data arrives.
            memberInfo = new MemberInfoBean();
            showProfileDefaults();
        }
        iconPresenter = new ImageIconHelper(this);
        iconPresenter.loadIcons();
    }

    private void setupListeners() {
        headPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Even pages show the details row and fade out the dark layer; odd pages show the
                // signature and fade the layer in. The two dots mark which of the two pages is
                // active.
                switch (position % 2) {
                    case 0:
                        detailsLayout.setVisibility(View.VISIBLE);
                        signatureText.setVisibility(View.GONE);
                        Animation animation = AnimationUtils.loadAnimation(SApplication.getInstance(), R.anim.alpha_out);
                        // The layer is hidden only when the fade-out finishes; hiding it at once
                        // would cut the animation.
                        animation.setAnimationListener(new AnimationEndListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                layerImage.setVisibility(View.GONE);
                            }
                        });
                        layerImage.startAnimation(animation);
                        dotFirst.setBackgroundResource(R.drawable.bg_circle_white);
                        dotSecond.setBackgroundResource(R.drawable.bg_circle_ccffffff);
                        break;
                    default:
                        detailsLayout.setVisibility(View.GONE);
                        signatureText.setVisibility(View.VISIBLE);
                        layerImage.startAnimation(AnimationUtils.loadAnimation(SApplication.getInstance(), R.anim.alpha_in));
                        layerImage.setVisibility(View.VISIBLE);
                        dotFirst.setBackgroundResource(R.drawable.bg_circle_ccffffff);
                        dotSecond.setBackgroundResource(R.drawable.bg_circle_white);
                        break;
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {
                //NO OP
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                //NO OP
            }
        });
        signatureText.setOnClickListener(this);
        videoLayout.setOnClickListener(this);
        voiceLayout.setOnClickListener(this);
        // The background looper must exist before the receiver is registered, because the path
        // broadcasts post straight to updateHandler.
        realtimeThread = new HandlerThread("realtimeUpdate");
        realtimeThread.start();
        updateHandler = new Handler(realtimeThread.getLooper()) {
            @Override
            public void handleMessage(final Message msg) {
                super.handleMessage(msg);
                Bundle data = msg.getData();
                switch (msg.what) {
                    case UPDATE_AMR_PATH:
                        // Voice (code 1) and video (code 2) share the probe-and-upload path; obj
                        // is the local file path.
                        prepareMediaUpload(1, msg.obj.toString());
                        break;
                    case UPDATE_VCR_PATH:
                        prepareMediaUpload(2, msg.obj.toString());
                        break;
                    case UPDATE_SORT_ICONS:
                        // Missing bundle values fall back to an empty id and sort -1, which are
                        // still posted to the server.
                        String iconId = "";
                        int sortNo = -1;
                        if (data != null) {
                            iconId = data.getString("userIconId");
                            sortNo = data.getInt("sortNo", -1);
                        }
                        sortIcons(iconId, sortNo);
                        break;
                }
            }
        };
        detailsLayout.setOnClickListener(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.privivia.channel.constant.ACTION_MODIFY_MYINFO");
        filter.addAction("com.privivia.channel.constant.ACTION_VIDEO_PATH");
        filter.addAction("com.privivia.channel.constant.ACTION_DELETE_VCR");
        filter.addAction("com.privivia.channel.constant.ACTION_DELETE_VOICE");
        filter.addAction("com.privivia.channel.constant.ACTION_VOICE_PATH");
        filter.addAction("com.privivia.channel.constant.ACTION_FILE_DOWNLOAD");
        //注册广播
        // Not exported: from Android 13 by its flag, before by the app's signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(updateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(updateReceiver, filter, getPackageName() + ".permission.INTERNAL_BROADCAST", null);
        }
    }


    /**
     * Runs on the background thread. It first asks the main thread to show profile defaults. It
     * then measures the file with a blocking MediaPlayer.prepare and uploads it. Duration is in
     * whole seconds by integer division: 12500 ms gives 12. It stays 0 if the file cannot be read,
     * and the player is always released.
     */
    private void prepareMediaUpload(final int code, final String path) {
        uiHandler.sendEmptyMessage(UPDATE_DEFAULTS);
        try {
            File uploadFile = new File(path);
            if (uploadFile.exists()) {
                long duration = 0;
                MediaPlayer player = new MediaPlayer();
                try {
                    player.setDataSource(uploadFile.getAbsolutePath());
                    player.prepare();
                    duration = player.getDuration() / 1000;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    player.release();
                }
                //上传到七牛，并更新显示状态
                uploadMedia(code, duration, path);
            } else {
                // A missing file stops the upload with only a toast.
                SApplication.showErrorToast("上传文件不存在");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // code: 1 = voice, 2 = vcr
    private void updateMediaPath(int code, String path) {
        // Code 1 relies on voicePath having been set by handleUploadResult. Code 2 points vcrPath
        // at the local recording, so the video can play without downloading it again.
        switch (code) {
            case 1:
                CommonUtils.showMediaState((TextView) findViewById(R.id.tv_my_voice), voicePath, context, false, 1, true);
                break;
            case 2:
                vcrPath = path;
                CommonUtils.showMediaState((TextView) findViewById(R.id.tv_my_video), vcrPath, context, false, 2, true);
                break;
        }
    }

    /**
     * Clears the path field for the given code and deletes the local file it named, if one exists.
     * The success toast is shown even when there was nothing to delete.
     */
    private void deleteMedia(int code) {
        File deleteFile = null;
        if (code == 1) {
            if (!TextUtils.isEmpty(voicePath))
                deleteFile = new File(voicePath);
            voicePath = null;
        } else if (code == 2) {
            if (!TextUtils.isEmpty(vcrPath))
                deleteFile = new File(vcrPath);
            vcrPath = null;
        }
        if (deleteFile != null && deleteFile.exists()) {
            deleteFile.delete();
        }
        SApplication.showErrorToast(R.string.delete_success);
    }

    /**
     * Blocking POST, so it must run on realtimeThread. When the server's JSON has success true,
     * the stored icon list is rebuilt in the current order of iconIds, pairing each id with
     * iconUrls[i + 1] to skip the add button. It is then saved and announced. An empty response
     * does nothing, and parse errors are only logged.
     */
    private void sortIcons(String iconId, int sort) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("userIconId", iconId);
        params.put("sortNo", "" + sort);
        String result = HttpUtils.post(params, URL_MODIFY_ICON_SORT);
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject object = new JSONObject(result);
                if (object.getBoolean("success")) {
                    if (memberInfo != null) {
                        List<MemberIcon> memberIcons = memberInfo.getMemberIcon();
                        if (memberIcons != null) {
                            memberIcons.clear();
                            int size = iconIds.size();
                            for (int i = 0; i < size; i++) {
                                MemberIcon icon = new MemberIcon();
                                // iconUrls starts with the add button
                                icon.setMemberIcon(iconUrls.get(i + 1));
                                icon.setMemberIconId(iconIds.get(i));
                                memberIcons.add(icon);
                            }
                            memberInfo.setMemberIcon(memberIcons);
                            MemberInfoStore.getInstance().saveMemberInfo(memberInfo);
                        }
                    }
                    SApplication.getInstance().sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_MYINFO_CHANGE"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Object getValue(int key) {
        // Answers lookups from collaborators by key: -3 is the account id, 131 is the icon grid,
        // and -12 is the id of the icon at the preview pager's current page (the preview index
        // equals the iconIds index). Other keys return null.
        Object data = null;
        switch (key) {
            case -3:
                data = SApplication.getInstance().getAccount().getId();
                break;
            case 131:
                data = iconGrid;
                break;
            case -12:
                data = iconIds.get(photoPager.getCurrentItem());
                break;
        }
        return data;
    }

    @Override
    public void onEvent(Object data, int type) {
        switch (type) {
            case -7:
                refreshProfile();
                // data must be the profile JSON; parseUserInfo replaces memberInfo and all icon
                // lists.
                parseUserInfo((JSONObject) data);
                break;
            case 1:
                showProfileDefaults();
                break;
            case -16:
                openPersonDetail((DynamicBean) data);
                break;
            case -15: {
                // the chosen icon becomes the head icon
                String iconId = (String) data;
                // The adapter's position counts the add button, so the id sits one lower. For
                // example, position 3 moves iconIds[2] to the front and iconUrls[3] to index 1,
                // just after the marker, and that URL becomes the head URL.
                iconIds.remove(iconAdapter.getCurrentPosition() - 1);
                iconIds.add(0, iconId);
                String headUrl = iconUrls.get(iconAdapter.getCurrentPosition());
                iconUrls.remove(iconAdapter.getCurrentPosition());
                iconUrls.add(1, headUrl);
                SApplication.getInstance().setHeadUrl2(headUrl);
                MemberInfoStore.getInstance().saveHeadUrl(headUrl);
                if (memberInfo != null) {
                    List<MemberIcon> memberIcons = memberInfo.getMemberIcon();
                    if (memberIcons != null) {
                        memberIcons.clear();
                        // The stored icons are rebuilt in the new order so the cache matches what
                        // the grid shows.
                        int size = iconIds.size();
                        for (int i = 0; i < size; i++) {
                            MemberIcon icon = new MemberIcon();
                            // iconUrls starts with the add button
                            icon.setMemberIcon(iconUrls.get(i + 1));
                            icon.setMemberIconId(iconIds.get(i));
                            memberIcons.add(icon);
                        }
                        memberInfo.setMemberIcon(memberIcons);
                        MemberInfoStore.getInstance().saveMemberInfo(memberInfo);
                    }
                }
                SApplication.getInstance().sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_MYINFO_CHANGE"));
                refreshHeadIcons();
                refreshProfile();
                break;
            }
            case 102:
                dynamicBean.setPraises(true);
                // Only valid after showDetailMode has created praiseAdapter.
                praiseAdapter.notifyDataChanged();
                sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_MYINFO_CHANGE"));
                refreshProfile();
                break;
            case -13: {
                // data is a list of JSON strings for uploaded photos. Each adds its thumbnail to
                // the display list, its file path and id to the other lists, and the file path and
                // id to the stored icons. A malformed entry is skipped on its own.
                List<String> list = (List<String>) data;
                for (int i = 0; i < list.size(); i++) {
                    try {
                        JSONObject object = new JSONObject(list.get(i));
                        iconUrls.add(object.optString("thumbnailPath"));
                        iconPaths.add(object.optString("filePath"));
                        iconIds.add(object.optString("resultId"));
                        if (memberInfo != null) {
                            List<MemberIcon> memberIcons = memberInfo.getMemberIcon();
                            if (memberIcons != null) {
                                MemberIcon icon = new MemberIcon();
                                icon.setMemberIcon(object.optString("filePath"));
                                icon.setMemberIconId(object.optString("resultId"));
                                memberIcons.add(icon);
                                memberInfo.setMemberIcon(memberIcons);
                                MemberInfoStore.getInstance().saveMemberInfo(memberInfo);
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                SApplication.getInstance().sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_MYINFO_CHANGE"));
                refreshHeadIcons();
                iconPresenter.loadIcons();
                break;
            }
            case 104:
                refreshProfile();
                voicePath = data.toString();
                break;
            case 105:
                voicePath = data.toString();
                break;
            case 103:
                refreshProfile();
                break;
            case 3:
                refreshProfile();
                break;
            case 132:
                // The total is iconUrls.size() − 1 to leave out the add button. Code 132 passes
                // data as it comes, while 134 adds one to a zero-based page. For example, with 5
                // icons, page index 2 is shown with arguments 3 and 5.
                positionText.setText(getString(R.string.vp_indicator, data, iconUrls.size() - 1));
                showDetailMode();
                break;
            case 133:
                hideDetailMode();
                break;
            case 134:
                positionText.setText(getString(R.string.vp_indicator, (Integer) data + 1, iconUrls.size() - 1));
                break;
            case 135:
                openImageSelector();
                break;
            case 146:
                showProfileDefaults();
                break;
            case 147:
                // The share target is the selected grid icon, with one subtracted for the add
                // button.
                new ShareDialog(this).show(bottomLayout, iconIds.get(iconAdapter.getCurrentPosition() - 1), this);
                break;
            case 148:
                iconPresenter.setCurrentIcon((String) data);
                break;
            case -6:
                iconPresenter.openImagePicker();
                break;
        }
    }

    /**
     * Opens the detail screen for the clicked praise item, passing its channel and user ids, with
     * a slide-in and scale-out transition.
     */
    private void openPersonDetail(DynamicBean bean) {
        Intent intent = new Intent(this, PersonDetailActivity.class);
        intent.putExtra("channel_id", bean.getChannelId());
        intent.putExtra("id", bean.getUserInfo().getUserId());
        startActivity(intent);
        overridePendingTransition(R.anim.push_bottom_in_400, R.anim.scale_center_out_400);
    }

    /**
     * Handles edits made on other screens. Video and voice paths go to the background handler for
     * upload, while profile edits, deletions and download completions update views and the cache
     * directly on the main thread.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privivia.channel.constant.ACTION_VIDEO_PATH".equals(action)) {
                String path = intent.getStringExtra("path");
                //oldPath到vcrPath
                File vcrFile = new File(path);
                vcrFile.renameTo(new File(AppConstants.vcrDir, "myvcr.mp4"));
                String vcrPath = new File(AppConstants.vcrDir, "myvcr.mp4").getAbsolutePath();

                Message msg = new Message();
                msg.what = UPDATE_VCR_PATH;
                msg.obj = vcrPath;
                updateHandler.sendMessage(msg);
            } else if ("com.privivia.channel.constant.ACTION_MODIFY_MYINFO".equals(action)) {
                int type = intent.getIntExtra("type", -1);
                switch (type) {
                    case 1:
                        nameText.setText(intent.getStringExtra("data"));
                        setTitleText(intent.getStringExtra("data"), true);
                        if (memberInfo != null) {
                            memberInfo.setUserNickName(intent.getStringExtra("data"));
                            MemberInfoStore.getInstance().saveMemberInfo(memberInfo);
                        }
                        break;
                    case 2:
                        if (memberInfo != null) {
                            memberInfo.setBirthday(intent.getStringExtra("data"));
                            memberInfo.setConstellation(intent.getStringExtra("constellation"));
                            MemberInfoStore.getInstance().saveMemberInfo(memberInfo);
                        }
                        // Reads memberInfo's sex without a null check, so this branch expects
                        // memberInfo to be set.
                        setSexText(memberInfo.getSex(), intent.getStringExtra("data"));
                        break;
                    case 3:
                        // The intent's sex is used when present, falling back to the stored one;
                        // the stored birthday is kept.
                        setSexText(intent.getIntExtra("sex", memberInfo.getSex()), memberInfo.getBirthday());
                        break;
                    case 4:
                        signatureText.setText(intent.getStringExtra("data"));
                        if (memberInfo != null) {
                            memberInfo.setSignature(intent.getStringExtra("data"));
                            MemberInfoStore.getInstance().saveMemberInfo(memberInfo);
                        }
                        break;
                    case 5:
                        // an icon was deleted
                        if (memberInfo == null) {
                            memberInfo = MemberInfoStore.getInstance().getMemberInfo();
                        }
                        if (memberInfo != null) {
                            List<MemberIcon> icons = memberInfo.getMemberIcon();
                            if (icons != null) {
                                String iconId = intent.getStringExtra("data");
                                for (int i = icons.size() - 1; i >= 0; i--) {
                                    if (iconId.equals(icons.get(i).getMemberIconId())) {
                                        icons.remove(i);
                                        memberInfo.setMemberIcon(icons);
                                        MemberInfoStore.getInstance().saveMemberInfo(memberInfo);
                                        break;
                                    }
                                }

                            }
                        }
                        removeCurrentIcon();
                        refreshProfile();
                        iconPresenter.loadIcons();
                        break;
                }
            } else if ("com.privivia.channel.constant.ACTION_DELETE_VCR".equals(action)) {
                // deleteMedia already clears vcrPath; showMediaState is then given null so the
                // label switches to the not-recorded state, and the highlight color follows.
                deleteMedia(2);
                vcrPath = null;
                CommonUtils.showMediaState((TextView) findViewById(R.id.tv_my_video), vcrPath, MyInfoActivity.this.context, false, 2, true);
                updateMediaTextColors();
                if (memberInfo != null) {
                    memberInfo.setVcr(null);
                    MemberInfoStore.getInstance().saveMemberInfo(memberInfo);
                }
            } else if ("com.privivia.channel.constant.ACTION_DELETE_VOICE".equals(action)) {
                deleteMedia(1);
                voicePath = null;
                CommonUtils.showMediaState((TextView) findViewById(R.id.tv_my_voice), voicePath, MyInfoActivity.this.context, false, 1, true);
                updateMediaTextColors();
                if (memberInfo != null) {
                    memberInfo.setVoice(null);
                    MemberInfoStore.getInstance().saveMemberInfo(memberInfo);
                }
            } else if ("com.privivia.channel.constant.ACTION_VOICE_PATH".equals(action)) {
                String path = intent.getStringExtra("path");
                Message msg = new Message();
                msg.what = UPDATE_AMR_PATH;
                msg.obj = path;
                updateHandler.sendMessage(msg);
            } else if ("com.privivia.channel.constant.ACTION_FILE_DOWNLOAD".equals(action)) {
                String loadUrl = intent.getStringExtra("url");
                // When a download finishes for the current video or voice URL and no duration was
                // stored, the label is refreshed from the downloaded media. The video is checked
                // first, and at most one label is updated for each broadcast.
                if (("http://media.app.example" + vcrPath).equals(loadUrl) && (memberInfo == null || memberInfo.getVcrDuration() == 0)) {
                    CommonUtils.showMediaState((TextView) findViewById(R.id.tv_my_video), vcrPath, MyInfoActivity.this.context, false, 2, true);
                } else if (("http://media.app.example" + voicePath).equals(loadUrl) && (memberInfo == null || memberInfo.getVoiceDuration() == 0)) {
                    CommonUtils.showMediaState((TextView) findViewById(R.id.tv_my_voice), voicePath, MyInfoActivity.this.context, false, 1, true);
                }
            }
        }
    };

    @Override
    protected void onPause() {
        // Resets the per-icon checked flags and pauses any playback handled by RecordManager when
        // the screen leaves the foreground.
        int size = iconIds.size();
        for (int i = 0; i < size; i++) {
            checkedMap.put(i, false);
        }
        RecordManager.pauseAll();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Releases players, then unregisters the receiver registered in setupListeners. quit drops
        // messages still waiting on the background looper, so a queued upload or sort that has not
        // started is discarded.
        RecordManager.releaseAll();
        super.onDestroy();
        unregisterReceiver(updateReceiver);
        if (realtimeThread != null) {
            realtimeThread.quit();
        }
    }

    /**
     * Created with the main-thread looper during construction. The background paths post here
     * because views may only be touched on the main thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_UI:
                    updateMediaTextColors();
                    refreshProfile();
                    break;
                case UPDATE_DEFAULTS:
                    showProfileDefaults();
                    break;
                case UPDATE_HEAD_ICONS:
                    refreshHeadIcons();
                    break;
            }
        }
    };

    @Override
    public void onClick(View view) {
        // Repeated taps within the isFastClick(400) window are ignored, so one tap cannot open a
        // screen twice.
        if (CommonUtils.isFastClick(400))
            return;
        switch (view.getId()) {
            case R.id.tv_signture://签名
                openSignatureEdit();
                break;
            case R.id.app_title_left_tv:
                // The left title button first closes an open preview and only acts as back when
                // none is open.
                if (!closePhotoPreview()) {
                    onBackPressed();
                }
                break;
            case R.id.app_title_right_tv:
                // While the preview is open the right button is the delete action set by
                // showDetailMode; otherwise it opens the QR code screen.
                if (photoPager.getVisibility() == View.VISIBLE) {
                    confirmDeleteIcon();
                } else {
                    openQrCode();
                }
                break;
            case R.id.ll_my_video://视频
                // With no video, tapping records one. Otherwise the player is opened with the
                // tile's window position, which is passed to it as the location extra.
                if (CommonUtils.isEmptyString(vcrPath)) {
                    recordVideo();
                } else {
                    int[] location = new int[2];
                    view.getLocationInWindow(location);
                    openVideo(location);
                }
                break;
            case R.id.ll_my_voice://录音
                // The voice screen gets true to record when there is no voice, false to play or
                // manage the existing one.
                if (CommonUtils.isEmptyString(voicePath)) {
                    recordVoice(true);
                } else {
                    recordVoice(false);
                }
                break;
            case R.id.ll_my_details:
                openEditInfo();
                break;
        }

    }

    private void confirmDeleteIcon() {
        // Deletion goes through the helper only after the user confirms; the lists are changed
        // later, when the deletion broadcast with type 5 arrives.
        CommonUtils.showConfirmDialog(this, R.string.dialog_msg_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                iconPresenter.deleteCurrentIcon();
            }
        });

    }

    // code: 1 = voice, 2 = vcr, 3 = photo
    private void handleUploadResult(File temp, int code, String result) throws JSONException {
        JSONObject object = new JSONObject(result);
        switch (code) {
            case 1:
                voicePath = object.optString("Path");
                if (!CommonUtils.isEmptyString(voicePath)) {
                    // The local file is renamed after the last segment of the server path, so a
                    // reply Path of "/voice/abc.amr" gives voiceDir + "abc.amr". voiceDir is
                    // joined without a separator, so it must end with one. Without a Path, the
                    // local temp path is kept.
                    File finalFile = new File(AppConstants.voiceDir + voicePath.substring(voicePath.lastIndexOf("/") + 1));
                    temp.renameTo(finalFile);
                } else {
                    voicePath = temp.getAbsolutePath();
                }
                if (memberInfo != null) {
                    memberInfo.setVoice(voicePath);
                    MemberInfoStore.getInstance().saveMemberInfo(memberInfo);
                }
                break;
            case 2:
                if (memberInfo != null) {
                    // Only the stored bean gets the server path for the video; the displayed
                    // vcrPath is set separately to the local file in updateMediaPath.
                    memberInfo.setVcr(object.optString("Path"));
                    MemberInfoStore.getInstance().saveMemberInfo(memberInfo);
                }
                break;
            case 3:
                // Photo results are appended the same way as in onEvent -13, with the thumbnail
                // shown in the grid and the full file path stored.
                iconUrls.add(object.optString("thumbnailPath"));
                iconPaths.add(object.optString("filePath"));
                iconIds.add(object.optString("resultId"));
                if (memberInfo != null) {
                    List<MemberIcon> memberIcons = memberInfo.getMemberIcon();
                    if (memberIcons != null) {
                        MemberIcon icon = new MemberIcon();
                        icon.setMemberIcon(object.optString("filePath"));
                        icon.setMemberIconId(object.optString("resultId"));
                        memberIcons.add(icon);
                        memberInfo.setMemberIcon(memberIcons);
                        MemberInfoStore.getInstance().saveMemberInfo(memberInfo);
                    }

                }
                SApplication.getInstance().sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_MYINFO_CHANGE"));
                break;
        }
        SApplication.showErrorToast("上传成功");
    }

    /**
     * Builds a new bean from the profile JSON and resets all three icon lists from its userIcon
     * array. The first icon becomes the head URL, and an empty array clears it. The add marker is
     * then put back at index 0. Missing fields get the opt defaults (empty text, 0 or false). Any
     * exception is logged and toasted, and the partly filled bean is still used below.
     */
    private MemberInfoBean parseUserInfo(JSONObject result) {
        MemberInfoBean info = new MemberInfoBean();
        try {
            info.setUserId(result.optString("userId"));
            info.setUserNickName(result.optString("nickName"));
            info.setSex(result.optInt("sex"));
            info.setBirthday(result.optString("birthday"));
            info.setConstellation(result.optString("constellation"));
            info.setSignature(result.optString("signature"));
            info.setPraiseNum(result.optInt("praiseNum"));
            // The praise flag goes into dynamicBean, which the praise strip reads, not into the
            // profile bean.
            dynamicBean.setPraises(result.optBoolean("isParise", false));
            voicePath = result.optString("voice");
            info.setVoice(voicePath);
            vcrPath = result.optString("vcr");
            info.setVcr(vcrPath);
            info.setLastActiveTime(result.optString("lastActiveTime"));
            SApplication.getInstance().setMyPraise(info.getPraiseNum());
            iconUrls.clear();
            iconIds.clear();
            iconPaths.clear();
            JSONArray iconList = result.optJSONArray("userIcon");
            List<MemberIcon> memberIcons = new ArrayList<MemberIcon>();
            for (int i = 0; i < iconList.length(); i++) {
                MemberIcon icon = new MemberIcon();
                JSONObject object = (JSONObject) iconList.get(i);
                icon.setMemberIcon(object.optString("iconPath"));
                icon.setMemberIconId(object.optString("userIconId"));
                iconUrls.add(object.optString("iconPath"));
                iconPaths.add(object.optString("iconPath"));
                iconIds.add(object.optString("userIconId"));
                memberIcons.add(icon);
                if (i == 0) {
                    SApplication.getInstance().setHeadUrl2(icon.getMemberIcon());
                    MemberInfoStore.getInstance().saveHeadUrl(icon.getMemberIcon());
                }

            }
            if(iconList.length() == 0){
                SApplication.getInstance().setHeadUrl2("");
                MemberInfoStore.getInstance().saveHeadUrl("");
            }
            iconUrls.add(0, "isAddButton");
            info.setMemberIcon(memberIcons);
            //parise
            List<DynamicBean.UserInfo> praiseList = new ArrayList<DynamicBean.UserInfo>();
            JSONArray array = result.optJSONArray("praiseUserList");
            if (array != null) {
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    JSONObject object = array.optJSONObject(i);
                    DynamicBean.UserInfo userInfo = new DynamicBean.UserInfo();
                    userInfo.setUserId(object.optString("userId"));
                    userInfo.setUserIcon(object.optString("userIcon"));
                    praiseList.add(userInfo);
                }
            }
            info.setPraiseUserList(praiseList);
            info.setVcrDuration(result.optLong("vcrDuration", 0));
            info.setVoiceDuration(result.optLong("voiceDuration", 0));
            //保存
            MemberInfoStore.getInstance().saveMemberInfo(info);
            MemberInfoStore.getInstance().saveSex(info.getSex());
        } catch (Exception e) {
            e.printStackTrace();
            SApplication.showErrorToast(R.string.parse_data_fail);
        }
        // After the bean is replaced, each media label shows its stored duration when the server
        // gave one, falls back to showMediaState when the duration is 0, and shows the record
        // prompt when there is no path.
        memberInfo = info;
        TextView voiceView = (TextView) findViewById(R.id.tv_my_voice);
        TextView videoView = (TextView) findViewById(R.id.tv_my_video);
        if (!CommonUtils.isEmptyString(voicePath)) {
            if (info.getVoiceDuration() == 0)
                CommonUtils.showMediaState(voiceView, voicePath, context, false, 1, true);
            else
                CommonUtils.showMediaDuration(voiceView, false, info.getVoiceDuration());
        } else {
            voiceView.setText(R.string.tv_do_record);
        }
        if (!CommonUtils.isEmptyString(vcrPath)) {
            if (info.getVcrDuration() == 0)
                CommonUtils.showMediaState(videoView, vcrPath, context, false, 2, true);
            else
                CommonUtils.showMediaDuration(videoView, false, info.getVcrDuration());
        } else {
            videoView.setText(R.string.tv_do_record);
        }
        //更新颜色
        updateMediaTextColors();
        //设置
        refreshSignature();
        return info;
    }

    /**
     * An empty voice or video path shows its label in the highlight color as a prompt to record; a
     * present one shows white.
     */
    private void updateMediaTextColors() {
        ((TextView) findViewById(R.id.tv_my_voice)).setTextColor(CommonUtils.isEmptyString(voicePath) ?
                SApplication.getInstance().getResources().getColor(R.color.color_ffd731) :
                SApplication.getInstance().getResources().getColor(R.color.white));
        ((TextView) findViewById(R.id.tv_my_video)).setTextColor(CommonUtils.isEmptyString(vcrPath) ?
                SApplication.getInstance().getResources().getColor(R.color.color_ffd731) :
                SApplication.getInstance().getResources().getColor(R.color.white));
    }

    /**
     * The player receives the tile's window position, the video path, a title resource and
     * is_delete true.
     */
    private void openVideo(int[] location) {
        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra("location", location);
        intent.putExtra("url", vcrPath);
        intent.putExtra("name", R.string.title_vcr);
        intent.putExtra("is_delete", true);
        startActivity(intent);
    }

    /**
     * Passes the whole current profile bean to the edit screen, whose changes come back as
     * ACTION_MODIFY_MYINFO broadcasts.
     */
    private void openEditInfo() {
        Intent intent = new Intent(this, EditInfoActivity.class);
        intent.putExtra("data", memberInfo);
        startActivity(intent);
    }

    private void openQrCode() {
        Intent intent = new Intent(this, TwoCodeActivity.class);
        intent.putExtra("data", memberInfo);
        startActivity(intent);
    }

    /**
     * Sends the untrimmed stored signature as the starting text; type 1 is what this activity
     * passes to the edit screen for a signature.
     */
    private void openSignatureEdit() {
        Intent intent = new Intent(this, UpdateMyInfoActivity.class);
        intent.putExtra("type", 1);
        if (memberInfo != null)
            intent.putExtra("oldContent", memberInfo.getRealSignture());
        startActivity(intent);
    }

    /**
     * Results from the recorder arrive as the ACTION_VIDEO_PATH broadcast, which the receiver
     * handles.
     */
    private void recordVideo() {
        Intent intent = new Intent(this, ChannelVideoActivity.class);
        intent.putExtra("is_delete", true);
        startActivityForResult(intent, OPEN_VCR);
    }

    /**
     * is_me marks the user's own voice. The current path is passed so the voice screen can play it
     * when not recording.
     */
    private void recordVoice(boolean code) {
        Intent intent = new Intent(this, VoiceActivity.class);
        intent.putExtra("is_record", code);
        intent.putExtra("is_me", true);
        intent.putExtra("path", voicePath);
        startActivityForResult(intent, OPEN_VCR);
    }


    /**
     * Removes the icon on the current preview page from all three lists. Preview index i maps to
     * iconUrls[i + 1] and to iconIds[i] and iconPaths[i], and each removal is bounds-checked. When
     * only the add marker is left, the preview closes. Otherwise the same index stays selected, or
     * the previous one if the last page was removed: with 4 pages, removing index 3 selects 2.
     * Returns false if any step throws.
     */
    private boolean removeCurrentIcon() {
        boolean deleted = true;
        try {
            int currentIndex = photoPager.getCurrentItem();
            // Worked out before the lists shrink, because the adapter count changes afterwards.
            boolean isLastOne = currentIndex == (photoPager.getAdapter().getCount() - 1);
            if (iconUrls.size() > (currentIndex + 1))
                iconUrls.remove(currentIndex + 1);
            if (iconPaths.size() > currentIndex)
                iconPaths.remove(currentIndex);
            if (iconIds.size() > currentIndex)
                iconIds.remove(currentIndex);
            refreshHeadIcons();
            if (iconUrls.size() == 1) {
                //最后一个后直接退出预览
                closePhotoPreview();
            } else {
                positionText.setText(getString(R.string.vp_indicator, currentIndex, iconUrls.size() - 1));
                //不为最后一个显示当前，为最后一个则显示前一个
                iconAdapter.notifyIconRemoved();
                if (currentIndex == 0) {
                    photoPager.setCurrentItem(0);
                } else {
                    photoPager.setCurrentItem(isLastOne ? currentIndex - 1 : currentIndex);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            deleted = false;
        }
        return deleted;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Accepts the standard OK result and the custom code 100 returned by some screens.
        if (resultCode == Activity.RESULT_OK || resultCode == 100) {
            switch (requestCode) {
                case 7:
                    if (memberInfo != null) {
                        // Request 7 copies the account's sex into the cached profile.
                        memberInfo.setSex(SApplication.getInstance().getAccount().getSex());
                        MemberInfoStore.getInstance().saveMemberInfo(memberInfo);
                    }
                    break;
                case OPEN_IMAGE:
                    List<String> selectIcons = new ArrayList<String>();
                    if (data != null) {
                        ArrayList<String> tempUrls = data.getStringArrayListExtra("select_Img_List");
                        // Every returned path is checked on disk. Missing files are named in a
                        // toast and skipped, and the rest are handed to the helper together, even
                        // if that leaves an empty list.
                        for (String localPath : tempUrls) {
                            File file = new File(localPath);
                            if (!file.exists()) {
                                SApplication.showErrorToast(file.getName() + ", " + SApplication.getInstance().getString(R.string.toast_image_no_exists));
                            } else {
                                selectIcons.add(localPath);
                            }
                        }
                        iconPresenter.uploadIcons(selectIcons);
                    }
                    break;
            }
        }
    }

    @Override
    public boolean canSwipeBack() {
        // Swipe-back is off while the preview covers the screen; before views exist it is allowed.
        return photoPager == null || photoPager.getVisibility() != View.VISIBLE;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open preview and consumes the key; otherwise normal back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && closePhotoPreview())
            return true;

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Closes the preview through the grid adapter, finding the current page by the id that equals
     * its position. Returns whether a preview was open, which callers use to decide whether back
     * was handled.
     */
    private boolean closePhotoPreview() {
        boolean isVisible = photoPager.getVisibility() == View.VISIBLE;
        if (isVisible) {
            PhotoView view = (PhotoView) photoPager.findViewById(photoPager.getCurrentItem());
            iconAdapter.closePreview(view);
        }
        return isVisible;

    }

    @Override
    protected BasePresenter createPresenter() {
        // No base presenter; icon loading and uploads go through iconPresenter instead.
        return null;
    }

    /**
     * Uploads the file to Qiniu with the bucket and token saved in preferences, then registers the
     * returned URL with the app server together with the type and duration. Server success applies
     * the reply, updates the path and refreshes the views. Server failure deletes the local file
     * and refreshes.
     */
    private void uploadMedia(final int type, final long duration, final String path) {
        final File file = new File(path);
        final String bucket = SApplication.prefs.getString("user_bucket", "");
        String token = SApplication.prefs.getString("user_token", "");
        QiniuUploader.getInstance().upload(token, bucket, path, new QiniuUploader.UploadListener() {
            @Override
            public void onSuccess(String url) {
                Map paramses = new HashMap();
                paramses.put("type", "" + type);
                paramses.put("duration", "" + duration);
                paramses.put("path", url);
                HttpClient.postAsync(paramses, new ResponseCallback.ResultListener() {
                    @Override
                    public void onSuccess(Object o) {
                        try {
                            handleUploadResult(file, type, (String) o);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        updateMediaPath(type, path);
                        uiHandler.sendEmptyMessage(UPDATE_UI);
                    }

                    @Override
                    public void onFailure(Object o) {
                        if (file != null && file.exists())
                            file.delete();
                        uiHandler.sendEmptyMessage(UPDATE_UI);
                    }
                });
            }

            @Override
            public void onFailure(ResponseInfo error) {
                // If the Qiniu upload fails, a voice or video file is deleted but a photo (type 3)
                // is kept; a toast reports the failure.
                if (file.exists() && type != 3)
                    file.delete();
                SApplication.showTextToast("上传失败");
            }
        });
    }


}
