/*
 * Adapts a list of strings, one per row, using the platform's single-line row layout.
 */
package com.privivia.channel.ui.channel;

import android.content.Context;
import android.widget.TextView;

import com.privivia.channel.adapter.BaseListAdapter;
import com.privivia.channel.utils.ViewHolder;

import java.util.List;

/**
 * The search history of ChannelTogetherActivity, one keyword a row.
 */
public class SearchRecordAdapter extends BaseListAdapter<String> {

	public SearchRecordAdapter(Context context, List<String> records) {
		// The platform row layout holds only a TextView with id text1, which bindItem fills.
		super(context, records, android.R.layout.simple_list_item_1);
	}

	@Override
	public void bindItem(ViewHolder holder, String item) {
		TextView text = holder.getView(android.R.id.text1);
		text.setText(item);
	}
}
