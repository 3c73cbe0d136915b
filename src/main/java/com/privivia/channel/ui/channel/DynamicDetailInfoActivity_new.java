/*
 * Shows one dynamic post in detail: a list header with author, time, text, image grid and up to
 * five praisers, then a comment list with an optional load-more footer, and a comment input at the
 * bottom. The post arrives as a serializable intent extra and is bound once in onCreate. After
 * that, presenters and adapters talk back through two methods: getParam supplies the post, the
 * reply target and the input text by integer code, and onResult reacts to outcomes by code.
 * Replying to a comment sets the reply target fields, and touching the list or sending a comment
 * clears them. The input's edit text carries the post id in its tag, and draft text is restored
 * from the application under that id.
 */
package com.privivia.channel.ui.channel;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.DynamicCirclePresenter;
import com.privivia.channel.activity2.DynamicPraisePresenter;
import com.privivia.channel.adapter.CommentListAdapter;
import com.privivia.channel.adapter.DynamicPraiseAdapter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.bean.DynamicBean;
import com.privivia.channel.bean.DynamicCircleBean;
import com.privivia.channel.bean.ShareBean;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.SystemUtils;
import com.privivia.channel.utils.share.SharePopupManager;
import com.privivia.channel.view.ChatSimpleInputView;
import com.privivia.channel.view.HackyViewPagerView;
import com.privivia.channel.view.HorizontalListView;
import com.privivia.channel.view.NineGridImageView;
import com.umeng.soexample.activity.ShareThree;

import java.util.ArrayList;
import java.util.List;

/**
 * 详情页面
 */
