/*
 * Holds the feed's posts in one list and builds each row by hand from item_dynamic. A recycled row
 * is reused, and every view and listener on it is bound again. Posts are found either by message
 * id or by dynamic id, and every add, update or remove redraws the whole list. Praises and
 * comments change the shown bean in place, so the next getView shows them. Taps are not handled
 * here: each one builds a payload and passes it with its code to the handler set through
 * setEventHandler.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.DynamicBean;
import com.privivia.channel.bean.DynamicBean.UserInfo;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.EmojiUtils;
import com.privivia.channel.view.NineGridImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Life-circle feed of posts (DynamicBean) across the user's channels: author, time, text,
 * pictures or video, send state, praise strip and comments. Posts of channels the user has left
 * are not added. Taps go to the event handler as codes: -16 author or a praiser (a post carrying
 * that user), -6 praise, -5 delete own post {post, index, view}, -2 comment {post, offset in row,
 * index}, -10 reply to someone else's comment {post, name, user id, offset in row, index}, -19 own
 * comment {post, name, user id, offset in row, index, view, comment}, 112 the text or a picture
 * (index), -31 the name of the post's channel (the post).
 */
public class DynamicAdapter extends BaseAdapter {
    /**
     * The most praiser avatars drawn in one row's strip. Later praisers are left out, so 11
     * praisers give 8 avatars.
     */
    private static final int PRAISE_AVATARS = 8;

    private final Context context;
    private LayoutInflater inflater;
    /**
     * Every tap listener calls this without a null check, so it must be set before the list can be
     * tapped.
     */
    private ResultHandler eventHandler;
    /**
     * Channel ids whose posts addDynamics skips; null lets every post through. Only posts added
     * later are filtered, so posts already in the list stay.
     */
    private Set<String> deletedChannelIds;
    /**
     * getItems hands out this same list, so a caller's changes to it show only after the adapter
     * redraws.
     */
    private List<DynamicBean> items = new ArrayList<DynamicBean>();

