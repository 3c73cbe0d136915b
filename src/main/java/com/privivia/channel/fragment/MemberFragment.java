/*
 * Shows a channel's members in an expandable list with two groups, admins and ordinary members,
 * and turns actions picked in that list into MemberManager requests. Results come back through
 * onResult as integer codes: some only toggle the loading indicator, some patch the adapter in
 * place, and code 101 replaces both groups and rebuilds their header counts. Data is loaded in
 * initData and reloaded on becoming visible once five minutes have passed. A receiver registered
 * in initListener and unregistered in onDestroy keeps the adapter in step with admin, exit, join
 * and profile broadcasts, and finishes the activity when the current account leaves.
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
import com.privivia.channel.activity2.ChannelActionTask;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.MemberManager;
import com.privivia.channel.adapter.AnimatedExpandableAdapter;
import com.privivia.channel.adapter.MemberListAdapter4;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.CommonBean;
import com.privivia.channel.bean.MemberInfoBean;
import com.privivia.channel.ui.channel.ChannelSearchLocalActivity;
import com.privivia.channel.ui.me.PersonDetailActivity;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.view.PopupManager;

import java.util.ArrayList;

/**
 * Lint's fragment-constructor check is suppressed because of the Context constructor; that
 * constructor leaves presenter unset, so newInstance assigns it afterwards.
 */
@SuppressLint("ValidFragment")
public class MemberFragment extends BaseHomeFragment implements View.OnClickListener {
	
	private ExpandableListView memberListView;
	private MemberListAdapter4 memberAdapter;
 	private ArrayList<MemberInfoBean> adminList = new ArrayList<MemberInfoBean>();
	private ArrayList<MemberInfoBean> memberList = new ArrayList<MemberInfoBean>();
	private ArrayList<ArrayList<MemberInfoBean>> memberGroups;
	private MemberInfoBean selectedMember;
	/**
	 * Stays -1 until result code 168 arrives; it is handed to the member popup and to the search
	 * screen.
	 */
	private int role = -1;
	/**
	 * Together with lastLoadTime, lets setUserVisibleHint reload only after a first load and only
	 * when the last one is old enough.
	 */
	private boolean loaded;
	private long lastLoadTime = 0;
	private Context context;
	
	/**
	 * Each MemberFragment instance has its own presenter bound to that fragment.
	 */
	private MemberManager presenter;
	public MemberFragment() {
		presenter = new MemberManager(this);
	}
	public MemberFragment(Context context) {
		this.context = context;
	}
	
	public static MemberFragment newInstance(Context context) {
		MemberFragment memberFragment = new MemberFragment(context);
		memberFragment.presenter = new MemberManager(memberFragment);
		return memberFragment;
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.member_info_fragment;
	}

	@Override
	protected void onBeforeInit() {
		// channelId comes from the base class; when it is empty, the hosting activity's
		// "channel_id" extra is used instead.
		if (AppUtils.isEmptyString(channelId)) {
			channelId = getActivity().getIntent().getStringExtra("channel_id");
		}
	}
	
	@Override
	protected void initData() {
		prepareLoading(false);

		memberListView = (ExpandableListView) findView(R.id.lv_member);
		// Passing null removes the list's default expand arrow.
		memberListView.setGroupIndicator(null);
		memberAdapter = new MemberListAdapter4(getActivity());
		memberAdapter.setListener(this);
		memberListView.setAdapter(memberAdapter);
		
		// Runs last because results of the load patch memberAdapter, which must already exist.
		loadData();
	}

	@Override
	public Object getParam(int flag) {
		// Lets the presenter pull values by flag: -3 gives the selected member, -1 the channel id,
		// and any other flag null.
		Object param = null;
		switch (flag) {
		case -3:
			param = selectedMember;
			break;
		case -1:
			param = channelId;
			break;
		default:
			break;
		}
		return param;
	}

