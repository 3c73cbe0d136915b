/*
 * Shows one circle post taken from the application's current dynamic: a list header with author,
 * time, text, praise avatars and a thumbnail grid, followed by a paged comment list and a
 * draft-saving input bar. onCreate builds the views and restores the saved draft, then creates a
 * DynamicPraisePresenter that loads the detail and the comments. The getParam and onResult
 * overrides serve values and handle results keyed by numeric ids. Tapping a thumbnail opens a
 * pager preview for image posts or VideoActivity for video posts. The back key first closes the
 * input footer or the preview, and clicks from a user who is not logged in, other than back, open
 * the login page.
 */
package com.privivia.channel.ui.channel;

import android.content.Context;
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
import com.privivia.channel.adapter.CommentListAdapter;
import com.privivia.channel.adapter.DynamicAdapter2;
import com.privivia.channel.adapter.ImagePagerAdapter;
import com.privivia.channel.adapter.PraiseGalleryAdapter;
import com.privivia.channel.bean.DynamicBean;
import com.privivia.channel.common.AppConstants;
import com.privivia.channel.ui.VideoActivity;
import com.privivia.channel.ui.me.PersonDetailActivity;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.ImageLoader2;
import com.privivia.channel.utils.SystemUtils;
import com.privivia.channel.view.ChatInputPopup;
import com.privivia.channel.view.ChatSimpleInputView;
import com.privivia.channel.view.HackyViewPager;
import com.privivia.channel.view.HorizontalListView;
import com.umeng.soexample.activity.ShareThree;

