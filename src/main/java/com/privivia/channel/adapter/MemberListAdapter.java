/*
 * Binds a list of members into rows that show nickname, last content, avatar and a follow status
 * control, and passes taps on that control to a ResultHandler. setMembers copies the given list
 * into the adapter's own list and refreshes. getView recycles rows through MemberViewHolder and
 * resets the status control to defaults before the status switch. refreshFollowStatus redraws only
 * the visible row of one member whose status changed, applying the same status rules as getView to
 * that row's views without rebinding the whole list. Both paths report a tap with the member and
 * the code -2.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.MemberInfoBean;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.view.RoundAngleImageView;
import com.privivia.channel.view.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

public class MemberListAdapter extends BaseAdapter {
    /**
     * The adapter owns this copy of the rows, and setMembers replaces its contents instead of
     * keeping the caller's list. Later edits to the caller's list are not seen until setMembers is
     * called again.
     */
    private List<MemberInfoBean> members = new ArrayList<>();
    /**
     * Optional. Each click handler checks it for null at tap time, so a listener set after rows
     * were bound is still used.
     */
    private ResultHandler listener;
    private Context context;

    public MemberListAdapter(Context context) {
        this.context = context;
    }

    /**
     * An empty list clears all rows, while a null list makes addAll throw before the refresh.
     */
    public void setMembers(List<MemberInfoBean> members) {
        this.members.clear();
        this.members.addAll(members);
        this.notifyDataSetChanged();
    }

    public void setListener(ResultHandler listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position rather than the member, so getItem(3) yields 3. The member
        // itself is read from the list inside getView.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is given; otherwise the holder in the
        // view's tag supplies the child views. Every field below is rebound for each position
        // because a recycled row still shows its previous member.
        MemberViewHolder holder = null;
        final MemberInfoBean member = members.get(position);
        if (convertView == null) {
            holder = new MemberViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.my_talked_people_list_item, null);
            holder.nameView = (TextView) convertView
                    .findViewById(R.id.userName);
            holder.sourceView = (TextView) convertView
                    .findViewById(R.id.userFrom);
            holder.statusView = (TextView) convertView
                    .findViewById(R.id.attention_status);
            holder.avatar = (RoundAngleImageView) convertView
                    .findViewById(R.id.headPhoto);
            holder.followLayout = (LinearLayout) convertView.findViewById(R.id.ll_follow_flag);
            holder.followIcon = (ImageView) convertView.findViewById(R.id.iv_follow_flag);
            convertView.setTag(holder);
        } else {
            holder = (MemberViewHolder) convertView.getTag();
        }

        holder.nameView.setText(member.getUserNickName());
        holder.sourceView.setText(member.getLastContent());
        int statusType = member.getAttentionStatus();
        // The shared defaults and click listener are reset first, then the status cases below
        // override them. Status values outside 0 to 3 do not change the text.
        holder.followIcon.setVisibility(View.VISIBLE);
        holder.statusView.setTextColor(context.getResources().getColor(R.color.dark_black_color_2));
        holder.followLayout.setBackgroundResource(R.drawable.bg_recd_yellow_fill);
        // A recycled row must drop its old handler here. Otherwise a row reused for status 1 or 2
        // would keep reporting taps for the member it showed before.
        holder.followLayout.setOnClickListener(null);
        switch (statusType) {
            case 0:
                // Status 0 shows the add text with the icon and the yellow background. A tap
                // passes this row's member and -2 to the listener.
                holder.statusView.setText(R.string.tv_friend_add);
                holder.followIcon.setVisibility(View.VISIBLE);
                holder.followLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onResult(member, -2);
                        }
                    }
                });
                break;
            case 1:
                // Status 1 removes the background and the icon and greys the text. No click
                // handler is set, so taps do nothing.
                holder.followLayout.setBackgroundDrawable(null);
                holder.followIcon.setVisibility(View.GONE);
                holder.statusView.setText(R.string.tv_friend_agree);
                holder.statusView.setTextColor(context.getResources().getColor(R.color.color_999999));
                holder.statusView.setBackgroundDrawable(null);
                break;
            case 2:
                holder.followLayout.setBackgroundDrawable(null);
                holder.followIcon.setVisibility(View.GONE);
                // Status 2 empties the control: no text, no background, no icon and no handler.
                holder.statusView.setText("");
                break;
            case 3:
                // Status 3 keeps the yellow background but hides the icon, and reports taps with
                // the same -2 code as status 0.
                holder.statusView.setText(R.string.tv_me_agree);
                holder.followIcon.setVisibility(View.GONE);
                holder.followLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onResult(member, -2);
                        }
                    }
                });
                break;
        }
        // The avatar is requested from ImageLoader at 150 by 150 on every bind.
        ImageLoader.loadImage(context, member.getUserIcon(), 150, 150, holder.avatar);

        return convertView;
    }

    /**
     * Caches the row's child views in the row's tag, so findViewById runs only once per inflated
     * row.
     */
    public class MemberViewHolder {
        public TextView nameView;
        public TextView sourceView;
        public TextView statusView;
        public RoundAngleImageView avatar;
        public LinearLayout followLayout;
        public ImageView followIcon;
    }

    /**
     * Only rows currently attached to the list are touched. A member scrolled off screen is left
     * alone and gets its status from getView when it comes back. The member is matched with equals
     * against the adapter's list at each row's position.
     */
    public void refreshFollowStatus(SwipeMenuListView menuListView, final MemberInfoBean member) {
        if (menuListView != null) {
            int count = menuListView.getChildCount();
            for (int i = 0; i < count; i++) {
                final View child = menuListView.getChildAt(i);
                final View followLayout = child.findViewById(R.id.ll_follow_flag);
                // Maps the child index to an adapter position. With first visible position 5, one
                // header and i = 2, the position is 5 + 2 - 1 = 6. Header rows give a negative
                // value and fail the range check.
                int position = menuListView.getFirstVisiblePosition() + i - menuListView.getHeaderViewsCount();
                // The child that shows this member is used, and the loop stops after that one.
                if (followLayout != null && position >= 0 && position < members.size()
                        && members.get(position).equals(member)) {
                    // The redraw is posted to the list's message queue, so it runs after this
                    // method returns and reads the member's status at that later time.
                    menuListView.post(new Runnable() {
                        @Override
                        public void run() {
                            TextView statusView = (TextView) child.findViewById(R.id.attention_status);
                            ImageView followIcon = (ImageView) child.findViewById(R.id.iv_follow_flag);
                            // Icon, text color and background are reset as in getView, but the
                            // click listener is only replaced in cases 0 and 3.
                            followIcon.setVisibility(View.VISIBLE);
                            statusView.setTextColor(SApplication.getInstance().getResources().getColor(R.color.dark_black_color_2));
                            followLayout.setBackgroundResource(R.drawable.bg_recd_yellow_fill);

                            int statusType = member.getAttentionStatus();
                            switch (statusType) {
                                case 0:
                                    statusView.setText(R.string.tv_friend_add);
                                    followIcon.setVisibility(View.VISIBLE);
                                    followLayout.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            if (listener != null) {
                                                listener.onResult(member, -2);
                                            }
                                        }
                                    });
                                    break;
                                case 1:
                                    followLayout.setBackgroundDrawable(null);
                                    followIcon.setVisibility(View.GONE);
                                    statusView.setText(R.string.tv_friend_agree);
                                    statusView.setTextColor(context.getResources().getColor(R.color.color_999999));
                                    statusView.setBackgroundDrawable(null);
                                    break;
                                case 2:
                                    followLayout.setBackgroundDrawable(null);
                                    followIcon.setVisibility(View.GONE);
                                    statusView.setText("");
                                    break;
                                case 3:
                                    statusView.setText(R.string.tv_me_agree);
                                    followIcon.setVisibility(View.GONE);
                                    followLayout.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            if (listener != null) {
                                                listener.onResult(member, -2);
                                            }
                                        }
                                    });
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
