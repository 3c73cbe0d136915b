package com.privivia.channel.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.CommonBean;
import com.privivia.channel.bean.TP_MemberInfoBean;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.view.RoundAngleImageView;

import java.util.ArrayList;

/**
 * Expandable member list kept as two parallel copies: the full lists (allMemberGroups, groupBeans)
 * and the displayed lists (memberGroups, groups). Rendering reads only the displayed copies;
 * removals and counts touch only the full copies.
 */
public class MemberListAdapter2 extends AnimatedExpandableAdapter {
    private final Context context;
    private LayoutInflater inflater;
    private ResultHandler clickListener;
    private ArrayList<ArrayList<TP_MemberInfoBean>> allMemberGroups = new ArrayList<>();//所有数据
    private ArrayList<CommonBean> groupBeans = new ArrayList<>();//所有组数据信息
    private ArrayList<ArrayList<TP_MemberInfoBean>> memberGroups = new ArrayList<>();//用于标签搜索筛选出的数据
    private ArrayList<CommonBean> groups = new ArrayList<>();//用于标签搜索筛选出的组数据信息
    private boolean expandable = true;
    private int listType = -1;

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getMember(groupPosition, childPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getGroupBean(groupPosition);
    }

    /**
     * Closeness icons for levels 1 to 10; a level of n uses index n - 1, so a level above 10 or
     * below 0 throws ArrayIndexOutOfBoundsException in getChildView.
     */
    private int[] qinMiIcons = new int[]{R.drawable.ic_qinmidu1x3, R.drawable.ic_qinmidu2x3,
            R.drawable.ic_qinmidu3x3, R.drawable.ic_qinmidu4x3,
            R.drawable.ic_qinmidu5x3, R.drawable.ic_qinmidu6x3,
            R.drawable.ic_qinmidu7x3, R.drawable.ic_qinmidu8x3,
            R.drawable.ic_qinmidu9x3, R.drawable.ic_qinmidu10x3,};

