/*
 * Binds a list of activity beans to rows of one shared item layout and shows one of three
 * sub-layouts per row, picked by the bean's activity type: 1 for a regular activity with send
 * state, 2 for a vote, 3 for a game. Row taps and "more" taps are reported to a single
 * ResultHandler as the bean, or an argument array, plus an integer code. While binding it also
 * adds to the static counter ActiviteFragment_New.defaultListType, which the constructor resets to
 * zero. Each bound row then goes through the parent's animateItem, so rows animate once after
 * startAnimations is called.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.ActiviteListBean;
import com.privivia.channel.fragment.ActiviteFragment_New;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.utils.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ActiviteListAdapter extends AnimatedBaseAdapter {

    private Context context;

    /**
     * Receives every row event as onResult(payload, code); most click handlers check it for null
     * at click time, so it may be set after binding.
     */
    private com.privivia.channel.callback.ResultHandler listener;

    /**
     * Starts as an empty list, so getCount returns 0 until setActivities gets a non-empty list.
     */
    private List<ActiviteListBean> activities = new ArrayList<ActiviteListBean>();

    private boolean showMore;

    private LayoutInflater inflater;

    public ActiviteListAdapter(Context context) {
        super(context);
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        // Resets the shared static counter that getView increments for rows whose top flag is 2,
        // so each new adapter starts counting from zero.
        ActiviteFragment_New.defaultListType = 0;
    }

    public void setActionListener(com.privivia.channel.callback.ResultHandler listener) {
        this.listener = listener;
    }

    public void setShowMore(boolean show) {
        this.showMore = show;
    }

    /**
     * Set the activity list.
     */
    public synchronized void setActivities(List<ActiviteListBean> activities) {
        // A null or empty list is ignored, so the rows already shown stay as they are; a non-empty
        // list replaces the old one by reference, not as a copy.
        if (activities == null || activities.isEmpty()) {
            return;
        }
        this.activities = activities;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.activities.size();
    }

    @Override
    public Object getItem(int position) {
        return getActivity(position);
    }

    /**
     * Get the activity bean.
     */
    public ActiviteListBean getActivity(int i) {
        // Throws IndexOutOfBoundsException for positions outside 0..getCount()-1.
        return this.activities.get(i);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row index, so ids move when rows are removed or reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows keep the visibilities and listeners from their last bind, which is why
        // each branch below sets visibilities explicitly before use.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activities_list_item_new, null);
        }
        // 活动
        View stickLayout = ViewHolder.getChildView(convertView,
                R.id.layout_activite_stick);
        // 投票
        LinearLayout voteLayout = (LinearLayout) ViewHolder.getChildView(convertView, R.id.layout_vote);
        // 游戏
        LinearLayout gameLayout = (LinearLayout) ViewHolder.getChildView(convertView, R.id.layout_game);
        // 活动列表 更多操作
        View MoreSettings = convertView.findViewById(R.id.activite_list_more_settting);

        // 赞
        TextView tvPrase = ViewHolder.getChildView(convertView, R.id.tv_praise);
        // 评论
        TextView tvComment = ViewHolder.getChildView(convertView, R.id.tv_comment);
        // 观看人数
        TextView tvRead = ViewHolder.getChildView(convertView, R.id.tv_look);
        // 参与人数
        TextView tvJoin = ViewHolder.getChildView(convertView, R.id.tv_join);
        // 更多操作
        ImageView ivMore = ViewHolder.getChildView(convertView,
                R.id.iv_more);
        // 活动列表 点击更多
        LinearLayout stickMoreLayout = ViewHolder.getChildView(convertView,
                R.id.stick_activite_more);

        final ActiviteListBean activite = activities.get(position);
        tvPrase.setText(activite.getPraiseNum() + "");
        tvComment.setText(activite.getCommentNum() + "");
        tvRead.setText(activite.getReadNum() + "");
        tvJoin.setText(activite.getJoinNum() + "");
        // Writes the current row index into the bean so later handlers that get only the bean can
        // find its row.
        activite.setPosition(position);
        // 统计置顶的条目数
        if (activite.getTopFlag() == 2) {
            // This runs on every bind, so the counter grows each time a top-flagged row is bound
            // again, for example after scrolling or notifyDataSetChanged.
            ActiviteFragment_New.defaultListType++;
        }
        // ------------------------------判断是哪种类型
        switch (activite.getActivityType()) {
            case 1:
                // 活动
                stickLayout.setVisibility(View.VISIBLE);
                voteLayout.setVisibility(View.GONE);
                gameLayout.setVisibility(View.GONE);
                // 图标
                ImageView ivImage = ViewHolder.getChildView(convertView,
                        R.id.stick_activite_img);
                // 名称
                TextView tvName = ViewHolder.getChildView(convertView,
                        R.id.stick_activite_name);
                // 描述
                TextView tvDesc = ViewHolder.getChildView(convertView,
                        R.id.stick_activite_desc);
                // 赞
                TextView tvPraseNum = ViewHolder.getChildView(convertView, R.id.stick_activite_praise);
                // 评论
                TextView tvCommentNum = ViewHolder.getChildView(convertView, R.id.activite_comment);
                // 观看人数
                TextView tvReadNum = ViewHolder.getChildView(convertView, R.id.stick_activite_look);
                // 参与人数
                TextView tvJoinNum = ViewHolder.getChildView(convertView, R.id.stick_activite_member);

                ImageView stickActivite = ViewHolder.getChildView(convertView,
                        R.id.scene_stick_activite);
                ImageView stick = ViewHolder.getChildView(convertView,
                        R.id.stick_activite);
                // 发送状态
                // 正在发送中
                final ProgressBar progressBar = ViewHolder.getChildView(convertView,
                        R.id.stick_progressbar);
                // 重新发送
                ImageView stickImage = ViewHolder.getChildView(convertView,
                        R.id.stick_iv_state);

                // Shows the first resource entry at 400x400; a null or empty resource list falls
                // back to the bundled default icon.
                if (activite.getResList() != null && activite.getResList().size() > 0) {
                    ImageLoader.loadImage(context, activite.getResList().get(0), 400, 400, ivImage);
                }
                else {
                    ImageLoader.loadDefaultImage(context, R.drawable.chat_activte_default_icon, ivImage);
                }
                tvName.setText(activite.getActivityName());
                tvDesc.setText(activite.getActivityDesc());
                tvPraseNum.setText(activite.getPraiseNum() + "");
                tvCommentNum.setText(activite.getCommentNum() + "");
                tvReadNum.setText(activite.getReadNum() + "");
                tvJoinNum.setText(activite.getJoinNum() + "");
                // Both badges are hidden first and then shown only by their flags, so a recycled
                // view never keeps a badge from a previous bean. Example: topFlag 2 and localeFlag
                // 0 show only the stick badge.
                stickActivite.setVisibility(View.GONE);
                stick.setVisibility(View.GONE);
                if (activite.getTopFlag() == 2) {
                    stick.setVisibility(View.VISIBLE);
                }
                if (activite.getLocaleFlag() == 1) {
                    stickActivite.setVisibility(View.VISIBLE);
                }
                // 发送状态
                switch (activite.getState()) {
                    case 0:
                        ivMore.setVisibility(View.VISIBLE);
                        stickImage.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        break;
                    case 1:// 正在发送
                        ivMore.setVisibility(View.GONE);
                        stickImage.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        break;
                    case 2:// 发送失败
                        ivMore.setVisibility(View.GONE);
                        stickImage.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }

                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The state is read when the tap happens, not when the row was bound:
                        // state 1 only shows a toast, state 2 reports code 121, and every other
                        // state reports code 139.
                        switch (activite.getState()) {
                            case 1:
                                SApplication.showToast(R.string.toast_sending);
                                break;
                            case 2:
                                if (listener != null) {
                                    listener.onResult(activite, 121);
                                }
                                break;

                            default:
                                if (listener != null) {
                                    listener.onResult(activite, 139);
                                }
                                break;
                        }

                    }
                });

                break;
            case 2:
                // 投票
                voteLayout.setVisibility(View.VISIBLE);
                gameLayout.setVisibility(View.GONE);
                // 隐藏评论
                tvComment.setVisibility(View.GONE);
                stickLayout.setVisibility(View.GONE);
                tvJoin.setVisibility(View.VISIBLE);
                ivMore.setVisibility(View.VISIBLE);
                // 标题
                TextView tvTitle = ViewHolder.getChildView(convertView, R.id.tv_vote_title);
                tvTitle.setText(activite.getActivityName());
                // 参与人数
                TextView tvVoteNum = ViewHolder.getChildView(convertView, R.id.tv_vote_join);
                // Formats the join count into the tv_vote_join string resource, so that resource
                // must accept one format argument.
                tvVoteNum.setText(convertView.getResources().getString(R.string.tv_vote_join, activite
                        .getJoinNum()));
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (listener != null) {
                            listener.onResult(activite, -17);
                        }
                    }
                });
                break;
            case 3:
                // 游戏
                voteLayout.setVisibility(View.GONE);
                gameLayout.setVisibility(View.VISIBLE);
                // 隐藏评论
                tvComment.setVisibility(View.GONE);
                tvJoin.setVisibility(View.GONE);
                stickLayout.setVisibility(View.GONE);
                ImageView iv = ViewHolder.getChildView(convertView, R.id.iv_game_item);
                // Game status 1 loads the "on" drawable through loadObject; any other value loads
                // the "off" drawable through loadResource.
                if (activite.getGameStatus() == 1) {
                    ImageLoader.loadObject(context, R.drawable.channel_activity_on, iv);
                }
                else {
                    ImageLoader.loadResource(context, R.drawable.channel_activity_game_off, iv);

                }

                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int gameStatus = activite.getGameStatus();
                        if (listener != null) {
                            // Every tap on a game row reports code -13 with the bean, whatever its
                            // game status.
                            listener.onResult(activite, -13);
                        }

                    }
                });
                break;
        }
        // The more-settings bar is visible only for vote rows; game rows and all other types hide
        // it.
        if (activite.getActivityType() == 3) {// 游戏
            MoreSettings.setVisibility(View.GONE);
        }
        else if (activite.getActivityType() == 2) {// 投票
            MoreSettings.setVisibility(View.VISIBLE);
            ivMore.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reports code 176 with the bean when the more icon of a vote row is tapped.
                    listener.onResult(activite, 176);
                }
            });
        }
        else {
            MoreSettings.setVisibility(View.GONE);
            // Keeps a final reference to this row's view so the click handler below can pass it on
            // to the listener.
            final View itemView = convertView;
            // 活动列表-点赞事件等
            stickMoreLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    if (listener != null) {

                        // Code 112 gets an array, not a bean: index 0 bean, 1 row position, 2 row
                        // view, 3 creator id, 4 current praise flag.
                        Object[] argos = new Object[]{
                                activite,
                                position,
                                itemView,
                                activite.getCreatorId(),
                                activite.isPraise(),
                        };
                        listener.onResult(argos, 112);
                    }

                }
            });
        }

        // Animates the row only the first time its position is bound once animations are enabled.
        animateItem(position, convertView);
        return convertView;
    }

    public void setActivity(int position, ActiviteListBean activite) {
        // Replaces the bean at an existing index; an index outside the list throws rather than
        // appending.
        this.activities.set(position, activite);
        notifyDataSetChanged();
    }

    /**
     * 移除指定position的activity
     */
    public void removeActivity(int position) {
        // Removing shifts every later row down by one, so positions stored in beans by earlier
        // binds no longer match until the rows are bound again.
        this.activities.remove(position);
        notifyDataSetChanged();
    }

}
