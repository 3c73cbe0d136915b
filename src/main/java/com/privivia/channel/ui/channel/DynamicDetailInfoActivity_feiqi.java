/*
 * Shows the detail screen of one dynamic post that arrives in the launching Intent as a
 * serializable "dynamicBean" extra. The screen has a list header with the author, time, text,
 * image grid and praise gallery, then a paged comment list, then a comment input box whose draft
 * is restored per dynamic id. onCreate binds the views, then builds the presenters and adapter,
 * then wires the listeners. getValue answers flag-keyed queries for the bean, its files or input
 * values. refreshUI reacts to flag-coded updates: loading, comment pages, saved comments, praise,
 * deletion, and the choices coming back from the share dialog.
 */
package com.privivia.channel.ui.channel;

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
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.adapter.PictureAdapter;
import com.privivia.channel.adapter.DynamicCommentAdapter;
import com.privivia.channel.bean.DynamicBean;
import com.privivia.channel.presenter.BasePresenter;
import com.privivia.channel.presenter.DynamicDetailPresenter;
import com.privivia.channel.presenter.DynamicActionPresenter;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.utils.CommonUtils;
import com.privivia.channel.utils.LogUtils;
import com.privivia.channel.view.ChatSimpleInputView;
import com.privivia.channel.view.HackyViewPagerView;
import com.privivia.channel.view.HorizontalListView;
import com.privivia.channel.view.NineGridImageView;
import com.privivia.channel.view.ShareDialog;
import com.umeng.soexample.activity.ShareThree;

import java.util.List;

public class DynamicDetailInfoActivity_feiqi extends SwipeBackActivity implements View.OnClickListener, NineGridImageView.OnNineGridImageClickListener {

    private HackyViewPagerView viewPager;
    private ListView dynamicList;
    private DynamicCommentAdapter commentAdapter;
    private ChatSimpleInputView inputView;
    /**
     * Must be present in the Intent: every method dereferences it without a null check, starting
     * with bindHeadView during onCreate.
     */
    private DynamicBean dynamicBean;

    private DynamicDetailPresenter presenter;
    private DynamicActionPresenter mDynamicActionPresenter;

    /**
     * The load-more footer is added to the list only after a page of at least 20 comments arrives.
     * It is hidden both with GONE and with a negative top padding equal to its height.
     */
    private View footerView;
    private Button moreButton;

    private ImageView headImage;// 头像
    private TextView timeText;// 时间
    private TextView nameText;// 名字
    private TextView contentText;// 内容
    private HorizontalListView priseGallery;
    private RelativeLayout container;

    private  NineGridImageView nineGridImage;
    private PictureAdapter priseAdapter;

