/*
 * Shows and edits the signed-in user's own profile. The first detail request fills the header
 * fields, the avatar carousel, the voice and video entries and the score section, then starts
 * paged loads of the user's channels and posts. Edits happen on other screens and return in three
 * ways: broadcasts handled by actionReceiver, onActivityResult, or the presenter's
 * getParam/onResult codes. A recorded audio or video path is passed to a background HandlerThread,
 * which measures its length and uploads it. The returned key is then posted to the API, and
 * voicePath, videoPath and personDetail are updated. onCreate must run initViews before initData
 * and initListeners because both of those use the views it binds.
 */
package com.privivia.channel.ui.me;

import android.annotation.SuppressLint;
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.MemberProfilePresenter;
import com.privivia.channel.addressSelect.AreaSelectActivity;
import com.privivia.channel.adapter.ChannelListAdapter2;
import com.privivia.channel.adapter.DynamicListAdapter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackFragmentActivity;
import com.privivia.channel.bean.ChannelBean;
import com.privivia.channel.bean.DynamicBean;
import com.privivia.channel.bean.DynamicCircleBean;
import com.privivia.channel.bean.PersonDetailBean;
import com.privivia.channel.common.AppConstants;
import com.privivia.channel.imgselect.personheadimageview.PersonHeadImgPopup;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.network.upload.QiniuUploader;
import com.privivia.channel.record.AudioPlayer;
import com.privivia.channel.ui.channel.ChannelDetailActivity;
import com.privivia.channel.ui.channel.ChannelVideoActivity;
import com.privivia.channel.ui.channel.DynamicDetailInfoActivity_new;
import com.privivia.channel.ui.VideoActivity;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.view.HorizontalListView;
import com.privivia.channel.view.NoScrollGridView;
import com.privivia.channel.view.PullToRefreshView;
import com.privivia.channel.view.convenient_banner.BannerHolder;
import com.privivia.channel.view.convenient_banner.BannerItemClickListener;
import com.privivia.channel.view.convenient_banner.ConvenientBanner;
import com.privivia.channel.view.convenient_banner.HolderCreator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jzxiang.pickerview.TimePickerDialog;
import com.jzxiang.pickerview.d.a_2;
import com.qiniu.android.http.ResponseInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPersonDetailActivity extends SwipeBackFragmentActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, PullToRefreshView.OnFooterRefreshListener, a_2 {

    private ImageView userIconView;
    private TextView userCodeText;
    private TextView praiseText;
    private TextView nickNameText;
    private TextView sexText;
    private TextView birthdayText;
    private TextView signatureText;
    private TextView fromText;
    private ToggleButton channelSwitch;
    private ToggleButton dynamicSwitch;

    private RelativeLayout containerLayout;
    private RelativeLayout channelLayout;
    private RelativeLayout dynamicLayout;

    private HorizontalListView channelListView;
    private ScrollView scrollView;
    private NoScrollGridView dynamicGridView;

    private LinearLayout myVideoLayout;
    private LinearLayout myVoiceLayout;

    private TextView zhimaScoreText;
    private TextView zhimaAuthText;
    private LinearLayout zhimaLayout;
    private ImageView zhimaIconView;

    private String currentUserId;

    private ChannelListAdapter2 channelAdapter;
    private DynamicListAdapter dynamicAdapter;

    /**
     * Parallel lists filled together in bindPersonDetail, so index i in iconUrls and index i in
     * iconIds describe the same avatar; both are handed as a pair to the avatar upload screen.
     */
    private ArrayList<String> iconUrls = new ArrayList<>();
    private ArrayList<String> iconIds = new ArrayList<>();
    /**
     * Backing lists for the two adapters; loads append to them in place and then notify the
     * adapter, so the list objects themselves are never replaced.
     */
    private ArrayList<ChannelBean> channelList;
    private ArrayList<DynamicCircleBean> dynamicList;
    private List<String> pendingUrls = new ArrayList<>();
    private List<String> pendingIds = new ArrayList<>();
    private PullToRefreshView pullRefreshView;
    /**
     * Never changed in this class; getParam returns it for request code -11.
     */
    private boolean attentionFlag = false;
    /**
     * Null until the first detail request succeeds; many handlers below read or update it as the
     * in-memory copy of the profile.
     */
    private PersonDetailBean personDetail;
    private PersonHeadImgPopup headImageDialog;
    private MemberProfilePresenter presenter;
    protected Handler mainHandler;
    private TextView videoText;
    private TextView voiceText;
    /**
     * Bound to updateThread's looper in initListeners, so uploadRecordFile, and with it
     * MediaPlayer preparation, runs off the main thread.
     */
    private Handler workerHandler;
    private HandlerThread updateThread;
    private String videoPath;
    private String voicePath;
    private String birthday;
    /**
     * Local copy of the province, seeded from the loaded detail and replaced after a successful
     * city change; the area picker receives it as its starting value.
     */
    private String province = "";
    private String constellation;
    private DynamicBean dynamicDraft = new DynamicBean();
    private int[] intimacyIcons = new int[]{
            R.drawable.ic_intimacy1_3x, R.drawable.ic_intimacy2_3x,
            R.drawable.ic_intimacy3_3x, R.drawable.ic_intimacy4_3x,
            R.drawable.ic_intimacy5_3x, R.drawable.ic_intimacy6_3x,
            R.drawable.ic_intimacy7_3x, R.drawable.ic_intimacy8_3x,
            R.drawable.ic_intimacy9_3x, R.drawable.ic_intimacy10_3x};
    private View bottomBar;

    /**
     * Pages are 1-based and advance only after a page that returned items; the matching lastPage
     * flag, taken from the server response, stops further requests.
     */
    private int channelPage = 1;
    private int channelPageSize = 100;
    private int dynamicPage = 1;
    private int dynamicPageSize = 9;
    private boolean channelLastPage = false;
    private boolean dynamicLastPage = false;

    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 4:// 开始上传文件
                    showLoading();
                    break;
                case 5:// 隐藏加载框
                    hideLoading();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_person_detail_layout);
        this.initViews();
        this.initData();
        this.initListeners();
    }

    private void initViews() {
        setDialogCancelable(true);
        // Plain main-thread handler that applyMediaPath passes to the duration loader.
        mainHandler = new Handler();
        bottomBar = findViewById(R.id.ll_bottom);
        myVideoLayout = (LinearLayout) findViewById(R.id.ll_my_video);
        myVideoLayout.setOnClickListener(this);
        myVoiceLayout = (LinearLayout) findViewById(R.id.ll_my_voice);
        myVoiceLayout.setOnClickListener(this);
        zhimaLayout = (LinearLayout) findViewById(R.id.ll_zhima);
        videoText = (TextView) findViewById(R.id.tv_my_video);
        voiceText = (TextView) findViewById(R.id.tv_my_voice);
        zhimaScoreText = (TextView) findViewById(R.id.sesame_letter);
        zhimaAuthText = (TextView) findViewById(R.id.go_renzheng);
        userIconView = (ImageView) findViewById(R.id.user_icon);
        userIconView.setOnClickListener(this);
        userCodeText = (TextView) findViewById(R.id.user_id);
        nickNameText = (TextView) findViewById(R.id.tv_nike_name);
        sexText = (TextView) findViewById(R.id.tv_sex);
        birthdayText = (TextView) findViewById(R.id.tv_birthday);
        signatureText = (TextView) findViewById(R.id.tv_sign_up);
        zhimaIconView = (ImageView) findViewById(R.id.iv_zhima);
        zhimaIconView.setOnClickListener(this);
        fromText = (TextView) findViewById(R.id.tv_from);
        containerLayout = (RelativeLayout) findViewById(R.id.r_container);
        channelLayout = (RelativeLayout) findViewById(R.id.rl_his_channel);
        dynamicLayout = (RelativeLayout) findViewById(R.id.rl_his_dynamic);

        findViewById(R.id.re_name).setOnClickListener(this);
        findViewById(R.id.re_sex).setOnClickListener(this);
        findViewById(R.id.re_birthday).setOnClickListener(this);
        findViewById(R.id.re_from).setOnClickListener(this);
        findViewById(R.id.re_sign).setOnClickListener(this);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        praiseText = (TextView) findViewById(R.id.thumbsup);
        banner = (ConvenientBanner) findViewById(R.id.pager);
        // pageCountText and pageTotalText together read like "2/5": this one holds the current
        // 1-based page and the other holds "/" plus the count.
        pageCountText = (TextView) findViewById(R.id.tv_count_page);//第几页
        pageTotalText = (TextView) findViewById(R.id.tv_all_page);//总页数

        channelListView = (HorizontalListView) findViewById(R.id.his_channel);
        channelListView.setFocusable(false);
        channelListView.setOnItemClickListener(this);
        dynamicGridView = (NoScrollGridView) findViewById(R.id.his_dynamic);
        dynamicGridView.setFocusable(false);
        dynamicGridView.setOnItemClickListener(this);

        channelList = new ArrayList<>();
        channelAdapter = new ChannelListAdapter2(this, channelList);
        channelListView.setAdapter(channelAdapter);
        dynamicList = new ArrayList<>();
        dynamicAdapter = new DynamicListAdapter(this, dynamicList);
        dynamicGridView.setAdapter(dynamicAdapter);

        // Only the footer is used for loading more posts; the header pull is turned off.
        pullRefreshView = (PullToRefreshView) findViewById(R.id.pulltorefreshview);
        pullRefreshView.setOnFooterRefreshListener(this);
        pullRefreshView.setLastUpdated(new Date().toLocaleString());
        pullRefreshView.setHeadView(false);
        // Both switches use click listeners rather than change listeners, so setChecked calls made
        // while binding data never send a setting update.
        channelSwitch = (ToggleButton) findViewById(R.id.cb_set_channel);
        channelSwitch.setOnClickListener(this);
        dynamicSwitch = (ToggleButton) findViewById(R.id.cb_set_dynamic);
        dynamicSwitch.setOnClickListener(this);
    }

    private ConvenientBanner banner;
    private TextView pageTotalText;
    private TextView pageCountText;

    /**
     * Builds the carousel from iconUrls, which must already be filled; bindPersonDetail calls this
     * after each reload that has at least one avatar.
     */
    private void initBanner() {
        banner.setPages(new HolderCreator() {
            @Override
            public Object createHolder() {
                return new BannerHolder();
            }
        }, iconUrls);

        banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Pages are 0-based, so page 0 shows "1", giving "1/3" with a total of three.
                pageCountText.setText((position + 1) + "");
            }

            @Override
            public void onPageScrolled(int position, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });

        banner.setOnItemClickListener(new BannerItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Tapping any carousel page opens the avatar manager, the same as tapping the
                // header icon.
                openHeadUpload();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initData() {
        presenter = new MemberProfilePresenter(this);
        // Every request below is keyed by the signed-in account, so this screen only ever shows
        // the user's own profile.
        currentUserId = SApplication.getInstance().getAccount().getId();

        loadPersonDetail();
    }

    /**
     * Fetches the full profile, then starts the channel and post loads before binding the fields.
     * Failures are ignored, so the screen keeps whatever it last showed. It runs again after the
     * info broadcasts with types 5 to 7 and after the avatar screen returns.
     */
    private void loadPersonDetail() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", currentUserId);
        params.put("matchUserId", SApplication.getInstance().getAccountId());
        PindaoApi.getUserDetail(params, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object response) {
                // The callback receives a ready PersonDetailBean, unlike the list calls below,
                // which parse raw JSON.
                personDetail = (PersonDetailBean) response;
                loadChannels();
                loadDynamics();
                // Seeds the province shadow before binding, so the area picker opened from re_from
                // starts from the loaded value.
                province = personDetail.getProvinceName();
                bindPersonDetail(personDetail);
            }

            @Override
            public void onFailure(Object message) {

            }
        });
    }

    /**
     * 获取用户的频道
     */
    private void loadChannels() {
        // Once the server has reported the last page, further calls return without a request.
        if (channelLastPage) {
            return;
        }
        PindaoApi.getUserChannelList(channelPage, channelPageSize, currentUserId,
                new HttpCallbacks.ResponseListener() {
                    @Override
                    public void onSuccess(Object response) {
                        try {
                            // Expects an object with "list" (a JSON array of channels) and
                            // "lastPage". If "list" is missing, optString gives "", Gson yields
                            // null, and the size check throws into the catch below.
                            JSONObject object = new JSONObject(response.toString());
                            String temp = object.optString("list");
                            channelLastPage = object.optBoolean("lastPage");
                            ArrayList<ChannelBean> channels = new Gson().fromJson(temp,
                                    new TypeToken<ArrayList<ChannelBean>>() {
                                    }.getType());
                            // An empty page leaves the section hidden and the page number
                            // unchanged. For example, page 1 with 100 items and lastPage false
                            // makes the next call ask for page 2.
                            if (channels.size() > 0) {
                                channelLayout.setVisibility(View.VISIBLE);
                                channelList.addAll(channels);
                                channelAdapter.notifyDataSetChanged();
                                channelPage++;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Object message) {
                    }
                });
    }

    /**
     * 异步获取用户的动态
     */
    private void loadDynamics() {
        // Every path, including the last-page case, failure and parse errors, ends by completing
        // the footer refresh so the spinner never stays visible.
        if (dynamicLastPage) {
            pullRefreshView.onFooterRefreshComplete();
        } else {
            //请求动态列表
            PindaoApi.getUserDynamicList(dynamicPage, dynamicPageSize, currentUserId, new HttpCallbacks.ResponseListener() {
                @Override
                public void onSuccess(Object response) {
                    try {
                        JSONObject object = new JSONObject(response.toString());
                        String temp = object.optString("list");
                        // Read before parsing the list, so a malformed "list" still records
                        // whether this was the last page.
                        dynamicLastPage = object.optBoolean("lastPage");
                        ArrayList<DynamicCircleBean> dynamics = new Gson().fromJson(temp,
                                new TypeToken<ArrayList<DynamicCircleBean>>() {
                                }.getType());
                        // The section becomes visible only once a page brings at least one post;
                        // dynamicPage moves forward only on such pages.
                        if (dynamics.size() > 0) {
                            dynamicLayout.setVisibility(View.VISIBLE);
                            dynamicList.addAll(dynamics);
                            dynamicAdapter.notifyDataSetChanged();
                            dynamicPage++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    pullRefreshView.onFooterRefreshComplete();
                }

                @Override
                public void onFailure(Object message) {
                    pullRefreshView.onFooterRefreshComplete();
                }
            });
        }
    }

    /**
     * 绑定数据到View
     */
    private void bindPersonDetail(PersonDetailBean personBean) {
        // Cleared first so a reload replaces the avatar lists instead of appending duplicates to
        // them.
        iconUrls.clear();
        iconIds.clear();
        videoPath = personBean.getVcr();
        voicePath = personBean.getVoice();
        // An empty path shows the record prompt in primaryColor; otherwise the server-given
        // duration is shown in white.
        bindMediaView(voiceText, voicePath, personBean.getVoiceDuration());
        bindMediaView(videoText, videoPath, personBean.getVcrDuration());
        int size = 0;
        if (personBean.getUserIcon() != null) {
            size = personBean.getUserIcon().size();
        }
        // The first avatar is also drawn into the round header icon at 100x100; the carousel and
        // page total are only rebuilt when the user has at least one avatar.
        if (personBean.getUserIcon() != null && size > 0) {
            ImageLoader.loadImage(MyPersonDetailActivity.this,
                    personBean.getUserIcon().get(0).getIconPath(), 100, 100, userIconView, 2);

            for (int i = 0; i < size; i++) {
                iconUrls.add(personBean.getUserIcon().get(i).getIconPath());
                iconIds.add(personBean.getUserIcon().get(i).getUserIconId());
            }

            pageTotalText.setText("/" + iconUrls.size());
            initBanner();
        }

        userCodeText.setText(personBean.getUserCode());
        setTitleText(personBean.getNickName());
        praiseText.setText(personBean.getPraiseNum() + "");
        nickNameText.setText((personBean.getNickName()));
        setSex(personBean.getSex());

        // The birthday and constellation are joined with one space, the same format the receiver
        // uses when the birthday changes.
        birthdayText.setText((personBean.getBirthday() + " "
                + personBean.getConstellation()));
        signatureText.setText(personBean.getSignature());
        fromText.setText(personBean.getProvinceName() + " " + personBean.getCityName());
        // The server encodes each open setting as 1 for on; any other value shows the switch as
        // off.
        channelSwitch.setChecked(personBean.getChannelOpen() == 1);
        dynamicSwitch.setChecked(personBean.getDynamicOpen() == 1);
        // Score codes: 0 shows a fixed low-score text, -1 hides the score row and shows an
        // authorization-failed label, -2 shows the authorization label and makes it clickable
        // (onClick opens the authorization screen), and any other value is shown as the number.
        if (personBean.getZhimaScore() == 0) {
            zhimaScoreText.setText("低于350");
        } else if (personBean.getZhimaScore() == -1) {
            zhimaAuthText.setVisibility(View.VISIBLE);
            zhimaLayout.setVisibility(View.GONE);
            zhimaAuthText.setText("授权失败");
        } else if (personBean.getZhimaScore() == -2) {
            zhimaAuthText.setVisibility(View.VISIBLE);
            zhimaLayout.setVisibility(View.GONE);
            zhimaAuthText.setOnClickListener(this);
        } else {
            zhimaScoreText.setText("" + personBean.getZhimaScore());
        }
    }

    /**
     * Shared by the voice and video rows and by the delete broadcasts, which pass "" and 0 to
     * return a row to its record state.
     */
    private void bindMediaView(TextView mediaView, String url, long duration) {
        if (AppUtils.isEmptyString(url)) {
            mediaView.setTextColor(getResources().getColor(R.color.primaryColor));
            mediaView.setText("录制");
        } else {
            mediaView.setTextColor(getResources().getColor(R.color.white));
            AppUtils.setDurationText(mediaView, false, duration);
        }
    }

    private void setSex(int sex) {
        if (sex == 1) {
            sexText.setText("男");
        } else if (sex == 2) {
            sexText.setText("女");
        } else {
            sexText.setText("未知");
        }
    }

    private void initListeners() {
        // Cancelling the loading dialog closes the whole screen, since setDialogCancelable(true)
        // was set in initViews.
        setDialogCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        myVideoLayout.setOnClickListener(this);
        myVoiceLayout.setOnClickListener(this);

        // Must be started before workerHandler below takes its looper; onDestroy quits it.
        updateThread = new HandlerThread("realtimeUpdate");
        updateThread.start();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.privivia.channel.constant.ACTION_MODIFY_MYINFO");
        filter.addAction("com.privivia.channel.constant.ACTION_VIDEO_PATH");
        filter.addAction("com.privivia.channel.constant.ACTION_DELETE_VCR");
        filter.addAction("com.privivia.channel.constant.ACTION_DELETE_VOICE");
        filter.addAction("com.privivia.channel.constant.ACTION_VOICE_PATH");
        filter.addAction("com.privivia.channel.constant.ACTION_FILE_DOWNLOAD");
        filter.addAction("com.privivia.channel.constant.ACTION_ZHIMA");
        filter.addAction("action_delete_dynamic");
        // Not exported: from Android 13 by its flag, before by the app's signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, filter, getPackageName() + ".permission.INTERNAL_BROADCAST", null);
        }
        // Message codes differ from the upload type codes: what 2 carries an audio path and
        // uploads it as type 1, and what 5 carries a video path and uploads it as type 2.
        workerHandler = new Handler(updateThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                msg.getData();
                switch (msg.what) {
                    case 2:
                        // 音频文件路径
                        uploadRecordFile(1, msg.obj.toString());
                        break;
                    case 5:
                        // 视频文件路径
                        uploadRecordFile(2, msg.obj.toString());
                        break;
                }
            }
        };
    }

    /**
     * Applies changes made on other screens. Field-level info types update the views in place.
     * Media broadcasts delete, record, upload or time the voice and video files. The score and
     * post-delete broadcasts refresh their sections.
     */
    BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privivia.channel.constant.ACTION_MODIFY_MYINFO".equals(action)) {
                // A missing "type" extra gives -1 and falls to default, so nothing changes.
                switch (intent.getIntExtra("type", -1)) {
                    case 1: {
                        nickNameText.setText(intent.getStringExtra("data"));
                        setTitleText(intent.getStringExtra("data"));
                        break;
                    }
                    case 2: {
                        // The birthday arrives as yyyy-MM-dd. For example, "1995-08-23" splits
                        // into month 8 and day 23, which pick the constellation shown after it.
                        birthday = intent.getStringExtra("data");
                        personDetail.setBirthday(birthday);
                        String[] values = birthday.split("-");
                        constellation = AppUtils.getConstellation(Integer.parseInt(values[1]), Integer.parseInt(values[2]));
                        birthdayText.setText(birthday + " " + constellation);
                        break;
                    }
                    case 3: {
                        // Falls back to the sex already stored when the broadcast has no "sex"
                        // extra.
                        setSex(intent.getIntExtra("sex", personDetail.getSex()));
                        break;
                    }
                    case 4: {
                        signatureText.setText(intent.getStringExtra("data"));
                        personDetail.setSignature(intent.getStringExtra("data"));
                        break;
                    }
                    // Types 5, 6 and 7 all refetch the whole profile instead of patching single
                    // fields.
                    case 5:
                        loadPersonDetail();
                        break;
                    case 6:
                        loadPersonDetail();
                        break;
                    case 7: {
                        loadPersonDetail();
                    }
                    break;
                    default:
                        break;
                }
            } else if ("com.privivia.channel.constant.ACTION_DELETE_VCR".equals(action)) {
                // deleteMedia removes the local file and clears videoPath; the lines after reset
                // the row to its record state and drop the path from the cached detail.
                deleteMedia(2);
                videoPath = null;
                bindMediaView(videoText, "", 0);
                if (personDetail != null) {
                    personDetail.setVcr(null);
                }
            } else if ("com.privivia.channel.constant.ACTION_DELETE_VOICE".equals(action)) {
                deleteMedia(1);
                voicePath = null;
                bindMediaView(voiceText, "", 0);
                if (personDetail != null) {
                    personDetail.setVoice(null);
                }
            } else if ("com.privivia.channel.constant.ACTION_VIDEO_PATH".equals(action)) {
                // 保存视频录制的路径并开始上传
                String path = intent.getStringExtra("path");
                // The recording is moved to a fixed name in VIDEO_DIR, and that fixed absolute
                // path is what the worker thread receives.
                File video = new File(path);
                File to = new File(AppConstants.VIDEO_DIR, "myvcr.mp4");
                video.renameTo(to);
                String absPath = new File(AppConstants.VIDEO_DIR, "myvcr.mp4").getAbsolutePath();
                Message msg = new Message();
                msg.what = 5;
                msg.obj = absPath;
                workerHandler.sendMessage(msg);
            } else if ("com.privivia.channel.constant.ACTION_VOICE_PATH".equals(action)) {
                // 保存音频录制的路径并开始上传
                String path = intent.getStringExtra("path");
                // Voice recordings are not moved; their path goes to the worker as is, with code
                // 2.
                Message msg = new Message();
                msg.what = 2;
                msg.obj = path;
                workerHandler.sendMessage(msg);
            } else if ("com.privivia.channel.constant.ACTION_FILE_DOWNLOAD".equals(action)) {
                /** 获取视频音频文件的时长 */
                String url = intent.getStringExtra("url");
                // A download URL is matched by joining the media host prefix with the stored
                // relative path. The duration is only measured locally when the server gave none
                // (0) or no detail is loaded yet.
                if (("http://image.media-host.example" + videoPath).equals(url) && (personDetail == null
                        || personDetail.getVcrDuration() == 0)) {
                    AppUtils.asyncLoadVoiceDuration((TextView) findViewById(R.id.tv_my_video),
                            videoPath, null, false, 2, true);
                } else if (("http://image.media-host.example" + voicePath).equals(url)
                        && (personDetail == null
                        || personDetail.getVoiceDuration() == 0)) {
                    AppUtils.asyncLoadVoiceDuration((TextView) findViewById(R.id.tv_my_voice),
                            voicePath, null, false, 1, true);
                }
            } else if ("com.privivia.channel.constant.ACTION_ZHIMA".equals(action)) {
                String score = intent.getStringExtra("zhima");
                // Applies the new score with the same 0 and -1 meanings as in bindPersonDetail.
                // Any other value, including -2, shows the number and removes the label's click
                // action.
                int temI = Integer.parseInt(score);
                personDetail.setZhimaScore(temI);
                if (temI == 0) {
                    zhimaScoreText.setText("低于350");
                } else if (temI == -1) {
                    zhimaAuthText.setVisibility(View.VISIBLE);
                    zhimaLayout.setVisibility(View.GONE);
                    zhimaAuthText.setText("授权失败");
                } else {
                    zhimaAuthText.setVisibility(View.GONE);
                    zhimaLayout.setVisibility(View.VISIBLE);
                    zhimaScoreText.setText(temI + "");
                    zhimaAuthText.setOnClickListener(null);
                }
            } else if ("action_delete_dynamic".equals(action)) {//删除动态
                // Clears the grid and the last-page flag, then loads again so the list reflects
                // the deletion.
                dynamicLastPage = false;
                if (dynamicList != null) {
                    dynamicList.clear();
                }
                loadDynamics();
            }
        }
    };

    @Override
    public Object getParam(final int requestCode) {
        Object param = null;
        switch (requestCode) {
            case -2:
                // 获取上个Activity传入的当前频道id
                param = getIntent().getStringExtra("channel_id");
                break;
            case -12:
            case -5:
                param = personDetail.getAttentionStatus();
                break;
            case -11:
                param = attentionFlag;
                break;
            case -9:
                param = birthday;
                break;
            case -3:
                param = personDetail.getUserId();
                break;
        }
        return param;
    }

    @Override
    public void onResult(Object result, final int requestCode) {
        switch (requestCode) {
            case -100:
                hideLoading();
                findViewById(R.id.tv_empty).setVisibility(View.VISIBLE);
                break;
            case -6:// 赞
                presenter.praise();
                break;
            case -8:
                hideLoading();
                break;
            case -16:
                openPersonDetail((DynamicBean) result);
                break;
            case 1:
                showLoading();
                break;
            case 3:
                hideLoading();
                break;
            case 102:
                // After the avatar popup is told about the praise, the signed-in account is
                // appended to the cached praiser list so the popup's data includes it.
                headImageDialog.onPraised();
                ArrayList<PersonDetailBean.UserHeadBean>
                        praiseUserList = personDetail.getPraiseUserList();
                PersonDetailBean.UserHeadBean userHeadBean = new PersonDetailBean.UserHeadBean();
                userHeadBean.setUserId(SApplication.getInstance().getAccount().getId());
                userHeadBean.setUserIcon(SApplication.getInstance().getAccount().getUserIcon());
                praiseUserList.add(userHeadBean);
                personDetail.setPraiseUserList(praiseUserList);
                hideLoading();
                break;
            case 103:
                hideLoading();
                break;
            case 104:
                hideLoading();
                voicePath = result.toString();
                break;
            case 105:
                voicePath = result.toString();
                break;
            case 106:
                hideLoading();
                // The new attention status is saved in the cached detail and in both local tables
                // keyed by this user id.
                int status = (Integer) result;
                personDetail.setAttentionStatus(status);
                ChannelDatabase.getInstance().updateFansFocus(status, personDetail.getUserId());
                ChannelDatabase.getInstance().updateMemberAttention(status, personDetail.getUserId());
                break;
        }
    }

    /**
     * Opens the posting user's profile with the post's channel id, using the same bottom-in
     * animation as the post detail screen.
     */
    private void openPersonDetail(DynamicBean result) {
        Intent intent = new Intent(this, PersonDetailActivity.class);
        intent.putExtra("channel_id", result.getChannelId());
        intent.putExtra("id", result.getUserInfo().getUserId());
        startActivity(intent);
        overridePendingTransition(R.anim.push_bottom_in_400, R.anim.scale_center_out_400);
    }

    @Override
    protected void onPause() {
        /** 停止音频播放 */
        AudioPlayer.pause();
        super.onPause();
    }

    /**
     * The receiver is unregistered and the worker looper quit here; quitting drops any upload
     * message still queued.
     */
    @Override
    protected void onDestroy() {
        /** 释放音频播放资源 */
        AudioPlayer.release();
        super.onDestroy();
        unregisterReceiver(actionReceiver);
        if (updateThread != null) {
            updateThread.quit();
        }
    }

    @Override
    public void onClick(View v) {
        // Taps that AppUtils.isRapidRepeat(400) reports as repeats are ignored, so a double tap
        // cannot start two screens or two requests.
        if (AppUtils.isRapidRepeat(400)) {
            return;
        }

        Intent intent;
        switch (v.getId()) {
            case R.id.user_icon:
                openHeadUpload();
                break;
            case R.id.go_renzheng:
                //跳转至芝麻认证
                intent = new Intent(MyPersonDetailActivity.this, ZhimaAuthenticationActivity.class);
                startActivity(intent);
                break;
            case R.id.re_name:// 跳转至更改昵称界面
                openEditName();
                break;
            case R.id.re_sex:// 更改性别
                openChangeSex();
                break;
            case R.id.re_birthday: // 显示生日选择
                showBirthdayPicker();
                break;
            case R.id.re_from:
                // 点击选择城市
                intent = new Intent(MyPersonDetailActivity.this,
                        AreaSelectActivity.class);
                if (personDetail != null) {
                    intent.putExtra("city", province);
                }
                startActivityForResult(intent, 100);
                break;
            case R.id.re_sign: // 更改签名
                openEditSignature();
                break;
            // A ToggleButton has already flipped when its click listener runs, so isChecked() is
            // the new state that gets sent: 1 for on, 0 for off.
            case R.id.cb_set_channel:
                updateSetting(1, channelSwitch.isChecked() ? 1 : 0);
                break;
            case R.id.cb_set_dynamic:
                updateSetting(2, dynamicSwitch.isChecked() ? 1 : 0);
                break;
            case R.id.app_title_left_tv:// 关闭当前界面
                finish();
                break;
            case R.id.ll_my_video: {
                // With no video yet, the video manager opens to record one; otherwise the row's
                // window position is passed to the player, for example {0, 640}.
                if (AppUtils.isEmptyString(videoPath)) {
                    openVideoManager();
                } else {
                    int[] location = new int[2];
                    v.getLocationInWindow(location); //获取在当前窗口内的绝对坐标
                    openVideo(location);
                }
                break;
            }
            case R.id.ll_my_voice: {
                // With no voice path the voice screen opens in record mode; otherwise it opens to
                // play the existing clip.
                if (AppUtils.isEmptyString(voicePath)) {
                    openVoiceRecorder(true);
                } else {
                    openVoiceRecorder(false);
                }
                break;
            }
        }
    }

    private void openHeadUpload() {
        Intent intent = new Intent(MyPersonDetailActivity.this, UploadHeadActivity.class);
        // Passes both avatar lists in the same order; request code 1000 makes onActivityResult
        // refetch the profile when this screen returns OK.
        intent.putStringArrayListExtra("imageList", iconUrls);
        intent.putStringArrayListExtra("imageidList", iconIds);
        startActivityForResult(intent, 1000);
    }

    /**
     * 打开我的视频管理
     */
    private void openVideoManager() {
        Intent intent = new Intent(this, ChannelVideoActivity.class);
        intent.putExtra("is_delete", true);
        startActivityForResult(intent, 3);
    }

    /**
     * Type 1 is the channel switch and type 2 the post switch; success only dismisses the dialog,
     * and failure sets the switch from the sent value and shows a toast.
     */
    private void updateSetting(final int type, final int value) {
        PindaoApi.setUserInfoOpen(type, value, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object response) {
                dismissDialog();
            }

            @Override
            public void onFailure(Object message) {
                if (type == 1) {
                    channelSwitch.setChecked(value == 1);
                } else if (type == 2) {
                    dynamicSwitch.setChecked(value == 1);
                }
                Toast.makeText(getApplicationContext(), "设置失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 跳转至编辑昵称界面
     */
    private void openEditName() {
        Intent intent = new Intent(MyPersonDetailActivity.this,
                UpdateMyInfoActivity.class);
        intent.putExtra("type", 0);
        // Pre-fills the editor with the nickname stored on the account object rather than the one
        // in personDetail.
        intent.putExtra("oldContent", SApplication.getInstance().getAccount().getNickName());
        startActivity(intent);
    }

    /**
     * 跳转至编辑性别界面
     */
    private void openChangeSex() {
        Intent intent = new Intent(MyPersonDetailActivity.this, ChangeSexActivity.class);
        startActivity(intent);
    }

    private TimePickerDialog datePicker;

    /**
     * 点击出生日期，显示选择器，选择出生日期
     */
    private void showBirthdayPicker() {
        // Starts the picker at the stored birthday when it splits into three parts, and at the
        // current time otherwise.
        long currentMillis = System.currentTimeMillis();
        if (personDetail != null && !AppUtils.isEmptyString(personDetail.getBirthday())) {
            String[] values = personDetail.getBirthday().split("-");
            if (values.length == 3) {
                Calendar calendar = Calendar.getInstance();
                // clear() zeroes every field first, so seconds and milliseconds do not come from
                // the current time.
                calendar.clear();
                calendar.set(Calendar.YEAR, Integer.parseInt(values[0]));
                // Calendar months start at 0, so "1995-08-23" sets MONTH to 7.
                calendar.set(Calendar.MONTH, Integer.parseInt(values[1]) - 1);
                calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(values[2]));
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                currentMillis = calendar.getTimeInMillis();
            }
        }
        // Passing this registers the activity as the listener whose a(TimePickerDialog, long)
        // handles the chosen date below.
        datePicker = new TimePickerDialog.a_2().a(com.jzxiang.pickerview.c.a_2.YEAR_MONTH_DAY).a(this).a(currentMillis)
                .b(getResources().getColor(R.color.color_999999))
                .c(getResources().getColor(R.color.gray))
                .a(0).d(15).a();
        datePicker.show(getSupportFragmentManager(), "year_month_day");
    }

    /**
     * 查看当前用户的频道视频
     *
     * @param location 视频组件的位置
     */
    private void openVideo(int[] location) {
        // Playback opens with delete enabled, so the player can report a deletion back through the
        // delete broadcast.
        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra("location", location);
        intent.putExtra("url", videoPath);
        intent.putExtra("name", R.string.title_vcr);
        intent.putExtra("is_delete", true);
        startActivity(intent);
    }

    /**
     * 编辑签名
     */
    private void openEditSignature() {
        Intent intent = new Intent(MyPersonDetailActivity.this,
                UpdateMyInfoActivity.class);
        intent.putExtra("type", 1);
        if (personDetail != null) {
            intent.putExtra("oldContent", personDetail.getSignature());
        }
        startActivity(intent);
    }

    /**
     * 录制和查看音频
     *
     * @param isRecord 是否是录制
     */
    private void openVoiceRecorder(boolean isRecord) {
        // Request code 3 is shared with the video manager; onActivityResult has no case for it.
        Intent intent = new Intent(this, VoiceActivity.class);
        intent.putExtra("is_record", isRecord);
        intent.putExtra("is_me", true);
        intent.putExtra("path", voicePath);
        startActivityForResult(intent, 3);
    }

    @Override
    public boolean isSwipeEnabled() {
        return false;
    }

    @Override
    protected ChannelPresenter getController() {
        return presenter;
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // Posts load only after a 2-second delay; channels are never paged here.
        pullRefreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
                //加载更多的时候，只获取动态
                loadDynamics();
            }
        }, 2000);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.his_channel:
                // The position indexes the same list that backs the clicked adapter.
                openChannelDetail(channelList.get(position), false);
                break;
            case R.id.his_dynamic:
                openDynamicDetail(dynamicList.get(position));
                break;
        }
    }

    private void openChannelDetail(final ChannelBean channel, boolean isTourist) {
        if (channel != null) {
            Intent intent = new Intent(this, ChannelDetailActivity.class);
            intent.putExtra("id", channel.getChannelId());
            intent.putExtra("name", channel.getChannelName());
            intent.putExtra("num", channel.getPersonNum());
            intent.putExtra("chattype", 2);
            intent.putExtra("channel_id", channel.getChannelId());
            intent.putExtra("isTourist", isTourist);
            intent.putExtra("is_attention_channel", true);
            startActivity(intent);
        }
    }

    /**
     * 根据动态的ID和频道ID获取动态，然后跳转动态的详情页面
     */
    private void openDynamicDetail(final DynamicCircleBean dynamic) {
        // Fetches the full post by post id and channel id before opening it; a failed fetch leaves
        // the user on this screen without a message.
        PindaoApi.getDynamicDetail(dynamic.getDynamicId(), dynamic.getChannelId(),
                new HttpCallbacks.ResponseListener() {
                    @Override
                    public void onSuccess(Object response) {
                        Intent intent = new Intent(MyPersonDetailActivity.this,
                                DynamicDetailInfoActivity_new.class);
                        intent.putExtra("dynamicBean", (DynamicCircleBean) response);
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_bottom_in_400,
                                R.anim.scale_center_out_400);
                    }

                    @Override
                    public void onFailure(Object message) {
                    }
                });
    }

    /**
     * 上传音视频文件并保存资源路径
     */
    private void uploadMedia(final int type, final long duration, final String path) {

        // type is 1 for voice, 2 for video, and duration is in whole seconds. Bucket and token
        // come from preferences, with "" when absent.
        final File file = new File(path);
        String bucket = SApplication.prefs.getString("user_bucket", "");
        String token = SApplication.prefs.getString("user_token", "");
        QiniuUploader.getInstance().upload(token, bucket, path, new QiniuUploader.UploadCallback() {

            @Override
            public void onSuccess(String imgKey) {
                Map<String, String> map = new HashMap<>();
                map.put("type", "" + type);
                map.put("duration", "" + duration);
                map.put("path", imgKey);
                // The storage key, type and duration are posted to the API as strings, which links
                // the uploaded file to the profile.
                PindaoApi.uploadUserResource(
                        map, new com.privivia.channel.network.http.HttpCallbacks.ResponseListener() {
                            @Override
                            public void onSuccess(Object response) {
                                try {
                                    handleUploadResult(file, type, (String) response);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // For voice, handleUploadResult has usually moved the file into
                                // VOICE_DIR, so file.exists() is false and the voicePath set there
                                // is used. For video the file stays, so the local path is kept.
                                applyMediaPath(type, file.exists() ? path : voicePath);
                                hideLoading();
                            }

                            @Override
                            public void onFailure(Object response) {
                                if (file != null && file.exists()) {
                                    file.delete();
                                }
                                hideLoading();
                                SApplication.showToastText("上传失败");
                            }
                        });
            }

            @Override
            public void onError(ResponseInfo info) {
                // A failed storage upload deletes the local file for every type except 3; the
                // loading dialog is hidden through messageHandler.
                if (file.exists() && type != 3) {
                    file.delete();
                }
                messageHandler.sendEmptyMessage(5);
                SApplication.showToastText("上传失败");
            }
        });
    }

    /**
     * Updates the cached path and starts an asynchronous duration load that writes the time into
     * the row.
     */
    private void applyMediaPath(int type, String path) {
        switch (type) {
            case 1:
                voicePath = path;
                voiceText.setTextColor(getResources().getColor(R.color.white));
                AppUtils.asyncLoadVoiceDuration(voiceText, voicePath, mainHandler, false, 1, true);   // 获取视频音频文件的时长
                break;
            case 2:
                videoPath = path;
                videoText.setTextColor(getResources().getColor(R.color.white));
                AppUtils.asyncLoadVoiceDuration(videoText, videoPath, mainHandler, false, 2, true);   // 获取视频音频文件的时长
                break;
        }
    }

    /**
     * Reads "Path" from the API response. For voice, the local file is moved into VOICE_DIR under
     * the last segment of that path; for example, "u/12/a.amr" gives VOICE_DIR + "a.amr". If
     * "Path" is empty, the local absolute path is kept. For video, only the cached detail gets the
     * server path.
     */
    private void handleUploadResult(File file, int type, String response) throws JSONException {
        JSONObject object = new JSONObject(response);
        switch (type) {
            case 1:// 语音
                voicePath = object.optString("Path");
                if (!AppUtils.isEmptyString(voicePath)) {
                    file.renameTo(new File(AppConstants.VOICE_DIR + voicePath.substring(voicePath.lastIndexOf("/") + 1)));
                } else {
                    voicePath = file.getAbsolutePath();
                }
                if (personDetail != null) {
                    personDetail.setVoice(voicePath);
                }
                break;
            case 2: // 视频
                if (personDetail != null) {
                    personDetail.setVcr(object.optString("Path"));
                }
                break;
        }
        // Reached only when the response parses; a JSONException skips this toast, but the caller
        // still applies the path.
        SApplication.showToast("上传成功");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 100 is accepted as well as RESULT_OK, but case 100 below still requires
        // RESULT_OK.
        if (resultCode == RESULT_OK || resultCode == 100) {
            switch (requestCode) {
                case 10:
                    List<String> selectedImgs = new ArrayList<>();
                    if (data != null) {
                        /**
                         * 获取选择的图片list
                         */
                        for (String path : data.getStringArrayListExtra("select_Img_List")) {
                            // Selected images that no longer exist are dropped with a toast naming
                            // the file; the rest are uploaded in their selection order.
                            File file = new File(path);
                            if (file.exists()) {
                                selectedImgs.add(path);
                            } else {
                                SApplication
                                        .showToast(file.getName()
                                                + ", "
                                                + SApplication
                                                .getInstance()
                                                .getString(
                                                        R.string.toast_image_no_exists));
                            }
                        }
                        presenter.startUpload(selectedImgs);
                    }
                    break;
                case 100: {
                    if (resultCode == RESULT_OK && data != null) {
                        Map<String, String> addressInfo = (Map<String, String>) data.getSerializableExtra("addressInfo");
                        final String province = AppUtils.getStringFromMap(addressInfo, "provName", "");
                        final String city = AppUtils.getStringFromMap(addressInfo, "cityName", "");
                        final String district = AppUtils.getStringFromMap(addressInfo, "districtName", "");
                        // Joins the three parts with single spaces, for example "P C D"; missing
                        // parts become "", which leaves extra spaces.
                        final String address = String.format("%s %s %s", province, city, district);

                        PindaoApi.modifyUserCity(province, city, district, new HttpCallbacks.ResponseListener() {
                            @Override
                            public void onSuccess(Object response) {
                                fromText.setText(address);
                                // Assigns the field, since the local variable named province
                                // shadows it here.
                                MyPersonDetailActivity.this.province = province;
                            }

                            @Override
                            public void onFailure(Object message) {
                            }
                        });
                    }
                    break;
                }
                // After the avatar screen returns, the profile is refetched so the carousel and
                // header icon show the new avatars.
                case 1000: {
                    loadPersonDetail();
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void a(TimePickerDialog timePickerView, long millseconds) {
        birthday = formatDate(millseconds);
        if (personDetail != null && birthday.equals(personDetail.getBirthday())) {
            timePickerView.dismiss();
        } else if (millseconds > System.currentTimeMillis()) {
            SApplication.showToast("出生日期必须小于当前日期");
        } else {
            timePickerView.dismiss();
            presenter.modifyBirthday();
        }
    }

    /**
     * Uses the same yyyy-MM-dd form that the birthday split parsing elsewhere in this class
     * expects.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private String formatDate(long timestamp) {
        Date date = new Date(timestamp);
        return dateFormat.format(date);
    }

    /**
     * 删除音频或者视频
     *
     * @param type 1、音频，2、视频
     */
    private void deleteMedia(int type) {
        // Type 1 removes the voice file and type 2 the video file. The matching path is cleared
        // even when the file is missing, and the success toast is shown in every case.
        File media;
        if (type == 1) {
            if (!TextUtils.isEmpty(voicePath)) {
                media = new File(voicePath);
            } else {
                media = null;
            }
            voicePath = null;
        } else if (type == 2) {
            if (!TextUtils.isEmpty(videoPath)) {
                media = new File(videoPath);
            } else {
                media = null;
            }
            videoPath = null;
        } else {
            media = null;
        }
        if (media != null && media.exists()) {
            media.delete();
        }
        SApplication.showToast(R.string.delete_success);
    }

    /**
     * 上传录音视频文件
     */
    private void uploadRecordFile(final int type, String path) {
        // Runs on the worker thread, so the loading dialog is shown through messageHandler.
        messageHandler.sendEmptyMessage(4);
        try {
            File file = new File(path);
            if (file.exists()) {
                MediaPlayer player = new MediaPlayer();
                long duration;
                try {
                    player.setDataSource(file.getAbsolutePath());
                    player.prepare();
                    // MediaPlayer reports milliseconds, and integer division keeps whole seconds,
                    // so 12750 ms becomes 12. If preparing fails, the duration is 0, and the
                    // player is released either way.
                    duration = player.getDuration() / 1000;
                } catch (Exception e) {
                    e.printStackTrace();
                    duration = 0L;
                } finally {
                    player.release();
                }
                // The upload still runs with a duration of 0 when the file could not be measured.
                uploadMedia(type, duration, path);
            } else {
                SApplication.showToast("上传文件不存在");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