public class DynamicDetailInfoActivity_new extends SwipeBackActivity implements View.OnClickListener,
        NineGridImageView.OnImageClickListener {

    /**
     * The post being shown. It is read from the intent in onCreate and replaced by the bean
     * delivered with result codes -20 and -6. It must be present before initViews runs, because
     * input setup and binding read it straight away.
     */
    private DynamicCircleBean dynamic;

    private ListView commentListView;
    private RelativeLayout rootLayout;
    private CommentListAdapter commentAdapter;
    private ChatSimpleInputView inputView;
    private DynamicPraisePresenter presenter;
    private DynamicCirclePresenter actionHandler;

    // 回复的用户信息
    private String replyToUserId, replyToNickname;
    /**
     * Guards praising. It is cleared when a praise request starts and set again in both the
     * success and failure callbacks, so taps while a request is running are dropped.
     */
    private boolean requestIdle = true;

    // 上拉加载更多
    private View footerView;
    /**
     * Lives inside footerView. It is disabled with a loading label while a page is requested and
     * re-enabled when result code 101 arrives.
     */
    private Button loadMoreButton;
    /**
     * Receives every activity result through onActivityResult.
     */
    private ShareThree shareHelper;

    // 赞的人与图片
    private DynamicPraiseAdapter praiseAdapter;
    private HorizontalListView praiseListView;
    private NineGridImageView imageGrid;
    // headview
    private ImageView avatarView;
    private TextView timeView, nameView, contentView;
    // 大图
    private List<String> imageUrls;
    /**
     * Full-screen pager for enlarged images. onImageClick opens it, and the back key closes it
     * before leaving the page.
     */
    private HackyViewPagerView imageViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dynamic_state_detail_info);
        // The caller must supply this extra; initViews dereferences it at once through the input
        // setup and data binding.
        dynamic = (DynamicCircleBean) getIntent().getSerializableExtra("dynamicBean");
        // Views come first because initPresenters attaches the presenter to inputView and
        // setListeners wires loadMoreButton, both of which are created here.
        initViews();
        initPresenters();
        setListeners();

    }

    private void initViews() {
        initTitle(R.string.tv_details, true);
        setRightViewBackground(R.drawable.btn_more_selector);
        inputView = (ChatSimpleInputView) findViewById(R.id.ll_dynamic_state_input);
        // inputView must be found before initInputView, which fills it from the draft cache using
        // the post id.
        rootLayout = (RelativeLayout) findViewById(R.id.r_container);
        // initInput
        initInputView();
        // 大图
        imageViewPager = (HackyViewPagerView) findViewById(R.id.hacky_viewpager_view);
        // Attaches the pager to this activity before any image click can open it.
        imageViewPager.attachActivity(this);
        // 详情头布局
        View headerView = getLayoutInflater().inflate(R.layout.dynamic_state_detail_info_head,
                null);
        avatarView = (ImageView) headerView.findViewById(R.id.iv_head);
        timeView = (TextView) headerView.findViewById(R.id.tvTime);
        nameView = (TextView) headerView.findViewById(R.id.tvName);
        contentView = (TextView) headerView.findViewById(R.id.tv_content);
        praiseListView = (HorizontalListView) headerView.findViewById(R.id.parise_gallery);
        imageGrid = (NineGridImageView) headerView.findViewById(R.id.nine_grid);
        // 上拉加载
        footerView = getLayoutInflater().inflate(R.layout.list_foot, null);
        loadMoreButton = (Button) footerView.findViewById(R.id.btn_more);

        // 列表
        commentListView = (ListView) findViewById(R.id.list_dynamic);
        // The header is added before bindDynamicData calls setAdapter, because older ListView
        // versions reject headers added after an adapter is set.
        commentListView.addHeaderView(headerView);
        // 数据，此顺序不可调
        bindDynamicData();
    }

    // inputView
    private void initInputView() {
        // Caps the text at 100 characters, both with the edit text's filter and in the input view
        // itself.
        inputView.getContentEditText().setFilters(
                new InputFilter[] {
                    new InputFilter.LengthFilter(100)
                });
        inputView.setMaxLength(100);
        // Replace mode is on only while the cached draft is written in, then switched off again.
        // The tag holds the post id so the draft can later be cached under it.
        inputView.setReplace(true);
        inputView.getContentEditText().setTag(dynamic.getDynamicId());
        String tempInput = SApplication.getInstance().getInputText(dynamic.getDynamicId());
        inputView.getContentEditText().setText(tempInput);
        // Puts the cursor after the restored draft. The cached text must be non-null, since its
        // length is read here.
        inputView.getContentEditText().setSelection(tempInput.length());
        inputView.setReplace(false);
        inputView.setListener(this);
    }

    /**
     * Runs after a comment is posted. It caches the input under the post id held in the tag, then
     * clears the box, the reply target and the keyboard. After this the tag is empty, and
     * getSaveInputView sets it again when needed.
     */
    private void resetCommentInput() {
        // getParam(-7) falls to the default branch, so the text comes from
        // inputView.getInputText(-7). It is cached before clearInput wipes the box.
        putCache(inputView.getContentEditText().getTag().toString(),
                (String) getParam(-7));
        inputView.clearInput();
        inputView.setHint("评论：");
        inputView.getContentEditText().setTag("");
        inputView.hideFooter();
        replyToUserId = "";
        replyToNickname = "";
        SystemUtils.hideKeyboard(DynamicDetailInfoActivity_new.this, rootLayout);
    }
    private void bindDynamicData() {

        DynamicCircleBean.UserInfo userInfo = dynamic.getUserInfo();
        // When the post has no user info, the avatar and name are left as the layout provides
        // them.
        if (userInfo != null) {
            ImageLoader.loadImage(this, userInfo.getUserIcon(), 150, 150, avatarView);
            nameView.setText(userInfo.getNickName());
        }

        timeView.setText(AppUtils.formatRelativeTime(dynamic.getCreateTime()));
        contentView.setText(dynamic.getContent());
        // Content that is empty or only whitespace hides the text view entirely.
        contentView.setVisibility(AppUtils
                .isEmptyString(contentView.getText().toString().trim()) ? View.GONE : View.VISIBLE);

        List<DynamicCircleBean.FilesBean> files = dynamic.getFiles();
        imageUrls = new ArrayList<>();
        // Collects one path per file, in file order. The file list must be non-null; an empty list
        // gives the grid an empty url list.
        for (DynamicCircleBean.FilesBean fileBean : files) {
            imageUrls.add(fileBean.getFilePath());
        }
        imageGrid.setData(this, imageUrls, dynamic.getDynamicType(), this);

        // 一部分数据
        praiseAdapter = new DynamicPraiseAdapter(this);
        // The header row shows at most five praisers, while the total count is passed separately
        // to updateUsers.
        praiseAdapter.setLimit(5);
        praiseAdapter.setListener(this);
        praiseListView.setAdapter(praiseAdapter);
        praiseAdapter.setDynamicCircle(dynamic);
        praiseAdapter.updateUsers(dynamic.getPraiseList(), dynamic.getPraiseNum());

        commentAdapter = new CommentListAdapter(this);
        commentListView.setAdapter(commentAdapter);
        // Comments embedded in the post fill the list at first; further pages come through the
        // load-more footer.
        commentAdapter.setComments(dynamic.getCommentList());
        commentAdapter.setListener(this);

    }

    /**
     * The comment presenter is the one returned by getController. It is also connected to the input
     * view so that sending a comment goes through it.
     */
    private void initPresenters() {
        inputView.setHint("评论：");

        actionHandler = new DynamicCirclePresenter(this, this);
        shareHelper = new ShareThree(this); // 初始化分享助手
        presenter = new DynamicPraisePresenter(this);
        inputView.setUpdateUI(presenter);

    }

    @SuppressLint("ClickableViewAccessibility")
    private void setListeners() {
        // Keeps the button disabled until result code 101 re-enables it, so a second tap cannot
        // start another page load.
        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMoreButton.setEnabled(false);
                loadMoreButton.setText(R.string.tv_loading);
                presenter.startCommentLoad();
            }
        });
        // A touch down anywhere on the list cancels a pending reply: the footer panel closes, the
        // hint resets and the reply target is cleared. Returning false lets the list still scroll
        // and handle row clicks.
        commentListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        inputView.setFlfooterVisible(false);
                        inputView.setHint("评论：");
                        replyToUserId = "";
                        replyToNickname = "";
                        break;
                    }
                }
                return false;
            }
        });
    }

    private void openReportPage() {
        Intent intent = new Intent(this, ChannelReportActivity.class);
        // The id is sent as a string, together with a fixed type of 3.
        intent.putExtra("id", "" + dynamic.getDynamicId());
        intent.putExtra("type", 3);
        startActivity(intent);
    }

    /**
     * Answers queries by code. -9 and -3 both return the current post, -11 returns the reply
     * nickname, -8 the reply user id, and -50 returns false. Every other code goes to
     * inputView.getInputText; for example, -7 becomes getInputText(-7).
     */
    @Override
    public Object getParam(int code) {
        Object obj = null;
        switch (code) {
            case -9: {
                obj = dynamic;
                break;
            }
            case -3: {
                obj = dynamic;
                break;
            }
            case -11: {
                obj = replyToNickname;
                break;
            }
            case -8: {
                obj = replyToUserId;
                break;
            }
            case -50: {
                obj = false;
                break;
            }
            default:
                obj = inputView.getInputText(code);
                break;
        }
        return obj;
    }

    /**
     * Dispatches outcomes by code. Code 2 broadcasts a delete and closes the page, and -22 reuses
     * that path. -26 shows the refreshed comments and resets the input, -10 starts a reply to a
     * comment, and 101 handles a loaded comment page.
     */
    @Override
    public void onResult(Object obj, int code) {
        switch (code) {
            case -56: {
                SApplication.showToastText((String) obj);
                break;
            }
            case -27: {
                // Passes the text straight to the action handler to create a comment.
                actionHandler.createComment((String) obj);
                break;
            }
            case 2: {
                // Carries the post id, so receivers can remove this post, before the loading
                // indicator closes and the page finishes.
                sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_DYNAMIC_DELETE").putExtra("id",
                        dynamic.getDynamicId()));
                dismissLoading();
                finish();
                break;
            }
            case -23: {
                SApplication.showToastText("删除失败");
                break;
            }
            case -22: {
                onResult(obj, 2);
                break;
            }
            case -20: {
                // Adopts the returned post before telling the user it was already praised.
                dynamic = (DynamicCircleBean) obj;
                SApplication.showToastText("已赞过");
                break;
            }
            case -25: {
                SApplication.showToastText("点赞失败");
                break;
            }
            case -24: {
                // Rebuilds the praise row from the current post's list and count.
                praiseAdapter.updateUsers(dynamic.getPraiseList(), dynamic.getPraiseNum());
                break;
            }
            case -26: {
                // 发表评论
                DynamicCircleBean circle = (DynamicCircleBean) obj;
                commentAdapter.setComments(circle.getCommentList());
                // Scrolls toward the end of the refreshed list before the input is cleared.
                commentListView.setSelection(commentAdapter.getCount() - 1);
                resetCommentInput();
                break;
            }
            case -19: {
                final DynamicCircleBean.CommentListBean comment = (DynamicCircleBean.CommentListBean) obj;
                actionHandler.showCommentDialog(rootLayout, comment);
                break;
            }
            case -10: {
                final DynamicCircleBean.CommentListBean comment = (DynamicCircleBean.CommentListBean) obj;
                replyToNickname = comment.getNickName();
                replyToUserId = comment.getUserId();
                // Re-runs input setup so this post's draft and tag are restored before the reply
                // hint replaces the default one.
                initInputView();

                inputView.setVisibility(View.VISIBLE);
                inputView.setHint(getResources().getString(R.string.hint_reply, replyToNickname));
                inputView.focusInput();
                break;
            }
            case -6: {
                dynamic = (DynamicCircleBean) obj;
                // The new bean is stored even when a request is already running and this tap is
                // dropped.
                if (requestIdle) {
                    requestIdle = false;
                    actionHandler.praiseDynamic(dynamic, new HttpCallbacks.ResponseListener() {
                        @Override
                        public void onSuccess(Object obj) {
                            requestIdle = true;
                        }

                        @Override
                        public void onFailure(Object obj) {
                            requestIdle = true;
                        }
                    });
                }
                break;
            }
            case -16: {
                // Looks up the praiser at the bean's position within its praise list and opens
                // that user's profile. The position must lie inside the list.
                actionHandler.openPersonDetail(((DynamicCircleBean) obj).getPraiseList().get(((DynamicCircleBean) obj).getPosition()).getUserId());
                break;
            }
            case 1: {
                showLoading();
                break;
            }
            case 3: // 列表更多失败处理
            {
                dismissLoading();
                footerView.setVisibility(View.GONE);
                // A negative top padding of the footer's own height pulls it out of view, in
                // addition to hiding it.
                footerView.setPadding(0, -footerView.getHeight(), 0, 0);
                loadMoreButton.setText(R.string.text_show_list_more);
                break;
            }
            case 101: {
                dismissLoading();
                List<?> loadedComments = (List<?>) obj;
                // A page of 20 or more comments means more may follow, so the footer is added, and
                // only once thanks to the footer count check. For example, 20 loaded adds it,
                // while 19 does not.
                if (loadedComments.size() >= 20 && commentListView.getFooterViewsCount() == 0) {
                    commentListView.addFooterView(footerView, null, true);
                }
                loadMoreButton.setText(R.string.text_show_list_more);
                loadMoreButton.setEnabled(true);

                // When the presenter reports ready, the footer collapses; otherwise it is shown at
                // full size with zero padding.
                if (presenter.getReady()) {
                    footerView.setVisibility(View.GONE);
                    footerView.setPadding(0, -footerView.getHeight(), 0, 0);
                } else {
                    footerView.setVisibility(View.VISIBLE);
                    footerView.setPadding(0, 0, 0, 0);
                }
                break;
            }
            case 102: {
                // 发表评论
                inputView.hideFooter();
                dismissLoading();
                // Position 1 is the first row after the header view.
                commentListView.setSelection(1);
                inputView.clearInput();
                break;
            }
            case 103: {
                dismissLoading();
                break;
            }
            case 104: {
                dismissLoading();
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected ChannelPresenter getController() {
        return presenter;
    }

    @Override
    public void onClick(View view) {
        // All taps are ignored while AppUtils reports a rapid click.
        if (!AppUtils.isRapidClick()) {
            switch (view.getId()) {
                case R.id.app_title_left_tv:
                    onBackPressed();
                    break;
                case R.id.app_title_right_tv:
                    // Hides the keyboard before the menu pops up.
                    SystemUtils.hideKeyboard(this, view);
                    showShareDialog();
                    break;
                case R.id.btn_delete:
                    confirmDelete();
                    break;
                case R.id.btn_report:
                    openReportPage();
                    break;
                case R.id.iv_parise: {
                    // 赞
                    presenter.praise();
                    break;
                }
                    
                default:
                    break;
            }
        }
    }

    /**
     * 更多菜单
     */
    private void showShareDialog() {
        // 右键
        ShareBean shareBean = new ShareBean();
        shareBean.setShareTitle("分享动态");
        // The menu type is 1 when the signed-in account wrote the post and 2 otherwise. In the
        // callback, id 1 leads to delete confirmation and id 2 to the report page.
        if (dynamic.getUserId().equals(SApplication.getInstance().getAccount().getId())) {
            // 自己
            shareBean.setType(1);
        } else {
            // 别人
            shareBean.setType(2);
        }
        SharePopupManager.getInstance(DynamicDetailInfoActivity_new.this).showMenuWithListener(
                rootLayout, shareBean, new SharePopupManager.ShareListener() {
                    @Override
                    public void onShare(int id, ShareBean bean) {
                        switch (id) {
                            case 1: {
                                confirmDelete();
                                break;
                            }
                            case 2: {
                                openReportPage();
                                break;
                            }
                            default:
                                break;
                        }
                    }
                });
    }

    private void confirmDelete() {
        AppUtils.showConfirmDialog(DynamicDetailInfoActivity_new.this,
                R.string.dialog_msg_delete_dynamic, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only which == 1 deletes the post; any other button does nothing.
                        switch (which) {
                            case 1: {
                                actionHandler.deleteDynamic(dynamic);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                });
    }

    @Override
    protected EditText getSaveInputView() {
        // Returns null before initViews has run. Otherwise it resets the tag to the post id,
        // restoring what resetCommentInput emptied.
        if (inputView == null) {
            return null;
        }
        inputView.getContentEditText().setTag(dynamic.getDynamicId());
        return inputView.getContentEditText();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back presses repeated within 400 ms are consumed and do nothing.
            if (AppUtils.isRapidRepeat(400L)) {
                return true;
            }
            // An open image pager is closed instead of leaving; returning false without calling
            // super keeps the page open.
            if (imageViewPager.closeIfShowing()) {
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every result to the share helper once it exists.
        if (shareHelper != null) {
            shareHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    /**
     * The tapped grid's urls and image views go to the pager, which opens at the tapped index.
     */
    @Override
    public void onImageClick(int index, ImageView[] views, List<String> urls) {
        imageViewPager.setList(urls);
        imageViewPager.showImages(index, views);
    }
}
