/*
 * Backs a chat-style list of activity comments, kept newest first. addComments and addComment
 * rebuild the comment list and a list of positions that show a time label, and getView reads both.
 * Rows use a right-hand layout for the signed-in user's comments and a left-hand one for everyone
 * else's, as chosen by getItemViewType. Tapping an avatar opens a profile screen. A long press by
 * the comment's author, or by the user whose id was passed as adminId, is sent to the
 * ResultHandler set through setListener.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.ActiviteBean;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.ui.me.MyPersonDetailActivity;
import com.privivia.channel.ui.me.PersonDetailActivity;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.EmojiUtils;
import com.privivia.channel.utils.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class CommentChatAdapter extends BaseAdapter{
	private Context context;
	private ArrayList<ActiviteBean> comments = new ArrayList<ActiviteBean>();
	/**
	 * Positions in comments whose row shows a time label. After a rebuild, index 0 is always
	 * included.
	 */
	private ArrayList<Integer> dateSeparators = new ArrayList<Integer>();
	private ResultHandler listener;
	/**
	 * User id that is compared with the signed-in account, so that this user may delete any
	 * comment.
	 */
	private String adminId;
	
	
	public CommentChatAdapter(Context context,String adminId) {
		super();
		this.context=context;
		this.adminId=adminId;
	}

	public void setListener(ResultHandler listener) {
		this.listener = listener;
	}



	/**
	 * Appends an older page of comments to the end, then recomputes the time labels over the whole
	 * list. Items already held are first removed from the caller's list, matched by equals, so the
	 * caller's list is changed.
	 */
	public void addComments(List<ActiviteBean> comm) {
		ArrayList<Integer> temp = new ArrayList<Integer>();
		comm.removeAll(comments);
		comments.addAll(comm);
		int mlen = comments.size();
		temp.add(0);
		for (int i = 1; i < mlen; i++) {
			long timestamp = comments.get(i).getCommentBean().getCreateTime();
			int lastSeparatorPosition = temp.get(temp.size() - 1);
			long lastSeparatorTimestamp = comments.get(lastSeparatorPosition).getCommentBean().getCreateTime();
			// A new label starts when a comment is at least five minutes (300000 ms) older than
			// the last labelled row, not the previous row. Example: times 10:20, 10:18 and 10:14
			// give labels at [0, 2]. 10:18 is only 2 minutes from 10:20, while 10:14 is 6 minutes
			// away.
			if((lastSeparatorTimestamp - timestamp >= (5 * 60 * 1000))){
				temp.add(i);
			}
		}
		this.dateSeparators.clear();
		this.dateSeparators.addAll(temp);
		temp.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Puts the new comment at the top and recomputes every label, because inserting at 0 shifts
	 * all positions by one.
	 */
	public void addComment(ActiviteBean comm) {
		ArrayList<Integer> temp = new ArrayList<Integer>();
		temp.add(0);
		this.comments.add(0,comm);
		int mlen = comments.size();
		for (int i = 1; i < mlen; i++) {
			long timestamp = comments.get(i).getCommentBean().getCreateTime();
			int lastSeparatorPosition = temp.get(temp.size() - 1);
			long lastSeparatorTimestamp = comments.get(lastSeparatorPosition).getCommentBean().getCreateTime();
			if((lastSeparatorTimestamp - timestamp >= (5 * 60 * 1000))){
				temp.add(i);
			}
		}
		this.dateSeparators.clear();
		this.dateSeparators.addAll(temp);
		notifyDataSetChanged();
	}
	
	public void removeComment(ActiviteBean chatMessage) {
		for(int m=0;m<comments.size();m++){
			// Matches by comment id, not by object identity.
			if(comments.get(m).getCommentBean().getActivityCommentId()==chatMessage.getCommentBean().getActivityCommentId()){
				this.comments.remove(m);
			}
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return comments == null ? 0 : comments.size();
	}

	public ActiviteBean getComment(int position) {
		return comments != null ? comments.get(position) : null;
	}
	
	@Override
	public Object getItem(int position) {
		return this.getComment(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		boolean isSelf = false;
		// Returns type 0 for an own comment, when the signed-in account id equals the comment's
		// user id, and type 1 otherwise. getView picks the layout from this value, so recycled
		// rows stay on the right side.
		if(SApplication.getInstance().getAccount().getId().equals(comments.get(position).getCommentBean().getUserId())){
			isSelf=true;
		}
		return  isSelf ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ActiviteBean bean = this.getComment(position);
		int type = getItemViewType(position);
		if(convertView == null){
			if(type == 0){
				convertView = LayoutInflater.from(context).inflate(R.layout.chat_item_right, null);
			}else{
				convertView = LayoutInflater.from(context).inflate(R.layout.chat_item_left, null);
			}
		}
	
		final ActiviteBean.CommentBean comment = bean.getCommentBean();
		
		TextView txtSenderName = ViewHolder.getChildView(convertView, R.id.txt_sender_name);
		txtSenderName.setText(comment.getUserNickName());
		// The sender name is filled in but never shown.
		txtSenderName.setVisibility(View.GONE);
		
		TextView tvTime = ViewHolder.getChildView(convertView, R.id.tv_time);
		tvTime.setText(AppUtils.formatRelativeDay(bean.getCommentBean().getCreateTime()).trim());
		// The time label appears only on label positions. Its visibility is set on every bind
		// because rows are recycled.
		boolean visible = dateSeparators.contains(position);
		tvTime.setVisibility(visible ? View.VISIBLE: View.GONE);
		
		
		ImageView ivSenderAvatar = ViewHolder.getChildView(convertView, R.id.iv_sender_avatar);
		String url = AppUtils.isEmptyString(comment.getUserIcon()) ? null : comment.getUserIcon();
		ImageLoader.loadAvatar(context, url, ivSenderAvatar);
		ivSenderAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent;
				// Your own avatar opens MyPersonDetailActivity and any other avatar opens
				// PersonDetailActivity. Both receive the user id as the "id" extra.
				if(SApplication.getInstance().getAccount().getId().equals(comment.getUserId())){
					intent = new Intent(context, MyPersonDetailActivity.class);
				}else{
					intent = new Intent(context, PersonDetailActivity.class);
				}  
				intent.putExtra("id",comment.getUserId());
				context.startActivity(intent);
			}
		});
		
		RelativeLayout flSenderContent = ViewHolder.getChildView(convertView, R.id.fl_sender_content);
		View progressBar = ViewHolder.getChildView(convertView, R.id.progressbar);
		ImageView ivError = ViewHolder.getChildView(convertView, R.id.iv_error);
		// The progress and error markers in the layout are always hidden for these rows.
		progressBar.setVisibility(View.GONE);
		ivError.setVisibility(View.GONE);
		
		bindTextContent(flSenderContent, bean);
		
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View view) {
				// Only the comment's author or the admin triggers the delete request. Other long
				// presses are still consumed, because true is returned.
				if(SApplication.getInstance().getAccount().getId().equals(bean.getCommentBean().getUserId())||SApplication.getInstance().getAccount().getId().equals(adminId)){
					// -7 asks the listener to delete this comment
					listener.onResult(bean, -7);
				}
				return true;
			}
		});
		
		return convertView;
	}
	
	/**
	 * Inflates a fresh text view on each bind and clears the container first, so a recycled row
	 * never keeps the previous comment. Emoji codes in the text are turned into spans.
	 */
	private void bindTextContent(ViewGroup groupView, ActiviteBean item) {
		
		View contentView = View.inflate(context, R.layout.chat_item_text, null);
		TextView tvContent = (TextView) contentView.findViewById(R.id.tv_content);
		tvContent.setText(EmojiUtils.applyEmojiSpansFromText(context, item.getCommentBean().getCommentContent()));
		groupView.removeAllViews();
		groupView.addView(contentView);
	}


}
