/*
 * Shows a paged list of channel posts with inline praise, comment, reply, delete, share and report
 * actions, plus a send button for publishing a new post. initData builds the views and adapter,
 * registers a receiver that puts newly published posts at the top, and requests page one.
 * Pull-to-refresh resets paging, and pull-up asks for the next page; both go through requestList.
 * onResult receives integer action codes and getParam answers queries by code, with selectedBean,
 * replyId and replyName as the state they share. The comment input opens for a reply or a comment
 * and closes whenever the list is touched.
 */
package com.privivia.channel.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Build;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.DynamicCirclePresenter;
import com.privivia.channel.adapter.DynamicCircleAdapter2;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.DynamicCircleBean;
import com.privivia.channel.bean.DynamicCircleListBean;
import com.privivia.channel.bean.ShareBean;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.ui.channel.ChannelDetailActivity;
import com.privivia.channel.ui.channel.ChannelPublicPictureActivity;
import com.privivia.channel.utils.SystemUtils;
import com.privivia.channel.utils.share.DynamicPopup;
import com.privivia.channel.utils.share.SharePopupManager;
import com.privivia.channel.view.ChatSimpleInputView;
import com.privivia.channel.view.NineGridImageView;
import com.privivia.channel.view.PopupManager;
import com.privivia.channel.view.WidgetListView;

import jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout;

