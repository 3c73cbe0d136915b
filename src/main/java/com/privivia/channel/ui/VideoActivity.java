/*
 * Plays one video named by the "url" extra. A path under external storage plays directly;
 * otherwise a file in AppConstants.VIDEO_DIR named after the URL's last segment is played if it
 * already exists, else a thumbnail is shown and a background thread downloads it, reporting
 * progress and completion through messageHandler. playButton's tag holds the path to play and
 * gates play, pause and resume, while a visible bgLayout blocks playback. The "is_delete",
 * "isPublic" and type extras choose the title bar and whether the right button returns RESULT_OK
 * or asks MediaPresenter to delete; a -1 result from the presenter deletes the local file and
 * closes.
 */
package com.privivia.channel.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.common.AppConstants;
import com.privivia.channel.bean.ConstBean;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.MediaPresenter;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.view.SProgressBar;

import java.io.File;

public class VideoActivity extends SwipeBackActivity implements
		OnCompletionListener, OnErrorListener, OnClickListener {
	private VideoView videoView;
	private MediaPresenter presenter;
	private ImageView thumbnail;
	private ImageView playButton;
	/**
	 * Playback position in milliseconds saved by pauseVideo; -1 means none, so a resume goes back
	 * through playVideo.
	 */
	private int savedPosition = -1;
	private SProgressBar loadingBar;
	private RelativeLayout bgLayout;

	private String localPath;
	private boolean paused;
	/**
	 * Only the first playVideo call waits 400 ms before starting.
	 */
	private boolean firstPlay = true;
	/**
	 * Set in loadVideo when the local file is missing; it decides whether the download thread is
	 * started.
	 */
	private boolean downloading;
	private RelativeLayout downloadLayout;
	/**
	 * Passed to downloadFile; its download-finished flag is set on completion, on a local hit and
	 * again in onDestroy.
	 */
	private ConstBean videoBean;
	/**
	 * Type 3 selects the preview title bar and makes the right button return RESULT_OK.
	 */
	private int type;

	/**
	 * what 1 carries an Integer progress in obj; what 2 marks the download finished and clears
	 * playButton's tag, which turns play, pause and resume into no-ops; what 3 hides the
	 * background and starts playback.
	 */
	Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				loadingBar.setProgress((Integer) msg.obj);
				break;
			case 2:
				loadingBar.setVisibility(View.GONE);
				videoBean.setDownloadFinish(true);
				playButton.setVisibility(View.GONE);
				playButton.setTag(null);
				break;
			case 3:
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						bgLayout.setVisibility(View.GONE);
						loadingBar.setVisibility(View.GONE);
						videoBean.setDownloadFinish(true);
						playButton.setVisibility(View.VISIBLE);
						playVideo();
					}
				});

				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_video);
		initViews();
		// loadVideo relies on views found in initViews and may already call playVideo before the
		// listeners are attached.
		loadVideo();
		setListeners();

	}

	private void initViews() {
		type = getIntent().getIntExtra("type", 0);
		// is_delete is checked before isPublic and type 3; when none applies, the title bar is
		// hidden.
		if (getIntent().getBooleanExtra("is_delete", false)) {
			setLeftButtonImage(R.drawable.back);
			setTitleWithBack(R.string.title_vcr, true);
			setRightButtonText(R.string.title_delete);
		} else if (getIntent().getBooleanExtra("isPublic", false)) {
			setLeftButtonImage(R.drawable.back);
			setTitleWithBack(R.string.title_vcr_friend, true);
		} else if (type == 3) {
			setLeftButtonImage(R.drawable.back);
			setTitleWithBack(R.string.title_video_preview, true);
			setRightButtonText(R.string.title_delete);
		} else {
			findViewById(R.id.rl_title).setVisibility(View.GONE);
		}

		playButton = (ImageView) findViewById(R.id.iv_play);
		loadingBar = (SProgressBar) findViewById(R.id.loading);
		videoView = (VideoView) findViewById(R.id.videoview);
		downloadLayout = (RelativeLayout) findViewById(R.id.rl_download);
		bgLayout = (RelativeLayout) findViewById(R.id.rl_bg);
	}

	private void setListeners() {
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
	}

	private void setupTitleBar() {
		View view = findViewById(R.id.login_app_title);
		findViewById(R.id.statusbar).setVisibility(View.GONE);
		view.setVisibility(View.VISIBLE);
		videoView.setBackgroundColor(Color.TRANSPARENT);

	}

	private void loadVideo() {
		videoBean = new ConstBean();
		presenter = new MediaPresenter(this);
		thumbnail = (ImageView) findViewById(R.id.image);
		String image = getIntent().getStringExtra("url");
		// 本地文件直接播放，否则使用缓存或下载
		if (image.startsWith(Environment.getExternalStorageDirectory()
				.toString())) {
			videoBean.setDownloadFinish(true);
			loadingBar.setVisibility(View.GONE);
			playButton.setTag(image);
			playVideo();
		} else {
			// The cache name is the last path segment, e.g. ".../v/abc.mp4" becomes VIDEO_DIR +
			// "abc.mp4"; "is_delete" replaces it with myvcr.mp4.
			localPath = AppConstants.VIDEO_DIR
					+ image.substring(image.lastIndexOf("/") + 1);
			if (getIntent().getBooleanExtra("is_delete", false)) {
				localPath = new File(AppConstants.VIDEO_DIR, "myvcr.mp4")
						.getAbsolutePath();
			}
			// The tag is set before the existence check, so play and pause have a path in both
			// branches.
			playButton.setTag(localPath);
			if (new File(localPath).exists()) {
				videoBean.setDownloadFinish(true);
				playVideo();
			} else {
				String url = getIntent().getStringExtra("url");
				// URLs with AppConstants.URL_PREFIX get the 400 size suffix; any other value gets
				// a fixed host prepended.
				ImageLoader.loadImage(this, url.startsWith(AppConstants.URL_PREFIX) ? url
						+ ImageLoader.getSizeSuffix(400) : "http://images.example" + url,
						thumbnail);
				playButton.setVisibility(View.GONE);
				loadingBar.setVisibility(View.VISIBLE);
				downloading = true;
				// With bgLayout visible, playVideo returns early until messageHandler's case 3
				// hides it.
				bgLayout.setVisibility(View.VISIBLE);
			}
		}
		setupTitleBar();
		// The thread starts only after setupTitleBar, and it builds the download URL the same way
		// as the thumbnail but without the size suffix.
		if (downloading) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					String url = getIntent().getStringExtra("url");
					url = (url.startsWith(AppConstants.URL_PREFIX) ? url
							: "http://images.example" + url);
					AppUtils.downloadFile(messageHandler, url, new File(
							localPath), 1000000000,
							videoBean);

				}
			}).start();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// The toast names the file from the tag's last segment; returning false leaves the error
		// unhandled, so MediaPlayer also calls onCompletion.
		String tag = playButton.getTag().toString();
		SApplication.showToast((Object) getString(R.string.toast_play_error,
				tag.substring(tag.lastIndexOf("/") + 1)));
		bgLayout.setVisibility(View.VISIBLE);
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		playButton.setVisibility(View.VISIBLE);
		paused = false;
		// Rewinding to 0 and clearing savedPosition means a later resume plays through playVideo
		// from the start.
		videoView.seekTo(0);
		savedPosition = -1;
	}

	private void playVideo() {
		if (playButton.getTag() != null) {
			// Playback is refused while the background layout is shown, e.g. during a download or
			// after an error.
			if (bgLayout.getVisibility() == View.VISIBLE) {
				return;
			}
			playButton.setVisibility(View.GONE);
			downloadLayout.setVisibility(View.GONE);
			videoView.setVisibility(View.VISIBLE);
			Uri uri = Uri.parse(playButton.getTag().toString());
			videoView.setVideoURI(uri);

			// Starting on a separate thread keeps the first-play 400 ms wait off the UI thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					// 首次播放前稍作等待
					if (firstPlay) {
						firstPlay = false;
						try {
							Thread.sleep(400);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					videoView.start();
				}
			}).start();

		}
	}

	private void pauseVideo() {
		if (playButton.getTag() != null) {
			paused = true;
			savedPosition = videoView.getCurrentPosition();
			videoView.pause();
		}
	}

	private void resumeVideo() {

		if (playButton.getTag() != null) {
			paused = false;

			// E.g. paused at 12000 ms: the view seeks to 12000 and starts, and savedPosition is
			// reset to -1.
			if (savedPosition >= 0) {
				playButton.setVisibility(View.GONE);
				videoView.seekTo(savedPosition);
				savedPosition = -1;
				videoView.start();
			} else {
				playVideo();
			}

		}
	}

	private void showDeleteDialog() {
		AppUtils.showConfirmDialog(this, R.string.dialog_msg_delete,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						presenter.startDeleteVcr();
					}
				});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		// Pausing before super saves the position each time the activity leaves the foreground.
		pauseVideo();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (videoView.isPlaying()) {
			videoView.stopPlayback();
		}
		videoBean.setDownloadFinish(true);
		System.runFinalization();
		System.gc();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.app_title_left_tv:
		case R.id.rl_bg:
			finish();
			break;
		case R.id.app_title_right_tv:
			// For public or preview videos the right button just returns RESULT_OK; otherwise it
			// asks before deleting.
			if (getIntent().getBooleanExtra("isPublic", false)
					|| type == 3) {
				setResult(RESULT_OK, new Intent());
				finish();
				return;
			}
			showDeleteDialog();
			break;
		case R.id.v_control:
			if (paused) {
				resumeVideo();
			} else {
				pauseVideo();
			}
			break;

		default:
			break;

		}

	}

	@Override
	public Object getParam(int tag) {
		return null;
	}

	@Override
	public void onResult(Object result, int tag) {
		// Tag 1 shows loading, tag -1 deletes the cached file and closes, and tag 3 only dismisses
		// loading.
		switch (tag) {
		case 1:
			showLoading();
			break;
		case -1:
			if (localPath != null) {
				new File(localPath).delete();
			}
			dismissLoading();
			finish();
			break;
		case 3:
			dismissLoading();
			break;
		}
	}

	@Override
	protected ChannelPresenter getController() {
		return presenter;
	}

}
