/*
 * Shows a paged feed of circle posts in a pull-to-refresh list and, when viewType is 2, a
 * horizontal header of channels that can be shielded. initData runs initViews, initListener and
 * initData4 in that order. loadList fetches one page, appends it to the adapter and advances page,
 * and finishRefresh then updates the empty text and the refresh spinner. User actions come back
 * from the adapter and the presenter through onResult, which stores the target post and reply data
 * in fields; the presenter reads those fields back through getParam. A receiver registered on the
 * host activity inserts new posts, refreshes the message tip and handles withdraw events until
 * onDestroy. Channel taps look up the channel type and open one of several detail screens.
 */
package com.privivia.channel.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.DynamicCirclePresenter;
import com.privivia.channel.adapter.DynamicCircleAdapter2;
import com.privivia.channel.adapter.LifeCircleHeaderAdapter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.ChannelDetailBean;
import com.privivia.channel.bean.DynamicCircleBean;
import com.privivia.channel.bean.DynamicCircleListBean;
import com.privivia.channel.bean.LifeCircleFragmentHeaderBean;
import com.privivia.channel.bean.MyMessageNotifyBean;
import com.privivia.channel.bean.ShareBean;
import com.privivia.channel.bean.TP_ChannelBean;
import com.privivia.channel.bean.XC_SmallTownStoryBean;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.openfire.ChatMessageSender;
import com.privivia.channel.ui.channel.ChannelDetailActivity;
import com.privivia.channel.ui.channel.NotifityMessageTipActivity;
import com.privivia.channel.ui.samechannel.TP_ChannelDetailActivity;
import com.privivia.channel.ui.smalltownstory.XC_ChannelDetailActivity;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.utils.SystemUtils;
import com.privivia.channel.utils.ToastUtils;
import com.privivia.channel.utils.samechannel.SameChannelJoiner;
import com.privivia.channel.utils.share.SharePopupManager;
import com.privivia.channel.view.ChatSimpleInputView;
import com.privivia.channel.view.HorizontalListView;
import com.privivia.channel.view.NineGridImageView;
import com.privivia.channel.view.PopupManager;
import com.privivia.channel.view.WidgetListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout;

/**
 * 
 * 生活圈
 *
 */
public class LifeCircleFragment extends BaseHomeFragment implements View.OnClickListener, AdapterView.OnItemClickListener{
	/**
	 * Set per instance in newInstance. It decides header and list behaviour for this fragment.
	 */
	private int viewType;
	/**
	 * Post targeted by the latest user action. Most onResult branches set it, and
	 * prepareCommentInput, shareDynamic, the -5 delete branch and getParam(-9) read it.
	 */
	private DynamicCircleBean currentBean;
	private DynamicCirclePresenter presenter;
	/**
	 * Set with replyCommentId by onResult -10 and reset to "" by -2, so getParam(-11) and
	 * getParam(-8) never return the previous reply target after a plain comment starts.
	 */
	private String replyName;
	private String replyCommentId;
	/**
	 * Created empty in initViews and given to the header adapter only when viewType is 2.
	 */
	private List<LifeCircleFragmentHeaderBean> headerBeans;
	private RelativeLayout newMessageLayout;
	private WaveSwipeRefreshLayout swipeRefreshLayout;
	private DynamicCircleAdapter2 listAdapter;
	/**
	 * Holds the most recently fetched page, and loadMore checks its isLastPage flag before
	 * requesting.
	 */
	private DynamicCircleListBean listBean;
	private WidgetListView listView;
	private ChatSimpleInputView inputView;
	private TextView emptyText;
	private View progressBar;
	private LinearLayout rootContainer;
	/**
	 * 1-based number of the next page to request. It rises only after a successful load and is
	 * reset to 1 by reloadList, so it is 2 after the first page arrives.
	 */
	private int page = 1;
	private int pageSize = 10;
	/**
	 * Allows only one praise request at a time. It is false from the request until either callback
	 * runs.
	 */
	private boolean canPraise = true;
	/**
	 * Notify messages shown in the header tip and passed to NotifityMessageTipActivity when the
	 * tip is tapped.
	 */
	private List<MyMessageNotifyBean> messageList;
	/**
	 * Channel last passed to loadSameChannelDetail, and null before that. The withdraw broadcast
	 * hands it to SameChannelJoiner.
	 */
	private String sameChannelId;
	/**
	 * Start time of the last pull-to-refresh. finishRefresh uses it to keep the spinner visible
	 * for at least 1000 ms.
	 */
	private long lastRefreshTime = 0;
	/**
	 * Per instance like viewType. It is set in newInstance and read in initViews, where it is
	 * handed to this fragment's adapter.
	 */
	private NineGridImageView.OnImageClickListener itemClickListener;

