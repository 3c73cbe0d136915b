package com.privivia.channel.ui.smalltownstory;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.privivia.channel.R;
import com.privivia.channel.activity.ListViewViewpagerActivity;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.adapter.SmallTownStoryAdapter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackFragmentActivity;
import com.privivia.channel.bean.ChannelBean;
import com.privivia.channel.bean.MessageBean;
import com.privivia.channel.bean.XC_SmallTownStoryBean;
import com.privivia.channel.bean.XC_SmallTownStoryJoinedUsersBean;
import com.privivia.channel.bean.XC_SmallTownStoryListBean;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.openfire.ChatMessageSender;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.NetworkUtils;
import com.privivia.channel.utils.ToastUtils;
import com.privivia.channel.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 小城故事
 */
public class XC_SmallTownStoryActivity extends SwipeBackFragmentActivity implements View.OnClickListener {
    private MapView mapView;
    private BaiduMap baiduMap;
    private MyLocationListener locationListener;
    private LocationClient locationClient;
    private ImageView returnButton;
    private RelativeLayout channelMenu;
    private ImageView menuToggleButton;
    private ImageView shootButton;
    private ImageView locationButton;
    private ListView channelListView;
    private SmallTownStoryAdapter storyAdapter;
    private RelativeLayout menuLayout;
    private LatLng currentLatLng;
    private ImageView bootstrapHint1;
    private ImageView bootstrapHint2;
    private boolean needLocate = true;
    private float zoomLevel = 15.0F;
    private double searchRadius = 10.0D;
    private ArrayList<String> selectedPaths = new ArrayList();
    private boolean showNoStoryToast = true;
    private boolean menuExpanded = true;
    private int markerCount = 0;
    private boolean firstLoad = true;
    private int searchStage = 1;

    BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.privivia.channel.constant.ACTION_UPDATE_MESSAGE":
                case "com.privivia.channel.constant.ACTION_ADD_MESSAGE":
                    MessageBean messageBean = (MessageBean) intent.getSerializableExtra("messagebean");
                    if ((messageBean.getChannelType() == ChannelBean.ChannelTypeDefault
                            || messageBean.getChannelType() == ChannelBean.ChannelTypeMine
                            || messageBean.getChannelType() == ChannelBean.ChannelTypeSimCity)
                            && "chat".equals(messageBean.getMsgType())) {
                        onMessageArrived(messageBean);
                    }
                    break;
                case "tb_message_isread":
                    String channelId = intent.getStringExtra("channel_id");
                    XC_SmallTownStoryBean target = storyAdapter == null ? null : storyAdapter.findStoryByChannelId(channelId);
                    if (target != null) {
                        target.setUnReadCount(0);
                        storyAdapter.updateStory(target.getPosition(), target);
                    }
                    break;
                case "action_small_town_story":
                    int type = getIntent().getIntExtra("type", 2);
                    if (type == 1) {
                        if (baiduMap != null) {
                            baiduMap.clear();
                        }
                        refreshStoryMarkers();
                    } else if (storyAdapter != null) {
                        fetchStoryList();
                    }
                    break;
                case "action_add_breakuo_story_channel":
                    if (storyAdapter != null) {
                        fetchStoryList();
                    }
                    break;
                case "network error":
                    System.out.println("网络错误");
                    break;
                case "permission check error":
                    System.out.println("权限错误");
                    break;
                case "error_code":
                    System.out.println("Key错误");
                    break;
                case "action_Send_small_town_story":
                    if (baiduMap != null) {
                        baiduMap.clear();
                    }
                    refreshStoryMarkers();
                    break;
                case "com.privivia.channel.constant.ACTION_EXIT_CHANNEL":
                    if (baiduMap != null) {
                        baiduMap.clear();
                    }
                    refreshStoryMarkers();
                    break;
            }
        }
    };

    private void onMessageArrived(MessageBean messageBean) {
        if (storyAdapter != null && !AppUtils.isEmptyString(messageBean.getChannelId())) {
            XC_SmallTownStoryBean storyBean = storyAdapter.findStoryByChannelId(messageBean.getChannelId());
            if (storyBean != null) {
                storyBean.setUnReadCount(storyBean.getUnReadCount() + 1);
                storyAdapter.updateStory(storyBean.getPosition(), storyBean);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xc_activity_samell_town_story);
        initViews();
        initMap();
        initListeners();
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Toast.makeText(this, "自Android 6.0开始需要打开位置权限", Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void initViews() {
        mapView = (MapView) findViewById(R.id.bmap_View);
        baiduMap = mapView.getMap();
        setDialogCancelable(true);
        locationListener = new MyLocationListener();
        returnButton = (ImageView) findViewById(R.id.samell_town_story_return);
        channelMenu = (RelativeLayout) findViewById(R.id.samell_town_story_channel_menu);
        menuToggleButton = (ImageView) findViewById(R.id.samell_town_story_menu);
        shootButton = (ImageView) findViewById(R.id.samell_town_story_shoot);
        locationButton = (ImageView) findViewById(R.id.samell_town_story_location);
        channelListView = (ListView) findViewById(R.id.samell_town_story_channel_list);
        menuLayout = (RelativeLayout) findViewById(R.id.samell_town_story_menu_ll);
        bootstrapHint1 = (ImageView) findViewById(R.id.samell_town_story_bootstrap1);
        bootstrapHint2 = (ImageView) findViewById(R.id.samell_town_story_bootstrap2);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("network error");
        intentFilter.addAction("permission check error");
        intentFilter.addAction("error_code");
        intentFilter.addAction("com.privivia.channel.constant.ACTION_NEW_MESSAGE");
        intentFilter.addAction("com.privivia.channel.constant.ACTION_ADD_MESSAGE");
        intentFilter.addAction("com.privivia.channel.constant.ACTION_UPDATE_MESSAGE");
        intentFilter.addAction("tb_message_isread");
        intentFilter.addAction("action_small_town_story");
        intentFilter.addAction("action_add_breakuo_story_channel");
        intentFilter.addAction("action_Send_small_town_story");
        intentFilter.addAction("com.privivia.channel.constant.ACTION_EXIT_CHANNEL");
        registerReceiver(actionReceiver, intentFilter);
        if (SApplication.prefs.getBoolean("samell_town_story_map_bootstrap", true)) {
            SApplication.putBoolean("samell_town_story_map_bootstrap", false);
            ImageLoader.loadImage(this, R.drawable.xc_small_town_story_map_vectorig_2, bootstrapHint2);
            bootstrapHint1.setVisibility(View.VISIBLE);
            bootstrapHint2.setVisibility(View.VISIBLE);
        }
        sendBroadcast(new Intent("action_red_small_town_story"));
    }

    private void initMap() {
        View child = mapView.getChildAt(1);
        if (child != null && (child instanceof ImageView || child instanceof ZoomControls)) {
            child.setVisibility(View.INVISIBLE);
        }
        mapView.showScaleControl(false);
        mapView.showZoomControls(false);
        MapStatusUpdate map = MapStatusUpdateFactory
                .newMapStatus(new MapStatus.Builder()
                        .target(SApplication.getInstance().getChannelLatLng())
                        .zoom(zoomLevel).build());
        baiduMap.setMapStatus(map);
        baiduMap.setMyLocationEnabled(true);
        locationClient = new LocationClient(this);
        baiduMap.setMaxAndMinZoomLevel(21.0F, 11.0F);
        locationClient.registerLocationListener(locationListener);
        startLocating();
        addCenterMarker(new LatLng(SApplication.getInstance().getChannelLatitude(), SApplication.getInstance().getChannelLongitude()));
    }

    private void initListeners() {
        returnButton.setOnClickListener(this);
        channelMenu.setOnClickListener(this);
        shootButton.setOnClickListener(this);
        locationButton.setOnClickListener(this);
        menuLayout.setOnClickListener(this);
        bootstrapHint1.setOnClickListener(this);
        bootstrapHint2.setOnClickListener(this);
        baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                final XC_SmallTownStoryBean bean = (XC_SmallTownStoryBean) marker.getExtraInfo().get("info");
                if (bean.getChannelId() != null) {
                    switch (NetworkUtils.getNetworkType(XC_SmallTownStoryActivity.this)) {
                        case 1:
                            openStoryPage(bean);
                            break;
                        case 2:
                        case 3:
                        case 4:
                            showContinuePlayDialog(bean);
                            break;
                        default:
                            SApplication.showToastRes(Integer.valueOf(R.string.toast_network_exception));
                            break;
                    }
                }
                return false;
            }
        });
        baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {
            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {
            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                Log.i("baiduMap", "onMapStatusChangeFinish: " + mapStatus.zoom);
                float oldZoom = zoomLevel;
                zoomLevel = mapStatus.zoom;
                if (oldZoom > mapStatus.zoom) {
                    searchRadius = getRadiusForZoom(Math.round(mapStatus.zoom));
                    baiduMap.clear();
                    refreshStoryMarkers();
                }
            }
        });
    }

    private int getRadiusForZoom(int zoom) {
        return zoom > 0 && zoom < 13 ? 50 : (zoom >= 13 && zoom < 14 ? 20 : (zoom >= 14 && zoom < 15 ? 10 : (zoom >= 15 && zoom < 16 ? 5 : (zoom >= 16 && zoom < 17 ? 2 : 1))));
    }

    private void showContinuePlayDialog(final XC_SmallTownStoryBean xc_smallTownStoryBean) {
        AppUtils.showDialogWithMessages(this, R.string.type_wifi_title, "继续播放", "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case 1:
                        openStoryPage(xc_smallTownStoryBean);
                        break;
                }
            }
        });
    }

    private void openStoryPage(XC_SmallTownStoryBean xc_smallTownStoryBean) {
        Intent intent = new Intent(this, ListViewViewpagerActivity.class);
        intent.putExtra("extra_bean", xc_smallTownStoryBean);
        startActivity(intent);
    }

    private void joinChannel(final String channelId) {
        if (!ChatMessageSender.joinRoom(channelId)) {
            ToastUtils.show("加入失败");
        } else {
            showProgress();
            PindaoApi.joinStoryChannel(channelId, new HttpCallbacks.ResponseListener() {
                @Override
                public void onSuccess(Object o) {
                    dismissDialog();
                    XC_SmallTownStoryBean storyBean = (XC_SmallTownStoryBean) o;
                    if (storyBean.getJoinIn() == 1) {
                        fetchStoryList();
                    }
                    openChannelDetail(storyBean);
                }

                @Override
                public void onFailure(Object o) {
                    dismissDialog();
                }
            });
        }
    }

    private void openChannelDetail(XC_SmallTownStoryBean storyBean) {
        Intent intent = new Intent(this, XC_ChannelDetailActivity.class);
        intent.putExtra("id", storyBean.getChannelId());
        intent.putExtra("name", storyBean.getChannelName());
        intent.putExtra("num", storyBean.getPersonNum() + "");
        intent.putExtra("chattype", 2);
        intent.putExtra("channel_id", storyBean.getChannelId());
        intent.putExtra("tp_join_in", storyBean.getJoinIn());
        intent.putExtra("tp_same_channel", storyBean);
        startActivity(intent);
    }

    private void initStoryList(LatLng latLng) {
        storyAdapter = new SmallTownStoryAdapter(this, this);
        channelListView.setAdapter(storyAdapter);
        loadNearbyStories(searchRadius, 1, latLng);
        fetchStoryList();
    }

    private void loadNearbyStories(final double radius, final int n, final LatLng latLng) {
        PindaoApi.queryCityStoryList(radius, latLng, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object o) {
                XC_SmallTownStoryListBean storyListBean = (XC_SmallTownStoryListBean) o;
                if (storyListBean.getList().size() > 0) {
                    addStoryMarkers(storyListBean.getList());
                } else if (n == 1) {
                    zoomLevel = 12F;
                    searchRadius = 20D;
                    loadNearbyStories(searchRadius, 2, latLng);
                } else if (showNoStoryToast) {
                    SApplication.showToastText("没有新的小城故事，快来创建一个吧");
                    showNoStoryToast = false;
                }
            }

            @Override
            public void onFailure(Object o) {
            }
        });
    }

    private void fetchStoryList() {
        PindaoApi.queryMyStoryChannels(new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object o) {
                ArrayList<XC_SmallTownStoryBean> myChannels = (ArrayList<XC_SmallTownStoryBean>) o;
                if (firstLoad) {
                    firstLoad = false;
                    if (myChannels.size() == 0) {
                        menuExpanded = false;
                    } else {
                        menuExpanded = true;
                    }
                    updateMenuVisibility(menuExpanded);
                }
                storyAdapter.setStories(myChannels);
            }

            @Override
            public void onFailure(Object o) {
            }
        });
    }

    private void startLocating() {
        LocationClientOption opts = new LocationClientOption();
        opts.setOpenGps(true);
        opts.setCoorType("bd09ll");
        opts.setScanSpan(1);
        opts.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
        locationClient.setLocOption(opts);
        locationClient.start();
    }

    private void refreshStoryMarkers() {
        if (currentLatLng == null) {
            return;
        }
        addCenterMarker(currentLatLng);
        initStoryList(currentLatLng);
    }

    private void addCenterMarker(LatLng latLng) {
        MapStatusUpdate update = MapStatusUpdateFactory.newLatLngZoom(latLng, zoomLevel);
        baiduMap.animateMapStatus(update);
        MarkerOptions markerOptions = new MarkerOptions().position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.samell_town_story_right_on_position))
                .zIndex(9).draggable(true);
        Marker marker = (Marker) baiduMap.addOverlay(markerOptions);
        Bundle extras = new Bundle();
        XC_SmallTownStoryBean storyBean = new XC_SmallTownStoryBean();
        extras.putSerializable("info", storyBean);
        marker.setExtraInfo(extras);
    }

    private void addStoryMarkers(List<XC_SmallTownStoryBean> tpSameChannels) {
        for (XC_SmallTownStoryBean tpSameChannel : tpSameChannels) {
            addStoryMarker(tpSameChannel);
        }
    }

    private void addStoryMarker(final XC_SmallTownStoryBean story) {
        final View markerView = View.inflate(this, R.layout.xc_samell_town_story_marker, null);
        LinearLayout userList = (LinearLayout) markerView.findViewById(R.id.xc_small_town_story_userList);
        final CircleImageView storyPic = (CircleImageView) markerView.findViewById(R.id.map_marker_img);
        final ImageView userIcon1 = (ImageView) markerView.findViewById(R.id.tp_small_town_story_user_icon1);
        final ImageView userIcon2 = (ImageView) markerView.findViewById(R.id.tp_small_town_story_user_icon2);
        ImageView friendship = (ImageView) markerView.findViewById(R.id.quan);
        if (story.getFriendship() == 0) {
            friendship.setImageDrawable(getResources().getDrawable(R.drawable.small_town_story_head));
        } else {
            friendship.setImageDrawable(getResources().getDrawable(R.drawable.small_town_story_red));
        }
        storyPic.setTag(false);
        userIcon1.setTag(false);
        userIcon2.setTag(false);
        TextView storyTitle = (TextView) markerView.findViewById(R.id.map_marker_time);
        TextView userNum = (TextView) markerView.findViewById(R.id.tp_small_town_story_user_num);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.deaphaneity_animation);
        animation.setRepeatCount(-1);
        animation.setRepeatMode(2);
        storyTitle.startAnimation(animation);
        storyTitle.setText(story.getChannelName());
        List<XC_SmallTownStoryJoinedUsersBean> joinedUsers = story.getJoinedUsers();
        if (joinedUsers.size() == 0) {
            userList.setVisibility(View.GONE);
            storyTitle.setTextColor(AppUtils.getColorById(R.color.color_ffd731));
            userIcon1.setTag(true);
            userIcon2.setTag(true);
        } else {
            if (story.getPersonNum() > 3) {
                userNum.setVisibility(View.VISIBLE);
                if (story.getPersonNum() > 99) {
                    userNum.setText("99+");
                } else {
                    userNum.setText(story.getPersonNum() + "");
                }
            }
            if (joinedUsers.size() == 1) {
                userIcon2.setTag(true);
            } else {
                userIcon2.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(this, joinedUsers.get(1).getUserIcon(), 50, 50, userIcon2, new ImageLoader.ImageLoadCallback() {
                    @Override
                    public void onLoaded(Object o) {
                        userIcon2.setTag(true);
                        addMarkerWhenReady(storyPic, userIcon1, userIcon2, story, markerView);
                    }
                });
            }
            ImageLoader.loadImage(this, story.getJoinedUsers().get(0).getUserIcon(), 50, 50, userIcon1, new ImageLoader.ImageLoadCallback() {
                @Override
                public void onLoaded(Object o) {
                    userIcon1.setTag(true);
                    addMarkerWhenReady(storyPic, userIcon1, userIcon2, story, markerView);
                }
            });
        }
        ImageLoader.loadImage(this, story.getChannelImg(), 300, 300, storyPic, new ImageLoader.ImageLoadCallback() {
            @Override
            public void onLoaded(Object o) {
                storyPic.setTag(true);
                addMarkerWhenReady(storyPic, userIcon1, userIcon2, story, markerView);
            }
        });
    }

    // The marker is added only once the story image and both user icons have finished loading
    private void addMarkerWhenReady(CircleImageView storyPic, ImageView userIcon1, ImageView userIcon2, XC_SmallTownStoryBean story, View markerView) {
        if ((Boolean) storyPic.getTag() && (Boolean) userIcon1.getTag() && (Boolean) userIcon2.getTag()) {
            addMarkerOverlay(story, markerView);
        }
    }

    private void addMarkerOverlay(XC_SmallTownStoryBean story, View markerView) {
        ++markerCount;
        LatLng latLng = new LatLng(story.getLocationLat(), story.getLocationLng());
        BitmapDescriptor icon = BitmapDescriptorFactory.fromView(markerView);
        Bundle extras = new Bundle();
        extras.putSerializable("info", story);
        MarkerOptions markerOptions = new MarkerOptions().position(latLng).icon(icon).zIndex(9)
                .draggable(true).extraInfo(extras);
        markerOptions.animateType(MarkerOptions.MarkerAnimateType.grow);
        Marker marker = (Marker) baiduMap.addOverlay(markerOptions);
    }

    @Override
    public void onClick(View view) {
        if (!AppUtils.isRapidRepeat(400L)) {
            switch (view.getId()) {
                case R.id.samell_town_story_return:
                    this.finish();
                    break;
                case R.id.samell_town_story_menu_ll:
                    menuExpanded = !this.menuExpanded;
                    updateMenuVisibility(menuExpanded);
                    break;
                case R.id.samell_town_story_shoot:
                    showProgress();
                    PindaoApi.checkStoryChannel(new HttpCallbacks.ResponseListener() {
                        @Override
                        public void onSuccess(Object o) {
                            dismissDialog();
                            System.out.println("");
                            try {
                                JSONObject result = new JSONObject((String) o);
                                int createEnable = result.optInt("createEnable", 0);
                                final String channelId = result.optString("channelId");
                                if (createEnable == 0) {
                                    confirmLeaveChannel(channelId);
                                } else {
                                    openVideoRecorder();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Object o) {
                            dismissDialog();
                        }
                    });
                    break;
                case R.id.samell_town_story_location:
                    needLocate = true;
                    locationClient.requestLocation();
                    break;
                case R.id.samell_town_story_bootstrap2:
                    bootstrapHint2.setVisibility(View.GONE);
                    break;
                case R.id.samell_town_story_bootstrap1:
                    bootstrapHint1.setVisibility(View.GONE);
                    break;
            }
        }
    }

    private void confirmLeaveChannel(final String channelId) {
        AppUtils.showDialogWithMessages(this, R.string.type_same_channel_exit, "前往解散", "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case 1:
                        joinChannel(channelId);
                        break;
                }
            }
        });
    }

    private void openVideoRecorder() {
        Intent intent = new Intent(this, XC_ChannelVideoActivity.class);
        intent.putExtra("is_select", true);
        intent.putExtra("isPublic", true);
        startActivityForResult(intent, 2);
        overridePendingTransition(R.anim.push_bottom_in, 0);
    }

    private void updateMenuVisibility(boolean expanded) {
        if (expanded) {
            menuToggleButton.setImageResource(R.drawable.samell_town_story_right_off);
            channelMenu.setVisibility(View.VISIBLE);
        } else {
            menuToggleButton.setImageResource(R.drawable.samell_town_story_right_on);
            channelMenu.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2:
                selectedPaths.clear();
                if (data != null) {
                    String path = data.getStringExtra("path");
                    selectedPaths.add(path);
                    needLocate = true;
                    locationClient.requestLocation();
                }
                break;
        }
    }

    @Override
    public boolean isSwipeEnabled() {
        return false;
    }

    @Override
    public Object getParam(int key) {
        return null;
    }

    @Override
    public void onResult(Object data, int action) {
        switch (action) {
            case 101:
                joinChannel(((XC_SmallTownStoryBean) data).getChannelId());
                break;
            case 102:
                this.startActivity(new Intent(this, XC_TodayHotSpotsActivity.class));
                break;
        }
    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

    @Override
    protected void onDestroy() {
        this.unregisterReceiver(this.actionReceiver);
        this.locationClient.stop();
        this.baiduMap.setMyLocationEnabled(false);
        this.mapView.onDestroy();
        this.mapView = null;
        super.onDestroy();
    }

    public class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null && mapView != null && needLocate) {
                needLocate = false;
                baiduMap.clear();
                currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                refreshStoryMarkers();
            }
        }
    }
}