import java.util.HashMap;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class CircleDetailInfoActivity extends SwipeBackActivity implements View.OnClickListener {
	/**
	 * Null until initData runs, so getController and anything that reaches the presenter return or
	 * see null before then.
	 */
	private DynamicPraisePresenter presenter;
	private ChatSimpleInputView inputView;
	private View footerView;
	private Button moreButton;
	private ListView listView;
	private DynamicAdapter2 dynamicAdapter;
	/** 点赞按钮所在布局 */
	private View praiseLayout;
	/** 点赞头像 ListView */
	private HorizontalListView praiseGallery;
	private PraiseGalleryAdapter praiseAdapter;
	/**
	 * Read once in onCreate from the application and never reassigned. Almost every method
	 * dereferences it, which is why onCreate finishes before building anything when it is null.
	 */
	private DynamicBean dynamicBean;
	private ImageView headImage;
	private TextView nameText;
	private TextView contentText;
	// 时间
	private TextView timeText;
	private ShareThree shareHelper;
	private LinearLayout imageContainer;
	// 图片展示
	private HackyViewPager imagePager;
	private TextView indicatorText;
	// adapter
	private ImagePagerAdapter imageAdapter;

	/**
	 * False while the list shows dynamicAdapter; toggleComments flips it after each adapter swap.
	 */
	private boolean isCommentMode;

	private ViewGroup container;

	/**
	 * Maps a thumbnail's index in the post to the ImageView bound in that grid slot. It is filled
	 * by bindThumbnail for each index from 0 to at most 8.
	 */
	private HashMap<Integer, View> imageViews = new HashMap<Integer, View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dynamic_state_detail_info);
		// When this is null, the toast and finish run and no views are bound, so inputView and
		// presenter stay null. getSaveInputView guards against the null inputView.
		dynamicBean = SApplication.getInstance().getCurrentDynamic();
        if (dynamicBean == null) {
            SApplication.showToast(R.string.toast_data_exception);
            finish();
        } else {
            // initViews must come first because initInput reads dynamicBean and initData attaches
            // its adapter to the listView found here.
            initViews();
            initData();
            setListeners();
        }
	}

	@Override
	protected ChannelPresenter getController() {
		// Null until initData has created the presenter.
		return presenter;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The calls short-circuit, so the preview is only checked when hideFooter returns false.
		// Returning without calling super keeps this back press from reaching the default handling
		// that would close the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && (inputView.hideFooter() || hideImagePreview())) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	private boolean hideImagePreview() {
		// The preview counts as open only while the pager is VISIBLE. The visible PhotoView is
		// looked up with the pager's current item as the view id and handed to the adapter to
		// close it.
		boolean result = imagePager.getVisibility() == View.VISIBLE;
		if (result) {
			PhotoView photoView = (PhotoView) imagePager.findViewById(imagePager.getCurrentItem());
			imageAdapter.hideImage(photoView);
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (shareHelper != null) {
			// Only the share helper sees activity results; it is created in initData, hence the
			// null check.
			shareHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void setListeners() {
		// Cancelling the loading dialog leaves the screen instead of leaving an empty detail page
		// behind.
		setOnLoadingCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		moreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button stays disabled with the loading text until onResult id 101 restores
				// the "show more" text and enables it again.
				moreButton.setEnabled(false);
				moreButton.setText(R.string.tv_loading);
				presenter.loadComments();

			}
		});

		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Only ACTION_DOWN hides the input footer. Returning false lets the ListView still
				// scroll and click normally.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					inputView.setFlfooterVisible(false);
					break;
				}
				return false;
			}

		});
	}

	@Override
	public void onBackPressed() {
		// The exit animation is set after super, so leaving slides the page out to the bottom.
		super.onBackPressed();
		overridePendingTransition(0, R.anim.push_bottom_out);
	}

	@Override
	protected EditText getSaveInputView() {
		if (inputView == null) {
			return null;
		}
		// The edit text is tagged with the post id each time, so the saved draft is stored under
		// this post. initInput reads it back with the same id through getInputText.
		inputView.getContentEditText().setTag(dynamicBean.getDynamicId());
		return inputView.getContentEditText();
	}

	private void initViews() {
		initTitle(R.string.title_circle_details, true);
		setRightViewBackground(R.drawable.btn_more_selector);
		indicatorText = (TextView) findViewById(R.id.tv_position);
		container = (ViewGroup) findViewById(R.id.ll_container);
		imagePager = (HackyViewPager) findViewById(R.id.expanded_image);
		inputView = (ChatSimpleInputView) findViewById(R.id.ll_dynamic_state_input);
		// Passing the "isTourist" extra as true hides the input bar; it is shown when the extra is
		// missing.
		inputView.setVisibility(getIntent().getBooleanExtra("isTourist", false) ? View.GONE : View.VISIBLE);
		initInput();
		// The footer is inflated here but only attached in onResult id 101, once a page of at
		// least 20 comments arrives.
		footerView = getLayoutInflater().inflate(R.layout.list_foot, null);
		moreButton = (Button) footerView.findViewById(R.id.btn_more);
		imageAdapter = new ImagePagerAdapter(this);
		imageAdapter.setListener(this);
		// The header is bound before addHeaderView, so it occupies list position 0 and adapter
		// rows start at position 1.
		View bocyView = getLayoutInflater().inflate(R.layout.dynamic_state_detail_info_head, null);
		bindHeader(bocyView);
		listView = (ListView) findViewById(R.id.list_dynamic);
		listView.addHeaderView(bocyView);
	}

	private void bindHeader(View view) {
		praiseLayout = view.findViewById(R.id.ll_parise);
		headImage = (ImageView) view.findViewById(R.id.iv_head);
		timeText = (TextView) view.findViewById(R.id.tvTime);
		// 名称
		nameText = (TextView) view.findViewById(R.id.tvName);
		// 文本内容
		contentText = (TextView) view.findViewById(R.id.tv_content);
		praiseGallery = (HorizontalListView) view.findViewById(R.id.parise_gallery);
		imageContainer = (LinearLayout) view.findViewById(R.id.ll_image);
		DynamicBean item = dynamicBean;
		DynamicBean.UserInfo userInfo = item.getUserInfo();
		// With no user info or an empty icon path, null is passed and the default head drawable is
		// shown. Otherwise the icon path is appended to the image host prefix.
		ImageLoader2.getInstance().display(
				headImage,
				userInfo == null || AppUtils.isEmptyString(userInfo.getUserIcon()) ? null : "http://image.example"
						+ userInfo.getUserIcon(), R.drawable.icon_default_head, AppConstants.headDir);
		timeText.setText(AppUtils.formatRelativeTime(item.getCreateTime()));
		// Posts with source flag 3 show the activity name in place of the body text. In both cases
		// the text view is hidden when the result trims to empty.
		if (item.getSourceFlag() == 3) {
			contentText.setText(item.getActName());
		} else {
			contentText.setText(item.getContent());
		}
		contentText.setVisibility(AppUtils.isEmptyString(contentText.getText().toString().trim()) ? View.GONE : View.VISIBLE);
		nameText.setText(userInfo == null ? null : userInfo.getNickName());
		// The first bind creates the adapter and registers this activity as its listener. Later
		// binds reuse whatever adapter the gallery already holds.
		if (praiseAdapter == null) {
			praiseAdapter = new PraiseGalleryAdapter(this);
			praiseAdapter.setListener(this);
			praiseGallery.setAdapter(praiseAdapter);
		} else {
			praiseAdapter = (PraiseGalleryAdapter) praiseGallery.getAdapter();
		}
		praiseAdapter.setDynamic(item);
		praiseAdapter.setUsers(item.getPraiseList(), item.getPraiseNum());
		// The grid is cleared and hidden first, so a post with no thumbnails leaves no stale
		// images behind.
		imageContainer.removeAllViews();
		imageContainer.setVisibility(View.GONE);
		List<String> thumbnailPaths = item.getThumbnailPaths();
		if (thumbnailPaths == null || thumbnailPaths.isEmpty()) {
			return;
		}
		imageContainer.setVisibility(View.VISIBLE);
		int size = thumbnailPaths.size();
		// One layout is chosen per count from 1 to 8. Nine or more paths all use the nine-slot
		// layout, and only the first nine are bound. The parameter view is reassigned to the
		// inflated grid, so the slot lookups below search the grid.
		switch (size) {
		case 1:
			View imageView1 = View.inflate(this, R.layout.image_item1, null);
			// The video overlay is shown only for dynamic type 2 on a single thumbnail.
			// setImageHeights reads this visibility, so it must be set before that call.
			imageView1.findViewById(R.id.ll_video).setVisibility(
					item.getDynamicType() == 2 ? View.VISIBLE : View.GONE);
			imageContainer.addView(imageView1);
			view = imageView1;
			break;
		case 2:
			View imageView2 = View.inflate(this, R.layout.image_item2, null);
			imageContainer.addView(imageView2);
			view = imageView2;
			break;
		case 3:
			View imageView3 = View.inflate(this, R.layout.image_item3, null);
			imageContainer.addView(imageView3);
			view = imageView3;
			break;
		case 4:
			View imageView4 = View.inflate(this, R.layout.image_item4, null);
			imageContainer.addView(imageView4);
			view = imageView4;
			break;
		case 5:
			View imageView5 = View.inflate(this, R.layout.image_item5, null);
			imageContainer.addView(imageView5);
			view = imageView5;
			break;
		case 6:
			View imageView6 = View.inflate(this, R.layout.image_item6, null);
			imageContainer.addView(imageView6);
			view = imageView6;
			break;
		case 7:
			View imageView7 = View.inflate(this, R.layout.image_item7, null);
			imageContainer.addView(imageView7);
			view = imageView7;
			break;
		case 8:
			View imageView8 = View.inflate(this, R.layout.image_item8, null);
			imageContainer.addView(imageView8);
			view = imageView8;
			break;
		case 0:
			return;
		default:
			View imageView9 = View.inflate(this, R.layout.image_item9, null);
			imageContainer.addView(imageView9);
			view = imageView9;
			break;
		}
		// Layouts with fewer slots return null for the missing ids. bindThumbnail ignores null
		// views, and the size checks below only bind slots that have a path.
		ImageView ivone = (ImageView) view.findViewById(R.id.iv1);
		ImageView iv2 = (ImageView) view.findViewById(R.id.iv2);
		ImageView iv3 = (ImageView) view.findViewById(R.id.iv3);
		ImageView iv4 = (ImageView) view.findViewById(R.id.iv4);
		ImageView iv5 = (ImageView) view.findViewById(R.id.iv5);
		ImageView iv6 = (ImageView) view.findViewById(R.id.iv6);
		ImageView iv7 = (ImageView) view.findViewById(R.id.iv7);
		ImageView iv8 = (ImageView) view.findViewById(R.id.iv8);
		ImageView iv9 = (ImageView) view.findViewById(R.id.iv9);
		// Heights are set before the images load, so every slot is sized from the screen width
		// rather than from the bitmap.
		setImageHeights(view, size);
		if (size > 0) {
			bindThumbnail(ivone, thumbnailPaths.get(0), 0);
		}
		if (size > 1) {
			bindThumbnail(iv2, thumbnailPaths.get(1), 1);
		}
		if (size > 2) {
			bindThumbnail(iv3, thumbnailPaths.get(2), 2);
		}
		if (size > 3) {
			bindThumbnail(iv4, thumbnailPaths.get(3), 3);
		}
		if (size > 4) {
			bindThumbnail(iv5, thumbnailPaths.get(4), 4);
		}
		if (size > 5) {
			bindThumbnail(iv6, thumbnailPaths.get(5), 5);
		}
		if (size > 6) {
			bindThumbnail(iv7, thumbnailPaths.get(6), 6);
		}
		if (size > 7) {
			bindThumbnail(iv8, thumbnailPaths.get(7), 7);
		}
		if (size > 8) {
			bindThumbnail(iv9, thumbnailPaths.get(8), 8);
		}
	}

	private void bindThumbnail(ImageView iv1, String imagePath, final int position) {
		// A slot missing from the chosen layout is skipped entirely, so that position gets no map
		// entry and no click handler.
		if (iv1 == null) {
			return;
        }
        // Slot views are keyed by position so that getParam(131) can hand the current preview's
        // origin view back to the pager for its closing animation.
        imageViews.put(position, iv1);
        // Paths under LOCAL_PATH are files still on the device. They are split at the last '/'
        // into a file name and a directory, which is the form ImageLoader2 expects. Every other path
        // is appended to the image host.
        if (imagePath.contains(AppConstants.storageRoot)) {
            // For example, "/root/a/b.jpg" gives split 7, so the name is "b.jpg" and the directory
            // is "/root/a/". The -1 passes no placeholder resource.
            int split = imagePath.lastIndexOf("/");
            ImageLoader2.getInstance().display(iv1, imagePath.substring(split + 1), -1, imagePath.substring(0, split + 1));
        } else {
            // An empty remote path passes null instead of the bare host prefix.
            ImageLoader2.getInstance().display(iv1, AppUtils.isEmptyString(imagePath) ? null : "http://image.example" + imagePath,
                    -1, AppConstants.IMAGE_CACHE_DIR);
        }
		iv1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // A second tap within 400 ms is dropped, so one tap cannot open the preview or
                // start the video twice.
                if (AppUtils.isRapidRepeat(400L)) {
                    return;
                }
                SystemUtils.hideKeyboard((Context) CircleDetailInfoActivity.this, v);
                inputView.hideFooter();
                // Only type 1 opens the in-page preview at the tapped index. Type 2 starts the
                // video with the tapped view's window position. Any other type does nothing beyond
                // hiding the keyboard and footer.
                switch (dynamicBean.getDynamicType()) {
                    case 1:// image
                        imageAdapter.showImage(v, position);
                        break;
                    case 2:// video
                        int[] location = new int[2];
                        v.getLocationInWindow(location);
                        startVideo(dynamicBean, location);
                        break;
                    default:
                        break;
                }
            }
		});
	}

	/**
	 * Heights are derived from SApplication.screenWidth with integer division. With a width of
	 * 1080: three columns give (1080 - 12) / 3 = 356, two columns give (1080 - 6) / 2 = 537, and
	 * screenWidth / 1.618 gives 667.
	 */
	private void setImageHeights(View view, int size) {
		ImageView ib1 = (ImageView) view.findViewById(R.id.iv1);
		ImageView ib2 = (ImageView) view.findViewById(R.id.iv2);
		ImageView ib3 = (ImageView) view.findViewById(R.id.iv3);
		ImageView ib4 = (ImageView) view.findViewById(R.id.iv4);
		ImageView ib5 = (ImageView) view.findViewById(R.id.iv5);
		ImageView ib6 = (ImageView) view.findViewById(R.id.iv6);
		ImageView ib7 = (ImageView) view.findViewById(R.id.iv7);
		ImageView ib8 = (ImageView) view.findViewById(R.id.iv8);
		ImageView ib9 = (ImageView) view.findViewById(R.id.iv9);
		View ib6View = view.findViewById(R.id.ll_i6);
		switch (size) {
		// A single video thumbnail gets 1080 / 1.618 ≈ 667 at width 1080. A single still image is
		// square at the full width.
		case 1:
			ImageView iv1 = (ImageView) view.findViewById(R.id.iv1);
			ViewGroup.LayoutParams params = iv1.getLayoutParams();
			if (view.findViewById(R.id.ll_video).getVisibility() == View.VISIBLE) {
				params.height = (int) (SApplication.screenWidth / 1.618);
			} else {
				params.height = SApplication.screenWidth;
			}
			break;
		case 2:
			// (1080 - 6) / 2 * 3 / 2 evaluates left to right: 537 * 3 = 1611, then 1611 / 2 = 805.
			ib1.getLayoutParams().height = (SApplication.screenWidth - 6) / 2 * 3 / 2;
			ib2.getLayoutParams().height = (SApplication.screenWidth - 6) / 2 * 3 / 2;
			break;
		case 3:
			ib1.getLayoutParams().height = (int) (SApplication.screenWidth / 1.618);
			ib2.getLayoutParams().height = (SApplication.screenWidth - 6) / 2;
			ib3.getLayoutParams().height = (SApplication.screenWidth - 6) / 2;
			break;
		case 4:
			ib1.getLayoutParams().height = (SApplication.screenWidth - 6) / 2;
			ib2.getLayoutParams().height = (SApplication.screenWidth - 6) / 2;
			ib3.getLayoutParams().height = (SApplication.screenWidth - 6) / 2;
			ib4.getLayoutParams().height = (SApplication.screenWidth - 6) / 2;
			break;
		case 5:
			ib1.getLayoutParams().height = (SApplication.screenWidth - 6) / 2;
			ib2.getLayoutParams().height = (SApplication.screenWidth - 6) / 2;
			ib3.getLayoutParams().height = (SApplication.screenWidth - 6 * 2) / 3;
			ib4.getLayoutParams().height = (SApplication.screenWidth - 6 * 2) / 3;
			ib5.getLayoutParams().height = (SApplication.screenWidth - 6 * 2) / 3;
			break;
		case 6:
			// With six images, the first slot and the ll_i6 row both get (1080 - 6) * 2 / 3 = 716,
			// and slots four to six get the 356 three-column height. Slots two and three keep
			// their layout heights.
			ib1.getLayoutParams().height = (SApplication.screenWidth - 6) * 2 / 3;
			ib6View.getLayoutParams().height = (SApplication.screenWidth - 6) * 2 / 3;
			ib4.getLayoutParams().height = (SApplication.screenWidth - 6 * 2) / 3;
			ib5.getLayoutParams().height = (SApplication.screenWidth - 6 * 2) / 3;
			ib6.getLayoutParams().height = (SApplication.screenWidth - 6 * 2) / 3;
			break;
		case 7:
			ib1.getLayoutParams().height = SApplication.screenWidth / 2;
			ib2.getLayoutParams().height = (SApplication.screenWidth - 6 * 2) / 3;
			ib3.getLayoutParams().height = (SApplication.screenWidth - 6 * 2) / 3;
			ib4.getLayoutParams().height = (SApplication.screenWidth - 6 * 2) / 3;
			ib5.getLayoutParams().height = (SApplication.screenWidth - 6 * 2) / 3;
			ib6.getLayoutParams().height = (SApplication.screenWidth - 6 * 2) / 3;
			ib7.getLayoutParams().height = (SApplication.screenWidth - 6 * 2) / 3;
			break;
		case 8:
			ib1.getLayoutParams().height = (SApplication.screenWidth - 6) / 2;
			ib2.getLayoutParams().height = (SApplication.screenWidth - 6) / 2;
			ib3.getLayoutParams().height = (SApplication.screenWidth - 6 * 2) / 3;
			ib4.getLayoutParams().height = (SApplication.screenWidth - 6 * 2) / 3;
			ib5.getLayoutParams().height = (SApplication.screenWidth - 6 * 2) / 3;
			ib6.getLayoutParams().height = (SApplication.screenWidth - 6 * 2) / 3;
			ib7.getLayoutParams().height = (SApplication.screenWidth - 6 * 2) / 3;
			ib8.getLayoutParams().height = (SApplication.screenWidth - 6 * 2) / 3;
			break;
		// Only an exact count of 9 is sized here. Counts above nine use the same nine-slot layout
		// but fall through every case, keeping the layout's own heights.
		case 9:
			ib1.getLayoutParams().height = (SApplication.screenWidth - 6 * 2) / 3;
			ib2.getLayoutParams().height = (SApplication.screenWidth - 6 * 2) / 3;
			ib3.getLayoutParams().height = (SApplication.screenWidth - 6 * 2) / 3;
			ib4.getLayoutParams().height = (SApplication.screenWidth - 6 * 2) / 3;
			ib5.getLayoutParams().height = (SApplication.screenWidth - 6 * 2) / 3;
			ib6.getLayoutParams().height = (SApplication.screenWidth - 6 * 2) / 3;
			ib7.getLayoutParams().height = (SApplication.screenWidth - 6 * 2) / 3;
			ib8.getLayoutParams().height = (SApplication.screenWidth - 6 * 2) / 3;
			ib9.getLayoutParams().height = (SApplication.screenWidth - 6 * 2) / 3;
			break;
		}
	}

	/**
	 * The length is capped at 500 both in the EditText filter and in the input view's own limit.
	 * Replace mode is switched on only while the saved draft is restored, so the restore is not
	 * treated as user typing. The code assumes getInputText returns a non-null string, because
	 * its length is used for the cursor position.
	 */
	private void initInput() {
		inputView.getContentEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(500) });
		inputView.setMaxLength(500);
		inputView.setReplace(true);
		inputView.getContentEditText().setTag(dynamicBean.getDynamicId());
		String content = SApplication.getInstance().getInputText(dynamicBean.getDynamicId());
		inputView.getContentEditText().setText(content);
		inputView.getContentEditText().setSelection(content.length());
		inputView.setReplace(false);

	}

	/**
	 * The comment adapter is attached before the presenter starts loading, so onResult id 101
	 * always has an adapter to add rows to.
	 */
	private void initData() {
		shareHelper = new ShareThree(this);
		dynamicAdapter = new DynamicAdapter2(this);
		listView.setAdapter(dynamicAdapter);
		showLoadingFlag(false);
		presenter = new DynamicPraisePresenter(this);
		// Both requests start together; their results come back through onResult.
		presenter.loadDetail();
		presenter.loadComments();
		inputView.setUpdateUI(presenter);
	}

	private void startVideo(DynamicBean item, int[] location) {
		Intent video = new Intent(this, VideoActivity.class);
		// Uses the first thumbnail and the first file, so a video post is expected to have at
		// least one of each.
		video.putExtra("thumbnailpaths", item.getThumbnailPaths().get(0));
		video.putExtra("location", location);
		video.putExtra("url", item.getFiles().get(0));
		startActivity(video);
	}

	@Override
	public boolean handleTouch(MotionEvent event) {
		int[] location = new int[2];
		praiseLayout.getLocationOnScreen(location);
		// Touches whose Y lies strictly inside the praise layout's vertical band on screen return
		// false. Any other touch returns true only while the image preview is absent or hidden.
		return event.getY() > location[1] && event.getY() < location[1] + praiseLayout.getMeasuredHeight() ? false
				: imagePager == null || imagePager.getVisibility() != View.VISIBLE;
	}

	@Override
	public Object getParam(int id) {
		// The fixed ids return the post, the constant true, the origin view of the current preview
		// position, or the post's file list. Every other id is passed to the input view's
		// getInputText.
		switch (id) {
		case -3:
			return dynamicBean;
		case -50:
			return true;
		case 131:
			return imageViews.get(imageAdapter.getCurrentPosition());
		case 138:
			return dynamicBean.getFiles();
		default:
			return inputView.getInputText(id);
		}
	}

	@Override
	public void onResult(Object event, int id) {
		switch (id) {
		case 1:
			showLoading();
			break;
		case 162:
			openReport();
			break;
		case 117:
			new LoginUpdateHelper(this).openLoginPage(this);
			break;
		case 160:
			// The event is the chosen share platform as an Integer.
			shareDynamic(((Integer) event).intValue());
			break;
		case 2:
			// The deletion is broadcast with the post id before the loading dialog is dismissed
			// and the screen closes.
			sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_DYNAMIC_DELETE").putExtra("id", dynamicBean.getDynamicId()));
			dismissLoading();
			finish();
			break;
		case -16:
			openMemberInfo((DynamicBean) event);
			break;
		case -6:
			presenter.praise();
			break;
		case 101:
			dismissLoading();
			List comments = (List) event;
			dynamicAdapter.addComments(comments);
			// The footer-count check keeps a second full page from adding the footer twice. For
			// example, a first page of 20 comments attaches it, while a page of 12 does not.
			if (comments.size() >= 20 && listView.getFooterViewsCount() == 0) {
				listView.addFooterView(footerView, null, true);
			}
			moreButton.setText(R.string.text_show_list_more);
			moreButton.setEnabled(true);
			// When getReady is true the footer is hidden, and a negative top padding equal to its
			// height collapses the space it took.
			if (presenter.getReady()) {
				footerView.setVisibility(View.GONE);
				footerView.setPadding(0, -footerView.getHeight(), 0, 0);
			} else {
				footerView.setVisibility(View.VISIBLE);
				footerView.setPadding(0, 0, 0, 0);
			}
			break;
		case 105:
			List praises = (List) event;
			// The new avatar list is shown alongside the praise count held on the post bean.
			praiseAdapter.setUsers(praises, dynamicBean.getPraiseNum());
			break;
		case 104:
            praiseAdapter.notifyDataSetChanged();
            dismissLoading();
            break;
		case 103:
            dismissLoading();
            break;
        case 3:
            dismissLoading();
            // Collapses the footer the same way as in id 101 and resets its text. The button is
            // not re-enabled here.
            footerView.setVisibility(View.GONE);
            footerView.setPadding(0, -footerView.getHeight(), 0, 0);
            moreButton.setText(R.string.text_show_list_more);
            break;
        case 102:
            inputView.hideFooter();
            dynamicAdapter.addComment((DynamicBean) event);
            dismissLoading();
            // Position 1 is the first row after the header, so the list jumps to the top of the
            // comments once a comment is posted.
            listView.setSelection(1);
            inputView.clearInput();
            break;
        case 134:
            // The event is a zero-based page index. For example, 0 with 4 thumbnails passes 1 and
            // 4 to the vp_indicator format.
            indicatorText.setText(getString(R.string.vp_indicator, ((Integer) event) + 1, dynamicBean
                    .getThumbnailPaths().size()));
            break;
        case 132:
            indicatorText.setVisibility(View.VISIBLE);
            indicatorText.setText(getString(R.string.vp_indicator, ((Integer) event) + 1, dynamicBean
                    .getThumbnailPaths().size()));
            break;
        case 133:
            indicatorText.setVisibility(View.GONE);
            break;
        default:
            break;
        }
	}

	/**
	 * Swaps the whole list adapter. In comment mode the input bar is hidden and a fresh
	 * CommentListAdapter is used. Switching back restores the original adapter along with its loaded
	 * comments.
	 */
	private void toggleComments() {
		if (isCommentMode) {
			inputView.setVisibility(View.VISIBLE);
			listView.setAdapter(dynamicAdapter);
		} else {
			inputView.setVisibility(View.GONE);
			// Each switch into comment mode builds a new CommentListAdapter. Switching back
			// reattaches dynamicAdapter with the comments it already holds.
			listView.setAdapter(new CommentListAdapter(this));
		}
		isCommentMode = !isCommentMode;
	}

	private void openReport() {
		Intent report = new Intent(this, ChannelReportActivity.class);
		// The id is sent as a string, together with a report type of 3.
		report.putExtra("id", dynamicBean.getDynamicId() + "");
		report.putExtra("type", 3);
		startActivity(report);
	}

	private void shareDynamic(int platform) {
		String icon = null;
		List<String> pics = dynamicBean.getThumbnailPaths();
		// The share icon is the first thumbnail on the image host. Posts without thumbnails share
		// with a null icon.
		if (pics != null && !pics.isEmpty()) {
			icon = "http://image.example" + pics.get(0);
		}
		String url = "http://h5m.example/dynamicdetail?dynamicId=" + dynamicBean.getDynamicId() + "&channelId="
				+ dynamicBean.getChannelId() + "&channelName=" + presenter.getChannelName();
		if (AppUtils.isEmptyString(url)) {
			SApplication.showToast(R.string.toast_share_empty);
		} else {
			// Shares the post text, a fixed title and the detail link. The video flag is set only
			// for dynamic type 2.
			shareHelper.share(platform, icon, dynamicBean.getContent(), getString(R.string.title_from_channel_circle),
					url, dynamicBean.getDynamicType() == 2 ? true : false);
		}
	}
	
	private void openMemberInfo(DynamicBean item) {
        Intent intent = new Intent(this, PersonDetailActivity.class);
        intent.putExtra("channel_id", item.getChannelId());
        // Assumes the event's post carries user info; the user id and channel id select the
        // profile to open.
        intent.putExtra("id", item.getUserInfo().getUserId());
        startActivity(intent);
    }

	@Override
	public void onClick(View v) {
        if (AppUtils.isRapidRepeat(400L)) {
            return;
        }
        // Without a login, only the title's back button keeps working; every other click opens the
        // login page.
        if (!ChatInputPopup.isLoggedIn()) {
            if (v.getId() == R.id.app_title_left_tv) {
                onBackPressed();
            } else {
                new LoginUpdateHelper(this).openLoginPage(this);
            }
            return;
        }
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                onBackPressed();
                break;
            case R.id.app_title_right_tv:
                inputView.hideFooter();
                SystemUtils.hideKeyboard((Context) this, v);
                // The footer and keyboard are closed before the more menu opens, so the popup is
                // not covered. This activity is passed as the menu's callback.
                new ChatInputPopup(this).showMoreMenu(inputView, this);
                break;
            case R.id.iv_parise:
                presenter.praise();
                break;
            case R.id.btn_comment:
                toggleComments();
                break;
            case R.id.btn_report:
                openReport();
                break;
            case R.id.btn_delete:
                confirmDelete();
                break;
            default:
                break;
        }
    }

	private void confirmDelete() {
		AppUtils.showConfirmDialog(this, R.string.dialog_msg_delete_circle, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface d, int which) {
				// Only a which value of 1 asks the presenter to delete the post. Any other button
				// does nothing.
				switch (which) {
				case 1: // delete
					presenter.deleteDynamic();
					break;
				default:
					break;
				}
			}
		});
	}

	@Override
	protected boolean isSwipeBackEnabled() {
		// Swipe-back is always on for this screen.
		return true;
	}
}
