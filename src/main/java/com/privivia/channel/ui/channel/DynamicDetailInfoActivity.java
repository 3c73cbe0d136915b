/*
 * Shows one post taken from the application-wide current-post slot: a header with author, time,
 * text, praise strip and a grid of up to nine thumbnails, above a comment list that loads page by
 * page. onCreate reads the post, builds the views, then initData creates a DynamicPraisePresenter
 * that loads the detail and the first comment page. Results come back through onResult as integer
 * codes, and the presenter and adapters read state back through getParam. Thumbnail views are kept
 * in viewMap by index so the full-size pager can find the view under its current page. The back
 * key first closes the input footer, then the photo preview, and only then leaves the screen.
 */
package com.privivia.channel.ui.channel;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.DynamicPraisePresenter;
import com.privivia.channel.activity2.LoginUpdateHelper;
import com.privivia.channel.common.AppConstants;
import com.privivia.channel.adapter.CommentListAdapter;
import com.privivia.channel.adapter.DynamicAdapter2;
import com.privivia.channel.adapter.ImagePagerAdapter;
import com.privivia.channel.adapter.PraiseGalleryAdapter;
import com.privivia.channel.bean.DynamicBean;
import com.privivia.channel.network.imgLoading.ImageLoadHelper;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.ui.VideoActivity;
import com.privivia.channel.ui.me.PersonDetailActivity;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.ImageLoader2;
import com.privivia.channel.utils.SystemUtils;
import com.privivia.channel.utils.LogUtils;
import com.privivia.channel.view.ChatSimpleInputView;
import com.privivia.channel.view.ChatInputPopup;
import com.privivia.channel.view.HackyViewPager;
import com.privivia.channel.view.HorizontalListView;
import com.umeng.soexample.activity.ShareThree;

import java.util.HashMap;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

/**
 * Acts as the click listener for the image pager adapter, the praise adapter and the more-menu
 * popup. It overrides handleTouch, getParam and onResult, which are the channels through which the
 * presenter and adapters talk back to this screen.
 */
public class DynamicDetailInfoActivity extends SwipeBackActivity implements View.OnClickListener {
    private ViewGroup rootContainer;
    private ListView dynamicList;
    private DynamicAdapter2 dynamicAdapter;
    private ChatSimpleInputView inputView;
    private DynamicBean dynamic;
    private DynamicPraisePresenter presenter;
    /**
     * False means dynamicAdapter is shown with the input bar visible. True means a
     * CommentListAdapter is shown with the input hidden. Only toggleCommentMode flips it.
     */
    private boolean commentMode;

    private HackyViewPager imagePager;
    /**
     * Maps a thumbnail index to the ImageView that shows it. loadThumbnail fills it and
     * getParam(131) reads it.
     */
    private HashMap<Integer, View> viewMap = new HashMap<>();
    /**
     * Opens and closes the full-size preview over imagePager and reports which page is current.
     */
    private ImagePagerAdapter mediaClickHelper;

    /**
     * Inflated once in initViews, but attached to the list only in onResult 101, after a page of
     * at least 20 items arrives.
     */
    private View footerView;
    private Button loadMoreButton;

    /**
     * These are fields rather than locals because adjustImageHeights reads them after
     * bindHeaderView sets them. For layouts with fewer cells, findViewById leaves the later ones
     * null, and loadThumbnail skips null views.
     */
    ImageView imageView1 = null;
    ImageView imageView2 = null;
    ImageView imageView3 = null;
    ImageView imageView4 = null;
    ImageView imageView5 = null;
    ImageView imageView6 = null;
    ImageView imageView7 = null;
    ImageView imageView8 = null;
    ImageView imageView9 = null;

    private HorizontalListView praiseGallery;
    private LinearLayout imageContainer;
    private PraiseGalleryAdapter praiseAdapter;
    private View praiseLayout;

