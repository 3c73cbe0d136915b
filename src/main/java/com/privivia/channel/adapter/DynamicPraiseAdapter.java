/*
 * Feeds a list of praise slots for one dynamic-circle post. Slot 0 is always an empty placeholder
 * drawn as the praise button, and the slots after it show avatars of users who praised. When the
 * praise count passes the limit, a second placeholder at the end shows the count instead. Callers
 * set the post with setDynamicCircle before any row is drawn, set a listener, then push users
 * through updateUsers, which rebuilds the list and refreshes the view. Clicks go to the listener
 * as the post plus a negative code.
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
import com.privivia.channel.bean.DynamicCircleBean;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class DynamicPraiseAdapter extends BaseAdapter {
    private final Context context;
    private LayoutInflater inflater;
    private List<DynamicCircleBean.UserInfo> users;
    private DynamicCircleBean dynamicCircle;
    /**
     * Total praise count as given to updateUsers; it is shown in the trailing slot and can be
     * larger than the number of users held.
     */
    private int praiseCount;
    /**
     * True only while the last entry of users is the extra count placeholder added by updateUsers.
     */
    private boolean hasMore;
    /**
     * The praise count must exceed this before the list is trimmed and gets a count slot, while
     * maxCount caps how many real users are kept.
     */
    private int limit = 6;
    private int maxCount = 6;
    private ResultHandler listener;

    public void setLimit(int limit) {
        this.limit = limit;
    }


    public DynamicPraiseAdapter(Context context) {
        super();
        inflater = LayoutInflater.from(context);
        users = new ArrayList<>();
        // Button placeholder, so getCount is at least one even before updateUsers runs.
        users.add(new DynamicCircleBean.UserInfo());
        this.context = context;
    }

    /**
     * Rebuilds the list as the button placeholder followed by the given users, and a null list
     * leaves only the button. With limit and maxCount at 6, count 10 and 8 users, the list holds 9
     * entries, is cut to the button plus 6 users, and gains a count placeholder, making 8. With
     * count 5, nothing is trimmed and no count slot is added, whatever the number of users.
     */
    public void updateUsers(List<DynamicCircleBean.UserInfo> users, int count) {
        this.praiseCount = count;
        this.users.clear();
        this.users.add(new DynamicCircleBean.UserInfo());
        if (null != users) {
            this.users.addAll(users);
        }

        hasMore = false;
        if (count > limit) {
            hasMore = true;
            if (this.users.size() > this.maxCount) {
                // maxCount + 1 keeps the button placeholder plus maxCount users.
                this.users = this.users.subList(0, this.maxCount + 1);
            }
            this.users.add(new DynamicCircleBean.UserInfo());
        }
        notifyDataSetChanged();
    }

    public void setListener(ResultHandler listener) {
        this.listener = listener;
    }

    public void setDynamicCircle(DynamicCircleBean dynamicCircle) {
        this.dynamicCircle = dynamicCircle;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return getUser(position);
    }

    public DynamicCircleBean.UserInfo getUser(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.dynamic_priase_gallery_item, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_dynamic_state_detail_gallery_item);
            holder.praiseIcon = (ImageView) convertView.findViewById(R.id.iv_parise);
            holder.countText = (TextView) convertView.findViewById(R.id.tv_parise_count);
            holder.praiseText = (TextView) convertView.findViewById(R.id.tv_parise);
            holder.praiseLayout = (LinearLayout) convertView.findViewById(R.id.ll_parise);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DynamicCircleBean.UserInfo user = getUser(position);
        holder.icon.setTag(user.getUserId());
        // The post's own praise state styles the button and is applied on every bind, because a
        // recycled view may come from any slot.
        if (dynamicCircle.getIsPraise() == 1) {
            holder.praiseText.setText(R.string.tv_zan);
            holder.praiseText.setTextColor(convertView.getResources().getColor(R.color.e6_dark_black_color_2));
            holder.praiseIcon.setImageResource(R.drawable.icon_zan);
            holder.praiseLayout.setBackgroundResource(R.drawable.bg_coner_transparent_yellow);
        } else {
            holder.praiseText.setText(R.string.tv_unzan);
            holder.praiseText.setTextColor(convertView.getResources().getColor(R.color.color_999999));
            holder.praiseIcon.setImageResource(R.drawable.icon_un_zan);
            holder.praiseLayout.setBackgroundResource(R.drawable.bg_coner_transparent_e6);
        }
        // Concatenating with an empty string turns the int into text.
        holder.countText.setText("" + praiseCount);

        // First slot is the praise button, last slot shows the total count when users were cut off
        if (position == 0) {
            holder.icon.setVisibility(View.GONE);
            holder.praiseLayout.setVisibility(View.VISIBLE);
            holder.countText.setVisibility(View.GONE);
        } else if (position == getCount() - 1 && hasMore) {
            holder.icon.setVisibility(View.GONE);
            holder.praiseLayout.setVisibility(View.GONE);
            holder.countText.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.VISIBLE);
            holder.praiseLayout.setVisibility(View.GONE);
            holder.countText.setVisibility(View.GONE);
            ImageLoader.loadImage(context, user.getUserIcon(), holder.icon);
        }

        holder.praiseLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (!AppUtils.isRapidClick()) {
                    // Code -6 requests a praise, and code -20 covers every other case, including
                    // the case where dynamicCircle is null; nothing is sent without a listener.
                    if (dynamicCircle != null && dynamicCircle.getIsPraise() != 1 && listener != null) {
                        listener.onResult(dynamicCircle, -6);
                    } else if (listener != null) {
                        listener.onResult(dynamicCircle, -20);
                    }
                }

            }
        });

        holder.icon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (listener != null) {
                    // Subtracting one turns the adapter position into an index among the real
                    // users by skipping the button slot, and the post carries that index to the
                    // listener with code -16.
                    dynamicCircle.setPosition(position - 1);
                    listener.onResult(dynamicCircle, -16);
                }

            }
        });

        return convertView;
    }

    class ViewHolder {
        ImageView icon;
        TextView praiseText;
        ImageView praiseIcon;
        TextView countText;
        LinearLayout praiseLayout;
    }
}
