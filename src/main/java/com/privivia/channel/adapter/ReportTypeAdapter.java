/*
 * A single-choice list of report types. Each row shows a type name and a selected or unselected
 * radio image. Tapping a row makes it the selection, tells the listener with code 134 and redraws
 * every row. The selection lives only in this adapter and is read back with getSelected.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.privivia.channel.R;
import com.privivia.channel.bean.ReportBean;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.utils.ViewHolder;

import java.util.List;

public class ReportTypeAdapter extends BaseListAdapter<ReportBean> {
    private ResultHandler listener;
    /**
     * Compared by reference in bindItemExtra, so a different ReportBean with equal contents does
     * not show as selected. It stays null until the first tap.
     */
    private ReportBean selected;

    public ReportTypeAdapter(Context context, List<ReportBean> list,
                             int itemLayoutRes) {
        super(context, list, itemLayoutRes);
    }

    public void setListener(ResultHandler listener) {
        this.listener = listener;
    }

    public ReportBean getSelected() {
        return selected;
    }


    @Override
    public void bindItemExtra(ViewHolder vh, final ReportBean bean, int position) {
        vh.setText2(R.id.tv_title, bean.getTypeName());
        ImageView selectedView = (ImageView) vh.getView(R.id.id_item_select);
        // The separator line is hidden only on the last row.
        vh.getView(R.id.v_line).setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);

        if (selected == bean) {
            selectedView.setImageResource(R.drawable.icon_selected);
        } else {
            selectedView.setImageResource(R.drawable.btn_radio_unselect);
        }
        vh.getView(R.id.rl_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selected = bean;
                if (listener != null) {
                    listener.onResult(bean, 134);
                }
                // A full refresh is needed so the previously selected row switches back to the
                // unselected image.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void bindItem(ViewHolder vh, ReportBean item) {

    }
}