    private TextView contentText;
    private TextView nameText;
    private TextView timeText;
    private ImageView headImage;
    private TextView positionText;
    private ShareThree shareHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dynamic_state_detail_info);

        // The post arrives through the application singleton, not the Intent. When it is missing,
        // a toast is shown and the screen closes, and none of the three init methods run.
        dynamic = SApplication.getInstance().getCurrentDynamic();
        if (dynamic == null) {
            SApplication.showToast(R.string.toast_data_exception);
            finish();
        } else {
            // Order matters: initViews creates inputView, the footer and the list; initData needs
            // the list and creates the presenter; bindListeners wires the footer button, whose
            // click calls that presenter.
            initViews();
            initData();
            bindListeners();
        }
    }

    private void bindListeners() {
        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled while a page is loading so taps can't queue duplicate
                // requests. Case 101 in onResult re-enables it.
                loadMoreButton.setEnabled(false);
                loadMoreButton.setText(R.string.tv_loading);
                presenter.loadComments();
            }
        });
        dynamicList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any finger-down on the list closes the input's footer panel. Returning false
                // lets the list still scroll and handle item clicks.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        inputView.setFlfooterVisible(false);
                        break;
                }
                return false;
            }
        });
    }

    private void initViews() {
        // The right title button opens the more menu in onClick.
        initTitle(R.string.tv_details, true);
        setRightViewBackground(R.drawable.btn_more_selector);

        positionText = (TextView) findViewById(R.id.tv_position);
        rootContainer = (ViewGroup) findViewById(R.id.ll_container);
        imagePager = (HackyViewPager) findViewById(R.id.expanded_image);

        inputView = (ChatSimpleInputView) findViewById(R.id.ll_dynamic_state_input);
        // When the Intent carries "isTourist" as true, the input bar is hidden. If the extra is
        // missing, it defaults to false and the bar is shown.
        inputView.setVisibility(getIntent().getBooleanExtra("isTourist", false) ? View.GONE : View.VISIBLE);
        initInputView();


        // The footer is inflated with no parent. addFooterView later supplies the list's own
        // layout params.
        footerView = getLayoutInflater().inflate(R.layout.list_foot, null);
        loadMoreButton = (Button) footerView.findViewById(R.id.btn_more);

        // This adapter gets the activity as its listener, so its events reach onResult and
        // getParam.
        mediaClickHelper = new ImagePagerAdapter(this);
        mediaClickHelper.setListener(this);

        View listHead = getLayoutInflater().inflate(R.layout.dynamic_state_detail_info_head, null);
        bindHeaderView(listHead);

        dynamicList = (ListView) findViewById(R.id.list_dynamic);
        // The header is added here, before initData calls setAdapter. Android versions before
        // KitKat throw if addHeaderView follows setAdapter. The header occupies list position 0.
        dynamicList.addHeaderView(listHead);
    }

    private void bindHeaderView(View listHead){

        praiseLayout = listHead.findViewById(R.id.ll_parise);
        headImage = (ImageView) listHead.findViewById(R.id.iv_head);
        timeText = (TextView) listHead.findViewById(R.id.tvTime);
        nameText = (TextView) listHead.findViewById(R.id.tvName);
        contentText = (TextView) listHead.findViewById(R.id.tv_content);
        praiseGallery = (HorizontalListView) listHead.findViewById(R.id.parise_gallery);
        imageContainer = (LinearLayout) listHead.findViewById(R.id.ll_image);



        // This local copy shadows the field and is final so it can be used in the listeners set up
        // here.
        final DynamicBean dynamic = this.dynamic;
        DynamicBean.UserInfo userInfo = dynamic.getUserInfo();
        // With no user info or an empty icon path, the URL stays null and ImageLoader2 gets only
        // the default head drawable to show.
        String headImageUrl = null;
        if (userInfo != null) {
            String logoUrl = userInfo.getUserIcon();
            if (!AppUtils.isEmptyString(logoUrl)) {
                // The icon value is treated as a path and joined onto a fixed image-host prefix.
                headImageUrl = "http://image.example" + logoUrl;
            }
        }
        ImageLoader2.getInstance().display(headImage, headImageUrl, R.drawable.icon_default_head, AppConstants.headDir);
        timeText.setText(AppUtils.formatRelativeTime(dynamic.getCreateTime()));
        // Posts with source flag 3 show their activity name in place of the content text.
        if (dynamic.getSourceFlag() == 3) {
            contentText.setText(dynamic.getActName());
        } else {
            contentText.setText(dynamic.getContent());
        }
        // The text view is hidden when its text is blank after trimming, so content of only spaces
        // also hides it.
        contentText.setVisibility(AppUtils.isEmptyString(contentText.getText().toString().trim()) ? View.GONE : View.VISIBLE);
        nameText.setText(userInfo != null ? userInfo.getNickName() : null);
        // On the first call the adapter is created and attached. Otherwise the one already in the
        // gallery is reused, so its listener stays set.
        if (praiseAdapter == null) {
            praiseAdapter = new PraiseGalleryAdapter(this);
            praiseAdapter.setListener(this);
            praiseGallery.setAdapter(praiseAdapter);
        } else {
            praiseAdapter = (PraiseGalleryAdapter) praiseGallery.getAdapter();
        }
        praiseAdapter.setDynamic(dynamic);
        // The praise list and the total praise count are passed separately, so the count need not
        // equal the list size.
        praiseAdapter.setUsers(dynamic.getPraiseList(), dynamic.getPraiseNum());

        /**
         *重置ImageContainer
         */
        imageContainer.removeAllViews();
        // The layout is chosen at index size - 1. For example, 3 thumbnails inflate image_item3.
        int[] layoutIds = new int[] { R.layout.image_item1, R.layout.image_item2,
                R.layout.image_item3, R.layout.image_item4, R.layout.image_item5,
                R.layout.image_item6, R.layout.image_item7, R.layout.image_item8,
                R.layout.image_item9 };

        // The grid stays hidden when the post has a null or empty thumbnail list.
        imageContainer.setVisibility(View.GONE);

        List<String> thumbnailPaths = dynamic.getThumbnailPaths();
        if (thumbnailPaths != null && !thumbnailPaths.isEmpty()) {
            imageContainer.setVisibility(View.VISIBLE);
            int size = thumbnailPaths.size();
            // Only the first nine thumbnails are shown. For example, 12 paths give size 9, layout
            // image_item9, and indexes 0 to 8.
            if (size > 9) {
                size = 9;
            }
            View itemImg = View.inflate(this, layoutIds[size-1], null);
            // A single thumbnail on a type 2 post shows the video overlay. This must run before
            // adjustImageHeights, which reads that overlay's visibility.
            if (size == 1 && dynamic.getDynamicType()== 2)
                itemImg.findViewById(R.id.ll_video).setVisibility(View.VISIBLE);
            imageContainer.addView(itemImg);

            imageView1 = (ImageView) itemImg.findViewById(R.id.iv1);
            imageView2 = (ImageView) itemImg.findViewById(R.id.iv2);
            imageView3 = (ImageView) itemImg.findViewById(R.id.iv3);
            imageView4 = (ImageView) itemImg.findViewById(R.id.iv4);
            imageView5 = (ImageView) itemImg.findViewById(R.id.iv5);
            imageView6 = (ImageView) itemImg.findViewById(R.id.iv6);
            imageView7 = (ImageView) itemImg.findViewById(R.id.iv7);
            imageView8 = (ImageView) itemImg.findViewById(R.id.iv8);
            imageView9 = (ImageView) itemImg.findViewById(R.id.iv9);

            // Heights are set on the layout params before any image is loaded, so each cell has
            // its final size before loading starts.
            adjustImageHeights(itemImg, size);

            ImageView imageViews[] = {imageView1, imageView2, imageView3, imageView4, imageView5, imageView6, imageView7, imageView8, imageView9};
            // The width and height given to loadThumbnail are used only for type 1 posts, as a
            // size suffix. Type 2 posts use one fixed thumbnail suffix whatever is passed. The
            // indexes 0 to size - 1 also become the preview positions.
            switch (size) {
                case 1:
                    loadThumbnail(imageView1, thumbnailPaths.get(0), 0, 800, 800);

                    break;
                case 2:
                    loadThumbnail(imageView1, thumbnailPaths.get(0), 0, 400, 600);
                    loadThumbnail(imageView2, thumbnailPaths.get(1), 1, 400, 600);
                    break;
                case 3:
                    loadThumbnail(imageView1, thumbnailPaths.get(0), 0, 800, 540);
                    loadThumbnail(imageView2, thumbnailPaths.get(1), 1, 400, 400);
                    loadThumbnail(imageView3, thumbnailPaths.get(2), 2, 400, 400);
                    break;
                case 4:
                    for (int i = 0; i < 4; i++) {
                        loadThumbnail(imageViews[i], thumbnailPaths.get(i), i, 400, 400);
                    }
                    break;
                case 5:
                    loadThumbnail(imageView1, thumbnailPaths.get(0), 0, 400, 400);
                    loadThumbnail(imageView2, thumbnailPaths.get(1), 1, 400, 400);
                    loadThumbnail(imageView3, thumbnailPaths.get(2), 2, 250, 250);
                    loadThumbnail(imageView4, thumbnailPaths.get(3), 3, 250, 250);
                    loadThumbnail(imageView5, thumbnailPaths.get(4), 4, 250, 250);
                    break;
                case 6:
                    loadThumbnail(imageView1, thumbnailPaths.get(0), 0, 600, 600);
                    for (int i = 1; i < 6; i++) {
                        loadThumbnail(imageViews[i], thumbnailPaths.get(i), i, 250, 250);
                    }
                    break;
                case 7:
                    loadThumbnail(imageView1, thumbnailPaths.get(0), 0, 800, 400);
                    for (int i = 1; i < 7; i++) {
                        loadThumbnail(imageViews[i], thumbnailPaths.get(i), i, 250, 250);
                    }
                    break;
                case 8:
                    loadThumbnail(imageView1, thumbnailPaths.get(0), 0, 400, 400);
                    for (int i = 1; i < 8; i++) {
                        loadThumbnail(imageViews[i], thumbnailPaths.get(i), i, 250, 250);
                    }
                    break;
                case 9:
                    for (int i = 0; i < 9; i++) {
                        loadThumbnail(imageViews[i], thumbnailPaths.get(i), i, 250, 250);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets cell heights from SApplication.screenWidth with integer arithmetic, evaluated left to
     * right. For a 1080 pixel width: case 2 gives (1074)/2 = 537, times 3 = 1611, divided by 2 =
     * 805; case 5 gives (1068)/3 = 356 for the small cells; case 6 gives 1074*2/3 = 716; case 7
     * gives 540 for the first cell. Widths come from the inflated layouts and are not changed
     * here.
     */
    private void adjustImageHeights(View itemImg, int size) {
        // This view is looked up for every size, but it is only used in case 6.
        View ll_i6 = itemImg.findViewById(R.id.ll_i6);

        switch (size) {
            case 1:
                // For a single image, its layout params are changed in place, so the new height
                // applies without calling setLayoutParams.
                ViewGroup.LayoutParams params = imageView1.getLayoutParams();
                final View llVideo = itemImg.findViewById(R.id.ll_video);
                if (llVideo.getVisibility() == View.VISIBLE) {
                    // With the video overlay visible, the height is the width divided by 1.618,
                    // for example 1080 / 1.618 = 667 after the cast. Without it, the cell is
                    // square at 1080.
                    params.height = (int) (SApplication.screenWidth/1.618);
                } else {
                    params.height = SApplication.screenWidth;
                }
                break;
            case 2:
                imageView1.getLayoutParams().height = (SApplication.screenWidth - 6) / 2 * 3 / 2;
                imageView2.getLayoutParams().height = (SApplication.screenWidth - 6) / 2 * 3 / 2;
                break;
            case 3:
                imageView1.getLayoutParams().height = (int) (SApplication.screenWidth/1.618);
                imageView2.getLayoutParams().height = (SApplication.screenWidth - 6) / 2;
                imageView3.getLayoutParams().height = (SApplication.screenWidth - 6) / 2;
                break;
            case 4:
                imageView1.getLayoutParams().height = (SApplication.screenWidth - 6) / 2;
                imageView2.getLayoutParams().height = (SApplication.screenWidth - 6) / 2;
                imageView3.getLayoutParams().height = (SApplication.screenWidth - 6) / 2;
                imageView4.getLayoutParams().height = (SApplication.screenWidth - 6) / 2;
                break;
            case 5:
                imageView1.getLayoutParams().height = (SApplication.screenWidth - 6) / 2;
                imageView2.getLayoutParams().height = (SApplication.screenWidth - 6) / 2;
                imageView3.getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageView4.getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageView5.getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                break;
            case 6:
                imageView1.getLayoutParams().height = (SApplication.screenWidth - 6) * 2 / 3;
                ll_i6.getLayoutParams().height = (SApplication.screenWidth - 6) * 2 / 3;
                imageView4.getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageView5.getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageView6.getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                break;
            case 7:
                imageView1.getLayoutParams().height = (SApplication.screenWidth) / 2;
                imageView2.getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageView3.getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageView4.getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageView5.getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageView6.getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageView7.getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                break;
            case 8:
                imageView1.getLayoutParams().height = (SApplication.screenWidth - 6) / 2;
                imageView2.getLayoutParams().height = (SApplication.screenWidth - 6) / 2;
                imageView3.getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageView4.getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageView5.getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageView6.getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageView7.getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageView8.getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                break;
            case 9:
                imageView1.getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageView2.getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageView3.getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageView4.getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageView5.getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageView6.getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageView7.getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageView8.getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageView9.getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                break;
        }

    }

    /**
     * Registers the view for the preview, starts the image load, and attaches the tap handler. A
     * null view, from a cell the layout lacks, is skipped entirely.
     */
    private void loadThumbnail(ImageView imageView, String imgUrl, final int position, int width, int height) {
        if (imageView == null) {
            return;
        }
        // Views are keyed by their thumbnail index so getParam(131) can return the view under the
        // pager's current position. Later calls with the same index replace the earlier view.
        viewMap.put(position, imageView);

        // Only dynamic types 1 and 2 load anything. For other types nothing loads, and the tap
        // listener below also does nothing.
        switch (dynamic.getDynamicType()) {
            case 1:
                loadImage(imageView, imgUrl, imgUrl, ImageLoader.sizeSuffix(width, height));
                break;
            case 2:
                // The fixed suffix 495 replaces the caller's width and height for type 2
                // thumbnails.
                loadImage(imageView, imgUrl, imgUrl, ImageLoader.getThumbnailSuffix(495));
                break;
        }

        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps that AppUtils.isRapidRepeat(400) flags are dropped, so a quick double tap
                // does not open the preview twice.
                if (AppUtils.isRapidRepeat(400)) {
                    return;
                }
                // The keyboard and input footer are closed before the preview or video opens over
                // them.
                SystemUtils.hideKeyboard(DynamicDetailInfoActivity.this, v);
                inputView.hideFooter();
                switch (dynamic.getDynamicType()) {
                    case 1:
                        mediaClickHelper.showImage(v, position);
                        break;
                    case 2:
                        // The tapped view's window position is sent to VideoActivity as
                        // "location".
                        int[] location = new int[2];
                        v.getLocationInWindow(location);
                        openVideo(dynamic, location);
                        break;
                }
            }
        });
    }

    /**
     * Callers pass the URL itself as prefix, so in the first branch the final URL is imgUrl
     * followed by the size suffix. The postfix is ignored in the other two branches.
     */
    private void loadImage(ImageView imageView, String imgUrl, String prefix, String postfix) {
        // There are three sources. Absolute URLs with the configured prefix get the size suffix
        // appended. Paths inside the local image directory go to ImageLoader2. Anything else is
        // treated as a server-relative path.
        if (imgUrl.startsWith(AppConstants.URL_PREFIX)) {
            ImageLoadHelper.load(this, prefix + postfix, imageView);
        } else {
            if (imgUrl.contains(AppConstants.storageRoot)) {
                // A local path is split at its last slash. For example, a/b/c.jpg gives the file
                // name c.jpg and the directory a/b/, and ImageLoader2 gets them in that order. The
                // -1 is passed as the placeholder argument.
                int index = imgUrl.lastIndexOf("/");
                final String arg1 = imgUrl.substring(index + 1);
                final String arg2 = imgUrl.substring(0, index + 1);
                ImageLoader2.getInstance().display(imageView, arg1, -1, arg2);
            } else {
                ImageLoadHelper.load(this, "http://image.example" + imgUrl, imageView);
            }
        }
    }

    /**
     * Limits input to 500 characters, both through an InputFilter and the view's own max length.
     * It then restores the draft that SApplication holds under this post's id. The draft text is
     * set while setReplace is true, and setReplace is switched back to false afterwards.
     * text.length() needs getInputText to return a non-null string.
     */
    private void initInputView() {
        inputView.getContentEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        inputView.setMaxLength(500);
        inputView.setReplace(true);
        // The tag names the post this text belongs to. getSaveInputView sets the same tag again.
        inputView.getContentEditText().setTag(dynamic.getDynamicId());
        String text = SApplication.getInstance().getInputText(dynamic.getDynamicId());
        inputView.getContentEditText().setText(text);
        inputView.getContentEditText().setSelection(text.length());
        inputView.setReplace(false);
    }

    private void initData() {
        // shareHelper is created here, so onActivityResult checks it for null in case the screen
        // closed in onCreate before reaching this point.
        shareHelper = new ShareThree(this);

        dynamicAdapter = new DynamicAdapter2(this);
        dynamicList.setAdapter(dynamicAdapter);

        // The first load cannot be cancelled by the user. It is dismissed by the presenter's
        // result events (101, 103, 3 and others in onResult).
        setLoadingCancelable(false);
        showLoading();

        // The detail and the first comment page are requested one after the other. Their results
        // arrive through onResult in whatever order the presenter delivers them. The input view is
        // given the presenter only after it exists.
        presenter = new DynamicPraisePresenter(this);
        presenter.loadDetail();
        presenter.loadComments();
        inputView.setUpdateUI(presenter);
    }

    /**
     * Sends the first thumbnail and the first file of the post to VideoActivity, along with the
     * tapped view's position on screen.
     */
    private void openVideo(DynamicBean dynamic, int[] location) {
        Intent i = new Intent(this, VideoActivity.class);
        i.putExtra("thumbnailpaths", dynamic.getThumbnailPaths().get(0));
        i.putExtra("location", location);
        i.putExtra("url", dynamic.getFiles().get(0));

        startActivity(i);
    }

    /**
     * Switching back to the original adapter keeps rows it has already loaded. Switching into
     * comment mode always creates a new, empty CommentListAdapter.
     */
    private void toggleCommentMode() {
        if (!commentMode) {
            inputView.setVisibility(View.GONE);
            // Comment mode swaps in a fresh CommentListAdapter and hides the input. Toggling back
            // restores the original adapter, so its loaded rows are kept.
            dynamicList.setAdapter(new CommentListAdapter(this));
        } else {
            inputView.setVisibility(View.VISIBLE);
            dynamicList.setAdapter(dynamicAdapter);
        }
        commentMode = !commentMode;
    }

    /**
     * The post id is sent as a string, together with report type 3.
     */
    private void openReport() {
        Intent i = new Intent(this, ChannelReportActivity.class);
        i.putExtra("id", dynamic.getDynamicId() + "");
        i.putExtra("type", 3);
        startActivity(i);
    }

    /**
     * With no thumbnails, imgUrl stays null and the share has no image. The share link carries the
     * post id, the channel id and the presenter's channel name. The last argument is true only for
     * type 2 posts.
     */
    private void share(int type) {
        String imgUrl = null;
        List<String> thumbnailPaths = dynamic.getThumbnailPaths();
        if (thumbnailPaths != null && !thumbnailPaths.isEmpty()) {
            imgUrl = "http://image.example" + thumbnailPaths.get(0);
        }

        String shareUrl = "http://h5m.example/dynamicdetail?dynamicId=" + dynamic.getDynamicId() + "&channelId=" + dynamic.getChannelId() + "&channelName=" + presenter.getChannelName();
        LogUtils.logDebug("动态分享:" + shareUrl);
        if (AppUtils.isEmptyString(shareUrl)) {
            SApplication.showToast(R.string.toast_share_empty);
        } else {
            shareHelper.share(type, imgUrl, dynamic.getContent(), getString(R.string.title_from_channel_dynamic), shareUrl, dynamic.getDynamicType() == 2);
        }
    }

    /**
     * Uses the post handed in by onResult -16, which may belong to someone other than this
     * screen's author. getUserInfo() must not be null here.
     */
    private void openMemberDetail(DynamicBean dynamic) {
        Intent i = new Intent(this, PersonDetailActivity.class);
        i.putExtra("channel_id", dynamic.getChannelId());
        i.putExtra("id", dynamic.getUserInfo().getUserId());
        startActivity(i);
    }

    /**
     * Returns false when the touch's Y lies strictly inside the vertical band of the praise strip,
     * or while the photo preview is visible. It returns true otherwise. For example, with the
     * strip at screen Y 600 and height 120, Y 650 gives false and Y 720 gives true.
     */
    @Override
    public boolean handleTouch(MotionEvent event) {
        int[] location = new int[2];
        praiseLayout.getLocationOnScreen(location);
        if (event.getY() > location[1] && event.getY() < location[1] + praiseLayout.getMeasuredHeight()) {
            // inside
            return false;
        } else if (imagePager != null && imagePager.getVisibility() == View.VISIBLE) {
            return false;
        }
        return true;
    }

    /**
     * Keys -3, -50, 131 and 138 are answered here. Key 131 gives the thumbnail view for the
     * pager's current position, or null if none was registered at that index. Every other key goes
     * to inputView.getInputText.
     */
    @Override
    public Object getParam(int key) {
        switch (key) {
            case -3:
                return dynamic;
            case -50:
                return false;
            case 131:
                return viewMap.get(mediaClickHelper.getCurrentPosition());
            case 138:
                return dynamic.getFiles();
        }
        return inputView.getInputText(key);
    }

    /**
     * Dispatches presenter and adapter events by code. Most codes that end a request also call
     * hideLoading, which closes the dialog opened in initData or by code 1.
     */
    @Override
    public void onResult(Object o, int what) {
        switch (what) {
            case -16:
                openMemberDetail((DynamicBean) o);
                break;
            case -6:
                presenter.praise();
                break;
            case 1:
                showLoading();
                break;
            case 2:
                // The broadcast carries the deleted post's id before this screen closes.
                sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_DYNAMIC_DELETE")
                        .putExtra("id", dynamic.getDynamicId()));
                hideLoading();
                finish();
                break;
            case 3:
                hideLoading();
                // Code 3 hides the footer and collapses it with a negative top padding equal to
                // its height. If the footer has not been laid out yet, getHeight is 0 and no space
                // is removed.
                footerView.setVisibility(View.GONE);
                footerView.setPadding(0, -footerView.getHeight(), 0, 0);
                loadMoreButton.setText(R.string.text_show_list_more);
                break;
            case 101:
                hideLoading();
                List list = (List) o;
                dynamicAdapter.addAll(list);
                // The footer is added at most once, and only when a page has at least 20 items. A
                // first page of 15 comments never shows it, while a page of exactly 20 adds it.
                // getReady() then decides whether it is shown or collapsed.
                if (list.size() >= 20 && dynamicList.getFooterViewsCount() == 0) {
                    dynamicList.addFooterView(footerView, null, true);
                }
                loadMoreButton.setText(R.string.text_show_list_more);
                loadMoreButton.setEnabled(true);
                if (presenter.getReady()) {
                    footerView.setVisibility(View.GONE);
                    footerView.setPadding(0, -footerView.getHeight(), 0, 0);
                } else {
                    footerView.setVisibility(View.VISIBLE);
                    footerView.setPadding(0, 0, 0, 0);
                }
                break;
            case 103:
                hideLoading();
                break;
            case 102:
                inputView.hideFooter();
                // The new comment is added to the adapter. The list then jumps to position 1, the
                // first row below the header at position 0.
                dynamicAdapter.addComment((DynamicBean) o);
                hideLoading();
                dynamicList.setSelection(1);
                inputView.clearInput();
                break;
            case 104:
                praiseAdapter.notifyDataSetChanged();
                hideLoading();
                break;
            case 105:
                // Code 105 replaces the praise users but keeps the post's stored total count.
                praiseAdapter.setUsers((List) o, dynamic.getPraiseNum());
                break;
            case 117:
                new LoginUpdateHelper(this).openLoginPage(this);
                break;
            case 132:
                positionText.setVisibility(View.VISIBLE);
                // The pager position is zero-based, so 1 is added. For example, o = 0 with 3
                // thumbnails formats vp_indicator with 1 and 3.
                positionText.setText(getString(R.string.vp_indicator, (Integer) o + 1, dynamic.getThumbnailPaths().size()));
                break;
            case 133:
                positionText.setVisibility(View.GONE);
                break;
            case 134:
                positionText.setText(getString(R.string.vp_indicator, (Integer) o + 1, dynamic.getThumbnailPaths().size()));
                break;
            case 160:
                share((Integer)o);
                break;
            case 162:
                openReport();
                break;
        }
    }

    /**
     * Returns null before initData has created the presenter.
     */
    @Override
    protected ChannelPresenter getController() {
        return presenter;
    }

    /**
     * Repeated taps are dropped first. Logged-out users can only go back; tapping any other view
     * opens the login page.
     */
    @Override
    public void onClick(View v) {
        if (AppUtils.isRapidRepeat(400)) {
            return;
        }
        if (ChatInputPopup.isLoggedIn()) {
            switch (v.getId()) {
                case R.id.app_title_left_tv:
                    onBackPressed();
                    break;
                case R.id.iv_parise:
                    presenter.praise();// 点赞
                    break;
                case R.id.btn_delete:
                    showDeleteDialog();
                    break;
                case R.id.btn_comment:
                    toggleCommentMode();
                    break;
                case R.id.btn_report:
                    openReport();
                    break;
                case R.id.app_title_right_tv:
                    inputView.hideFooter();
                    SystemUtils.hideKeyboard(this, v);
                    // The input footer and keyboard are closed first, so the popup opens over the
                    // list and not over them.
                    new ChatInputPopup(this).showMoreMenu(inputView, this);
                    break;
            }
        } else {
            switch (v.getId()) {
                case R.id.app_title_left_tv:
                    onBackPressed();
                    break;
                default:
                    new LoginUpdateHelper(this).openLoginPage(this);
                    break;
            }
        }
    }

    private void showDeleteDialog() {
        // Only which == 1 starts the delete. The result comes back as onResult 2, which broadcasts
        // and closes the screen. Any other button value does nothing.
        AppUtils.showConfirmDialog(this, R.string.dialog_msg_delete_dynamic, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 1:
                        presenter.deleteDynamic();
                        break;
                }
            }
        });
    }

    /**
     * Returns null until initViews has set inputView. Otherwise it re-tags the edit text with this
     * post's id, the same tag initInputView sets, before handing it over.
     */
    @Override
    protected EditText getSaveInputView() {
        if (inputView == null) {
            return null;
        } else {
            inputView.getContentEditText().setTag(dynamic.getDynamicId());
            return inputView.getContentEditText();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back press that closes the input footer or the preview returns without calling super,
        // so it never reaches onBackPressed. A second press then leaves the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (inputView.hideFooter()) {// 处理表情键盘
                return false;
            }
            if (hidePhotoPreview()) {// 处理照片预览
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true only if the preview was visible and has been asked to hide. It looks up the
     * page by using the current item index as a view id.
     */
    private boolean hidePhotoPreview() {
        boolean dismiss = imagePager.getVisibility() == View.VISIBLE;
        if (dismiss) {
            PhotoView photoView = (PhotoView) imagePager.findViewById(imagePager.getCurrentItem());
            mediaClickHelper.hideImage(photoView);
        }
        return dismiss;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (shareHelper != null) {
            shareHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Adds the slide-out-to-bottom exit animation after the normal back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.push_bottom_out);
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }
}
