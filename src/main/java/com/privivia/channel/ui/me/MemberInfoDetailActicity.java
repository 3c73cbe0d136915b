/*
 * Shows another member's profile. If the requested id is the signed-in account's own id, the
 * screen hands over to MyInfoActivity at once; otherwise it builds a pull-to-zoom header, starts
 * loading through an ImageIconHelper and shows a loading indicator. The page then reacts to
 * numbered events passed to onPageEvent, and answers numbered lookups through getPageValue. Voice
 * and video uploads and icon re-sorting run on a worker HandlerThread over blocking socket and
 * HTTP calls, and the main-thread uiHandler shows and hides the loading indicator for them. Three
 * index-aligned lists hold each picture's thumbnail path, original path and id. A "more" sheet
 * offers follow or unfollow, shield and report actions, with animated entry and exit.
 */
package com.privivia.channel.ui.me;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.common.AppConstants;
import com.privivia.channel.adapter.TransparentAdapter;
import com.privivia.channel.adapter.PictureAdapter;
import com.privivia.channel.adapter.IconAdapter;
import com.privivia.channel.db.MemberInfoStore;
import com.privivia.channel.bean.DynamicBean;
import com.privivia.channel.bean.MemberIcon;
import com.privivia.channel.bean.MemberInfoBean;
import com.privivia.channel.listener.AnimationEndListener;
import com.privivia.channel.network.http.HttpUtils;
import com.privivia.channel.presenter.BasePresenter;
import com.privivia.channel.presenter.ImageIconHelper;
import com.privivia.channel.record.RecordManager;
import com.privivia.channel.ui.VideoActivity;
import com.privivia.channel.ui.channel.ChannelReportActivity;
import com.privivia.channel.ui.channel.PrivateChatActivity;
import com.privivia.channel.ui.channel.ShieldSettingActivity;
import com.privivia.channel.utils.StreamUtils;
import com.privivia.channel.utils.CommonUtils;
import com.privivia.channel.utils.ImageLoader;
import com.privivia.channel.view.AllPageTransformer;
import com.privivia.channel.view.AutoScrollViewPager;
import com.privivia.channel.view.HackyViewPager;
import com.privivia.channel.view.HorizontalListView;
import com.ecloud.pulltozoomview.PullToZoomScrollViewEx;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;

/**
 * 别人的个人信息查看
 */
