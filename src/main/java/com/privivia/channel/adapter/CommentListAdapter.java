/*
 * Shows a chat-style list of comments, putting the current account's comments in a right-side
 * layout and everyone else's on the left. setComments copies the comments and works out in advance
 * which positions begin a new time group, and getView shows the time label only on those rows.
 * renderContent rebuilds each row's text, adding a colored "@name" prefix for replies. It reports
 * taps on the text to the ResultHandler with a code that depends on whether the comment is the
 * user's own.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.DynamicCircleBean;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.ui.me.PersonDetailActivity;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.EmojiUtils;
import com.privivia.channel.utils.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * @DESC: 评论列表
 */
public class CommentListAdapter extends BaseAdapter {
    private Context context;
    /**
     * This is an owned copy of the comments, because setComments clears and refills it rather than
     * keeping the caller's list.
     */
    private ArrayList<DynamicCircleBean.CommentListBean> comments = new ArrayList<DynamicCircleBean.CommentListBean>();
    // 每个组开始的位置。
    private ArrayList<Integer> groupStarts = new ArrayList<Integer>();
    /**
     * Receives taps on comment text, so it must be set before any text is tapped: the click
     * handler calls it without a null check.
     */
    private ResultHandler listener;

    @Override
    public Object getItem(int position) {
        return getComment(position);
    }

    public CommentListAdapter(Context context) {
        super();
        this.context = context;
    }

    public void setListener(ResultHandler listener) {
        this.listener = listener;
    }

    public void setComments(List<DynamicCircleBean.CommentListBean> messages) {
        comments.clear();
        comments.addAll(messages);
        int count = comments.size();
        groupStarts.clear();
        // Position 0 always begins a group.
        groupStarts.add(0);
        for (int i = 1; i < count; i++) {
            // A comment opens a new group when its createTime is 300000 or more past the first
            // comment of the current group, not past the previous comment. For example, times 0,
            // 200000, 350000, 600000 give starts [0, 2], since 600000 minus 350000 is below the
            // threshold.
            if (comments.get(i).getCreateTime() - comments.get(groupStarts.get(groupStarts.size() - 1)).getCreateTime() >= 300000) {
                groupStarts.add(i);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    public DynamicCircleBean.CommentListBean getComment(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    // Item0为自己的Type，Item1为对方类型
    @Override
    public int getItemViewType(int position) {
        return comments.get(position).getUserId().equals(SApplication.getInstance().getAccount().getId()) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final DynamicCircleBean.CommentListBean comment = getComment(position);
        int type = getItemViewType(position);
        // A recycled view is reused as it is, and ListView only hands back a view of the same item
        // type, so a right-side layout never serves a left-side comment.
        if (convertView == null) {
            if (type == 0) {
                convertView = LayoutInflater.from(context).inflate(R.layout.chat_item_right, null);
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.chat_item_left, null);
            }
        }
        TextView senderName = ViewHolder.getChildView(convertView, R.id.txt_sender_name);
        TextView tv_time = ViewHolder.getChildView(convertView, R.id.tv_time);
        tv_time.setText(AppUtils.formatChatTime(comment.getCreateTime()).trim());
        // Rows that are not group starts hide the time completely, so the label appears once per
        // group.
        tv_time.setVisibility(groupStarts.contains(position) ? View.VISIBLE : View.GONE);
        ImageView avatarView = ViewHolder.getChildView(convertView, R.id.iv_sender_avatar);
        RelativeLayout contentParent = ViewHolder.getChildView(convertView, R.id.fl_sender_content);
        View progressbar = ViewHolder.getChildView(convertView, R.id.progressbar);
        ImageView iv_error = ViewHolder.getChildView(convertView, R.id.iv_error);

        senderName.setText(comment.getNickName());
        if (type == 0) {
            // Own comments show the account's current icon, and this line writes that icon into
            // the comment object itself.
            comment.setUserIcon(SApplication.getInstance().getAccount().getUserIcon());
        }
        ImageLoader.loadImage(context, comment.getUserIcon(), 100, 100, avatarView);
        avatarView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, PersonDetailActivity.class);
                // The profile screen receives the commenter's user id under the extra key "id".
                intent.putExtra("id", comment.getUserId());
                context.startActivity(intent);
            }
        });
        // These status indicators from the shared chat layouts are always hidden for comments.
        progressbar.setVisibility(View.GONE);
        iv_error.setVisibility(View.GONE);
        renderContent(contentParent, comment);
        return convertView;
    }

    private void renderContent(ViewGroup contentParent, final DynamicCircleBean.CommentListBean comment) {
        // A new text view is inflated on every bind and swapped in below, so no content view is
        // reused between rows.
        View content = View.inflate(context, R.layout.chat_item_text, null);
        TextView msg = (TextView) content.findViewById(R.id.tv_content);
        if (AppUtils.isEmptyString(comment.getTargetNickName())) {
            msg.setText(EmojiUtils.applyEmojiSpansFromText(context, comment.getCommentContent()));
        } else {
            // For a reply, the text is "@" plus the target's nickname, followed directly by the
            // content with no separator.
            SpannableStringBuilder builder = new SpannableStringBuilder(EmojiUtils.applyEmojiSpansFromText(context, ("@" + comment.getTargetNickName() + comment.getCommentContent())));
            // The color covers the "@" and the nickname: for a target named Ann the span runs from
            // 0 to 4, over "@Ann".
            builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_ff8400)), 0, comment.getTargetNickName().length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            msg.setText(builder);
        }
        msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Own comments report code -19 and others report -10, so the handler can tell the
                // two cases apart.
                if (SApplication.getInstance().getAccount().getId().equals(comment.getUserId())) {
                    listener.onResult(comment, -19);
                } else {
                    listener.onResult(comment, -10);
                }
            }
        });
        // Clearing first stops a recycled row from showing the previous comment's text beside the
        // new one.
        contentParent.removeAllViews();
        contentParent.addView(content);
    }
}
