/*
 * Binds each post row of the base list adapter into item_person_dynamic. A post with files shows
 * its first file as a 240-pixel cover; a post without files shows its text instead.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.privivia.channel.R;
import com.privivia.channel.bean.DynamicCircleBean;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.utils.ViewHolder;

import java.util.List;

/**
 * Grid of a person's posts: the first picture (or the video cover with a play mark), or the text
 * when the post has no file. The list is the caller's own.
 */
public class DynamicListAdapter extends BaseListAdapter<DynamicCircleBean> {

	public DynamicListAdapter(Context context, List<DynamicCircleBean> dynamics) {
		super(context, dynamics, R.layout.item_person_dynamic);
	}

	@Override
	public void bindItem(ViewHolder holder, DynamicCircleBean item) {
		ImageView cover = holder.getView(R.id.iv_cover);
		List<DynamicCircleBean.FilesBean> files = item.getFiles();
		boolean hasFile = files != null && !files.isEmpty();
		// Visibility is set both ways on every bind because rows are reused. A row that showed a
		// picture may come back for a text-only post.
		holder.setVisibility2(R.id.tv_content, hasFile ? View.GONE : View.VISIBLE);
		holder.setText2(R.id.tv_content, item.getContent());
		cover.setVisibility(hasFile ? View.VISIBLE : View.GONE);
		// The play mark shows only for type 2 posts that have at least one file.
		holder.getView(R.id.iv_video).setVisibility(hasFile && item.getDynamicType() == 2 ? View.VISIBLE : View.GONE);
		if (!hasFile) {
			return;
		}
		// Only the first file is used. Type 2 adds the 240 thumbnail suffix to the path and shows
		// it as a cover; other types load the file itself at 240x240.
		String path = files.get(0).getFilePath();
		if (item.getDynamicType() == 2) {
			ImageLoader.displayCover(context, path + ImageLoader.getThumbnailSuffix(240), cover);
		} else {
			ImageLoader.loadImage(context, path, 240, 240, cover);
		}
	}
}
