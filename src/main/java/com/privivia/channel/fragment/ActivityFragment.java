/*
 * Shows a channel's list of activities (including votes and games) and keeps it in step with a
 * presenter, a local store and app-wide broadcasts. The presenter and the list adapter both hold
 * this fragment as their callback, and they push results back through handleEvent as integer
 * action codes; obtainParam answers their questions with codes from the same scheme. Broadcasts
 * received while the fragment is alive insert newly published items, remove or update pending
 * rows, or trigger a fresh load. Detail pages and the sign-in scanner are opened for a result, and
 * onActivityResult copies what changed there back into the list rows.
 */
package com.privivia.channel.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.adapter.ActivityAdapter;
import com.privivia.channel.adapter.BaseListAdapter;
import com.privivia.channel.db.ChannelStateManager;
import com.privivia.channel.bean.ActiviteBean;
import com.privivia.channel.bean.DynamicBean;
import com.privivia.channel.bean.SignBean;
import com.privivia.channel.presenter.BasePresenter;
import com.privivia.channel.presenter.ActivityPresenter;
import com.privivia.channel.ui.dialog.SignDialog;
import com.privivia.channel.ui.channel.ActivityDetailActivity;
import com.privivia.channel.ui.channel.WebviewActivity;
import com.privivia.channel.utils.CacheManager;
import com.privivia.channel.utils.CommonUtils;
import com.privivia.channel.view.WidgetListView;
import com.privivia.channel.view.ChatInputPopup;
import com.code.scan.CaptureActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The framework rebuilds fragments through the empty constructor, so after such a rebuild context
 * is null and initViews falls back to getActivity().
 */
@SuppressLint("ValidFragment")
public class ActivityFragment extends BaseHomeFragment implements View.OnClickListener {
	private WidgetListView listView;
	private ActivityAdapter adapter;
	private Context context;
	private View footView, progressBar,noDataView,listLayout;
	/**
	 * Set to the time a swipe refresh starts and cleared when its result arrives; 0 means the
	 * current load did not come from a swipe.
	 */
	private long refreshTime=0;
	private WaveSwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Filled by event 108 and read later by event -14 and by the sign dialog's link, so both fail
	 * if 108 has not yet arrived.
	 */
	private SignBean signBean;
	private int userRole = 0;
	/**
	 * selectedActivity is the row the last tap or delete acted on; openedActivity is the row whose
	 * detail page is open, kept so its counters can be updated when that page returns.
	 */
	private ActiviteBean selectedActivity ,openedActivity;
	private ActivityPresenter presenter;

	public ActivityFragment() {
	}

	public ActivityFragment(Context context) {
		this.context = context;
	}

	public static ActivityFragment newInstance(Context context) {
		ActivityFragment fragment = new ActivityFragment(context);
		return fragment;
	}

	/**
	 * Codes not listed here return null, so a caller that unboxes the result must only ask for -2,
	 * -10, -11, -6 or 120; -11 reads list_type from the extras and gives 0 when it is missing.
	 */
	@Override
	public Object obtainParam(int action) {
		switch (action) {
		case -2:
			return channelId;
		case -10:
			return userRole;
		case -11:
			return extras.getInt("list_type", 0);
		case -6:
			return selectedActivity;
		case 120:
			return adapter.getData();
		default:
			break;
		}
		return null;
	}

	/**
	 * Picks between the list and the no-data view from the adapter's current count, so it must run
	 * after the adapter has changed, and it also resets the footer text to the "show more" string.
	 */
	private void updateEmptyState() {
		if (adapter.getCount() == 0) {
			listLayout.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		} else {
			listLayout.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		}
		listView.setFootText(SApplication.getInstance().getString(R.string.text_show_list_more), true);
	}

