/*
 * Shows avatar images in a swipeable pager and lets the user delete the one on screen. Three image
 * lists arrive as intent extras, feed the pager adapter and are edited in place by deletions. The
 * same three lists go back as the activity result when the screen is left by the back key, the
 * top_view_back click, or deleting the last image. A confirm dialog guards each deletion, and a
 * non-cancelable loading dialog can be shown while one runs.
 */
package com.privivia.channel.ui.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.privivia.channel.base.BaseActivity;
import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.utils.dialog.ConfirmDialog;
import com.privivia.channel.utils.dialog.LoadingDialog;

import java.util.ArrayList;

public class MyInfoShowImageActivity extends BaseActivity implements
		View.OnClickListener {
	private ViewPager pager;
	/**
	 * Index of the shown image. It is read from the extra and later used by deleteCurrentImage as
	 * the index to remove.
	 */
	int position;// 当前页
	TextView pageIndicator;
	private LoadingDialog loadingDialog;
	/**
	 * Index i of urls, thumbUrls and userIconIds refers to the same image, so a deletion removes
	 * that index from all three.
	 */
	private ArrayList urls = new ArrayList();
	ArrayList thumbUrls = new ArrayList();
	ArrayList userIconIds = new ArrayList();// 头像ID
	private MyInfoShowImagePagerAdapter adapter;

	private Handler handler = new Handler();
	String defaultText = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2130968694);
		initLoadingDialog();
		initViews();
		setPageChangeListener();
	}

	private void initViews() {
		setTitleText(getString(2131427776));
		((TextView) findViewById(R.id.top_view_text)).setText(2131427750);
		readIntentExtras();
		pageIndicator = (TextView) findViewById(R.id.page_count);
		// The total comes from thumbUrls after readIntentExtras has dropped its last entry.
		pageIndicator.setText("(" + (position + 1) + "/"
				+ (thumbUrls == null ? 0 : thumbUrls.size()) + ")");
		pager = (ViewPager) findViewById(R.id.show_difference_image_pager);
		updatePagerAdapter();
	}

	/**
	 * Builds the adapter on first use and afterwards hands it the current list references. Either
	 * way the pager is then moved to position.
	 */
	private void updatePagerAdapter() {
		if (thumbUrls != null) {
			if (adapter == null) {
				adapter = new MyInfoShowImagePagerAdapter(urls, thumbUrls, this);
				pager.setAdapter(adapter);
			} else {
				adapter.updateData(urls, thumbUrls);
				adapter.notifyDataSetChanged();
			}
			// Keeps one page on each side of the current page alive, so neighbouring images are
			// already loaded when swiped to.
			pager.setOffscreenPageLimit(1);
			pager.setCurrentItem(position);
		}
	}

	private void setPageChangeListener() {
		pager.setOnPageChangeListener(new MyInfoShowImagePageListener(this));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finishWithResult();
			return true;
		}
		return false;
	}

	private void readIntentExtras() {
		Intent data = getIntent();
		if (data != null) {
			urls = data.getStringArrayListExtra("urls");
			userIconIds = data.getStringArrayListExtra("userIconIdList");
			thumbUrls = data.getStringArrayListExtra("thumbUrls");
			// The received thumbnail list loses its final element, so the pager count is one less
			// than the extra's size.
			if (thumbUrls != null && thumbUrls.size() > 0) {
				thumbUrls.remove(thumbUrls.size() - 1);
			}
		}
		// A missing or empty id or thumbnail list closes the screen. position is read only when
		// both have items; otherwise it stays 0.
		if (userIconIds == null || !(userIconIds.size() > 0)
				|| thumbUrls == null || !(thumbUrls.size() > 0)) {
			finish();
		} else {
			position = data.getIntExtra("pagerPosition", 0);
		}
	}

	@Override
	public Object getParam(int position) {
		return null;
	}

	@Override
	public void onResult(Object model, int position) {

	}

	@Override
	protected ChannelPresenter getController() {
		return null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_view_back:
			finishWithResult();
			break;
		case R.id.top_view_text:
			showDeleteConfirm();
			break;
		}
	}

	private void showDeleteConfirm() {
		ConfirmDialog confirmDialog = new ConfirmDialog(this);
		confirmDialog.setMessage("确定要删除这张头像吗?");
		confirmDialog.setFirstButtonText(2131427405);
		confirmDialog.setSecondButtonText(2131427498);
		confirmDialog
				.setFirstClickListener(new DeleteConfirmListener(this,confirmDialog));
		confirmDialog.setSecondClickListener(new DeleteCancelListener(this,confirmDialog));
		confirmDialog.show();
	}

	/**
	 * 执行删除图片 返回是否删除成功
	 */
	final boolean deleteCurrentImage() {
		boolean isDeleteSuccess = false;
		try {
			int current = position;
			Log.d("MyInfoShowImagePagerAdapter", "========" + current);
			// The size checks skip any list too short to hold the index, so the lists can drift
			// out of line if they differ in length.
			if (thumbUrls.size() > current) {
				thumbUrls.remove(current);
			}
			if (urls.size() > current) {
				urls.remove(current);
			}
			if (userIconIds.size() > current) {
				userIconIds.remove(current);
			}
			updatePagerAdapter();
			// Deleting the last item, for example index 2 of 3, gives current == size 2 and takes
			// the final branch, showing "(2/2)". Deleting the only image leaves size 0 and
			// finishes.
			if (current != thumbUrls.size()) {
				pageIndicator.setText("(" + (current + 1) + "/"
						+ thumbUrls.size() + ")");
				// Steps back one page, clamped at 0. For example, current 1 moves to page 0.
				pager.setCurrentItem(current - 1 > 0 ? current - 1 : 0);
			} else if (thumbUrls.size() == 0) {
				finishWithResult();
			} else {
				pageIndicator.setText("(" + current + "/" + thumbUrls.size()
						+ ")");
				pager.setCurrentItem(current - 1 > 0 ? current - 1 : 0);
			}
			isDeleteSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isDeleteSuccess;
	}

	private void finishWithResult() {
		Intent passIntent = new Intent();
		// The result keys "path", "url" and "id" carry the possibly shortened lists back to the
		// caller.
		passIntent.putStringArrayListExtra("path", thumbUrls);
		passIntent.putStringArrayListExtra("url", urls);
		passIntent.putStringArrayListExtra("id", userIconIds);
		setResult(Activity.RESULT_OK, passIntent);
		finish();
	}

	private void initLoadingDialog() {
		loadingDialog = new LoadingDialog(this);
		// It cannot be cancelled or dismissed by touch, so it stays up until hideLoading is
		// called.
		loadingDialog.setMessage(R.string.dialog_msg_delete_ing);
		loadingDialog.setCancelable(false);
		loadingDialog.setCanceledOnTouchOutside(false);
	}

	public final void showLoading() {
		// The isShowing guards make repeated show or hide calls harmless.
		if (loadingDialog != null && !loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	public final void hideLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}
}