    public DynamicAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void setEventHandler(ResultHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public void setDeletedChannelIds(Set<String> deletedChannelIds) {
        this.deletedChannelIds = deletedChannelIds;
    }

    public List<DynamicBean> getItems() {
        return items;
    }

    public DynamicBean getDynamic(int index) {
        return items.get(index);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * A null list adds nothing but still redraws. Posts are appended in the given order, below
     * those already shown.
     */
    public void addDynamics(List<DynamicBean> list) {
        if (list != null) {
            for (DynamicBean dynamic : list) {
                if (deletedChannelIds == null || !deletedChannelIds.contains(dynamic.getChannelId())) {
                    items.add(dynamic);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * A new post goes on top; one already shown under the same message id is replaced.
     */
    public void addDynamic(DynamicBean dynamic) {
        // Only the message id is matched here. A post with the same dynamic id but a different or
        // empty message id is added again as a new row.
        int index = indexOfMessage(dynamic.getMessageId());
        if (index >= 0) {
            items.set(index, dynamic);
        } else {
            items.add(0, dynamic);
        }
        notifyDataSetChanged();
    }

    public void insertItem(ListView listView, DynamicBean dynamic) {
        addDynamic(dynamic);
    }

    /**
     * Looks the post up by message id first and falls back to dynamic id. An update for a post
     * found by neither is dropped without a redraw.
     */
    public void updateItem(ListView listView, DynamicBean dynamic) {
        int index = indexOfMessage(dynamic.getMessageId());
        if (index < 0) {
            index = indexOfDynamic(dynamic.getDynamicId());
        }
        if (index >= 0) {
            items.set(index, dynamic);
            notifyDataSetChanged();
        }
    }

    public void removeDynamic(DynamicBean dynamic) {
        // Removes the first element the list matches with equals. The list redraws even when
        // nothing was removed.
        items.remove(dynamic);
        notifyDataSetChanged();
    }

    public void removeById(String dynamicId) {
        int index = indexOfDynamic(dynamicId);
        if (index >= 0) {
            items.remove(index);
            notifyDataSetChanged();
        }
    }

    public void removeByMessageId(String messageId) {
        int index = indexOfMessage(messageId);
        if (index >= 0) {
            items.remove(index);
            notifyDataSetChanged();
        }
    }

    /**
     * Removal goes through the iterator, so the list can shrink during the loop. A null channel id
     * removes nothing.
     */
    public void removeByChannelId(String channelId) {
        Iterator<DynamicBean> it = items.iterator();
        while (it.hasNext()) {
            DynamicBean dynamic = it.next();
            if (channelId != null && channelId.equals(dynamic.getChannelId())) {
                it.remove();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * state drives the row's status line: 0 hides it, 1 shows the sending text, and any other
     * value shows the failure text.
     */
    public void updateState(String messageId, int state) {
        int index = indexOfMessage(messageId);
        if (index >= 0) {
            items.get(index).setState(state);
            notifyDataSetChanged();
        }
    }

    /**
     * The user's nick name in one channel changed: their posts in that channel show the new name.
     */
    public void updateVCardName(String name, String channelId) {
        // Only the current account's posts in that one channel are renamed. The same user's posts
        // in other channels keep the nick name they have there.
        String userId = SApplication.getInstance().getAccount().getId();
        for (DynamicBean dynamic : items) {
            UserInfo author = dynamic.getUserInfo();
            if (author != null && userId.equals(author.getUserId()) && channelId != null
                    && channelId.equals(dynamic.getChannelId())) {
                author.setNickName(name);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * praiseNum replaces the count as given and is not derived from the praiser list. A non-null
     * user is put first, so they become the first avatar in the strip. If that user is the current
     * account, the post is marked praised, and a later praise tap then shows a toast instead of
     * reporting -6.
     */
    public void updatePraise(String dynamicId, UserInfo user, int praiseNum) {
        int index = indexOfDynamic(dynamicId);
        if (index < 0) {
            return;
        }
        DynamicBean dynamic = items.get(index);
        List<UserInfo> praisers = dynamic.getPraiseList();
        // A post with no praise list yet gets an empty list attached here, so the new praiser can
        // be added to it.
        if (praisers == null) {
            praisers = new ArrayList<UserInfo>();
            dynamic.setPraiseList(praisers);
        }
        if (user != null) {
            praisers.add(0, user);
            if (SApplication.getInstance().getAccount().getId().equals(user.getUserId())) {
                dynamic.setPraises(true);
            }
        }
        dynamic.setPraiseNum(praiseNum);
        notifyDataSetChanged();
    }

    public void addComment(String dynamicId, UserInfo comment) {
        int index = indexOfDynamic(dynamicId);
        // Unknown posts and null comments are ignored, with no redraw.
        if (index < 0 || comment == null) {
            return;
        }
        DynamicBean dynamic = items.get(index);
        List<UserInfo> comments = dynamic.getCommentList();
        if (comments == null) {
            comments = new ArrayList<UserInfo>();
            dynamic.setCommentList(comments);
        }
        // The new comment goes below the existing ones, and the shown count rises by one from its
        // current value, so 3 becomes 4.
        comments.add(comment);
        dynamic.setCommentNum(dynamic.getCommentNum() + 1);
        notifyDataSetChanged();
    }

    /**
     * Empty or null ids never match, so this lookup cannot find a post that has no message id.
     */
    private int indexOfMessage(String messageId) {
        if (AppUtils.isEmptyString(messageId)) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            if (messageId.equals(items.get(i).getMessageId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Linear search by dynamic id. If two posts share an id, the first one wins.
     */
    private int indexOfDynamic(String dynamicId) {
        if (AppUtils.isEmptyString(dynamicId)) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            if (dynamicId.equals(items.get(i).getDynamicId())) {
                return i;
            }
        }
        return -1;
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
        // Ids are simply positions, so they shift when posts are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row still carries the old post's listeners and images. Every view below is
        // reset or given a new listener, so nothing from the earlier post shows through.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_dynamic, parent, false);
        }
        final View row = convertView;
        final DynamicBean dynamic = items.get(position);
        UserInfo author = dynamic.getUserInfo();

        ImageView avatar = (ImageView) row.findViewById(R.id.iv_avatar);
        TextView nickName = (TextView) row.findViewById(R.id.tv_nick_name);
        // A post without author info shows the default head and no name. The delete button also
        // stays hidden, because ownership needs an author.
        if (author != null) {
            ImageLoader.loadImage(context, author.getUserIcon(), 100, 100, avatar);
            nickName.setText(author.getNickName());
        } else {
            avatar.setImageResource(R.drawable.icon_default_head);
            nickName.setText(null);
        }
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole post goes out with -16. A praiser tap builds a post of the same shape,
                // carrying the user and channel id.
                eventHandler.onResult(dynamic, -16);
            }
        });
        ((TextView) row.findViewById(R.id.tv_time)).setText(AppUtils.formatRelativeTime(dynamic.getCreateTime()));
        TextView channelName = (TextView) row.findViewById(R.id.tv_channel_name);
        channelName.setVisibility(AppUtils.isEmptyString(dynamic.getChannelName()) ? View.GONE : View.VISIBLE);
        channelName.setText(dynamic.getChannelName());
        channelName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventHandler.onResult(dynamic, -31);
            }
        });

        TextView content = (TextView) row.findViewById(R.id.tv_content);
        content.setVisibility(AppUtils.isEmptyString(dynamic.getContent()) ? View.GONE : View.VISIBLE);
        content.setText(AppUtils.isEmptyString(dynamic.getContent()) ? null : EmojiUtils.applyEmojiSpansFromText(context, dynamic.getContent()));
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text taps and picture taps both send the row position with code 112.
                eventHandler.onResult(position, 112);
            }
        });

        NineGridImageView grid = (NineGridImageView) row.findViewById(R.id.ngv_images);
        // Old child views are removed first, so a reused grid does not keep images from the
        // previous post.
        grid.removeAllViews();
        List<String> files = dynamic.getFiles();
        if (files == null || files.isEmpty()) {
            grid.setVisibility(View.GONE);
        } else {
            grid.setVisibility(View.VISIBLE);
            // Dynamic type 2 is passed to the grid as mode 2, and every other type as mode 1.
            grid.setData(context, files, dynamic.getDynamicType() == 2 ? 2 : 1, new NineGridImageView.OnImageClickListener() {
                @Override
                public void onImageClick(int index, ImageView[] views, List<String> urls) {
                    eventHandler.onResult(position, 112);
                }
            });
        }

        TextView state = (TextView) row.findViewById(R.id.tv_state);
        state.setVisibility(dynamic.getState() == 0 ? View.GONE : View.VISIBLE);
        // State 1 selects the sending text; any other state that got past the visibility check
        // selects the failure text.
        state.setText(dynamic.getState() == 1 ? "发送中…" : "发送失败");

        ImageView praiseIcon = (ImageView) row.findViewById(R.id.iv_praise);
        praiseIcon.setImageResource(dynamic.isPraises() ? R.drawable.icon_zan : R.drawable.icon_un_zan);
        praiseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An already praised post is never reported again; the user only gets a toast.
                if (dynamic.isPraises()) {
                    SApplication.showToast(R.string.toast_parise_again);
                } else {
                    eventHandler.onResult(dynamic, -6);
                }
            }
        });
        ((TextView) row.findViewById(R.id.tv_praise_num)).setText(String.valueOf(dynamic.getPraiseNum()));

        TextView comment = (TextView) row.findViewById(R.id.tv_comment);
        comment.setText(String.valueOf(dynamic.getCommentNum()));
        comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The offset is measured when the tap happens, from the row's layout at that
                // moment.
                eventHandler.onResult(new Object[]{dynamic, offsetInRow(v, row), position}, -2);
            }
        });

        final TextView delete = (TextView) row.findViewById(R.id.tv_delete);
        // Ownership compares the current account's id with the author's id, so only the author
        // sees the delete button.
        boolean own = author != null && SApplication.getInstance().getAccount().getId().equals(author.getUserId());
        delete.setVisibility(own ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete view itself is sent along with the post and its position.
                eventHandler.onResult(new Object[]{dynamic, position, delete}, -5);
            }
        });

        bindPraisers((LinearLayout) row.findViewById(R.id.ll_praise_users), dynamic);
        bindComments((LinearLayout) row.findViewById(R.id.ll_comments), row, dynamic, position);
        return row;
    }

    private void bindPraisers(LinearLayout strip, final DynamicBean dynamic) {
        strip.removeAllViews();
        List<UserInfo> praisers = dynamic.getPraiseList();
        if (praisers == null || praisers.isEmpty()) {
            strip.setVisibility(View.GONE);
            return;
        }
        strip.setVisibility(View.VISIBLE);
        // Each avatar is a square sized from the space_40 dimension, while the image itself is
        // loaded at 60 by 60.
        int size = context.getResources().getDimensionPixelSize(R.dimen.space_40);
        int count = Math.min(praisers.size(), PRAISE_AVATARS);
        for (int i = 0; i < count; i++) {
            final UserInfo praiser = praisers.get(i);
            ImageView avatar = new ImageView(context);
            strip.addView(avatar, new LinearLayout.LayoutParams(size, size));
            ImageLoader.loadImage(context, praiser.getUserIcon(), 60, 60, avatar);
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A throwaway post carries the praiser and this post's channel id, so the
                    // handler gets a praiser tap in the same shape as an author tap.
                    DynamicBean user = new DynamicBean();
                    user.setUserInfo(praiser);
                    user.setChannelId(dynamic.getChannelId());
                    eventHandler.onResult(user, -16);
                }
            });
        }
    }

    private void bindComments(LinearLayout list, final View row, final DynamicBean dynamic, final int position) {
        list.removeAllViews();
        List<UserInfo> comments = dynamic.getCommentList();
        if (comments == null || comments.isEmpty()) {
            list.setVisibility(View.GONE);
            return;
        }
        list.setVisibility(View.VISIBLE);
        for (final UserInfo comment : comments) {
            final TextView view = new TextView(context);
            // Builds "name, reply word, target, colon, text". The reply part is added when there
            // is a target name and the target id is empty or differs from the commenter's. A
            // answering B gives "A <reply> B：hi", while A answering their own comment gives
            // "A：hi".
            String prefix = comment.getNickName();
            if (!AppUtils.isEmptyString(comment.getTargetUserName())
                    && (AppUtils.isEmptyString(comment.getTargetUserId()) || !comment.getTargetUserId().equals(comment.getUserId()))) {
                prefix += " " + context.getString(R.string.tv_target_reply) + " " + comment.getTargetUserName();
            }
            view.setText(EmojiUtils.applyEmojiSpansFromText(context, prefix + "\uff1a" + comment.getContent()));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int offset = offsetInRow(view, row);
                    // Own comments report -19 with the view and the comment; other comments report
                    // -10 with just the name and id. Both carry the row position.
                    if (SApplication.getInstance().getAccount().getId().equals(comment.getUserId())) {
                        eventHandler.onResult(new Object[]{dynamic, comment.getNickName(), comment.getUserId(), offset, position, view, comment}, -19);
                    } else {
                        eventHandler.onResult(new Object[]{dynamic, comment.getNickName(), comment.getUserId(), offset, position}, -10);
                    }
                }
            });
            list.addView(view);
        }
    }

    /**
     * How far below the row's top the bottom of the tapped view is.
     */
    private static int offsetInRow(View view, View row) {
        int[] viewLocation = new int[2];
        int[] rowLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        row.getLocationOnScreen(rowLocation);
        // Both locations are screen coordinates, so scrolling cancels out. A row top at y 300 and
        // a 40 px view whose top is at y 500 give 500 + 40 - 300 = 240.
        return viewLocation[1] + view.getHeight() - rowLocation[1];
    }
}
