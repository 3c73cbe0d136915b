/*
 * Shows sent red packets as rows with the channel name, the total count and amount, how many were
 * received and for how much, and the send time as a relative day. The constructor keeps the list
 * by reference, and getView reads it on every bind.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.bean.SendRedPackageDetails;
import com.privivia.channel.utils.AppUtils;

import java.util.List;

public class SendRedPacketAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<SendRedPackageDetails> details;

    public SendRedPacketAdapter(Context context, List<SendRedPackageDetails> packets) {
        inflater = LayoutInflater.from(context);
        this.details = packets;
    }

    @Override
    public int getCount() {
        return details.size();
    }

    @Override
    public Object getItem(int position) {
        return details.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SendRedPacketViewHolder holder;
        // A row is inflated only when there is no recycled view, and its holder is then kept in
        // the tag for later binds.
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.list_item_sendout_redpackets, null);
            holder = new SendRedPacketViewHolder();
            holder.businessView = (TextView) convertView.findViewById(R.id.business_name);
            holder.redPacketView = (TextView) convertView.findViewById(R.id.redPackets);
            holder.usedView = (TextView) convertView.findViewById(R.id.already_use);
            holder.timeView = (TextView) convertView.findViewById(R.id.time);
            holder.divider = convertView.findViewById(R.id.banner_send_dividor);
            convertView.setTag(holder);
        } else {
            holder = (SendRedPacketViewHolder) convertView.getTag();
        }
        SendRedPackageDetails details1 = details.get(position);
        holder.businessView.setText(details1.getChannelName());
        // The received line shows the received count and amount separated by two spaces, and the
        // total line shows count/amount. All values are concatenated exactly as the bean returns
        // them.
        holder.usedView.setText("被领走" + details1.getReceiveNum() + "个" + "  " + details1.getReceiveAmount() + "元");
        holder.redPacketView.setText(details1.getTotalNum() + "个" + "/" + details1.getTotalAmount() + "元");
        // sendTime must parse as a long. An empty, null or non-numeric value makes parseLong throw
        // a NumberFormatException, and the row fails to bind. The parsed number is passed to
        // AppUtils.formatRelativeDay.
        holder.timeView.setText(AppUtils.formatRelativeDay(Long.parseLong(details1.getSendTime())));
        // The last row has no divider, and every other row gets one back when a recycled view is
        // reused.
        holder.divider.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
        return convertView;
    }

    private class SendRedPacketViewHolder {
        TextView businessView;
        TextView redPacketView;
        TextView usedView;
        TextView timeView;
        View divider;
    }
}
