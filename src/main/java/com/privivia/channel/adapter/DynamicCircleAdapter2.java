/*
 * Builds the post-feed rows by hand from item_dynamic_circle and keeps the posts in one list. A
 * post is matched by object identity, message id or dynamic id, so a changed copy can replace the
 * shown one in place. getView hands files, send state, praisers and comments to helpers, and each
 * helper resets its views first so recycled rows carry nothing over. Taps go to listener with a
 * code, picture taps go straight to imageListener, and retrying a failed post calls the presenter
 * from setActionHandler, so all three must be set before the list is tapped.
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
import com.privivia.channel.activity2.DynamicCirclePresenter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.DynamicCircleBean;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.EmojiUtils;
import com.privivia.channel.view.NineGridImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Feed of posts (DynamicCircleBean): author, time, channel, text, pictures or video, send state,
 * praise strip and comments. Taps go to the listener as codes:
 * -32 author, -31 channel, -29 more, -6 praise (-20 when already praised), -16 a praiser (the post's
 * position is set to the praiser's index), -2 comment {post, screen y}, -10 reply to someone else's
 * comment {post, name, user id, screen y}, -19 own comment {post, name, user id, screen y, index,
 * view, comment}, -21 long press on a comment {post, view, comment}, 112 show all / fewer comments.
 * A failed post is sent again through the action handler.
 */
public class DynamicCircleAdapter2 extends BaseAdapter {
    /**
     * Comments shown while a post is collapsed. With 7 comments, 5 are shown plus a toggle naming
     * the total of 7.
     */
    private static final int COLLAPSED_COMMENTS = 5;
    private static final int PRAISE_AVATARS = 8;

    private final Context context;
    private LayoutInflater inflater;
    private ResultHandler listener;
    private NineGridImageView.OnImageClickListener imageListener;
    private DynamicCirclePresenter actionHandler;
    /**
     * When false, every row hides its channel name, whatever the post holds.
     */
    private boolean showChannel = true;
    private List<DynamicCircleBean> circles = new ArrayList<DynamicCircleBean>();

