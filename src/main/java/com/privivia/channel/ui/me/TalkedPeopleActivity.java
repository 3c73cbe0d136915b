/*
 * Lists recently contacted channel members from ChannelDatabase in a swipe-menu list. Swiping a
 * row and confirming deletes that user's channel messages and removes the row. Tapping a row opens
 * their detail screen. The MemberManager presenter and this activity exchange data through
 * getParam and onResult: command -2 stores the chosen member and starts a follow request, and
 * command -4 refreshes that row's follow state.
 */
package com.privivia.channel.ui.me;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.MemberManager;
import com.privivia.channel.adapter.MemberListAdapter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.bean.MemberInfoBean;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.dialog.BottomTwoButtonPopup;
import com.privivia.channel.view.swipemenulistview.SwipeMenu;
import com.privivia.channel.view.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

public class TalkedPeopleActivity extends SwipeBackActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    protected String channelId;
    private boolean pendingLoad = true;
    private boolean pendingRefresh = true;
    private SwipeMenuListView listView;
    private MemberListAdapter adapter;
    private MemberManager presenter;
    /**
     * Replaced in initViews by the database query; the adapter is re-bound with this list after
     * every change.
     */
    private List<MemberInfoBean> members = new ArrayList<>();
    /**
     * Set by command -2 and returned by getParam(-3), so it holds the member that the follow
     * request acts on.
     */
    private MemberInfoBean selectedMember;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_talked_people);
        initViews();
    }

    private void initViews() {
        initTitleBar(R.string.talked_people, true);
        listView = (SwipeMenuListView) findView(R.id.talked_people_list);
        adapter = new MemberListAdapter(this);
        // Loaded once in onCreate; later changes only come from deletes made on this screen.
        members = ChannelDatabase.getInstance().queryRecentChannelMembers();
        adapter.setMembers(members);
        adapter.setListener(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setMenuCreator(AppUtils.createDeleteMenuCreator(this, 75));
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Only menu item index 0, the delete item, is handled; other indices do nothing.
                switch (index) {
                    case 0 :
                        confirmDelete(position);
                        break;
                }
            }
        });
        presenter = new MemberManager(this);
        resolveChannelId();
    }

    @Override
    public boolean isSwipeEnabled() {
        return false;
    }

    private void confirmDelete(final int position) {
        BottomTwoButtonPopup popup = new BottomTwoButtonPopup(this);
        popup.setTitle(R.string.talked_people_delete_title);
        popup.setCancelText(R.string.btn_text_cancel);
        popup.setConfirmText(R.string.btn_delete);
        popup.setConfirmListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The popup is confirmed later, so the position is checked against the current
                // size before use; an out-of-range position deletes nothing.
                if (members.size() > position) {
                    // The stored messages are deleted before the row is removed, using the user id
                    // of the member at that position.
                    ChannelDatabase.getInstance().deleteChannelMessages(members.get(position).getUserId());
                    members.remove(position);
                    adapter.setMembers(members);
                }
            }
        });
        popup.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is used directly to index members, so it must match the adapter's rows.
        MemberInfoBean bean = members.get(position);
        Intent personIntent = new Intent(this, PersonDetailActivity.class);
        personIntent.putExtra("id", bean.getUserId());
        personIntent.putExtra("data", ChannelDatabase.getInstance()
            .queryContact(SApplication.getInstance().getAccountId(), bean.getUserId()));
        // Opened with request code 1, passing the user id and the contact record looked up for the
        // current account.
        startActivityForResult(personIntent, 1);
        overridePendingTransition(R.anim.push_bottom_in_400, R.anim.scale_center_out_400);
    }

    @Override
    public Object getParam(int dataId) {
        // -1 returns the channel id and -3 the selected member. Any other id returns null.
        switch (dataId) {
            case -1 :
                return channelId;
            case -3 :
                return selectedMember;
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected void resolveChannelId() {
        // A channelId that is already non-empty is kept; otherwise the channel_id intent extra is
        // used, which may be null.
        if (AppUtils.isEmptyString(channelId)) channelId = getIntent().getStringExtra("channel_id");
    }

    @Override
    public void onResult(Object event, int command) {
        switch (command) {
            // The member is stored before attentionMember runs, so it is already available through
            // getParam(-3).
            case -2 :
                selectedMember = (MemberInfoBean) event;
                presenter.attentionMember();
                break;
            case -4 :
                dismissProgressDialog();
                // The follow status is updated for that member in the list view, and then the
                // adapter is re-bound with the current list.
                adapter.refreshFollowStatus(listView, (MemberInfoBean) event);
                adapter.setMembers(members);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.app_title_left_tv:
                finish();
                break;
        }
    }

    @Override
    protected ChannelPresenter getController() {
        return presenter;
    }
}
