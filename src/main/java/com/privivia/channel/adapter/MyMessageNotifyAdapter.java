/*
 * Lists comment and like notifications. Each row shows the sender's avatar, name and time, a
 * preview image of the item, and either a like marker or the comment text. Each bind parses the
 * bean's JSON extension twice: Gson reads the item type and file path, and org.json reads
 * commentType.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.bean.MyMessageNotifyBean;
import com.privivia.channel.bean.extensionBean.CommentAndPariseExtension;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.EmojiUtils;
import com.privivia.channel.utils.ViewHolder;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyMessageNotifyAdapter extends BaseAdapter {
    private Context context;
    private SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
    private List<MyMessageNotifyBean> notifications = new ArrayList<>();

    public MyMessageNotifyAdapter(Context context, List<MyMessageNotifyBean> notifications) {
        super();
        this.context = context;
        this.notifications.clear();
        this.notifications.addAll(notifications);

    }

    public void setNotifications(List<MyMessageNotifyBean> notifications) {
        this.notifications.clear();
        this.notifications.addAll(notifications);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    public MyMessageNotifyBean getNotification(int position) {
        return notifications.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getNotification(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyMessageNotifyBean bn = getNotification(position);
        // cape may be null. The preview code below checks for that.
        CommentAndPariseExtension cape = (new Gson()).fromJson(bn.getNotifyExtension(), CommentAndPariseExtension.class);
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.lifecircle_message_notice_tips_item, null);
        }

        LinearLayout messageRl = (LinearLayout) convertView.findViewById(R.id.message_notice_ll);

        ImageView iv_user_head = ViewHolder.getChildView(convertView, R.id.iv_user_head);
        ImageView zan = ViewHolder.getChildView(convertView, R.id.zan);
        ImageView ic_launcher = ViewHolder.getChildView(convertView, R.id.ic_launcher);
        ImageView ic_vedio = ViewHolder.getChildView(convertView, R.id.ic_vedio);
        String headUrl = bn.getFromUserIcon();
        ImageLoader.loadImage(context, headUrl, 100, 100, iv_user_head);

        TextView tvUserName = ViewHolder.getChildView(convertView, R.id.tv_user_name);
        TextView tvReplyTime = ViewHolder.getChildView(convertView, R.id.tv_reply_time);
        TextView tvReplyContent = ViewHolder.getChildView(convertView, R.id.tv_reply_content);

        tvUserName.setText(bn.getName());
        // createTime is a string and must hold a decimal long, or parseLong throws
        // NumberFormatException.
        tvReplyTime.setText(AppUtils.formatChatTime(Long.parseLong(bn.getCreateTime())));
        // dynamic type 2 is a video: show its thumbnail with the video marker
        if (cape != null && cape.getDynamicType() == 2) {
            ic_vedio.setVisibility(View.VISIBLE);
            // The thumbnail URL is the file path with ImageLoader's 200-size suffix appended.
            ImageLoader.loadThumbnail(context, cape.getFilePath() + ImageLoader.thumbnailSuffix(200), ic_launcher, 2);
        } else {
            ic_vedio.setVisibility(View.GONE);
            // Other types load the file path directly at 200 by 200, or null when the extension
            // could not be read.
            ImageLoader.loadImageWithMode(context, cape == null ? null : cape.getFilePath(), 200, 200, ic_launcher, 2);
        }
        try {
            // A missing commentType or bad JSON throws here. The exception is caught and printed,
            // so the row is still returned.
            String commentType = (new JSONObject(bn.getNotifyExtension())).getString("commentType");
            // Praise rows show only the like marker. Any other type shows the comment text with
            // emoji spans.
            if ("praise".equals(commentType)) {
                zan.setVisibility(View.VISIBLE);
                tvReplyContent.setVisibility(View.GONE);
            } else {
                zan.setVisibility(View.GONE);
                tvReplyContent.setVisibility(View.VISIBLE);
                tvReplyContent.setText(EmojiUtils.applyEmojiSpansFromText(context, bn.getContent()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Resets the view to visible first because rows are recycled, then hides it for the last
        // row only.
        messageRl.setVisibility(View.VISIBLE);
        if (position == notifications.size() - 1) {
            messageRl.setVisibility(View.GONE);
        }
        return convertView;
    }
}