	@Override
	public void onResult(Object data, int what) {
		switch (what) {
		case -2:
			// Kept so that getParam(-3) can hand this member out while the follow request is
			// pending.
			selectedMember = (MemberInfoBean) data;
			presenter.attentionMember();
			break;
		case -4:
			hideLoading();
			memberAdapter.refreshFollowState(memberListView, (MemberInfoBean) data);
			break;
		case -5:
			showLoading();
			// Silence codes map to an amount and a unit string passed through unchanged: -5 is 2
			// "dd", -6 is 7 "dd", -7 is 10 "mm", -8 is 1 "dd".
			presenter.silenceMember((MemberInfoBean) data, 2, "dd");
			break;
		case 3:
			hideLoading();
			break;
		case -7:
			presenter.silenceMember((MemberInfoBean) data, 10, "mm");
			break;
		case -8:
			presenter.silenceMember((MemberInfoBean) data, 1, "dd");
			break;
		case -9:
			presenter.cancelSilenceMember((MemberInfoBean) data);
			break;
		case 1:
			showLoading();
			break;
		case 6:
			hideLoading();
			memberAdapter.moveMemberToAdmins(((MemberInfoBean) data).getUserId());
			break;
		case 7:
			hideLoading();
			memberAdapter.moveAdminToMembers(((MemberInfoBean) data).getUserId());
			break;
		case 5:
			hideLoading();
			break;
		case 8:
			hideLoading();
			memberAdapter.removeMember(((MemberInfoBean) data).getUserId());
			break;
		case 112:
			new PopupManager(getActivity()).showMemberPopup(memberListView, (MemberInfoBean) data, this, role);
			break;
		case -10:
			showDeleteDialog((MemberInfoBean) data);
			break;
		case -11:
			// Codes -11 and -12 request roles 1 and 2; the delete dialog uses role 3.
			presenter.changeRole((MemberInfoBean) data, 1);
			break;
		case -12:
			presenter.changeRole((MemberInfoBean) data, 2);
			break;
		case 168:
			String tempStr = data.toString();
			// The role arrives as any object whose string form is parsed, so a non-numeric value
			// throws NumberFormatException.
			role = Integer.parseInt(data.toString());
			memberAdapter.setMemberRole(role);
			break;
		case -6:
			presenter.silenceMember((MemberInfoBean) data, 7, "dd");
			break;
		case 101:
			// Unchecked cast; index 0 must hold admins and index 1 members, and a list with fewer
			// than two groups throws IndexOutOfBoundsException.
			memberGroups = (ArrayList<ArrayList<MemberInfoBean>>) data;
			if (memberGroups != null) {
				adminList = memberGroups.get(0);
				memberList = memberGroups.get(1);
				ArrayList<CommonBean> head = new ArrayList<CommonBean>();
				CommonBean bean = new CommonBean();
				// The admin header carries only a count, while the member header also splits by
				// sex: members with sex 1, 2, 2 and 0 give count 4, maleCount 1 and femaleCount 2.
				bean.setCount(adminList.size());
				head.add(bean);
				CommonBean bean2 = new CommonBean();
				bean2.setCount(memberList.size());
				int maleCount = 0;
				int femaleCount = 0;
				for (MemberInfoBean memberInfoBean : memberList) {
					switch (memberInfoBean.getSex()) {
					case 1:
						maleCount++;
						break;
					case 2:
						femaleCount++;
						break;
					default:
						break;
					}
				}
				bean2.setMaleCount(maleCount);
				bean2.setFemaleCount(femaleCount);
				head.add(bean2);
				if (memberAdapter != null) {
					memberAdapter.setGroupHeaders(head);
				}
				// Only the members group is expanded here; the admin group is left as it was.
				memberListView.expandGroup(1);
				memberAdapter.setGroupMembers(memberGroups);
				memberAdapter.notifyDataSetChanged();

				// The adapter's self nickname for this channel is cached in the application and
				// then written into ChannelDatabase as the sender name for the channel.
				SApplication.getInstance().putChannelNickName(channelId, memberAdapter.getSelfNickName());
				
				ChannelDatabase.getInstance().updateSenderName(channelId, SApplication.getInstance().getChannelNickName(channelId));
			}
			break;
		case 102:
			hideLoading();
			break;
		default:
			break;
		}
	}

	/**
	 * Returns null and shows a toast both when jid is empty and when the adapter holds no member
	 * with that id.
	 */
	public MemberInfoBean findMember(String jid) {
		MemberInfoBean mi = null;
		if (AppUtils.isEmptyString(jid)) {
			SApplication.showToast(R.string.toast_no_user);
		} else {
			mi = memberAdapter.findMemberById(jid);
			if (mi == null) {
				SApplication.showToast(R.string.toast_no_user);
			}
		}

		return mi;
	}

