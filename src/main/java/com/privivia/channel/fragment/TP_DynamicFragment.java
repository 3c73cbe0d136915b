/*
 * Shows a paged list of posts for the channel whose id comes from the host activity's intent,
 * filtered by the list type stored in the fragment arguments. initData reads that type, builds the
 * views, wires touch and pull listeners, registers a receiver that puts newly posted items at the
 * top, and requests the first page. Pull-down resets the page counter and the adapter before
 * requesting again, and pull-up requests the next page unless the last response was flagged as the
 * last page. The presenter and adapter report back through onResult with action codes and read
 * fragment state through getParam. selectedBean holds the post the current action targets, and the
 * comment input saves and restores a draft per post id.
 */
package com.privivia.channel.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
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
import com.privivia.channel.utils.SystemUtils;
import com.privivia.channel.utils.share.SharePopupManager;
import com.privivia.channel.view.ChatSimpleInputView;
import com.privivia.channel.view.NineGridImageView;
import com.privivia.channel.view.PopupManager;
import com.privivia.channel.view.WidgetListView;

import jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout;

/**
 *
 *话题动态列表
 */
public class TP_DynamicFragment extends BaseHomeFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener {


    private WidgetListView listView;
    private ChatSimpleInputView inputView;
    private DynamicCircleAdapter2 adapter;
    private DynamicCirclePresenter presenter;
    /**
     * Read from the host activity's "channel_id" extra in registerAndLoad and sent with every list
     * request.
     */
    private String channelId4;
    /**
     * Set by the reply branch (-10), reset to empty strings by the plain comment branch (-2), and
     * returned through getParam -11 and -8.
     */
    private String replyToName, replyToId;
    private TextView emptyView;
    private View progressBar;
    private WaveSwipeRefreshLayout swipeRefresh;
    private LinearLayout containerLayout;
    /**
     * Set when a pull-down starts, so updateEmptyState can hold the spinner for at least one
     * second.
     */
    private long lastRefreshTime = 0;

    /**
     * The 1-based page to request next: refresh resets it to 1 and only a successful response
     * moves it up, so a failed request is retried with the same page number.
     */
    private int page = 1;
    private int pageSize = 10;
    /**
     * Replaced by each successful response, so loadMore only consults the last-page flag of the
     * most recent reply.
     */
    private  DynamicCircleListBean listBean  = new  DynamicCircleListBean();
    /**
     * listType belongs to each instance and is read from the fragment arguments; the empty-state
     * text and the list request both read it.
     */
    private int listType;//动态(1）、圈子(2）、小镇故事(3)

    /**
     * Stores the image listener in a static field instead of arguments, so it lives only as long
     * as the process and is shared by every instance. The list type goes into the arguments.
     */
    public static TP_DynamicFragment newInstance(Context cn, NineGridImageView.OnImageClickListener listener, int type) {
        imageListener = listener;
        TP_DynamicFragment fm = new TP_DynamicFragment();
        Bundle args = new Bundle();
        args.putInt("list_type", type);
        fm.setArguments(args);
        // Setting the field directly as well means initData's getInt falls back to the same value;
        // after the system recreates the fragment the field starts at 0 and the arguments supply
        // the type.
        fm.listType = type;
        return fm;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.view_life_circle;
    }

    @Override
    protected void initData() {
        if (getArguments() != null) {
            listType = getArguments().getInt("list_type", listType);
        }
        initViews();
        initListener();
        registerAndLoad();
    }

    private void initViews() {
        // The presenter is built with this fragment as its view and also serves as the adapter's
        // action handler below.
        presenter = new DynamicCirclePresenter(getActivity(), this);
        containerLayout = (LinearLayout) findView(R.id.r_container);
        containerLayout.setBackgroundResource(R.color.color_666666);
        listView = (WidgetListView) findView(R.id.lv_circle);
        inputView = (ChatSimpleInputView) findView(R.id.ll_dynamic_state_input);
        // The length filter and setMaxLength both cap input at 100 characters.
        inputView.getContentEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        inputView.setMaxLength(100);
        inputView.setListener(this);
        emptyView = (TextView) findView(R.id.tv_no);

        progressBar = (View) findView(R.id.ll_progressbar);
        swipeRefresh = (WaveSwipeRefreshLayout) findView(R.id.main_swipe);


        styleRefreshLayout(swipeRefresh);

        adapter = new DynamicCircleAdapter2(getActivity());
        adapter.setShowChannel(false);
        adapter.setListeners(this, imageListener);
        adapter.setActionHandler(presenter);
        listView.setAdapter(adapter);

    }

