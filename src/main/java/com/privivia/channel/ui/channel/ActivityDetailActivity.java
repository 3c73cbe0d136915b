/*
 * Shows the detail screen for one event record (an ActiviteBean) and lets the user comment,
 * praise, apply, pay, share, pin it or change its review state. onCreate takes a cached bean from
 * SApplication and builds the views, then starts a role lookup. onResult event 168 stores the role
 * and creates the ActivityPresenter. Event -1 delivers the full bean, which fills the UI, binds
 * the click listeners and requests the first comment page. Every handler reads and mutates the
 * shared `activity` field. finish() hands that bean back to the caller. The pay and map broadcast
 * receivers are registered only after data arrives and are released in onDestroy.
 */
package com.privivia.channel.ui.channel;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationConfiguration.LocationMode;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.privivia.channel.R;
import com.privivia.channel.activity2.ActivityPresenter;
import com.privivia.channel.activity2.ChannelActionTask;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.common.AppConstants;
import com.privivia.channel.adapter.CommentChatAdapter;
import com.privivia.channel.adapter.ImagePagerAdapter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.bean.ActiviteBean;
import com.privivia.channel.bean.ShareBean;
import com.privivia.channel.callback.AnimationEndListener;
import com.privivia.channel.network.http.HttpCallbacks.ResponseListener;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.pay.PayActivity;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.ImageLoader2;
import com.privivia.channel.utils.SystemUtils;
import com.privivia.channel.utils.ToastUtils;
import com.privivia.channel.utils.WxPayUtils;
import com.privivia.channel.utils.share.SharePopupManager;
import com.privivia.channel.view.ChatSimpleInputView;
import com.privivia.channel.view.HackyViewPager;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.umeng.soexample.activity.ShareThree;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;

/**
 * Acts as the presenter's view. Requests come in through getParam(int) keyed by small integers,
 * and results come back through onResult(Object, int) keyed by event type. The same object also
 * handles header clicks and like-button callbacks.
 */