	private View headerView;
	private LifeCircleHeaderAdapter headerAdapter;
	private HorizontalListView headerListView;
	private LinearLayout headerContainer;
	/**
	 * The "channel_id" extra of the host activity's intent. It is sent with every list request.
	 */
	private String channelId3;
	private TextView messageCountText;
	private ImageView messageUserIcon;

	/**
	 * Stores the listener and the viewType directly on the new instance. The Context argument is
	 * not read.
	 */
	public static LifeCircleFragment newInstance(Context c, NineGridImageView.OnImageClickListener listener, int viewType){
		LifeCircleFragment fragment = new LifeCircleFragment();
		fragment.itemClickListener = listener;
		fragment.viewType = viewType;
		return fragment;
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.view_life_circle;
	}
	
	/**
	 * initViews must run first, because initListener and initData4 use the views, the adapter and
	 * the presenter it creates.
	 */
	@Override
	protected void initData() {
		initViews();
		initListener();
		initData4();
	}

	private void initViews(){
		presenter = new DynamicCirclePresenter(getActivity(), this);
		listView = (WidgetListView)findView(R.id.lv_circle);
		inputView = (ChatSimpleInputView)findView(R.id.ll_dynamic_state_input);
		// Input is capped at 100 characters both by the EditText filter and by the view's own
		// maximum.
		inputView.getContentEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
		inputView.setMaxLength(100);
		inputView.setListener(this);
		emptyText = (TextView) findView(R.id.tv_no);
		progressBar = (View) findView(R.id.ll_progressbar);
		swipeRefreshLayout = (WaveSwipeRefreshLayout) findView(R.id.main_swipe);
		rootContainer = (LinearLayout) findView(R.id.r_container);
		
		// Header is inflated and its children are looked up for every viewType, because
		// refreshMessageTip writes to messageUserIcon, messageCountText and newMessageLayout even
		// when the header is never attached.
		headerView = View.inflate(getContext(), R.layout.view_life_circle_header, null);
		headerListView = (HorizontalListView) headerView.findViewById(R.id.lige_circle_header_lv);
		headerContainer = (LinearLayout) headerView.findViewById(R.id.lige_circle_header_ll);
		newMessageLayout = (RelativeLayout) headerView.findViewById(R.id.new_message);
		newMessageLayout.setOnClickListener(this);
		messageUserIcon = (ImageView) headerView.findViewById(R.id.message_user_icon);
		messageCountText = (TextView) headerView.findViewById(R.id.message_count);
		
		styleRefreshLayout(swipeRefreshLayout);
		listAdapter = new DynamicCircleAdapter2(getActivity());
		// The adapter reports actions back to this fragment, which handles them in onResult.
		listAdapter.setListeners(this, itemClickListener);
		listAdapter.setActionHandler(presenter);

		headerBeans = new ArrayList<>();
		// Header is added before setAdapter, which older ListView versions require.
		if (viewType == 2) {
			headerAdapter = new LifeCircleHeaderAdapter(getContext(), this, headerBeans);
			headerListView.setAdapter(headerAdapter);
			listView.addHeaderView(headerView);
		}
		listView.setAdapter(listAdapter);
	}
	
	private void initData4() {
		// channelId3 is read here before loadMore, because loadList sends it with the request.
		prepareLoading(true);
		channelId3 = getActivity().getIntent().getStringExtra("channel_id");
		// A fresh bean gives loadMore a value to check. Whether the first page is fetched depends
		// on its isLastPage value.
		listBean = new DynamicCircleListBean();
		loadMore();
		if (viewType == 2) {
			loadHeaderData();
		}
		refreshMessageTip();
	}