public class MemberInfoDetailActicity extends SwipeBackActivity implements
		View.OnClickListener {

	/**
	 * Worker thread for the upload and icon-sort requests, which use blocking socket and HTTP
	 * calls. It is created in setListeners and quit in onDestroy.
	 */
	private HandlerThread realtimeThread;
	/**
	 * voiceLayout and videoLayout start hidden in initHeaderViews, and fillInfo shows each one
	 * once its media path is non-empty. dotOne and dotTwo mark which of the two header pages is
	 * selected.
	 */
	private View videoLayout, voiceLayout, layoutView, bottomLayout,
			myDetailsLayout, dotOne, dotTwo;
	private ImageView  layerImage,headImage;
	/**
	 * Refreshed from MemberInfoStore each time the more sheet opens. The attention button reads it
	 * to choose between unfollowing with confirmation and following directly, and getPageValue
	 * returns it for key -11.
	 */
	private boolean isAttention = false;// 加好友,取消关注
	private TextView signatureView, nameView, sexView, praiseView, positionView;
	/**
	 * Bound to realtimeThread's looper, so its work runs off the main thread. Message 2 uploads
	 * voice, 5 uploads video, and 4 re-sorts an icon. These numbers mean something different from
	 * the same numbers in uiHandler.
	 */
	private Handler realtimeHandler;
	private View dialogMask, dialogBottom;
	/**
	 * A new popup is created on every showMoreDialog call, and hideMoreDialog dismisses only the
	 * most recent one.
	 */
	private PopupWindow detailPopup;

	private MemberInfoBean memberInfo;

	private ImageIconHelper memberPresenter;

	private AutoScrollViewPager autoScrollPager;

	/**
	 * isSelf is true when the account id equals the "id" extra. receiverRegistered lets onDestroy
	 * unregister only a receiver that was actually registered. emptyShown keeps the empty label
	 * hidden on the first empty refresh, which loadData triggers before any data has arrived.
	 */
	private boolean isSelf, receiverRegistered, emptyShown;

	private GridView gridView;

	private HorizontalListView praiseGallery;
	private IconAdapter iconAdapter;
	private PictureAdapter pictureAdapter;
	private TransparentAdapter transparentAdapter;
	private HackyViewPager expandedPager;

	private String vcrPath, voicePath;

	/**
	 * The three lists are index-aligned, so entry i in each one describes the same picture.
	 * bindMemberInfo clears and refills all three together, and updateIconSort pairs
	 * thumbnailPaths.get(i) with resultIds.get(i).
	 */
	private List<String> thumbnailPaths = new ArrayList<String>(),// 缩率图
			filePaths = new ArrayList<String>(),// 原图
			resultIds = new ArrayList<String>();// 图片ids
	private PullToZoomScrollViewEx scrollView;

	/**
	 * Maps picture index to a selection flag. onPause sets every index in resultIds back to false.
	 */
	private HashMap<Integer, Boolean> selectedMap = new HashMap<Integer, Boolean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// A null "id" extra makes equals return false, so the profile page is built. A match
		// replaces this screen with MyInfoActivity.
		isSelf = SApplication.getInstance().getAccount().getId()
				.equals(getIntent().getStringExtra("id"));
		if (isSelf) {
			startActivity(new Intent(this, MyInfoActivity.class));
			// finish comes before overridePendingTransition so that the replacement slides in from
			// the bottom while this screen closes with no exit animation.
			finish();
			overridePendingTransition(R.anim.push_bottom_in_400, 0);
		} else {
			setContentView(R.layout.activity_pull_to_zoom_scroll_view);
			// Order matters. initViews creates the pager and adapters that refreshHeadImages in
			// loadData uses, and setListeners attaches to views created here.
			initViews();
			loadData();
			setListeners();
		}
	}

	private void initViews() {
		setBackVisible(true);
		// onCreate only reaches this point when the ids differ, so the else branch runs: an empty
		// title that fillInfo later replaces with the nickname, plus the "more" icon.
		isSelf = SApplication.getInstance().getAccount().getId()
				.equals(getIntent().getStringExtra("id"));
		if (isSelf) {
			setTitle(SApplication.getInstance().getAccount().getNickName(), true);
		} else {
			setTitle("", true);
			setRightIcon(R.drawable.btn_more_white_selector);
		}
		setupTitleBar();
		initHeaderViews();
		scrollView = (PullToZoomScrollViewEx) findViewById(R.id.scroll_view);
		expandedPager = (HackyViewPager) findViewById(R.id.expanded_image);
		bottomLayout = findViewById(R.id.ll_bottom);
		myDetailsLayout = findViewById(R.id.ll_my_details);
		layoutView = findViewById(R.id.layout_view);
		signatureView = (TextView) findViewById(R.id.tv_signture);
		nameView = (TextView) findViewById(R.id.tv_name);
		sexView = (TextView) findViewById(R.id.tv_sex);
		praiseView = (TextView) findViewById(R.id.tv_parise);
		positionView = (TextView) findViewById(R.id.tv_position);
		praiseGallery = (HorizontalListView) findViewById(R.id.parise_gallery);

		// Removes any compound drawables from the name text and makes the signature background
		// transparent.
		nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		signatureView
				.setBackgroundColor(getResources().getColor(R.color.transparent));
		nameView.setFocusable(false);
	}

	private void initHeaderViews() {
		// This local variable shadows the scrollView field, which initViews assigns after this
		// method returns.
		PullToZoomScrollViewEx scrollView = (PullToZoomScrollViewEx) findViewById(R.id.scroll_view);
		View headView = LayoutInflater.from(this).inflate(
				R.layout.profile_head_view, null, false);
		View zoomView = LayoutInflater.from(this).inflate(
				R.layout.list_head_zoom_view, null, false);
		View contentView = LayoutInflater.from(this).inflate(
				R.layout.view_my_head_footer, null, false);
		scrollView.setHeaderView(headView);
		scrollView.setZoomView(zoomView);
		scrollView.setScrollContentView(contentView);

		voiceLayout = headView.findViewById(R.id.ll_my_voice);
		videoLayout = headView.findViewById(R.id.ll_my_video);
		dotOne = headView.findViewById(R.id.v_1);
		dotTwo = headView.findViewById(R.id.v_2);
		layerImage = (ImageView) headView.findViewById(R.id.iv_layer);
		headImage = (ImageView) zoomView.findViewById(R.id.iv_head);
		// Both rows stay hidden until fillInfo finds a non-empty voice or video path. fillInfo
		// never hides them again.
		voiceLayout.setVisibility(View.GONE);
		videoLayout.setVisibility(View.GONE);

		gridView = (GridView) contentView.findViewById(R.id.my_info_image_list);
		gridView.setFocusable(false);
		// isSelf is false on every path that reaches here. The greeting button is therefore shown
		// and routed to onClick, which opens a private chat.
		if (!isSelf) {
			TextView tvFriend = (TextView) contentView.findViewById(R.id.tv_head);
			contentView.findViewById(R.id.btn_hi).setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.btn_hi).setOnClickListener(this);
			tvFriend.setText(R.string.tv_friend_picture);
		}

		// A square header, one screen width on each side. On a 1080-pixel-wide screen it is
		// 1080×1080.
		LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
				SApplication.screenWidth, SApplication.screenWidth);
		scrollView.setHeaderLayoutParams(headerParams);
		
		// Supplies the header pager's pages. refreshHeadImages replaces its data on every refresh.
		transparentAdapter = new TransparentAdapter(this);

		autoScrollPager = (AutoScrollViewPager) zoomView.findViewById(R.id.view_pager);
		autoScrollPager.setPageTransformer(true, new AllPageTransformer(
				AllPageTransformer.PageEffect.ACCORD));
	}

	/** 进入图片预览 */
	private void showPictureMode() {
		// Entered on event 132. The pager's background turns black, and the picture adapter is
		// created only once, sharing dynamicBean so that later praise updates reach it.
		expandedPager.setBackgroundColor(Color.BLACK);
		if (pictureAdapter == null) {
			pictureAdapter = new PictureAdapter(this);
			pictureAdapter.setListener(this);
			pictureAdapter.setData(dynamicBean);
		}
		// The gallery is switched to the picture adapter each time this mode is entered.
		praiseGallery.setAdapter(pictureAdapter);
		setRightIcon(-1);
		if (isSelf) {
			setTitleRes(R.string.title_my_picture, -1);
		} else {	
			setTitleRes(R.string.title_picture, -1);		
		}
		updateTitleActions();
		// The bottom bar fades in here. showInfoMode makes it INVISIBLE again, so it keeps its
		// space in the layout.
		bottomLayout.setVisibility(View.VISIBLE);
		bottomLayout.startAnimation(AnimationUtils.loadAnimation(this,
				R.anim.alpha_in));
	}

	/**
	 * Entered on event 133. memberInfo is never null here because loadData installs an empty bean,
	 * but the nickname may still be empty before bindMemberInfo runs.
	 */
	private void showInfoMode() {
		expandedPager.setBackgroundColor(Color.TRANSPARENT);
		if (isSelf) {
			setTitle(
					SApplication.getInstance().getAccount().getNickName(), true);
			setRightIcon(-1);
		} else {
			setTitle(memberInfo.getUserNickName(), true);
			setRightIcon(R.drawable.btn_more_white_selector);
		}
		setupTitleBar();
		updateTitleActions();
		bottomLayout.setVisibility(View.INVISIBLE);
	}

	private void fillInfo() {
		// Called from bindMemberInfo after voicePath and vcrPath have been set from the loaded
		// bean.
		if (!CommonUtils.isEmpty(voicePath)) {
			voiceLayout.setVisibility(View.VISIBLE);
		}
		if (!CommonUtils.isEmpty(vcrPath)) {
			videoLayout.setVisibility(View.VISIBLE);
		}

		setTitle(memberInfo.getUserNickName(), true);// 个人名字
		setupTitleBar();
		// The praise count goes in as a string, so 12 is formatted as "12".
		praiseView.setText(getResources().getString(R.string.tv_parise_count,
				memberInfo.getPraiseNum() + ""));// 点赞数
		nameView.setText(memberInfo.getUserNickName());// 名字
		// The lazy hint is used when the signature is null or blank after trimming. A signature of
		// "  hi " is shown as "hi".
		String signature = getString(R.string.hint_lazy);
		if (memberInfo.getRealSignture() != null
				&& !CommonUtils.isEmpty(memberInfo.getRealSignture().trim())) {
			signature = memberInfo.getRealSignture().trim();
		}
		signatureView.setText(signature);
		// 性别生日
		setSexText(memberInfo.getSex(), memberInfo.getBirthday());
		refreshHeadImages();
	}

	private void clearPlaceholder() {

	}

	/**
	 * Sex 1 gives 男 and 2 gives 女; any other value gives no sex text. When birthday splits on "-"
	 * into exactly three parts, the constellation for its month and day is appended. For example,
	 * "1990-05-21" uses month 5 and day 21. A birthday with another number of parts, such as
	 * "1990-05", shows the sex alone. Non-numeric month or day parts make Integer.parseInt throw
	 * NumberFormatException.
	 */
	private void setSexText(int sex, String birthday) {
		if (CommonUtils.isEmpty(birthday)) {
			switch (sex) {
			case 1:
				sexView.setText("男");
				break;
			case 2:
				sexView.setText("女");
				break;
			default:
				sexView.setText("");
				break;
			}
		} else {
			String birthdays[] = birthday.split("-");
			if (birthdays.length == 3) {
				switch (sex) {
				case 1:
					sexView.setText("男，"
							+ CommonUtils.getConstellation(Integer.parseInt(birthdays[1]),
									Integer.parseInt(birthdays[2])));
					break;
				case 2:
					sexView.setText("女，"
							+ CommonUtils.getConstellation(Integer.parseInt(birthdays[1]),
									Integer.parseInt(birthdays[2])));
					break;
				default:
					sexView.setText(""
							+ CommonUtils.getConstellation(Integer.parseInt(birthdays[1]),
									Integer.parseInt(birthdays[2])));
					break;
				}
			} else {
				switch (sex) {
				case 1:
					sexView.setText("男");
					break;
				case 2:
					sexView.setText("女");
					break;
				default:
					sexView.setText("");
					break;
				}

			}
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 3:
				refreshHeadImages();
				break;
			case 4:
				showLoading();
				break;
			case 5:
				dismissLoading();
			default:
				break;
			}
		}
	};

	/**
	 * Builds at least two pages for the header pager. The first page is the first thumbnail, or a
	 * placeholder when there are no pictures, and a placeholder fills the second. With three
	 * thumbnails the list is [thumb0, "/defalut_head.png"]; with none it holds two placeholders.
	 * The page listener's position % 2 switch depends on this alternation.
	 */
	private void refreshHeadImages() {
		List<String> autoScrollList = new ArrayList<String>();
		if (thumbnailPaths != null && thumbnailPaths.size() > 0) {
			findViewById(R.id.tv_empty).setVisibility(View.GONE);
			// The icon adapter is created on the first non-empty refresh. Later refreshes only
			// hand it the same list again.
			if (iconAdapter == null) {
				iconAdapter = new IconAdapter(this);
				iconAdapter.setListener(this);
				iconAdapter.setData(thumbnailPaths);
				gridView.setAdapter(iconAdapter);
			} else {
				iconAdapter.setData(thumbnailPaths);
			}
			
			autoScrollList.add(thumbnailPaths.get(0));
			ImageLoader.getInstance().display(headImage,
					"http://image.example" + thumbnailPaths.get(0),
					R.drawable.defalut_head, AppConstants.HEAD_IMAGE_OPTIONS);

		} else {
			// The first empty call, made by loadData, only sets the flag. Later empty calls show
			// the empty label.
			if (emptyShown) {
				findViewById(R.id.tv_empty).setVisibility(View.VISIBLE);
			}
			emptyShown = true;
			// Copies the bundled placeholder into the cache directory only when the copy is not
			// already there.
			if (!new File(AppConstants.CACHE_DIR, "defalut_head.png.dat").exists()) {
				CommonUtils.copyAssetFile(
						"defalut_head.png",
						AppConstants.CACHE_DIR, "defalut_head.png.dat");
			}
			autoScrollList.add("/defalut_head.png");
			ImageLoader.getInstance().display(headImage, "",
					R.drawable.defalut_head, AppConstants.HEAD_IMAGE_OPTIONS);
		}
		if (autoScrollList.size() < 2) {
			autoScrollList.add("/defalut_head.png");
		}
		transparentAdapter.setData(autoScrollList);
		// Clearing the adapter before setting it again makes the pager rebuild its pages from the
		// new data.
		autoScrollPager.setAdapter(null);
		autoScrollPager.setAdapter(transparentAdapter);
	}

	private void loadData() {
		// An empty bean lets code that reads memberInfo run before real data arrives. showLoading
		// stays active until event -14 or -100 dismisses it.
		memberInfo = new MemberInfoBean();
		refreshHeadImages();
		showLoading();
		memberPresenter = new ImageIconHelper(this);
		memberPresenter.init();
	}

	@Override
	protected BasePresenter createPresenter() {
		// No base presenter is used. The ImageIconHelper is created separately in loadData.
		return null;
	}

	private void setListeners() {
		autoScrollPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Pages alternate between two states. Even positions show the details block and
				// fade out the layer image, and odd positions show the signature and fade the
				// layer in. Position 3, for example, takes the default branch.
				switch (position % 2) {
				case 0:
					myDetailsLayout.setVisibility(View.VISIBLE);
					signatureView.setVisibility(View.GONE);
					Animation animation = AnimationUtils.loadAnimation(
							SApplication.getInstance(), R.anim.alpha_out);
					animation.setAnimationListener(new AnimationEndListener() {

						@Override
						public void onAnimationEnd(Animation animation) {
							// The view animation does not change visibility, so the layer is set
							// GONE at the end of the fade; otherwise it would reappear.
							layerImage.setVisibility(View.GONE);
						}
					});
					layerImage.startAnimation(animation);
					dotOne.setBackgroundResource(R.drawable.bg_circle_white);
					dotTwo.setBackgroundResource(R.drawable.bg_circle_ccffffff);
					break;
				default:
					myDetailsLayout.setVisibility(View.GONE);
					signatureView.setVisibility(View.VISIBLE);
					animation = AnimationUtils.loadAnimation(
							SApplication.getInstance(), R.anim.alpha_in);
					layerImage.startAnimation(animation);
					layerImage.setVisibility(View.VISIBLE);
					dotOne.setBackgroundResource(R.drawable.bg_circle_ccffffff);
					dotTwo.setBackgroundResource(R.drawable.bg_circle_white);
					break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		videoLayout.setOnClickListener(this);
		voiceLayout.setOnClickListener(this);

		// Started here and quit in onDestroy. realtimeHandler needs its looper.
		realtimeThread = new HandlerThread("realtimeUpdate");
		realtimeThread.start();

		realtimeHandler = new Handler(realtimeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle bundle = msg.getData();
				switch (msg.what) {
				case 2:
					uploadFile(1, msg.obj.toString());// 语音
					break;
				case 5:
					uploadFile(2, msg.obj.toString());// 视频
					break;
				case 4:
					// With no bundle attached, the request goes out with id "" and sortNo -1.
					String userIconId = "";
					int sortNo = -1;
					if (bundle != null) {
						userIconId = bundle.getString("userIconId");
						sortNo = bundle.getInt("sortNo", -1);
					}
					updateIconSort(userIconId, sortNo);
					break;
				}
			}
		};

		// 注册语音或者视频下载
		IntentFilter downloadFilter = new IntentFilter();
		// Registered only here. receiverRegistered records this so that onDestroy can unregister
		// it.
		downloadFilter.addAction("com.privivia.channel.constant.ACTION_FILE_DOWNLOAD");
		registerReceiver(downloadReceiver, downloadFilter);
		receiverRegistered = true;

	}

	/**
	 * Runs on realtimeThread. Type 1 is voice and type 2 is video. The finally block always posts
	 * message 5 to hide loading, even after an exception. On failure the local file is deleted,
	 * and on success its path becomes the member's voice or video path.
	 */
	private void uploadFile(int type, String path) {
		uiHandler.sendEmptyMessage(4);// 提交给H.UI显示loading
		File file = null;
		boolean result = false;
		try {
			file = new File(path);
			if (file.exists()) {
				result = uploadToServer(file, type);
			} else {
				SApplication.showErrorToast("上传文件不存在");
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (file != null && file.exists()) {
				file.delete();
			}
		} finally {
			if (!result) {
				if (file != null && file.exists()) {
					file.delete();
				}
			} else {
				switch (type) {
				case 1:
					voicePath = path;
					break;
				case 2:
					vcrPath = path;
					break;
				}
			}
			uiHandler.sendEmptyMessage(5);// 提交给H.UI隐藏loading
		}
	}

	/**
	 * Makes a blocking POST on realtimeThread. On success the member's icon list is rebuilt in
	 * current list order, saved and broadcast. Each entry pairs thumbnailPaths.get(i) with
	 * resultIds.get(i), so thumbnailPaths must be at least as long as resultIds. An empty reply,
	 * an unsuccessful reply or bad JSON is only logged.
	 */
	private void updateIconSort(String id, int sortNo) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("userIconId", id);
		map.put("sortNo", "" + sortNo);
		String result = HttpUtils.post(map,
				"https://api.example/user/icon/sort/modify");
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONObject json = new JSONObject(result);
				// getBoolean throws JSONException when "success" is missing, and the catch below
				// handles that case.
				if (json.getBoolean("success")) {
					if (memberInfo != null) {
						List<MemberIcon> icons = memberInfo.getMemberIcon();
						// The list is rebuilt only when the bean already holds an icon list.
						if (icons != null) {
							icons.clear();
							int size = resultIds.size();
							for (int i = 0; i < size; i++) {
								MemberIcon memberIcon = new MemberIcon();
								memberIcon.setMemberIcon(thumbnailPaths.get(i));
								memberIcon.setMemberIconId(resultIds.get(i));
								icons.add(memberIcon);
							}
							memberInfo.setMemberIcon(icons);
							MemberInfoStore.getInstance().save(memberInfo);
						}
					}
					SApplication.getInstance().sendBroadcast(
							new Intent("com.privivia.channel.constant.ACTION_MYINFO_CHANGE"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * When a download-finished broadcast's url matches the prefixed video path, or else the voice
	 * path, the duration is loaded from that file. This happens only when the bean has no duration
	 * yet (0) or there is no bean. The video check runs first.
	 */
	BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.privivia.channel.constant.ACTION_FILE_DOWNLOAD".equals(intent.getAction())) {
				String url = intent.getStringExtra("url");
				if (("http://image.example" + vcrPath).equals(url)
						&& (memberInfo == null || memberInfo.getVcrDuration() == 0)) {
					CommonUtils.loadMediaDuration((TextView) findViewById(R.id.tv_my_video),
							vcrPath, rootView, false,
							2, isSelf);
				} else if (("http://image.example" + voicePath).equals(url)
						&& (memberInfo == null || memberInfo.getVoiceDuration() == 0)) {
					CommonUtils.loadMediaDuration(
							(TextView) findViewById(R.id.tv_my_voice),
							voicePath, rootView, false, 1, isSelf);
				}
			}
		}
	};
	/**
	 * Holds the praise state. bindMemberInfo seeds it from the bean, event 102 marks it praised,
	 * and the picture adapter reads it.
	 */
	private DynamicBean dynamicBean = new DynamicBean();

	private void bindDialog(View dialogView) {
		dialogMask = dialogView.findViewById(R.id.rl_dialog);
		dialogBottom = dialogView.findViewById(R.id.rl_bottom);
		// Returning true consumes every touch on the dimmed area, so those taps do not reach the
		// views underneath.
		dialogMask.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	private void hideMoreDialog() {

		// Fades the mask's alpha from 200 to 0 over 300 ms while the bottom panel slides out. The
		// animated value v runs from 0 to 50 and alpha is (1 - v/50) * 200, so v = 25 gives 100.
		ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 50);
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) animation.getAnimatedValue();
				dialogMask.setBackgroundColor(Color.argb(
						(int) ((1 - value / 50) * 200), 0, 0, 0));
			}
		});
		valueAnimator.setTarget(dialogMask);
		valueAnimator.setDuration(300).start();

		Animation hideAnimation = AnimationUtils.loadAnimation(this,
				R.anim.push_bottom_out);
		hideAnimation.setAnimationListener(new AnimationEndListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				dialogMask.setVisibility(View.INVISIBLE);
				// Dismissal waits until the slide-out ends so that the exit animation stays
				// visible.
				detailPopup.dismiss();
			}
		});
		dialogBottom.startAnimation(hideAnimation);
	}

	private void showMoreDialog(View v) {
		// Inflates a fresh sheet on each call and shows it full-screen at the bottom. The sheet is
		// focusable and touchable outside its bounds.
		View dialogView = View.inflate(v.getContext(),
				R.layout.layout_member_details_view, null);
		bindDialog(dialogView);
		detailPopup = new PopupWindow(dialogView, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		detailPopup.setFocusable(true);
		detailPopup.setOutsideTouchable(true);
		detailPopup.setBackgroundDrawable(new BitmapDrawable());
		detailPopup.showAtLocation(v, Gravity.BOTTOM, 0, 0);
		animateDialogButtons(dialogView);
	}

	// 初始化dialog的显示按钮动画
	private void animateDialogButtons(View dialogView) {
		// The panel scales in while the mask fades from alpha 0 to 200 over 500 ms, using v * 200
		// / 50, so v = 25 gives 100.
		dialogBottom.startAnimation(AnimationUtils.loadAnimation(this,R.anim.scale_center_in5));
		final Button btnAttention = (Button) dialogView
				.findViewById(R.id.btn_attention);
		// 获取当前好友关注状态
		isAttention = MemberInfoStore.getInstance().isAttention(
				memberInfo.getUserId());
		// The label reflects the follow state just read from the store.
		if (isAttention) {
			btnAttention.setText(R.string.btn_attention_cancel);
		} else {
			btnAttention.setText(R.string.btn_attention);
		}
		ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 50);
		valueAnimator
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						float value = (Float) animation.getAnimatedValue();
						dialogMask.setBackgroundColor(Color.argb(
								(int) (value * 200 / 50), 0, 0, 0));
					}
				});
		valueAnimator.setDuration(500);
		AnimatorSet animatorSet = new AnimatorSet();
		// These 0-to-0 scaleX animations, each 1 ms long, collapse the three buttons so they start
		// hidden before the second set grows them.
		ObjectAnimator attentionAnim = ObjectAnimator.ofFloat(
				dialogView.findViewById(R.id.btn_attention), "scaleX", 0f, 0f);
		attentionAnim.setDuration(1);
		ObjectAnimator setAnim = ObjectAnimator.ofFloat(
				dialogView.findViewById(R.id.ll_set), "scaleX", 0f, 0f);
		setAnim.setDuration(1);
		ObjectAnimator cancelAnim = ObjectAnimator.ofFloat(
				dialogView.findViewById(R.id.btn_cancel), "scaleX", 0f, 0f);
		cancelAnim.setDuration(1);
		animatorSet.playTogether(valueAnimator, attentionAnim, setAnim,
				cancelAnim);
		animatorSet.start();

		// After a 100 ms delay and over 450 ms, the attention and settings buttons rise 260 px and
		// grow from zero width, and cancel grows from 0.2. Start delays of 10, 50 and 200 ms
		// stagger them.
		ObjectAnimator animY1 = ObjectAnimator.ofFloat(
				dialogView.findViewById(R.id.btn_attention), "translationY",
				260f, 0f);
		ObjectAnimator animX1 = ObjectAnimator.ofFloat(
				dialogView.findViewById(R.id.btn_attention), "scaleX", 0f, 1f);
		animX1.setStartDelay(10);
		ObjectAnimator animY2 = ObjectAnimator.ofFloat(
				dialogView.findViewById(R.id.ll_set), "translationY", 260f, 0f);
		ObjectAnimator animX2 = ObjectAnimator.ofFloat(
				dialogView.findViewById(R.id.ll_set), "scaleX", 0f, 1f);
		animX2.setStartDelay(10);
		ObjectAnimator animX3 = ObjectAnimator.ofFloat(
				dialogView.findViewById(R.id.btn_cancel), "scaleX", 0.2f, 1f);
		animX3.setStartDelay(200);
		animY2.setStartDelay(50);

		AnimatorSet animatorSet2 = new AnimatorSet();
		animatorSet2.playTogether(animY1, animY2, animX2, animX1, animX3);
		animatorSet2.setDuration(450);
		animatorSet2.setStartDelay(100);
		animatorSet2.setInterpolator(new AccelerateDecelerateInterpolator());
		animatorSet2.start();
		
		final View btnCancel = dialogView.findViewById(R.id.btn_cancel);
		final View btnShield = dialogView.findViewById(R.id.btn_shield);
		final View btnReport = dialogView.findViewById(R.id.btn_report);
		// Each handler in this sheet returns early whenever CommonUtils.isFastClick(400) is true.
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(CommonUtils.isFastClick(400)){
					return;
				}
				hideMoreDialog();
			}
		});
		btnReport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (CommonUtils.isFastClick(400)) {
					return;
				}
				// The report screen opens at once, and the sheet starts hiding 600 ms later. The
				// shield button does the same in the opposite order of calls.
				rootView.postDelayed(new Runnable() {
					@Override
					public void run() {
						hideMoreDialog();
					}
				}, 600);
				openReport();
			}
		});
		btnShield.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (CommonUtils.isFastClick(400)) {
					return;
				}
				openShieldSetting();
				rootView.postDelayed(new Runnable() {
					@Override
					public void run() {
						hideMoreDialog();
					}
				}, 600);
			}

		});
		btnAttention.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (CommonUtils.isFastClick(400)) {
					return;
				}
				hideMoreDialog();
				// When already following, a confirmation dialog comes first. Otherwise the helper
				// toggles the friend state directly.
				if (isAttention) {
					confirmDeleteFriend();
				} else {
					memberPresenter.toggleFriend();
				}
			}
		});
	}

	private void openReport() {
		// Returns without opening anything while there is no bean. Type 3 and the picture flag go
		// to the report screen.
		if (memberInfo == null) {
			return;
		}
		Intent intent = new Intent(this, ChannelReportActivity.class);
		intent.putExtra("id", "" + memberInfo.getUserId());
		intent.putExtra("type", 3);
		intent.putExtra("is_picture", true);// 是否开放图片举报
		startActivity(intent);
	}

	@Override
	public Object getPageValue(int key) {
		Object val = null;
		switch (key) {
		case 131:
			val = gridView;
			break;
		case -2:
			val = getIntent().getStringExtra("channel_id");
			break;
		case -3:
			val = getIntent().getStringExtra("id");
			break;
		case -5:
			val = memberInfo.getAttentionStatus();
			break;
		case -11:
			val = isAttention;
			break;
		case -12:
			val = resultIds.get(expandedPager.getCurrentItem());
			break;
		}
		return val;
	}

	@Override
	public void onPageEvent(Object object, int event) {
		switch (event) {
		case 133:
			showInfoMode();
			break;
		case 135:
			clearPlaceholder();
			break;
		case 132:
			positionView.setText(getString(R.string.vp_indicator,
					(Integer) object, thumbnailPaths.size()));
			showPictureMode();
			break;
		case 134:
			positionView.setText(getString(R.string.vp_indicator,
					((Integer) object).intValue() + 1, thumbnailPaths.size()));
			break;
		case 102:
			// Marks the picture as praised and redraws. pictureAdapter is only non-null once
			// picture mode has been opened.
			dynamicBean.setPraises(true);
			pictureAdapter.refresh();// 点赞
			dismissLoading();
			break;
		case 1:
			showLoading();
			break;
		case 3:
			dismissLoading();
			break;
		case 103:
			dismissLoading();
			break;
		case 105:
			voicePath = object.toString();// 修改地址
			break;
		case 104:
			dismissLoading();
			voicePath = object.toString();
			break;
		case -13:
			// Each entry is a JSON string for one uploaded picture. It is appended to all three
			// lists and to the saved icon list, and malformed entries are skipped. A single change
			// broadcast goes out after the loop, followed by a head refresh.
			@SuppressWarnings("unchecked")
			List<String> data = (List<String>) object;
			for (int i = 0; i < data.size(); i++) {
				try {
					JSONObject json = new JSONObject(data.get(i));
					thumbnailPaths.add(json.optString("thumbnailPath"));// 缩率图
					filePaths.add(json.optString("filePath"));// 原图
					resultIds.add(json.optString("resultId"));// id
					// 将记录保存到数据库
					if (memberInfo != null) {
						List<MemberIcon> memberIcons = memberInfo
								.getMemberIcon();
						if (memberIcons != null) {
							MemberIcon memberIcon = new MemberIcon();
							memberIcon.setMemberIcon(json
									.optString("filePath"));
							memberIcon
									.setMemberIconId(json.optString("resultId"));
							memberIcons.add(memberIcon);
							memberInfo.setMemberIcon(memberIcons);
							MemberInfoStore.getInstance().save(memberInfo);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			SApplication.getInstance().sendBroadcast(
					new Intent("com.privivia.channel.constant.ACTION_MYINFO_CHANGE"));
			refreshHeadImages();
			break;
		case -6:
			memberPresenter.refresh();
			break;
		// Event -14 delivers the full member data. Event -100 marks a load failure and shows the
		// empty label.
		case -14:
			dismissLoading();
			bindMemberInfo((MemberInfoBean) object);
			break;
		case -100:
			dismissLoading();
			findViewById(R.id.tv_empty).setVisibility(View.VISIBLE);
			break;
		case 106:
			// The new follow state is written to the bean and to both store records for this user.
			dismissLoading();
			int state = ((Integer) object).intValue();
			memberInfo.setAttentionStatus(state);
			MemberInfoStore.getInstance().updateAttention(state,
					memberInfo.getUserId());
			MemberInfoStore.getInstance().updateFriendState(
					state, memberInfo.getUserId());
			
			break;
		case -16:
			openPersonDetail((DynamicBean) object);
			break;
		}
	}

	private void openPersonDetail(DynamicBean bean) {
		// Opens another member's profile using the channel id and user id from the bean. The
		// entering screen slides in from the bottom while this one scales out.
		Intent intent = new Intent(this, PersonDetailActivity.class);
		intent.putExtra("channel_id", bean.getChannelId());
		intent.putExtra("id", bean.getUserInfo().getUserId());
		startActivity(intent);
		overridePendingTransition(R.anim.push_bottom_in_400,
				R.anim.scale_center_out_400);
	}

	@Override
	protected void onPause() {
		// Clears the selection flag for every picture index, then stops everything RecordManager
		// is running before the base onPause.
		int size = resultIds.size();
		for (int i = 0; i < size; i++) {
			selectedMap.put(i, false);
		}
		RecordManager.stopAll();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unregistering a receiver that was never registered throws IllegalArgumentException, so
		// the flag guards this call.
		if (receiverRegistered) {
			unregisterReceiver(downloadReceiver);
		}
		RecordManager.release();
		if (realtimeThread != null) {
			// Stops realtimeThread's looper, and any messages still waiting in its queue are
			// dropped.
			realtimeThread.quit();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// All clicks on this screen return early while CommonUtils.isFastClick(400) is true.
		if (CommonUtils.isFastClick(400)) {
			return;
		}
		switch (v.getId()) {
		case R.id.tv_name:
			openEditInfo();
			break;
		case R.id.tv_signture:
			openSignatureEdit();
			break;
		case R.id.app_title_left_tv:
			// The title's back action first closes an open picture preview. Only when no preview
			// is open does it leave the screen.
			if (!closePhotoPreview()) {
				onBackPressed();
			}
			break;
		case R.id.app_title_right_tv:
			showMoreDialog(v);
			break;
		case R.id.ll_my_video:
			if (CommonUtils.isEmpty(vcrPath)) {
				SApplication.showErrorToast(R.string.toast_no_video);
				return;
			}
			if (!CommonUtils.isEmpty(vcrPath)) {
				int[] location = new int[2];
				// The row's position in the window goes to VideoActivity as the "location" extra.
				v.getLocationInWindow(location);
				openVideo(location);
			}
			break;
		case R.id.ll_my_voice:
			if (CommonUtils.isEmpty(voicePath)) {
				SApplication.showErrorToast(R.string.toast_no_voice);
				return;
			}
			openVoiceRecorder(false);
			break;
		case R.id.btn_hi:
			openPrivateChat();
			break;
		}
	}

	/**
	 * Uses a raw socket protocol. It sends one header line, then the file in chunks of up to 1024
	 * bytes, then reads a JSON reply. For a 3000-byte file "a.amr" of type 1, the header is
	 * "filelength=3000;filename=a.amr;fromuserid=<id>;sourceflag=5;type=1\r\n" and the chunks are
	 * 1024, 1024 and 952 bytes. Reads time out after 60 s. Type 3 replaces the file name with a
	 * random UUID ending in .png.
	 */
	private boolean uploadToServer(final File file, final int type) {
		boolean success = false;
		Socket conn = null;
		OutputStream output = null;
		PushbackInputStream inStream = null;
		RandomAccessFile fileReader = null;
		try {
			conn = new Socket("203.0.113.10", 8088);
			output = conn.getOutputStream();
			conn.setSoTimeout(60000);

			String filename = file.getName();
			if (type == 3) {
				filename = UUID.randomUUID()+".png";
			}
			String head = "filelength=" + file.length() + ";" + "filename="
					+ filename + ";fromuserid=" + memberInfo.getUserId()
					+ ";sourceflag=5;" + "type=" + type + "\r\n";
			output.write(head.getBytes());
			inStream = new PushbackInputStream(conn.getInputStream());
			fileReader = new RandomAccessFile(file, "r");
			byte[] buffer = new byte[1024];
			int len;
			long totalLen = file.length();// 总大小
			int updateLen = 0;// 已上传的大小
			int lastLen = 0;
			while ((len = fileReader.read(buffer)) != -1) {
				int percent = (int) (((float) updateLen / totalLen) * 100);
				float currentPercent = ((float) (updateLen - lastLen) / totalLen) * 100;
				if (currentPercent >= 1) {
					new Message();
					lastLen = updateLen;
				}
				updateLen += len;
				output.write(buffer, 0, len);
			}
			// The reply is read while the output side is still open, and the body's length was
			// already announced in the header.
			String response = StreamUtils.readString(inStream);
			JSONObject json = new JSONObject(response);
			boolean uploadSuccess = json.optBoolean("success", false);
			if (uploadSuccess) {
				// Type 1 stores the returned voice path and type 2 the video path, each saved to
				// the store. Type 3 appends the picture to the three lists and the saved icons,
				// then broadcasts the change.
				switch (type) {
				case 1:
					if (memberInfo != null) {
						memberInfo.setVoice(json.optString("filePath"));
						MemberInfoStore.getInstance().save(memberInfo);
					}
					break;
				case 2:
					if (memberInfo != null) {
						memberInfo.setVcr(json.optString("filePath"));
						MemberInfoStore.getInstance().save(memberInfo);
					}
					break;
				case 3:
					thumbnailPaths.add(json.optString("thumbnailPath"));// 缩率图
					filePaths.add(json.optString("filePath"));// 原图
					resultIds.add(json.optString("resultId"));// id
					// 将记录保存到数据库
					if (memberInfo != null) {
						List<MemberIcon> memberIcons = memberInfo
								.getMemberIcon();
						if (memberIcons != null) {
							MemberIcon memberIcon = new MemberIcon();
							memberIcon.setMemberIcon(json
									.optString("filePath"));
							memberIcon.setMemberIconId(json
									.optString("resultId"));
							memberIcons.add(memberIcon);
							memberInfo.setMemberIcon(memberIcons);
							MemberInfoStore.getInstance().save(memberInfo);
						}
					}
					SApplication.getInstance().sendBroadcast(
							new Intent("com.privivia.channel.constant.ACTION_MYINFO_CHANGE"));
					break;
				}
				SApplication.showErrorToast("上传成功");
				success = true;
			} else {
				SApplication.showErrorToast("上传失败");
			}
		} catch (Exception e) {
			// Any exception deletes the local file, except for pictures (type 3), and shows a
			// server-error toast.
			if (file.exists() && type != 3) {
				file.delete();
			}
			SApplication.showErrorToast(R.string.toast_server_exception);
			e.printStackTrace();
		} finally {
			// shutdownOutput runs first, then every stream and the socket are closed. Each close
			// sits in its own try, so one failure does not skip the rest.
			if (conn != null) {
				try {
					conn.shutdownOutput();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fileReader != null) {
				try {
					fileReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return success;
	}

	/**
	 * 绑定会员信息
	 */
	private void bindMemberInfo(MemberInfoBean bean) {
		// Replaces the bean, the media paths and all three lists. Each icon's path fills both the
		// thumbnail list and the original list. getMemberIcon must not return null, because the
		// for-each loop iterates it directly.
		dynamicBean.setPraises(bean.isPraise());
		memberInfo = bean;

		voicePath = bean.getVoice();// 语音
		vcrPath = bean.getVcr();// 视频

		thumbnailPaths.clear();
		resultIds.clear();
		filePaths.clear();

		List<MemberIcon> memberIcons = bean.getMemberIcon();// 图片
		for (MemberIcon memberIcon : memberIcons) {
			thumbnailPaths.add(memberIcon.getMemberIcon());// 缩略图
			filePaths.add(memberIcon.getMemberIcon());// 原图
			resultIds.add(memberIcon.getMemberIconId());// id
		}
		// 此处保存头像地址
		String url = "";
		// The first icon becomes the head URL, or "" when there are no pictures. It is saved and
		// broadcast with the user id.
		if (!thumbnailPaths.isEmpty()) {
			url = thumbnailPaths.get(0);
		}
		MemberInfoStore.getInstance().saveHead(url, memberInfo.getUserId());
		// 发送头像更改广播
		Intent intent = new Intent(
				"com.privivia.channel.constant.ACTION_FRIEND_HEAD_CHANGE");
		intent.putExtra("id", memberInfo.getUserId());
		intent.putExtra("url", url);
		sendBroadcast(intent);
		// fillInfo runs only after the paths are set, so it can decide whether to show the voice
		// and video rows.
		fillInfo();

		TextView voiceTv = (TextView) findViewById(R.id.tv_my_voice);
		TextView videoTv = (TextView) findViewById(R.id.tv_my_video);
		// 显示视频和语音
		if (!CommonUtils.isEmpty(voicePath)) {
			// A duration of 0 means it is not known yet, so it is loaded from the media file; any
			// other value is shown directly.
			if (bean.getVoiceDuration() == 0) {
				CommonUtils.loadMediaDuration(voiceTv, voicePath, rootView,
						false, 1, isSelf);
			} else {
				CommonUtils.showDuration(voiceTv, false, bean.getVoiceDuration());
			}
		}
		if (!CommonUtils.isEmpty(vcrPath)) {
			if (bean.getVcrDuration() == 0) {
				CommonUtils.loadMediaDuration(videoTv, vcrPath, rootView, false,
						2, isSelf);
			} else {
				CommonUtils.showDuration(videoTv, false, bean.getVcrDuration());
			}
		}
	}

	private void confirmDeleteFriend() {
		// Toggles the friend state only when the dialog callback receives which == 1. Every other
		// value is ignored.
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 1:
					memberPresenter.toggleFriend();
					break;
				default:
					break;
				}
			}
		};
		CommonUtils.showConfirmDialog(this, R.string.dialog_msg_delete_friend,
				clickListener);
	}

	private void openShieldSetting() {
		Intent intent = new Intent(this, ShieldSettingActivity.class);
		intent.putExtra("id", memberInfo.getUserId());
		startActivity(intent);
		overridePendingTransition(R.anim.push_bottom_in, 0);
	}

	private void openPrivateChat() {
		Intent intent = new Intent(this, PrivateChatActivity.class);
		// Copies all of this screen's extras first, then overwrites "id" with the member's id and
		// adds the name and the isHi flag.
		intent.putExtras(getIntent());
		intent.putExtra("name", memberInfo.getUserNickName());// 别人的名字
		intent.putExtra("id", memberInfo.getUserId());
		intent.putExtra("isHi", true);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in,
				R.anim.scale_center_out_400);

	}

	private void openVideo(int[] location) {
		Intent intent = new Intent(this, VideoActivity.class);
		intent.putExtra("location", location);
		intent.putExtra("url", vcrPath);
		// Passes the string resource id as an int extra, not the text itself.
		intent.putExtra("name", R.string.title_vcr_friend);
		startActivity(intent);
	}

	private void openEditInfo() {
		Intent intent = new Intent(this, EditInfoActivity.class);
		intent.putExtra("data", memberInfo);
		startActivity(intent);
	}

	private void openSignatureEdit() {
		Intent intent = new Intent(this, UpdateMyInfoActivity.class);
		intent.putExtra("type", 1);
		if (memberInfo != null) {
			intent.putExtra("oldContent", memberInfo.getSignature());
		}
		startActivity(intent);
	}

	private void openVoiceRecorder(boolean isOpenRecord) {
		Intent intent = new Intent(this, VoiceActivity.class);
		intent.putExtra("is_record", isOpenRecord);
		// The recorder receives the current voice path and opens with request code 3.
		intent.putExtra("path", voicePath);
		// 带结果跳转
		startActivityForResult(intent, 3);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only RESULT_OK results are handled. Request 7 copies the account's sex into the bean and
		// saves it. Request 1 keeps only picked paths whose files exist, shows a toast with each
		// missing file's name, and hands the remaining paths to the helper for upload.
		if (resultCode == Activity.RESULT_OK) {
			Message msg = new Message();
			switch (requestCode) {
			case 7:
				if (memberInfo != null) {
					memberInfo.setSex((SApplication.getInstance()
							.getAccount().getSex()));
					MemberInfoStore.getInstance().save(memberInfo);
				}
				break;
			case 1:
				if (data != null) {
					List<String> singlePath = new ArrayList<String>();
					List<String> pathList = data
							.getStringArrayListExtra("path");// 多张图片
					for (String path : pathList) {
						File file = new File(path);
						if (file.exists()) {
							singlePath.add(path);
						} else {
							SApplication.showErrorToast(file
									.getName()
									+ ", "
									+ SApplication
											.getInstance()
											.getString(
													R.string.toast_image_no_exists));
						}
					}
					memberPresenter.uploadPictures(singlePath);
				}
				break;
			}
		}
	}

	@Override
	public boolean canSwipeBack() {
		// Swipe-back is blocked while the expanded picture pager is visible, and allowed before
		// the pager has been looked up.
		return expandedPager == null || expandedPager.getVisibility() != View.VISIBLE;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed when it closes an open preview; otherwise normal handling
		// applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && closePhotoPreview()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private boolean closePhotoPreview() {
		// Returns whether the preview is visible. When it is, the zoom of the page whose view id
		// equals the current item index is reset, so pages must carry their position as their id
		// for the lookup to find them.
		boolean isClosed = expandedPager.getVisibility() == View.VISIBLE;
		if (isClosed) {
			PhotoView photoView = (PhotoView) expandedPager.findViewById(expandedPager.getCurrentItem());
			iconAdapter.resetZoom(photoView);
		}
		return isClosed;
	}
}
