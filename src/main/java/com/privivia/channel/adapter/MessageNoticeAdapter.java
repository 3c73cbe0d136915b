/*
 * Shows a list of notification messages, picking a row layout from each message's notify type and
 * filling it from the message's own fields plus a JSON extension string. setMessages copies the
 * incoming list and works out in advance which positions start a new day, and getView uses those
 * positions to show or hide each row's date header. Some row types get a click handler that parses
 * the extension again at tap time. The handler then either opens a web page or asks the server for
 * details and opens a detail screen when the reply arrives.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.ActiviteBean;
import com.privivia.channel.bean.ActiviteDetailBean;
import com.privivia.channel.bean.DynamicCircleBean;
import com.privivia.channel.bean.MessageBean;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.ui.channel.ActivityDetailActivity;
import com.privivia.channel.ui.channel.DynamicDetailInfoActivity_new;
import com.privivia.channel.ui.webview.WebviewActivity;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.EmojiUtils;
import com.privivia.channel.utils.LogUtils;
import com.privivia.channel.utils.ViewHolder;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageNoticeAdapter extends BaseAdapter {

    /**
     * Used to inflate rows, read colors, load images and start screens; the activity-detail screen
     * is started with FLAG_ACTIVITY_NEW_TASK, so that path also works when this is not an
     * Activity.
     */
    private Context context;

    /**
     * The adapter's own copy of the rows, replaced as a whole by setMessages; every position
     * handed to getView indexes into this list.
     */
    private List<MessageBean> messages = new ArrayList<MessageBean>();
    /**
     * Positions whose row shows its date header, rebuilt on each setMessages call and checked with
     * contains for every row drawn.
     */
    private ArrayList<Integer> timeHeaderPositions = new ArrayList<Integer>();


    public MessageNoticeAdapter(Context context) {
        this.context = context;
    }

    /**
     * Builds the header positions first, then swaps in the new rows and asks the list to redraw.
     * The list must not be null, since size() is called on it directly. Example with days D1, D1,
     * D2, D2, D1: the headers become [0, 2, 4].
     */
    public void setMessages(List<MessageBean> messages) {
        // A date header is shown at the first item and wherever the sender time differs from the last header item
        ArrayList<Integer> headers = new ArrayList<Integer>();
        int total = messages.size();
        int position = 0;
        // Position 0 is always recorded, even for an empty list; the loop then never runs and no
        // row exists to show it.
        headers.add(position++);
        for(; position < total; position++) {
            MessageBean mMessageBean = messages.get(position);
            // Each message is compared with the message at the last header, not with the one just
            // before it. Trace for D1, D1, D2, D2, D1: position 1 matches message 0, so no header.
            // Position 2 differs, so 2 is added. Position 3 matches message 2. Position 4 differs
            // from message 2, so 4 is added.
            MessageBean lastHeaderMsg = messages.get(headers.get(headers.size() - 1));
            if (!AppUtils.isSameDay(mMessageBean.getSender_time(),
                    lastHeaderMsg.getSender_time())) {
                headers.add(position);
            }
        }

        // The field keeps the same list object and is refilled in place, so other code holding
        // this list sees the new positions.
        timeHeaderPositions.clear();
        timeHeaderPositions.addAll(headers);

        // Clearing the local list is harmless here, because addAll has already copied its elements
        // into the field.
        headers.clear();
        // Copying, rather than keeping the caller's list, means later changes to the caller's list
        // do not reach the adapter until setMessages is called again.
        this.messages.clear();
        this.messages.addAll(messages);

        // Without this call the list would keep drawing the old count and the old rows.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    public MessageBean getMessage(int position) {
        return messages.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getMessage(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final MessageBean message = getMessage(position);


        // The type must not be null, because a switch on a null String throws
        // NullPointerException.
        String notifyMsgType = message.getNotifyMsgType();

        // The recycled view is thrown away, so every call inflates a fresh layout chosen by the
        // type below. This means a row can never reuse a layout that was built for a different
        // notification type.
        convertView = null;

        int color = context.getResources().getColor(R.color.color_999999);
        int titleColor = context.getResources().getColor(R.color.dark_black_color_2);
        // Each case picks a layout, sets the date header from the sender time, and fills its own
        // views. Only the dynamic, event, registeEvent and verifyStop cases attach a click
        // handler.
        switch (notifyMsgType) {
            case "dynamicPraise":
            case "dynamicComment":
                convertView = View.inflate(context, R.layout
                        .dynamic_message_notice_tips_item,
                        null);

                TextView tv_notice_date = (TextView) ViewHolder.getChildView(convertView,
                        R.id.tv_notice_date);
                tv_notice_date.setText(AppUtils.formatDateShort(message.getSender_time()));

                // The date shows only when this position was recorded by setMessages; otherwise it
                // is GONE, so it takes no space.
                int targetVisibility = View.GONE;

                if (timeHeaderPositions.contains(position)) {
                    targetVisibility = View.VISIBLE;
                }

                tv_notice_date.setVisibility(targetVisibility);

                ImageView iv_user_head = (ImageView) ViewHolder.getChildView(convertView,
                        R.id.iv_user_head);
                ImageView zan = (ImageView) ViewHolder.getChildView(convertView,
                        R.id.zan);
                ImageView iv_file = (ImageView) ViewHolder.getChildView(convertView,
                        R.id.iv_file);
                ImageView ic_vedio = (ImageView) ViewHolder.getChildView(convertView,
                        R.id.ic_vedio);
                TextView tv_story_name = (TextView) ViewHolder.getChildView(convertView,
                        R.id.tv_story_name);
                // Loads the sender's avatar at 100 by 100.
                ImageLoader.loadImage(context, message.getSender_icon(), 100, 100, iv_user_head);

                // JSONObject.getString throws JSONException when a key is missing, which skips the
                // rest of this block. The views it would have set then keep whatever the layout
                // holds by default.
                try {
                    JSONObject jsonObject = new JSONObject(message
                            .getNotifyExtension());
                    String filePath = jsonObject.getString("filePath");
                    // An empty filePath shows the post text from dynamicContent. A non-empty one
                    // hides the text and loads the file as a thumbnail, with a 140 by 140 size
                    // suffix added to the URL.
                    if (AppUtils.isEmptyString(filePath)) {
                        iv_file.setVisibility(View.GONE);
                        tv_story_name.setVisibility(View.VISIBLE);
                        tv_story_name.setText(jsonObject.getString("dynamicContent"));
                    } else {
                        iv_file.setVisibility(View.VISIBLE);
                        tv_story_name.setVisibility(View.GONE);
                        ImageLoader.loadUrl(context, jsonObject.getString("filePath") + ImageLoader.sizeSuffix(140, 140),
                                iv_file);
                    }

                    // These views are filled inside the try, so a missing filePath or
                    // dynamicContent key also leaves the user name, time and reply text unset.
                    TextView tv_user_name = (TextView) ViewHolder.getChildView(convertView,
                            R.id.tv_user_name);
                    TextView tv_reply_time = (TextView) ViewHolder.getChildView(convertView,
                            R.id.tv_reply_time);
                    TextView tv_reply_content = (TextView) ViewHolder.getChildView(convertView,
                            R.id.tv_reply_content);
                    tv_user_name.setText(message.getSender_name());
                    tv_reply_time.setText(AppUtils.formatChatTime(message.getSender_time()));
                    ic_vedio.setVisibility(View.GONE);
                    // A commentType of "praise" shows the like icon and hides the reply text. Any
                    // other value, including a differently cased one, shows the message content
                    // with emoji spans applied.
                    String commentType = jsonObject.getString("commentType");
                    if ("praise".equals(commentType)) {
                        zan.setVisibility(View.VISIBLE);
                        tv_reply_content.setVisibility(View.GONE);
                    } else {
                        zan.setVisibility(View.GONE);
                        tv_reply_content.setVisibility(View.VISIBLE);
                        tv_reply_content.setText(EmojiUtils.applyEmojiSpansFromText(context,
                                message.getContent()));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The extension is parsed again when the row is tapped, and dynamicId and
                // channelId are taken from it. A JSON error is only printed, so the tap does
                // nothing visible.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            JSONObject json = new JSONObject(message.getNotifyExtension());
                            openDynamicDetail(json.getString("dynamicId"), json.getString("channelId"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            // Event rows reuse the dynamic layout, but show the activity name instead of a
            // thumbnail. Their reply text comes from the extension's commentMsg, not from the
            // message content.
            case "eventComment":
            case "eventPraise":
                convertView = View.inflate(context, R.layout
                        .dynamic_message_notice_tips_item,
                        null);

                tv_notice_date = (TextView) ViewHolder.getChildView(convertView,
                        R.id.tv_notice_date);
                tv_notice_date.setText(AppUtils.formatDateShort(message.getSender_time()));

                int visibleOrGone = View.GONE;

                if (timeHeaderPositions.contains(position)) {
                    visibleOrGone = View.VISIBLE;
                }

                tv_notice_date.setVisibility(visibleOrGone);

                iv_user_head = (ImageView) ViewHolder.getChildView(convertView,
                        R.id.iv_user_head);
                final ImageView finalZan = (ImageView) ViewHolder.getChildView(convertView,
                        R.id.zan);
                final ImageView finalIv_file1 = (ImageView) ViewHolder.getChildView(convertView,
                        R.id.iv_file);
                final ImageView finalIc_vedio = (ImageView) ViewHolder.getChildView(convertView,
                        R.id.ic_vedio);
                final TextView finalTv_name = (TextView) ViewHolder.getChildView(convertView,
                        R.id.tv_story_name);
                ImageLoader.loadImage(context, message.getSender_icon(), 100, 100, iv_user_head);

                try {
                    JSONObject jsonObject = new JSONObject(message
                            .getNotifyExtension());
                    finalIv_file1.setVisibility(View.GONE);
                    finalTv_name.setVisibility(View.VISIBLE);
                    finalTv_name.setText(jsonObject.getString
                            ("activityName"));

                    TextView tv_user_name = (TextView) ViewHolder.getChildView(convertView,
                            R.id.tv_user_name);
                    TextView tv_reply_time = (TextView) ViewHolder.getChildView(convertView,
                            R.id.tv_reply_time);
                    TextView tv_reply_content = (TextView) ViewHolder.getChildView(convertView,
                            R.id.tv_reply_content);
                    tv_user_name.setText(message.getSender_name());
                    tv_reply_time.setText(AppUtils.formatChatTime(message.getSender_time()));
                    finalIc_vedio.setVisibility(View.GONE);
                    String commentType = jsonObject.getString("commentType");
                    if ("praise".equals(commentType)) {
                        finalZan.setVisibility(View.VISIBLE);
                        tv_reply_content.setVisibility(View.GONE);
                    } else {
                        finalZan.setVisibility(View.GONE);
                        tv_reply_content.setVisibility(View.VISIBLE);
                        String content = jsonObject.getString("commentMsg");
                        tv_reply_content.setText(EmojiUtils.applyEmojiSpansFromText(context,
                                content));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            String notifyExtension = message.getNotifyExtension();
                            // Only this click path URL-decodes the extension before parsing it;
                            // the display code above parses the raw string. Decoding turns %xx
                            // sequences into characters and '+' into a space.
                            String decodeStr = URLDecoder.decode(notifyExtension, "utf-8");
                            JSONObject mJSONObject = new JSONObject(decodeStr);
                            // An activityType of 2 opens activityUrl in the web page screen; any
                            // other value fetches the activity by activityId and opens its detail
                            // screen.
                            int activityType = mJSONObject.getInt("activityType");
                            if (activityType == 2) {
                                String url = mJSONObject.getString("activityUrl");
                                openWebPage(url);
                            } else {
                                String activiteId = mJSONObject.getString(
                                        "activityId");
                                fetchActivityDetail(activiteId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
                break;
            case "registeEvent":
            case "verifyStop":

                // registeEvent and verifyStop use the clickable layout and show the channel name,
                // time and content straight from the message.
                convertView = View.inflate(context, R.layout.notice_item_common_clickable,
                        null);

                tv_notice_date = (TextView) ViewHolder.getChildView(convertView,
                        R.id.tv_notice_date);
                tv_notice_date.setText(AppUtils.formatDateShort(message.getSender_time()));

                int isHeaderTimeVisible = View.GONE;

                if (timeHeaderPositions.contains(position)) {
                    isHeaderTimeVisible = View.VISIBLE;
                }

                tv_notice_date.setVisibility(isHeaderTimeVisible);

                TextView tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                TextView tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                TextView tv_content = (TextView) convertView.findViewById(R.id.tv_content);

                tv_title.setText(message.getChannelName());
                tv_time.setText(AppUtils.formatChatTime(message.getSender_time()));
                tv_content.setText(message.getContent());

                // A tap fetches the activity named by the extension's activityId; a parse error is
                // only printed.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            JSONObject json = new JSONObject(message.getNotifyExtension());
                            String activiteId = json.getString("activityId");
                            fetchActivityDetail(activiteId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            // Cash withdrawal rows take the amount and the withdrawal time from the extension, and
            // the description from the message content.
            case "cashDrawVerify":        //提现审核通过
            case "cashDrawPay":        //提现成功
                convertView = View.inflate(context, R.layout.notice_cash_item,
                        null);
                TextView date = (TextView) ViewHolder.getChildView(convertView,
                        R.id.tv_notice_date);
                date.setText(AppUtils.formatDateShort(message.getSender_time()));

                if (!timeHeaderPositions.contains(position)) {
                    date.setVisibility(View.GONE);
                } else {
                    date.setVisibility(View.VISIBLE);
                }

                TextView update_notice_title = convertView.findViewById(R.id.tv_title);
                TextView update_notice_time = convertView.findViewById(R.id.tv_time);
                TextView drawback_way = convertView.findViewById(R.id.drawback_way);
                TextView drawback_time = convertView.findViewById(R.id.drawback_time);
                TextView update_notice_item2_title_default = convertView.findViewById(R.id.update_notice_item2_title_default);
                TextView cash_desc = convertView.findViewById(R.id.cash_desc);
                try {
                    JSONObject jsonObject1 = new JSONObject(message.getNotifyExtension());

                    cash_desc.setVisibility(View.VISIBLE);

                    // With no channel name, the channel title is hidden and a fixed default title
                    // text is set instead.
                    if (AppUtils.isEmptyString(message.getChannelName())) {

                        update_notice_title.setVisibility(View.GONE);
                        update_notice_item2_title_default.setText("零钱提现通知");

                    } else {

                        update_notice_title.setVisibility(View.VISIBLE);
                        update_notice_title.setText(message.getChannelName());
                    }

                    update_notice_time.setText(AppUtils.formatChatTime(message.getSender_time()));
                    cash_desc.setText(message.getContent());
                    // The amount string is shown as sent, followed by the currency unit.
                    drawback_way.setText(jsonObject1.getString("drawMoney") + "元");
                    // drawTime must hold a decimal number that fits a long. Long.parseLong throws
                    // NumberFormatException, which is not a JSONException, so this catch does not
                    // handle it.
                    drawback_time.setText(AppUtils.formatMinute(Long.parseLong(jsonObject1.getString("drawTime"))));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            // drawMoney rows read nothing from the extension. The header uses formatChatTime and
            // the time line uses formatDateTimeSeconds, unlike the other cases.
            case "drawMoney":      //提现申请提交成功

                convertView = View.inflate(context, R.layout.notice_item_withdraw,
                        null);
                date = (TextView) ViewHolder.getChildView(convertView,
                        R.id.tv_notice_date);
                date.setText(AppUtils.formatChatTime(message.getSender_time()));

                if (!timeHeaderPositions.contains(position)) {
                    date.setVisibility(View.GONE);
                } else {
                    date.setVisibility(View.VISIBLE);
                }


                update_notice_title = (TextView) convertView.findViewById(R.id.tv_title);
                update_notice_time = (TextView) convertView.findViewById(R.id.tv_time);
                cash_desc = (TextView) convertView.findViewById(R.id.tv_content);
                drawback_way = (TextView) convertView.findViewById(R.id.drawback_way);
                drawback_time = (TextView) convertView.findViewById(R.id.drawback_time);

                update_notice_title.setText(message.getChannelName());
                update_notice_time.setText(AppUtils.formatDateTimeSeconds(message.getSender_time()));
                cash_desc.setText(message.getContent());
                break;
            // Refund rows fill the amount, way, time, reason and order number from the extension.
            // A missing key stops the filling at that field.
            case "redpacketRefund":        //退款到账

                convertView = View.inflate(context, R.layout.notice_item_red_back,
                        null);
                date = (TextView) ViewHolder.getChildView(convertView,
                        R.id.tv_notice_date);
                date.setText(AppUtils.formatDateShort(message.getSender_time()));

                if (!timeHeaderPositions.contains(position)) {
                    date.setVisibility(View.GONE);
                } else {
                    date.setVisibility(View.VISIBLE);
                }

                update_notice_title = (TextView) convertView.findViewById(R.id.tv_title);
                update_notice_time = (TextView) convertView.findViewById(R.id.tv_time);
                TextView update_notice_money = (TextView) convertView.findViewById(R.id.tv_money);
                drawback_way = (TextView) convertView.findViewById(R.id.drawback_way);
                drawback_time = (TextView) convertView.findViewById(R.id.drawback_time);
                TextView update_notice_drawback_reason = (TextView) convertView.findViewById(R.id.drawback_reason);
                TextView update_notice_order = (TextView) convertView.findViewById(R.id.drawback_order_num);

                update_notice_title.setText(message.getChannelName());

                update_notice_time.setText(AppUtils.formatChatTime(message.getSender_time()));

                try {
                    JSONObject jsonObject1 = new JSONObject(message.getNotifyExtension());
                    update_notice_money.setText(jsonObject1.getString("amount") + "元");
                    drawback_way.setText(jsonObject1.getString("wayDesc"));
                    // The same rule as drawTime applies: "time" must parse as a long, or
                    // NumberFormatException leaves this method.
                    drawback_time.setText(AppUtils.formatMinute(Long.parseLong(jsonObject1.getString("time"))));
                    update_notice_drawback_reason.setText(jsonObject1.getString("reason"));
                    update_notice_order.setText(jsonObject1.getString("order"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            // kickEvent uses the deletion layout; it shows the activity name in place of a
            // thumbnail and hides the video icon.
            case "kickEvent":        //admin删除活动消息提示
                convertView = View.inflate(context, R.layout.notice_item_dynamic_delete, null);
                date = (TextView) ViewHolder.getChildView(convertView, R.id.tv_notice_date);
                date.setText(AppUtils.formatDateShort(message.getSender_time()));

                if (!timeHeaderPositions.contains(position)) {
                    date.setVisibility(View.GONE);
                } else {
                    date.setVisibility(View.VISIBLE);
                }

                update_notice_title = convertView.findViewById(R.id.tv_title);
                update_notice_time = convertView.findViewById(R.id.tv_time);
                TextView content = convertView.findViewById(R.id.tv_content);
                TextView tv_admin_name = convertView.findViewById(R.id.tv_admin_name);

                update_notice_title.setText(message.getChannelName());
                update_notice_time.setText(AppUtils.formatChatTime(message.getSender_time()));
                content.setText(message.getContent());

                iv_file = (ImageView) ViewHolder.getChildView(convertView,
                        R.id.iv_file);
                ic_vedio = (ImageView) ViewHolder.getChildView(convertView,
                        R.id.ic_vedio);
                tv_story_name = (TextView) ViewHolder.getChildView(convertView,
                        R.id.tv_story_name);
                try {
                    JSONObject jsonObject = new JSONObject(message
                            .getNotifyExtension());
//                    活动名字
                    iv_file.setVisibility(View.GONE);
                    tv_story_name.setVisibility(View.VISIBLE);
                    tv_story_name.setText(jsonObject.getString
                            ("activityName"));

                    ic_vedio.setVisibility(View.GONE);

                    // The admin name is shown after a fixed label prefix.
                    tv_admin_name.setText("管理员" + jsonObject.getString("adminName"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }


                break;
            // The title is a fixed string rather than the channel name; the time and content come
            // from the message.
            case "channelApply":        //频道审核通过或未通过/未频道信息设置
                convertView = View.inflate(context, R.layout.notice_item_common,
                        null);
                date = (TextView) ViewHolder.getChildView(convertView,
                        R.id.tv_notice_date);
                date.setText(AppUtils.formatDateShort(message.getSender_time()));

                if (!timeHeaderPositions.contains(position)) {
                    date.setVisibility(View.GONE);
                } else {
                    date.setVisibility(View.VISIBLE);
                }

                update_notice_title = convertView.findViewById(R.id.tv_title);
                update_notice_time = convertView.findViewById(R.id.tv_time);
                content = convertView.findViewById(R.id.tv_content);

                update_notice_title.setText("频道审核通知");
                update_notice_time.setText(AppUtils.formatChatTime(message.getSender_time()));
                content.setText(message.getContent());

                break;

            // These types share the plain layout with channel name, time and content, and get no
            // click handler.
            case "comAccountChange":        //官方账号消息通知
            case "publishDynamic":        //发布动态
            case "publishEvent":        //发布活动
            case "channelModified":        //Channel Information Modified
            case "kickParticipant":        //User Kick
            case "setSilent":        //Set Channel Silence
            case "cancelSilent":        //Cancel Channel Silence 解除频道禁言通知
            case "addAdmin":        //Add Administrator
            case "removeAdmin":        //Withdraw Administrative 撤销管理权限
            case "joinChannel":        //Application for Joining
            case "exitChannel":        //退出频道
            case "delHistory":            //历史记录失效
                convertView = View.inflate(context, R.layout.notice_item_common,
                        null);
                date = (TextView) ViewHolder.getChildView(convertView,
                        R.id.tv_notice_date);
                date.setText(AppUtils.formatDateShort(message.getSender_time()));

                if (!timeHeaderPositions.contains(position)) {
                    date.setVisibility(View.GONE);
                } else {
                    date.setVisibility(View.VISIBLE);
                }

                tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                tv_content = (TextView) convertView.findViewById(R.id.tv_content);

                tv_title.setText(message.getChannelName());
                tv_time.setText(AppUtils.formatChatTime(message.getSender_time()));
                tv_content.setText(message.getContent());

                break;
            // kickDynamic fills the same deletion layout as kickEvent, but shows either the post
            // text or a thumbnail, plus a video marker.
            case "kickDynamic":        //admin删除动态消息提示

                convertView = View.inflate(context, R.layout.notice_item_dynamic_delete,
                        null);
                date = (TextView) ViewHolder.getChildView(convertView,
                        R.id.tv_notice_date);
                date.setText(AppUtils.formatDateShort(message.getSender_time()));

                if (!timeHeaderPositions.contains(position)) {
                    date.setVisibility(View.GONE);
                } else {
                    date.setVisibility(View.VISIBLE);
                }

                update_notice_title = (TextView) convertView.findViewById(R.id.tv_title);
                update_notice_time = (TextView) convertView.findViewById(R.id.tv_time);
                tv_content = (TextView) convertView.findViewById(R.id.tv_content);
                tv_admin_name = (TextView) convertView.findViewById(R.id.tv_admin_name);

                update_notice_title.setText(message.getChannelName());
                update_notice_time.setText(AppUtils.formatChatTime(message.getSender_time()));
                tv_content.setText(message.getContent());

                iv_file = (ImageView) ViewHolder.getChildView(convertView,
                        R.id.iv_file);
                ic_vedio = (ImageView) ViewHolder.getChildView(convertView,
                        R.id.ic_vedio);
                tv_story_name = (TextView) ViewHolder.getChildView(convertView,
                        R.id.tv_story_name);
                try {
                    JSONObject jsonObject = new JSONObject(message
                            .getNotifyExtension());
                    String filePath = jsonObject.getString("filePath");
                    if (AppUtils.isEmptyString(filePath)) {
                        iv_file.setVisibility(View.GONE);
                        tv_story_name.setVisibility(View.VISIBLE);

                        switch (message.getNotifyMsgType()) {
                            case "kickDynamic":
                                tv_story_name.setText(jsonObject.getString("dynamicContent"));
                                break;
                            case "kickEvent":
                                tv_story_name.setText(jsonObject.getString
                                        ("activityName"));
                                break;
                        }
                    } else {
                        iv_file.setVisibility(View.VISIBLE);
                        tv_story_name.setVisibility(View.GONE);
                        ImageLoader.loadUrl(context, jsonObject.getString("filePath") + ImageLoader.sizeSuffix(140, 140),
                                iv_file);
                    }

                    // getInt throws JSONException when dynamicType is missing or not numeric. A
                    // value of 2 shows the video icon; any other value hides it.
                    int type = jsonObject.getInt("dynamicType");
                    LogUtils.logDebug(type + "");
                    if (type == 2) {
                        ic_vedio.setVisibility(View.VISIBLE);
                    } else {
                        ic_vedio.setVisibility(View.GONE);
                    }

                    tv_admin_name.setText("管理员" + jsonObject.getString("adminName"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            // Unknown types get the plain layout with nothing filled in, so the row shows only the
            // layout's default content.
            default:
                convertView = View.inflate(context, R.layout.notice_item_common,
                        null);
                break;

        }


        // Every branch inflates a view, so the returned view is never null.
        return convertView;
    }

    /**
     * Asks the server for the activity asynchronously and opens its detail screen when the reply
     * arrives. The result is cast to ActiviteDetailBean, so the API must deliver that type to
     * onSuccess.
     */
    private void fetchActivityDetail(String activiteId) {
        PindaoApi.getActivityDetail(activiteId, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object object) {
                ActiviteDetailBean bean = (ActiviteDetailBean) object;
                openActivityDetail(bean);
            }

            // A failure is ignored, so the tap gives no visible response.
            @Override
            public void onFailure(Object object) {

            }
        });
    }

    /**
     * Opens the web page screen with a fixed title passed as "name".
     */
    private void openWebPage(String url) {
        Intent intent = new Intent(context, WebviewActivity.class);
        // The access token is appended with '&', so the URL is expected to already carry a query
        // string. The token is URL-encoded so that reserved characters in it do not break the
        // query.
        intent.putExtra("url", url + "&CHANNEL_TOKEN=" + URLEncoder.encode(SApplication.getInstance()
                .getAccount().getAccessToken()));
        intent.putExtra("name", "投票详情");
        context.startActivity(intent);
    }

    /**
     * Fetches the post before opening it, so that a deleted post can be reported instead of
     * opened.
     */
    private void openDynamicDetail(String dynamicId, String channelId) {
        PindaoApi.getDynamicDetail(dynamicId, channelId, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object object) {
                DynamicCircleBean bean = (DynamicCircleBean) object;
                // A state of 2 only shows a toast. Any other state opens the detail screen with
                // the fetched bean as an extra.
                if (2 == bean.getState()) {
                    SApplication.showToast("该动态已删除");
                } else {
                    Intent intent = new Intent(context, DynamicDetailInfoActivity_new.class);
                    intent.putExtra("dynamicBean", bean);
                    context.startActivity(intent);
                }
            }

            @Override
            public void onFailure(Object object) {
            }
        });
    }

    /**
     * Passes the activity's ids, channel name and valid distance as extras, and also stores a
     * converted summary on the application object.
     */
    private void openActivityDetail
            (ActiviteDetailBean object) {
        Intent intent = new Intent(context, ActivityDetailActivity.class);
        intent.putExtra("activite_id", object.getActivityId());
        intent.putExtra("channel_id", object.getChannelID());
        intent.putExtra("name", object.getChannelName());
        intent.putExtra("validDistance", object.getValidDistance());
        // The summary is stored before startActivity, so it is already in place when the detail
        // screen starts.
        SApplication.getInstance()
                .setActivite(toActiviteBean(object));
        // NEW_TASK lets the start succeed when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Copies the detail reply into the summary bean; joinNum becomes the apply count, and the
     * integer flags become booleans.
     */
    private ActiviteBean toActiviteBean(ActiviteDetailBean object) {
        ActiviteBean mActiviteBean = new ActiviteBean();
        mActiviteBean.setId(object.getActivityId());
        mActiviteBean.setTitle(object.getActivityName());
        // Only a value of exactly 1 counts as set. For example, an applyFlag of 1 gives true,
        // while 0 or 2 gives false; topFlag works the same way.
        mActiviteBean.setAdavance(object.getApplyFlag() == 1);
        mActiviteBean.setTop(object.getTopFlag() == 1);
        mActiviteBean.setPraiseNum(object.getPraiseNum());
        mActiviteBean.setCommentNum(object.getCommentNum());
        mActiviteBean.setReadNum(object.getReadNum());
        mActiviteBean.setApplyNum(object.getJoinNum());
        mActiviteBean.setCreatorId(object.getCreatorId());
        mActiviteBean.setCreateTime(object.getCreateTime());
        mActiviteBean.setPraise(object.isPraise());
        mActiviteBean.setUrl(object.getUrl());
        mActiviteBean.setChannelId(object.getChannelID());
        mActiviteBean.setState(object.getState());
        return mActiviteBean;
    }

}
