/*
 * Records a video by press and hold on a button and broadcasts the file path inside this app's
 * package. A press starts recording only when it lands inside the button and at least 1000 ms
 * after the last release. A release discards recordings with a time count under 1000, resets a
 * finished preview, or stops and sends the path. The recorder's timeout sends through the same
 * stopHandler path. A permission-denial broadcast turns off touch handling, and shouldSendResult
 * blocks the broadcast after onSaveInstanceState until the next onResume.
 */
package com.privivia.channel.ui.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.base.BaseActivity;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.LogUtils;
import com.privivia.channel.view.MovieRecorderView;

public class ChannelVideoActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Time of the last UP or CANCEL; 0 means no release has happened yet.
	 */
	private long lastTouchTime;
	private boolean shouldSendResult = true;
	private boolean isRecording = false;
	private boolean permissionGranted = true;
	/**
	 * Set by the timeout so that the following UP skips handling after the path has already been
	 * sent.
	 */
	private boolean autoStopped = false;
	/**
	 * Allows the "too short" toast only once per run of rapid presses.
	 */
	private boolean showShortClickToast = true;

	private MovieRecorderView recorderView;
	private TextView videoButton;
	private View titleBar;
	private int buttonWidth, buttonHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_channelvideo);
		initViews();
		initTouchListener();
	}

	private void initViews() {
		titleBar = findViewById(R.id.rl_title);
		recorderView = (MovieRecorderView) findViewById(R.id.movieRecorderView);
		videoButton = (TextView) findViewById(R.id.btn_video);
		recorderView.setListener(this);
	}

	private void initTouchListener() {

		IntentFilter permissionFilter = new IntentFilter("com.privivia.channel.constant.ACTION_PERMISSION_DENIAL");
		registerReceiver(permissionReceiver, permissionFilter);
		findViewById(R.id.btn_video).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if (permissionGranted) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						buttonHeight = videoButton.getMeasuredHeight();
						buttonWidth = videoButton.getMeasuredWidth();

						if (lastTouchTime != 0) {
							// For example, a release at t followed by a press at t+600 ms shows
							// the toast and ignores the press; another rapid press right after
							// shows no toast.
							if (System.currentTimeMillis() - lastTouchTime < 1000) {
								if (showShortClickToast) {
									SApplication.showToast(R.string.toast_click_too_shot);
								}
								showShortClickToast = false;
								break;
							}
						}
						showShortClickToast = true;
						/**
						 * 当手指移动到view外面，会cancel
						 */
						float y = event.getY();
						float x = event.getX();
						// Coordinates are relative to the button and must fall strictly inside its
						// measured width and height.
						if (!isRecording && (x > 0 && x < buttonWidth && y > 0 && y < buttonHeight)) {
							isRecording = true;
							recorderView.startRecord(new MovieRecorderView.OnTimeoutListener (){
								@Override
								public void onTimeout() {
									autoStopped = true;
									stopHandler.sendEmptyMessage(1);
								}
							});
						}
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						lastTouchTime = System.currentTimeMillis();
						if (!isRecording || autoStopped) {
							break;
						}
						if (recorderView.getTimeCount() >= 1000) {
							/**
							 * 当启动按钮后，放开按钮就释放文件。判断是否为预览界面
							 */
							if (recorderView.isFinished()) {
								// A finished preview is dropped: the file is deleted and the
								// recorder goes back to live preview.
								isRecording = false;
								if (recorderView.getmRecordFile() != null)
									recorderView.getmRecordFile().delete();
								recorderView.resetRecord();
								recorderView.clearProgress();
								recorderView.setReleaseVisible(false);
								recorderView.resetPreview();
							} else {
								// Stopping and sending run through the handler, the same path the
								// timeout uses.
								stopHandler.sendEmptyMessage(1);
							}
						} else {
							isRecording = false;
							if (recorderView.getmRecordFile() != null)
								recorderView.getmRecordFile().delete();
							recorderView.resetRecord();
							recorderView.clearProgress();
							recorderView.setReleaseVisible(false);
							SApplication.showToast(R.string.toast_too_shot);
							recorderView.resetPreview();
						}
						break;
					case MotionEvent.ACTION_MOVE:
						// The release hint shows once the finger is at or above the button's top
						// edge (y <= 0).
						recorderView.setReleaseVisible(!(event.getY() > 0));
						break;
					}
				}
				return true;
			}
		});
	}

	/**
	 * Disables the record button before sending so a second send cannot start from the button.
	 */
	private Handler stopHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			findViewById(R.id.btn_video).setEnabled(false);
			sendVideoPath();
		}
	};

	@Override
	public void onResume() {
		titleBar.setVisibility(View.VISIBLE);
		super.onResume();
		shouldSendResult = true;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Once state is saved, a later send will not broadcast; the recording is stopped here.
		shouldSendResult = false;
		recorderView.stopRecord();
	}

	@Override
	public void onPause() {
		titleBar.setVisibility(View.GONE);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration made in initTouchListener during onCreate.
		unregisterReceiver(permissionReceiver);
	}

	BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if("com.privivia.channel.constant.ACTION_PERMISSION_DENIAL".equals(intent.getAction())){
				permissionGranted = false;
				recorderView.setVisibility(View.GONE);
				findViewById(R.id.v_movieRecorderView).setVisibility(View.VISIBLE);
				findViewById(R.id.v_movieRecorderView).setBackgroundColor(Color.BLACK);
			}
		}
	};

	/**
	 * 
	 * 返回给发送画面
	 */
	private void sendVideoPath() {
		Intent intent = new Intent("com.privivia.channel.constant.ACTION_VIDEO_PATH");
		// When false, nothing is broadcast but the activity still finishes.
		if (shouldSendResult) {
			recorderView.stopRecord();
			// Copies the caller's extras into the broadcast; setPackage keeps delivery within this
			// app.
			intent.putExtras(getIntent());
			LogUtils.logInfo("视频路径： " + recorderView.getmRecordFile().getAbsolutePath());
			intent.putExtra("path", recorderView.getmRecordFile().getAbsolutePath());
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		}
		finish();
	}

	private void openSelectVideo() {
		Intent intent = new Intent(this, ChannelSelectVideoActivity.class);
		intent.putExtras(getIntent());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, 1);
		overridePendingTransition(R.anim.push_bottom_in, 0);
	}

	@Override
	public Object getParam(int dataType) {
		return null;
	}

	@Override
	public void onResult(Object result, int dataType) {

	}

	@Override
	protected ChannelPresenter getController() {
		return null;
	}

	@Override
	public void onClick(View v) {
		// Clicks are ignored whenever AppUtils.isRapidRepeat(400) returns true.
		if (!AppUtils.isRapidRepeat(400)) {
			switch (v.getId()) {
			case R.id.app_title_left_tv:
				onBackPressed();
				break;
			case R.id.iv_more:
				openSelectVideo();
				break;
			case R.id.iv_pre_camera:
				recorderView.switchCamera();
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// For an "isPublic" launch, leaving needs confirmation; otherwise the activity finishes at
		// once.
		if (getIntent().getBooleanExtra("isPublic", false)) {
			AppUtils.showConfirmDialog(ChannelVideoActivity.this, R.string.dialog_msg_exit_public, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ChannelVideoActivity.this.finish();
				}
			});
		} else {
			finish();
		}
	}

	@Override
	public void finish() {
		// The recorder is released on every finish path, including the handler, back and result
		// paths.
		recorderView.release();
		super.finish();
		overridePendingTransition(0, R.anim.push_bottom_out);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result from the video picker, whatever its code, closes this screen as well.
		finish();
	}

}
