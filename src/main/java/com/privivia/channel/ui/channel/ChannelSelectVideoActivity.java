/*
 * Shows local media in a grid for picking a video, filled by LocalPhotoPresenter through onResult
 * flag 2. A picked path arrives in onResult(String) and goes out as a broadcast that copies every
 * extra of the launching Intent; the screen then closes. getText starts ChannelVideoActivity for a
 * result, and onActivityResult closes this screen whatever that result is.
 */
package com.privivia.channel.ui.channel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.privivia.channel.R;
import com.privivia.channel.adapter.MediaPickerAdapter;
import com.privivia.channel.base.BaseActivity;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.LocalPhotoPresenter;
import com.privivia.channel.utils.ImageLoader3;

import java.util.List;

public class ChannelSelectVideoActivity extends BaseActivity  implements View.OnClickListener {
	private GridView mGridView;
	private MediaPickerAdapter mAdapter;
    private LocalPhotoPresenter localPhotoPresenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.view_channel_selectvideo);
		initViews();
		initAdapter();
	}
	private void initViews(){
		mGridView = (GridView)findViewById(R.id.gridview);
	}

	private void initAdapter() {
		mAdapter = new MediaPickerAdapter(this);
		mAdapter.setListener(this);
		// is_select, false when absent, turns on multi-selection in the adapter.
		mAdapter.setMultiSelect(getIntent().getBooleanExtra("is_select", false));
		mGridView.setAdapter(mAdapter);
		localPhotoPresenter = new LocalPhotoPresenter(this);
	}
	private void openVideoActivity() {
		Intent intent = new Intent(this,ChannelVideoActivity.class);
		intent.putExtras(getIntent());
		// The caller's extras are forwarded unchanged. FLAG_ACTIVITY_CLEAR_TOP clears any
		// activities above an existing ChannelVideoActivity in the task instead of stacking a
		// second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent,1);
		overridePendingTransition(R.anim.push_bottom_in, 0);
	}

	@Override
	public void onResult(String data) {
		Intent intent = new Intent("com.privivia.channel.constant.ACTION_VIDEO_PATH");
		intent.putExtras(getIntent());
		intent.putExtra("path", data);
		// setPackage limits delivery of the broadcast to receivers inside this app.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
		finish();
	}
	@Override
	public String getText() {
		// Starting the video screen is a side effect of getText; the return value is left to the
		// base class.
		openVideoActivity();
		return super.getText();
	}

	@Override
	public Object getParam(int flag) {
		return null;
	}

	@Override
	public void onResult(Object data, int flag) {
		switch (flag) {
			case 2:
				mAdapter.replaceItems((List) data);
				break;
		}
	}

	@Override
	protected ChannelPresenter getController() {
		return localPhotoPresenter;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
		}

	}
	@Override
	public void finish() {		
		super.finish();
		// Every close, including the back icon and the return from the video screen, slides out
		// toward the bottom.
		overridePendingTransition(0, R.anim.push_bottom_out);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ImageLoader3.getInstance().release();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		finish();
	}
}
