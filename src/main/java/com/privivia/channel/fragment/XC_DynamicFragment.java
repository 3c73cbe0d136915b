/*
 * Shows a paged feed of channel posts and lets members praise, comment on, reply to, share, report
 * and delete them, and it opens the publish screen. initData wires the views, then the listeners,
 * then registers a broadcast receiver and asks for the first page. requestDynamicList feeds each
 * page into DynamicCircleAdapter2 and advances page. Adapter and popup actions come back through
 * onResult with a request code, and many cases first store the tapped post in currentBean so that
 * later steps such as praise results, deletion and sharing act on it. The presenter reads state
 * back through getParam, and onDestroy unregisters the receiver that initData6 registered.
 */
package com.privivia.channel.fragment;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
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
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.ui.channel.ChannelPublicPictureActivity;
import com.privivia.channel.ui.smalltownstory.XC_ChannelDetailActivity;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.SystemUtils;
import com.privivia.channel.utils.share.DynamicPopup;
import com.privivia.channel.utils.share.SharePopupManager;
import com.privivia.channel.view.ChatSimpleInputView;
import com.privivia.channel.view.NineGridImageView;
import com.privivia.channel.view.PopupManager;
import com.privivia.channel.view.WidgetListView;

import jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout;

public class XC_DynamicFragment extends BaseHomeFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private WidgetListView listView;
    private ChatSimpleInputView inputView;
    private ImageView sendButton;
    private LinearLayout rootLayout;
    private View progressBar;
    private TextView emptyView;
    private WaveSwipeRefreshLayout swipeRefreshLayout;
    private DynamicCircleAdapter2 adapter;
    /**
     * Channel id read from the host activity's intent extra "channel_id"; it goes into every list
     * request and into the publish intent.
     */
    private String channelId6;
    private boolean canPraise = true;
    private DynamicCirclePresenter presenter;
    /**
     * Both reply fields are set to empty strings for a plain comment and to the target user for a
     * reply; the presenter can read them through getParam(-8) and getParam(-11).
     */
    private String replyUserId;
    private String replyUserName;
    /**
     * Time the latest swipe refresh began, compared in updateEmptyState to keep the refresh
     * animation showing.
     */
    private long lastRefreshTime = 0l;

    /**
     * Next page to request, starting at 1; refreshList resets it and each successful response adds
     * one.
     */
    private int page = 1;
    private int pageSize = 10;
    private DynamicCircleListBean listBean = new DynamicCircleListBean();
    /**
     * The post the latest action points at; onResult overwrites it in many cases, and the praise,
     * delete, share and report steps read it.
     */
    private DynamicCircleBean currentBean = new DynamicCircleBean();
    /**
     * Both static fields are written by newInstance, so every instance uses the values from the
     * latest call.
     */
    private static NineGridImageView.OnImageClickListener imageCallback;
    private static int pageType;

    /**
     * The returned fragment carries no arguments; its callback and page type live only in the
     * static fields.
     */
    public static XC_DynamicFragment newInstance(android.content.Context context, NineGridImageView.OnImageClickListener callback, int type) {
        imageCallback = callback;
        XC_DynamicFragment fragment = new XC_DynamicFragment();
        pageType = type;
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_life_circle;
    }

    @Override
    protected ChannelPresenter getController() {
        // No controller is given to the base class; actions go through the DynamicCirclePresenter
        // that initViews builds.
        return null;
    }

    @Override
    protected void initData() {
        // Order matters: initListener sets listeners on views that initViews looks up, and
        // initData6 starts a request whose results need the adapter.
        initViews();
        initListener();
        initData6();
    }

    private void initViews() {
        presenter = new DynamicCirclePresenter(getActivity(), this);
        rootLayout = (LinearLayout) findView(R.id.r_container);
        rootLayout.setBackgroundResource(R.color.color_666666);
        listView = (WidgetListView) findView(R.id.lv_circle);
        inputView = (ChatSimpleInputView) findView(R.id.ll_dynamic_state_input);
        sendButton = (ImageView) findView(R.id.chat_send_activity);
        // Input is capped at 100 characters both by an InputFilter on the edit text and by the
        // view's own maximum.
        inputView.getContentEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        inputView.setMaxLength(100);
        inputView.setListener(this);
        emptyView = (TextView) findView(R.id.tv_no);
        progressBar = (View) findView(R.id.ll_progressbar);
        swipeRefreshLayout = (WaveSwipeRefreshLayout) findView(R.id.main_swipe);
        styleRefreshLayout(swipeRefreshLayout);

        adapter = new DynamicCircleAdapter2(getActivity());
        adapter.setShowChannel(false);
        // The fragment receives item clicks, and imageCallback receives image taps from the
        // nine-grid views.
        adapter.setListeners(this, imageCallback);
        adapter.setActionHandler(presenter);
        listView.setAdapter(adapter);
        sendButton.setVisibility(View.VISIBLE);
    }

    private void initData6() {
        // On API 33 and later the receiver is registered as not exported; on older releases a
        // sender must hold the app's internal broadcast permission, built from the package name.
        IntentFilter filter = new IntentFilter("action_dynamic_or_lifecircle");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(dynamicReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(dynamicReceiver, filter, getActivity().getPackageName() + ".permission.INTERNAL_BROADCAST", null);
        }
        prepareLoading(true);

        // A fresh list bean replaces the field, so loadMore tests the last-page flag of a bean
        // that no response has set yet.
        channelId6 = getActivity().getIntent().getStringExtra("channel_id");
        listBean = new DynamicCircleListBean();
        loadMore();
    }

    /**
     * Receives posts published elsewhere and inserts each one at position 0, so it appears at the
     * top of the feed.
     */
    BroadcastReceiver dynamicReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            switch (intent.getAction()) {
                case "action_dynamic_or_lifecircle":
                    DynamicCircleBean bean = (DynamicCircleBean) intent.getSerializableExtra("extra_bean");
                    if (adapter != null)
                        adapter.insertCircle(bean, 0);
                    break;
            }
        }
    };

    @Override
    protected void initListener() {
        listView.setOnItemClickListener(this);
        sendButton.setOnClickListener(this);

        // Any touch on the list runs sendComment, which caches the current draft, clears and hides
        // the input and closes the keyboard; returning false lets the list still scroll and handle
        // clicks.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                sendComment();
                return false;
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new WaveSwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The footer is hidden and the start time recorded before the reload, so
                // updateEmptyState can measure how long the refresh has been showing.
                listView.setFootVisiable(View.GONE);
                lastRefreshTime = System.currentTimeMillis();
                refreshList();
            }
        });

        listView.setMyPullUpListViewCallBack(new WidgetListView.PullUpCallback() {
            @Override
            public void onPullUp() {
                // Pull-up shows the loading footer and asks for the next page, a request that
                // loadMore skips once the last page has arrived.
                listView.setFootText(getString(R.string.tv_loading), false);
                loadMore();
            }
        });

        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootLayout.getWindowVisibleDisplayFrame(r);
                // 键盘总高度
                int totalHeight = rootLayout.getRootView().getHeight() - r.bottom;
                // Root view height minus the bottom of the visible frame is the height covered by
                // the keyboard; for example, a 2000 px root with the frame ending at 1200 leaves
                // 800, which is above the 200 px threshold, so the send button hides while the
                // keyboard is up.
                if (totalHeight > 200) {//弹出
                    sendButton.setVisibility(View.GONE);
                } else {
                    sendButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void sendComment() {
        // The input's tag holds the id of the post being commented on, set in prepareReplyInput,
        // and is the key under which the current text from getParam(-7) is cached before the input
        // is cleared.
        putCache(inputView.getContentEditText().getTag().toString(), (String) getParam(-7));
        inputView.clearInput();
        // Resetting the tag to an empty string means the input no longer points at the old post.
        inputView.getContentEditText().setTag("");
        inputView.setVisibility(View.GONE);
        inputView.hideFooter();
        SystemUtils.hideKeyboard(listView.getContext(), listView);
    }

    private void refreshList() {
        // Everything is cleared before the request: page goes back to 1, and the stored posts, the
        // last-page flag and the adapter rows are reset, so the reload starts from an empty feed.
        page = 1;
        listBean.getList().clear();
        listBean.setLastPage(false);
        adapter.clearCircles();
        requestDynamicList();
    }

    private void loadMore() {
        // Once a response marks the last page, further pull-ups send no request until refreshList
        // clears the flag.
        if (!listBean.isLastPage())
            requestDynamicList();
    }

    private void requestDynamicList() {
        showLoading();
        PindaoApi.getDynamicList(page, pageSize, channelId6, pageType, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object obj) {
                hideLoading();
                progressBar.setVisibility(View.GONE);
                // Each response replaces listBean, so the last-page flag uses only the latest
                // page. page moves forward only on success,
                // so a failed page is asked for again next time.
                listBean = (DynamicCircleListBean) obj;
                adapter.addCircles(listBean.getList());
                page++;
                updateEmptyState();
            }

            @Override
            public void onFailure(Object obj) {
                // On failure page stays the same and the adapter keeps its rows; updateEmptyState
                // still clears the spinners and shows the empty text if nothing is loaded.
                hideLoading();
                updateEmptyState();
            }
        });
    }

    /**
     * Gives the edit text the post id as its tag and fills it with the draft SApplication holds
     * for that id, with the cursor at the end; the text must be non-null because its length is
     * read, and setReplace(true) and setReplace(false) bracket the setText call.
     */
    private void prepareReplyInput() {
        inputView.setReplace(true);
        inputView.getContentEditText().setTag(currentBean.getDynamicId());
        String text = SApplication.getInstance().getInputText(currentBean.getDynamicId());
        inputView.getContentEditText().setText(text);
        inputView.getContentEditText().setSelection(text.length());
        inputView.setReplace(false);
    }

    @Override
    public void onResult(Object obj, int requestCode) {
        // Each request code selects one action; the arrays passed with -2, -10, -19 and -21 carry
        // the post at index 0 and further values at the fixed indexes read below.
        switch (requestCode) {
            case -56:
                SApplication.showToastText((String) obj);
                break;
            case -33:
                // Code -33 broadcasts to the small-town-story screens with type 1 and closes the
                // host activity.
                Intent intent = new Intent("action_small_town_story");
                intent.putExtra("type", 1);
                SApplication.getInstance().sendBroadcast(intent);
                getActivity().finish();
                break;
            case -32:
                currentBean = (DynamicCircleBean) obj;
                presenter.openPersonDetail(currentBean.getUserId());
                break;
            case -29:
                this.currentBean = (DynamicCircleBean) obj;
                showShareMenu();
                break;
            case -27:
                presenter.createComment((String) obj);
                break;
            case -26:
                hideLoading();
                // After a comment is created, the post's comments are redrawn with false as the
                // show-all flag (code 112 instead uses the post's own isShowAllComment), the input
                // is emptied, and sendComment hides it and the keyboard.
                adapter.refreshComments(listView, (DynamicCircleBean) obj, false);
                inputView.clearInput();
                sendComment();
                break;
            case -25:
                SApplication.showToastText("点赞失败");
                break;
            case -24:
                // A praise result redraws the stored currentBean, which case -6 set when the
                // praise was sent.
                adapter.refreshPraise(listView, currentBean);
                break;
            case -23:
                SApplication.showToastText("删除失败");
                break;
            case -22:
                // removeCircle drops the row for currentBean, the post chosen before the delete.
                adapter.removeCircle(currentBean);
                break;
            case -21:
                Object[] param9 = (Object[]) obj;
                currentBean = (DynamicCircleBean) param9[0];
                // The array holds the post, the anchor view and the tapped comment at indexes 0 to
                // 2.
                presenter.showCommentPopup((View) param9[1], (DynamicCircleBean.CommentListBean) param9[2]);
                break;
            case -20:
                currentBean = (DynamicCircleBean) obj;
                SApplication.showToastText("已赞过");
                break;
            case -19:
                // The open input is closed and its draft cached first; then index 5 gives the
                // anchor view and index 6 the comment for the dialog.
                sendComment();
                Object[] param = (Object[]) obj;
                currentBean = (DynamicCircleBean) param[0];
                presenter.showCommentDialog((View) param[5], (DynamicCircleBean.CommentListBean) param[6]);
                break;
            case -16:
                currentBean = (DynamicCircleBean) obj;
                // The praising user is looked up in the post's praise list at the index stored in
                // the bean's position.
                presenter.openPersonDetail(currentBean.getPraiseList().get(currentBean.getPosition()).getUserId());
                break;
            case -2:
                Object[] param1 = (Object[]) obj;
                currentBean = (DynamicCircleBean) param1[0];
                // Empty reply fields mark a plain comment on the post rather than a reply to a
                // user.
                replyUserId = "";
                replyUserName = "";
                inputView.setHint(getResources().getString(R.string.hint_comment, ""));
                inputView.setVisibility(View.VISIBLE);
                prepareReplyInput();
                inputView.focusInput();
                // ypos is the screen y of the tapped row, taken from index 1 of the array.
                final int ypos = (int) param1[1];
                // The input's screen position is read 250 ms later, after the layout has reacted
                // to focusInput; if the row sits at y 1500 and the input top at 1100, the list
                // scrolls by 400 px over 450 ms.
                inputView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int[] location = new int[2];
                        inputView.getContentEditText().getLocationOnScreen(location);
                        int moveDistance = ypos - location[1];
                        listView.smoothScrollBy(moveDistance, 450);
                    }
                }, 250);
                break;
            case -10:
                final Object[] param2 = (Object[]) obj;
                currentBean = (DynamicCircleBean) param2[0];
                // For a reply the array holds the post, the target user's name and id, and at
                // index 3 the tapped row's screen y, used for the same scroll as code -2.
                replyUserName = (String) param2[1];
                replyUserId = (String) param2[2];
                prepareReplyInput();
                inputView.setVisibility(View.VISIBLE);
                inputView.setHint(getResources().getString(R.string.hint_reply, replyUserName));
                inputView.focusInput();
                inputView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int[] location = new int[2];
                        inputView.getContentEditText().getLocationOnScreen(location);
                        int moveDistance = (int) param2[3] - location[1];
                        listView.smoothScrollBy(moveDistance, 450);
                    }
                }, 250);
                break;
            case -6:
                currentBean = (DynamicCircleBean) obj;
                // blocks repeated praise requests until the previous one answers
                if (canPraise) {
                    canPraise = false;
                    presenter.praiseDynamic(currentBean, new HttpCallbacks.ResponseListener() {
                        @Override
                        public void onSuccess(Object obj) {
                            canPraise = true;
                        }

                        @Override
                        public void onFailure(Object obj) {
                            canPraise = true;
                        }
                    });
                }
                break;
            case 112:
                // Code 112 redraws the post's comments using the post's own show-all flag.
                adapter.refreshComments(listView, (DynamicCircleBean) obj, ((DynamicCircleBean) obj).isShowAllComment());
                break;
            case -5:
                // Posts with source flag 3 need a confirmation and go to deleteChannelDynamic; all
                // others go straight to deleteDynamic.
                if (currentBean.getSourceFlag() == 3) {
                    AppUtils.showDialogWithButton(getActivity(), R.string.dialog_msg_del_xc_dynamic, R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // Only a which value of 1 deletes; any other button leaves the
                                // post in place.
                                case 1:
                                    presenter.deleteChannelDynamic(currentBean);
                                    break;
                            }
                        }
                    });
                } else {
                    presenter.deleteDynamic(currentBean);
                }
                break;
        }
    }

    private void showShareMenu() {
        ShareBean bean = new ShareBean();
        bean.setShareTitle(getString(R.string.share_channel_dynamnic));
        // A delete flag of 1 gives share type 1; any other value gives type 2.
        if (currentBean.getDelFlag() == 1) {
            bean.setType(1);
        } else {
            bean.setType(2);
        }
        bean.setContent(getString(R.string.content_from_same_channel_shared));
        SharePopupManager.getInstance(getActivity()).showMenuWithListener(rootLayout, bean, new SharePopupManager.ShareListener() {
            @Override
            public void onShare(int drawableId, ShareBean bean) {

                // Choice 1 opens the delete popup with this fragment as its listener, and choice 2
                // reports currentBean by its id.
                switch (drawableId) {
                    case 1:
                        new PopupManager(getContext()).showDeletePopup(rootLayout, XC_DynamicFragment.this);
                        break;
                    case 2:
                        presenter.reportDynamic(currentBean.getDynamicId());
                        break;
                }
            }
        });
    }

    @Override
    public Object getParam(int type) {
        Object obj = null;
        switch (type) {
            case -9:
                obj = currentBean;
                break;
            case -8:
                obj = replyUserId;
                break;
            case -11:
                obj = replyUserName;
                break;
            case -7:
                obj = inputView.getInputText(type);
                break;
            case 120:
                obj = adapter.getBeans();
                break;
        }
        return obj;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in initData6.
        getActivity().unregisterReceiver(dynamicReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chat_send_activity:
                // This assumes the host is XC_ChannelDetailActivity. Roles 1 to 4 may publish.
                // Other roles get the join dialog from the host.
                int roleType = ((XC_ChannelDetailActivity) getActivity()).getRoleType();
                if (roleType == 1 || roleType == 2 || roleType == 3 || roleType == 4) {
                    DynamicPopup.getInstance().show(getContext(), swipeRefreshLayout, 1, new DynamicPopup.SendChoiceListener() {
                        @Override
                        public void onImageChosen() {
                            openPublishPage(1);
                        }

                        @Override
                        public void onVideoChosen() {
                            openPublishPage(2);
                        }
                    });
                } else {
                    ((XC_ChannelDetailActivity) getActivity()).showJoinChannelDialog();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The parameter shadows the static pageType; the chooser passes 1 from onImageChosen and 2
     * from onVideoChosen, sent as "dynamicType" together with source flag 1.
     */
    private void openPublishPage(int pageType) {
        Intent intent = new Intent(getContext(), ChannelPublicPictureActivity.class);
        intent.putExtra("channel_id", channelId6);
        intent.putExtra("extra_sourceFlag", 1);
        intent.putExtra("dynamicType", pageType);
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }


    /**
     * The empty text depends on the static pageType, and unknown types fall back to the dynamic
     * message. The empty view is shown when the adapter holds no posts and hidden otherwise.
     */
    private void updateEmptyState() {
        // The empty state is judged by the adapter's row count, not by the last response.
        if (adapter.getCount() == 0) {
            String text;
            switch (pageType) {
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
        if (swipeRefreshLayout.isRefreshing()) {
            // For example, if the refresh began 300 ms ago, a worker thread sleeps 700 ms and then
            // posts setRefreshing(false) through handler rather than touching the view from that
            // thread.
            final long elapsed = System.currentTimeMillis() - lastRefreshTime;
            // keeps the refresh animation visible for at least one second
            if (elapsed < 1000l) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000 - elapsed);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            });
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else {
                // A refresh that has already run for one second or more stops at once.
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }
}
