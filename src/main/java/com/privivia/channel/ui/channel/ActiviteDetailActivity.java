/*
 * Shows the detail screen for one activity. A list view carries a header with the title, photo
 * gallery, start and end times, price, address and like/comment/share counts, and its rows come
 * from the participant adapter. The activity object is read from the application singleton at
 * creation. The presenter pulls values through getData keys and pushes results back through
 * updateUI, where a numeric type decides which views change. A timer runs a refresh task every
 * three seconds until onDestroy cancels it. Clicks are throttled and routed by view id, and a user
 * who is not logged in is sent to login for anything but back.
 */
package com.privivia.channel.ui.channel;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privivia.channel.base.BaseFragmentActivity;
import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.adapter.GalleryAdapter;
import com.privivia.channel.adapter.ParticipantAdapter;
import com.privivia.channel.common.AppConstants;
import com.privivia.channel.model.ActiviteInfo;
import com.privivia.channel.presenter.ActiviteActionPresenter;
import com.privivia.channel.presenter.BasePresenter;
import com.privivia.channel.ui.ImagePagerActivity;
import com.privivia.channel.ui.dialog.LoadingDialog;
import com.privivia.channel.util.AppUtils;
import com.privivia.channel.view.ChatSimpleInputView;
import com.privivia.channel.view.DetialGallery;
import com.umeng.soexample.activity.ShareThree;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;

/**
 * 频道详情
 */
@SuppressLint("NewApi")
public class ActiviteDetailActivity extends BaseFragmentActivity implements View.OnClickListener {
	private ShareThree shareHelper;
	/**
	 * Shared activity model. It is read by getData(-3) and by the click and share paths.
	 * updateUI(-1) copies refreshed fields into it, and updateUI(105) replaces it outright.
	 */
	ActiviteInfo activite;
	private RelativeLayout galleryLayout;
	private LoadingDialog loadingDialog;
	RelativeLayout contentLayout;

	private ListView listView;
	/**
	 * Photo total padded to at least two digits for the gallery caption, for example 3 becomes
	 * "03" and 12 stays "12".
	 */
	String countText;
	private TextView joinCountView;
	private TextView viewCountView;
	private TextView shareCountView;
	private ParticipantAdapter listAdapter;
	private View footerView;
	Button loadMoreButton;
	/**
	 * Role passed in the intent under "user_role", defaulting to 4. Only roles 1, 2 and 3 get the
	 * title-bar button that starts or cancels the activity.
	 */
	private int userRole = 4;

	Handler handler;
	private Timer refreshTimer;
	int refreshCount;
	ChatSimpleInputView inputView;
	TextView photoCountView;
	ActiviteActionPresenter presenter;