	private void showDeleteDialog(final MemberInfoBean member) {
		AppUtils.showConfirmDialog(getActivity(), R.string.dialog_msg_delete_member, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only button value 1 acts: a member whose roleType is 4 is removed outright,
				// anyone else is moved to role 3 instead.
				switch (which) {
				case 1:
					if (member.getRoleType() == 4) {
						presenter.removeMember(member);
					} else {
						presenter.changeRole(member, 3);
					}
					break;
				default:
					break;
				}
			}
		});
	}
	@Override
	protected AnimatedExpandableAdapter getFooterAdapter() {
		return memberAdapter;
	}
	
	/**
	 * Requests the member list and the current user's role together, then records the time and
	 * marks the fragment as loaded.
	 */
	private void loadData() {
		presenter.loadUserList();
		new ChannelActionTask(this).loadRole();
		lastLoadTime = System.currentTimeMillis();
		loaded = true;
	}
	
	@Override
	protected void initListener() {
		memberListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Uses the hosting activity as the Context.
				Intent intent = new Intent(getActivity(), PersonDetailActivity.class);
				intent.putExtra("channel_id", channelId);
				// The whole member is passed as "data" and its user id separately as "id".
				intent.putExtra("data", memberAdapter.getChildMember(groupPosition, childPosition));
				intent.putExtra("id", memberAdapter.getChildMember(groupPosition, childPosition).getUserId());
				 
				MemberFragment.this.startActivity(intent);
				getActivity().overridePendingTransition(R.anim.push_bottom_in_400, R.anim.scale_center_out_400);
				// Returning false leaves the click unconsumed by this listener.
				return false;
			}
		});
		((View) findView(R.id.ll_search)).setOnClickListener(this);
		
		IntentFilter filter = new IntentFilter("com.privivia.channel.constant.ACTION_MODIFY_VCARD");
		filter.addAction("com.privivia.channel.constant.ACTION_MODIFY_MEMBER_STATUS");
		filter.addAction("com.privivia.channel.constant.ACTION_ADD_ADMIN");
		filter.addAction("com.privivia.channel.constant.ACTION_REMOVE_ADMIN");
		filter.addAction("com.privivia.channel.constant.ACTION_KICKED_EXIT_CHANNEL");
		filter.addAction("com.privivia.channel.constant.ACTION_EXIT_CHANNEL");
		filter.addAction("com.privivia.channel.constant.ACTION_JOIN_CHANNEL");
		// From Android 13 the receiver is registered as not exported; on older versions senders
		// must hold the app's INTERNAL_BROADCAST permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(receiver, filter, getActivity().getPackageName() + ".permission.INTERNAL_BROADCAST", null);
		}
	}

	@Override
	protected ChannelPresenter getController() {
		return presenter;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			if (loaded) {
				// 超过5分钟重新load
				if (System.currentTimeMillis() - lastLoadTime >= 300000) {
					lastLoadTime = System.currentTimeMillis();
					presenter.loadUserList();
					new ChannelActionTask(this).loadRole();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_search:
			openSearch();
			break;
		default:
			break;
		}
	}

	private void openSearch() {
		Intent intent = new Intent(getActivity(), ChannelSearchLocalActivity.class);
		intent.putExtra("channel_id", channelId);
		intent.putExtra("role", role);
		// memberGroups is null until result code 101 has arrived, so the search screen can receive
		// no list.
		intent.putExtra("member_list", memberGroups);
		startActivityForResult(intent, 2);
	}

	@Override
	public void onDestroy() {
		// Unregisters before the base class is destroyed, while getActivity still returns the
		// host.
		getActivity().unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.privivia.channel.constant.ACTION_ADD_ADMIN".equals(action)) {
				// Extra key names are used exactly as senders spell them.
				memberAdapter.moveMemberToAdmins(intent.getStringExtra("beGantedUserId"));
			} else if ("com.privivia.channel.constant.ACTION_REMOVE_ADMIN".equals(action)) {
				memberAdapter.moveAdminToMembers(intent.getStringExtra("beRemoveedUserId"));
			} else if ("com.privivia.channel.constant.ACTION_KICKED_EXIT_CHANNEL".equals(action)) {
				String userId = intent.getStringExtra("userId");
				// When the departing user is the current account the whole screen closes;
				// otherwise only that row is removed.
				if (SApplication.getInstance().getAccountId().equals(userId)) {
					getActivity().finish();
				} else {
					memberAdapter.removeMember(userId);
				}
			} else if ("com.privivia.channel.constant.ACTION_EXIT_CHANNEL".equals(action)) {
				String userId = intent.getStringExtra("userId");
				if (SApplication.getInstance().getAccountId().equals(userId)) {
					getActivity().finish();
				} else {
					memberAdapter.removeMember(userId);
				}
			} else if ("com.privivia.channel.constant.ACTION_JOIN_CHANNEL".equals(action)) {
				String userId = intent.getStringExtra("userId");
				if (!SApplication.getInstance().getAccountId().equals(userId)) {
					// A join by someone else triggers a full reload, which also resets the
					// five-minute timer.
					loadData();
				}
			} else if ("com.privivia.channel.constant.ACTION_MODIFY_VCARD".equals(action)) {
				memberAdapter.setSelfNickName(intent.getStringExtra("name"));
				// After updating the own nickname, ACTION_NEW_MESSAGE is broadcast app-wide.
				SApplication.getInstance().sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_NEW_MESSAGE"));
			} else if ("com.privivia.channel.constant.ACTION_MODIFY_MEMBER_STATUS".equals(action)) {
				// A missing "type" defaults to -1 and matches no case; 1 syncs the member, 2
				// updates it, 3 removes it by user id.
				switch (intent.getIntExtra("type", -1)) {
				case 1:
					memberAdapter.syncMemberInfo((MemberInfoBean)intent.getSerializableExtra("data"));
					break;
				case 2:
					memberAdapter.updateMember((MemberInfoBean)intent.getSerializableExtra("data"));
					break;
				case 3:
					MemberInfoBean member = (MemberInfoBean)intent.getSerializableExtra("data");
					memberAdapter.removeMember(member.getUserId());
					break;
				}
			}
		}
	};
}