	/**
	 * Every list change and view update for this fragment passes through here; each case casts
	 * data to the type that its sender puts in, so a code sent with the wrong payload fails with a
	 * ClassCastException.
	 */
	@Override
	public void handleEvent(final Object data, int action) {
		switch (action) {
		// -16 adds rows at the top and -12 adds them at the bottom; both then re-check the empty
		// state.
		case -16:
			adapter.prependList((List<ActiviteBean>) data);
			updateEmptyState();
			break;
		case -15:
			if(noDataView.getVisibility()==View.VISIBLE){
				noDataView.setVisibility(View.GONE);
			}
			break;
			
		// A user who is already signed opens the sign page directly; anyone else goes to the QR
		// scanner first.
		case -14:
			if(signBean.isSign()){
				openSignWebView(signBean.getSignUrl());
			}else{
				openSignScan();
			}
			break;
		case -13:
			openWebPage((ActiviteBean)data);
			break;
		case -12:
			adapter.appendList((List<ActiviteBean>) data);
			updateEmptyState();
			break;
		// Keeps the swipe spinner up for at least one second. For example, a result 300 ms after
		// the pull gives elapsed = 300, so the worker sleeps 700 ms before it clears the list and
		// passes the data on as event -1.
		case -9:
			final long elapsed = System.currentTimeMillis() - refreshTime;
			// Reset before the wait so that a later load not started by a swipe replaces the list
			// at once, as in the else branch.
			if (refreshTime > 0) {
				refreshTime = 0;
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (elapsed < 1000) {
							try {
								Thread.sleep(1000 - elapsed);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						// The spinner and the adapter are views, so the worker thread hands these
						// changes to the main thread's handler.
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (swipeRefreshLayout != null) {
									swipeRefreshLayout.setRefreshing(false);
								}
								adapter.clear();
								handleEvent(data, -1);
							}
						});

					}
				}).start();
			} else {
				adapter.clear();
				handleEvent(data, -1);

			}

			break;
		// Records the tap time on the chosen row and asks the presenter to flip its pinned state,
		// passing the current value.
		case -7:
			selectedActivity = (ActiviteBean) data;
			selectedActivity.setClickDate(new Date());
			presenter.changeTop(selectedActivity.isTop());

			break;
		case 1:
			showProgress();
			break;
		case 2:
			// The payload arrives as any object whose text is a number; text that is not a number
			// throws NumberFormatException.
			userRole = Integer.parseInt(data.toString());
			break;
		case 3:
			hideProgress();
			break;
		case 101:
			hideProgress();
			adapter.updateItem(listView, (ActiviteBean) data);
			break;
		case 102:
			if (swipeRefreshLayout != null) {
				swipeRefreshLayout.setRefreshing(false);
			}
			break;
		case 103:
			hideProgress();
			break;
		case 105:
			selectedActivity = (ActiviteBean) data;
			adapter.refreshItems();
			hideProgress();
			adapter.notifyDataSetChanged();
			break;
		// Runs after a delete, either one the presenter confirms or a local-only one from
		// confirmDelete; the view removed is the one at deletePosition - 1.
		case 106:
			selectedActivity = (ActiviteBean) data;
			removeItemView(listView, deletePosition-1);
			hideProgress();
			break;
		case 107:
			hideProgress();
			progressBar.setVisibility(View.GONE);
			setLoadingVisibility(View.GONE);
			listView.setFootVisiable(View.GONE);
			updateEmptyState();
			break;
		// A non-empty sign URL adds a placeholder sign row with id "-1" and the current time; an
		// empty one removes that row by passing null.
		case 108:
			signBean=(SignBean)data;
			adapter.setSignInfo(signBean.getSignTitle(),signBean.getSignDay());
			if(!CommonUtils.isEmpty(signBean.getSignUrl())){
				ActiviteBean signByAcitivity=new ActiviteBean();
				signByAcitivity.setId("-1");
				signByAcitivity.setCreateTime(CommonUtils.formatTime(System.currentTimeMillis()));
				adapter.setSignItem(signByAcitivity);
				updateEmptyState();
			}else{
				adapter.setSignItem((ActiviteBean) null);
			}
			break;
		// The payload is an array whose first slot is the target activity; in list_type 1 the
		// popup gets -1 in place of the user's role.
		case 112:
			Object[] params = (Object[]) data;
			ActiviteBean info=(ActiviteBean)params[0];
			int listType = (Integer) obtainParam(-11);
			ChatInputPopup inputPopup = new ChatInputPopup(getActivity());
			if(listType == 1){
				inputPopup.show(listLayout, params, this, -1, getActivity().getIntent().getBooleanExtra("isTourist", false),info.isVote());
			}else{
				inputPopup.show(listLayout, params, this, userRole, getActivity().getIntent().getBooleanExtra("isTourist", false),info.isVote());
			}
			break;
		case 117:
			presenter.openPublish(getActivity());
			break;
		// Replaces the whole list, but it only shows the list when the new data is non-empty; an
		// empty result does not show the no-data view here.
		case 119:
			List<ActiviteBean> list = (List<ActiviteBean>) data;
			adapter.clear();
			adapter.addAll(list);
			if(list!=null&&!list.isEmpty()){
				progressBar.setVisibility(View.GONE);
				setLoadingVisibility(View.GONE);
				listLayout.setVisibility(View.VISIBLE);
				noDataView.setVisibility(View.GONE);
			}
			listView.setFootText(SApplication.getInstance().getString(R.string.text_show_list_more), true);
			if (presenter.isLastPage()) {
				listView.setFootVisiable(View.GONE);
			} else {
				listView.setFootVisiable(View.VISIBLE);
			}
			break;
		// Adds a page of rows at the end and shows the "load more" footer only while the presenter
		// reports more pages.
		case -1:
			progressBar.setVisibility(View.GONE);
			setLoadingVisibility(View.GONE);
			list = (List<ActiviteBean>) data;
			adapter.addAll(list);
			updateEmptyState();
			
			if (presenter.isLastPage()) {
				listView.setFootVisiable(View.GONE);
			} else {
				listView.setFootVisiable(View.VISIBLE);
			}
			break;
		// Marks the row with state 1 at once, then checks the local store away from the main
		// thread because that lookup may block.
		case 121:
			final ActiviteBean activite = (ActiviteBean) data;
			activite.setState(1);
			adapter.notifyDataSetChanged();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// No stored copy means there is nothing to resend, so the row is dropped and
					// the list is reloaded from the server.
					ActiviteBean cached = ChannelStateManager.getInstance().findActivite(activite.getMessageId());
					if (cached == null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								adapter.remove(activite);
								presenter.refresh();
							}
						});
						return;
					}
					// Skipped while the presenter still has a send in flight for this message id,
					// so a second tap does not start a second send.
					if(!presenter.isSending(activite.getMessageId())){
						presenter.resend(ChannelStateManager.getInstance().queryDynamic(3, activite.getMessageId()), cached);
					}
					
				}
			}).start();
			break;
		case 139:
			selectedActivity = (ActiviteBean) data;
			openDetail(selectedActivity);
			break;
		case 140:
			selectedActivity = (ActiviteBean) data;
			presenter.changePraise(selectedActivity.isPraise());
			break;
		case 141:		
			selectedActivity = (ActiviteBean) data;		
			openDetail(selectedActivity);
			break;
		// The payload is laid out as [activity, position as Integer, row view].
		case 142:
			Object[] params2 = (Object[]) data;
			confirmDelete((View) params2[2], (ActiviteBean) params2[0],
					(Integer) params2[1]);
			break;
		
		default:
			break;
		}
	}
	
	/**
	 * Removes the selected row from the list and from the local store by message id and id, then
	 * broadcasts both ids so other screens can drop it too.
	 */
	@Override
	protected void deleteActivity() {
		adapter.remove(selectedActivity);
		ChannelStateManager.getInstance().deleteActivite(selectedActivity.getMessageId(), selectedActivity.getId());
		Intent intent = new Intent("com.privivia.channel.constant.ACTION_ACTIVITE_DELETE")
				.putExtra("id", selectedActivity.getId());
		intent.putExtra("msgid", selectedActivity.getMessageId());
		SApplication.getInstance().sendBroadcast(intent);
	}
	/**
	 * The title uses the channel name from the hosting activity's intent, trimmed and cut to 10
	 * characters; for example "  Weekend Hikers Club " becomes "Weekend Hi", and a missing or
	 * empty name becomes a single space.
	 */
	private void openSignWebView(String signUrl){
		Intent intent = new Intent(getActivity(), WebviewActivity.class);
		intent.putExtra("url", signUrl);
    	String  name=getActivity().getIntent().getStringExtra("name");
        if (!CommonUtils.isEmpty(name)) {
            name = name.trim();
            if (name.length() > 10) {
                name = name.substring(0, 10);
            }
        } else {
            name = " ";
        }
        intent.putExtra("name", SApplication.getInstance().getString(R.string.title_sign,name));
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.scale_center_out_400);			
	
	}
	/**
	 * 扫一扫.
	 */
	public void openSignScan() {
		// The cache is cleared and flushed before the scanner opens; the scan result returns to
		// onActivityResult with request code 2.
		CacheManager.getInstance(getActivity()).clear();
		CacheManager.getInstance(getActivity()).flush();

		Intent intent = new Intent(getActivity(), CaptureActivity.class);
		intent.putExtra("is_sign", true);
		intent.putExtra("id", channelId);
		startActivityForResult(intent, 2);
	}
	/**
	 * When sameDay is true the stored signBean is marked as signed and the header is updated; the
	 * header title falls back to the stored title when the new one is empty.
	 */
	private void showSignDialog(SignBean signBean,boolean sameDay){
		if(sameDay){
			this.signBean.setSign(true);
			adapter.setSignInfo(CommonUtils.isEmpty(signBean.getSignTitle())?this.signBean.getSignTitle():signBean.getSignTitleStr(), signBean.getSignDay());
		}
		SignDialog signDialog = new SignDialog(getActivity());
        // A sign day of 0 is shown as day 1.
        signDialog.setSignDay(signBean.getSignDay()==0?1:signBean.getSignDay());
        signDialog.setTitleAndTip(signBean.getSignTitleStr(), signBean.getSignTip());
        signDialog.setPicture(signBean.getSignPic());
        signDialog.setLinkVisible(CommonUtils.isEmpty(signBean.getSignTitle())?false:true);
        // The link opens the URL of the stored signBean, not the one passed in, and it is visible
        // only when the new bean has a non-empty title.
        signDialog.setOnLinkClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				openSignWebView(ActivityFragment.this.signBean.getSignUrl());				
			}
		});
        signDialog.show();
	}
	
	/**
	 * deletePosition is stored before the dialog opens because event 106 reads it once the delete
	 * is confirmed.
	 */
	private void confirmDelete(View view, final ActiviteBean activiteBean,
			int position) {
		deletePosition = position;

		CommonUtils.showConfirmDialog(
				getActivity(),
				activiteBean.isVote() ? R.string.dialog_msg_delete_vote
						: R.string.dialog_msg_delete_activite,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 1:
							selectedActivity = activiteBean;
							deleteView = view;
							// Only rows in state 0 are deleted through the presenter; rows in any
							// other state are removed locally through event 106 with no server
							// call.
							if (selectedActivity.getState() == 0) {
								presenter.delete();
							} else {
								handleEvent(selectedActivity, 106);
							}
							break;
						}
					}
				}, new int[0]);

	}

	/**
	 * The row is stored both here and in the application object, so the detail page can change
	 * counters that onActivityResult with request code 3 copies back.
	 */
	private void openDetail(ActiviteBean activite) {
		openedActivity=activite;
		Intent intent = new Intent(getActivity(), ActivityDetailActivity.class);
		intent.putExtra("isTourist", getActivity().getIntent().getBooleanExtra("isTourist", false));
		intent.putExtra("activite_id", activite.getId());
		intent.putExtra("channel_id", channelId);
		intent.putExtra("name", getActivity().getIntent().getStringExtra("name"));
		intent.putExtra("user_role", userRole);
		SApplication.getInstance().setCurrentActivite(activite);
		startActivityForResult(intent, 3);
		getActivity().overridePendingTransition(R.anim.push_bottom_in_400, R.anim.scale_center_out_400);
	}
	/**
	 * Games get the user's URL-encoded access token as the token parameter and votes get it as
	 * CHANNEL_TOKEN, each added after the stored URL with an '&'.
	 */
	private void openWebPage(ActiviteBean activity) {
		Intent intent = new Intent(getActivity(), WebviewActivity.class);
		if (activity.isGame()) {
			intent.putExtra(
					"url",
					activity.getUrl()
							+ "&token="
							+ URLEncoder.encode(SApplication.getInstance().getUser().getAccessToken()));
			intent.putExtra("name", activity.getTitle());
		} else if (activity.isVote()) {
			intent.putExtra(
					"url",
					activity.getUrl()
							+ "&CHANNEL_TOKEN="
							+ URLEncoder.encode(SApplication.getInstance().getUser().getAccessToken()));
			intent.putExtra("name",SApplication.getInstance().getString(R.string.title_vote_details));
		}
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.scale_center_out_400);
	}

	@Override
	protected BasePresenter getPresenter() {
		return presenter;
	}

	/**
	 * 接收活动刷新/动态提醒/活动发布成功/圈子结果/投票刷新/活动数变化/置顶 的广播.
	 */
	BroadcastReceiver channelReceiver = new BroadcastReceiver() {

		// Registered in initListeners and removed in onDestroy, so it only acts while this
		// fragment exists; its handlers touch the adapter directly.
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			if ("com.privivia.channel.constant.ACTION_ACTIVITE_REFRESH".equals(action)) {
				addDynamicActivity();
			} else if ("com.privivia.channel.constant.ACTION_DYNAMIC_NOTIFY".equals(action)|| "com.privivia.channel.constant.ACTION_ACTIVITY_COUNT_CHNAGE".equals(action)) {
				presenter.refresh();
			} else if ("com.privivia.channel.constant.ACTION_ACTIVITY_SUCCESS".equals(action)) {
				String id = intent.getStringExtra("id");
				adapter.removeByMessageId(id);
				if (CommonUtils.isEmpty(intent.getStringExtra("data"))) {
					presenter.refresh();
				} else {
					parseActivityList(intent, id);
				}

			} else if ("com.privivia.channel.constant.ACTION_CIRCLE_RESULT".equals(action)) {
				int state = intent.getIntExtra("state", 2);
				String id = intent.getStringExtra("id");
				adapter.updateState(id, state);
			} else if ("com.privivia.channel.constant.ACTION_VOTE_REFRESH".equals(action)) {
				presenter.refresh();
			} else if ("com.privivia.channel.constant.ACTION_ACTIVITY_TOP".equals(action)) {
				adapter.updateTop(intent.getStringExtra("id"), intent.getBooleanExtra("is_top", false));
			}
		}

	};

	/**
	 * 解析出服务器返回的数据
	 */
	private void parseActivityList(Intent intent, String id) {
		// JSON that cannot be parsed is ignored and no reload takes place, so the pending row
		// removed earlier stays gone until the next refresh.
		JSONObject json = null;
		try {
			json = new JSONObject(intent.getStringExtra("data"));
		} catch (JSONException e) {
			return;
		}

		// Nothing is added unless success is true; data may hold one activity itself or a list of
		// them, and each is tied to the same message id.
		if (json.optBoolean("success", false)) {
			json = json.optJSONObject("data");
			if (json != null) {
				JSONArray array = json.optJSONArray("list");
				if (array == null) {
					parseActivity(json, id);
				} else {
					for (int i = 0, size = array.length(); i < size; i++) {
						json = array.optJSONObject(i);
						parseActivity(json, id);
					}
				}

			}
		}
	}

	/**
	 * 解析活动对象
	 */
	private void parseActivity(JSONObject json, String id) {
		// optInt and optString give 0 and an empty string for missing keys, so absent flags become
		// false and absent counters become 0.
		ActiviteBean activite = new ActiviteBean();
		activite.setId(json.optString("activityId"));
		activite.setTitle(json.optString("activityName"));
		activite.setSite(1 == json.optInt("localeFlag"));
		activite.setAdavance(1 == json.optInt("applyFlag"));
		// topFlag 2 marks a pinned item and sets top to true; 1 (not pinned) and a missing key
		// (0) set it to false.
		activite.setTop(2 == json.optInt("topFlag"));
		activite.setPraiseNum(json.optInt("praiseNum"));
		activite.setCommentNum(json.optInt("commentNum"));
		activite.setReadNum(json.optInt("readNum"));
		activite.setApplyNum(json.optInt("joinNum"));
		activite.setCreateTime(json.optString("createTime"));
		activite.setPraise(json.optBoolean("isPraise"));
		activite.setCreatorId(json.optString("creatorId"));
		activite.setState(0);
		// Blank entries in resList are skipped, so the list of pictures only holds non-empty
		// paths.
		ArrayList<String> pics = new ArrayList<String>();
		JSONArray array = json.optJSONArray("resList");
		String tempStr;
		if (array != null) {
			for (int i = 0, size = array.length(); i < size; i++) {
				tempStr = array.optString(i);
				if (!CommonUtils.isEmpty(tempStr)) {
					pics.add(tempStr);
				}
			}
		}
		activite.setExtraContent(pics);
		/*
		 * 存入到数据库
		 */
		DynamicBean dynamic = new DynamicBean();
		// A stored record mirroring the new row is built so the item survives a reload from the
		// local store; the raw flag numbers are kept as they are rather than as booleans.
		dynamic.setChannelId((String) obtainParam(-2));
		dynamic.setMessageId(id);
		dynamic.setDynamicId(activite.getId());
		dynamic.setActName(activite.getTitle());
		dynamic.setLocaleFlag(json.optInt("localeFlag"));
		dynamic.setApplyFlag(json.optInt("applyFlag"));
		dynamic.setTopFlag(json.optInt("topFlag"));
		dynamic.setPraiseNum(activite.getPraiseNum());
		dynamic.setCommentNum(activite.getCommentNum());
		dynamic.setReadNum(activite.getReadNum());
		dynamic.setApplyNum(activite.getApplyNum());
		dynamic.setPraise(activite.isPraise());
		dynamic.setCreatorId(activite.getCreatorId());
		try {
			JSONObject userInfoJson = new JSONObject();
			userInfoJson.put("userId", SApplication.getInstance().getUser().getId());
			userInfoJson.put("nickName", SApplication.getInstance().getChannelNickName(dynamic.getChannelId()));
			userInfoJson.put("userIcon", SApplication.getInstance().getUserIcon());
			userInfoJson.put("sex", SApplication.getInstance().getUser().getSex());
			dynamic.setUserInfoJson(userInfoJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject fileJson;
		JSONArray fileArray = new JSONArray();
		// Each picture path is stored as both its thumbnail and its full file path.
		for (String path : pics) {
			fileJson = new JSONObject();
			try {
				fileJson.put("thumbnailPath", path);
				fileJson.put("filePath", path);
				fileArray.put(fileJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		dynamic.setFileArray(fileArray);
		dynamic.setCreateTime(activite.getFormatTime());
		// Source flag 3 is also the type used by event 121 when it looks up a stored record to
		// resend.
		dynamic.setSourceFlag(3);
		dynamic.setState(0);
		/*
		 * 刷新界面
		 */
		adapter.addFirst(activite);
		if (activite != null) {
			adapter.refreshItems();
		}
		noDataView.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		setLoadingVisibility(View.GONE);
		ArrayList<DynamicBean> list = new ArrayList<DynamicBean>();
		list.add(dynamic);
		// Saved as a one-element list.
		ChannelStateManager.getInstance().saveDynamics(list, false, 1);

	}

	/**
	 * Builds a row for the item this user just published, read from the application object; it has
	 * a message id but no server id yet, and it starts unpinned.
	 */
	private void addDynamicActivity() {
		DynamicBean dynamic = SApplication.getInstance().getPublishedDynamic();
		ActiviteBean activite = new ActiviteBean();
		activite.setMessageId(dynamic.getMessageId());
		activite.setTitle(dynamic.getActName());
		activite.setSite(1 == dynamic.getLocaleFlag());
		activite.setAdavance(1 == dynamic.getApplyFlag());
		activite.setTop(false);
		activite.setCreatorId(SApplication.getInstance().getUser().getId());
		activite.setMessageId(dynamic.getMessageId());
		activite.setState(dynamic.getState());
		activite.setExtraContent(dynamic.getThumbnailPaths());
		activite.setCreateTime(CommonUtils.formatCreateTime(dynamic.getCreateTime()));
		adapter.addFirst(activite);
		if (activite != null) {
			adapter.refreshItems();
		}
		noDataView.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		setLoadingVisibility(View.GONE);
		ArrayList<DynamicBean> list = new ArrayList<DynamicBean>();
		list.add(dynamic);
		// After saving, a reload broadcast is sent so other listeners pick up the new item.
		ChannelStateManager.getInstance().saveDynamics(list, false, 1);
		SApplication.getInstance().sendBroadcast(
				new Intent("com.privivia.channel.constant.ACTION_CIRCLE_RELOAD"));
	}

	/**
	 * Pairs with the registration in initListeners; skipping it would leave the receiver tied to
	 * the activity after the fragment is gone.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(channelReceiver);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activities_fragment;
	}
	/**
	 * Keeps a channel id that is already set and only reads one from the activity's intent when it
	 * is empty.
	 */
	@Override
	protected void readChannelId() {
		if (CommonUtils.isEmpty(channelId)) {
			channelId = getActivity().getIntent().getStringExtra("channel_id");
		}

	}

	/**
	 * The adapter is created before the presenter, and the presenter is created last, so both
	 * exist before any listener set in initListeners can fire.
	 */
	@Override
	protected void initViews() {
		footView = getActivity().getLayoutInflater().inflate(R.layout.list_foot, null);
		setNeedLoading(true);
		listView=(WidgetListView)findView(R.id.EL_ActivitiesList);
		listView.setShowTime(false);
		progressBar =(View) findView(R.id.ll_progressbar);
		noDataView = (View)findView(R.id.tv_no);
		listLayout = (View)findView(R.id.ll_list);
		// After the framework rebuilds the fragment, context is null and the activity serves as
		// the adapter's context.
		adapter = new ActivityAdapter(context != null ? context : getActivity());
		adapter.setTourist(extras.getBoolean("isTourist", false));
		adapter.setCallback(this);
		listView.setAdapter(adapter);
		swipeRefreshLayout = (WaveSwipeRefreshLayout) findView(R.id.main_swipe);
		initSwipeLayout(swipeRefreshLayout);
		presenter = new ActivityPresenter(this);

	}

	/**
	 * A swipe records its start time for the one-second minimum in event -9, and a pull-up
	 * switches the footer to the loading text before asking for the next page.
	 */
	@Override
	protected void initListeners() {
		swipeRefreshLayout.setOnRefreshListener(new WaveSwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The footer is hidden while refreshing and shown again by event -1 or 119
				// according to isLastPage.
				refreshTime = System.currentTimeMillis();
				// 设置是否显示加载更多
				listView.setFootVisiable(View.GONE);
				// 刷新接口
				presenter.refresh();
			}
		});
		listView.setMyPullUpListViewCallBack(new WidgetListView.PullUpCallback() {
			@Override
			public void onPullUp() {
				// 上拉加载
				listView.setFootText(SApplication.getInstance().getString(R.string.tv_loading), false);
				presenter.loadMore();
			}
		});
		IntentFilter channelFilter = new IntentFilter("com.privivia.channel.constant.ACTION_ACTIVITE_REFRESH");
		channelFilter.addAction("com.privivia.channel.constant.ACTION_DYNAMIC_NOTIFY");
		channelFilter.addAction("com.privivia.channel.constant.ACTION_ACTIVITY_SUCCESS");
		channelFilter.addAction("com.privivia.channel.constant.ACTION_CIRCLE_RESULT");
		channelFilter.addAction("com.privivia.channel.constant.ACTION_VOTE_REFRESH");
		channelFilter.addAction("com.privivia.channel.constant.ACTION_ACTIVITY_COUNT_CHNAGE");
		channelFilter.addAction("com.privivia.channel.constant.ACTION_ACTIVITY_TOP");
		// From Android 13 on a receiver registered at runtime must say whether it is exported;
		// this one only receives broadcasts sent from inside the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(channelReceiver, channelFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(channelReceiver, channelFilter);
		}
		
	}

	/**
	 * Refreshes the rows on return only once some row has been selected.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (adapter != null && selectedActivity != null) {
			adapter.refreshItems();
		}
	}

	@Override
	protected BaseListAdapter getListAdapter() {
		return adapter;
	}

	@Override
	public void onClick(View v) {

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 判断结果码是否正确
		if (resultCode == getActivity().RESULT_OK) {
			switch (requestCode) {
			// The scanner returns a SignBean under "data" and a Boolean under "is_same".
			case 2:
				showSignDialog((SignBean) data.getSerializableExtra("data"), (Boolean)data.getSerializableExtra("is_same"));
				break;
			// Copies the read, praise and comment counts and the praise state from the detail
			// page's copy into the opened row, then redraws the list.
			case 3:
				ActiviteBean activite= SApplication.getInstance().getCurrentActivite();
				if((openedActivity != null)&&(activite != null)){
					openedActivity.setReadNum(activite.getReadNum());
					openedActivity.setPraiseNum(activite.getPraiseNum());
					openedActivity.setCommentNum(activite.getCommentNum());
					openedActivity.setPraise(activite.isPraise());
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
					
				break;
			default:
				break;
			}

		}
	}
}