    private void registerAndLoad() {
        // On API 33 and later RECEIVER_NOT_EXPORTED keeps the receiver to broadcasts from this
        // app; earlier versions instead require the sender to hold the app's internal broadcast
        // permission.
        IntentFilter filter = new IntentFilter("action_dynamic_or_lifecircle");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, filter, getActivity().getPackageName() + ".permission.INTERNAL_BROADCAST", null);
        }
        prepareLoading(true);
        // Read from the activity intent, so this needs the fragment attached to its activity.
        channelId4 = getActivity().getIntent().getStringExtra("channel_id");
        // A fresh bean reports isLastPage false, so loadMore below goes on to request page 1.
        listBean = new DynamicCircleListBean();
        loadMore();
    }

    @Override
    protected void initListener() {
        listView.setOnItemClickListener(this);
        //ListView中点击空白区域事件
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the list, scroll included, saves the draft and closes the comment
                // input; returning false lets the list still handle the touch.
                sendComment();
                return false;
            }
        });
        //下拉刷新
        swipeRefresh.setOnRefreshListener(new WaveSwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The footer is hidden and the pull time recorded before refresh, so
                // updateEmptyState can measure how long the spinner has shown.
                listView.setFootVisiable(View.GONE);
                lastRefreshTime = System.currentTimeMillis();
                refresh();
            }
        });
        //上拉加载
        listView.setMyPullUpListViewCallBack(new WidgetListView.PullUpCallback() {
            @Override
            public void onPullUp() {
                listView.setFootText(getString(R.string.tv_loading), false);
                // When the last page was already reached, loadMore sends no request.
                loadMore();
            }
        });
    }


    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "action_dynamic_or_lifecircle":
                    // The posted item arrives as a Serializable extra and is shown at position 0,
                    // above what is already loaded.
                    DynamicCircleBean dynamicCircleBean = (DynamicCircleBean)intent.getSerializableExtra("extra_bean");
                    if (adapter != null){
                        adapter.insertCircle(dynamicCircleBean,0);
                    }
                    break;
            }
        }
    };

    /**
     * Stores the current text under the key held in the edit text's tag, then clears and hides the
     * input and the keyboard. The tag must be set before this runs: restoreDraft sets it to the
     * post id, and this method resets it to an empty string.
     */
    private void sendComment() {
        putCache(inputView.getContentEditText().getTag().toString(), (String) getParam(-7));//保存草稿
        inputView.clearInput();
        inputView.getContentEditText().setTag("");
        inputView.setVisibility(View.GONE);
        inputView.hideFooter();
        SystemUtils.hideKeyboard(listView.getContext(), listView);
    }


    /**
     * Clearing the adapter before the request leaves the list empty while page 1 loads; clearing
     * the last-page flag lets the request through.
     */
    private void refresh() {
        page = 1;
        listBean.getList().clear();
        listBean.setLastPage(false);
        adapter.clearCircles();
        requestList();
    }

    private void loadMore() {
        if (!listBean.isLastPage()) {
            requestList();
        }
    }

    private void requestList() {
        showLoading();
        // With pageSize 10, the first call asks for page 1, a success moves page to 2, and the
        // next pull-up asks for page 2.
        PindaoApi.getDynamicList(page, pageSize, channelId4 ,listType, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object response) {
                hideLoading();
                progressBar.setVisibility(View.GONE);
                // The response replaces listBean rather than being merged into it; the adapter is
                // what accumulates posts across pages.
                listBean = (DynamicCircleListBean) response;
                adapter.addCircles(listBean.getList());
                page++;
                updateEmptyState();
            }

            @Override
            public void onFailure(Object response) {
                hideLoading();
                updateEmptyState();
            }
        });
    }

    /**
     * selectedBean must already be set. The tag is set to its post id so a later sendComment saves
     * under the same key, and the cursor is put after the restored text, which must not be null.
     */
    private void restoreDraft() {//恢复草稿
        inputView.setReplace(true);
        inputView.getContentEditText().setTag(selectedBean.getDynamicId());
        String text = SApplication.getInstance().getInputText(selectedBean.getDynamicId());
        inputView.getContentEditText().setText(text);
        inputView.getContentEditText().setSelection(text.length());
        inputView.setReplace(false);
    }

    @Override
    public void onResult(Object data, int action) {
        switch (action) {
            case -2:
                // obj[0] is the post and obj[1] a screen y coordinate.
                Object[] obj = (Object[])data;
                selectedBean = (DynamicCircleBean) obj[0];
                replyToId = "";
                replyToName = "";
                inputView.setHint(getResources().getString(R.string.hint_comment, ""));
                inputView.setVisibility(View.VISIBLE);
                restoreDraft();

                inputView.focusInput();
                // After 250 ms the list scrolls by that y minus the input's top on screen: with
                // obj[1] at 1200 and the input at 800, it scrolls 400 pixels over 450 ms.
                inputView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int[] arr = new int[2];
                        inputView.getContentEditText().getLocationOnScreen(arr);
                        int scroll = (Integer) obj[1] - arr[1];
                        listView.smoothScrollBy(scroll, 450);
                    }
                }, 250);
                break;
            case -19:
                sendComment();
                // The payload carries the post at index 0, the anchor view at index 5 and the
                // comment at index 6; the input is closed first.
                Object[] str = (Object[]) data;
                selectedBean = (DynamicCircleBean) str[0];
                presenter.showCommentDialog((View) str[5], (DynamicCircleBean.CommentListBean) str[6]);
                break;
            case -21:
                Object[] items = (Object[]) data;
                selectedBean = (DynamicCircleBean) items[0];
                presenter.showCommentPopup((View) items[1], (DynamicCircleBean.CommentListBean) items[2]);
                break;

            case -10:
                // Index 1 is the name replied to, index 2 that user's id and index 3 the screen y
                // used for the scroll, computed as in the -2 branch.
                Object[] strobj = (Object[]) data;
                selectedBean = (DynamicCircleBean) strobj[0];
                replyToName = (String) strobj[1];
                replyToId = (String) strobj[2];
                restoreDraft();
                inputView.setVisibility(View.VISIBLE);
                String hint = getResources().getString(R.string.hint_reply, replyToName);
                inputView.setHint(hint);
                inputView.focusInput();
                inputView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int[] loc = new int[2];
                        inputView.getContentEditText().getLocationOnScreen(loc);
                        int offset = (Integer) strobj[3] - loc[1];
                        listView.smoothScrollBy(offset, 450);
                    }
                }, 250);
                break;

            case -27:
                presenter.createComment((String) data);
                break;
            case -26:
                hideLoading();
                adapter.refreshComments(listView, (DynamicCircleBean) data, false);
                // clearInput runs before sendComment, so the draft stored for this post is read
                // after the input was emptied.
                inputView.clearInput();
                sendComment();
                break;
            case -6:
                selectedBean = (DynamicCircleBean) data;
                // praiseEnabled lets only one praise request run at a time; taps while one is
                // pending are dropped, and either callback enables praising again.
                if (praiseEnabled) {
                    praiseEnabled = false;
                    presenter.praiseDynamic(selectedBean, new HttpCallbacks.ResponseListener() {

                        @Override
                        public void onSuccess(Object response) {
                            praiseEnabled = true;
                        }

                        @Override
                        public void onFailure(Object response) {
                            praiseEnabled = true;
                        }
                    });
                }
                break;
            case -5:
                // Deletes the post held in selectedBean, not one passed in data.
                presenter.deleteDynamic(selectedBean);
                break;
            case -22:
                adapter.removeCircle(selectedBean);
                break;
            case -29:
                selectedBean = (DynamicCircleBean) data;
                showShareDialog();
                break;
            case -32:
                selectedBean = (DynamicCircleBean) data;
                presenter.openPersonDetail(selectedBean.getUserId());
                break;

            case -16:
                selectedBean = (DynamicCircleBean) data;
                // The user id is taken from the praise list entry at the bean's own position
                // field.
                presenter.openPersonDetail(selectedBean.getPraiseList().get(selectedBean.getPosition()).getUserId());
                break;
            case -56:
                SApplication.showToastText((String) data);
                break;

            case 112:
                adapter.refreshComments(listView, (DynamicCircleBean) data, ((DynamicCircleBean) data).isShowAllComment());
                break;
            case -20:
                selectedBean = (DynamicCircleBean) data;
                SApplication.showToastText("已赞过");
                break;
            case -25:
                SApplication.showToastText("点赞失败");
                break;
            case -24:
                adapter.refreshPraise(listView, selectedBean);
                break;
            case -23:
                SApplication.showToastText("删除失败");
                break;
        }
    }

    @Override
    public Object getParam(int action) {
        switch (action) {
            case 120:
                return adapter.getBeans();
            case -7:
                return inputView.getInputText(action);
            case -9:
                return selectedBean;
            case -8:
                return replyToId;
            case -11:
                return replyToName;
        }
        return null;
    }


    @Override
    public void onClick(View v) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

    }

    /**
     * Starts as an empty bean, so branches that read it before any post is chosen do not get null.
     */
    private DynamicCircleBean selectedBean = new DynamicCircleBean();

    private boolean praiseEnabled = true;

    /**
     * Static, so it is shared by every instance and holds whichever listener the latest
     * newInstance call passed.
     */
    private static NineGridImageView.OnImageClickListener imageListener;

    private void showShareDialog() {
        ShareBean shareBean = new ShareBean();
        shareBean.setShareTitle(getString(R.string.share_channel_dynamnic));
        // A delFlag of 1 gives the share menu type 1 and any other value gives type 2. In the
        // menu, item 2 reports the post and item 1 opens a delete popup that reports back to this
        // fragment.
        if (selectedBean.getDelFlag() == 1) {
            shareBean.setType(1);

        } else {
            shareBean.setType(2);
        }
        shareBean.setContent(getString(R.string.content_from_same_channel_shared));
        SharePopupManager.getInstance(getActivity()).showMenuWithListener(containerLayout, shareBean, new SharePopupManager.ShareListener() {

            @Override
            public void onShare(int id, ShareBean data) {
                switch (id) {
                    case 2:
                        presenter.reportDynamic(selectedBean.getDynamicId());
                        break;
                    case 1:
                        PopupManager manager = new PopupManager(getContext());
                        manager.showDeletePopup(containerLayout, TP_DynamicFragment.this);
                        break;
                }
            }
        });
    }


    private void updateEmptyState() {
        // The empty message shows only while the adapter holds no posts; otherwise it is hidden.
        if (adapter.getCount() == 0) {
            String text;
            // Types 1, 2 and 3 pick their own empty text; any other type uses the same text as
            // type 1.
            switch (listType){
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
            }
            emptyView.setText(text);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        progressBar.setVisibility(View.GONE);
        listView.setFootVisiable(View.GONE);
        // Keeps the refresh spinner up for at least one second after a pull: with the pull at t=0
        // and a reply at 300 ms, the thread sleeps 700 ms before posting setRefreshing(false) to
        // the main thread. When the reply takes 1000 ms or longer, the spinner stops at once.
        if (swipeRefresh.a()) {
            final long span = System.currentTimeMillis() - lastRefreshTime;
            if (span < 1000) {
                // The wait runs on a background thread so the main thread is not blocked, and the
                // spinner is stopped through handler because views must be changed on the main
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000 - span);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    swipeRefresh.setRefreshing(false);
                                }
                            });
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else {
                swipeRefresh.setRefreshing(false);
            }
        }
    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }


    @Override
    public void onDestroy() {
        // Unregisters the receiver registered in registerAndLoad before the base class tears down.
        getActivity().unregisterReceiver(receiver);
        super.onDestroy();
    }

}
