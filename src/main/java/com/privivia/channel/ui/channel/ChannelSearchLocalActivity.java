/*
 * Filters a channel's member list locally, using data passed in the launching Intent, and offers
 * MemberManager's member actions on the results. loadMemberData splits the member_list extra into
 * admins and members, builds two group headers with counts and a male/female tally, and fills the
 * list through an empty filter; after that, every text change re-filters MemberListAdapter4.
 * Action requests reach onResult as negative flags such as -2 or -5 to -12 and become
 * MemberManager calls. Outcome flags such as 102 to 104 and 6 to 8 update the adapter and
 * broadcast ACTION_MODIFY_MEMBER_STATUS with type 1, 2 or 3.
 */
package com.privivia.channel.ui.channel;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.privivia.channel.R;
import com.privivia.channel.adapter.MemberListAdapter4;
import com.privivia.channel.base.AnimatedDoorActivity;
import com.privivia.channel.bean.CommonBean;
import com.privivia.channel.bean.MemberInfoBean;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.MemberManager;
import com.privivia.channel.ui.me.PersonDetailActivity;
import com.privivia.channel.utils.SystemUtils;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.view.PopupManager;

import java.util.ArrayList;

public class ChannelSearchLocalActivity extends AnimatedDoorActivity implements View.OnClickListener {

    private EditText et_search_content;
    private ExpandableListView lv_member;
    private MemberManager memberManagePresenter;

    /**
     * Member chosen for the follow action; set under onResult flag -2 and returned by
     * getParam(-3).
     */
    private MemberInfoBean clickMember;
    private MemberListAdapter4 memberListAdapter;



