/*
 * Shows a paged list of a channel's activities, fetched with PindaoApi.getActivityList and
 * accumulated in activiteList. Pull-down refresh restarts at page 1 and pull-up appends the next
 * page. Presenter and adapter callbacks arrive through onResult as integer codes, which open
 * detail, game or web pages, toggle praise or top, delete rows, and switch the loading and empty
 * views. selectedItem is set before detail and delete actions so that later results and
 * onActivityResult can update that row. A receiver registered in initListener and unregistered in
 * onDestroy reloads the first page when a refresh broadcast arrives.
 */
package com.privivia.channel.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ActivityPresenter2;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.adapter.ActiviteListAdapter;
import com.privivia.channel.adapter.AnimatedBaseAdapter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.ActiviteBean;
import com.privivia.channel.bean.ActiviteBean_New;
import com.privivia.channel.bean.ActiviteListBean;
import com.privivia.channel.bean.ChannelDetailBean;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.ui.channel.ActivityDetailActivity;
import com.privivia.channel.ui.channel.ChannelDetailActivity;
import com.privivia.channel.ui.webview.GameWebViewActivity;
import com.privivia.channel.ui.webview.WebviewActivity;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.view.PopupManager;
import com.privivia.channel.view.SignInView;
import com.privivia.channel.view.WidgetListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class MyActiviteFragment_New extends BaseHomeFragment implements
		View.OnClickListener {

	private ActivityPresenter2 presenter;
	private ActiviteListAdapter adapter;

	/**
	 * Holds the ActiviteBean form of the last item; it is set by result codes 105 and -7.
	 */
	private ActiviteBean selectedBean;
	/**
	 * The row last acted on. onActivityResult and codes 101 and 106 use its getPosition() to find
	 * the adapter row to update or remove.
	 */
	private ActiviteListBean selectedItem;
	/**
	 * Filled by result code 168 after queryRole, which only runs for list type 0, so other list
	 * types keep 0. The value is passed on to the detail screen and the popup.
	 */
	private int userRole = 0;
	private View progressBar;
	private View emptyView;
	private WidgetListView listView;

	public static int sCounter = 0;
	private WaveSwipeRefreshLayout swipeRefresh;
	/**
	 * pageNum is the next page to request. It advances only after a successful load and returns to
	 * 1 whenever activiteList is cleared.
	 */
	private int pageNum = 1, pageSize = 10;
	/**
	 * The last page response; its total decides when loadActivities stops requesting more pages.
	 */
	private ActiviteBean_New pageBean;
	private List<ActiviteListBean> activiteList = new ArrayList<ActiviteListBean>();
	/**
	 * Selects which list the server returns, and type 0 also builds the sign-in header. It is
	 * saved across recreation under "my_activite_list_type".
	 */
	private int listType = 0;
	private int deleteIndex;
	/**
	 * Set only by the two-argument constructor, so it is null after the system recreates the
	 * fragment; initData then falls back to getActivity().
	 */
	private Context context;

	private View signInLayout;


	private SignInView signInView;
	private View signInTitle;
	private ImageView signInIcon;

	private TextView signInDay;

	/**
	 * 下拉刷新开始的时间
	 */
	private long lastRefreshTime = 0;

	/**
	 * Used when the system recreates the fragment; listType then comes back from the saved state
	 * in onCreate.
	 */
	public MyActiviteFragment_New() {

	}

	public MyActiviteFragment_New(Context context, int listType) {
		this.context = context;
		this.listType = listType;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The existing listType is the default, so a bundle without the key keeps the
		// constructor's value.
		if (savedInstanceState != null)
			listType = savedInstanceState.getInt("my_activite_list_type", listType);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("my_activite_list_type", listType);
	}

	@Override
	protected ChannelPresenter getController() {
		return presenter;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.myactivities_fragment;
	}

	@Override
	protected void onBeforeInit() {
		// When no channel id is set, it is taken from the hosting activity's "channel_id" extra.
		if (AppUtils.isEmptyString(channelId))
			channelId = getActivity().getIntent().getStringExtra("channel_id");
	}

	@Override
	protected void initData() {
		prepareLoading(true);
		listView = (WidgetListView) findView(R.id.EL_ActivitiesList);
		listView.setShowTime(false);
		progressBar = (View) findView(R.id.ll_progressbar);
		emptyView = (View) findView(R.id.tv_no);
		adapter = new ActiviteListAdapter(context != null ? context : getActivity());
		adapter.setShowMore(savedBundle.getBoolean("isTourist", false));
		adapter.setActionListener(this);
		listView.setAdapter(adapter);
		presenter = new ActivityPresenter2(this);
		// The sign-in header views exist only for list type 0, and initListener uses signInIcon
		// under the same condition.
		if (listType == 0) {
			signInLayout = LayoutInflater.from(getActivity()).inflate(
					R.layout.view_signup, null);
			signInTitle = signInLayout.findViewById(R.id.sign_in_title);
			signInIcon = (ImageView) signInLayout.findViewById(R.id.iv_sign);

			signInView = (SignInView) signInLayout
					.findViewById(R.id.sign_in_view);
			signInDay = (TextView) signInLayout.findViewById(R.id.sign_in_day);
			presenter.queryRole();
		}
		swipeRefresh = (WaveSwipeRefreshLayout) findView(R.id.main_swipe);
		styleRefreshLayout(swipeRefresh);
		loadActivities();
	}

	@Override
	protected void initListener() {
		IntentFilter filter = new IntentFilter(
				"com.privivia.channel.constant.ACTION_ACTIVITE_REFRESH");
		filter.addAction("com.privivia.channel.constant.ACTION_DYNAMIC_NOTIFY");
		filter.addAction("com.privivia.channel.constant.ACTION_ACTIVITY_SUCCESS");
		filter.addAction("com.privivia.channel.constant.ACTION_CIRCLE_RESULT");
		filter.addAction("com.privivia.channel.constant.ACTION_VOTE_REFRESH");
		filter.addAction("com.privivia.channel.constant.ACTION_ACTIVITY_COUNT_CHNAGE");
		filter.addAction("com.privivia.channel.constant.ACTION_ACTIVITY_TOP");
		filter.addAction("com.privivia.channel.constant.ACTION_ACTIVITE_UPLOADING");
		// Paired with unregisterReceiver in onDestroy. The filter admits several actions, but
		// onReceive only acts on the refresh one.
		getActivity().registerReceiver(refreshReceiver, filter);
		 swipeRefresh.setOnRefreshListener(new WaveSwipeRefreshLayout.OnRefreshListener() {

		 @Override
		 public void onRefresh() {
				// Marks the start of the pull-down so that result code -9 can keep the animation
				// on screen for at least one second.
				lastRefreshTime = System.currentTimeMillis();
				listView.setFootVisiable(View.GONE);
				pageNum = 1;
				activiteList.clear();
				// activiteList must be cleared first because a successful load appends to it.
				loadActivities();
		 }
		 });

		listView.setMyPullUpListViewCallBack(new WidgetListView.PullUpCallback() {
			@Override
			public void onPullUp() {
				// Shows the loading footer, then asks for the next page; if every item is already
				// loaded, loadActivities only hides the footer again.
				listView.setFootText(SApplication.getInstance().getString(
						R.string.tv_loading), false);
				listView.setFootVisiable(View.VISIBLE);
				loadActivities();
			}
		});
		if(listType == 0){
			signInIcon.setOnClickListener(this);
		}
	}

	private void loadActivities() {
		// Stops paging once the accumulated count equals the server total. With total 23 and
		// pageSize 10, pages 1 to 3 bring the list to 23, so the next pull-up sends no request.
		// Before the first response pageBean is null, so a request is always made.
		if (pageBean != null && activiteList.size() == pageBean.getTotal()) {
			listView.setFootVisiable(View.GONE);
		} else
			PindaoApi.getActivityList(listType, channelId, pageNum, pageSize,
					new HttpCallbacks.ResponseListener() {

						@Override
						public void onSuccess(Object data) {
							pageBean = (ActiviteBean_New) data;
							activiteList.addAll(pageBean.getActiviteList());
							progressBar.setVisibility(View.GONE);
							setMetaballVisible(View.GONE);
							adapter.setActivities(activiteList);
							updateEmptyState();
							// A page that fails is not counted, so the next pull-up asks for the
							// same page again.
							pageNum++;
							finishRefresh();
						}

						@Override
						public void onFailure(Object data) {
							// A failure only stops the refresh indicator and footer; the list and
							// pageNum stay unchanged.
							finishRefresh();
						}
					});
	}

	private void finishRefresh() {
		 if(swipeRefresh.a()) swipeRefresh.setRefreshing(false);
		listView.setFootVisiable(View.GONE);
	}

	/**
	 * Shows the empty view in place of the refresh layout when no items have been loaded.
	 */
	private void updateEmptyState() {
		if (activiteList.size() == 0) {
			 swipeRefresh.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			 swipeRefresh.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adapter != null)
		if (selectedBean != null) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(refreshReceiver);
	}

	@Override
	protected AnimatedBaseAdapter getHeaderAdapter() {
		return adapter;
	}

	/**
	 * Same reset as a pull-down, without recording a refresh time.
	 */
	private void reloadFirstPage() {
		pageNum = 1;
		activiteList.clear();
		loadActivities();
	}

	BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// 刷新指令
			if ("com.privivia.channel.constant.ACTION_ACTIVITE_REFRESH".equals(action)) {
				reloadFirstPage();
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.re_game:
			Toast.makeText(getActivity(), "aaa", Toast.LENGTH_SHORT).show();
			break;

		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled. Request code 3 matches the startActivityForResult call in
		// openDetail.
		if (resultCode == Activity.RESULT_OK)
			switch (requestCode) {
			case 3:
				// Reads the bean that openDetail stored in SApplication before starting the detail
				// screen.
				ActiviteBean bean = SApplication.getInstance().getActivite();
				if (bean != null) {
					boolean isTop = data.getBooleanExtra(
							"com.privivia.channel.constant.ACTION_ACTIVITY_TOP", false);
					// A top change can reorder the list, so it is reloaded from page 1. Otherwise
					// the counts are copied into selectedItem and only its row is redrawn.
					if (isTop)
						reloadFirstPage();
					else {
						selectedItem.setPraiseNum(bean.getPraiseNum());
						selectedItem.setCommentNum(bean.getCommentNum());
						selectedItem.setReadNum(bean.getReadNum());
						adapter.setActivity(selectedItem.getPosition(), selectedItem);
					}
				}
				break;
			}
	}

	@Override
	public Object getParam(int key) {
		Object obj = null;
		switch (key) {
		case -6:
			obj = selectedItem;
			break;
		case -10:
			obj = userRole;
			break;
		case -2:
			obj = channelId;
			break;
			
		case -11:
			obj = savedBundle.getInt("list_type", 0);
			break;

		}
		return obj;
	}

	@Override
	public void onResult(Object obj, int code) {
		// Result codes 139 and 141 both open the detail screen for the tapped item.
		switch (code) {
		case 139:
			selectedItem = (ActiviteListBean) obj;
			openDetail(selectedItem);
			break;
		case 141:
			selectedItem = (ActiviteListBean) obj;
			openDetail(selectedItem);
			break;
		case -13:
			ActiviteListBean item1 = (ActiviteListBean) obj;
			checkGameStatus(item1);  
			break;
		case -17:
			openWebView((ActiviteListBean) obj);
			break;
		case -15:
			if (emptyView.getVisibility() == View.VISIBLE)
				emptyView.setVisibility(View.GONE);
			break;
			
		case 140:
			selectedItem = (ActiviteListBean) obj;
			// Passes the item's current praise flag, so the presenter decides the toggle
			// direction.
			presenter.togglePraise(selectedItem.isPraise());
			break;

		case -1:
			progressBar.setVisibility(View.GONE);
			setMetaballVisible(View.GONE);
			List<ActiviteBean> list = (List<ActiviteBean>) obj;
			// The empty state is judged from activiteList, not from the list passed in.
			updateEmptyState();
			break;
		case 168:
			// Throws NumberFormatException if the role text is not numeric.
			userRole = Integer.parseInt(obj.toString());
			break;
		case 106:
			selectedItem = (ActiviteListBean) obj;
			adapter.removeActivity(selectedItem.getPosition());
			hideLoading();
			break;
		case 107:
			hideLoading();
			progressBar.setVisibility(View.GONE);
			setMetaballVisible(View.GONE);
			listView.setFootVisiable(View.GONE);
			updateEmptyState();
			break;
		case 101:
			hideLoading();
			selectedItem = ((ActiviteListBean) obj);
			adapter.setActivity(selectedItem.getPosition(), selectedItem);
			break;
		case 103:
			hideLoading();
			break;
		case 102:
			if (swipeRefresh != null)
				swipeRefresh.setRefreshing(false);
			break;
		case -9:
			// Keeps the refresh animation visible for at least 1000 ms. If the response comes 300
			// ms after the pull-down, the thread sleeps 700 ms and then posts to the UI thread to
			// stop the spinner and run code -1. Resetting lastRefreshTime to 0 makes later -9
			// results without a pull-down go straight to -1.
			long delayMillis = System.currentTimeMillis() - lastRefreshTime;
			if (lastRefreshTime > 0) {
				lastRefreshTime = 0;
				// 刷新动画至少显示1秒
				new Thread(new Runnable() {

					@Override
					public void run() {
						if (delayMillis < 1000)
							try {
								Thread.sleep(1000 - delayMillis);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (swipeRefresh != null)
									swipeRefresh.setRefreshing(false);
								onResult(obj, -1);
							}
						});
					}
				}).start();
			} else
				onResult(obj, -1);
			break;
		case 1:
			showLoading();
			break;
		case 3:
			hideLoading();
			break;
		case 105:
			selectedBean = (ActiviteBean) obj;
			hideLoading();
			adapter.notifyDataSetChanged();
			break;
		case -7:
			selectedBean = (ActiviteBean) obj;
			selectedBean.setClickDate(new Date());
			presenter.toggleTop(selectedBean.isTop());
			break;
		case 112:
			// Element 0 of the array is the item; the whole array is handed to the popup, which is
			// anchored on swipeRefresh.
			selectedItem = ((ActiviteListBean) ((Object[]) obj)[0]);
			((Integer) getParam(-11)).intValue();
			new PopupManager(getActivity()).showCirclePopup(swipeRefresh,
					(Object[]) obj, this, userRole, getActivity().getIntent()
							.getBooleanExtra("isTourist", false),
					selectedItem.getActivityType(), "点赞");
			break;
		case 142:
			// Array layout: item at 0, index at 1, view at 2.
			Object[] arr = (Object[]) obj;
			confirmDelete((View) arr[2], (ActiviteListBean) arr[0],
					((Integer) arr[1]).intValue());
			break;
		case 119:

			List<?> listBeans = (List<?>) obj;

			// Only a non-empty list switches to the content view; the footer is hidden in both
			// cases.
			if (listBeans != null && !listBeans.isEmpty()) {
				progressBar.setVisibility(View.GONE);
				setMetaballVisible(View.GONE);
				emptyView.setVisibility(View.GONE);
				 swipeRefresh.setVisibility(View.VISIBLE);
			}

			listView.setFootVisiable(View.GONE);
			break;
		case 121:

			final ActiviteBean activite = (ActiviteBean) obj;
			// Marks the item with state 1 and redraws it. A background thread then checks the
			// local database: with no stored record the presenter refreshes; otherwise thumbnails
			// are uploaded unless the presenter already knows the message id.
			activite.setState(1);
			adapter.notifyDataSetChanged();
			new Thread(new Runnable() {

				@Override
				public void run() {
					ActiviteBean dbActiviteBean = ChannelDatabase.getInstance()
							.queryActivity(activite.getMessageId());
					if (dbActiviteBean == null) {
						presenter.refresh();
					} else {
						if (!presenter
								.checkMsgIdExists(activite.getMessageId()))
							presenter.uploadThumbnails(
									ChannelDatabase.getInstance()
											.queryDynamic(3,
													activite.getMessageId()),
									dbActiviteBean);
					}

				}
			}).start();
			break;
		}
	}

	/**
	 * 检查游戏状态
	 * 
	 * @param item
	 */
	private void checkGameStatus(final ActiviteListBean item) {
		// optInt yields 0 when "gameStatus" is missing. Failures and parse errors leave the screen
		// unchanged.
		PindaoApi.queryGameStatus(item.getGameId(), new HttpCallbacks.ResponseListener() {
			
			@Override
			public void onSuccess(Object data) {
				try {
					int awardFlag = new JSONObject((String)data).optInt("gameStatus");
					handleGameStatus(awardFlag, item);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Object data) {

			}
		});
	}
	
	private void handleGameStatus(int awardFlag, final ActiviteListBean item){
		// Status 2 offers a page listing the game's awards, with the account access token
		// URL-encoded into the query string.
		if(awardFlag==2) // 游戏已结束
			AppUtils.showDialogWithMessages(
					getActivity(),
					R.string.dialog_game_end,
					"前往查看", "取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							String url = "https://api.example/pd/pindao/page/award_list/award_list.html"
									+ "?gameId="
									+ item.getGameId()
									+ "&CHANNEL_TOKEN="
									+ URLEncoder.encode(SApplication
											.getInstance().getAccount()
											.getAccessToken());
							Intent intent = new Intent(getActivity(),
									WebviewActivity.class);
							intent.putExtra("url", url);
							intent.putExtra("name", "中奖纪录");
							startActivity(intent);
						}
					}, new int[0]);
		else {
			// When a location is required, the host must be a ChannelDetailActivity with the
			// channel's latitude and longitude set. If either is empty, nothing happens.
			if (item.getIsSite()==0) { // 不限制地点
				openGameWebView(item);
			} else { // 判断距离
				ChannelDetailBean channel = ((ChannelDetailActivity) getActivity())
						.getChannelDetail();
				if (channel != null
						&& !AppUtils.isEmptyString(channel
								.getLocaltionLat())
						&& !AppUtils.isEmptyString(channel
								.getLocationLon())) {
					if (AppUtils.isNearby(
							Double.parseDouble(channel
									.getLocaltionLat()),
							Double.parseDouble(channel
									.getLocationLon()),
							((ChannelDetailActivity) getActivity()).validDistance))
						openGameWebView(item);
					else
						SApplication
								.showToastText("请到现场参与游戏");
				}
			}
		}
	}

	private void confirmDelete(final View placeholderView,
			final ActiviteListBean item, int index) {
		// The dialog text defaults to the activity message; activity type 2 uses the vote text and
		// type 3 the game text.
		int messageId = R.string.dialog_msg_delete_activite;
		deleteIndex = index;
		switch (item.getActivityType()) {
		case 2:
			messageId = R.string.dialog_msg_delete_vote;
			break;
		case 3:
			messageId = R.string.dialog_msg_delete_game;
			break;
		}
		AppUtils.showConfirmDialog(getActivity(), messageId, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				// Only button value 1 deletes. State 0 items are deleted through the presenter;
				// items in any other state are removed locally by calling result code 106
				// directly.
				case 1:
					selectedItem = item;
					MyActiviteFragment_New.this.placeholderView = placeholderView;
					if(selectedItem.getState() == 0){
						presenter.deleteActivity();
					} else {
						onResult(selectedItem, 106);
					}
					break;
				}
			}
		}, new int[0]);
	}

	private void openDetail(final ActiviteListBean item) {
		selectedItem = item;
		Intent i = new Intent(getActivity(), ActivityDetailActivity.class);

		i.putExtra("isTourist", getActivity().getIntent().getBooleanExtra("isTourist", false));
		i.putExtra("activite_id", item.getActivityId());
		i.putExtra("channel_id", channelId);
		i.putExtra("name", getActivity().getIntent().getStringExtra("name"));
		i.putExtra("user_role", userRole);
		i.putExtra("ACTIVITE_LIST_BEAN", selectedItem);
		i.putExtra("validDistance", selectedItem.getValidDistance());

		// Stores a copy as ActiviteBean so that onActivityResult can read back the counts after
		// request code 3 returns.
		SApplication.getInstance().setActivite(toActiviteBean(item));
		startActivityForResult(i, 3);
		getActivity().overridePendingTransition(R.anim.push_bottom_in_400,
				R.anim.scale_center_out_400);

	}

	private ActiviteBean toActiviteBean(ActiviteListBean item) {
		ActiviteBean bean = new ActiviteBean();
		bean.setId(item.getActivityId());
		bean.setTitle(item.getActivityName());
		// Flag value 1 maps to true and any other value to false; the same holds for topFlag.
		bean.setAdavance(item.getApplyFlag() == 1);
		bean.setTop(item.getTopFlag() == 1);
		bean.setPraiseNum(item.getPraiseNum());
		bean.setCommentNum(item.getCommentNum());
		bean.setReadNum(item.getReadNum());
		bean.setApplyNum(item.getJoinNum());
		bean.setCreatorId(item.getCreatorId());
		bean.setCreateTime(item.getCreateTime());
		bean.setPraise(item.isPraise());
		bean.setUrl(item.getUrl());
		bean.setChannelId(item.getChannelID());
		bean.setState(item.getState());
		return bean;
	}

	private void openGameWebView(ActiviteListBean item) {
		Intent intent = new Intent(getActivity(), GameWebViewActivity.class);
		intent.putExtra("type", "game");
		intent.putExtra("channel_id", channelId);
		intent.putExtra("url", item.getUrl());
		intent.putExtra("ACTIVITE_game_id", item.getGameId());
		intent.putExtra("name", getActivity().getIntent().getStringExtra("name"));
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.push_left_in,
				R.anim.scale_center_out_400);
	}

	private void openWebView(ActiviteListBean item) {
		Intent intent = new Intent(getActivity(), WebviewActivity.class);
		// The token is appended with "&", so the item URL is expected to carry a query string
		// already.
		intent.putExtra(
				"url",
				item.getUrl()
						+ "&CHANNEL_TOKEN="
						+ URLEncoder.encode(SApplication.getInstance()
								.getAccount().getAccessToken()));
		intent.putExtra("name", item.getActivityName());
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.push_left_in,
				R.anim.scale_center_out_400);
	}

}