	/**
	 * 刷新生活圈提示消息(头像和提示数，没有就隐藏)
	 */
	private void refreshMessageTip() {
		// The icon comes from the first message and the count from the list size, so 3 stored
		// messages produce the formatted string with 3. An empty list hides the tip.
		messageList = ChannelDatabase.getInstance().queryMyNotifyMessages(0);
		if (messageList.size() > 0) {
			ImageLoader.loadImage(getActivity(), messageList.get(0).getFromUserIcon(), 100, 100, messageUserIcon, 4);
			messageCountText.setText(getActivity().getResources().getString(R.string.tv_new_message_count, messageList.size()));
			newMessageLayout.setVisibility(View.VISIBLE);
		} else {
			newMessageLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 加载顶部头像数据
	 */
	private void loadHeaderData() {
		// An empty result or a failure hides the header row, and a non-empty result replaces the
		// adapter's items. The result is cast to ArrayList.
		PindaoApi.queryNotShieldChannels(new HttpCallbacks.ResponseListener() {
			@Override
			public void onSuccess(Object result) {
				List list = (ArrayList) result;
				if(list.size() == 0){
					headerContainer.setVisibility(View.GONE);
				}else{
					headerContainer.setVisibility(View.VISIBLE);
					headerAdapter.setItems(list);
				}
			}

			@Override
			public void onFailure(Object result) {
				headerContainer.setVisibility(View.GONE);
			}
		});
	}

	@Override
	protected void initListener() {
		// These are the three actions handled by the receiver field below.
		final IntentFilter filter = new IntentFilter("action_dynamic_or_lifecircle");
		filter.addAction("com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY"); // 接收提示更新数据
		filter.addAction("tp_with_draw_my_same_channel"); // 接收更新和自己相关同频组撤回消息
		// Registered with the activity, not the fragment, so it must be unregistered in onDestroy.
		// Otherwise the activity keeps the receiver and this fragment alive.
		// Not exported: from Android 13 by its flag, before by the app's signature permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(receiver, filter, getActivity().getPackageName() + ".permission.INTERNAL_BROADCAST", null);
		}
		listView.setOnItemClickListener(this);
		// Any touch on the list closes the comment input. Returning false leaves scrolling and
		// clicks to the list.
		listView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				hideInput();
				return false;
			}
		});
		swipeRefreshLayout.setOnRefreshListener(new WaveSwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The load-more footer is hidden and the start time is recorded before reloading,
				// so finishRefresh can measure how long the refresh took.
				listView.setFootVisiable(View.GONE);
				lastRefreshTime = System.currentTimeMillis();
				reloadList();
			}
		});
		listView.setMyPullUpListViewCallBack(new WidgetListView.PullUpCallback() {
			@Override
			public void onPullUp() {
				// Loads only when the last visible position is exactly two past the adapter count.
				// For example, with 10 circles it loads when position 12 is visible. loadMore does
				// nothing once the last page has arrived.
				if ((listView.getLastVisiblePosition() - 2) == listAdapter.getCount()) {
					listView.setFootText(getString(R.string.tv_loading), false);
					loadMore();
				}
			}
		});
	}

	/**
	 * Saves the typed text as a draft under the tag, which prepareCommentInput sets to the post's
	 * dynamic id, then empties the tag, hides the input and its footer, and closes the keyboard.
	 */
	private void hideInput() {
		putCache(inputView.getContentEditText().getTag().toString(), (String) getParam(-7));
		inputView.clearInput();
		inputView.getContentEditText().setTag("");
		inputView.setVisibility(View.GONE);
		inputView.hideFooter();
		SystemUtils.hideKeyboard(listView.getContext(), listView);
	}

	private void reloadList() {
		// page, the stored list, the last-page flag and the adapter are all reset before loadList,
		// so the reload starts at page 1 with loadMore enabled again.
		page = 1;
		if (this.listBean.getList() != null) {
			this.listBean.getList().clear();
		}
		this.listBean.setLastPage(false);
		this.listAdapter.clearCircles();
		this.loadList();
		if (viewType == 2) {
			loadHeaderData();
		}
	}

	private void loadMore() {
		if (!this.listBean.isLastPage()) {
			this.loadList();
		}
	}

	/**
	 * 网络请求
	 */
	private void loadList() {
		showLoading();
		PindaoApi.getDynamicList(page, pageSize, channelId3, viewType, new HttpCallbacks.ResponseListener() {
			@Override
			public void onSuccess(Object result) {
				hideLoading();
				progressBar.setVisibility(View.GONE);
				// Replaces listBean with the newest page. Afterwards isLastPage reflects only that
				// page, not all circles loaded so far.
				listBean = (DynamicCircleListBean) result;
				listAdapter.addCircles(listBean.getList());
				page++;
				finishRefresh();
			}

			@Override
			public void onFailure(Object result) {
				hideLoading();
				finishRefresh();
			}
		});
	}

	/**
	 * Tags the EditText with the post's dynamic id so hideInput saves the draft under it. It
	 * restores any saved draft and puts the cursor at its end, and getInputText must return
	 * non-null for setSelection. The text is set between setReplace(true) and setReplace(false).
	 */
	private void prepareCommentInput() {
		this.inputView.setReplace(true);
		this.inputView.getContentEditText().setTag(this.currentBean.getDynamicId());
		String txt = SApplication.getInstance().getInputText(this.currentBean.getDynamicId());
		this.inputView.getContentEditText().setText(txt);
		this.inputView.getContentEditText().setSelection(txt.length());
		this.inputView.setFlfooterVisible(false);
		this.inputView.setReplace(false);
	}

	@Override
	public void onResult(Object data, int eventCode) {
		switch (eventCode) {
		case -24:
			listAdapter.refreshPraise(listView, currentBean);
			break;
		case -21:
			// Array layout: [post, anchor view, comment].
			Object[] objs = (Object[]) data;
			currentBean = (DynamicCircleBean) objs[0];
			presenter.showCommentPopup((View) objs[1], (DynamicCircleBean.CommentListBean) objs[2]);
			break;
		case -16:
			currentBean = (DynamicCircleBean) data;
			// The post's position field selects which entry of its praise list to open.
			presenter.openPersonDetail(((DynamicCircleBean.UserInfo) currentBean.getPraiseList().get(currentBean.getPosition())).getUserId());
			break;
		case -6:
			currentBean = (DynamicCircleBean) data;
			// Clicks that arrive while a praise request is running are dropped. Both callbacks
			// re-enable praising.
			if (canPraise) {
				canPraise = false;
				presenter.praiseDynamic(currentBean, new HttpCallbacks.ResponseListener() {
					@Override
					public void onSuccess(Object result) {
						canPraise = true;
					}

					@Override
					public void onFailure(Object result) {
						canPraise = true;
					}
				});
			}
			break;
		case -5:
			presenter.deleteDynamic(currentBean);
			break;
		case -32:
			currentBean = (DynamicCircleBean) data;
			presenter.openPersonDetail(currentBean.getUserId());
			break;
		case 112:
			listAdapter.refreshComments(listView, (DynamicCircleBean) data,
					((DynamicCircleBean) data).isShowAllComment());
			break;
		case -27:
			presenter.createComment((String) data);
			break;
		case -19:
			hideInput();
			// Index 0 holds the post and index 6 the comment passed to the dialog.
			final Object[] objects = (Object[]) data;
			currentBean = (DynamicCircleBean) objects[0];
			presenter.showCommentDialog(rootContainer, (DynamicCircleBean.CommentListBean) objects[6]);
			break;
		case -10:
			// Array layout: [post, reply name, reply comment id, Integer target y on screen].
			final Object[] args = (Object[]) data;
			currentBean = (DynamicCircleBean) args[0];
			replyName = (String) args[1];
			replyCommentId = (String) args[2];
			prepareCommentInput();
			inputView.setVisibility(View.VISIBLE);
			inputView.setHint(this.getResources().getString(R.string.hint_reply, replyName));
			inputView.focusInput();
			// After 250 ms the input's screen position is read and the list is scrolled by the
			// difference. For example, with a target of 1200 and the input at 800 it scrolls 400
			// px over 450 ms.
			inputView.postDelayed(new Runnable() {
				@Override
				public void run() {
					final int[] location = new int[2];
					inputView.getContentEditText().getLocationOnScreen(location);
					final int scrollY = ((Integer)args[3]).intValue() - location[1];
					listView.smoothScrollBy(scrollY, 450);
				}
			}, 250);
			break;
		case -56:
			SApplication.showToastText((String) data);
			break;
		case -26:
			hideLoading();
			// After a comment is created, the post's comments are redrawn collapsed and the input
			// is cleared and closed.
			listAdapter.refreshComments(listView, (DynamicCircleBean) data, false);
			inputView.clearInput();
			hideInput();
			break;
		case -22:
			listAdapter.removeCircle((DynamicCircleBean) data);
			break;
		case -23:
			SApplication.showToastText("删除失败");
			break;
		case -20:
			currentBean = (DynamicCircleBean) data;
			SApplication.showToastText("已赞过");
			break;
		case -25:
			SApplication.showToastText("点赞失败");
			break;
		case -2:
			// Array layout: [post, Integer target y]. The scroll works as in the -10 branch, but
			// this is a plain comment with no reply target.
			final Object[] args2 = (Object[]) data;
			currentBean = (DynamicCircleBean) args2[0];
			replyCommentId = "";
			replyName = "";
			inputView.setHint(this.getResources().getString(R.string.hint_comment, ""));
			inputView.setVisibility(View.VISIBLE);
			prepareCommentInput();
			inputView.focusInput();
			inputView.postDelayed(new Runnable() {
				@Override
				public void run() {
					final int[] location2 = new int[2];
					inputView.getContentEditText().getLocationOnScreen(location2);
					final int scrollY2 = ((Integer)args2[1]).intValue() - location2[1];
					listView.smoothScrollBy(scrollY2, 450);
				}
			}, 250);
			break;
		case 170:
			toggleShield((LifeCircleFragmentHeaderBean) data);
			break;
		case -31:
			// Opens the channel the post belongs to, without changing currentBean.
			final String channelId = ((DynamicCircleBean) data).getChannelId();
			openChannelDetail(channelId);
			break;
		case -29:
			currentBean = (DynamicCircleBean) data;
			shareDynamic();
			break;
		default:
			break;
		}
	}

	/**
	 * 分享生活圈动态
	 */
	private void shareDynamic() {
		ShareBean shareBean = new ShareBean();
		shareBean.setShareTitle(getString(R.string.share_channel_dynamnic));
		// A delFlag of 1 makes it type 1 and any other value makes it type 2. Menu action 1 opens
		// a delete popup that reports back to this fragment, and action 2 reports the post.
		if (currentBean.getDelFlag() == 1) {
			shareBean.setType(1);
		} else {
			shareBean.setType(2);
		}
		SharePopupManager.getInstance(getActivity()).showMenuWithListener(rootContainer, shareBean, new SharePopupManager.ShareListener(){
			@Override
			public void onShare(int action, ShareBean bean) {
				switch (action) {
				case 1:
					new PopupManager(getContext()).showDeletePopup(rootContainer, LifeCircleFragment.this);
					break;
				case 2:
					presenter.reportDynamic(currentBean.getDynamicId());
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * 加入小镇故事聊天室
	 */
	private void joinChannel(final String channeId) {
		// The chat room is joined before the server call. If that fails a toast is shown and
		// nothing is requested, and a server failure leaves the room again so both sides stay in
		// step.
		boolean isSuccess = ChatMessageSender.joinRoom(channeId);
		if (!isSuccess) {
			ToastUtils.show("加入失败");
			return;
		}
		showLoading();
		PindaoApi.joinStoryChannel(channeId, new HttpCallbacks.ResponseListener() {
			@Override
			public void onSuccess(Object result) {
				hideLoading();
				XC_SmallTownStoryBean bean = (XC_SmallTownStoryBean) result;
				startSmallTownDetail(bean);
			}

			@Override
			public void onFailure(Object result) {
				ChatMessageSender.leaveRoom(channeId);
				hideLoading();
			}

		});
	}

	/**
	 * 跳转小镇故事聊天室
	 * @param bean
	 */
	private void startSmallTownDetail(XC_SmallTownStoryBean bean) {
		Intent intent = new Intent(getContext(), XC_ChannelDetailActivity.class);
		intent.putExtra("id", bean.getChannelId());
		intent.putExtra("name", bean.getChannelName());
		// Person count is sent as a String here, while startChannelDetail and
		// startSameChannelDetail pass getPersonNum as is.
		intent.putExtra("num", bean.getPersonNum() + "");
		intent.putExtra("chattype", 2);
		intent.putExtra("channel_id", bean.getChannelId());
		intent.putExtra("tp_join_in", bean.getJoinIn());
		intent.putExtra("tp_same_channel", bean);
		startActivity(intent);
	}
	
	/**
	 * 打开聊天室详情
	 * @param channelId
	 */
	private void openChannelDetail(final String channelId) {
		PindaoApi.getChannelInfo(channelId, new HttpCallbacks.ResponseListener() {

			@Override
			public void onSuccess(Object result) {
				final ChannelDetailBean detail = (ChannelDetailBean) result;
				// Type 1 opens directly, types 2 and 3 first join as tourist and then open with
				// isTourist true, type 4 joins the same-topic group with userType 0, and type 6
				// joins the story room. Other types and any failure do nothing.
				int type = detail.getMyChannelType();
				switch (type) {
				case 1:
					startChannelDetail(detail, false);
					break;
				case 2:
				case 3:
					PindaoApi.joinTouristChannel(detail.getChannelId(), new HttpCallbacks.ResponseListener() {
						@Override
						public void onSuccess(Object result) {
							startChannelDetail(detail, true);
						}
						@Override
						public void onFailure(Object result) {
						}
					});
					break;
				case 4:
					loadSameChannelDetail(0, detail.getChannelId());
					break;
				case 6:
					// 小镇故事加群
					joinChannel(detail.getChannelId());
					break;
				default:
					break;
				}
				
			}

			@Override
			public void onFailure(Object result) {
			}
		});
	}

	/**
	 * 打开频道详情
	 */
	private void startChannelDetail(ChannelDetailBean bean, boolean isTourist) {
		// A null bean opens nothing.
		if (bean != null) {
			Intent intent = new Intent(getActivity(), ChannelDetailActivity.class);
			intent.putExtra("id", bean.getChannelId());
			intent.putExtra("name", bean.getChannelName());
			intent.putExtra("num", bean.getPersonNum());
			intent.putExtra("chattype", 2);
			intent.putExtra("channel_id", bean.getChannelId());
			intent.putExtra("isTourist", isTourist);
			getActivity().startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.scale_center_out_400);
		}
	}
	
	/**
	 * 开启同频组聊天室
	 * @param bean
	 */
	private void startSameChannelDetail(TP_ChannelBean bean) {
		Intent intent = new Intent(getActivity(), TP_ChannelDetailActivity.class);
		intent.putExtra("id", bean.getChannelId());
		intent.putExtra("name", bean.getChannelName());
		intent.putExtra("num", bean.getPersonNum());
		intent.putExtra("chattype", 2);
		intent.putExtra("channel_id", bean.getChannelId());
		// is_top is true only when topFlag equals 2.
		intent.putExtra("is_top", bean.getTopFlag()==2);
		intent.putExtra("tp_same_channel", bean);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.scale_center_out_400);
	}
	
	/**
	 * 加入同频组，打开聊天室
	 * @param channelId
	 */
	private void loadSameChannelDetail(final int userType, String channelId) {
		showLoading();
		// Stored before the request, so it holds this channel even if the join fails.
		this.sameChannelId = channelId;
		PindaoApi.joinSameTopic(userType, channelId, new HttpCallbacks.ResponseListener() {
			@Override
			public void onSuccess(Object result) {
				hideLoading();
				TP_ChannelBean bean = (TP_ChannelBean) result;
				startSameChannelDetail(bean);
			}

			@Override
			public void onFailure(Object result) {
				hideLoading();
			}
		});
	}

	/**
	 * 屏蔽或者取消屏蔽
	 */
	private void toggleShield(final LifeCircleFragmentHeaderBean bean) {
		showLoading();
		// Sends the bean's current shield value as a string. On failure a value of 1 becomes 0 and
		// any other value becomes 1, and the header row at the bean's position is redrawn.
		PindaoApi.doShieldChannel(bean.getChannelId(), bean.getLivecircleShield() + "",
				new HttpCallbacks.ResponseListener() {

					@Override
					public void onSuccess(Object result) {
						hideLoading();
					}

					@Override
					public void onFailure(Object result) {
						hideLoading();
						if (bean.getLivecircleShield() == 1) {
							bean.setLivecircleShield(0);
						} else {
							bean.setLivecircleShield(1);
						}
						headerAdapter.updateItem(bean.getPosition(), bean);
					}
				});
	}
	
	@Override
	public Object getParam(int eventCode) {
		Object object = null;
		switch (eventCode) {
		case -8:
			object = replyCommentId;
			break;
		case -9:
			object = currentBean;
			break;
		case -7:
			object = inputView.getInputText(eventCode);
			break;
		case -11:
			object = replyName;
			break;
		default:
			break;
		}
		return object;
	}

	@Override
	protected ChannelPresenter getController() {
		// Returns null. This fragment drives its own DynamicCirclePresenter field instead.
		return null;
	}

	@Override
	public void onDestroy() {
		// unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
		// this depends on initListener having run.
		this.getActivity().unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * 需要更新消息点击view的ID
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.new_message:
			// 进入新消息提示界面，并设置已读状态
			final Intent intent = new Intent(getActivity(), NotifityMessageTipActivity.class);
			intent.putExtra("tipList", (Serializable) messageList);
			getActivity().startActivity(intent);
			ChannelDatabase.getInstance().markDynamicNotifyRead();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			newMessageLayout.setVisibility(View.GONE);
			getActivity().sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY_CIRCLE")); // 通知更新头像信息
			break;

		default:
			break;
		}
		
	}

	/**
	 * Created with the fragment, before initListener registers it.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
			case "action_dynamic_or_lifecircle":
				// 加入生活圈
				final DynamicCircleBean dynamicCircleBean = (DynamicCircleBean) intent.getSerializableExtra("extra_bean");
				if(listAdapter !=null){
					listAdapter.insertCircle(dynamicCircleBean, 0);
				}
				break;
			case "com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY":
				// 更新提醒信息
				refreshMessageTip();
				break;
			case "tp_with_draw_my_same_channel":
				// 接收更新和自己相关同频组撤回消息
				new SameChannelJoiner(context, sameChannelId, 2, intent);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 关闭刷新
	 */
	private void finishRefresh() {
		// The empty text is shown only while the adapter holds no circles, and hidden otherwise.
		if (listAdapter.getCount() == 0) {
			emptyText.setText(getString(R.string.tv_no_dynamic));
			emptyText.setVisibility(View.VISIBLE);
		} else {
			emptyText.setVisibility(View.GONE);
		}
		progressBar.setVisibility(View.GONE);
		listView.setFootVisiable(View.GONE);
		// When a() returns true, the spinner stops no sooner than 1000 ms after the refresh began.
		// For example, a load that finished 300 ms in sleeps 700 ms on a background thread, then
		// posts setRefreshing(false) to handler.
		if (swipeRefreshLayout.a()) {
			final long time = System.currentTimeMillis() - lastRefreshTime;
			if (time < 1000) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							final long t = 1000 - time;
							Thread.sleep(t);
							handler.post(new Runnable() {
								@Override
								public void run() {
									swipeRefreshLayout.setRefreshing(false);
								}
							});
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
					}
				}).start();
			} else {
				handler.post(new Runnable() {
					@Override
					public void run() {
						swipeRefreshLayout.setRefreshing(false);
					}
				});
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
	
}
