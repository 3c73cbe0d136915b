/*
 * Binds a grid of extra functions, each with an icon, a name and an optional name colour. Taps on
 * the icon are forwarded by position to an AdapterView.OnItemClickListener, with no parent, view
 * or id.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.privivia.channel.R;
import com.privivia.channel.bean.ExpandFunctionBean;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.ViewHolder;

import java.util.List;

public class ExpandFunctionAdapter extends BaseListAdapter<ExpandFunctionBean> {

    private AdapterView.OnItemClickListener itemClickListener;

    public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public ExpandFunctionAdapter(Context context, List<ExpandFunctionBean> items, int layoutRes) {
        super(context, items, layoutRes);
    }

    @Override
    public void bindItem(ViewHolder holder, ExpandFunctionBean item) {

    }

    @Override
    public void bindItemExtra(ViewHolder holder, ExpandFunctionBean item, final int position) {
        holder.setImageRes(R.id.expend_function_iv, item.getmExpendFunctionIcon());
        holder.setText2(R.id.expend_function_name, item.getmExpendFunctionNameString());
        holder.getView(R.id.expend_function_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null != itemClickListener){
                    // The listener receives only the position; parent and view are null and the id
                    // is 0, so it must look up the item by position.
                    itemClickListener.onItemClick(null,null,position,0);
                }
            }
        });
        // A colour id of 0 means no override, so the name keeps the layout's colour; any other id
        // rewrites the name with that colour.
        if (0 != item.getmExpendFunctionNameColoor()) {
            int colorId=item.getmExpendFunctionNameColoor();
            holder.setTextAndColor(R.id.expend_function_name, item.getmExpendFunctionNameString(), AppUtils.getColorById(colorId));
        }


    }
}