    public DynamicCircleAdapter2(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void setShowChannel(boolean showChannel) {
        this.showChannel = showChannel;
    }

    public void setListeners(ResultHandler listener, NineGridImageView.OnImageClickListener imageListener) {
        this.listener = listener;
        this.imageListener = imageListener;
    }

    public void setActionHandler(DynamicCirclePresenter actionHandler) {
        this.actionHandler = actionHandler;
    }

    public List<DynamicCircleBean> getBeans() {
        return circles;
    }

    public void clearCircles() {
        circles.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends without filtering or removing duplicates; a null list only redraws.
     */
    public void addCircles(List<DynamicCircleBean> list) {
        if (list != null) {
            circles.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * A post already shown under the same message id (one being sent, then sent) is replaced in
     * place; any other post is inserted at index.
     */
    public void insertCircle(DynamicCircleBean bean, int index) {
        int old = indexOf(bean);
        if (old >= 0) {
            circles.set(old, bean);
        } else {
            // index must be between 0 and the list size, or add throws; 0 puts the post on top.
            circles.add(index, bean);
        }
        notifyDataSetChanged();
    }

    public void removeCircle(DynamicCircleBean bean) {
        int index = indexOf(bean);
        if (index >= 0) {
            circles.remove(index);
        }
        notifyDataSetChanged();
    }

    /**
     * The incoming bean replaces the shown one, so whatever praise data it carries is what gets
     * drawn.
     */
    public void refreshPraise(ListView listView, DynamicCircleBean bean) {
        replace(bean);
    }

    /**
     * The flag is set on the incoming bean before it replaces the shown one, so the expand state
     * survives the swap.
     */
    public void refreshComments(ListView listView, DynamicCircleBean bean, boolean showAll) {
        bean.setShowAllComment(showAll);
        replace(bean);
    }

    private void replace(DynamicCircleBean bean) {
        int index = indexOf(bean);
        if (index >= 0) {
            circles.set(index, bean);
        }
        notifyDataSetChanged();
    }

    /**
     * Any one of the three matches counts, checked in list order. Empty ids never match, so two
     * posts without ids are equal only when they are the same object.
     */
    private int indexOf(DynamicCircleBean bean) {
        for (int i = 0; i < circles.size(); i++) {
            DynamicCircleBean item = circles.get(i);
            if (item == bean || sameId(item.getMessageId(), bean.getMessageId())
                    || sameId(item.getDynamicId(), bean.getDynamicId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * a must be non-empty, and a null b never equals it.
     */
    private static boolean sameId(String a, String b) {
        return !AppUtils.isEmptyString(a) && a.equals(b);
    }

    @Override
    public int getCount() {
        return circles.size();
    }

    @Override
    public Object getItem(int position) {
        return circles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_dynamic_circle, parent, false);
        }
        final View row = convertView;
        final DynamicCircleBean bean = circles.get(position);
        DynamicCircleBean.UserInfo user = bean.getUserInfo();

        ImageView avatar = (ImageView) row.findViewById(R.id.iv_avatar);
        TextView nickName = (TextView) row.findViewById(R.id.tv_nick_name);
        if (user != null) {
            ImageLoader.loadImage(context, user.getUserIcon(), 100, 100, avatar);
            nickName.setText(user.getNickName());
        } else {
            avatar.setImageResource(R.drawable.icon_default_head);
            nickName.setText(null);
        }
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onResult(bean, -32);
            }
        });
        ((TextView) row.findViewById(R.id.tv_time)).setText(AppUtils.formatRelativeTime(bean.getCreateTime()));

        TextView channelName = (TextView) row.findViewById(R.id.tv_channel_name);
        // Unlike the text, the channel name is hidden by the adapter-wide flag rather than by
        // being empty.
        channelName.setVisibility(showChannel ? View.VISIBLE : View.GONE);
        channelName.setText(bean.getChannelName());
        channelName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onResult(bean, -31);
            }
        });

        TextView content = (TextView) row.findViewById(R.id.tv_content);
        content.setVisibility(AppUtils.isEmptyString(bean.getContent()) ? View.GONE : View.VISIBLE);
        content.setText(AppUtils.isEmptyString(bean.getContent()) ? null : EmojiUtils.applyEmojiSpansFromText(context, bean.getContent()));

        bindFiles((NineGridImageView) row.findViewById(R.id.ngv_images), bean);
        bindState((TextView) row.findViewById(R.id.tv_state), bean);

        ImageView praiseIcon = (ImageView) row.findViewById(R.id.iv_praise);
        praiseIcon.setImageResource(bean.getIsPraise() == 1 ? R.drawable.icon_zan : R.drawable.icon_un_zan);
        praiseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1 means the current user has already praised the post, so the tap reports -20
                // instead of -6.
                listener.onResult(bean, bean.getIsPraise() == 1 ? -20 : -6);
            }
        });
        ((TextView) row.findViewById(R.id.tv_praise_num)).setText(String.valueOf(bean.getPraiseNum()));

        TextView comment = (TextView) row.findViewById(R.id.tv_comment);
        comment.setText(String.valueOf(bean.getCommentNum()));
        comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's bottom edge on screen is measured when the tap happens.
                listener.onResult(new Object[]{bean, bottomOnScreen(row)}, -2);
            }
        });
        row.findViewById(R.id.iv_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onResult(bean, -29);
            }
        });

        bindPraisers((LinearLayout) row.findViewById(R.id.ll_praise_users), bean);
        bindComments((LinearLayout) row.findViewById(R.id.ll_comments), (TextView) row.findViewById(R.id.tv_all_comments), bean);
        return row;
    }

    private void bindFiles(NineGridImageView grid, DynamicCircleBean bean) {
        grid.removeAllViews();
        List<DynamicCircleBean.FilesBean> files = bean.getFiles();
        if (files == null || files.isEmpty()) {
            grid.setVisibility(View.GONE);
            return;
        }
        // Only each file's path goes to the grid, in file order.
        List<String> urls = new ArrayList<String>();
        for (DynamicCircleBean.FilesBean file : files) {
            urls.add(file.getFilePath());
        }
        grid.setVisibility(View.VISIBLE);
        // Type 2 gives grid mode 2 and anything else mode 1. Image taps reach imageListener
        // directly, not listener.
        grid.setData(context, urls, bean.getDynamicType() == 2 ? 2 : 1, imageListener);
    }

    private void bindState(TextView stateView, final DynamicCircleBean bean) {
        // States other than 2 clear the listener, so a recycled row does not keep a retry action
        // meant for another post.
        switch (bean.getState()) {
            case 1:
                stateView.setVisibility(View.VISIBLE);
                stateView.setText("发送中…");
                stateView.setOnClickListener(null);
                break;
            case 2:
                stateView.setVisibility(View.VISIBLE);
                stateView.setText("发送失败，点击重发");
                stateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The retry passes the bean and 0 to the presenter. Both callbacks are
                        // empty, so the adapter never updates the row itself from the result.
                        actionHandler.publishDynamic(bean, 0, new DynamicCirclePresenter.ResultCallback() {
                            @Override
                            public void onSuccess(Object obj) {
                            }

                            @Override
                            public void onFailure(Object obj) {
                            }
                        });
                    }
                });
                break;
            default:
                stateView.setVisibility(View.GONE);
                stateView.setOnClickListener(null);
                break;
        }
    }

    private void bindPraisers(LinearLayout strip, final DynamicCircleBean bean) {
        strip.removeAllViews();
        List<DynamicCircleBean.UserInfo> praisers = bean.getPraiseList();
        if (praisers == null || praisers.isEmpty()) {
            strip.setVisibility(View.GONE);
            return;
        }
        strip.setVisibility(View.VISIBLE);
        int size = context.getResources().getDimensionPixelSize(R.dimen.space_40);
        int count = Math.min(praisers.size(), PRAISE_AVATARS);
        for (int i = 0; i < count; i++) {
            final int index = i;
            ImageView praiser = new ImageView(context);
            strip.addView(praiser, new LinearLayout.LayoutParams(size, size));
            ImageLoader.loadImage(context, praisers.get(i).getUserIcon(), 60, 60, praiser);
            praiser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The praiser's index is stored on the post, because the handler receives only
                    // the post with -16. The post keeps that index until the next praiser tap.
                    bean.setPosition(index);
                    listener.onResult(bean, -16);
                }
            });
        }
    }

    private void bindComments(LinearLayout list, TextView allComments, final DynamicCircleBean bean) {
        list.removeAllViews();
        List<DynamicCircleBean.CommentListBean> comments = bean.getCommentList();
        // A null list counts as no comments. Collapsed posts show min(total, 5), so 3 comments
        // show 3 and 12 show 5; expanded posts show all of them.
        int total = comments == null ? 0 : comments.size();
        int shown = bean.isShowAllComment() ? total : Math.min(total, COLLAPSED_COMMENTS);
        list.setVisibility(total == 0 ? View.GONE : View.VISIBLE);
        for (int i = 0; i < shown; i++) {
            list.addView(commentView(bean, comments.get(i), i));
        }
        // The toggle appears only when there are more than five comments, so expanding never
        // changes a post with five or fewer.
        allComments.setVisibility(total > COLLAPSED_COMMENTS ? View.VISIBLE : View.GONE);
        allComments.setText(bean.isShowAllComment() ? "收起评论" : "查看全部" + total + "条评论");
        allComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped on the bean and the handler is told with 112. The rows
                // change only after a redraw.
                bean.setShowAllComment(!bean.isShowAllComment());
                listener.onResult(bean, 112);
            }
        });
    }

    private View commentView(final DynamicCircleBean bean, final DynamicCircleBean.CommentListBean comment, final int index) {
        final TextView view = new TextView(context);
        String prefix = comment.getNickName();
        // The reply part is skipped when the target name equals the commenter's name; names are
        // compared here, not ids. A answering B gives "A <reply> B：text".
        if (!AppUtils.isEmptyString(comment.getTargetNickName())
                && !comment.getTargetNickName().equals(comment.getNickName())) {
            prefix += " " + context.getString(R.string.tv_target_reply) + " " + comment.getTargetNickName();
        }
        view.setText(EmojiUtils.applyEmojiSpansFromText(context, prefix + "\uff1a" + comment.getCommentContent()));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comment button sends the row's bottom, but a comment tap sends the bottom of
                // the tapped comment line.
                int y = bottomOnScreen(view);
                if (SApplication.getInstance().getAccount().getId().equals(comment.getUserId())) {
                    listener.onResult(new Object[]{bean, comment.getNickName(), comment.getUserId(), y, index, view, comment}, -19);
                } else {
                    listener.onResult(new Object[]{bean, comment.getNickName(), comment.getUserId(), y}, -10);
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onResult(new Object[]{bean, view, comment}, -21);
                // Returning true consumes the long press, so the click listener does not fire as
                // well.
                return true;
            }
        });
        return view;
    }

    private static int bottomOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Gives the bottom edge in screen coordinates: a view at y 500 that is 40 px tall gives
        // 540.
        return location[1] + view.getHeight();
    }
}
