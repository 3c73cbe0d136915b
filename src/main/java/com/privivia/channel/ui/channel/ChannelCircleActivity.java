/*
 * Shows a scrolling feed of posts ("dynamics") from the user's channels, with a strip of channel
 * avatars above it, a new-message tip, and an inline input bar for commenting on posts and
 * replying to comments. onCreate runs initViews and then bindListeners. CirclePresenter loads and
 * sends data and reports back through onResult with integer codes. DynamicAdapter raises row
 * events through the same onResult codes, and the presenter reads the input target through
 * getParam. A broadcast receiver keeps the list and the local ChannelDatabase in step with posts
 * sent, deleted or changed elsewhere. currentDynamic, replyMessageId and replyUserName hold the
 * target of the input bar, and both the presenter and the adapter callbacks read them.
 */
package com.privivia.channel.ui.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.adapter.DynamicAdapter;
import com.privivia.channel.adapter.LifeCircleHeaderAdapter;
import com.privivia.channel.bean.ActiviteBean;
import com.privivia.channel.bean.ChannelDetailBean;
import com.privivia.channel.bean.DynamicBean;
import com.privivia.channel.bean.DynamicBean.UserInfo;
import com.privivia.channel.bean.DynamicCircleBean;
import com.privivia.channel.bean.LifeCircleFragmentHeaderBean;
import com.privivia.channel.bean.MyMessageNotifyBean;
import com.privivia.channel.bean.TP_ChannelBean;
import com.privivia.channel.bean.XC_SmallTownStoryBean;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.openfire.ChatMessageSender;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.presenter.CirclePresenter;
import com.privivia.channel.ui.me.PersonDetailActivity;
import com.privivia.channel.ui.samechannel.TP_ChannelDetailActivity;
import com.privivia.channel.ui.smalltownstory.XC_ChannelDetailActivity;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.SystemUtils;
import com.privivia.channel.utils.ToastUtils;
import com.privivia.channel.utils.samechannel.SameChannelJoiner;
import com.privivia.channel.view.ChatInputPopup;
import com.privivia.channel.view.ChatSimpleInputView;
import com.privivia.channel.view.HorizontalListView;
import com.privivia.channel.view.WidgetListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class ChannelCircleActivity extends SwipeBackActivity implements OnClickListener,
		OnItemClickListener {
	private WidgetListView listView;
	private WaveSwipeRefreshLayout refreshLayout;
	private View listContainer;
	private View emptyView;
	private View loadingView;
	private DynamicAdapter adapter;
	private CirclePresenter presenter;
	private ChatSimpleInputView inputView;
	/**
	 * Message id of the comment being replied to. It is set to "" for a plain comment on a post,
	 * and the presenter reads it through getParam(-8).
	 */
	private String replyMessageId;
	private String replyUserName;
	/**
	 * The post the input bar currently targets. Code 2 also uses it as the post that reloadCircle
	 * removes.
	 */
	private DynamicBean currentDynamic;
	/**
	 * Time the last pull-to-refresh started, in milliseconds. A non-zero value tells code -4 to
	 * keep the refresh animation up for at least one second. That branch resets it to 0.
	 */
	private long lastRefreshTime = 0;
	private int deletePosition;
	private View deleteView;
	private LinearLayout headerContainer;
	private LifeCircleHeaderAdapter headerAdapter;
	private View newMessageLayout;
	private ImageView messageUserIcon;
	private TextView messageCountText;
	/**
	 * Unread notification rows loaded by refreshMessageTip. Tapping the tip hands them to the tip
	 * screen.
	 */
	private List<MyMessageNotifyBean> messageList;
	/**
	 * Channel id of the last same-topic join started by loadSameChannelDetail. It stays null until
	 * one is started, and the withdraw broadcast reads it.
	 */
	private String sameChannelId;

	/**
	 * 解析列表数据
	 */
	private void parseDynamicList(Intent intent, String messageId) {
		// Parsing stops without any change when the "data" extra is not valid JSON, when "success"
		// is false or absent, or when there is no "data" object.
		JSONObject root;
		try {
			root = new JSONObject(intent.getStringExtra("data"));
		} catch (JSONException e) {
			return;
		}

		if (root.optBoolean("success", false)) {
			JSONObject data = root.optJSONObject("data");
			if (data == null)
				return;
			// These values apply to every item in the list: dtype defaults to 2 and state defaults
			// to 0.
			int dtype = 0, state;
			state = data.optInt("state", 0);
			dtype = data.optInt("dtype", 2);
			// A root-level sourceFlag of -1 means "not given", so each item then supplies its own
			// flag.
			int sourceFlag = root.optInt("sourceFlag", -1);

			// A caller passing null or an empty messageId falls back to the id inside the payload.
			if(AppUtils.isEmptyString(messageId))
				messageId = data.optString("messageId");
			
			// When the array is present, it replaces the presenter's deleted-channel set by
			// clearing the set first. When it is absent, the set is left as it was.
			JSONArray deleteChannelIds = data.optJSONArray("deleteChannelIdS");
			if (deleteChannelIds != null) {
				Set<String> set = presenter.getDeletedChannelIds();
				set.clear();
				if (deleteChannelIds != null) {
					for (int i = 0; i < deleteChannelIds.length(); i++) {
						set.add(deleteChannelIds.optString(i));
					}
				}
			}

			DynamicBean dynamic;
			if (data != null) {
				JSONObject item;
				JSONArray list = data.optJSONArray("list");
				JSONArray fileArray, commentArray, praiseArray;
				for (int i = 0; list != null && i < list.length(); i++) {
					item = list.optJSONObject(i);
					dynamic = new DynamicBean();
					dynamic.setType(dtype);
					dynamic.setChannelId(item.optString("channelId"));
					// Items from source 2 carry their post id in "dynamicId", so that key
					// overwrites the "id" value. For example, {"id":"7","dynamicId":"42"} with
					// sourceFlag 2 yields dynamic id "42".
					dynamic.setDynamicId(item.optString("id"));
	                if(sourceFlag==2){
	                	dynamic.setDynamicId(item.optString("dynamicId"));
	                }
					dynamic.setLocation(item.optString("location"));
					dynamic.setDynamicType(item.optInt("dynamicType", 1));
					// For source 1 with state 0, the item's "type" replaces "dynamicType". When
					// "type" is missing, the value becomes 0.
					if (sourceFlag == 1 && state == 0) {
						dynamic.setDynamicType(item.optInt("type"));
					}
					dynamic.setContent(item.optString("content").trim());
					dynamic.setActName(item.optString("actName"));
					dynamic.setVisibility(item.optInt("visibility", 1));
					dynamic.setPraiseNum(item.optInt("praiseNum", 0));
					dynamic.setCommentNum(item.optInt("commentNum", 0));
					dynamic.setReadNum(item.optInt("readNum", 0));
					// A root flag other than -1 wins for all items. Otherwise each item's own flag
					// is used, defaulting to 1.
					dynamic.setSourceFlag(sourceFlag != -1 ? sourceFlag : item.optInt("sourceFlag", 1));
							
					dynamic.setPraise(item.optInt("isPraise", 0) != 0);

					dynamic.setRead(item.optInt("isRead", 0) != 0);
					// Source 2 takes its time from "createTime" instead of "publishTime". Both
					// default to 0.
					dynamic.setCreateTime(item.optLong("publishTime", 0));
					if(sourceFlag==2){
						dynamic.setCreateTime(item.optLong("createTime", 0));
					}
					/**
					 * 文件及评论解析
					 */
					List<String> files = new ArrayList<String>();
					// files and thumbnailPaths are filled in step, so index j of one list matches
					// index j of the other.
					List<String> thumbnailPaths = new ArrayList<String>();
					fileArray = item.optJSONArray("files");
					if (fileArray != null) {
						JSONObject temp;
						for (int j = 0; j < fileArray.length(); j++) {
							temp = fileArray.optJSONObject(j);
							files.add(temp.optString("filePath"));
							thumbnailPaths.add(temp.optString("thumbnailPath"));
						}
					}
					// The raw JSON arrays are kept on the bean next to the parsed lists. A missing
					// array is stored as null, with an empty list beside it.
					dynamic.setFileArray(fileArray);
					dynamic.setFiles(files);
					dynamic.setThumbnailPaths(thumbnailPaths);

					commentArray = item.optJSONArray("commentList");
					List<UserInfo> commentList = new ArrayList<UserInfo>();
					if (commentArray != null) {
						UserInfo info;
						JSONObject temp;
						for (int j = 0; j < commentArray.length(); j++) {
							temp = commentArray.optJSONObject(j);
							info = new UserInfo();
							info.setUserId(temp.optString("id"));
							info.setNickName(temp.optString("nickName"));
							info.setContent(temp.optString("content").trim());
							info.setTargetUserId(temp
									.optString("targetUserId"));
							info.setTargetUserName(temp
									.optString("targetUserName"));
							commentList.add(info);
						}
					}
					dynamic.setCommentArray(commentArray);
					dynamic.setCommentList(commentList);

					praiseArray = item.optJSONArray("praiseList");
					List<UserInfo> praiseList = new ArrayList<UserInfo>();
					if (praiseArray != null) {
						UserInfo info;
						JSONObject temp;
						for (int j = 0; j < praiseArray.length(); j++) {
							temp = praiseArray.optJSONObject(j);
							info = new UserInfo();
							info.setUserId(temp.optString("id"));
							info.setUserIcon(temp.optString("userIcon"));
							praiseList.add(info);
						}
					}
					dynamic.setPraiseArray(praiseArray);
					dynamic.setPraiseList(praiseList);

					JSONObject userInfoJson = item.optJSONObject("userInfo");
					// An item without "userInfo" still gets an empty UserInfo, so later
					// getUserInfo() calls on the bean do not return null. Sex defaults to 3.
					UserInfo userInfo = new UserInfo();
					if (userInfoJson != null) {
						userInfo.setUserId(userInfoJson.optString("userId"));
						userInfo.setBirthday(userInfoJson.optString("birthday"));
						userInfo.setNickName(userInfoJson.optString("nickName"));
						userInfo.setUserIcon(userInfoJson.optString("userIcon"));
						userInfo.setSex(userInfoJson.optInt("sex", 3));
					}

					dynamic.setMessageId(messageId);
					dynamic.setState(state);
					dynamic.setUserInfoJson(userInfoJson);
					dynamic.setUserInfo(userInfo);

					// Each parsed item is shown at once, which hides the empty and loading views
					// as soon as the first item arrives.
					adapter.addDynamic(dynamic);
					listContainer.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
					loadingView.setVisibility(View.GONE);

					ArrayList<DynamicBean> dynamics = new ArrayList<DynamicBean>();
					dynamics.add(dynamic);
					// Each item is saved, cached and announced on its own. A list of three items
					// therefore produces three database writes and three reload broadcasts, all
					// carrying the same messageId.
					ChannelDatabase.getInstance().saveDynamics(dynamics, false, 1);
					SApplication.getInstance().cacheDynamic(dynamic);

					SApplication.getInstance().sendBroadcast(new Intent(
							"com.privivia.channel.constant.ACTION_DYNAMIC_RELOAD")
							.putExtra("id", messageId));
				}
			}
		}
	}

	private void restoreInputDraft() {
		// setReplace(true) and setReplace(false) bracket the programmatic text change, so the
		// change is marked as a restore rather than typing.
		inputView.setReplace(true);
		// The editor's tag records which post the draft belongs to. Code -3 reads the tag to store
		// the draft under that post's id.
		inputView.getContentEditText().setTag(currentDynamic.getDynamicId());
		String content = SApplication.getInstance().getInputText(currentDynamic.getDynamicId());
		inputView.getContentEditText().setText(content);
		// Puts the cursor at the end of the restored draft. This needs getInputText to return a
		// non-null string.
		inputView.getContentEditText().setSelection(content.length());
		inputView.setReplace(false);
	}

	@Override
	public Object getParam(int code) {
		Object result = null;
		switch (code) {
		case -8:
			result = replyMessageId;
			break;
		case -7:
			result = inputView.getInputText(code);
			break;
		case -9:
			result = currentDynamic;
			break;
		case -11:
			result = replyUserName;
			break;
		case 120:
			result = adapter.getItems();
			break;
		default:
			break;
		}
		return result;
	}

	@Override
	public void onResult(final Object data, int code) {
		switch (code) {
		case -3:
			// close the input and keep what was typed as a draft
			putCache(inputView.getContentEditText().getTag().toString(), (String) getParam(-7));

			inputView.clearInput();
			inputView.getContentEditText().setTag("");
			inputView.setVisibility(View.GONE);
			inputView.hideFooter();
			SystemUtils.hideKeyboard(listView.getContext(), listView);
			inputView.setEnabled(true);
			break;
		case -10: {
			// reply to a comment
			final Object[] objs = (Object[]) data;
			currentDynamic = (DynamicBean) objs[0];
			replyUserName = (String) objs[1];
			replyMessageId = (String) objs[2];

			restoreInputDraft();
			inputView.setVisibility(View.VISIBLE);
			inputView.setHint(getResources().getString(
					R.string.hint_reply, replyUserName));
			inputView.focusInput();
			// Adding 1 turns the adapter index into a list position, as onItemClick's "position -
			// 1" implies. For example, index 3 becomes position 4.
			listView.setSelection(((Integer) objs[4]) + 1);

			// The 120 ms delay gives the input bar and keyboard time to lay out before positions
			// are measured on screen.
			inputView.postDelayed(new Runnable() {

				@Override
				public void run() {
					// 当前焦点View位置
					int[] inputLocation = new int[2];
					inputView.getContentEditText().getLocationOnScreen(inputLocation);

					// ListView第一项位置
					ViewGroup parent = (ViewGroup) listView.getChildAt(0);
					int[] firstItemLocation = new int[2];
					parent.getChildAt(0).getLocationOnScreen(firstItemLocation);

					int itemOffset = (Integer) objs[3];
					// Worked example: input top at 1200, comment offset 300 and first visible row
					// at 100 give -(1200 - 300 - 100) = -800, which is passed as the scroll
					// distance over 450 ms.
					float offset = -(inputLocation[1] - itemOffset - firstItemLocation[1]);

					// ListView滚动
					int slideV = (int) offset;
					listView.smoothScrollBy(slideV, 450);
				}
			}, 120L);
			break;
		}
		case -2: {
			// comment on a dynamic
			final Object[] objs = (Object[]) data;
			currentDynamic = (DynamicBean) objs[0];
			// Empty reply fields mark this as a comment on the post itself, not a reply to a
			// comment.
			replyMessageId = "";
			replyUserName = "";

			inputView.setVisibility(View.VISIBLE);
			restoreInputDraft();
			inputView.focusInput();
			listView.setSelection(((Integer) objs[2]) + 1);
			inputView.postDelayed(new Runnable() {

				@Override
				public void run() {
					// 当前焦点View位置
					int[] inputLocation = new int[2];
					inputView.getContentEditText().getLocationOnScreen(inputLocation);

					// ListView第一项位置
					ViewGroup parent = (ViewGroup) listView.getChildAt(0);
					int[] firstItemLocation = new int[2];
					parent.getChildAt(0).getLocationOnScreen(firstItemLocation);

					int itemOffset = (Integer) objs[1];
					float offset = -(inputLocation[1] - itemOffset - firstItemLocation[1]);

					// ListView滚动
					int slideV = (int) offset;
					listView.smoothScrollBy(slideV, 450);
				}
			}, 120L);
			break;
		}
		case 149:
			// Both codes open the picture publisher. 149 sends type 2 with dynamicType 1, and 150
			// sends type 4 with dynamicType 2.
			openPublicPicture(2, 1);
			break;
		case 150:
			openPublicPicture(4, 2);
			break;
		case 3:
			dismissProgressDialog();
			break;
		case 1:
			showLoadingDialog();
			break;
		case 101:
			// A newly sent post is written to the local database before it is inserted into the
			// list.
			ChannelDatabase.getInstance().saveDynamics(Collections.singletonList((DynamicBean) data), false, 1);
			dismissProgressDialog();
			adapter.insertItem(listView, ((DynamicBean) data));
			break;
		case 103:
			ChannelDatabase.getInstance().saveDynamics(Collections.singletonList((DynamicBean) data), false, 1);
			dismissProgressDialog();
			adapter.updateItem(listView, ((DynamicBean) data));
			// The input is cleared before code -3 runs, so a sent comment leaves an empty draft
			// for its post instead of the sent text.
			inputView.clearInput();
			onResult(null, -3);
			break;
		case 104:
			// Code 104 updates the row only. Unlike 103, it does not write to the database.
			adapter.updateItem(listView, ((DynamicBean) data));
			break;
		case 102:
			if (refreshLayout != null)
				refreshLayout.setRefreshing(false);
			break;
		case 107:
			dismissProgressDialog();
			// A failed or finished load clears every busy indicator, and refreshEmptyState then
			// chooses between the list and the empty view.
			loadingView.setVisibility(View.GONE);
			listView.setFootVisiable(View.GONE);
			refreshEmptyState();
			break;
		case 112:
			// data is an adapter index, so 1 is added to match the list position that onItemClick
			// expects.
			onItemClick(null, null, ((Integer) data) + 1, 0);
			break;
		case 119:
			// first page: replace the list
			List<DynamicBean> list = (List<DynamicBean>) data;
			// A first page replaces all rows. An empty page leaves the visibility of the
			// container, empty and loading views as it was.
			adapter.clear();

			adapter.setDeletedChannelIds(presenter.getDeletedChannelIds());
			adapter.addDynamics(list);
			if (list == null || list.isEmpty()) {
				;
			} else {
				loadingView.setVisibility(View.GONE);
				listContainer.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);

			}
			listView.setFootText(getString(R.string.text_show_list_more), true);
			listView.setFootVisiable(View.GONE);
			// The "more" footer is shown only when presenter.getReady() returns false. When it
			// returns true, no footer is offered for paging.
			if (presenter.getReady()) {
				listView.setFootVisiable(View.GONE);
			} else {
				listView.setFootVisiable(View.VISIBLE);
			}
			break;
		case -1:
			// next page: append to the list
			loadingView.setVisibility(View.GONE);
			// A next page is appended after the deleted-channel set is passed on, so the adapter
			// can apply it to the new rows.
			adapter.setDeletedChannelIds(presenter.getDeletedChannelIds());
			List<DynamicBean> list2 = (List<DynamicBean>) data;
			adapter.addDynamics(list2);
			refreshEmptyState();
			if (presenter.getReady()) {
				listView.setFootVisiable(View.GONE);
			} else {
				listView.setFootVisiable(View.VISIBLE);
			}
			break;
		case 2:
			// Removes a post that was never accepted by the server from the list and the database,
			// without a server call.
			currentDynamic = (DynamicBean) data;
			reloadCircle();
			dismissProgressDialog();
			break;
		case -6:
			presenter.praise((DynamicBean) data);
			break;
		case -5:
			Object[] objs2 = (Object[]) data;
			// Layout of data: [0] post, [1] its position as an Integer, [2] the anchor view.
			confirmDeleteDynamic((View) objs2[2], (DynamicBean) objs2[0],
					((Integer) objs2[1]).intValue());
			break;
		case -16:
			openMemberInfo((DynamicBean) data);
			break;
		case -4: {
			// keep the refresh animation visible for at least one second
			final long elapsed = System.currentTimeMillis() - lastRefreshTime;
			if (lastRefreshTime > 0) {
				// Resetting to 0 here means only the first result after a pull is delayed.
				lastRefreshTime = 0;
				
				new Thread(new Runnable() {

					@Override
					public void run() {
						if(elapsed < 1000) {
							try {
								Thread.sleep(1000-elapsed);
							} catch (InterruptedException ex) {
								ex.printStackTrace();
							}
						}
						
						// handler was created in initViews on the UI thread, so the posted block
						// may safely touch views and the adapter.
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								if (refreshLayout != null)
									refreshLayout.setRefreshing(false);
								adapter.clear();
								onResult(data, -1);
							}
						});
					}
				}).start();
				break;
			}
			adapter.clear();
			onResult(data, -1);
			break;
		}
		case -19:
			// Layout of data used here: [0] post that owns the comment, [5] the comment view used
			// as anchor, [6] the comment.
			Object[] objs3 = (Object[]) data;
			currentDynamic = (DynamicBean) objs3[0];
			showCommentMenu((View) objs3[5], (UserInfo) objs3[6]);
			break;
		case -27:
			presenter.sendComment((String) data);
			break;
		case 170:
			toggleShield((LifeCircleFragmentHeaderBean) data);
			break;
		case -31:
			openChannelDetail(((DynamicBean) data).getChannelId());
			break;
		default:
			break;
		}
	}

	private void showCommentMenu(View view, final UserInfo info) {
		// Shows a copy/delete popup above a comment, horizontally centred just past the
		// commenter's name prefix.
		View promptView = View.inflate(this, R.layout.view_comment_popup, null);
		final PopupWindow menu = new PopupWindow(promptView, getResources()
				.getDimensionPixelSize(R.dimen.space_90),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		menu.setFocusable(true);
		menu.setOutsideTouchable(true);
		// PopupWindow needs a background drawable so that outside touches dismiss it on older
		// Android versions.
		menu.setBackgroundDrawable(new BitmapDrawable());

		int[] location = new int[2];
		view.getLocationOnScreen(location);
		promptView.findViewById(R.id.btn_delete).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						menu.dismiss();
						confirmDeleteComment(info);
					}
				});
		promptView.findViewById(R.id.btn_copy).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						menu.dismiss();
						SystemUtils.copyToClipboard(info.getContent());

					}
				});

		// Gravity 0 means the x and y values are absolute screen coordinates. Worked example: view
		// x 40, prefix width 120, popup width 180 and space_5 of 10 give 40 + 120 - 90 + 10 = 80.
		// The y value is the view top minus space_40 and space_5.
		menu.showAtLocation(
				view,
				0,
				(int) (location[0] + measureCommentPrefixWidth(info)
						- SApplication.getInstance().getResources()
								.getDimensionPixelSize(R.dimen.space_90)
						/ 2 + SApplication.getInstance().getResources()
						.getDimensionPixelSize(R.dimen.space_5)),
				location[1]
						- SApplication.getInstance().getResources()
								.getDimensionPixelSize(R.dimen.space_40)
						- SApplication.getInstance().getResources()
								.getDimensionPixelSize(R.dimen.space_5));
	}

	private float measureCommentPrefixWidth(UserInfo info) {
		// Rebuilds the name prefix of a comment so its pixel width can be measured at the
		// text_size_14 size.
		String prefix = "";
		// The reply form "nick <reply word> target：" is used only when a target name exists and
		// the target id is empty or differs from the author. A reply to oneself falls back to
		// "nick：".
		if (!AppUtils.isEmptyString(info.getTargetUserName())
				&& (AppUtils.isEmptyString(info.getTargetUserId()) || !info.getUserId()
						.equals(info.getTargetUserId()))) {
			prefix = info.getNickName()
					+ " "
					+ SApplication.getInstance().getResources()
							.getString(R.string.tv_target_reply) + " "
					+ info.getTargetUserName() + "\uff1a";

		} else {
			prefix = info.getNickName() + "\uff1a";
		}

		Paint paint = new Paint();
		paint.setTextSize(SApplication.getInstance().getResources()
				.getDimensionPixelSize(R.dimen.text_size_14));
		float width = AppUtils.measureTextWidth(paint, prefix);
		return width;
	}

	private void confirmDeleteComment(final UserInfo comment) {
		AppUtils.showConfirmDialog(this, R.string.dialog_msg_delete_comment,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only button value 1 starts the delete. Any other button closes the
						// dialog with no effect.
						switch (which) {
						case 1:
							presenter.deleteComment((comment.getId()));
							break;
						}
					}
				});
	}

	private void refreshEmptyState() {
		// Chooses between the list and the empty view from the adapter count. It also resets the
		// footer to its "show more" text with the true flag.
		if (adapter.getCount() == 0) {
			listContainer.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			listContainer.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}
		listView.setFootText(getString(R.string.text_show_list_more), true);
	}

	private void openMemberInfo(DynamicBean bean) {
		// The detail screen gets the post's channel id and the author's user id.
		Intent intent = new Intent(this, PersonDetailActivity.class);
		intent.putExtra("channel_id", bean.getChannelId());
		intent.putExtra("id", bean.getUserInfo().getUserId());
		startActivity(intent);
		this.overridePendingTransition(R.anim.push_bottom_in_400,
				R.anim.scale_center_out_400);
	}

	@Override
	protected ChannelPresenter getController() {
		// This is null until initViews has created the presenter.
		return presenter;
	}

	private void initViews() {
		// The handler must exist before any refresh result arrives, because code -4 posts its
		// delayed work through it.
		handler = new Handler();

		initTitle(R.string.title_circle, true);
		setRightViewBackground(R.drawable.btn_camera_selector);

		listView = (WidgetListView) findView(R.id.lv_circle);
		inputView = (ChatSimpleInputView) findView(R.id.ll_dynamic_state_input);
		// The 500-character cap is set both on the EditText filter and on the input view.
		inputView.getContentEditText().setFilters(
				new InputFilter[] { new InputFilter.LengthFilter(500) });
		inputView.setMaxLength(500);
		listContainer = (View) findView(R.id.ll_list);
		emptyView = (View) findView(R.id.tv_no);
		loadingView = (View) findView(R.id.ll_progressbar);

		adapter = new DynamicAdapter(this);
		adapter.setEventHandler(this);
		listView.setAdapter(adapter);

		refreshLayout = (WaveSwipeRefreshLayout) findView(R.id.main_swipe);
		setupRefreshLayout(refreshLayout);

		headerContainer = (LinearLayout) findView(R.id.lige_circle_header_ll);
		// The header adapter starts with an empty list, and loadHeaderData later fills it from the
		// server.
		headerAdapter = new LifeCircleHeaderAdapter(this, this, new ArrayList<LifeCircleFragmentHeaderBean>());
		((HorizontalListView) findView(R.id.lige_circle_header_lv)).setAdapter(headerAdapter);
		newMessageLayout = (View) findView(R.id.new_message);
		newMessageLayout.setOnClickListener(this);
		messageUserIcon = (ImageView) findView(R.id.message_user_icon);
		messageCountText = (TextView) findView(R.id.message_count);
		refreshMessageTip();

		// The presenter is created after the adapter and views, because its callbacks into
		// onResult use them.
		presenter = new CirclePresenter(this);
		inputView.setListener(this);

		// Without auto-login no data is requested, and both the empty view and the loading view
		// are hidden.
		if (SApplication.getInstance().isAutoLogin()) {
			presenter.loadCircle();
			loadHeaderData();
		} else {
			emptyView.setVisibility(View.GONE);
			loadingView.setVisibility(View.GONE);
		}
	}

	private void bindListeners() {
		listView.setOnItemClickListener(this);
		// Any touch down, touch up or cancel on the list closes the input bar. Returning false
		// lets the list still scroll and handle clicks.
		listView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					hideInputIfShown();
					break;
				}
				return false;
			}
		});
		refreshLayout.setOnRefreshListener(new WaveSwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// This timestamp is what code -4 measures to keep the animation up for at least
				// one second.
				lastRefreshTime = System.currentTimeMillis();
				listView.setFootVisiable(View.GONE);
				presenter.refresh();
				loadHeaderData();
			}

		});
		// A pull-up shows the loading footer text with the false flag and asks the presenter for
		// the next page, whose result arrives as code -1.
		listView.setMyPullUpListViewCallBack(new com.privivia.channel.view.WidgetListView.PullUpCallback() {

			@Override
			public void onPullUp() {
				listView.setFootText(getString(R.string.tv_loading), false);
				presenter.loadMore();
			}
		});

		IntentFilter filter = new IntentFilter("com.privivia.channel.constant.ACTION_CIRCLE_REFRESH");
		filter.addAction("com.privivia.channel.constant.ACTION_DYNAMIC_NOTIFY");
		filter.addAction("com.privivia.channel.constant.ACTION_DYNAMIC_DELETE");
		filter.addAction("com.privivia.channel.constant.ACTION_ACTIVITE_DELETE");
		filter.addAction("com.privivia.channel.constant.ACTION_CIRCLE_DELETE");
		filter.addAction("com.privivia.channel.constant.ACTION_CIRCLE_PARISE_REFRESH");
		filter.addAction("com.privivia.channel.constant.ACTION_CIRCLE_COMMENT_REFRESH");
		filter.addAction("com.privivia.channel.constant.ACTION_MODIFY_VCARD");
		filter.addAction("com.privivia.channel.constant.ACTION_EXIT_CHANNEL");
		filter.addAction("com.privivia.channel.constant.ACTION_CIRCLE_RESULT");
		filter.addAction("com.privivia.channel.constant.ACTION_CIRCLE_RELOAD");
		filter.addAction("com.privivia.channel.constant.ACTION_ACTIVITY_SUCCESS");
		filter.addAction("com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY");
		filter.addAction("action_dynamic_or_lifecircle");
		filter.addAction("tp_with_draw_my_same_channel"); // 接收更新和自己相关同频组撤回消息
		// From Android 13 on, a runtime receiver needs an export flag, and RECEIVER_NOT_EXPORTED
		// limits senders to this app. Older versions instead require senders to hold a permission
		// named after the package. The receiver is removed in onDestroy.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter, getPackageName() + ".permission.INTERNAL_BROADCAST", null);
		}

	}

	public boolean hideInputIfShown() {
		// Returns whether the bar was visible before the call. Code -3 runs either way, which
		// saves the draft and hides the keyboard.
		boolean shown = false;
		if (inputView != null) {
			shown = inputView.getVisibility() == View.VISIBLE;
			onResult(null, -3);
		}
		return shown;
	}

	private void confirmDeleteDynamic(final View anchor, final DynamicBean bean, final int position) {
		deletePosition = position;
		AppUtils.showConfirmDialog(this, R.string.dialog_msg_delete,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 1:
							deleteView = anchor;
							// State 0 is a post the server accepted, so the presenter deletes it
							// remotely. Any other state (sending or failed) is only dropped
							// locally through code 2.
							if (bean.getState() == 0)
								presenter.deleteDynamic(bean);
							else
								onResult(bean, 2);
							break;
						}
					}
				});
	}

	private void setupRefreshLayout(WaveSwipeRefreshLayout layout) {
		int color = getResources().getColor(R.color.color_757575);
		layout.setColorSchemeColors(color, color);
		layout.setWaveColor(getResources().getColor(R.color.color_f0f0f0));
		// Worked example: on a 1920-pixel-high screen, the wave may be pulled down at most 640
		// pixels.
		layout.setMaxDropHeight(SApplication.screenHeight / 3);
	}

	private void openPublicPicture(int type, int dynamicType) {
		Intent intent = new Intent(this, ChannelPublicPictureActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("dynamicType", dynamicType);
		intent.putExtra("is_live_circle", true);
		startActivity(intent);
	}

	private void reloadCircle() {
		// Removes currentDynamic from the adapter and then from the database, keyed by both its
		// message id and its dynamic id.
		adapter.removeDynamic(currentDynamic);
		ChannelDatabase.getInstance().deleteDynamic(currentDynamic.getMessageId(), currentDynamic.getDynamicId());
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.privivia.channel.constant.ACTION_CIRCLE_REFRESH".equals(action)) {
				parseDynamicList(intent, null);
			} else if ("com.privivia.channel.constant.ACTION_MODIFY_VCARD".equals(action)) {
				// The extras read here are named "name" and "channel_id", and their values are
				// passed on as the header file id and the image path.
				String headerFileId = intent.getStringExtra("name");
				String imgPath = intent.getStringExtra("channel_id");
				adapter.updateVCardName(headerFileId, imgPath);
			} else if ("com.privivia.channel.constant.ACTION_DYNAMIC_NOTIFY".equals(action)) {
				presenter.refresh();
			} else if ("com.privivia.channel.constant.ACTION_DYNAMIC_DELETE".equals(action)
					|| "com.privivia.channel.constant.ACTION_CIRCLE_DELETE".equals(action)
					|| "com.privivia.channel.constant.ACTION_ACTIVITE_DELETE".equals(action)) {
				String reqId = intent.getStringExtra("msgid");
				// With no "msgid", rows are removed by post id. Otherwise they are removed by
				// message id. The database delete is given both values.
				if (AppUtils.isEmptyString(reqId)) {
					adapter.removeById(intent.getStringExtra("id"));
				} else
					adapter.removeByMessageId(reqId);
				ChannelDatabase.getInstance().deleteDynamic(reqId, intent.getStringExtra("id"));
			
			} else if ("com.privivia.channel.constant.ACTION_CIRCLE_PARISE_REFRESH".equals(action)) {
				adapter.updatePraise(intent.getStringExtra("id"),
						(UserInfo) intent.getSerializableExtra("data"),
						intent.getIntExtra("num", 0));
			} else if ("com.privivia.channel.constant.ACTION_CIRCLE_COMMENT_REFRESH".equals(action)) {
				adapter.addComment(intent.getStringExtra("id"),
						(UserInfo) intent.getSerializableExtra("data"));
			} else if ("com.privivia.channel.constant.ACTION_EXIT_CHANNEL".equals(action)) {
				// Leaving a channel purges its posts from the database and the list before a fresh
				// server load.
				ChannelDatabase.getInstance().deleteChannelDynamics(intent.getStringExtra("channel_id"));
				adapter.removeByChannelId(intent.getStringExtra("channel_id"));
				presenter.refresh();
			} else if ("com.privivia.channel.constant.ACTION_CIRCLE_RESULT".equals(action)) {

				// State defaults to 2 when the extra is missing. State 0 means the server accepted
				// the post: its local placeholder is removed by message id and replaced by the
				// returned payload, or by a full refresh when no payload came. Other states only
				// update the stored and displayed state.
				int state = intent.getIntExtra("state", 2);
				String id = intent.getStringExtra("id");

				switch (state) {
				case 0:
					adapter.removeByMessageId(id);
					String data = intent.getStringExtra("data");
					if (AppUtils.isEmptyString(data)) {
						presenter.refresh();
					} else
						parseDynamicList(intent, id);

					break;
				default:
					ChannelDatabase.getInstance().updateDynamicState(id, state);
					adapter.updateState(id, state);
					break;
				}

			} else if ("com.privivia.channel.constant.ACTION_CIRCLE_RELOAD".equals(action)) {
				presenter.loadCircle();
			} else if ("com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY".equals(action)) {
				refreshMessageTip();
			} else if ("tp_with_draw_my_same_channel".equals(action)) {
				// Uses the channel id recorded by the last loadSameChannelDetail call. It is null
				// if none has run.
				new SameChannelJoiner(context, sameChannelId, 2, intent);
			} else if ("action_dynamic_or_lifecircle".equals(action)) {
				// a post published from here: once the server has it, the list shows it on top
				if (((DynamicCircleBean) intent.getSerializableExtra("extra_bean")).getState() == 0) {
					presenter.refresh();
				}
			} else if ("com.privivia.channel.constant.ACTION_ACTIVITY_SUCCESS".equals(action)) {
				String id = intent.getStringExtra("id");

				// Same pattern as state 0 of the circle-result branch: drop the placeholder, then
				// either refresh or let the presenter parse the returned activity.
				adapter.removeByMessageId(id);

				String data = intent.getStringExtra("data");
				if (AppUtils.isEmptyString(data))
					presenter.refresh();
				else
					presenter.parseActivityResult(intent,
							intent.getStringExtra("channel_id"), id);
			}
		}
	};

	@Override
	public void onDestroy() {
		// The receiver registered in bindListeners is removed before the base class tears down the
		// activity.
		this.unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.app_title_left_tv:
			finish();
			break;
		case R.id.app_title_right_tv:
			// Opens the publish popup, anchored to the loading view, with this activity as its
			// listener.
			new ChatInputPopup(this).show(loadingView, this);
			break;
		case R.id.new_message:
			// 进入新消息提示界面，并设置已读状态
			final Intent intent = new Intent(this, NotifityMessageTipActivity.class);
			// The tip screen gets the current notification rows, and they are then marked read in
			// the database. The 500 ms pause runs on the UI thread, and the tip is hidden only
			// after it.
			intent.putExtra("tipList", (Serializable) messageList);
			startActivity(intent);
			ChannelDatabase.getInstance().markDynamicNotifyRead();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			newMessageLayout.setVisibility(View.GONE);
			sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY_CIRCLE")); // 通知更新头像信息
			break;
		}
	}

	/**
	 * 刷新生活圈提示消息(头像和提示数，没有就隐藏)
	 */
	private void refreshMessageTip() {
		// Query 0 returns the rows the tip counts. The first row supplies the 100x100 avatar, and
		// the size gives the number shown.
		messageList = ChannelDatabase.getInstance().queryMyNotifyMessages(0);
		if (messageList.size() > 0) {
			ImageLoader.loadImage(this, messageList.get(0).getFromUserIcon(), 100, 100, messageUserIcon, 4);
			messageCountText.setText(getResources().getString(R.string.tv_new_message_count, messageList.size()));
			newMessageLayout.setVisibility(View.VISIBLE);
		} else {
			newMessageLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 加载顶部头像数据
	 */
	private void loadHeaderData() {
		PindaoApi.queryNotShieldChannels(new HttpCallbacks.ResponseListener() {
			@Override
			public void onSuccess(Object result) {
				List list = (ArrayList) result;
				// An empty result or a failed request hides the avatar strip. Otherwise the
				// adapter's items are replaced.
				if (list.size() == 0) {
					headerContainer.setVisibility(View.GONE);
				} else {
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

	/**
	 * 屏蔽或者取消屏蔽
	 */
	private void toggleShield(final LifeCircleFragmentHeaderBean bean) {
		showLoading();
		// Sends the bean's current shield flag as a string. On failure, the flag is toggled (1
		// becomes 0, anything else becomes 1) and the row at the bean's position is redrawn.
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

	/**
	 * 加入小镇故事聊天室
	 */
	private void joinChannel(final String channeId) {
		// The chat room is joined before the server call. If that fails, the user sees a toast and
		// no request is sent. If the server call then fails, the room is left again so no
		// membership lingers.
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
		Intent intent = new Intent(this, XC_ChannelDetailActivity.class);
		intent.putExtra("id", bean.getChannelId());
		intent.putExtra("name", bean.getChannelName());
		// The member count is passed as a String here, while the other detail screens receive the
		// raw value.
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
		// Routes by the user's relation to the channel. Type 1 opens the channel directly. Types 2
		// and 3 join as a tourist first and then open it with isTourist true. Type 4 joins the
		// same-topic group with user type 0. Type 6 joins the story room. Other types, and any
		// failed request, do nothing.
		PindaoApi.getChannelInfo(channelId, new HttpCallbacks.ResponseListener() {

			@Override
			public void onSuccess(Object result) {
				final ChannelDetailBean detail = (ChannelDetailBean) result;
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
			Intent intent = new Intent(this, ChannelDetailActivity.class);
			intent.putExtra("id", bean.getChannelId());
			intent.putExtra("name", bean.getChannelName());
			intent.putExtra("num", bean.getPersonNum());
			intent.putExtra("chattype", 2);
			intent.putExtra("channel_id", bean.getChannelId());
			intent.putExtra("isTourist", isTourist);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.scale_center_out_400);
		}
	}
	
	/**
	 * 开启同频组聊天室
	 * @param bean
	 */
	private void startSameChannelDetail(TP_ChannelBean bean) {
		Intent intent = new Intent(this, TP_ChannelDetailActivity.class);
		intent.putExtra("id", bean.getChannelId());
		intent.putExtra("name", bean.getChannelName());
		intent.putExtra("num", bean.getPersonNum());
		intent.putExtra("chattype", 2);
		intent.putExtra("channel_id", bean.getChannelId());
		// The top flag is passed as a boolean that is true only when getTopFlag returns 2.
		intent.putExtra("is_top", bean.getTopFlag()==2);
		intent.putExtra("tp_same_channel", bean);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.scale_center_out_400);
	}
	
	/**
	 * 加入同频组，打开聊天室
	 * @param channelId
	 */
	private void loadSameChannelDetail(final int userType, String channelId) {
		showLoading();
		// The id is recorded before the request, so the withdraw broadcast can use it even if the
		// join fails.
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

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// Taps within 400 ms of the previous one are ignored.
		if (AppUtils.isRapidRepeat(400)) {
			return;
		}

		// The list has one row before the adapter's rows, so list position 1 maps to adapter index
		// 0.
		final DynamicBean bean = adapter.getDynamic(position - 1);

		switch (bean.getState()) {
		// State 0 and any state other than 1 or 2 open a detail screen chosen by source flag. Only
		// source 2 uses the copy, and it shows a toast if copying failed. Source 3 opens the
		// activity detail. All other sources open the circle detail with the original bean.
		default:
			DynamicBean dynamic = new DynamicBean();
			try {
				AppUtils.copyProperties(bean, dynamic, DynamicBean.class);
			} catch (Exception e) {
				dynamic = null;
				e.printStackTrace();
			}
			switch (bean.getSourceFlag()) {
			case 3:
				Intent mIntent = new Intent(this, ActivityDetailActivity.class);
				mIntent.putExtra("activite_id", bean.getDynamicId());
				mIntent.putExtra("user_role", presenter.getUserRole(bean.getDynamicId()));
				mIntent.putExtra("channel_id", bean.getChannelId());
				ActiviteBean activeBean = new ActiviteBean();
				activeBean.setId(bean.getDynamicId());
				// The activity detail receives its id both through the intent and through the
				// activite bean stored in the application.
				SApplication.getInstance().setActivite(activeBean);
				startActivity(mIntent);
				this.overridePendingTransition(R.anim.push_bottom_in_400,
						R.anim.scale_center_out_400);
				break;
			case 2:
				if (dynamic == null) {
					SApplication.showToast(R.string.toast_data_exception);
					return;
				}
				Intent intent = new Intent(this, DynamicDetailInfoActivity.class);
				SApplication.getInstance().setDetailDynamic(dynamic);
				startActivity(intent);
				this.overridePendingTransition(R.anim.push_bottom_in_400,
						R.anim.scale_center_out_400);
				break;
			default:
				Intent intent2 = new Intent(this, CircleDetailInfoActivity.class);
				SApplication.getInstance().setDetailDynamic(bean);
				startActivity(intent2);
				this.overridePendingTransition(R.anim.push_bottom_in_400,
						R.anim.scale_center_out_400);
				break;
			}

			break;
		case 1:
			SApplication.showToast(R.string.toast_sending);
			break;
		case 2:
			// tap on a failed item resends it
			switch (bean.getSourceFlag()) {
			case 2:
				bean.setState(1);
				adapter.notifyDataSetChanged();
				new Thread(new Runnable() {
					@Override
					public void run() {
						if(presenter.isSending(bean.getMessageId())) {
						
						} else
							presenter.resendDynamic(bean);
					}
				}).start();
				break;
			case 3:
				bean.setState(1);
				adapter.notifyDataSetChanged();
				new Thread(new Runnable() {
					@Override
					public void run() {
						if(presenter.isSending(bean.getMessageId())) {
							
						} else
							presenter.resendActivity(bean,
								ChannelDatabase.getInstance().queryActivity(bean.getMessageId()));
					}
				}).start();
				break;
			case 1:
				bean.setState(1);
				adapter.notifyDataSetChanged();
				new Thread(new Runnable() {
					@Override
					public void run() {
						if(presenter.isSending(bean.getMessageId())) {
							
						} else
							presenter.resendDynamic(bean);
					}
				}).start();
				break;
			default:
				break;
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Back closes a visible input bar and consumes the key. Otherwise the base class
			// handles it.
			if (hideInputIfShown())
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_circle);
		// initViews must run first, because bindListeners attaches to the list, the refresh layout
		// and the presenter that initViews creates.
		initViews();
		bindListeners();
	}

}