@SuppressLint("NewApi")
public class ActivityDetailActivity extends SwipeBackActivity implements
		OnClickListener, OnLikeListener {

	private View footerView;
	private Button moreButton;
	private TextView titleText;
	private TextView sitText;
	private TextView addressText;
	private TextView verifyText;
	private TextView typeText;
	private TextView senderInfoText;
	private TextView startDateText;
	private TextView endDateText;
	private TextView moneyText;
	private TextView descText;
	private TextView commentNumView;
	private TextView browseNumView;
	private TextView praiseNumText;
	private TextView joinedCountText;
	private TextView positionView;
	private TextView joinButton;
	private TextView praiseText;
	private LinearLayout applyMoneyLayout;
	private LinearLayout praiseLayout;
	private LinearLayout imageContainer;
	private LinearLayout joinedLayout;
	private View dimView;
	private View pushOutView;
	private View goIntoDetailedView;
	private ListView listView;

	private RelativeLayout mapContainer;
	private HackyViewPager imageViewPager;
	private CommentChatAdapter detailAdapter;
	private ImagePagerAdapter photoAdapter;
	private ChatSimpleInputView inputView;
	private ActivityPresenter presenter;
	private ShareThree shareHelper;
	/**
	 * Holds the current event record, shared by every handler. It is seeded from SApplication in
	 * onCreate and replaced wholesale by onResult events -1 and 105. The apply, top and verify
	 * flows change its flags locally without reloading.
	 */
	private ActiviteBean activity;
	/**
	 * getParam returns this for key -9.
	 */
	private String cachedText;
	private String creatorId;
	/**
	 * Filled from the bean in event -1. It stays empty before then, so publish tips formatted
	 * earlier get "" for this argument.
	 */
	private String userCode = "";

	/**
	 * Set once any pin or unpin call succeeds and never reset. finish() reports it, so pinning and
	 * then unpinning still returns true.
	 */
	private boolean topChanged = false;
	private BaiduMap baiduMap;
	private com.baidu.mapapi.map.MapView mapView;
	private PoiSearch poiSearch;
	private LocationClient locationClient;
	/**
	 * Maps each thumbnail's position in the extra-content list to its ImageView. getParam(131)
	 * looks up the view for the pager's current page here, so the photo viewer can animate from
	 * the matching thumbnail.
	 */
	private HashMap<Integer, View> imageViews = new HashMap<Integer, View>();
	private BaiduSDKReceiver baiduReceiver;
	/**
	 * payReceiver is registered in refreshUi only after data loads. This flag makes onDestroy
	 * unregister it only if registration happened, because unregistering a receiver that was never
	 * registered throws IllegalArgumentException.
	 */
	private boolean payReceiverRegistered = false;

	private boolean loaded = true;

	/**
	 * Passed to AppUtils.isNearby as the allowed distance for on-site events. It defaults to 3 and
	 * is overridden by the "validDistance" intent extra.
	 */
	private double validDistance = 3; // 有效距离
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because the inflated layout contains a Baidu MapView.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activite_detail_activity);

		// The launching screen is expected to have stored the bean in the application singleton.
		// If it is missing, the screen closes immediately, and finish() then returns an empty
		// result intent.
		activity = SApplication.getInstance().getActivite();
		validDistance = getIntent().getDoubleExtra("validDistance", 3); 
		if (activity == null) {
			finish();
		} else {
			creatorId = activity.getCreatorId();
			initViews();
		}
	}

	/**
	 * userRole stays -1 until event 168 arrives. managerFlag stays -1 until event -1 arrives.
	 * updateVerifyStatus treats -1 like a plain user and hides the verify button.
	 */
	private int userRole = -1;
	private int managerFlag = -1;
	private String nickName = "";

	/**
	 * Only finds and wires up views and starts the role lookup. Listeners are bound later, in
	 * bindListeners, once the full bean has arrived, so taps before then do nothing.
	 */
	private void initViews() {
		setTitleTextWithBack("活动详情", true);
		setRightViewBackground(R.drawable.btn_more_share);
		findViewById(R.id.app_title_right_tv_2).setVisibility(View.GONE);
		showLoading();
		new ChannelActionTask(this).loadRole();// 获取角色
		shareHelper = new ShareThree(this);
		positionView = (TextView) findViewById(R.id.tv_position);
		imageViewPager = (HackyViewPager) findViewById(R.id.expanded_image);
		// The footer is inflated now but added to the list only when a comment page returns 20 or
		// more items (event -6).
		footerView = getLayoutInflater().inflate(R.layout.list_foot, null);
		moreButton = (Button) footerView.findViewById(R.id.btn_more);
		inputView = (ChatSimpleInputView) findViewById(R.id.ll_avtivite_input);
		inputView.setHint(getResources().getString(R.string.hint_comment, ""));
		View headView = getLayoutInflater().inflate(
				R.layout.activite_detail_activity_head, null);

		// ----------帖子详情布局begin

		imageContainer = (LinearLayout) headView.findViewById(R.id.ll_image);
		joinedCountText = (TextView) headView
				.findViewById(R.id.tv_activity_have_joined);
		joinButton = (TextView) headView.findViewById(R.id.tv_member_info_join);
		titleText = (TextView) headView.findViewById(R.id.tv_activite_name);
		sitText = (TextView) headView.findViewById(R.id.tv_activite_is_sit);
		startDateText = (TextView) headView
				.findViewById(R.id.activite_start_date);
		endDateText = (TextView) headView.findViewById(R.id.activite_end_date);
		moneyText = (TextView) headView.findViewById(R.id.activite_monney);
		descText = (TextView) headView.findViewById(R.id.activite_describe);
		praiseNumText = (TextView) headView
				.findViewById(R.id.activite_praise_num1);
		commentNumView = (TextView) headView
				.findViewById(R.id.activite_comment_num);
		browseNumView = (TextView) headView
				.findViewById(R.id.activite_browse_num);
		applyMoneyLayout = (LinearLayout) headView
				.findViewById(R.id.ll_apply_money);
		praiseLayout = (LinearLayout) headView.findViewById(R.id.ll_praise);
		praiseText = (TextView) headView.findViewById(R.id.tv_activite_isPraise);

		typeText = (TextView) headView
				.findViewById(R.id.tv_activity_have_type);
		verifyText = (TextView) headView.findViewById(R.id.activite_verify_tv);
		senderInfoText = (TextView) headView
				.findViewById(R.id.activite_sender_info);
		mapContainer = (RelativeLayout) headView
				.findViewById(R.id.activite_detail_map_rl);
		mapView = (com.baidu.mapapi.map.MapView) headView
				.findViewById(R.id.activite_detail_map); // MapView
		addressText = (TextView) headView
				.findViewById(R.id.activite_detail_address);

		// -----------帖子详情布局end

		listView = (ListView) findViewById(R.id.list_activite);
		// The header must be added before setAdapter, because older ListView versions reject
		// addHeaderView after an adapter is set.
		listView.addHeaderView(headView);
		// The creator id is taken from the cached bean, not the reloaded one, so the adapter keeps
		// this value even if event -1 brings a different bean.
		detailAdapter = new CommentChatAdapter(this, creatorId);
		listView.setAdapter(detailAdapter);
		goIntoDetailedView = headView.findViewById(R.id.go_into_detailed);
		joinedLayout = (LinearLayout) headView
				.findViewById(R.id.tv_activity_have_joined_ll);

	}

	/**
	 * Called only from onResult event -1, so every listener here acts on the fully loaded bean and
	 * a non-null presenter.
	 */
	private void bindListeners() {
		praiseText.setOnClickListener(this);
		verifyText.setOnClickListener(this);
		joinedCountText.setOnClickListener(this);
		joinButton.setOnClickListener(this);
		goIntoDetailedView.setOnClickListener(this);
		joinedLayout.setOnClickListener(this);
		findViewById(R.id.app_title_right_tv).setOnClickListener(this);
		findViewById(R.id.app_title_right_tv_2).setOnClickListener(this);
		moreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is disabled while a page loads so repeated taps cannot queue
				// duplicate requests. Event -6 enables it again, and event 3 resets its text.
				moreButton.setEnabled(false);
				moreButton.setText(R.string.tv_loading);
				presenter.loadComments();
			}
		});

		listView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the list collapses the input footer. Returning false lets the list
				// still scroll and handle the touch.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					inputView.setFlfooterVisible(false);
					break;
				}
				return false;
			}
		});
	}

	/**
	 * Fills the header from the loaded bean. It runs after managerFlag, nickName and userCode are
	 * set in event -1, because the type label and publish tips depend on them.
	 */
	private void refreshUi() {
		IntentFilter payFilter = new IntentFilter(
				"com.privivia.channel.constant.ACTION_WEIXIN_PAY_SUCCESS");
		payFilter.addAction("com.privivia.channel.constant.ACTION_WEIXIN_PAY_CANCEL");
		payFilter.addAction("https://api.example/order/payStatus");
		payFilter.addAction("https://api.example/order/payStatus/pay");
		// Registered here rather than in onCreate, so payment results are handled only once a bean
		// exists for markApplied to update.
		registerReceiver(payReceiver, payFilter);
		payReceiverRegistered = true;

		setupCommentInput();
		showExtraImages();

		// managerFlag 0 shows the resident label in dark text, 1 shows the official label in its
		// default colour, and any other value hides the label.
		switch (managerFlag) {
		case 0:// 居民
			typeText.setTextColor(AppUtils
					.getColorById(R.color.dark_black_333));
			typeText.setText(AppUtils
					.getStringById(R.string.activity_detail_flag_resident));
			break;
		case 1:// 官方
			typeText.setText(AppUtils
					.getStringById(R.string.activity_detail_flag_official));
			break;
		default:
			typeText.setVisibility(View.GONE);
			break;
		}

		updateStatusViews();
		double mapLon = activity.getLocationLon();
		double mapLat = activity.getLocationLat();
		if (("" + mapLat).equals("0.0") || ("" + mapLat).equals("0.0")) {
			// 纬度为0的时候，不显示地图。
			mapContainer.setVisibility(View.GONE);
		} else {
			// Centers the map on the event and drops a marker there. It also registers the SDK
			// error receiver.
			showLocationMap(mapLon, mapLat);
		}
		titleText.setText(activity.getTitle());
		joinedCountText.setText(activity.getApplyNum() + "");
		if (activity.isSite()) {
			sitText.setText("现场活动");
			sitText.setVisibility(View.VISIBLE);
		} else {
			sitText.setVisibility(View.GONE);
		}
		photoAdapter = new ImagePagerAdapter(this);
		photoAdapter.setListener(this);
		// The join button exists only when the event has registration enabled.
		joinButton.setVisibility(activity.isAdavance() ? View.VISIBLE
				: View.GONE);
		praiseNumText.setText(activity.getPraiseNum() + "");
		commentNumView.setText(activity.getCommentNum() + "");
		browseNumView.setText(activity.getReadNum() + "");
		detailAdapter.setListener(this);

		inputView.setUpdateUI(presenter);
		// Pops the join button in with a scale animation, starting 300 ms late so it plays after
		// the header has appeared.
		if (joinButton.getVisibility() == View.VISIBLE) {
			Animation anim = AnimationUtils.loadAnimation(this,
					R.anim.scale_center_in3);
			anim.setStartOffset(300);
			joinButton.startAnimation(anim);
		}
	}

	/**
	 * 初始化坐标，在地图上显示出来
	 */
	private void showLocationMap(double mapLon, double mapLat) {
		// Sets the map to zoom 15 first. addLocationMarker later animates to zoom 17, so 17 is the
		// level the user ends up seeing.
		LocationMode mCurrentMode = LocationMode.NORMAL;
		// 获取地图对象
		baiduMap = mapView.getMap();
		float zoom = 15;
		// 初始化放大级别
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(zoom);
		// 设置比例
		baiduMap.setMapStatus(msu);
		// 初始化
		poiSearch = PoiSearch.newInstance();
		// 设置长按事件
		mapView.setLongClickable(true); // 隐藏缩放控件
		// Hides every ImageView and ZoomControls child of the MapView, which covers the map's
		// built-in overlay images and zoom buttons, leaving only the map and the marker.
		int childCount = mapView.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = mapView.getChildAt(i);
			if (child instanceof ImageView || child instanceof ZoomControls) {
				child.setVisibility(View.INVISIBLE);
			}
		}
		mapView.showScaleControl(false);

		// 如果纬度为0
		if (mapLat == 0.0) {

			/******************* 显示我的位置 ***************************/
			// 开启开位标识图层
			baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
					mCurrentMode, true, null));
			// 开启定位图层
			baiduMap.setMyLocationEnabled(true);
		} else {
			// 调用百度SDK地图组件
			LatLng llA = new LatLng(mapLat, mapLon);
			// Jumps the camera to the point at once, before the marker's animated zoom, so the
			// animation starts over the event rather than the map's default location.
			baiduMap.setMapStatus(MapStatusUpdateFactory
					.newMapStatus(new MapStatus.Builder().target(llA).build()));
			addLocationMarker(mapLat, mapLon);
		}
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(SDKInitializer.SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_ERROR);
		iFilter.addAction(SDKInitializer.SDK_BROADTCAST_ACTION_STRING_NETWORK_ERROR);
		// 实例化baiduReceiver 接收自定义Receiver
		baiduReceiver = new BaiduSDKReceiver();
		// Unregistered in onDestroy when non-null. It is created only here, so a screen whose map
		// stays hidden never registers it.
		this.registerReceiver(baiduReceiver, iFilter);
		addressText.setText(activity.getActivityAddr());
	}

	/*
	 * 在地图界面上添加默认图标,给定经纬度，显示图表
	 */
	private void addLocationMarker(double mapLat, double mapLon) {
		LatLng latLng = new LatLng(mapLat, mapLon);
		// The marker uses the app's own icon at z-index 4 and can be dragged. Dragging changes
		// only the overlay, never the bean's coordinates.
		OverlayOptions option = new MarkerOptions().position(latLng)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_yourself_lication))
				.zIndex(4).draggable(true);

		baiduMap.addOverlay(option);

		MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(latLng, 17);
		//跳转到响应的地点上
		baiduMap.animateMapStatus(u);

	}

	/**
	 * 更新界面状态
	 */
	private void updateStatusViews() {
		updateVerifyStatus(activity.getVerified());
		if (activity.isPraise()) {
			praiseText
					.setBackgroundResource(R.drawable.bg_recd_yellow_fill);
			praiseText.setCompoundDrawables(
					loadIconDrawable(R.drawable.icon_activite_praise), null,
					null, null);
		} else {
			praiseText.setBackgroundResource(R.drawable.bg_recd_ed_fill);
			praiseText.setCompoundDrawables(
					loadIconDrawable(R.drawable.ic_activite_ispraise), null,
					null, null);
		}

		if (activity.isAdavance()) {
			// 是否开启报名
			// 开启
			joinButton.setVisibility(View.VISIBLE);
			// On-site events require the user to be within validDistance of the event. Otherwise
			// the join button reads "not on site" in yellow, and the praise button is also reset
			// to its plain background.
			if (activity.isSite()) {
				// 是现场活动
				boolean isNearby = AppUtils.isNearby(activity.getLocationLat(),
						activity.getLocationLon(), validDistance);
				isNearby = AppUtils.isNearby(activity.getLocationLat(),
						activity.getLocationLon(), validDistance);
				if (!isNearby) {
					joinButton
							.setBackgroundResource(R.drawable.bg_recd_yellow_fill);
					joinButton.setText("不在现场");
					praiseText.setBackgroundResource(R.drawable.bg_recd_ed_fill);
				}
			} else {
				joinButton.setText(R.string.tv_sign_in);
			}
			// An existing application overrides the label chosen above with the signed-in text.
			if (activity.isApply()) {
				markApplied();
			}
		} else {
			// 不开启
			joinButton.setVisibility(View.GONE);
		}

		 
	}

	/**
	 * 更新审核状态
	 * 
	 * @param verifyInt
	 */
	private void updateVerifyStatus(int verifyInt) {
		// 0为未审核、1为通过审核 2为冻结（暂停的）活动、3未通过)
		// 0:活动未开始 1:活动进行中2：活动结束
		if (activity.getEndFlag() == 2) {// 结束
			// An event whose end flag is 2 shows "ended" no matter what its verified value is.
			// Otherwise the label follows verified values 0 to 3, and any other value leaves the
			// label unchanged.
			verifyText.setBackgroundResource(R.drawable.bg_recd_yellow_fill);
			verifyText.setText("活动已结束");
		} else {
			switch (verifyInt) {
			case 0:
				verifyText.setBackgroundResource(R.drawable.bg_recd_ed_fill);
				verifyText.setText("点此审核");
				break;
			case 1:
				verifyText.setBackgroundResource(R.drawable.bg_recd_ed_fill);
				verifyText.setText("活动已开启");
				break;
			case 2:
				verifyText.setBackgroundResource(R.drawable.bg_recd_ed_fill);
				verifyText.setText("活动已暂停");
				break;
			case 3:
				verifyText.setBackgroundResource(R.drawable.bg_recd_ed_fill);
				verifyText.setText("审核未通过");
				break;
			default:
				break;
			}
		}
		
		// Roles 1 to 3 see the verify button, and the tip is chosen by who published the event and
		// its review state. For example, role 2, managerFlag 0 and verified 0 gives the "resident,
		// not verified" tip. Role -1, used before the role arrives, falls into the default branch
		// and hides the button.
		switch (userRole) {
		case 1:
		case 2:
		case 3:
			verifyText.setVisibility(View.VISIBLE);
			if (managerFlag == 0) {
				// 住户发布
				switch (verifyInt) {
				case 0:// 未审核
					setPublishTip(R.string.activite_publish_resident_not_verified);
					break;
				case 1:
				case 2:
				case 3:
					setPublishTip(R.string.activite_publish_resident_verified);
					break;
				default:
					break;
				}
			} else if (managerFlag == 1) {
				// 官方发布
				switch (verifyInt) {
				case 0:// 未审核
				case 1:
				case 2:
				case 3:
					setPublishTip(R.string.activite_publish_manager);
					break;
				default:
					break;
				}
			}
			break;
		default:
			verifyText.setVisibility(View.GONE);
			if (managerFlag == 0) {
				// 普通用户
				switch (verifyInt) {
				case 0:// 未审核
					setPublishTip(R.string.activite_publish_manager_user);
					break;
				case 1:
				case 2:
				case 3:
					setPublishTip(R.string.activite_publish_resident_user);
					break;
				default:
					break;
				}
			} else if (managerFlag == 1) {
				switch (verifyInt) {
				case 0:// 未审核
				case 1:
				case 2:
				case 3:
					setPublishTip(R.string.activite_publish_manager);
					break;
				default:
					break;
				}
			}
			break;
		}

	}

	/**
	 * Formats the chosen string resource with nickName and userCode as arguments.
	 */
	private void setPublishTip(int key) {
		senderInfoText.setText(SApplication.getInstance().getString(key,
				nickName, userCode));
	}

	/**
	 * Also writes the praise count into praiseText as a side effect, so every icon change
	 * refreshes the count. Bounds must be set because setCompoundDrawables, unlike the
	 * WithIntrinsicBounds variant, draws nothing for a drawable without bounds.
	 */
	@NonNull
	private Drawable loadIconDrawable(int resId) {
		praiseText.setText(activity.getPraiseNum()+ "");
		Drawable drawable = getResources().getDrawable(resId);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		return drawable;
	}

	/**
	 * Caps comments at 100 characters, both through the EditText filter and the view's own limit.
	 * It restores the saved draft for this event id, writing it between setReplace(true) and
	 * setReplace(false), then puts the cursor at the end.
	 */
	private void setupCommentInput() {
		inputView.getContentEditText().setFilters(
				new InputFilter[] { new LengthFilter(100) });
		inputView.setMaxLength(100);
		inputView.setReplace(true);
		// The tag carries the event id, so drafts are stored and restored per event.
		inputView.getContentEditText().setTag(activity.getId());
		String text = SApplication.getInstance().getInputText(activity.getId());
		inputView.getContentEditText().setText(text);
		inputView.getContentEditText().setSelection(text.length());
		inputView.setReplace(false);
	}

	public boolean canSwipeBack() {
		// Swipe-back is turned off while the full-screen photo pager is visible, so horizontal
		// swipes page through photos instead of closing the screen.
		return imageViewPager == null || imageViewPager.getVisibility() != View.VISIBLE;
	}

	@Override
	public Object getParam(int type) {
		switch (type) {
		case -2:
			return getIntent().getStringExtra("activite_id");
		case -1:
			return getIntent().getStringExtra("channel_id");
		case -3:
			return activity;
		case -9:
			return cachedText;
		case 131:
			// This returns null if the current page position has no thumbnail recorded.
			return imageViews.get(photoAdapter.getCurrentPosition());
		case 138:
			return activity.getFileList();
		default:
			return inputView.getInputText(type);
		}
	}

	@Override
	public void onResult(Object data, int eventType) {
		switch (eventType) {
		case -1:
			dismissLoading();
			activity = (ActiviteBean) data;
			managerFlag = activity.getManagerFlag();
			nickName = activity.getNickName();
			userCode = activity.getUserCode();
			// A read count of 0 is shown as 1, so the current visit is counted on screen. For
			// example, a bean with readNum 0 displays "1".
			if (activity.getReadNum() == 0) {
				activity.setReadNum(1);
			}
			// Writes the full bean back to the singleton so other screens see the reloaded
			// version.
			SApplication.getInstance().setActivite(activity);
			// The order matters. The UI is filled first, listeners are then bound to the ready
			// views, and only then is the first comment page requested.
			refreshUi();
			bindListeners();
			presenter.loadComments();
			
			titleText.setText(activity.getTitle());
			// Animates the applicant count when it is 10 or more. Smaller counts are shown
			// directly.
			setApplyCount(activity.getApplyNum());

			if (activity.isSite()) {
				sitText.setText("现场活动");
				sitText.setVisibility(View.VISIBLE);
			} else {
				sitText.setVisibility(View.GONE);
			}
			String start_time = activity.getStart_time();
			String end_time = activity.getEnd_time();
			// A start and end value are each parsed into a Date only to get the weekday name and
			// the hour.
			String startWeekDay = AppUtils.getWeekdayName(new Date(AppUtils.parseDateTimeSafe(start_time)));
			String endWeekDay = AppUtils.getWeekdayName(new Date(AppUtils.parseDateTimeSafe(end_time)));
			StringBuilder sb1 = new StringBuilder();
			StringBuilder sb2 = new StringBuilder();
			StringBuilder sb3 = new StringBuilder();
			StringBuilder sb4 = new StringBuilder();
			StringBuilder sb5 = new StringBuilder();
			StringBuilder sb6 = new StringBuilder();
			// A value of the form "DATE TIME" splits into its date and time parts. A value with no
			// space keeps the whole string as the date, with the time defaulting to 00:00:00 for
			// the start and 23:59:59 for the end.
			String[] split = start_time.split(" ");
			if (split.length >= 2) {
				sb1.append(split[0]);
				sb4.append(split[1]);
			} else {
				sb1.append(start_time);
				sb4.append("00:00:00");
			}
			String[] split2 = end_time.split(" ");
			if (split2.length >= 2) {
				sb2.append(split2[0]);
				sb5.append(split2[1]);
			} else {
				sb2.append(end_time);
				sb5.append("23:59:59");
			}
			sb3.append(startWeekDay);
			sb6.append(endWeekDay);
			int hours = new Date(AppUtils.parseDateTimeSafe(start_time)).getHours();
			// Hours come from the parsed Date in local time. Hour 13 and later gets the afternoon
			// label, while 12 and earlier, including noon itself, gets the morning label.
			sb3.append("       ").append((hours > 12) ? "下午" : "上午");
			int hours1 = new Date(AppUtils.parseDateTimeSafe(end_time)).getHours();
			sb6.append("       ").append((hours1 > 12) ? "下午" : "上午");
			// The resulting text is the date, two spaces, the weekday, seven spaces, the morning
			// or afternoon label, a space, the time, and then the start suffix. The end line is
			// built the same way.
			sb1.append("  ").append(sb3.toString()).append(" ").append(sb4.toString()).append(getString(R.string.tv_start));  
			startDateText.setText(sb1.toString());
			sb2.append("  ").append(sb6.toString()).append(" ").append(sb5.toString()).append(getString(R.string.tv_end));  
			
			endDateText.setText(sb2.toString());
			// 更新费用
			if ("0.0".compareTo(activity.getMoney()) < 0) {
				moneyText.setText(activity.getMoney());
			} else {
				applyMoneyLayout.setVisibility(View.GONE);
				praiseLayout.setGravity(Gravity.CENTER_VERTICAL);
				praiseLayout.setGravity(Gravity.LEFT);
				praiseLayout.setOrientation(LinearLayout.HORIZONTAL);
			}
			descText.setText(activity.getDesc());
			praiseNumText.setText(activity.getPraiseNum() + "");
			commentNumView.setText(activity.getCommentNum() + "");
			browseNumView.setText(activity.getReadNum() + "");
			break;
		// A comment page. The footer is attached at most once, and only when the page holds 20 or
		// more items, because a shorter page means there is nothing more to fetch.
		case -6:
			List<ActiviteBean> comments = (List<ActiviteBean>) data;
			detailAdapter.addComments(comments);
			if (comments.size() >= 20) {
				if (listView.getFooterViewsCount() == 0)
					listView.addFooterView(footerView, null, true);
			}
			moreButton.setText(R.string.text_show_list_more);
			moreButton.setEnabled(true);
			// When the presenter reports ready, the footer is hidden and collapsed with negative
			// top padding equal to its height, because a hidden list footer still keeps its row
			// space. The height is 0 if the footer has not been laid out yet.
			if (presenter.getReady()) {
				footerView.setVisibility(View.GONE);
				footerView.setPadding(0, -footerView.getHeight(), 0, 0);
			} else {
				footerView.setVisibility(View.VISIBLE);
				footerView.setPadding(0, 0, 0, 0);
			}
			break;
		// A comment load failed. The footer is collapsed and its text is reset. The more button is
		// not re-enabled here.
		case 3:
			Toast.makeText(this, "加载数据失败...", Toast.LENGTH_SHORT).show();
			footerView.setVisibility(View.GONE);
			footerView.setPadding(0, -footerView.getHeight(), 0, 0);
			moreButton.setText(R.string.text_show_list_more);
			break;
		case 1:
			showLoading();

			break;
		case 101:
			dismissLoading();
			break;
		// A comment was posted. The new comment is appended and the count is re-read from the
		// bean.
		case 102:
			inputView.hideFooter();
			detailAdapter.addComment((ActiviteBean) data);
			commentNumView.setText(activity.getCommentNum() + "");
			dismissLoading();
			inputView.clearInput();
			break;

		// Praise was withdrawn, so the plain background and icon are restored. Event 104 is the
		// praised counterpart.
		case 103:
			dismissLoading();
			praiseText.setText(activity.getPraiseNum() + "");
			
			praiseText.setBackgroundResource(R.drawable.bg_recd_ed_fill);
			praiseText.setCompoundDrawables(
					loadIconDrawable(R.drawable.ic_activite_ispraise), null,
					null, null);
			break;
		case 104:

			praiseText.setText(activity.getPraiseNum() + "");
			praiseText.setBackgroundResource(R.drawable.bg_recd_yellow_fill);
			praiseText.setCompoundDrawables(
					loadIconDrawable(R.drawable.icon_activite_praise), null,
					null, null);
			dismissLoading();
			break;
			
		// Replaces the bean without restyling anything on screen.
		case 105:
			activity = (ActiviteBean) data;
			dismissLoading();
			break;
		case 106:
			dismissLoading();
			commentNumView.setText(activity.getCommentNum() + "");
			detailAdapter.removeComment((ActiviteBean) data);
			break;
		// Photo pager indicator. The pager position is 0-based, so position 2 of 5 items passes
		// (3, 5) to the format string. Event 132 also shows the indicator and 133 hides it.
		case 134:
			positionView.setText(getString(R.string.vp_indicator,
					((Integer) data + 1), activity.getExtraContent().size()));
			break;
		case 132:
			positionView.setVisibility(View.VISIBLE);
			positionView.setText(getString(R.string.vp_indicator,
					((Integer) data + 1), activity.getExtraContent().size()));
			break;
		case 133:
			positionView.setVisibility(View.GONE);
			break;
		// Registration succeeded. Other screens are told the count changed through a broadcast,
		// and the button is marked as applied.
		case 107:
			joinedCountText.setText(activity.getApplyNum() + "");
			SApplication.getInstance().sendBroadcast(
					new Intent(
							"com.privivia.channel.constant.ACTION_ACTIVITY_COUNT_CHNAGE"));
			SApplication.showToast(R.string.toast_activite_apply_success);
			markApplied();
			dismissLoading();
			break;
		case 108:
			dismissLoading();
			finish();
			break;
		case 161:
			toggleTop(activity.getId());
			break;
		case -7:
			confirmDeleteComment((ActiviteBean) data);
			break;
		// The JSON carries the payment parameters from the server, which are passed field by field
		// to WxPayUtils.pay. The outcome comes back later through payReceiver.
		case 109:
			JSONObject jo = (JSONObject) data;
			WxPayUtils.pay(jo.optString("partnerid"), jo.optString("noncestr"),
					jo.optString("timestamp"), jo.optString("prepayid"), jo.optString("sign"),
					jo.optString("package"));
			
			break;
		// The presenter is created only here, so presenter and getController() stay null until the
		// role is known. Clicks are not bound until event -1, which guards them against this.
		case 168:
			userRole = (Integer) data;
			presenter = new ActivityPresenter(this);
			break;
		default:
			break;
		}
	}

	/**
	 * 修改界面表现
	 */
	private void markApplied() {
		activity.setApply(true);
		joinButton.setText(R.string.tv_sign_Success);
		joinButton.setBackgroundResource(R.drawable.bg_recd_yellow_fill);
	}

	/*
	 * 显示扩展图片
	 */
	private void showExtraImages() {
		imageContainer.removeAllViews();
		imageContainer.setVisibility(View.GONE);

		List<String> fileList = activity.getExtraContent();
		if (fileList == null || fileList.isEmpty()) {
			// 视频、图片都没有
			return;
		} else {
			imageContainer.setVisibility(View.VISIBLE);
		}

		int size = fileList.size();
		View layout = null;
		switch (size) {
		case 0:
			return;
		case 1:
			layout = View.inflate(this, R.layout.image_item1, null);
			imageContainer.addView(layout);
			break;
		case 2:
			layout = View.inflate(this, R.layout.image_item2, null);
			imageContainer.addView(layout);
			break;
		case 3:
			layout = View.inflate(this, R.layout.image_item3, null);
			imageContainer.addView(layout);
			break;
		case 4:
			layout = View.inflate(this, R.layout.image_item4, null);
			imageContainer.addView(layout);
			break;
		case 5:
			layout = View.inflate(this, R.layout.image_item5, null);
			imageContainer.addView(layout);
			break;
		case 6:
			layout = View.inflate(this, R.layout.image_item6, null);
			imageContainer.addView(layout);
			break;
		case 7:
			layout = View.inflate(this, R.layout.image_item7, null);
			imageContainer.addView(layout);
			break;
		case 8:
			layout = View.inflate(this, R.layout.image_item8, null);
			imageContainer.addView(layout);
			break;
		case 9:
		default:
			layout = View.inflate(this, R.layout.image_item9, null);
			imageContainer.addView(layout);
			break;
		}

		ImageView iv1 = (ImageView) layout.findViewById(R.id.iv1);
		ImageView iv2 = (ImageView) layout.findViewById(R.id.iv2);
		ImageView iv3 = (ImageView) layout.findViewById(R.id.iv3);
		ImageView iv4 = (ImageView) layout.findViewById(R.id.iv4);
		ImageView iv5 = (ImageView) layout.findViewById(R.id.iv5);
		ImageView iv6 = (ImageView) layout.findViewById(R.id.iv6);
		ImageView iv7 = (ImageView) layout.findViewById(R.id.iv7);
		ImageView iv8 = (ImageView) layout.findViewById(R.id.iv8);
		ImageView iv9 = (ImageView) layout.findViewById(R.id.iv9);

		// Heights must be set before images load so each cell reserves its final size.
		setImageItemHeights(layout, size);

		if (size > 0) {
			loadImageItem(iv1, fileList.get(0), 0);
		}
		if (size > 1) {
			loadImageItem(iv2, fileList.get(1), 1);
		}
		if (size > 2) {
			loadImageItem(iv3, fileList.get(2), 2);
		}
		if (size > 3) {
			loadImageItem(iv4, fileList.get(3), 3);
		}
		if (size > 4) {
			loadImageItem(iv5, fileList.get(4), 4);
		}
		if (size > 5) {
			loadImageItem(iv6, fileList.get(5), 5);
		}
		if (size > 6) {
			loadImageItem(iv7, fileList.get(6), 6);
		}
		if (size > 7) {
			loadImageItem(iv8, fileList.get(7), 7);
		}
		if (size > 8) {
			loadImageItem(iv9, fileList.get(8), 8);
		}
	}

	/**
	 * Records the thumbnail for getParam(131) and then loads it one of three ways. URLs on the
	 * resizable host get an 800x800 size suffix. URLs containing IMAGE_HOST are split at the last
	 * slash into base and file name, so "…/a/b.jpg" becomes base "…/a/" and name "b.jpg". Anything
	 * else is treated as a relative path under the fixed image host, and an empty string passes
	 * null.
	 */
	private void loadImageItem(ImageView iv, String url, final int position) {
		if (iv != null) {
			imageViews.put(position, iv);
			if (url.startsWith(AppConstants.RESIZABLE_IMAGE_HOST)) {
				ImageLoader.displayImage(this, url
						+ ImageLoader.sizeSuffix(800, 800), iv);
			} else if (url.contains(AppConstants.IMAGE_HOST)) {
				int idx = url.lastIndexOf("/");
				ImageLoader2.getInstance().display(
						iv,
						url.substring(idx + 1),
						-1,
						url.substring(0, idx + 1));
			} else {
				ImageLoader2.getInstance().display(
						iv,
						AppUtils.isEmptyString(url) ? null
								: "http://image.example" + url, -1,
						AppConstants.IMAGE_DIR);
			}
			final View imageView = iv;
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps are ignored within 400 ms of the previous one. The keyboard and input
					// footer are closed before the pager opens from this thumbnail.
					if (!AppUtils.isRapidRepeat(400)) {
						SystemUtils.hideKeyboard(ActivityDetailActivity.this,
								v);
						inputView.hideFooter();
						photoAdapter.showImage(imageView, position);
					}
				}
			});
		}
	}

	/**
	 * Sets cell heights from the screen width, in the same units as SApplication.screenWidth. It
	 * subtracts 6 before halving and 12 before dividing into thirds. With a width of 1080: two
	 * images give (1074/2)*3/2 = 805 each. Three images give 667 for the large cell and 537 for
	 * the small ones. Five images give 537 for the top pair and 356 for the bottom three. Nine
	 * images give 356 each.
	 */
	private void setImageItemHeights(View layout, int size) {

		ImageView iv1 = (ImageView) layout.findViewById(R.id.iv1);
		ImageView iv2 = (ImageView) layout.findViewById(R.id.iv2);
		ImageView iv3 = (ImageView) layout.findViewById(R.id.iv3);
		ImageView iv4 = (ImageView) layout.findViewById(R.id.iv4);
		ImageView iv5 = (ImageView) layout.findViewById(R.id.iv5);
		ImageView iv6 = (ImageView) layout.findViewById(R.id.iv6);
		ImageView iv7 = (ImageView) layout.findViewById(R.id.iv7);
		ImageView iv8 = (ImageView) layout.findViewById(R.id.iv8);
		ImageView iv9 = (ImageView) layout.findViewById(R.id.iv9);

		View ll_i6 = layout.findViewById(R.id.ll_i6);

		switch (size) {
		case 0:
			break;
		case 1:
			ViewGroup.LayoutParams l1_1 = iv1.getLayoutParams();
			// With a visible video block, a single item uses a wide ratio (1080/1.618 = 667).
			// Otherwise it is square at the full width.
			View videoLayout = layout.findViewById(R.id.ll_video);
			// 有视频的时候
			if (videoLayout.getVisibility() == View.VISIBLE) {
				l1_1.height = (int) (SApplication.screenWidth / 1.618);
			} else {
				l1_1.height = SApplication.screenWidth;
			}
			break;
		case 2:
			int unitHeight = ((SApplication.screenWidth - 6) / 2) * 3 / 2;
			ViewGroup.LayoutParams l2_1 = iv1.getLayoutParams();
			l2_1.height = unitHeight;
			ViewGroup.LayoutParams l2_2 = iv2.getLayoutParams();
			l2_2.height = unitHeight;
			break;
		case 3:
			ViewGroup.LayoutParams l3_1 = iv1.getLayoutParams();
			ViewGroup.LayoutParams l3_2 = iv2.getLayoutParams();
			ViewGroup.LayoutParams l3_3 = iv3.getLayoutParams();
			int unitWidth = (SApplication.screenWidth - 6) / 2;
			int bigUnitHeight = (int) (SApplication.screenWidth / 1.618);
			l3_1.height = bigUnitHeight;
			l3_2.height = unitWidth;
			l3_3.height = unitWidth;
			break;
		case 4:
			ViewGroup.LayoutParams l4_1 = iv1.getLayoutParams();
			ViewGroup.LayoutParams l4_2 = iv2.getLayoutParams();
			ViewGroup.LayoutParams l4_3 = iv3.getLayoutParams();
			ViewGroup.LayoutParams l4_4 = iv4.getLayoutParams();
			unitWidth = (SApplication.screenWidth - 6) / 2;
			l4_1.height = unitWidth;
			l4_2.height = unitWidth;
			l4_3.height = unitWidth;
			l4_4.height = unitWidth;
			break;
		case 5:
			ViewGroup.LayoutParams l5_1 = iv1.getLayoutParams();
			ViewGroup.LayoutParams l5_2 = iv2.getLayoutParams();
			ViewGroup.LayoutParams l5_3 = iv3.getLayoutParams();
			ViewGroup.LayoutParams l5_4 = iv4.getLayoutParams();
			ViewGroup.LayoutParams l5_5 = iv5.getLayoutParams();
			unitWidth = (SApplication.screenWidth - 6) / 2;
			l5_1.height = unitWidth;
			l5_2.height = unitWidth;
			unitWidth = (SApplication.screenWidth - 12) / 3;
			l5_3.height = unitWidth;
			l5_4.height = unitWidth;
			l5_5.height = unitWidth;
			break;
		case 6:
			ViewGroup.LayoutParams l6_1 = iv1.getLayoutParams();
			// In the six-image layout, ll_i6 is the container beside the large first image. It
			// gets the same height, (1074*2)/3 = 716 at a width of 1080, so both columns line up.
			ViewGroup.LayoutParams l6_2 = ll_i6.getLayoutParams();
			ViewGroup.LayoutParams l6_3 = iv4.getLayoutParams();
			ViewGroup.LayoutParams l6_4 = iv5.getLayoutParams();
			ViewGroup.LayoutParams l6_5 = iv6.getLayoutParams();
			unitWidth = (SApplication.screenWidth - 12) / 3;
			bigUnitHeight = (SApplication.screenWidth - 6) * 2 / 3;
			l6_1.height = bigUnitHeight;
			l6_2.height = bigUnitHeight;
			l6_3.height = unitWidth;
			l6_4.height = unitWidth;
			l6_5.height = unitWidth;
			break;
		case 7:
			ViewGroup.LayoutParams l7_1 = iv1.getLayoutParams();
			ViewGroup.LayoutParams l7_2 = iv2.getLayoutParams();
			ViewGroup.LayoutParams l7_3 = iv3.getLayoutParams();
			ViewGroup.LayoutParams l7_4 = iv4.getLayoutParams();
			ViewGroup.LayoutParams l7_5 = iv5.getLayoutParams();
			ViewGroup.LayoutParams l7_6 = iv6.getLayoutParams();
			ViewGroup.LayoutParams l7_7 = iv7.getLayoutParams();
			// In the seven-image layout, the first image is half the screen width tall (540 at
			// 1080), and the remaining six use the three-column height.
			l7_1.height = SApplication.screenWidth / 2;
			unitWidth = (SApplication.screenWidth - 12) / 3;
			l7_2.height = unitWidth;
			l7_3.height = unitWidth;
			l7_4.height = unitWidth;
			l7_5.height = unitWidth;
			l7_6.height = unitWidth;
			l7_7.height = unitWidth;
			break;
		case 8:
			ViewGroup.LayoutParams l8_1 = iv1.getLayoutParams();
			ViewGroup.LayoutParams l8_2 = iv2.getLayoutParams();
			ViewGroup.LayoutParams l8_3 = iv3.getLayoutParams();
			ViewGroup.LayoutParams l8_4 = iv4.getLayoutParams();
			ViewGroup.LayoutParams l8_5 = iv5.getLayoutParams();
			ViewGroup.LayoutParams l8_6 = iv6.getLayoutParams();
			ViewGroup.LayoutParams l8_7 = iv7.getLayoutParams();
			ViewGroup.LayoutParams l8_8 = iv8.getLayoutParams();
			unitWidth = (SApplication.screenWidth - 6) / 2;
			l8_1.height = unitWidth;
			l8_2.height = unitWidth;
			unitWidth = (SApplication.screenWidth - 12) / 3;
			l8_3.height = unitWidth;
			l8_4.height = unitWidth;
			l8_5.height = unitWidth;
			l8_6.height = unitWidth;
			l8_7.height = unitWidth;
			l8_8.height = unitWidth;
			break;
		case 9:
			ViewGroup.LayoutParams l9_1 = iv1.getLayoutParams();
			ViewGroup.LayoutParams l9_2 = iv2.getLayoutParams();
			ViewGroup.LayoutParams l9_3 = iv3.getLayoutParams();
			ViewGroup.LayoutParams l9_4 = iv4.getLayoutParams();
			ViewGroup.LayoutParams l9_5 = iv5.getLayoutParams();
			ViewGroup.LayoutParams l9_6 = iv6.getLayoutParams();
			ViewGroup.LayoutParams l9_7 = iv7.getLayoutParams();
			ViewGroup.LayoutParams l9_8 = iv8.getLayoutParams();
			ViewGroup.LayoutParams l9_9 = iv9.getLayoutParams();
			unitWidth = (SApplication.screenWidth - 12) / 3;
			l9_1.height = unitWidth;
			l9_2.height = unitWidth;
			l9_3.height = unitWidth;
			l9_4.height = unitWidth;
			l9_5.height = unitWidth;
			l9_6.height = unitWidth;
			l9_7.height = unitWidth;
			l9_8.height = unitWidth;
			l9_9.height = unitWidth;
			break;
		default:
			break;
		}
	}

	/**
	 * Only a which value of 1 from the confirm dialog deletes the comment. Every other button is
	 * ignored.
	 */
	private void confirmDeleteComment(final ActiviteBean comment) {
		AppUtils.showConfirmDialog(this,
				R.string.dialog_msg_delete_activite_comment,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 1:
							presenter.deleteComment(comment);
							break;
						default:
							break;
						}
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// override parent implement
		if (shareHelper != null) {
			shareHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		if (locationClient != null) {
			locationClient.stop();
		}
		if (mapView != null) {
			mapView.onDestroy();
		}
		if (baiduReceiver != null) {
			unregisterReceiver(baiduReceiver);
		}
		if (payReceiverRegistered) {
			unregisterReceiver(payReceiver);
			payReceiverRegistered = false;
		}
		super.onDestroy();
	}

	/**
	 * Chooses unpin or pin from the bean's current top flag. On success only the local flag and
	 * topChanged are updated. On failure the loading overlay is closed and nothing else changes.
	 */
	private void toggleTop(String id) {
		showLoading();
		if (activity.isTop()) {
			// 已置顶，去除置顶
			PindaoApi.cancelTopActivity(id, activity.getActivityType(),
					new ResponseListener() {

						@Override
						public void onSuccess(Object response) {
							dismissLoading();
							activity.setTop(false);
							topChanged = true;
						}

						@Override
						public void onFailure(Object response) {
							dismissLoading();
						}
					});
		} else {
			// 未置顶，置顶
			PindaoApi.topActivity(id, activity.getActivityType(),
					new ResponseListener() {

						@Override
						public void onSuccess(Object response) {
							dismissLoading();
							activity.setTop(true);
							topChanged = true;
						}

						@Override
						public void onFailure(Object response) {
							dismissLoading();
						}
					});
		}
	}

	private void dismissDimView() {
		// Fades the dim layer over 300 ms while the popup slides out. For example, an animated
		// value of 25 gives a factor of 0.5 and an alpha of 100 out of the starting 200.
		ValueAnimator alphaVa = ValueAnimator.ofFloat(0, 50);
		alphaVa.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) animation.getAnimatedValue();
				float factor = 1 - value / 50;
				int alpha = (int) (factor * 200);
				dimView.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
			}
		});
		alphaVa.setTarget(dimView);
		alphaVa.setDuration(300);
		alphaVa.start();
		Animation anim = AnimationUtils.loadAnimation(this,
				R.anim.push_bottom_out);
		anim.setAnimationListener(new AnimationEndListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				dimView.setVisibility(View.INVISIBLE);
			}
		});
		pushOutView.startAnimation(anim);
	}

	@Override
	protected ChannelPresenter getController() {
		return presenter;
	}

	@Override
	public void finish() {
		Intent intent = new Intent();
		if (activity != null) {
			intent.putExtra("ACTIVITE_LIST_BEAN", activity);
			intent.putExtra("com.privivia.channel.constant.ACTION_ACTIVITY_TOP", topChanged);
		}
		setResult(RESULT_OK, intent);
		super.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (detailAdapter != null) {
			detailAdapter.notifyDataSetChanged();
		}
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (dimView != null && dimView.getVisibility() == View.VISIBLE) {
				dismissDimView();
				return false;
			}
			// closePhotoPreview is tried only when hideFooter reports nothing was open.
			if (inputView.hideFooter() || closePhotoPreview()) {
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Finds the visible PhotoView by using the current page index as a view id, so the pager
	 * adapter must give each page that id.
	 */
	private boolean closePhotoPreview() {
		if (imageViewPager != null) {
			boolean showed = imageViewPager.getVisibility() == View.VISIBLE;
			if (showed) {
				PhotoView photoView = (PhotoView) imageViewPager
						.findViewById(imageViewPager.getCurrentItem());
				photoAdapter.hideImage(photoView);
			}
			return showed;
		}
		return false;
	}

	private int applyCount = 0;
	private Handler handler = new Handler();
	/**
	 * Counts the applicant number up over 1200 ms, ticking every 20 ms. For example, with
	 * applyCount 50, a tick 600 ms after lastTickTime shows 50 * 600 / 1200 = 25. The last tick
	 * writes the exact total and stops the loop.
	 */
	Runnable countRunnable = new Runnable() {

		@Override
		public void run() {
			long currentTime = System.currentTimeMillis();
			long deltaTime = currentTime - lastTickTime;
			if (deltaTime < 1200) {
				handler.postDelayed(countRunnable, 20);
				long count = deltaTime * applyCount / 1200;
				joinedCountText.setText("" + (int) count);
			} else {
				lastTickTime = System.currentTimeMillis();
				joinedCountText.setText("" + applyCount);
			}
		}
	};
	private long lastTickTime;

	/**
	 * Counts of 10 or more are animated. lastTickTime is set now but the first tick runs 400 ms
	 * later, so the count starts about a third of the way through. For a count of 30, the first
	 * tick shows roughly 10.
	 */
	public void setApplyCount(int count) {
		this.applyCount = count;

		if (count < 10) {
			// 少于10，直接显示
			joinedCountText.setText("" + count);
		} else {
			// 计数动画
			lastTickTime = System.currentTimeMillis();
			handler.postDelayed(countRunnable, 400);
		}

	}

	@Override
	protected EditText getSaveInputView() {
		if (inputView == null) {
			return null;
		}
		inputView.getContentEditText().setTag(activity.getId());
		return inputView.getContentEditText();
	}

	@Override
	public void onBackPressed() {
		// Replaces the default exit transition with a slide to the bottom.
		super.onBackPressed();
		overridePendingTransition(0, R.anim.push_bottom_out);
	}

	@Override
	protected boolean isSwipeBackEnabled() {
		return true;
	}

	@Override
	public void liked(LikeButton likeButton) {
		onClick(likeButton);
	}

	@Override
	public void unLiked(LikeButton likeButton) {

	}

	/**
	 * 构造广播监听类，监听 SDK key 验证以及网络异常广播
	 */
	public class BaiduSDKReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Shows a toast when the SDK reports a key check failure.
			String s = intent.getAction();
			if (SDKInitializer.SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_ERROR.equals(s)) {
				SApplication.showToast(R.string.toast_baidu_key_error);
			} else if (SDKInitializer.SDK_BROADTCAST_ACTION_STRING_NETWORK_ERROR.equals(s)) {

			}
		}
	}

	private void showVerifyDialog() {
		// The first button (which 0) approves the event with status 1. The second (which 1)
		// rejects it with status 3.
		AppUtils.showDialogWithTextLabels(this, R.string.activite_verify_dialog_title,
				R.string.activite_verify_dialog_content,
				"审核通过", "不通过",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					verifyActivity(1);
					break;
				case 1:
					verifyActivity(3);
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * 审核帖子
	 * 
	 * @param status
	 *            1通过 2暂停 3不通过
	 */
	private void verifyActivity(int status) {
		// On success, the label is restyled from the argument before the bean is updated.
		// updateVerifyStatus reads the status from its parameter, so this order does not change
		// the result.
		showLoading();
		final int flag = status;
		PindaoApi.verifyActivity(activity.getId(), status,
				new ResponseListener() {

					@Override
					public void onSuccess(Object response) {
						dismissLoading();
						updateVerifyStatus(flag);
						activity.setVerified(flag);
					}

					@Override
					public void onFailure(Object response) {
						dismissLoading();
					}
				});
	}
	
	private void openPayPage(String money, String orderCode) {
		// The amount is passed under the key "muney" with payMode 2, along with the order code
		// returned by the apply call.
		Intent intent = new Intent(this, PayActivity.class);
		intent.putExtra("muney", money);
		intent.putExtra("payMode", 2);
		intent.putExtra("orderCode", orderCode);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		if (AppUtils.isRapidRepeat(400))
			return;
		Intent intent = null;
		switch (v.getId()) { 
		case R.id.tv_activity_have_joined_ll:
			intent = new Intent(this, ActivityResultActivity.class);
			intent.putExtra("activite_id", activity.getId());
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in,
					R.anim.scale_center_out_400);
			break;
		case R.id.app_title_left_tv:
			onBackPressed();
			break;
		case R.id.app_title_right_tv:
			inputView.hideFooter();
			SystemUtils.hideKeyboard(this, v);
			shareActivity();
			break;
		case R.id.go_into_detailed:
			intent = new Intent(this, ActivityResultActivity.class);
			intent.putExtra("activite_id", activity.getId());
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in,
					R.anim.scale_center_out_400);
			break;
		case R.id.tv_member_info_join:
			// Joining is refused in this order: when the end flag is 0 (not started), when it is 2
			// (ended), when the user has already applied, and, for on-site events, when the user
			// is not within validDistance.
			if (activity.getEndFlag() == 0) {
				ToastUtils.show(R.string.activite_flag_start);
				return;
			} else if (activity.getEndFlag() == 2) {
				ToastUtils.show(R.string.activite_flag_end);
				return;
			}
			if (activity.isApply()) {
				ToastUtils.show(R.string.activity_apply);
				return;
			}
			if (activity.isSite()) {
				// 现场活动处理
				boolean isNearby = AppUtils.isNearby(activity.getLocationLat(),
						activity.getLocationLon(), validDistance);
				if (isNearby) {
					applyForActivity();
				} else {
					 ToastUtils.show(R.string.toast_join_site_activite);
				}
			} else {
				applyForActivity();
			}
			break;
		case R.id.tv_activite_isPraise:  
			// Passes the current praise state, so the presenter can tell whether to add or remove
			// the praise.
			presenter.praise(activity.isPraise());
			break;
		case R.id.activite_verify_tv:
			if (activity.getEndFlag() == 0) {
				SApplication.showToastText(getString(R.string.activite_flag_start));
				return;
			} else if (activity.getEndFlag() == 2) {
				SApplication.showToastText(getString(R.string.activite_flag_end));
				return;
			}
			// For an active event, the review button cycles through states. Unreviewed opens the
			// approve or reject dialog, approved (1) pauses with status 2, and paused (2) resumes
			// with status 1. Rejected (3) does nothing.
			switch (activity.getVerified()) {
			case 0:
				showVerifyDialog();
				break;
			case 1:
				verifyActivity(2);
				break;
			case 2:
				verifyActivity(1);
				break;
			}
			break;
		default:
			break;
		}
	}

	private void shareActivity() {
		// Roles 1 to 3 get share type 3 with the current pin flag, which adds the pin option.
		// Choosing that option, reported as type 3, toggles the pin.
		ShareBean shareBean = new ShareBean();
		shareBean.setShareTitle("分享活动");
		shareBean.setContent(getString(R.string.content_from_same_channel_shared));
		if (userRole == 1
				|| userRole == 2
				|| userRole == 3) {
			// 管理员可以置顶帖子
			shareBean.setType(3);
			shareBean.setTop(activity.isTop());
		}

		SharePopupManager.getInstance(this).showMenuWithListener(inputView,
				shareBean,
				new SharePopupManager.ShareListener() {

					@Override
					public void onShare(int type, ShareBean shareBean) {
						switch (type) {
						case 3:
							toggleTop(activity.getId());
							break;
						default:
							break;
						}
					}
				});
	}

	/**
	 * 报名/签到
	 */
	private void applyForActivity() {
		// Only approved events (verified 1) call the server. The other states show a toast
		// explaining why registration is blocked.
		if (!activity.isApply()) {
			switch (activity.getVerified()) {
			case 0:
				SApplication
						.showToastText(getString(R.string.activite_attitude_verify));
				break;
			case 1:
				PindaoApi.applyActivity(activity.getId(),
						new ResponseListener() {

							@Override
							public void onSuccess(Object response) {
								// The server reply is parsed as JSON. A payFlag of 1 opens the pay
								// page with the event fee and order code, and 2 marks the user as
								// applied straight away. Any other value changes nothing, and a
								// parse error shows a failure toast.
								String result = (String)response;
								JSONObject jsonObject;
								try {
									jsonObject = new JSONObject(result);
									int intExtra = jsonObject.optInt("payFlag");
									String orderCode = jsonObject.optString("orderCode");
									if (intExtra == 1) {// 跳转到支付页面
										openPayPage(activity.getMoney(), orderCode);
									} else if (intExtra == 2) {
										markApplied();
									}
								} catch (JSONException e) {
									e.printStackTrace();
									SApplication.showToastText("报名失败");
								} 
							}
							
							@Override
							public void onFailure(Object response) {
								
							}
						});
				break;
			case 2:
				SApplication
						.showToastText(getString(R.string.activite_verify_stop));
				break;
			case 3:
				SApplication
						.showToastText(getString(R.string.activite_attitude_verify_3));
				break;
			}

		} else {
			SApplication.showToast(R.string.toast_activite_has_apple);
		}
	}

	BroadcastReceiver payReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A cancel action only closes the loading overlay. Either pay-status action marks the
			// user as applied, but neither updates the applicant count.
			String action = intent.getAction();
			if ("com.privivia.channel.constant.ACTION_WEIXIN_PAY_SUCCESS".equals(action)) {
			} else if ("com.privivia.channel.constant.ACTION_WEIXIN_PAY_CANCEL".equals(action)) {
				dismissLoading();
			} else if ("https://api.example/order/payStatus".equals(action)) {
				markApplied();
			}else if ("https://api.example/order/payStatus/pay".equals(action)) {
				markApplied();
			}
		}
	};

}
