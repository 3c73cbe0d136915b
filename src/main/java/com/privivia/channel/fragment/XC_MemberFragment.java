/*
 * Loads a channel's members and shows them in an expandable list, with a managers group followed
 * by a residents group; the group headers carry counts and the male and female split. initData
 * builds the list and adapter and calls loadMemberList, whose success reads the viewer's role from
 * the host activity and hands both lists to bindMemberData. Popup and presenter results return
 * through onResult by request code, and deleting a resident goes through a confirmation dialog and
 * removeChannelUser. A receiver registered in initListener and removed in onDestroy drops members
 * who exit or are kicked, closes the screen when the signed-in account is the one leaving, and
 * reloads when another user joins.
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
import android.widget.ExpandableListView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.MemberManager;
import com.privivia.channel.adapter.AnimatedExpandableAdapter;
import com.privivia.channel.adapter.MemberListAdapter2;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.CommonBean;
import com.privivia.channel.bean.TP_MemberInfoBean;
import com.privivia.channel.bean.TP_MemberListBean;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.ui.me.PersonDetailActivity;
import com.privivia.channel.ui.smalltownstory.XC_ChannelDetailActivity;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.ToastUtils;
import com.privivia.channel.view.PopupManager;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class XC_MemberFragment extends BaseHomeFragment implements View.OnClickListener {

	private ArrayList<TP_MemberInfoBean> userList =

	new ArrayList<TP_MemberInfoBean>();

	private ArrayList<TP_MemberInfoBean> managerList =

	new ArrayList<TP_MemberInfoBean>();

	/**
	 * After a load this holds managerList at index 0 and userList at index 1, the same order as
	 * the adapter groups.
	 */
	private ArrayList<ArrayList<TP_MemberInfoBean>> groupList =

	new ArrayList<ArrayList<TP_MemberInfoBean>>();

	private TP_MemberListBean memberListBean;

	/**
	 * Each instance has its own presenter bound to it.
	 */
	private MemberManager memberPresenter = new MemberManager(this);

	private ExpandableListView memberListView;

	private MemberListAdapter2 memberAdapter;

	/**
	 * The viewer's role from the host activity, -1 until the first list arrives; it is passed to
	 * the adapter and to the member popup.
	 */
	private int currentRole = -1;

	/**
	 * Set only by the one-argument constructor; the no-argument constructor leaves it null.
	 */
	private Context context;

	/**
	 * Set by code -2 before attentionTpMember runs, and returned for getParam(-3).
	 */
	private TP_MemberInfoBean selectedMember;

	private boolean canOperate = true;

	public XC_MemberFragment() {

	}

	/**
	 * The ValidFragment suppression on the class covers this constructor; a fragment the system
	 * rebuilds goes through the no-argument one, where context stays null.
	 */
	public XC_MemberFragment(Context context) {

		this.context = context;
	}

	public static XC_MemberFragment newInstance(Context context) {
		XC_MemberFragment fragment = new XC_MemberFragment(context);
		return fragment;
	}

	@Override
	protected int getLayoutId() {

		return R.layout.tp_member_info_fragment;
	}

	@Override
	protected void initData() {

		disablePullRefresh();
		// channelId is inherited from the base class and filled here from the host intent, before
		// any request uses it.
		channelId = getActivity().getIntent().getStringExtra("channel_id");
		memberListView = (ExpandableListView) findView(R.id.lv_member);
		// Passing null removes the default expand arrow.
		memberListView.setGroupIndicator(null);
		memberAdapter = new MemberListAdapter2(getActivity());
		memberAdapter.setClickListener(this);
		memberListView.setAdapter(memberAdapter);

		initData7();
	}

	private void initData7() {

		loadMemberList();
	}

	/**
	 * The loaded manager or resident with this user id, or null when the list holds none.
	 */
	public TP_MemberInfoBean getMember(String userId) {
		// Searches managers before residents and returns the first match; it returns null before
		// the first load, since groupList is empty then.
		for (ArrayList<TP_MemberInfoBean> group : groupList) {
			for (TP_MemberInfoBean member : group) {
				if (member.getUserId().equals(userId)) {
					return member;
				}
			}
		}
		return null;
	}

	private void loadMemberList() {

		PindaoApi.getStoryChannelUserList(channelId, new HttpCallbacks.ResponseListener() {
			@Override
			public void onSuccess(Object obj) {
				XC_ChannelDetailActivity activity =

				(XC_ChannelDetailActivity) getActivity();
				// A null activity means the fragment is no longer attached, so the response is
				// dropped; the host must be XC_ChannelDetailActivity for the cast.
				if (activity == null) {
					return;
				}

				currentRole = activity.getRoleType();
				memberListBean = (TP_MemberListBean) obj;
				userList = memberListBean.getUserList();
				managerList = memberListBean.getManagerList();
				bindMemberData();
			}

			@Override
			public void onFailure(Object obj) {
				// Failure only shows a toast and keeps any list already on screen.
				ToastUtils.show("居民列表获取失败");
			}
		});
	}

	@Override
	public Object getParam(int type) {

		switch (type) {
		case -1:
			return channelId;
		case -3:
			return selectedMember;
		}
		return null;
	}

	private void bindMemberData() {

		// For example, 2 managers and 15 residents with 8 men and 7 women give headers counting 2
		// and 15, and the second header also carries 8 and 7.
		ArrayList<CommonBean> groups = new ArrayList<CommonBean>();

		CommonBean manager = new CommonBean();

		manager.setCount(managerList.size());

		groups.add(manager);

		CommonBean member = new CommonBean();

		member.setCount(userList.size());

		member.setMaleCount(memberListBean.getManNum());

		member.setFemaleCount(memberListBean.getWomanNum());

		groups.add(member);

		memberAdapter.updateGroups(groups, currentRole);

		// Both groups start expanded.
		memberListView.expandGroup(0);

		memberListView.expandGroup(1);

		// Clearing first makes a reload, such as the one after a join broadcast, replace both
		// groups rather than append them.
		groupList.clear();

		groupList.add(managerList);

		groupList.add(userList);

		memberAdapter.setMemberGroups(groupList);

		memberAdapter.notifyDataSetChanged();
	}

	@Override
	protected ChannelPresenter getController() {
		return memberPresenter;
	}

	@Override
	public void onResult(Object obj, int requestCode) {

		// Codes 1, 3 and 102 only toggle the loading view; the other codes act on a member or, for
		// 105, reset canOperate.
		switch (requestCode) {
		case 1:
			showLoading();
			break;
		case 3:
			hideLoading();
			break;
		case 102:
			hideLoading();
			break;
		case 112:
			// Opens the member popup for the tapped member, passing this fragment for its results
			// and the viewer's role.
			new PopupManager(getActivity()).showTpMemberPopup(memberListView,
					(TP_MemberInfoBean) obj, this, currentRole);
			break;
		case -10:
			confirmDelete((TP_MemberInfoBean) obj);
			break;
		case -2:
			selectedMember = (TP_MemberInfoBean) obj;
			memberPresenter.attentionTpMember();
			break;
		case -4:
			hideLoading();
			memberAdapter.updateFollowState(memberListView,
					(TP_MemberInfoBean) obj);
			break;
		case -7:
			// Silencing passes 10 and "mm" unchanged to the presenter.
			memberPresenter
					.silenceTpMember((TP_MemberInfoBean) obj, 10, "mm");
			break;
		case -9:
			memberPresenter.cancelTpSilenceMember((TP_MemberInfoBean) obj);
			break;
		case 105:
			canOperate = true;
			break;
		}
	}

	private void confirmDelete(final TP_MemberInfoBean member) {

		AppUtils.showConfirmDialog(getActivity(),
				R.string.dialog_msg_delete_member, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
						case 1:
							// After confirmation only members whose role type is 4 are deleted;
							// for any other role the confirm does nothing.
							if (member.getRoleType() == 4) {
								deleteMember(member);
							}
							break;
						}
					}
				});
	}

	/**
	 * 删除居民
	 * 
	 * @param member
	 */
	private void deleteMember(final TP_MemberInfoBean member) {

		showLoading();
		// On success only that member's row is removed from the adapter, with no reload; failure
		// just hides the loading view.
		PindaoApi.removeChannelUser(member.getUserId(), channelId,
				new HttpCallbacks.ResponseListener() {
					@Override
					public void onSuccess(Object obj) {
						hideLoading();
						memberAdapter.removeMember(member.getUserId());
					}

					@Override
					public void onFailure(Object obj) {
						hideLoading();
					}
				});
	}

	private void disablePullRefresh() {
		prepareLoading(false);
	}

	@Override
	protected AnimatedExpandableAdapter getFooterAdapter() {
		return memberAdapter;
	}

	@Override
	protected void initListener() {

		memberListView
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						// The detail screen gets the channel id, the whole member object and its
						// user id; returning false leaves the click unconsumed.
						Intent intent = new Intent(getActivity(),
								PersonDetailActivity.class);
						intent.putExtra("channel_id", channelId);
						intent.putExtra("data", memberAdapter.getMember(
								groupPosition, childPosition));
						intent.putExtra("id", memberAdapter.getMember(

						groupPosition, childPosition).getUserId());
						startActivity(intent);
						getActivity()
								.overridePendingTransition(
										R.anim.push_bottom_in_400,
										R.anim.scale_center_out_400);
						return false;
					}
				});
		// The vcard, member-status, kick, exit and join actions are registered for the
		// branches below.
		IntentFilter filter = new IntentFilter(
				"com.privivia.channel.constant.ACTION_MODIFY_VCARD");
		filter.addAction("com.privivia.channel.constant.ACTION_MODIFY_MEMBER_STATUS");
		filter.addAction("com.privivia.channel.constant.ACTION_KICKED_EXIT_CHANNEL");
		filter.addAction("com.privivia.channel.constant.ACTION_EXIT_CHANNEL");
		filter.addAction("com.privivia.channel.constant.ACTION_JOIN_CHANNEL");
		// On API 33 and later the receiver is not exported; on older releases senders need the
		// app's internal broadcast permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(memberReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(memberReceiver, filter, getActivity().getPackageName() + ".permission.INTERNAL_BROADCAST", null);
		}
	}

	BroadcastReceiver memberReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String aciton = intent.getAction();
			if ("com.privivia.channel.constant.ACTION_MODIFY_MEMBER_STATUS".equals(aciton)) {
				intent.getIntExtra("type", -1);
			} else if ("com.privivia.channel.constant.ACTION_KICKED_EXIT_CHANNEL"
					.equals(aciton)) {
				String memberId = intent.getStringExtra("userId");
				// When the account itself left or was kicked, the screen closes. Otherwise only
				// that row is removed.
				if (SApplication.getInstance().getAccountId().equals(memberId)) {
					getActivity().finish();
				} else {
					memberAdapter.removeMember(memberId);
				}
			} else if ("com.privivia.channel.constant.ACTION_EXIT_CHANNEL".equals(aciton)) {
				String memberId = intent.getStringExtra("userId");
				if (SApplication.getInstance().getAccountId().equals(memberId)) {
					getActivity().finish();
				} else {
					memberAdapter.removeMember(memberId);
				}
			} else if ("com.privivia.channel.constant.ACTION_JOIN_CHANNEL".equals(aciton)) {
				String memberId = intent.getStringExtra("userId");
				// A join by another user reloads the whole list; the account's own join changes
				// nothing here.
				if (!SApplication.getInstance().getAccountId().equals(memberId))
					initData7();
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in initListener.
		if (memberReceiver != null)
			getActivity().unregisterReceiver(memberReceiver);
		super.onDestroy();
	}
}