    /**
     * Admin and regular-member lists; they stay empty unless loadMemberData replaces them with the
     * two halves of the member_list extra.
     */
    private ArrayList<MemberInfoBean> listAdmin =new ArrayList<MemberInfoBean>();
    private ArrayList<MemberInfoBean> listMembers =new ArrayList<MemberInfoBean>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initAdapter();
        setListeners();
    }

    private void initViews() {
        et_search_content = (EditText) findViewById(R.id.et_search_content);
        lv_member = (ExpandableListView) findViewById(R.id.lv_member);

    }

    private void initAdapter() {
        memberManagePresenter = new MemberManager(this);

        // setGroupIndicator(null) removes the default expand arrow from the group headers. The
        // role extra, -1 when absent, goes to the adapter here and later to the member popup.
        lv_member.setGroupIndicator(null);
        memberListAdapter=new MemberListAdapter4(this);
        memberListAdapter.setMemberRole(getIntent().getIntExtra("role", -1));
        memberListAdapter.setListener(this);
        lv_member.setAdapter(memberListAdapter);
        // loadMemberData runs last because it fills memberListAdapter, which must already exist.
        loadMemberData();
    }

    private void setListeners() {
        et_search_content.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Clears the text when the right-hand drawable is tapped
                Drawable drawableRight = et_search_content.getCompoundDrawables()[2];
                // The right drawable sits at index 2 of getCompoundDrawables, and its hit zone is
                // the strip just left of the right padding. With width 400, padding 16 and a 32 px
                // icon, any release with x above 352 clears the text. Returning false lets the
                // EditText still handle the touch itself.
                if (drawableRight != null && event.getAction() == MotionEvent.ACTION_UP) {
                    float eventX = event.getX();
                    if (eventX > et_search_content.getWidth() -et_search_content.getPaddingRight() - drawableRight.getIntrinsicWidth()) {
                        et_search_content.setText("");
                    }

                }
                return false;

            }
        });
        et_search_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
              String str_member = s.toString().trim();
                // Each edit re-filters with the trimmed text, passing the ExpandableListView along
                // with it.
                memberListAdapter.filterMembers(str_member,lv_member);
            }
        });
        lv_member.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
               // channel_id is forwarded from this screen's own launching Intent. getChildMember
               // is called twice for the same position, once for the bean and once for its user
               // id, and returning false leaves the click unconsumed.
               Intent intent=new Intent(ChannelSearchLocalActivity.this, PersonDetailActivity.class);
                intent.putExtra("channel_id",getIntent().getStringExtra("channel_id"));
                intent.putExtra("data", memberListAdapter.getChildMember(groupPosition,childPosition));
                intent.putExtra("id", memberListAdapter.getChildMember(groupPosition,childPosition).getUserId());
                startActivity(intent);
                return false;
            }
        });
    }

    private void loadMemberData(){
        // Without a member_list extra nothing is loaded and the list stays empty. When the extra
        // is present it must hold at least two lists: index 0 is taken as the admins and index 1
        // as the members.
        ArrayList<ArrayList<MemberInfoBean>> memberList=( ArrayList<ArrayList<MemberInfoBean>>)getIntent().getSerializableExtra("member_list");
        if(memberList!=null) {
            listAdmin=memberList.get(0);
            listMembers =memberList.get(1);
            memberListAdapter.setGroupMembers(memberList);

            // Two headers are built in group order: the first holds the admin count, the second
            // the member count and a sex tally.
            ArrayList<CommonBean> headList=new ArrayList<CommonBean>();
            CommonBean commonBean=new CommonBean();
            commonBean.setCount(listAdmin.size());
            headList.add(commonBean);
            CommonBean commonBean1=new CommonBean();
            commonBean1.setCount(listMembers.size());
            int intMaleCount = 0;
            int intFemaleCount = 0;
            // Sex values 1 and 3 both count as male, 2 as female, and any other value as neither.
            // For example, members with sex 1, 2, 3 and 0 give count 4, male 2 and female 1.
            for (int i=0;i<listMembers.size();i++){
                switch (memberList.get(1).get(i).getSex()){
                    case 1:
                        ++intMaleCount;
                        break;
                    case 2:
                        intFemaleCount++;
                        break;
                    case 3:
                        ++intMaleCount;
                        break;
                }
            }
            commonBean1.setMaleCount(intMaleCount);
            commonBean1.setFemaleCount(intFemaleCount);
            headList.add(commonBean1);
            memberListAdapter.setGroupHeaders(headList);

            // An empty keyword sends the first display through the same filter path as an emptied
            // search box.
            memberListAdapter.filterMembers("",lv_member);

        }
    }
    @Override
    public Object getParam(int flag) {
        // Flag -3 returns the member picked for following and -1 the channel_id extra; any other
        // flag gives null.
        Object data = null;
        switch (flag) {
            case -3:
                data = clickMember;
                break;
            case -1:
                data = getIntent().getStringExtra("channel_id");
                break;
        }
        return data;
    }

    @Override
    public void onResult(Object data, int flag) {
        switch (flag) {
            case 1:
                showLoadingDefault();
                break;
            case 3:
                hideLoading();
                break;
            case -2:
                // attentionMember takes no member, so clickMember is set first, and getParam(-3)
                // exposes it.
                clickMember = (MemberInfoBean) data;
                memberManagePresenter.attentionMember();
                break;
            case 112:
                // The popup is anchored to the search box and gets this activity as its listener,
                // plus the caller's role.
                PopupManager manager = new PopupManager(this);
                manager.showMemberPopup(et_search_content, (MemberInfoBean) data, this, getIntent().getIntExtra("role", -1));
                break;
            case -4:
            case 102:
                // Outcomes -4 and 102 broadcast type 1 and only redraw the adapter, leaving the
                // filtered list's contents unchanged.
                hideLoading();
                MemberInfoBean member2 = (MemberInfoBean) data;

                Intent intent = new Intent("com.privivia.channel.constant.ACTION_MODIFY_MEMBER_STATUS");
                intent.putExtra("type", 1);
                intent.putExtra("data", member2);
                sendBroadcast(intent);

                memberListAdapter.notifyDataSetChanged();
                break;
            // MemberManager reports a role change of a MemberInfoBean as 6 (made admin) or 7 (made
            // member), a removal as 8.
            case 6:
            case 7:
            case 104:
                // These outcomes broadcast type 2 and pass the bean to updateFilteredMember.
                hideLoading();
                MemberInfoBean member = (MemberInfoBean) data;

                Intent intent1 = new Intent("com.privivia.channel.constant.ACTION_MODIFY_MEMBER_STATUS");
                intent1.putExtra("type", 2);
                intent1.putExtra("data", member);
                sendBroadcast(intent1);

                memberListAdapter.updateFilteredMember(member);
                break;
            case 8:
            case 103:
                // These outcomes broadcast type 3 and take the bean out of the filtered list.
                hideLoading();
                MemberInfoBean member3 = (MemberInfoBean) data;

                Intent intent2 = new Intent("com.privivia.channel.constant.ACTION_MODIFY_MEMBER_STATUS");
                intent2.putExtra("type", 3);
                intent2.putExtra("data", member3);
                sendBroadcast(intent2);

                memberListAdapter.removeFilteredMember(member3);
                break;
            case -8:
                // Each silence option passes a fixed amount and unit to silenceMember; of these,
                // only -5 shows the loading view before its request.
                memberManagePresenter.silenceMember((MemberInfoBean) data, 1, "dd");
                break;
            case -6:
                memberManagePresenter.silenceMember((MemberInfoBean) data, 7, "dd");
                break;
            case -7:
                memberManagePresenter.silenceMember((MemberInfoBean) data, 10, "mm");
                break;
            case -9:
                memberManagePresenter.cancelSilenceMember((MemberInfoBean) data);
                break;
            case -5:
                showLoadingDefault();
                memberManagePresenter.silenceMember((MemberInfoBean) data, 2, "dd");
                break;
            case -11:
                // -11 and -12 request roles 1 and 2, while -10 asks for confirmation before
                // anything changes.
                memberManagePresenter.changeRole((MemberInfoBean) data, 1);
                break;
            case -12:
                memberManagePresenter.changeRole((MemberInfoBean) data, 2);
                break;
            case -10:
                showDeleteConfirm((MemberInfoBean) data);
                break;
        }
    }

    private void showDeleteConfirm(final MemberInfoBean member) {
        AppUtils.showConfirmDialog(this, R.string.dialog_msg_delete_member, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case 1:
                        // Only button value 1 acts. A member whose role type is 4 is removed
                        // outright, and any other member is changed to role 3.
                        if (member.getRoleType() == 4) {
                            memberManagePresenter.removeMember(member);
                        } else {
                            memberManagePresenter.changeRole(member, 3);
                        }
                        break;
                }
            }
        });
    }

    @Override
    protected ChannelPresenter getController() {
        return memberManagePresenter;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.channel_search_local;
    }

    @Override
    protected void onDoorOpened() {
        SystemUtils.showKeyboard(this, et_search_content);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_title_right_tv:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void beforeFinish() {
        // Whenever the base class calls beforeFinish, the caller gets RESULT_OK with an Intent
        // that has no extras.
        setResult(RESULT_OK,new Intent());
    }

}
