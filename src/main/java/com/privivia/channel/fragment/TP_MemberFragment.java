/*
 * Lists the channel's members in two expandable groups, managers first and ordinary users second,
 * fetched by the channel id from the host activity's intent. initData sets up the list and adapter
 * and starts the fetch; on success the role type is read from the host activity and updateList
 * rebuilds the group headers and child lists. Member actions arrive in onResult by action code and
 * are handed to the MemberManager presenter, while getParam exposes the channel id and the
 * selected member. Tapping a member opens their detail screen, and a receiver for two member
 * actions is registered in initListener and removed in onDestroy.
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
import com.privivia.channel.bean.CommonBean;
import com.privivia.channel.bean.TP_MemberInfoBean;
import com.privivia.channel.bean.TP_MemberListBean;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.ui.me.PersonDetailActivity;
import com.privivia.channel.ui.samechannel.TP_ChannelDetailActivity;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.view.PopupManager;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class TP_MemberFragment extends BaseHomeFragment implements View.OnClickListener {
	private ExpandableListView listView;
	/**
	 * Each instance of this fragment has its own presenter bound to it.
	 */
	private MemberManager presenter = new MemberManager(this);
	private TP_MemberListBean listBean;
	private ArrayList<TP_MemberInfoBean> userList = new ArrayList<>();
	private ArrayList<TP_MemberInfoBean> managerList = new ArrayList<>();
	/**
	 * Index 0 holds managers and index 1 users, matching the header order built in updateList.
	 */
	private ArrayList<ArrayList<TP_MemberInfoBean>> groupList = new ArrayList<>();
	private MemberListAdapter2 adapter;
	/**
	 * Stays -1 until the first successful load copies the host activity's role type; it is passed
	 * to the adapter and to the member popup.
	 */
	private int tabIndex = -1;
	/**
	 * Set by action -2 and returned through getParam(-3).
	 */
	private TP_MemberInfoBean selectedMember;
	private Context context;
	public TP_MemberFragment() {
		super();
	}
	/**
	 * The context passed here is kept in a field. A fragment recreated
	 * through the no-arg constructor has a null context here.
	 */
	public TP_MemberFragment(Context context) {
		super();
		this.context = context;
	}
	public static TP_MemberFragment newInstance(Context cn) {
		TP_MemberFragment fm = new TP_MemberFragment(cn);
		

		return fm;
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.tp_member_info_fragment;
	}

	@Override
	protected void initData() {
		setInitialState();
		// channelId is an inherited field; it is read before the first request, which sends it.
		channelId = getActivity().getIntent().getStringExtra("channel_id");
		
		listView = (ExpandableListView) findView(R.id.lv_member);
		// Null removes the default expand and collapse arrow.
		listView.setGroupIndicator(null);

		adapter = new MemberListAdapter2(getActivity());
		adapter.setClickListener(this);
		listView.setAdapter(adapter);
		loadData();
	}
	
	private void loadData() {
		loadMemberList();
	}

	/**
	 * Same as the initial load: the whole list is fetched again and replaces what is shown.
	 */
	public void refreshMembers() {
		loadMemberList();
	}

	/**
	 * The loaded manager or member with this user id, or null when the list holds none.
	 */
	public TP_MemberInfoBean getMember(String userId) {
		for (ArrayList<TP_MemberInfoBean> group : groupList) {
			for (TP_MemberInfoBean member : group) {
				// Managers are searched before users, so an id found in both returns the manager
				// entry; every loaded member needs a non-null user id here.
				if (member.getUserId().equals(userId)) {
					return member;
				}
			}
		}
		return null;
	}
	
	private void loadMemberList() {
		PindaoApi.getSameTopicUserList(channelId, new HttpCallbacks.ResponseListener() {
			@Override
			public void onSuccess(Object response) {
				// The host activity must be a TP_ChannelDetailActivity, or this cast throws; on
				// failure nothing changes and the current lists stay.
				TP_ChannelDetailActivity parent = ((TP_ChannelDetailActivity)getActivity());
				tabIndex = parent.getRoleType();
				listBean = (TP_MemberListBean) response;
				userList = listBean.getUserList();
				managerList = listBean.getManagerList();
				updateList();
			}

			@Override
			public void onFailure(Object response) {
			}
		});
	}
	
	@Override
	public Object getParam(int action) {
		switch (action) {
		case -1:
			return channelId;
		case -3:
			return selectedMember;
		}
		return null;
	}
	
	/**
	 * Builds one header per group from the response: with 2 managers and 15 users of whom 9 are
	 * men and 6 women, the headers carry 2, then 15 with 9 and 6. The group list is cleared and
	 * refilled with the new list objects before it goes to the adapter.
	 */
	private void updateList() {
		ArrayList<CommonBean> groups = new ArrayList<>();
		CommonBean groupManager = new CommonBean();
		groupManager.setCount(managerList.size());
		groups.add(groupManager);
		CommonBean groupUser = new CommonBean();
		groupUser.setCount(userList.size());
		groupUser.setMaleCount(listBean.getManNum());
		groupUser.setFemaleCount(listBean.getWomanNum());
		groups.add(groupUser);
		adapter.updateGroups(groups, tabIndex);
		listView.expandGroup(0);
		listView.expandGroup(1);
		groupList.clear();
		groupList.add(managerList);
		groupList.add(userList);
		adapter.setMemberGroups(groupList);
		adapter.notifyDataSetChanged();
	}
	@Override
	public void onResult(Object data, int action) {
		switch(action) {
		case -4:
			hideLoading();
			adapter.updateFollowState(listView, (TP_MemberInfoBean)data);
			break;
		case 103:
			hideLoading();
			adapter.removeMember(((TP_MemberInfoBean)data).getUserId());
			break;
		case 112:
			new PopupManager(getActivity()).showTpMemberPopup(listView, (TP_MemberInfoBean)data, this, tabIndex);
			break;
		case -2:
			// The member is stored before attentionTpMember runs, so getParam(-3) already returns
			// it.
			selectedMember = (TP_MemberInfoBean)data;
			presenter.attentionTpMember();//关注成员
			
			break;
		case 3:
			hideLoading();
			break;
		case -10:
			confirmDelete((TP_MemberInfoBean)data);
			break;
		case 102:
			hideLoading();
			break;
		case -7:
			presenter.silenceTpMember((TP_MemberInfoBean) data, 10, "mm");
			break;
		case 105:
			isSilenceing = true;
			break;
		case -9:
			presenter.cancelTpSilenceMember((TP_MemberInfoBean) data);
			break;
		case 1:
			showLoading();
			break;
		}
	}
	
	private boolean isSilenceing = true;

	/**
	 * Only which == 1 acts: a member with role type 4 is removed, and any other role is changed to
	 * 3.
	 */
	private void confirmDelete(final TP_MemberInfoBean member) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case 1:
					if (member.getRoleType() == 4) {
						presenter.removeTpMember(member);
					} else {
						presenter.changeRole(member, 3);
					}
					break;
				default:
					break;
				}
				
			}
		};
		AppUtils.showConfirmDialog(getActivity(), R.string.dialog_msg_delete_member, listener);
	}
	
	private void setInitialState() {
		prepareLoading(false);
	}

	@Override
	protected AnimatedExpandableAdapter getFooterAdapter() {
		return adapter;
	}

	@Override
	protected void initListener() {
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			@Override
			public boolean onChildClick(ExpandableListView parent, View view,
					int groupPosition, int childPosition, long id)
			{
				Intent intent = new Intent(getActivity(), PersonDetailActivity.class);
				intent.putExtra("channel_id", channelId);
				// The member from the tapped position goes into the intent both as the "data"
				// extra and, by its user id, as the "id" extra.
				intent.putExtra("data", adapter.getMember(groupPosition, childPosition));
				intent.putExtra("id", adapter.getMember(groupPosition, childPosition).getUserId());
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.push_bottom_in_400, R.anim.scale_center_out_400);
				return false;
			}
		});
		IntentFilter intentFilter = new IntentFilter("com.privivia.channel.constant.ACTION_MODIFY_VCARD");
		intentFilter.addAction("com.privivia.channel.constant.ACTION_MODIFY_MEMBER_STATUS");
		// Same export rule as in the post list: not exported on API 33 and later, guarded by the
		// internal permission before that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(receiver, intentFilter, getActivity().getPackageName() + ".permission.INTERNAL_BROADCAST", null);
		}
	}
	
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.privivia.channel.constant.ACTION_MODIFY_MEMBER_STATUS".equals(intent.getAction())) {
				intent.getIntExtra("type", -1);
			}
		}
	};

	@Override
	protected ChannelPresenter getController() {
		return presenter;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}
	
	@Override
	public void onDestroy() {
		// The receiver field is never null, so this relies on initListener having registered it;
		// unregistering a receiver that was never registered throws IllegalArgumentException.
		if (receiver!=null) getActivity().unregisterReceiver(receiver);
		super.onDestroy();
	}
}