public class DynamicFragment extends BaseHomeFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Start time of the latest pull-to-refresh in milliseconds, which updateListState uses to keep
     * the refresh indicator up for at least one second.
     */
    private long lastRefreshTime = 0;
    private DynamicCircleAdapter2 adapter;
    private WidgetListView listView;
    private TextView emptyView;
    private ChatSimpleInputView inputView;
    private View progressBar;
    /**
     * Next page to request, 1-based; it goes up only on a successful response and is reset to 1 by
     * refreshList.
     */
    private int pageIndex = 1;
    private WaveSwipeRefreshLayout refreshLayout;
    private int pageSize = 10;
    /**
     * Holds the latest page response; loadMore reads its isLastPage flag to stop paging, and
     * refreshList clears that flag.
     */
    private DynamicCircleListBean listBean = new DynamicCircleListBean();
    /**
     * The post that the latest action applies to. Several onResult cases (-24, -5, -22) act on
     * whatever bean was selected last rather than on their obj.
     */
    private DynamicCircleBean selectedBean = new DynamicCircleBean();

    /**
     * These fields are set by newInstance on the new fragment only, so each instance keeps its own
     * listener, list type and input mode.
     */
    private NineGridImageView.OnImageClickListener imageListener;
    private DynamicCirclePresenter presenter;
    private String replyName;
    private String replyId;

    private LinearLayout container;
    private int listType;
    private int inputMode = 0;// 1: 显示发送按钮

    private ImageView sendButton;
    private String channelId2;

    /**
     * Creates a fragment with inputMode 0, so initData2 hides the send button and the layout
     * listener never shows it.
     */
    public static DynamicFragment newInstance(Context c, NineGridImageView.OnImageClickListener listener, int type) {
        DynamicFragment fragment = new DynamicFragment();
        fragment.imageListener = listener;
        fragment.listType = type;
        fragment.inputMode = 0;
        return fragment;
    }

    /**
     * Like the three-argument form, but with a caller-chosen inputMode; only the value 1 makes the
     * send button visible.
     */
    public static DynamicFragment newInstance(Context c, NineGridImageView.OnImageClickListener listener, int type, int inputMode) {
        DynamicFragment fragment = new DynamicFragment();
        fragment.imageListener = listener;
        fragment.listType = type;
        fragment.inputMode = inputMode;
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_life_circle;
    }

    @Override
    protected void initData() {
        // The views must exist first, because initData2 sets sendButton's visibility and starts
        // the first request, whose callbacks write into them.
        initViews();
        initData2();

    }

    private void initViews() {
        // Created before the adapter because setActionHandler below needs it.
        presenter = new DynamicCirclePresenter(getActivity(), this);
        container = (LinearLayout) findView(R.id.r_container);
        listView = (WidgetListView) findView(R.id.lv_circle);
        inputView = (ChatSimpleInputView) findView(R.id.ll_dynamic_state_input);
        sendButton = (ImageView) findView(R.id.chat_send_activity);
        // The length filter truncates typed or pasted text at 100 characters, and setMaxLength
        // gives the input view the same limit.
        inputView.getContentEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        inputView.setMaxLength(100);
        inputView.setListener(this);
        emptyView = (TextView) findView(R.id.tv_no);
        progressBar = findView(R.id.ll_progressbar);
        refreshLayout = (WaveSwipeRefreshLayout) findView(R.id.main_swipe);
        styleRefreshLayout(refreshLayout);
        adapter = new DynamicCircleAdapter2(getActivity());
        adapter.setShowChannel(false);
        adapter.setListeners(this, imageListener);
        adapter.setActionHandler(presenter);
        listView.setAdapter(adapter);
    }

    private void initData2() {
        IntentFilter filterRefresh = new IntentFilter(
                "action_dynamic_or_lifecircle");
        // On Android 13 and later the receiver is registered as not exported, so only this app's
        // broadcasts reach it; earlier versions instead require the sender to hold the
        // package-scoped internal permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(refreshReceiver, filterRefresh, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(refreshReceiver, filterRefresh, getActivity().getPackageName() + ".permission.INTERNAL_BROADCAST", null);
        }

        prepareLoading(true);
        // Read from the host activity's intent; this id goes into every list request and into the
        // picture activity.
        this.channelId2 = getActivity().getIntent().getStringExtra("channel_id");
        // A fresh bean before the first loadMore, so its last-page check starts from a new
        // response holder.
        this.listBean = new DynamicCircleListBean();
        loadMore();

        if (inputMode == 1) {
            sendButton.setVisibility(View.VISIBLE);
        } else {
            sendButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initListener() {
        listView.setOnItemClickListener(this);
        sendButton.setOnClickListener(this);
        // Any touch on the list closes the comment input; returning false leaves the touch to the
        // list for scrolling and item clicks.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                submitComment();
                return false;
            }
        });
        refreshLayout.setOnRefreshListener(new WaveSwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The time is recorded before the request so updateListState can measure how long
                // the indicator has been showing.
                listView.setFootVisiable(View.GONE);
                lastRefreshTime = System.currentTimeMillis();
                refreshList();
            }
        });
        listView.setMyPullUpListViewCallBack(new WidgetListView.PullUpCallback() {
            @Override
            public void onPullUp() {
                // Shows the loading footer; updateListState hides it again once the request
                // returns.
                listView.setFootText(getString(R.string.tv_loading), false);
                loadMore();
            }
        });
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                container.getWindowVisibleDisplayFrame(r);//get the visible area of container

                int screenHeight = container.getRootView().getHeight();//get the height of the root view
                int heightDifference = screenHeight - r.bottom;//calculate the height between the bottom and visible area
                // Example: a root height of 1920 and a visible bottom of 1200 give 720, which is
                // over 200, so the button is hidden. When nothing covers the window the difference
                // is near 0 and the button shows again. Both branches apply only when inputMode is
                // 1.
                if (heightDifference > 200) {
                    if (inputMode == 1) {
                        sendButton.setVisibility(View.GONE);
                    }
                } else {
                    if (inputMode == 1) {
                        sendButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Closes the comment input. It passes the edit text's tag (the post id set by restoreDraft)
     * and the current text to putCache, clears the text and the tag, then hides the input, its
     * footer and the keyboard.
     */
    private void submitComment() {
        putCache(inputView.getContentEditText().getTag().toString(), (String) getParam(-7));
        inputView.clearInput();
        // Reset to an empty string rather than null, so the next call's getTag().toString() still
        // has a value.
        inputView.getContentEditText().setTag("");
        inputView.setVisibility(View.GONE);
        inputView.hideFooter();
        SystemUtils.hideKeyboard(listView.getContext(), listView);

    }

    /**
     * Returns to page 1 by clearing the bean's list, the last-page flag and the adapter's items,
     * then requests page one.
     */
    private void refreshList() {
        this.pageIndex = 1;
        this.listBean.getList().clear();
        this.listBean.setLastPage(false);
        adapter.clearCircles();
        requestList();
    }

    /**
     * Makes no request once the latest response has marked itself as the last page.
     */
    private void loadMore() {
        if (listBean.isLastPage()) {
            return;
        }
        requestList();
    }

    /**
     * Requests page pageIndex of pageSize items for this channel and listType. Success appends the
     * items and advances the page; failure leaves pageIndex alone, so the same page is asked for
     * next time. Both paths end in updateListState.
     */
    private void requestList() {
        showLoading();
        PindaoApi.getDynamicList(this.pageIndex, pageSize, channelId2, listType, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object response) {
                hideLoading();
                progressBar.setVisibility(View.GONE);
                // The whole list bean is replaced by the latest page, so isLastPage describes only
                // this page, not the accumulated list.
                listBean = (DynamicCircleListBean) response;
                adapter.addCircles(listBean.getList());
                // Example: after the first page pageIndex becomes 2, so the next pull-up requests
                // page 2.
                pageIndex++;
                updateListState();
            }

            @Override
            public void onFailure(Object obj) {
                hideLoading();
                updateListState();
            }
        });
    }

    /**
     * False while a praise request is in flight; further -6 actions are ignored until either
     * callback sets it back to true.
     */
    private boolean requestIdle = true;

    /**
     * Takes the serialized post from the extra_bean extra and inserts it at position 0 of the
     * adapter without fetching the list again.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "action_dynamic_or_lifecircle":
                    DynamicCircleBean bean = (DynamicCircleBean) intent.getSerializableExtra("extra_bean");
                    if (adapter != null) {
                        adapter.insertCircle(bean, 0);
                    }
                    break;
            }
        }
    };

    /**
     * Tags the edit text with the selected post's id, which submitComment later passes to
     * putCache. Then it loads the text stored under that id from SApplication and places the
     * cursor after it. The setText call is wrapped between setReplace(true) and setReplace(false).
     */
    private void restoreDraft() {
        inputView.setReplace(true);
        inputView.getContentEditText().setTag(selectedBean.getDynamicId());
        String content = SApplication.getInstance().getInputText(selectedBean.getDynamicId());
        inputView.getContentEditText().setText(content);
        inputView.getContentEditText().setSelection(content.length());
        inputView.setReplace(false);
    }

    /**
     * What obj holds depends on the code: a message String, a DynamicCircleBean, or an Object[]
     * whose first element is the bean.
     */
    @Override
    public void onResult(Object obj, int what) {
        switch (what) {
            case -56:
                SApplication.showToastText((String) obj);
                break;
            case -29:
                selectedBean = (DynamicCircleBean) obj;
                showShareDialog();
                break;
            case -6:
                selectedBean = (DynamicCircleBean) obj;
                if (requestIdle) {
                    requestIdle = false;
                    presenter.praiseDynamic(selectedBean, new HttpCallbacks.ResponseListener() {
                        @Override
                        public void onSuccess(Object response) {
                            requestIdle = true;
                        }

                        @Override
                        public void onFailure(Object obj) {
                            requestIdle = true;
                        }
                    });
                }
                break;

            case -24:
                adapter.refreshPraise(listView, selectedBean);
                break;
            case -5:
                presenter.deleteDynamic(selectedBean);
                break;
            case -22:
                adapter.removeCircle(selectedBean);
                break;
            // For -10 the array holds the bean, the reply name, the reply id and, at index 3, a
            // screen y position to scroll to.
            case -10:
                Object[] args = (Object[]) obj;
                selectedBean = (DynamicCircleBean) args[0];
                replyName = (String) args[1];
                replyId = (String) args[2];
                restoreDraft();
                inputView.setVisibility(View.VISIBLE);
                inputView.setHint(getResources().getString(R.string.hint_reply, replyName));
                inputView.focusInput();
                // Waits 250 ms so the input is shown and laid out before its position is measured.
                // Then it scrolls by the target y minus the edit text's screen y. Example: a
                // target of 1500 with the edit text at 900 scrolls the list by 600 pixels over 450
                // ms.
                inputView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int[] positions = new int[2];
                        inputView.getContentEditText().getLocationOnScreen(positions);
                        int distance = (Integer) args[3] - positions[1];
                        listView.smoothScrollBy(distance, 450);
                    }
                }, 250);
                break;
            // Redraws the post's comments with showAll set to false. Because the input is cleared
            // before submitComment runs, putCache receives empty text for this post.
            case -26:
                hideLoading();
                adapter.refreshComments(listView, (DynamicCircleBean) obj, false);
                inputView.clearInput();
                submitComment();
                break;
            // Same refresh, but it keeps whatever expanded state the bean reports.
            case 112:
                adapter.refreshComments(listView, (DynamicCircleBean) obj, ((DynamicCircleBean) obj).isShowAllComment());
                break;
            // Closes the input first; the array is read at indices 0, 5 and 6 for the bean, the
            // anchor view and the comment.
            case -19:
                submitComment();
                Object[] args2 = (Object[]) obj;
                selectedBean = (DynamicCircleBean) args2[0];
                presenter.showCommentDialog((View) args2[5], (DynamicCircleBean.CommentListBean) args2[6]);
                break;
            case -27:
                presenter.createComment((String) obj);
                break;
            case -21:
                Object[] _args = (Object[]) obj;
                selectedBean = (DynamicCircleBean) _args[0];
                presenter.showCommentPopup((View) _args[1], (DynamicCircleBean.CommentListBean) _args[2]);
                break;
            case -23:
                SApplication.showToastText("删除失败");
                break;
            case -20:
                selectedBean = (DynamicCircleBean) obj;
                SApplication.showToastText("已赞过");
                break;
            case -25:
                SApplication.showToastText("点赞失败");
                break;
            // Opens the profile of the praise entry at the bean's position.
            case -16:
                selectedBean = (DynamicCircleBean) obj;
                presenter.openPersonDetail(selectedBean.getPraiseList().get(selectedBean.getPosition()).getUserId());
                break;
            // Comments on the post itself: the reply id and name are cleared, and index 1 of the
            // array is the target y used for scrolling.
            case -2:
                Object[] args0 = (Object[]) obj;
                selectedBean = (DynamicCircleBean) args0[0];
                replyId = "";
                replyName = "";
                inputView.setHint(getResources().getString(R.string.hint_comment, ""));
                inputView.setVisibility(View.VISIBLE);
                restoreDraft();
                inputView.focusInput();
                inputView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int[] positions = new int[2];
                        inputView.getContentEditText().getLocationOnScreen(positions);
                        int distance = (Integer) args0[1] - positions[1];
                        listView.smoothScrollBy(distance, 450);
                    }
                }, 250);
                break;
        }
    }

    @Override
    public Object getParam(int what) {
        switch (what) {
            case -8:
                return replyId;
            case -11:
                return replyName;
            case -9:
                return selectedBean;
            case -7:
                return inputView.getInputText(what);

        }
        return null;
    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in initData2.
        getActivity().unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chat_send_activity://发新动态
                // Assumes the host is a ChannelDetailActivity. Channel types 1 to 4 get a popup to
                // choose an image or video post; any other type hands the click to the activity.
                final ChannelDetailActivity activity = (ChannelDetailActivity) getActivity();
                if (activity.channelType == 1
                        || activity.channelType == 2
                        || activity.channelType == 3
                        || activity.channelType == 4) {
                    DynamicPopup.getInstance().show(getContext(), refreshLayout, 1, new DynamicPopup.SendChoiceListener() {
                        @Override
                        public void onImageChosen() {
                            openPictureActivity(2, 1);
                        }

                        @Override
                        public void onVideoChosen() {
                            openPictureActivity(4, 2);
                        }
                    });
                } else {
                    ((ChannelDetailActivity) getActivity()).handleSendClick();
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Opens the publishing screen for this channel; atype and dynamicType go into the intent as
     * "type" and "dynamicType", together with a fixed source flag of 1.
     */
    private void openPictureActivity(int atype, int dynamicType) {
        Intent intent = new Intent(getContext(), ChannelPublicPictureActivity.class);
        intent.putExtra("channel_id", this.channelId2);
        intent.putExtra("type", atype);
        intent.putExtra("extra_sourceFlag", 1);
        intent.putExtra("dynamicType", dynamicType);
        startActivity(intent);
    }

    /**
     * The menu type is 1 when the selected post's delFlag is 1, otherwise 2. In onShare, flag 1
     * opens a delete confirmation with this fragment as its listener, and flag 2 reports the
     * selected post.
     */
    private void showShareDialog() {
        ShareBean bean = new ShareBean();
        bean.setShareTitle(getString(R.string.share_channel_dynamnic));
        if (selectedBean.getDelFlag() == 1) {
            bean.setType(1);
        } else {
            bean.setType(2);
        }
        bean.setContent(getString(R.string.content_from_same_channel_shared));
        SharePopupManager.getInstance(getActivity()).showMenuWithListener(container, bean, new SharePopupManager.ShareListener() {
            @Override
            public void onShare(int flag, ShareBean bean) {
                switch (flag) {
                    case 1:
                        new PopupManager(getContext()).showDeletePopup(container, DynamicFragment.this);
                        break;
                    case 2:
                        presenter.reportDynamic(selectedBean.getDynamicId());
                        break;
                }
            }
        });
    }

    /**
     * When the adapter is empty it shows an empty message chosen by listType, where type 1 and
     * unknown types share the same text. It always hides the progress bar and footer, and it ends
     * the refresh indicator when a() returns true.
     */
    private void updateListState() {
        if (adapter.getCount() == 0) {
            String text;
            switch (listType) {
                case 1:
                    text = getString(R.string.tv_no_dynamic);
                    break;
                case 2:
                    text = getString(R.string.tv_no_circle);
                    break;
                case 3:
                    text = getString(R.string.tp_small_town_story);
                    break;
                default:
                    text = getString(R.string.tv_no_dynamic);
                    break;
            }
            emptyView.setText(text);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        progressBar.setVisibility(View.GONE);
        listView.setFootVisiable(View.GONE);
        if (refreshLayout.a()) {
            // Example: a refresh that returned after 300 ms sleeps 700 ms on a background thread,
            // then posts setRefreshing(false) through handler to the main thread.
            final long dTime = System.currentTimeMillis() - lastRefreshTime;
            if (dTime < 1000) {// 下拉刷新显示时间至少1s
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000 - dTime);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    refreshLayout.setRefreshing(false);
                                }
                            });
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                });
            }
        }
    }
}
