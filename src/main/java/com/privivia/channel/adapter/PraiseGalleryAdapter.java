/*
 * Feeds a row of praise entries for one dynamic: position 0 is a praise button, the following
 * positions are avatars of users who praised, and an empty trailing entry is added when the praise
 * count exceeds maxVisible. setUsers and addCurrentUser both rebuild this list, and past
 * maxVisible they cut it so it ends with that trailing entry. setDynamic supplies the praised
 * state and channel id that getView reads. Taps go to the ResultHandler with code -6 for praising
 * and -16 for opening a user.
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
import com.privivia.channel.bean.DynamicBean;
import com.privivia.channel.bean.DynamicBean.UserInfo;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class PraiseGalleryAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * This is the number of user avatars kept when the list is cut. The placeholder at index 0 is
     * not counted, so a cut list holds 1 placeholder, 6 users and 1 trailing entry.
     */
    private int maxVisible = 6;
    /**
     * Index 0 is always an empty UserInfo standing for the praise button, because the constructor,
     * setUsers and addCurrentUser all keep it first.
     */
    private List<UserInfo> users = new ArrayList<UserInfo>();
    private ResultHandler listener;
    private DynamicBean dynamic;
    private boolean showMore;
    /**
     * Total praises as reported by the caller and shown in the count text. It can exceed the
     * number of users held.
     */
    private int praiseCount;
    private final Context context;

    @Override
    public Object getItem(int position) {
        return getUser(position);
    }

    public PraiseGalleryAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        //add praise
        users.add(new UserInfo());
        this.context = context;
    }

    /**
     * Example with praiseCount 10 and 9 users: the placeholder plus 9 users gives 10 entries,
     * which are cut to the first 7, and an empty trailing entry makes 8. With praiseCount 4
     * nothing is cut and no trailing entry is added. A null list leaves only the placeholder.
     */
    public void setUsers(List<UserInfo> users, int praiseCount) {
        this.praiseCount = praiseCount;
        this.users.clear();
        this.users.add(new UserInfo());
        if (null != users) {
            this.users.addAll(users);
        }
        showMore = false;
        if (praiseCount > maxVisible) {
            showMore = true;
            if (this.users.size() > maxVisible + 1) {
                // subList returns a view backed by the previous list, so the following add inserts
                // into that backing list right after the kept range.
                this.users = this.users.subList(0, maxVisible + 1);
            }
            this.users.add(new UserInfo());
        }
        notifyDataSetChanged();
    }

    public void setListener(ResultHandler listener) {
        this.listener = listener;
    }

    public void setDynamic(DynamicBean dynamic) {
        this.dynamic = dynamic;
        notifyDataSetChanged();
    }

    /**
     * Inserts the signed-in account's id, icon and nickname right after the placeholder, so the
     * newest praiser is the first avatar, and counts one more praise. Both branches put the user
     * at index 1.
     */
    public void addCurrentUser() {
        UserInfo user = new UserInfo();
        user.setUserId(SApplication.getInstance().getAccount().getId());
        user.setUserIcon(SApplication.getInstance().getAccount().getUserIcon());
        user.setNickName(SApplication.getInstance().getAccount().getNickName());
        if (users.size() == 1) {
            users.add(user);
        } else {
            users.add(1, user);
        }
        praiseCount++;
        showMore = false;
        // Example with a stored count of 6 and 6 users: the insert gives 8 entries, the cut keeps
        // 7 ending with a real user, and a trailing entry is added. Example with a stored count of
        // 7 and only 3 users (placeholder, 3 users, trailing entry): the insert gives 6 entries
        // ending with the empty entry, so no second trailing entry is added.
        if (praiseCount > maxVisible) {
            showMore = true;
            if (this.users.size() > maxVisible + 1) {
                this.users = this.users.subList(0, maxVisible + 1);
            }
            // The trailing entry is added only when the last entry is a real user, which skips
            // the add when the last entry already has an empty user id.
            if (!AppUtils.isEmptyString(users.get(getCount() - 1).getUserId())) {
                users.add(new UserInfo());
            }
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return users.size();
    }

    public UserInfo getUser(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class PraiseViewHolder {
        TextView praiseText;
        LinearLayout praiseLayout;
        ImageView avatar;
        ImageView praiseIcon;
        TextView countView;
    }

    @Override
    public View getView(final int position, View convertView,
                        ViewGroup parent) {

        PraiseViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new PraiseViewHolder();
            convertView = inflater.inflate(R.layout.dynamic_priase_gallery_item, null);
            viewHolder.avatar = (ImageView) convertView
                    .findViewById(R.id.iv_dynamic_state_detail_gallery_item);
            viewHolder.praiseIcon = (ImageView) convertView
                    .findViewById(R.id.iv_parise);
            viewHolder.countView = (TextView) convertView
                    .findViewById(R.id.tv_parise_count);
            viewHolder.praiseText = (TextView) convertView
                    .findViewById(R.id.tv_parise);
            viewHolder.praiseLayout = (LinearLayout) convertView.findViewById(R.id.ll_parise);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (PraiseViewHolder) convertView.getTag();
        }
        UserInfo user = getUser(position);
        viewHolder.avatar.setTag(user.getUserId());
        // Every row gets the praised or not-praised style, including avatar rows where the praise
        // layout is hidden. dynamic is read here without a null check, so it must be set before
        // rows are drawn.
        if (dynamic.isPraises()) {
            viewHolder.praiseText.setText(R.string.tv_zan);
            viewHolder.praiseText.setTextColor(convertView.getResources().getColor(R.color.e6_dark_black_color_2));
            viewHolder.praiseIcon.setImageResource(R.drawable.icon_zan);
            viewHolder.praiseLayout.setBackgroundResource(R.drawable.bg_coner_transparent_yellow);

        } else {
            viewHolder.praiseText.setText(R.string.tv_unzan);
            viewHolder.praiseText.setTextColor(convertView.getResources().getColor(R.color.color_999999));
            viewHolder.praiseIcon.setImageResource(R.drawable.icon_un_zan);
            viewHolder.praiseLayout.setBackgroundResource(R.drawable.bg_coner_transparent_e6);
        }
        // Position 0 is the praise button. Every other position, including the empty trailing
        // entry, shows an avatar.
        if (position == 0) {
            viewHolder.praiseLayout.setVisibility(View.VISIBLE);
            viewHolder.avatar.setVisibility(View.GONE);
        } else {
            viewHolder.praiseLayout.setVisibility(View.GONE);
            viewHolder.avatar.setVisibility(View.VISIBLE);
        }
        ImageLoader.loadIcon(context, users.get(position).getUserIcon(), viewHolder.avatar);
        // The count text is set on every row, but only the visible praise layout at position 0
        // shows it.
        viewHolder.countView.setText("" + praiseCount);
        viewHolder.praiseLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A praise request is sent only when the dynamic exists, is not yet praised and a
                // listener is set. In every other case the toast is shown, including when the
                // listener is missing.
                if (dynamic != null && !dynamic.isPraises() && null != listener) {
                    listener.onResult(dynamic, -6);
                } else {
                    SApplication.showToast(R.string.toast_parise_again);
                }
            }
        });
        viewHolder.avatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null != listener) {
                    // The tapped user is wrapped in a new DynamicBean that carries only that user
                    // and the current dynamic's channel id, then sent with code -16. position is
                    // the value captured when the row was bound.
                    DynamicBean dynamicBean = new DynamicBean();
                    dynamicBean.setUserInfo(users.get(position));
                    dynamicBean.setChannelId(dynamic.getChannelId());
                    listener.onResult(dynamicBean, -16);
                }
            }
        });
        return convertView;
    }
}