    public MemberListAdapter2(Context context) {
        super(context);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void setClickListener(ResultHandler clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Both group lists receive the same CommonBean objects, so a count set through groupBeans is
     * also seen through groups. listType decides manager icon visibility in getChildView.
     */
    public void updateGroups(ArrayList<CommonBean> groups, int listType) {
        this.groups.clear();
        this.groups.addAll(groups);
        this.groupBeans.clear();
        this.groupBeans.addAll(groups);
        this.listType = listType;

    }

    /**
     * The outer list is copied, but the inner member lists are shared by both copies, so removing
     * from allMemberGroups also removes from memberGroups.
     */
    public void setMemberGroups(ArrayList<ArrayList<TP_MemberInfoBean>> memberGroups) {
        this.memberGroups.clear();
        this.memberGroups.addAll(memberGroups);
        this.allMemberGroups.clear();
        this.allMemberGroups.addAll(memberGroups);
    }

    /**
     * Updates the follow badge of the single visible row whose tag equals the member's user id,
     * without rebinding the list. Rows that are scrolled off screen are not touched; they show the
     * new state only when rebound from the bean.
     */
    public void updateFollowState(ExpandableListView listView, final TP_MemberInfoBean memberInfo) {
        if (listView != null) {
            for (int i = 0; i < listView.getChildCount(); i++) {
                final View childView = listView.getChildAt(i);
                final View followLayout = childView.findViewById(R.id.ll_follow_flag);
                if (followLayout != null) {
                    final Object tag = followLayout.getTag();
                    // The tag is the user id set in getChildView, so this only matches rows bound
                    // after that tag was assigned.
                    if (tag != null && tag.toString().equals(memberInfo.getUserId())) {
                        // The change is posted to run on the list's next UI pass. childView may be
                        // recycled for another member before the runnable runs.
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                TextView tv_follow = (TextView) childView.findViewById(R.id.tv_follow_flag);
                                ImageView iv_follow = (ImageView) childView.findViewById(R.id.iv_follow_flag);
                                iv_follow.setVisibility(View.VISIBLE);
                                tv_follow.setTextColor(SApplication.getInstance().getResources().getColor(R.color.dark_black_color_2));
                                followLayout.setBackgroundResource(R.drawable.bg_recd_yellow_fill);
                                // Same status mapping as getChildView, but here status 2 also sets
                                // grey text and a hidden icon. Any other status keeps the yellow
                                // default.
                                switch (memberInfo.getAttentionStatus()) {
                                    case 0:
                                        tv_follow.setText(R.string.tv_friend_add);
                                        break;
                                    case 1:
                                        tv_follow.setText(R.string.tv_friend_agree);
                                        tv_follow.setTextColor(SApplication.getInstance().getResources().getColor(R.color.color_999999));
                                        followLayout.setBackgroundDrawable(null);
                                        iv_follow.setVisibility(View.GONE);
                                        break;
                                    case 2:
                                        tv_follow.setText("");
                                        tv_follow.setTextColor(SApplication.getInstance().getResources().getColor(R.color.color_999999));
                                        followLayout.setBackgroundDrawable(null);
                                        iv_follow.setVisibility(View.GONE);
                                        break;
                                    case 3:
                                        tv_follow.setText(R.string.tv_me_agree);
                                        break;
                                }
                            }
                        });
                        // Stops after the first match, so duplicate rows for the same user are
                        // left unchanged.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Removes only the first member with this id across all groups. getUserId() must not be null
     * for any member, or equals throws. Returning right away avoids using the stale size after the
     * removal.
     */
    public void removeMember(String userId) {
        for (int i = 0; i < allMemberGroups.size(); i++) {
            int size = allMemberGroups.get(i).size();
            for (int j = 0; j < size; j++) {
                if (allMemberGroups.get(i).get(j).getUserId().equals(userId)) {
                    allMemberGroups.get(i).remove(j);
                    notifyDataSetChanged();
                    refreshGroupCounts();

                    return;
                }
            }
        }
    }

    /**
     * 更新组数据信息
     */
    private void refreshGroupCounts() {
        groupBeans.get(0).setCount(allMemberGroups.get(0).size());
        groupBeans.get(1).setCount(allMemberGroups.get(1).size());
        int femaleNum = 0;
        int maleNum = 0;
        for (TP_MemberInfoBean memberInfoBean : allMemberGroups.get(1)) {
            // Sex 1 counts as male and 2 as female; any other value goes into neither count but
            // still adds to the total.
            switch (memberInfoBean.getSex()) {
                case 1:
                    maleNum++;
                    break;
                case 2:
                    femaleNum++;
                    break;
            }
        }
        groupBeans.get(1).setFemaleCount(femaleNum);
        groupBeans.get(1).setMaleCount(maleNum);
    }

    public TP_MemberInfoBean getMember(int groupPosition, int childPosition) {
        return memberGroups.get(groupPosition).get(childPosition);
    }

    @Override
    public boolean hasStableIds() {
        // Ids are all 0 and not stable, so the list cannot track rows by id across changes.
        return false;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        final ChildViewHolder viewHolder;
        // Fetched before the view is recycled; click handlers capture this bean.
        final TP_MemberInfoBean member = getMember(groupPosition, childPosition);
        if (view == null) {
            viewHolder = new ChildViewHolder();
            view = inflater.inflate(R.layout.member_info_item, null);
            viewHolder.headImage = (RoundAngleImageView) view.findViewById(R.id.iv_head);
            viewHolder.sexIcon = (ImageView) view.findViewById(R.id.iv_member_sex);
            viewHolder.nameText = (TextView) view.findViewById(R.id.tv_member_name);
            viewHolder.ageText = (TextView) view.findViewById(R.id.tv_member_age);
            viewHolder.signatureText = (TextView) view.findViewById(R.id.tv_member_signature);
            viewHolder.followText = (TextView) view.findViewById(R.id.tv_follow_flag);
            viewHolder.followLayout = view.findViewById(R.id.ll_follow_flag);
            viewHolder.followIcon = (ImageView) view.findViewById(R.id.iv_follow_flag);
            viewHolder.zhimaIcon = (ImageView) view.findViewById(R.id.iv_member_zhima);
            viewHolder.managerIcon = (ImageView) view.findViewById(R.id.iv_manager);
            viewHolder.qinMiIcon = (ImageView) view.findViewById(R.id.iv_member_qinmi);
            viewHolder.divider = view.findViewById(R.id.line);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ChildViewHolder) view.getTag();
        }

        // Hides the divider under the last child of each group.
        viewHolder.divider.setVisibility(childPosition == memberGroups.get(groupPosition).size() - 1 ? View.GONE : View.VISIBLE);
        // For list types 1 to 3, members with role 1, 2 or 3 get no manager icon and every other
        // member shows it. Type 4 and unknown types never show it.
        switch (listType) {
            case 1:
            case 2:
            case 3:
                int roleType = member.getRoleType();
                if (roleType == 1 || roleType == 2 || roleType == 3) {
                    viewHolder.managerIcon.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.managerIcon.setVisibility(View.VISIBLE);
                }
                break;
            case 4:
            default:
                viewHolder.managerIcon.setVisibility(View.INVISIBLE);
                break;
        }
        // Result code 112 marks a manager-icon tap. clickListener is not null-checked here, unlike
        // the follow handlers below.
        viewHolder.managerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onResult(member, 112);
            }
        });
        ImageLoader.displayHeadImage(context, member.getUserIcon() + ImageLoader.paramIcon(200, 200), viewHolder.headImage);
        viewHolder.nameText.setText(member.getChannelNickName());
        // Zhima scores 0, -1 and -2 all hide the icon.
        if (member.getZhimaScore() == 0 || member.getZhimaScore() == -1 || member.getZhimaScore() == -2) {
            viewHolder.zhimaIcon.setVisibility(View.GONE);
        } else {
            viewHolder.zhimaIcon.setVisibility(View.VISIBLE);
        }
        // The account id must not be null. A closeness of 0 hides the icon, and your own row never
        // shows it.
        if (member.getUserId().equals(SApplication.getInstance().getAccount().getId())||member.getQinMi()==0) {
            viewHolder.qinMiIcon.setVisibility(View.GONE);
        } else {
            viewHolder.qinMiIcon.setVisibility(View.VISIBLE);
            viewHolder.qinMiIcon.setBackgroundResource(qinMiIcons[member.getQinMi() - 1]);
        }
        // Status 3 and other values hide the icon and cases 1 and 2 show it again.
        switch (member.getSex()) {
            case 1:
                viewHolder.sexIcon.setVisibility(View.VISIBLE);
                viewHolder.sexIcon.setImageResource(R.drawable.man);
                break;
            case 2:
                viewHolder.sexIcon.setVisibility(View.VISIBLE);
                viewHolder.sexIcon.setImageResource(R.drawable.woman);
                break;
            case 3:
                viewHolder.sexIcon.setVisibility(View.GONE);
                break;
            default:
                viewHolder.sexIcon.setVisibility(View.GONE);
                break;
        }

        final Context context = view.getContext();
        // The age text is hidden when empty and shown otherwise.
        if (AppUtils.isEmptyString(member.getmAge())) {
            viewHolder.ageText.setVisibility(View.GONE);
        } else {
            viewHolder.ageText.setVisibility(View.VISIBLE);
            viewHolder.ageText.setText(member.getmAge());
        }
        viewHolder.signatureText.setText(member.getSignature());
        if (SApplication.getInstance().getAccount().getId().equals(member.getUserId())) {
            viewHolder.followLayout.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.followLayout.setVisibility(View.VISIBLE);
        }
        // Resets the follow widgets to their default state before the status switch, so a recycled
        // row does not keep the previous member's style or listener.
        viewHolder.followText.setOnClickListener(null);
        viewHolder.followIcon.setVisibility(View.GONE);
        viewHolder.followText.setTextColor(context.getResources().getColor(R.color.dark_black_color_2));
        viewHolder.followLayout.setBackgroundResource(R.drawable.bg_recd_yellow_fill);
        // This tag is the key updateFollowState matches on.
        viewHolder.followLayout.setTag(member.getUserId());
        // Statuses 0 and 3 are clickable and report code -2. Statuses 1 and 2 drop the background
        // and have no listener.
        switch (member.getAttentionStatus()) {
            case 0:
                viewHolder.followIcon.setVisibility(View.VISIBLE);
                viewHolder.followText.setText(R.string.tv_friend_add);
                viewHolder.followText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            SApplication.showToastText(context.getString(R.string.user_add_attention));
                            clickListener.onResult(member, -2);
                        }
                    }
                });
                break;
            case 1:
                viewHolder.followText.setText(R.string.tv_friend_agree);
                viewHolder.followText.setTextColor(context.getResources().getColor(R.color.color_999999));
                viewHolder.followLayout.setBackgroundDrawable(null);
                break;
            case 2:
                viewHolder.followText.setText("");
                viewHolder.followLayout.setBackgroundDrawable(null);

                break;
            case 3:
                viewHolder.followText.setText(R.string.tv_me_agree);
                viewHolder.followText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            clickListener.onResult(member, -2);
                        }
                    }
                });
                break;
        }

        // Animation is handled by AnimatedExpandableAdapter, keyed by the child position.
        animateItem(childPosition, view);
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // An empty outer list counts as no children; otherwise groupPosition must be in range.
        return memberGroups.isEmpty() ? 0 : memberGroups.get(groupPosition).size();
    }

    public CommonBean getGroupBean(int groupPosition) {
        // Returns null only when there are no groups at all.
        return groups.isEmpty() ? null : groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        final GroupViewHolder viewHolder;
        final CommonBean group = getGroupBean(groupPosition);
        if (view == null) {
            viewHolder = new GroupViewHolder();
            view = inflater.inflate(R.layout.member_info_group, null);
            viewHolder.memberCountText = (TextView) view.findViewById(R.id.tv_group_member_count);
            viewHolder.maleCountText = (TextView) view.findViewById(R.id.tv_group_man_member_count);
            viewHolder.femaleCountText = (TextView) view.findViewById(R.id.tv_group_woman_member_count);
            viewHolder.groupIcon = (ImageView) view.findViewById(R.id.iv_group);
            view.setTag(viewHolder);
        } else {
            viewHolder = (GroupViewHolder) view.getTag();
        }
        Resources resources = view.getContext().getResources();
        // Group 0 shows only the admin title and never dereferences group, so it does not depend
        // on its counts.
        if (groupPosition == 0) {
            viewHolder.memberCountText.setText(resources.getString(R.string.tv_setting_admin));
            viewHolder.maleCountText.setVisibility(View.GONE);
            viewHolder.femaleCountText.setVisibility(View.GONE);
            viewHolder.groupIcon.setImageDrawable(null);
            view.setOnClickListener(null);

        } else {
            // Needs a non-null group. Example: count 12 is formatted into tp_tv_member.
            viewHolder.memberCountText.setText(resources.getString(R.string.tp_tv_member, group.getCount()));
            viewHolder.maleCountText.setVisibility(View.VISIBLE);
            viewHolder.femaleCountText.setVisibility(View.VISIBLE);
            viewHolder.maleCountText.setText(""+group.getMaleCount());
            viewHolder.femaleCountText.setText(""+group.getFemaleCount());
            viewHolder.groupIcon.setImageDrawable(null);
            view.setOnClickListener(null);
        }
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    class GroupViewHolder {
        private TextView memberCountText;
        private TextView maleCountText;
        private TextView femaleCountText;
        private ImageView groupIcon;
    }


    class ChildViewHolder {
        private RoundAngleImageView headImage;
        private ImageView sexIcon;
        private TextView nameText;
        private TextView ageText;
        private TextView signatureText;
        private TextView followText;
        private View followLayout;
        private ImageView followIcon;
        private ImageView managerIcon;
        private ImageView zhimaIcon;
        private ImageView qinMiIcon;

        private View divider;
    }


}
