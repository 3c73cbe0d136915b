/*
 * Lists the comments of one post, each held as a DynamicBean with its own user info, time and
 * text. addAll and addComments append a loaded batch at the end, while addComment puts one new
 * comment on top; every change redraws the list. Avatar taps go to the Context itself, cast to
 * ResultHandler, so this adapter works only in a screen that implements that interface.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.bean.DynamicBean;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.EmojiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Comments under a post in its detail screen, newest first: avatar, nick name, time and text. A
 * tapped avatar is reported to the hosting screen with code -16.
 */
public class DynamicAdapter2 extends BaseAdapter {
    private final Context context;
    private LayoutInflater inflater;
    /**
     * This is the display order: batches are appended below, and single new comments go to index
     * 0.
     */
    private List<DynamicBean> comments = new ArrayList<DynamicBean>();

    public DynamicAdapter2(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * The list passed in must not be null; its elements are added in their given order.
     */
    public void addAll(List<DynamicBean> comments) {
        this.comments.addAll(comments);
        notifyDataSetChanged();
    }

    public void addComments(List<DynamicBean> comments) {
        addAll(comments);
    }

    public void addComment(DynamicBean comment) {
        comments.add(0, comment);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_dynamic_comment, parent, false);
        }
        // Every view is set on each call, so a recycled row never shows the previous comment. Each
        // comment is expected to carry user info.
        final DynamicBean comment = comments.get(position);
        DynamicBean.UserInfo user = comment.getUserInfo();
        ImageView avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
        ImageLoader.loadImage(context, user.getUserIcon(), 100, 100, avatar);
        ((TextView) convertView.findViewById(R.id.tv_nick_name)).setText(user.getNickName());
        ((TextView) convertView.findViewById(R.id.tv_time)).setText(AppUtils.formatRelativeTime(comment.getCreateTime()));
        ((TextView) convertView.findViewById(R.id.tv_content)).setText(EmojiUtils.applyEmojiSpansFromText(context, comment.getContent()));
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ResultHandler) context).onResult(comment, -16);
            }
        });
        return convertView;
    }
}