    private ShareThree shareHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dynamic_state_detail_info);

        dynamicBean = (DynamicBean) getIntent().getSerializableExtra("dynamicBean");

        // The order matters: initPresenters sets the adapter on the list found here and calls
        // presenter.init and loadComments, and setListeners needs moreButton and presenter to
        // exist already.
        initViews();
        initPresenters();
        setListeners();
    }

    private void initViews() {
        initTitle(R.string.tv_details, true);
        setRightButton(R.drawable.btn_more_selector);

        inputView = (ChatSimpleInputView) findViewById(R.id.ll_dynamic_state_input);
        container = (RelativeLayout) findViewById(R.id.r_container);
        initInput();

        viewPager = (HackyViewPagerView) findViewById(R.id.hacky_viewpager_view);
        viewPager.attach(this);

        // Inflated with no parent and filled by bindHeadView before it is added as the list
        // header.
        View extraView = getLayoutInflater().inflate(R.layout.dynamic_state_detail_info_head, null);
        bindHeadView(extraView);

        footerView = getLayoutInflater().inflate(R.layout.list_foot, null);
        moreButton = (Button) footerView.findViewById(R.id.btn_more);

        dynamicList = (ListView) findViewById(R.id.list_dynamic);
        // The header is added before initPresenters calls setAdapter, and it takes list position
        // 0, so position 1 is the first comment (see setSelection(1) in refreshUI).
        dynamicList.addHeaderView(extraView);// 把参数View当做HeaderView加入到ListView

    }

    private void bindHeadView(View extraView) {
        headImage = (ImageView) extraView.findViewById(R.id.iv_head);
        timeText = (TextView) extraView.findViewById(R.id.tvTime);
        nameText = (TextView) extraView.findViewById(R.id.tvName);
        contentText = (TextView) extraView.findViewById(R.id.tv_content);
        priseGallery = (HorizontalListView) extraView.findViewById(R.id.parise_gallery);
        nineGridImage = (NineGridImageView) extraView.findViewById(R.id.nine_grid);

        DynamicBean.UserInfo userInfo = dynamicBean.getUserInfo();
        if (userInfo != null) {
            ImageLoader.loadImage(this, userInfo.getUserIcon(), 150, 150,headImage);
            nameText.setText(userInfo.getNickName());
        }

        timeText.setText(CommonUtils.formatTime(dynamicBean.getCreateTime()));

        contentText.setText(dynamicBean.getContent());
        // The content line is hidden when the text is empty or only whitespace.
        contentText.setVisibility(CommonUtils.isEmpty(contentText.getText()
                .toString().trim()) ? View.GONE : View.VISIBLE);

        // Passes this as the click listener, so tapping a grid image reaches onNineGridImageClick
        // and opens the full-screen pager.
        nineGridImage.setData(this,dynamicBean.getFiless(),dynamicBean.getDynamicType(),this);

        priseAdapter = new PictureAdapter(this);
        priseAdapter.setListener(this);
        priseGallery.setAdapter(priseAdapter);
        priseAdapter.setData(dynamicBean);

    }

    /**
     * 初始化输入框
     */
    private void initInput() {

        // The length filter and setMaxLength both cap a comment at 100 characters.
        inputView.getContentEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
        inputView.setMaxLength(100);

        inputView.setReplace(true);

        // 恢复保存的输入内容
        inputView.getContentEditText().setTag(dynamicBean.getDynamicId());
        String inputText = SApplication.getInstance().getInputText(dynamicBean.getDynamicId());
        inputView.getContentEditText().setText(inputText);

        inputView.getContentEditText().setSelection(inputText.length());

        inputView.setReplace(false);

    }

    private void initPresenters() {
        mDynamicActionPresenter = new DynamicActionPresenter(this,this);
        shareHelper = new ShareThree(this);

        commentAdapter = new DynamicCommentAdapter(this);

        dynamicList.setAdapter(commentAdapter);

        // A non-cancelable loading indicator covers the first comment request; refreshUI dismisses
        // it on flags 101, 102, 103, 104, 2 and 3.
        setLoadingCancelable(false);
        showLoading();

        presenter = new DynamicDetailPresenter(this);
        presenter.init();
        presenter.loadComments();

        // Gives the input view the presenter as its update target.
        inputView.setUpdateUI(presenter);
    }

    private void setListeners() {
        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Disabling the button until refreshUI flag 101 re-enables it keeps repeated taps
                // from requesting the same page again.
                moreButton.setEnabled(false);
                moreButton.setText(R.string.tv_loading);

                presenter.loadComments();
            }

        });

        dynamicList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        // Any touch on the list hides the input view's footer panel. Returning
                        // false leaves scrolling and item clicks to the list.
                        inputView.setFlfooterVisible(false);

                        break;
                }
                return false;
            }
        });
    }

    private void openReport() {
        Intent intent = new Intent(this, ChannelReportActivity.class);
        // The id is sent as a string, and the type is the fixed value 3.
        intent.putExtra("id", "" + dynamicBean.getDynamicId());
        intent.putExtra("type", 3);
        startActivity(intent);
    }

    private void share(final int dialogItemIndex) {
        // imgUrl stays empty when the post has no files. The first file is used as-is if it starts
        // with "http" (which also covers https). Otherwise it is prefixed with the share image
        // host, so "/a.jpg" becomes that host followed by "/a.jpg".
        String imgUrl = "";

        List<String> items = dynamicBean.getFiless();

        if(items != null &&  items.size() >0){
            if(items.get(0).startsWith("http")){
                imgUrl = items.get(0);
            }else{
                imgUrl = "http://image.share.example"+ items.get(0);
            }
        }

        String linkUrl = "http://m.share.example/dynamicdetail?dynamicId=" + dynamicBean.getDynamicId() + "&channelId="
                + dynamicBean.getChannelId() + "&channelName=" + presenter.getChannelName();
        LogUtils.log("动态分享:" + linkUrl);

        if (CommonUtils.isEmpty(linkUrl)) {
            SApplication.showErrorToast((Object) R.string.toast_share_empty);
            return;
        }

        // The final flag is true only when the dynamic type equals 2.
        shareHelper.share(dialogItemIndex, imgUrl, dynamicBean.getContent(),
                getString(R.string.title_from_channel_dynamic), linkUrl, dynamicBean.getDynamicType() == 2 ? true
                        : false);
    }

    @Override
    public Object getValue(int flag) {
        // Flags -50, -3 and 138 are answered here; every other flag is delegated to
        // inputView.getInputValue.
        Object v = false;
        switch (flag) {
            case -50:
                v = false;
                break;
            case -3:// 当前的Bean对象
                v = dynamicBean;
                break;
            case 138:// 获取文件列表
                v = dynamicBean.getFiless();
                break;
            default:
                v = inputView.getInputValue(flag);
                break;
        }
        return v;
    }

    @Override
    public void refreshUI(Object data, int flag) {
        boolean canLoadMore = false;
        switch (flag) {
            case 1:
                showLoading();
                break;
            case 2:// 删除
                // Broadcasts the delete action with the dynamic id, then closes the screen.
                sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_DYNAMIC_DELETE")
                        .putExtra("id", dynamicBean.getDynamicId()));
                dismissLoading();
                finish();
                break;
            case 3:
                dismissLoading();

                footerView.setVisibility(View.GONE);
                footerView.setPadding(0, -footerView.getHeight(), 0, 0);
                moreButton.setText(R.string.text_show_list_more);
                break;
            case 101:// 动态评论列表
                dismissLoading();
                List<?> items = (List<?>) data;
                // The footer is added at most once, because getFooterViewsCount() must be 0. For
                // example, a first page of 12 items adds no footer, while a page of 20 adds it.
                // After that, presenter.isLastPage alone decides whether the footer is shown or
                // collapsed.
                canLoadMore = (items.size() >= 20);
                if (canLoadMore && dynamicList.getFooterViewsCount() == 0) {
                    dynamicList.addFooterView(footerView, null, true);
                }

                moreButton.setText(R.string.text_show_list_more);
                moreButton.setEnabled(true);

                // 设置底部视图
                if (presenter.isLastPage()) {
                    footerView.setVisibility(View.GONE);
                    footerView.setPadding(0, -footerView.getHeight(), 0, 0);
                } else {
                    footerView.setVisibility(View.VISIBLE);
                    footerView.setPadding(0, 0, 0, 0);
                }

                break;
            case 102:// 评论保存后，刷新界面
                inputView.clearInput();

                dismissLoading();
                // Scrolls to position 1, the first comment just below the header.
                dynamicList.setSelection(1);

                inputView.hideInput();

                break;
            case 103:
                dismissLoading();
                break;
            case 104:
                priseAdapter.refresh();
                dismissLoading();
                break;
            case 117:
                presenter.goLogin(this);
                break;
            case 160:// 从分享对话框中返回分享渠道
                // Here data must be the Integer index of the chosen share channel.
                share((Integer) data);
                break;
            case 162:// 举报
                openReport();
                break;
            case -6: //支持或者取消
                presenter.togglePraise();
                break;
            case -16:
                // Here data must be a DynamicBean with non-null user info.
                mDynamicActionPresenter.openUserPage(((DynamicBean) data).getUserInfo().getUserId());
                break;
            case -27:
                mDynamicActionPresenter.openContent((String)data);
                break;

        }
    }

    @Override
    protected BasePresenter getPresenter() {
        return presenter;
    }

    @Override
    public void onClick(View v) {
        // Clicks within 400 ms of the previous one are ignored. When logged out, only the back
        // button works, and any other click goes to login.
        if(CommonUtils.isFastClick(400L)){
            return;
        }
        if (!userSession.isLoggedIn()) {
            switch (v.getId()) {
                case R.id.app_title_left_tv:// 返回

                    onBackPressed();

                    break;
                default:

                    presenter.goLogin(this);

                    break;
            }
        } else {
            switch (v.getId()) {
                case R.id.app_title_left_tv:// 返回

                    onBackPressed();

                    break;

                case R.id.app_title_right_tv:// 更多

                    CommonUtils.hideSoftInput(this, v);

                    // Hides the keyboard first, then shows the share dialog anchored on the
                    // container with this as callback. Its choices return through refreshUI flags
                    // 160 and 162.
                    new ShareDialog(this).show(container, true, this);

                    break;
                case R.id.iv_parise:// 支持
                    presenter.togglePraise();
                    break;
                case R.id.btn_delete: // 删除
                    showDeleteDialog();
                    break;
                case R.id.btn_report: // 举报

                    openReport();

                    break;

                default:
                    break;
            }
        }
    }

    private void showDeleteDialog(){
        CommonUtils.showConfirmDialog(this, R.string.dialog_msg_delete_dynamic, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Only which == 1 deletes; the presenter's result then arrives as refreshUI
                    // flag 2. Any other button just closes the dialog.
                    case 1:// 删除
                        presenter.deleteDynamic();
                        break;

                    default:
                        break;
                }

            }
        });
    }

    @Override
    protected EditText getInputEditText() {
        if (inputView == null) {
            return null;
        }
        // Re-tags the edit text with the dynamic id on every call, so the draft is linked to this
        // post.
        inputView.getContentEditText().setTag(dynamicBean.getDynamicId());
        return inputView.getContentEditText();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // A back press within 400 ms of the last is consumed. If the image pager handles back,
        // false is returned without calling super, so the activity's own back handling does not
        // run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (CommonUtils.isFastClick(400L)) {
                return true;
            }

            if (viewPager.onBackKey()) {
                return false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Forwards activity results only to the share helper.
        if (shareHelper != null) {
            shareHelper.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.push_bottom_out);
    }

    @Override
    protected boolean isExitAnimDisabled() {
        return true;
    }

    @Override
    public void onNineGridImageClick(int position, ImageView[] imgViews, List<String> items) {
        // The image list must be set before show, because show takes a position within that list.
        viewPager.setList(items);
        viewPager.show(position, imgViews);
    }
}
