/*
 * Drives a two-group expandable member list: group 0 holds admins and group 1 holds ordinary
 * members, whose roleType is 4. groupMembers keeps the full lists, filteredGroupMembers keeps what
 * is displayed, and groupHeaders keeps each group's count, with male and female counts for group
 * 1. setGroupMembers and the empty-keyword branch of filterMembers put the very same inner lists
 * into both outer lists, so edits made through groupMembers show in the view until a non-empty
 * filter builds new lists. Role moves, removals and nickname edits work on groupMembers, while
 * updateFilteredMember and removeFilteredMember work on the displayed lists. Most methods index
 * groups 0 and 1 directly, so headers and members for both groups must be set before they run. Row
 * clicks are reported to the ResultHandler as numeric codes; without a handler, the admin icon
 * opens a popup menu instead.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.CommonBean;
import com.privivia.channel.bean.MemberInfoBean;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.SystemUtils;
import com.privivia.channel.view.RoundAngleImageView;

import java.util.ArrayList;

public class MemberListAdapter4 extends AnimatedExpandableAdapter {

  /**
   * 成员列表
   */
  private ArrayList<ArrayList<MemberInfoBean>> groupMembers = new ArrayList<ArrayList<MemberInfoBean>>();
  /**
   * 成员列表（过滤后）
   */
  private ArrayList<ArrayList<MemberInfoBean>> filteredGroupMembers =
      new ArrayList<ArrayList<MemberInfoBean>>();
  /**
   * 分组列表
   */
  private ArrayList<CommonBean> groupHeaders = new ArrayList<CommonBean>();


  private LayoutInflater inflater;
  private String searchKeyword;// 搜索的关键字
  /**
   * Role of the viewer. Values 1 to 3 make the admin icon visible on rows, and only 1 lets the set
   * or cancel admin button appear; the default of -1 shows neither.
   */
  private int memberRole = -1;
  private boolean enabled = true;
  /**
   * When set, an admin icon click is reported as code 112 and the popup menu is never built.
   */
  private ResultHandler listener;
  private final Context context;

  /**
   * 设置成员等级
   */
  public void setMemberRole(int memberRole) {
    // Notifies the list so rows already on screen re-evaluate their admin icon.
    this.memberRole = memberRole;
    notifyDataSetChanged();
  }

  public MemberListAdapter4(Context context) {
    super(context);
    this.context = context;
    inflater = LayoutInflater.from(context);
  }

  public void setListener(ResultHandler listener) {
    this.listener = listener;
  }

  public void setGroupHeaders(ArrayList<CommonBean> groupHeaders) {
    // A null argument keeps the old headers. The bean references are copied into this adapter's
    // own list, and no refresh is triggered.
    if (groupHeaders != null) {
      this.groupHeaders.clear();
      this.groupHeaders.addAll(groupHeaders);
    }
  }

  public void setGroupMembers(ArrayList<ArrayList<MemberInfoBean>> groupMembers) {
    // Only the outer lists are copied: both fields then hold the same inner lists as the argument,
    // so a later change to either group list is seen by both. A null argument throws in addAll,
    // and neither the headers nor the view are refreshed here.
    filteredGroupMembers.clear();
    filteredGroupMembers.addAll(groupMembers);
    this.groupMembers.clear();
    this.groupMembers.addAll(groupMembers);
  }

  //由userId找到对应的MemberInfoBean
  public MemberInfoBean findMemberById(String memberId) {
    // Searches admins first, then members, and returns the first bean whose id matches, or null.
    // Both groups must exist, and a null memberId throws.
    ArrayList<MemberInfoBean> memberInfoBeans = new ArrayList<MemberInfoBean>();
    ArrayList<MemberInfoBean> memberInfoBeanList1 = groupMembers.get(0);
    ArrayList<MemberInfoBean> memberInfoBeanList2 = groupMembers.get(1);// 管理员和成员
    memberInfoBeans.addAll(memberInfoBeanList1);
    memberInfoBeans.addAll(memberInfoBeanList2);

    for (MemberInfoBean bean : memberInfoBeans) {
      if (memberId.equals(bean.getUserId())) {
        return bean;
      }
    }
    return null;
  }

  /**
   * 群信息变更
   */
  public void updateMember(MemberInfoBean memberBean) {
    // Copies the silent flag, role and follow status from the given bean onto the stored one, then
    // moves it by the new role. For example, if roleType becomes 2 for someone already in group 0,
    // moveMemberToAdmins finds nothing in group 1 and changes nothing. The loop runs over a merged
    // copy, so the moves made inside it do not disturb the iteration.
    ArrayList<MemberInfoBean> memberList = new ArrayList<MemberInfoBean>();
    ArrayList<MemberInfoBean> memberInfoBeanList1 = groupMembers.get(0);
    ArrayList<MemberInfoBean> memberInfoBeanList2 = groupMembers.get(1);// 管理员和成员
    memberList.addAll(memberInfoBeanList1);
    memberList.addAll(memberInfoBeanList2);
    for (MemberInfoBean channelMemberBean : memberList) {
      if (memberBean.getUserId().equals(channelMemberBean.getUserId())) {
        channelMemberBean.setSilentFlag(memberBean.getSilentFlag());
        channelMemberBean.setRoleType(memberBean.getRoleType());
        channelMemberBean.setAttentionStatus(memberBean.getAttentionStatus());// 关注状态
        if (channelMemberBean.getRoleType() == 4) {
          moveAdminToMembers(channelMemberBean.getUserId());
        } else {
          moveMemberToAdmins(channelMemberBean.getUserId());
        }
        break;
      }
    }
  }

  public void removeMember(String memId) {
    // Removes only the first match, scanning group 0 before group 1, then refreshes and recounts.
    // Returning at once keeps the cached size num from running past the shortened list.
    for (int j = 0; j < groupMembers.size(); j++) {
      int num = groupMembers.get(j).size();
      for (int i = 0; i < num; i++) {
        if (groupMembers.get(j).get(i).getUserId().equals(memId)) {
          groupMembers.get(j).remove(i);
          notifyDataSetChanged();
          refreshCounts();
          return;
        }
      }
    }

  }

  /**
   * 普通成员升级为管理员
   */
  public void moveMemberToAdmins(String userId) {
    // Sets roleType 2, appends the member to group 0 and drops it from group 1. The immediate
    // return is needed because the for-each runs over group 1 itself, which has just been
    // modified. The list sorted by active time is group 1, the one the member left.
    ArrayList<MemberInfoBean> memberInfoBeanList1 = groupMembers.get(1);

    for (MemberInfoBean memberInfoBean : memberInfoBeanList1) {
      if (memberInfoBean.getUserId().equals(userId)) {
        memberInfoBean.setRoleType(2);
        groupMembers.get(0).add(memberInfoBean);
        groupMembers.get(1).remove(memberInfoBean);
        refreshCounts();
        AppUtils.sortByActiveTime(memberInfoBeanList1);
        notifyDataSetChanged();
        return;
      }
    }

  }

  /**
   * 管理员降级为成员
   */
  public void moveAdminToMembers(String userId) {
    // The reverse of moveMemberToAdmins: sets roleType 4, moves the member into group 1 and sorts
    // group 0. It returns right after the move because it iterates over group 0.
    ArrayList<MemberInfoBean> memberInfoBeanList0 = groupMembers.get(0);

    for (MemberInfoBean memberInfoBean : memberInfoBeanList0) {
      if (memberInfoBean.getUserId().equals(userId)) {
        memberInfoBean.setRoleType(4);
        groupMembers.get(1).add(memberInfoBean);
        groupMembers.get(0).remove(memberInfoBean);
        refreshCounts();
        AppUtils.sortByActiveTime(memberInfoBeanList0);
        notifyDataSetChanged();
        return;
      }
    }

  }

  /**
   * Header 0 gets the admin count; header 1 gets the member count plus sex counts taken from group
   * 1 only. For example, members with sex 1, 2 and 3 give a count of 3, male 1 and female 1, since
   * any value other than 1 or 2 is counted in neither. At least two headers must exist.
   */
  private void refreshCounts() {
    int maleCount = 0;
    int femaleCount = 0;
    groupHeaders.get(0).setCount(groupMembers.get(0).size());
    groupHeaders.get(1).setCount(groupMembers.get(1).size());
    for (MemberInfoBean userChildBean : groupMembers.get(1)) {
      int sex = userChildBean.getSex();
      switch (sex) {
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
    groupHeaders.get(1).setFemaleCount(femaleCount);
    groupHeaders.get(1).setMaleCount(maleCount);
  }

  /**
   * 群信息变更
   */
  public void syncMemberInfo(MemberInfoBean memberBean) {
    // Copies the same three fields as updateMember but never moves the bean, so a role change
    // leaves it in its current group. A null argument is ignored.
    if (memberBean != null) {
      ArrayList<MemberInfoBean> memberList = new ArrayList<MemberInfoBean>();
      ArrayList<MemberInfoBean> memberInfoBeanList1 = groupMembers.get(0);
      ArrayList<MemberInfoBean> memberInfoBeanList2 = groupMembers.get(1);// 管理员和成员
      memberList.addAll(memberInfoBeanList1);
      memberList.addAll(memberInfoBeanList2);
      for (MemberInfoBean channelMemberBean : memberList) {
        if (memberBean.getUserId().equals(channelMemberBean.getUserId())) {
          channelMemberBean.setSilentFlag(memberBean.getSilentFlag());
          channelMemberBean.setRoleType(memberBean.getRoleType());
          channelMemberBean.setAttentionStatus(memberBean.getAttentionStatus());// 关注状态
          notifyDataSetChanged();
          break;
        }
      }
    }
  }

  /**
   * 更新过滤列表中单个item
   */
  public void updateFilteredMember(MemberInfoBean itemBean) {
    // Puts the bean in the displayed group that matches its role: roleType 4 goes to group 1,
    // anything else to group 0. Removal uses equals, and the target group is sorted by active time
    // afterwards.
    if (itemBean.getRoleType() == 4) {
      filteredGroupMembers.get(0).remove(itemBean);
      ArrayList<MemberInfoBean> memberInfoBeanList2 = filteredGroupMembers.get(1);
      memberInfoBeanList2.add(itemBean);
      AppUtils.sortByActiveTime(memberInfoBeanList2);
    } else {
      filteredGroupMembers.get(1).remove(itemBean);
      ArrayList<MemberInfoBean> memberInfoBeanList2 = filteredGroupMembers.get(0);
      memberInfoBeanList2.add(itemBean);
      AppUtils.sortByActiveTime(memberInfoBeanList2);
    }
    notifyDataSetChanged();
  }

  /**
   * 移除过滤列表中单个item
   */
  public void removeFilteredMember(MemberInfoBean itemBean) {
    ArrayList<MemberInfoBean> memberInfoBeanList;
    // Chooses the list by role and then matches by reference, so a bean whose role no longer
    // matches the list it sits in is not found. The break right after remove is needed because the
    // for-each runs over that same list.
    if (itemBean.getRoleType() == 4) {
      memberInfoBeanList = filteredGroupMembers.get(1);
    } else {
      memberInfoBeanList = filteredGroupMembers.get(0);
    }
    for (MemberInfoBean memberInfoBean : memberInfoBeanList) {
      if (itemBean == memberInfoBean) {
        memberInfoBeanList.remove(memberInfoBean);
        notifyDataSetChanged();
        break;
      }
    }
  }

  /**
   * 修改自己的昵称
   */
  public void setSelfNickName(String nick) {
    // Finds the current account's row by id in either group and renames only the first match.
    ArrayList<MemberInfoBean> memberList = new ArrayList<MemberInfoBean>();
    ArrayList<MemberInfoBean> memberInfoBeanList1 = groupMembers.get(0);
    ArrayList<MemberInfoBean> memberInfoBeanList2 = groupMembers.get(1);
    memberList.addAll(memberInfoBeanList1);
    memberList.addAll(memberInfoBeanList2);
    // 管理员和成员
    String myId = SApplication.getInstance().getAccount().getId();
    for (MemberInfoBean memberInfoBean : memberList) {
      if (myId.equals(memberInfoBean.getUserId())) {
        memberInfoBean.setUserNickName(nick);
        notifyDataSetChanged();
        break;
      }
    }
  }

  /**
   * 获取自己在本群内的昵称
   */
  public String getSelfNickName() {
    // Returns null if the current account is in neither group.
    ArrayList<MemberInfoBean> memberList = new ArrayList<MemberInfoBean>();
    ArrayList<MemberInfoBean> memberInfoBeanList1 = groupMembers.get(0);
    ArrayList<MemberInfoBean> memberInfoBeanList2 = groupMembers.get(1);
    memberList.addAll(memberInfoBeanList1);
    memberList.addAll(memberInfoBeanList2);
    // 管理员和成员
    String myId = SApplication.getInstance().getAccount().getId();
    for (MemberInfoBean memberInfoBean : memberList) {
      if (myId.equals(memberInfoBean.getUserId())) {
        return memberInfoBean.getUserNickName();
      }
    }
    return null;
  }

  /**
   * 按关键字过滤成员名称
   */
  public void filterMembers(String keyword, ExpandableListView expandableListView) {
    // The keyword is stored before the empty check, so highlighting in getChildView uses it even
    // when no members are loaded yet.
    searchKeyword = keyword;
    if (groupMembers.isEmpty()) {
      return;
    }
    // Headers and displayed lists are rebuilt from scratch on every call.
    groupHeaders.clear();
    filteredGroupMembers.clear();
    // An empty keyword restores the full member lists and rebuilds both headers from them.
    if (AppUtils.isEmptyString(keyword)) {
      // This puts the full inner lists back into the view, shared with groupMembers.
      filteredGroupMembers.addAll(groupMembers);
      groupHeaders.add(new CommonBean());
      groupHeaders.add(new CommonBean());
      refreshCounts();
      notifyDataSetChanged();
    } else {
      ArrayList<MemberInfoBean> memberInfoBeanList1 = groupMembers.get(0);
      ArrayList<MemberInfoBean> memberInfoBeanList2 = groupMembers.get(1);
      ArrayList<MemberInfoBean> list1 = new ArrayList<MemberInfoBean>();
      ArrayList<MemberInfoBean> list2 = new ArrayList<MemberInfoBean>();
      // The nickname test is a case-sensitive contains on the raw keyword, while the pinyin test
      // is a prefix match on the upper-cased keyword. For example, "zh" matches a nickname
      // containing "zh", or a pinyin starting with "ZH".
      final String patternString = keyword.toUpperCase();
      for (MemberInfoBean userChildBean : memberInfoBeanList1) {
        if (userChildBean.getUserNickName().contains(keyword)
            || userChildBean.getMemberPinYin().startsWith(patternString)) {
          list1.add(userChildBean);
        }
      }
      for (MemberInfoBean userChildBean : memberInfoBeanList2) {
        if (userChildBean.getUserNickName().contains(keyword)
            || userChildBean.getMemberPinYin().startsWith(patternString)) {
          list2.add(userChildBean);
        }
      }
      // These are new lists, so later changes to groupMembers do not show until the next filter.
      filteredGroupMembers.add(list1);
      filteredGroupMembers.add(list2);
      // With no hits the method recurses with "", which also stores "" as searchKeyword, so
      // highlighting is cleared and the full member list is shown again.
      if (list1.isEmpty() && list2.isEmpty()) {// 查询结果为空时按空关键字重新过滤
        filterMembers("", expandableListView);
      } else {
        // Counts come from the filtered results, and only group 1 gets sex counts, using the same
        // 1 and 2 rule as refreshCounts.
        CommonBean header = new CommonBean();
        header.setCount(list1.size());
        groupHeaders.add(header);

        header = new CommonBean();
        header.setCount(list2.size());
        int femaleCount = 0;
        int maleCount = 0;
        for (MemberInfoBean user : list2) {
          int sex = user.getSex();
          switch (sex) {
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
        header.setMaleCount(maleCount);
        header.setFemaleCount(femaleCount);
        groupHeaders.add(header);
        // Every group is expanded so matches are visible; this happens only when something
        // matched.
        for (int i = 0; i < groupHeaders.size(); i++) {
          // 展开
          expandableListView.expandGroup(i);
        }
        notifyDataSetChanged();
      }
    }
  }

  /**
   * 刷新关注状态
   */
  public void refreshFollowState(ExpandableListView expandableListView,
      final MemberInfoBean friendInfoBean) {
    // Only the row views currently attached to the list are searched, matched through the user-id
    // tag set in getChildView. The search stops at the first match. The adapter's beans are not
    // changed, so a row bound later shows the status stored in its own bean.
    if (expandableListView != null) {
      int count = expandableListView.getChildCount();
      for (int i = 0; i < count; i++) {
        View childView = expandableListView.getChildAt(i);
        final View followFlagLayout = childView.findViewById(R.id.ll_follow_flag);
        if (followFlagLayout != null) {
          Object tag = followFlagLayout.getTag();
          if (tag != null) {
            if (tag.toString().equals(friendInfoBean.getUserId())) {
              final View view = childView;
              // The restyle is posted to the list's message queue instead of being applied at
              // once.
              expandableListView.post(new Runnable() {
                @Override
                public void run() {
                  TextView tvFollowFlag = (TextView) view.findViewById(R.id.tv_follow_flag);
                  ImageView ivFollowFlag = (ImageView) view.findViewById(R.id.iv_follow_flag);
                  // Defaults are applied first. Unlike getChildView, the icon stays visible here
                  // for statuses 0, 3 and any other value, and click listeners are left as they
                  // were.
                  ivFollowFlag.setVisibility(View.VISIBLE);
                  tvFollowFlag.setTextColor(SApplication.getInstance().getResources()
                      .getColor(R.color.dark_black_color_2));
                  followFlagLayout.setBackgroundResource(R.drawable.bg_recd_yellow_fill);

                  switch (friendInfoBean.getAttentionStatus()) {
                    case 0:// 未关注状态，有按钮
                      tvFollowFlag.setText(R.string.tv_friend_add);
                      break;
                    case 1:// 双方互相关注：显示互相关注
                      tvFollowFlag.setText(R.string.tv_friend_agree);
                      tvFollowFlag.setTextColor(SApplication.getInstance().getResources()
                          .getColor(R.color.color_999999));
                      followFlagLayout.setBackgroundDrawable(null);
                      ivFollowFlag.setVisibility(View.GONE);
                      break;
                    case 2:// 自己关注对方，无按钮，无文字
                      tvFollowFlag.setText("");
                      tvFollowFlag.setTextColor(SApplication.getInstance().getResources()
                          .getColor(R.color.color_999999));
                      followFlagLayout.setBackgroundDrawable(null);
                      ivFollowFlag.setVisibility(View.GONE);
                      break;
                    case 3:// 对方关注自己
                      tvFollowFlag.setText(R.string.tv_me_agree);
                      break;
                    default:
                      break;
                  }

                }
              });

              break;
            }
          }
        }
      }
    }
  }

  /**
   * 获取指定位置的成员
   */
  public MemberInfoBean getChildMember(int groupPosition, int childPosition) {
    // Reads the displayed lists; positions outside them throw.
    return filteredGroupMembers.get(groupPosition).get(childPosition);
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    return getChildMember(groupPosition, childPosition);
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    // Every id is 0, matching hasStableIds returning false.
    return 0;
  }

  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
      View convertView, ViewGroup parent) {
    final MemberInfoBean member = getChildMember(groupPosition, childPosition);

    ChildViewHolder viewHolder;
    // Views are inflated once and cached in the tag; on reuse, every field below must be set
    // again.
    if (convertView == null) {
      viewHolder = new ChildViewHolder();
      convertView = inflater.inflate(R.layout.member_info_item, null);
      viewHolder.headIcon = (RoundAngleImageView) convertView.findViewById(R.id.iv_head);
      viewHolder.sexIcon = (ImageView) convertView.findViewById(R.id.iv_member_sex);
      viewHolder.adminIcon = (ImageView) convertView.findViewById(R.id.iv_manager);
      viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_member_name);
      viewHolder.ageView = (TextView) convertView.findViewById(R.id.tv_member_age);
      viewHolder.signatureView = (TextView) convertView.findViewById(R.id.tv_member_signature);
      viewHolder.followFlagText = (TextView) convertView.findViewById(R.id.tv_follow_flag);
      viewHolder.followFlagLayout = convertView.findViewById(R.id.ll_follow_flag);
      viewHolder.followFlagIcon = (ImageView) convertView.findViewById(R.id.iv_follow_flag);
      viewHolder.zhimaIcon = (ImageView) convertView.findViewById(R.id.iv_member_zhima);
      viewHolder.qinmiIcon = (ImageView) convertView.findViewById(R.id.iv_member_qinmi);
      viewHolder.dividerView = (convertView.findViewById(R.id.line));
      convertView.setTag(viewHolder);
    } else {
      viewHolder = (ChildViewHolder) convertView.getTag();
    }
    ImageLoader.loadImage(context, member.getUserIcon(), 200, 200, viewHolder.headIcon);// 头像
    // Viewer roles 1 to 3 show the icon on every row; group 0 and the viewer's own row override
    // this below.
    switch (memberRole) {
      case 1:
      case 2:
      case 3:
        viewHolder.adminIcon.setVisibility(View.VISIBLE);
        break;
      default:
        viewHolder.adminIcon.setVisibility(View.INVISIBLE);
        break;
    }
    // Highlights with the keyword from the last filterMembers call.
    viewHolder.nameView.setText(AppUtils.highlightKeyword(member.getUserNickName(), searchKeyword));
    // Reset first, so a reused row does not stay hidden from an earlier member.
    viewHolder.sexIcon.setVisibility(View.VISIBLE);
    switch (member.getSex()) {
      case 1:// 男
        viewHolder.sexIcon.setImageResource(R.drawable.man);
        break;
      case 2:// 女
        viewHolder.sexIcon.setImageResource(R.drawable.woman);
        break;
      case 3:
        viewHolder.sexIcon.setVisibility(View.GONE);
        break;
      default:
        viewHolder.sexIcon.setVisibility(View.GONE);
        break;
    }
    final Context context = convertView.getContext();

    // 年龄
    viewHolder.ageView.setText(member.getmAge());
    viewHolder.signatureView.setText(member.getSignature());

    // In the admin group only a role-1 viewer sees the icon, and not on a member whose roleType is
    // 1. For example, a role-2 viewer sees it on group 1 rows but not on group 0 rows.
    if (groupPosition == 0) {
      if (memberRole == 1 && member.getRoleType() != 1) {
        viewHolder.adminIcon.setVisibility(View.VISIBLE);
      } else {
        viewHolder.adminIcon.setVisibility(View.INVISIBLE);
      }
    }

    // The viewer's own row never shows the admin icon or follow flag. INVISIBLE keeps their space
    // in the layout.
    if (SApplication.getInstance().getAccount().getId().equals(member.getUserId())) {
      viewHolder.adminIcon.setVisibility(View.INVISIBLE);
      viewHolder.followFlagLayout.setVisibility(View.INVISIBLE);
    } else {
      viewHolder.followFlagLayout.setVisibility(View.VISIBLE);
    }

    // Listener, icon, colour and background are reset so a reused row keeps nothing from its last
    // member. The tag set below is what refreshFollowState matches on.
    viewHolder.followFlagText.setOnClickListener(null);
    viewHolder.followFlagIcon.setVisibility(View.GONE);
    viewHolder.followFlagText.setTextColor(context.getResources().getColor(
        R.color.dark_black_color_2));
    viewHolder.followFlagLayout.setBackgroundResource(R.drawable.bg_recd_yellow_fill);
    viewHolder.followFlagLayout.setTag(member.getUserId());
    // Statuses 0 and 3 are clickable and report code -2; status 0 also shows a toast first.
    // Statuses 1 and 2 get grey text with no background and no click handler.
    switch (member.getAttentionStatus()) {
      case 0:// 未关注状态，有按钮
        viewHolder.followFlagIcon.setVisibility(View.VISIBLE);
        viewHolder.followFlagText.setText(R.string.tv_friend_add);
        viewHolder.followFlagText.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            if (listener != null) {
              SApplication.showToastText(context.getString(R.string.user_add_attention));
              listener.onResult(member, -2);
            }
          }

        });
        break;
      case 1:// 双方互相关注：显示互相关注
        viewHolder.followFlagText.setText(R.string.tv_friend_agree);
        viewHolder.followFlagText.setTextColor(context.getResources().getColor(
            R.color.color_999999));
        viewHolder.followFlagLayout.setBackgroundDrawable(null);
        break;
      case 2:// 自己关注对方，无按钮，无文字
        viewHolder.followFlagText.setText("");
        viewHolder.followFlagText
            .setTextColor(context.getResources().getColor(R.color.color_999999));
        viewHolder.followFlagLayout.setBackgroundDrawable(null);
        break;
      case 3:// 对方关注自己，有按钮
        viewHolder.followFlagText.setText(R.string.tv_me_agree);
        viewHolder.followFlagText.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            if (listener != null) {
              listener.onResult(member, -2);
            }
          }

        });
        break;
      default:
        break;
    }
    // Bound on every row with this row's member, so the menu always acts on the member currently
    // shown.
    viewHolder.adminIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showSilentMenu(v, v.getHeight(), member);
      }
    });

    animateItem(childPosition, convertView);
    return convertView;
  }

  /**
   * 显示菜单
   */
  private void showSilentMenu(View v, int btnHeight, final MemberInfoBean member) {
    // The keyboard is hidden first. With a listener set, only code 112 is sent and no popup is
    // built.
    SystemUtils.hideKeyboard(SApplication.getInstance(), v);
    if (listener != null) {
      listener.onResult(member, 112);
    } else {
      View parentView = View.inflate(v.getContext(), R.layout.view_slient, null);
      int popupHeight = v.getResources().getDimensionPixelSize(R.dimen.space_60);
      int popupWidth = 0;
      // A silenced member, with silent flag 2, gets the narrower menu (space_180 versus
      // space_225). If the admin button will be hidden, which happens when the viewer is not role
      // 1 or the target's roleType is 1, the widths drop to space_150 or space_200.
      if (member.getSilentFlag() == 2) {
        popupWidth = v.getResources().getDimensionPixelSize(R.dimen.space_180);
      } else {
        popupWidth = v.getResources().getDimensionPixelSize(R.dimen.space_225);
      }
      // 不显示管理员设置按钮时菜单更窄
      if (memberRole != 1 || member.getRoleType() == 1) {
        if (member.getSilentFlag() == 2) {
          popupWidth = v.getResources().getDimensionPixelSize(R.dimen.space_150);
        } else {
          popupWidth = v.getResources().getDimensionPixelSize(R.dimen.space_200);
        }
      }

      // The size is given explicitly because the popup is placed with those same numbers below.
      final PopupWindow popupWindow = new PopupWindow(parentView, popupWidth, popupHeight);

      // Each call decides whether its own button and divider are shown and how they are labelled.
      bindMenuButton(member, popupWindow, parentView, R.id.btn_slient_set_admin,
          R.id.v_slient_set_admin);
      bindMenuButton(member, popupWindow, parentView, R.id.btn_slient_10m, R.id.v_slient_10m);
      bindMenuButton(member, popupWindow, parentView, R.id.btn_slient1, R.id.v_slient1);
      bindMenuButton(member, popupWindow, parentView, R.id.btn_slient7, R.id.v_line1);

      // 删除
      parentView.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v2) {
          popupWindow.dismiss();
          if (listener != null) {
            listener.onResult(member, -10);
          }
        }
      });

      // Focusable, outside-touchable and a non-null background together let an outside tap or the
      // back key dismiss the popup.
      popupWindow.setFocusable(true);
      popupWindow.setOutsideTouchable(true);
      popupWindow.setBackgroundDrawable(new BitmapDrawable());
      int[] position = new int[2];
      v.getLocationOnScreen(position);
      int x = position[0];// 按钮在屏幕中的x位置
      int y = position[1];
      System.out.println(x);

      // This aligns the popup's right edge with the icon's right edge, moved right by space_15,
      // and places it half a popup height below the icon's top. For example, an icon at x=600 and
      // 40 wide, with a popup 225 wide and space_15 at 15, gives x = 600 - 225 + 40 + 15 = 430.
      popupWindow.showAtLocation(v, Gravity.NO_GRAVITY,
          x - popupWidth + v.getWidth()/* 尾部对齐 */
              + v.getResources().getDimensionPixelSize(R.dimen.space_15), y + popupHeight / 2);// 按钮在屏幕位置
    }
  }

  /**
   * 绑定单个按钮
   */
  private void bindMenuButton(final MemberInfoBean member, final PopupWindow popupWindow,
      View parentView, final int buttonId, final int dividerId) {
    // For a silenced member, the 10-minute button becomes "cancel silent", the admin button is
    // handled as usual, and the other silence buttons and their dividers are hidden. For anyone
    // else, only the admin button is adjusted.
    final Button button = (Button) parentView.findViewById(buttonId);
    if (member.getSilentFlag() == 2) {// 已设置为静音的人
      if (buttonId == R.id.btn_slient_10m) {
        button.setText(R.string.btn_cancel_silent);
        button.setVisibility(View.VISIBLE);
        parentView.findViewById(dividerId).setVisibility(View.VISIBLE);
      } else if (buttonId == R.id.btn_slient_set_admin) {

        configureAdminButton(member, popupWindow, parentView, button, buttonId, dividerId);

      } else {
        parentView.findViewById(dividerId).setVisibility(View.GONE);
        button.setVisibility(View.GONE);
      }
    } else {// 未设置静音的人
      configureAdminButton(member, popupWindow, parentView, button, buttonId, dividerId);
    }
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v2) {
        popupWindow.dismiss();
        if (listener != null) {
          switch (buttonId) {
            case R.id.btn_slient_10m:
              // Flags are read at click time: the 10-minute button sends -9 when already silenced,
              // else -7. btn_slient7 sends -6, btn_slient1 sends -8, and the admin button sends
              // -11 for roleType 4, else -12. Delete sends -10.
              listener.onResult(member, member.getSilentFlag() == 2 ? -9 : -7);
              break;
            case R.id.btn_slient7:
              listener.onResult(member, -6);
              break;
            case R.id.btn_slient1:
              listener.onResult(member, -8);
              break;
            case R.id.btn_slient_set_admin:
              listener.onResult(member, member.getRoleType() == 4 ? -11 : -12);
              break;
            default:
              break;
          }
        }

      }
    });
  }

  /**
   * 设置群组管理员按钮
   */
  private void configureAdminButton(MemberInfoBean member, final PopupWindow popupWindow,
      View parentView, final Button button, final int buttonId, final int dividerId) {
    // Acts only on the admin button. Only a role-1 viewer sees it, and not for a target whose
    // roleType is 1; it reads "set admin" for roleType 4 and "cancel admin" otherwise.
    if (buttonId == R.id.btn_slient_set_admin) {
      switch (memberRole) {
        case 1:
          if (member.getRoleType() == 1) {
            parentView.findViewById(dividerId).setVisibility(View.GONE);
            button.setVisibility(View.GONE);
          } else if (member.getRoleType() == 4) {// 普通成员，显示“设为群管理”
            button.setText(R.string.btn_slient_set_admin);
          } else {// 管理员
            button.setText(R.string.btn_slient_cancel_admin);
          }
          break;
        default:
          parentView.findViewById(dividerId).setVisibility(View.GONE);
          button.setVisibility(View.GONE);
          break;
      }
    }
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    int count;
    // Returns 0 before any members are set; after that, the group position must be in range.
    if (filteredGroupMembers.isEmpty()) {
      count = 0;
    } else {
      count = filteredGroupMembers.get(groupPosition).size();
    }
    return count;
  }

  public CommonBean getGroupHeader(int groupPosition) {
    // Returns null before headers are set.
    if (groupHeaders.isEmpty()) {
      return null;
    }
    return groupHeaders.get(groupPosition);
  }

  @Override
  public Object getGroup(int groupPosition) {
    return getGroupHeader(groupPosition);
  }

  @Override
  public int getGroupCount() {
    // The group count comes from the headers, so the headers and the displayed lists must have the
    // same size; filterMembers always leaves both at two.
    return groupHeaders.size();
  }

  @Override
  public long getGroupId(int groupPosition) {
    return 0;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
      ViewGroup parent) {
    final CommonBean header = getGroupHeader(groupPosition);

    GroupViewHolder viewHolder;
    if (convertView == null) {
      viewHolder = new GroupViewHolder();
      convertView = inflater.inflate(R.layout.member_info_group, null);
      viewHolder.countText = (TextView) convertView.findViewById(R.id.tv_group_member_count);
      viewHolder.maleCountText = (TextView) convertView.findViewById(R.id.tv_group_man_member_count);
      viewHolder.femaleCountText =
          (TextView) convertView.findViewById(R.id.tv_group_woman_member_count);
      viewHolder.arrowIcon = (ImageView) convertView.findViewById(R.id.iv_group);
      viewHolder.spaceView = convertView.findViewById(R.id.v_space);
      convertView.setTag(viewHolder);
    } else {
      viewHolder = (GroupViewHolder) convertView.getTag();
    }

    // Group 0 uses the admin format string and every other group uses the member format, each
    // filled with the header count.
    Resources res = convertView.getContext().getResources();
    // 数量
    if (groupPosition == 0) {// 管理员
      viewHolder.countText.setText(res.getString(R.string.tv_admin, header.getCount()));
    } else {// 普通成员
      viewHolder.countText.setText(res.getString(R.string.tv_member, header.getCount()));
    }

    // The spacer is reset to visible and hidden only for group 0; sex counts are shown only for
    // group 1.
    viewHolder.spaceView.setVisibility(View.VISIBLE);
    switch (groupPosition) {
      case 0:
        viewHolder.spaceView.setVisibility(View.GONE);
        viewHolder.maleCountText.setVisibility(View.GONE);
        viewHolder.femaleCountText.setVisibility(View.GONE);
        break;
      case 1:
        viewHolder.maleCountText.setVisibility(View.VISIBLE);
        viewHolder.femaleCountText.setVisibility(View.VISIBLE);
        viewHolder.maleCountText.setText("" + header.getMaleCount());
        viewHolder.femaleCountText.setText("" + header.getFemaleCount());
        break;
      default:
        break;
    }

    // 箭头
    if (isExpanded) {
      viewHolder.arrowIcon.setImageResource(R.drawable.arrow_up);
    } else {
      viewHolder.arrowIcon.setImageResource(R.drawable.arrow_down);
    }
    return convertView;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }

  /**
   * ListView item组View
   */
  class GroupViewHolder {
    private TextView countText, maleCountText, femaleCountText;
    private ImageView arrowIcon;
    private View spaceView;
  }

  /**
   * ListView item子View
   */
  class ChildViewHolder {
    private TextView nameView;
    private TextView ageView, signatureView;
    private TextView followFlagText;
    private ImageView sexIcon, adminIcon, followFlagIcon, zhimaIcon, qinmiIcon;
    private RoundAngleImageView headIcon;
    private View followFlagLayout, dividerView;
  }

}
