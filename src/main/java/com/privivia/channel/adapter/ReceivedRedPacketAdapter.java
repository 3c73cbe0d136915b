/*
 * Shows received red packets as rows with the sender's icon, nickname, channel name and received
 * amount in yuan. The constructor keeps the list by reference, so the caller changes the rows by
 * editing that list and calling notifyDataSetChanged.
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
import com.privivia.channel.bean.ReceviceRedPackageDetails;
import com.privivia.channel.network.imgLoading.ImageLoader;

import java.util.List;

public class ReceivedRedPacketAdapter extends BaseAdapter {

    /**
     * The list is not copied, and a null list makes getCount throw.
     */
    private List<ReceviceRedPackageDetails> packets;
    private LayoutInflater inflater;
    private final Context context;

    public ReceivedRedPacketAdapter(Context context, List<ReceviceRedPackageDetails> packets) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.packets = packets;
    }

    @Override
    public int getCount() {
        return packets.size();
    }

    @Override
    public Object getItem(int position) {
        return packets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ReceivedRedPacketViewHolder holder;
        // The holder stored in the tag lets recycled rows skip the view lookups below.
        if (null == convertView) {
            holder = new ReceivedRedPacketViewHolder();
            convertView = inflater.inflate(R.layout.list_item_received_redpackets, null);
            holder.businessView = (TextView) convertView.findViewById(R.id.received_activities_busniess);
            holder.groupView = (TextView) convertView.findViewById(R.id.received_activities_group);
            holder.moneyView = (TextView) convertView.findViewById(R.id.received_activities_money);
            holder.photo = (ImageView) convertView.findViewById(R.id.received_icon);
            holder.divider = convertView.findViewById(R.id.banner_recv_dividor);

            convertView.setTag(holder);
        } else {
            holder = (ReceivedRedPacketViewHolder) convertView.getTag();
        }

        ReceviceRedPackageDetails packet = packets.get(position);

        // The icon is requested from ImageLoader at 200 by 200 on every bind.
        ImageLoader.loadImage(context, packet.getUserIcon(), 200, 200, holder.photo);
        holder.businessView.setText(packet.getNickName());
        holder.groupView.setText(packet.getChannelName());
        // The amount is appended exactly as the bean returns it, followed by the yuan sign, with
        // no number formatting.
        holder.moneyView.setText(packet.getReceiveAmount() + "元");
        // The divider is hidden only on the last row; with 3 packets, only position 2 lacks it.
        // Because it is set on every bind, a recycled last row gets its divider back at other
        // positions.
        holder.divider.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
        return convertView;
    }

    private class ReceivedRedPacketViewHolder {
        ImageView photo;
        TextView businessView;
        TextView groupView;
        TextView moneyView;
        View divider;
    }
}
