/*
 * Lists the records of one red packet, each with avatar, name, amount, time and a lucky marker,
 * and shows the packet's status summary above the first record. The summary and the list come from
 * the constructor and are replaced together through setData. getView reads the summary only for
 * position 0.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.ui.red.model.RedPacketDetail;
import com.privivia.channel.ui.red.model.RedPacketRecord;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.view.RoundAngleImageView;

import java.util.List;

public class RedDetailAdapter extends BaseAdapter {

    /**
     * The constructor keeps the list by reference, so setData writes the new records into the
     * caller's original list.
     */
    private List<RedPacketRecord> items;
    private Context context;
    private RedPacketDetail summary;

    public RedDetailAdapter(RedPacketDetail summary, List<RedPacketRecord> items, Context context) {
        this.items = items;
        this.context = context;
        this.summary = summary;
    }

    /**
     * If the list passed in is the same list the adapter holds, it is kept as it is and the
     * rows are only refreshed.
     */
    public void setData(RedPacketDetail summary, List<RedPacketRecord> items) {
        // Copying is skipped for the same list because clear would empty it before addAll could
        // read it, which would leave no rows. A null items argument makes addAll throw.
        if (this.items != items) {
            this.items.clear();
            this.items.addAll(items);
        }
        this.summary = summary;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RedDetailViewHolder holder;
        if (convertView == null) {
            holder = new RedDetailViewHolder();
            // The holder in the tag caches the views. commentView is looked up here, but no text
            // is bound to it below.
            convertView = LayoutInflater.from(context).inflate(R.layout.red_detail_item_layout, null);
            holder.numView = (TextView) convertView.findViewById(R.id.red_detail_num_tv);
            holder.headView = (RoundAngleImageView) convertView.findViewById(R.id.item_head_iv);
            holder.nameView = (TextView) convertView.findViewById(R.id.red_detail_name_tv);
            holder.timeView = (TextView) convertView.findViewById(R.id.red_detail_time_tv);
            holder.sumView = (TextView) convertView.findViewById(R.id.red_detail_sum_tv);
            holder.commentView = (TextView) convertView.findViewById(R.id.red_detail_comment_tv);
            holder.numLayout = (LinearLayout) convertView.findViewById(R.id.red_detail_num_ll);
            holder.luckLayout = (LinearLayout) convertView.findViewById(R.id.luck_ll);
            convertView.setTag(holder);
        } else {
            holder = (RedDetailViewHolder) convertView.getTag();
        }
        RedPacketRecord record = items.get(position);
        // Only position 0 shows the status header, so summary must be non-null whenever there is a
        // record. Other positions hide the header, which also resets a recycled first row.
        if (position == 0) {
            holder.numLayout.setVisibility(View.VISIBLE);
            holder.numView.setText(summary.getStatusDesc());
        } else {
            holder.numLayout.setVisibility(View.GONE);
        }
        ImageLoader.loadImage(context, record.getUserIcon(), 200, 200, holder.headView);
        holder.nameView.setText(record.getUserName());
        // The amount is formatted with AppUtils.formatDecimal2 before the yuan sign is appended.
        holder.sumView.setText(AppUtils.formatDecimal2(record.getTradeAmount()) + "元");
        holder.timeView.setText(record.getTradeTime());
        // The lucky marker shows only when the flag is the string "1". A null or any other value
        // hides it, and putting the constant first means a null flag needs no separate check.
        if ("1".equals(record.getLuckyFlag())) {
            holder.luckLayout.setVisibility(View.VISIBLE);
        } else {
            holder.luckLayout.setVisibility(View.GONE);
        }

        return convertView;
    }

    class RedDetailViewHolder {
        LinearLayout numLayout;
        TextView numView;
        RoundAngleImageView headView;
        TextView nameView;
        TextView timeView;
        TextView sumView;
        TextView commentView;
        LinearLayout luckLayout;
    }
}