	private TextView peopleCountView;
	private TextView joinButton;
	private TextView titleView;
	private TextView sceneTagView;
	private TextView startDateView;
	private TextView startDayView;
	private TextView startPeriodView;
	private TextView startTimeView;
	private TextView endDateView;
	private TextView endDayView;
	private TextView endPeriodView;
	private TextView endTimeView;
	private TextView priceView;
	private TextView addressView;
	private ImageView favoriteIcon;
	private ImageView collectIcon;
	private LinearLayout favoriteLayout;
	private LinearLayout signupLayout;
	private LinearLayout reportLayout;
	private LinearLayout collectLayout;
	private LinearLayout priceBar;
	private View priceDivider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channel_detial);
		// The current activity must already be set on the application before this screen opens,
		// because initViews reads it straight away.
		activite = SApplication.getInstance().getCurrentActivite();
		initViews();
		initPresenters();
		bindListeners();
		// The handler is assigned before startTimer, whose first run has no delay.
		handler = new ActiviteHandler(this);
		startTimer();
	}

	private void startTimer() {
		refreshTimer = new Timer();
		// Zero initial delay and a 3000 ms period, so the first refresh runs at once and then
		// every three seconds on the timer's own thread, not the UI thread.
		refreshTimer.schedule(new RefreshTask(this), 0, 3000);
	}

	private void initPresenters() {
		shareHelper = new ShareThree(this);
		presenter = new ActiviteActionPresenter(this);
		listAdapter.setActivity(this);
		// The input view is given the presenter, so input it collects flows into the same
		// presenter that drives updateUI.
		inputView.setUpdateUI(presenter);
	}

	DetialGallery gallery;
	GalleryAdapter galleryAdapter;

	private void bindListeners() {
		peopleCountView.setOnClickListener(this);
		joinButton.setOnClickListener(this);
		favoriteLayout.setOnClickListener(this);
		collectLayout.setOnClickListener(this);
		findViewById(R.id.ll_bg_share).setOnClickListener(this);
		findViewById(R.id.txt_title_bar_right).setOnClickListener(this);
		gallery.setOnItemSelectedListener(new GalleryItemSelectListener(this));
		gallery.setOnItemClickListener(new GalleryItemClickListener(this));
		loadMoreButton.setOnClickListener(new JoinButtonListener(this));
		listView.setOnTouchListener(new ListTouchListener(this));
	}

	private TextView countView;

	private void initViews() {
		// The role must be known before the right button is decided just below.
		userRole = getIntent().getIntExtra("user_role", 4);
		
		setLeftButton(R.string.titlebar_back, true);
		setTitleText(R.string.wonderful_activites_content);
		
		if(userRole == 2 || userRole == 1 || userRole == 3){
			// For a started activity the button offers ending it, otherwise cancelling it. A click
			// on it calls changeActiviteState, and updateUI(105) later relabels it.
			setRightButton(activite.isStarted()?R.string.ending_act:R.string.cancel_act);
		}
		
		// The footer is only inflated here. It is added to the list in updateUI(-6), once a page
		// of 20 or more members arrives.
		footerView = getLayoutInflater().inflate(R.layout.channel_foot_more, null);
		loadMoreButton = (Button) footerView.findViewById(R.id.btn_load_more);

		loadingDialog = new LoadingDialog(this);
		loadingDialog.setMessage(R.string.text_submiting);
		inputView = (ChatSimpleInputView) findViewById(R.id.simple_input);
		inputView.setTourist(this.getIntent().getBooleanExtra("isTourist", false));
		contentLayout = (RelativeLayout) findViewById(R.id.view_content);

		View headerView = getLayoutInflater().inflate(R.layout.channel_head, null);
		peopleCountView = (TextView) headerView.findViewById(R.id.activity_join_size);
		joinButton = (TextView) headerView.findViewById(R.id.activity_join);
		titleView = (TextView) headerView.findViewById(R.id.activity_name);
		sceneTagView = (TextView) headerView.findViewById(R.id.activity_statuspic);
		gallery = (DetialGallery) headerView.findViewById(R.id.img_activity);
		galleryLayout = (RelativeLayout) headerView
				.findViewById(R.id.layout_activity_img);
		photoCountView = (TextView) headerView
				.findViewById(R.id.tv_detial_photo);
		startDateView = (TextView) headerView
				.findViewById(R.id.activity_start_formatedate);
		startPeriodView = (TextView) headerView
				.findViewById(2131230762);
		startDayView = (TextView) headerView
				.findViewById(R.id.activity_start_day);
		startTimeView = (TextView) headerView
				.findViewById(R.id.activity_start_time);
		endDateView = (TextView) headerView
				.findViewById(R.id.activity_end_formatedate);
		endPeriodView = (TextView) headerView
				.findViewById(2131230766);
		endDayView = (TextView) headerView
				.findViewById(R.id.activity_end_day);
		endTimeView = (TextView) headerView
				.findViewById(R.id.activity_end_time);
		priceView = (TextView) headerView
				.findViewById(R.id.activity_price);
		addressView = (TextView) headerView.findViewById(R.id.address);
		countView = (TextView) headerView
				.findViewById(R.id.activityrecommed_size);
		favoriteIcon = (ImageView) headerView.findViewById(2131230777);
		favoriteLayout = (LinearLayout) headerView
				.findViewById(R.id.activityrecommed_favorite);
		collectIcon = (ImageView) headerView.findViewById(R.id.activityrecommed_collect_img);
		collectLayout = (LinearLayout) headerView
				.findViewById(R.id.activityrecommed_collect);
		signupLayout = (LinearLayout) headerView
				.findViewById(2131230779);
		reportLayout = (LinearLayout) headerView
				.findViewById(2131230781);
		joinCountView = (TextView) headerView
				.findViewById(R.id.activityrecommed_favorite_count);
		viewCountView = (TextView) headerView
				.findViewById(R.id.activityrecommed_report_size);
		shareCountView = (TextView) headerView
				.findViewById(R.id.activityrecommed_share_size);
		priceBar = (LinearLayout) headerView
				.findViewById(R.id.activityrecommed_price_layout);
		priceDivider = headerView.findViewById(R.id.ll_warp_line);
		listView = (ListView) findViewById(R.id.lv_channel);
		// The header is added before setAdapter, which ListView requires on older Android
		// versions.
		listView.addHeaderView(headerView);
		listAdapter = new ParticipantAdapter(this);
		listView.setAdapter(listAdapter);

		titleView.setText(activite.getName());
		peopleCountView.setText("已有" + activite.getJoinCount() + "人参加");
		if (activite.isOnSite()) {
			sceneTagView.setText("现场活动");
			sceneTagView.setVisibility(View.VISIBLE);
		} else {
			sceneTagView.setVisibility(View.GONE);
		}
		ArrayList<String> paths = new ArrayList<String>();
		galleryAdapter = new GalleryAdapter(this);
		gallery.setAdapter(galleryAdapter);
		// With no image paths the whole gallery block is hidden and the caption is never set.
		if (activite.getImagePaths() != null && !activite.getImagePaths().isEmpty()) {
			paths.addAll(activite.getImagePaths());
			galleryAdapter.setData(paths);
			if(paths.size()<10){
				countText = "0" + paths.size();
			}else {
				countText = ""+paths.size();
			}
			// The caption is formatted with "01" as the current position and the padded total, for
			// example "01" and "05" for five photos. The selection listener can then change it.
			photoCountView.setText(getResources().getString(R.string.detial_photo_text_01, "01",countText));
		} else {
			galleryLayout.setVisibility(View.GONE);
		}
		// The join button appears only when the model reports the activity as joinable.
		// updateUI(-1) later also sets its label.
		joinButton.setVisibility(activite.isJoinable() ? View.VISIBLE : View.GONE);
		countView.setText("" + activite.getFavoriteCount());
		joinCountView.setText("" + activite.getFavoriteCount());
		viewCountView.setText("" + activite.getCommentCount());
		shareCountView.setText("" + activite.getShareCount());
	}

	@Override
	public Object getData(int type) {
		// Negative keys are answered here: -8 is the role, -3 the model, and -2 the id from the
		// launching intent. Every other key is answered by the input view.
		switch (type) {
		case -8:
			return userRole;
		case -3:
			return activite;
		case -2:
			return getIntent().getStringExtra("activite_id");
		default:
			return inputView.getData(type);
		}
	}

	@Override
	public void updateUI(Object result, int type) {
		// Negative types carry loaded data, while the positive ones report action progress,
		// results or failures. Most action results also close the loading dialog.
		switch (type) {
		case -7:
			showShareDialog((ActiviteInfo)result);
			break;
		case -6:
			List members = (List) result;
			listAdapter.setData(members);
			// The footer is attached only once the member list reaches 20 entries, and only when
			// it is not already attached. A shorter list never shows a load-more row.
			if (members.size() >= 20) {
				if (listView.getFooterViewsCount() == 0) {
					listView.addFooterView(footerView, null, true);// 避免下次加载无数据出现了两遍
				}
			}
			loadMoreButton.setText(R.string.channel_more);
			loadMoreButton.setEnabled(true);
			if (presenter.isLastPage()) {
				footerView.setVisibility(View.GONE);
				// Negative top padding equal to the footer's height collapses its space as well as
				// hiding it, so no blank gap is left under the last row.
				footerView.setPadding(0, -footerView.getHeight(), 0, 0);
			} else {
				footerView.setVisibility(View.VISIBLE);
				footerView.setPadding(0, 0, 0, 0);
			}
			break;
		case -1:
			// Full refresh. Only the listed fields are copied into the shared model, while the
			// header views are redrawn from the fresh object itself.
			ActiviteInfo info = (ActiviteInfo) result;
			activite.setImageUrls(info.getImageUrls());
			activite.setCommentCount(info.getCommentCount());
			activite.setShareCount(info.getShareCount());
			activite.setFavoriteCount(info.getFavoriteCount());
			activite.setPrice(info.getPrice());
			activite.setCancelled(info.isCancelled());
			activite.setShareCount(info.getShareCount());
			activite.setMemberState(info.getMemberState());
			activite.setStatus(info.getStatus());

			titleView.setText(info.getName());
			peopleCountView.setText("已有" + info.getJoinCount() + "人参加");
			if (info.isOnSite()) {
				sceneTagView.setText("现场活动");
				sceneTagView.setVisibility(View.VISIBLE);
			} else {
				sceneTagView.setVisibility(View.GONE);
			}
			ArrayList<String> paths = new ArrayList<String>();
			galleryAdapter = new GalleryAdapter(this);
			gallery.setAdapter(galleryAdapter);
			// The gallery block is hidden when the refresh has no images and shown again when a
			// later refresh brings images back.
			if (info.getImagePaths() != null && !info.getImagePaths().isEmpty()) {
				galleryLayout.setVisibility(View.VISIBLE);
				paths.addAll(info.getImagePaths());
				galleryAdapter.setData(paths);
				if(paths.size()<10){
					countText = "0" + paths.size();
				}else {
					countText = ""+paths.size();
				}
				photoCountView.setText(getResources().getString(R.string.detial_photo_text_01, "01",countText));
			} else {
				galleryLayout.setVisibility(View.GONE);
			}
			String stime = info.getStartTime(); // 开始的时间
			String etime = info.getEndTime(); // 结束的时间
			String s = AppUtils.formatDay(new Date(AppUtils.parseTime(stime)));
			String s1 = AppUtils.formatDay(new Date(AppUtils.parseTime(etime)));
			// A time of the form "date time" splits on its space into the date and time views.
			// With no space the whole string goes to the date view, and the time falls back to
			// 00:00:00 for the start and 23:59:59 for the end.
			String startArray[] = stime.split(" ");
			if (startArray.length >= 2) {
				startDateView.setText(startArray[0]);
				startTimeView.setText(startArray[1]);
			} else {
				startDateView.setText(stime);
				startTimeView.setText("00:00:00");
			}
			String endArray[] = etime.split(" ");
			if (endArray.length >= 2) {
				endDateView.setText(endArray[0]);
				endTimeView.setText(endArray[1]);
			} else {
				endDateView.setText(etime);
				endTimeView.setText("23:59:59");
			}
			startDayView.setText(s);
			endDayView.setText(s1);
			// The period label comes from the parsed hour in the device time zone. Hour 12 or
			// later gives 下午 and earlier hours give 上午, so 11 gives 上午 and 12 gives 下午.
			int hours = new Date(AppUtils.parseTime(stime)).getHours();
			startPeriodView.setText((hours>=12)?"下午":"上午");//上下午
			hours = new Date(AppUtils.parseTime(etime)).getHours();
			endPeriodView.setText((hours>=12)?"下午":"上午");//上下午
			// The comparison is between strings, character by character. For "15", '0' is less
			// than '1', so the result is negative and the price is shown. For "0.0" the result is
			// 0, so the price bar and its divider are hidden.
			if("0.0".compareTo(info.getPrice())<0){
				priceView.setText(info.getPrice());
			}else {
				priceBar.setVisibility(View.GONE);
				priceDivider.setVisibility(View.GONE);
			}
			addressView.setText(info.getAddress());
			favoriteIcon.setImageResource(info.isFavorited() ? R.drawable.zan_icon
					: R.drawable.zan_icon_dis);
			collectIcon.setImageResource(info.isFavorited() ? R.drawable.zan_icon
					: R.drawable.zan_icon_dis);
			countView.setText("" + info.getFavoriteCount());
			joinCountView.setText("" + info.getFavoriteCount());
			viewCountView.setText("" + info.getCommentCount());
			shareCountView.setText("" + info.getShareCount());

			if (info.isJoinable()) {
				joinButton.setVisibility(View.VISIBLE);
				// For on-site activities checkJoin picks the label. True offers joining, and false
				// shows the cancel label with the "on" background. Other joinable activities
				// always offer joining.
				if (info.isOnSite()) {
					if(presenter.checkJoin(info)){
						joinButton.setText(R.string.create_activite_join);
						joinButton.setBackgroundResource(R.drawable.activite_join);
					}else {
						joinButton.setText(R.string.create_activite_cancle);
						joinButton.setBackgroundResource(R.drawable.activite_join_on);
					}
				} else {
					joinButton.setText(R.string.create_activite_join);
					joinButton.setBackgroundResource(R.drawable.activite_join);
				}
			} else {
				joinButton.setVisibility(View.GONE);
			}
			break;
		case 1:
			// Shows the loading dialog while an action is submitted. The result cases below
			// dismiss it.
			loadingDialog.setMessage(2131427342);
			loadingDialog.show();
			break;
		case 3:
			// Load failure: the footer is collapsed the same way as on the last page, and the
			// button text is reset so a later load starts clean.
			Toast.makeText(this, "加载数据失败...", Toast.LENGTH_SHORT).show();
			footerView.setVisibility(View.GONE);
			footerView.setPadding(0, -footerView.getHeight(), 0, 0);
			loadMoreButton.setText(R.string.channel_more);
			break;
		case 102:
			// A new row is appended, and the comment count is read from the shared model rather
			// than from the result.
			listAdapter.addItem((ActiviteInfo) result);
			viewCountView.setText(""+activite.getCommentCount());
			loadingDialog.dismiss();
			break;
		case 103:
			loadingDialog.dismiss();
			break;
		case 104:
			// Like state and counts are re-read from the shared model, which must already hold the
			// updated values when this type arrives.
			favoriteIcon.setImageResource(activite.isFavorited() ? R.drawable.zan_icon
					: R.drawable.zan_icon_dis);
			collectIcon.setImageResource(activite.isFavorited() ? R.drawable.zan_icon
					: R.drawable.zan_icon_dis);
			joinCountView.setText("" + activite.getFavoriteCount());
			countView.setText("" + activite.getFavoriteCount());
			loadingDialog.dismiss();
			break;
		case 105:
			// The result replaces the shared model, so later reads such as getData(-3) see the new
			// state.
			activite = (ActiviteInfo) result;
			if (activite.isStarted()) {
				setRightButton(R.string.ending_act);
			} else {
				setRightButton(R.string.cancel_act);
			}
			loadingDialog.dismiss();
			break;
		case 106:
			loadingDialog.dismiss();
			viewCountView.setText(""+activite.getCommentCount());
			// Mirror of 102: the row is removed and the comment count redrawn from the model.
			listAdapter.removeItem((ActiviteInfo) result);
			break;
		case 107:
			loadingDialog.dismiss();
			peopleCountView.setText("已有" + activite.getJoinCount() + "人参加");
			SApplication.showToast(2131427856);
			break;
		case 117:
			// The presenter reports that login is needed.
			presenter.requestLogin(this);
			break;
		default:
			break;
		}
	}

	private void showShareDialog(ActiviteInfo activiteInfo) {
		AppUtils.showConfirmDialog(this, 2131427353, new ShareConfirmListener(this,activiteInfo));
	}

	/**
	 * Needs the model's image URLs. With none, a toast is shown and nothing opens. Otherwise the
	 * same URL list is copied into both the thumbnail and original extras, together with the
	 * tapped index and the on-screen location array.
	 */
	final void openImagePager(int position,String activiteId,int[]locations){
		List<String> imageUrls = activite.getImageUrls();
		if(imageUrls==null||imageUrls.isEmpty()){
			SApplication.showToast(R.string.queryimages_failed);
		}else {
			ArrayList<String> thumbnailUrls = new ArrayList<String>();
			ArrayList<String> originalUrls = new ArrayList<String>();
			Intent image = new Intent(this,ImagePagerActivity.class);
			thumbnailUrls.addAll(imageUrls);
			originalUrls.addAll(imageUrls);
			image.putExtra("image_index", position);
			image.putExtra("location", locations);
			image.putExtra("image_urls",thumbnailUrls);
			image.putExtra("extra_thumbnailpaths", originalUrls);
			image.putExtra("extra_thumbnailpaths_local", AppConstants.useLocalPaths);
			image.putExtra("extra_paths_local", AppConstants.useLocalPaths);
			startActivity(image);
		}
	}
	
	/**
	 * Plays a fade on the content area, and the end listener runs once the animation finishes.
	 */
	private void animateContent() {
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.alpha_content_main);
		animation.setAnimationListener(new AnimationEndListener(this));
		contentLayout.startAnimation(animation);
	}

	/**
	 * Ignored if called again within 1000 ms. The share link is built from the first image path,
	 * so an activity without images shows a toast and shares nothing.
	 */
	private void shareActivite(){
		if (!AppUtils.isFastClick(1000)) {
			String url = null;
			List<String> urls = activite.getImagePaths();
			if (urls != null && !urls.isEmpty()) {
				url = "http://image.host.example" + urls.get(0);
			}
			if (AppUtils.isEmpty(url)) {
				SApplication.showToast(R.string.text_image_path);
				return;
			}
			shareHelper.share(url, activite.getName(), getString(2131427457), url,false);
		}
	}
	
	@Override
	protected BasePresenter getPresenter() {
		return presenter;
	}

	@Override
	public void onClick(View v) {
		// Clicks less than 400 ms apart are dropped before any routing.
		if (!AppUtils.isFastClick(400)) {
			// When logged out, back still finishes the screen and every other id triggers login.
			if (!account.isLogin()) {
				switch (v.getId()) {
				case R.id.back:
					finish();
					break;
				default:
					presenter.requestLogin(this);
				}
			} else {
				switch (v.getId()) {
				case R.id.activity_join:// 参与活动
					// Order of checks: for on-site activities checkJoin comes first, then the
					// cancelled flag. Other activities check only the cancelled flag before
					// joining.
					if (activite.isOnSite()) {
						if(presenter.checkJoin(activite)){
							if(!activite.isCancelled()){
								presenter.join();
							}else {
								SApplication.showToast(R.string.activite_is_cancled);
							}
						}else {
							SApplication.showToast(R.string.activite_is_joined);
						}
					} else {
						if(!activite.isCancelled()){
							presenter.join();
						}else {
							SApplication.showToast(R.string.activite_is_cancled);
						}
					}
					break;
				case R.id.activityrecommed_favorite: {//点赞
					// An activity that is already liked only shows a toast and returns. Because of
					// this, favorite is reached only when not yet liked, always with false.
					if(activite.isFavorited()){
						SApplication.showToast(R.string.activite_cancled);
						return;
					}
					presenter.favorite(activite.isFavorited());
					break;
				}
				case R.id.activityrecommed_collect: {//收藏
					// Same guard as the like button, and it sends the same favorite call.
					if(activite.isFavorited()){
						SApplication.showToast(R.string.activite_cancled);
						return;
					}
					presenter.favorite(activite.isFavorited());
					break;
				}
				case R.id.back:
					finish();
					break;
				case R.id.ll_bg_share:
					shareActivite();
					break;
				case R.id.activity_join_size://参与人列表
					Intent list = new Intent(this,ActiviteResultActivity.class);
					// The participant list screen is keyed by the model's id, not by the intent's
					// "activite_id" extra.
					list.putExtra("activite_id", activite.getId());
					startActivity(list);
					break;
				case 2131230750:
					animateContent();
					break;
				case R.id.txt_title_bar_right:
					presenter.changeActiviteState(activite.isStarted());
					break;
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the rows on return, since data they show may have changed while another screen
		// was in front.
		listAdapter.notifyDataSetChanged();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// If the input view consumes the back key, super is skipped and false is returned, so the
		// screen stays open. Other keys, and a back press the input view does not handle, go to
		// super.
		return keyCode == KeyEvent.KEYCODE_BACK && inputView.handleBackKey() ? false : super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops further refresh runs once the screen is destroyed.
		refreshTimer.cancel();
	}

}
