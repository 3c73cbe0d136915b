/*
 * Plays a channel's story videos in a ViewPager, with one prebuilt page per video whose player,
 * cover and progress bar sit in index-aligned lists. The info bar shows the channel's address and
 * name once, and fragments receives one MainVideoFragment per video. Selecting a page pauses the
 * prior player and re-shows the new page's cover. It then plays that page's cached file, or
 * downloads the file on a background thread whose messages reach handler through a per-request
 * wrapper that records the page in downloadIndex. A finished video advances the pager, and the
 * channel icon joins the room and the story channel before opening the channel detail screen.
 */
package com.privivia.channel.ui.smalltownstory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.privivia.channel.R;
import com.privivia.channel.common.AppConstants;
import com.privivia.channel.bean.XC_SmallTownStoryBean;
import com.privivia.channel.bean.XC_SmallTownStoryVideoListBean;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.openfire.ChatMessageSender;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.ToastUtils;
import com.privivia.channel.view.SProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频播放
 */
public class MainVideoActivity_New extends Activity implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, ViewPager.OnPageChangeListener {

	ViewPager viewPager;
	/**
	 * pageViews, videoViews, imageViews and progressBars are parallel: entry i of each belongs to
	 * entry i of videoList.
	 */
	List<ViewGroup> pageViews;
	ViewPagerAdapter2 pagerAdapter;
	/**
	 * Held per instance, so each activity keeps its own lists.
	 */
	List<VideoView> videoViews;
	List<ImageView> imageViews;

	/** 当前播放的视频下标 **/
	int currentIndex = 0;

	/**
	 * Set from currentIndex just before it changes, so pausePrevious knows which player to pause.
	 */
	int previousIndex = 0;

	List<SProgressBar> progressBars;

	private XC_SmallTownStoryBean channelBean;
	private List<XC_SmallTownStoryVideoListBean> videoList;
	private TextView addressView;
	private TextView timeView;
	private ImageView channelView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videomain);
		initViews();
		setupPager();
		bindChannelClick();
	}

	private void initViews() {
		// The intent must carry a XC_SmallTownStoryBean under extra_bean, or the next line throws
		// on a null channelBean.
		channelBean = (XC_SmallTownStoryBean) getIntent().getSerializableExtra("extra_bean");
		videoList = channelBean.getVideoList();
		viewPager = (ViewPager) findViewById(R.id.mViewPager);
		addressView = (TextView) findViewById(R.id.video_address);
		timeView = (TextView) findViewById(R.id.video_time);
		channelView = (ImageView) findViewById(R.id.video_channel);
	}

	private List<Fragment> fragments = new ArrayList<Fragment>();

	private void setupPager() {
		// Channel-wide address and name are set once here; onPageScrolled leaves them unchanged.
		addressView.setText(channelBean.getChannelAddress());
		timeView.setText(channelBean.getChannelName());
		for (XC_SmallTownStoryVideoListBean bean : videoList) {
			// Each fragment gets this activity as its context and the video's remote path.
			fragments.add(MainVideoFragment.newInstance(MainVideoActivity_New.this, bean.getVideoPath()));
		}
		
		pageViews = new ArrayList<ViewGroup>();
		videoViews = new ArrayList<VideoView>();
		imageViews = new ArrayList<ImageView>();
		progressBars = new ArrayList<SProgressBar>();
		for (int i = 0; i < channelBean.getVideoList().size(); i++) {
			ViewGroup view = (ViewGroup) View.inflate(MainVideoActivity_New.this, R.layout.page_layout, null);
			VideoView videoView = (VideoView) view.findViewById(R.id.mVideoView);	//视频
			ImageView imageView = (ImageView) view.findViewById(R.id.mView);		//视频截图
			SProgressBar progressBar = (SProgressBar) view.findViewById(R.id.loading); //进度条
			ImageLoader.displayImage(MainVideoActivity_New.this, videoList.get(i).getVideoPath() + ImageLoader.thumbnailParam(280), imageView);
			// Players start on the remote path; playCurrent switches to the cached file when it
			// exists.
			videoView.setVideoPath(videoList.get(i).getVideoPath());
			bindPlayerListeners(videoView);
			pageViews.add(view);
			videoViews.add(videoView);
			imageViews.add(imageView);
			progressBars.add(progressBar);
		}
		pagerAdapter = new ViewPagerAdapter2(MainVideoActivity_New.this, pageViews);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
		// 开始播放视频
		if (videoList.size() > 0) {
			// The initial page gets no onPageSelected call, so page 0 is started here.
			updatePage();
		}
	}
	
	private void bindChannelClick(){
		channelView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				joinChannel(channelBean.getChannelId());
			}
		});
	}
	
	/**
	 * 加入频道
	 */
	private void joinChannel(String groupId) {
		boolean isSuccess = ChatMessageSender.joinRoom(groupId);
		if (!isSuccess) {
			ToastUtils.show("加入失败");
		} else {
			// Runs only after a successful joinRoom; onFailure is empty, so this screen stays as
			// it is.
			PindaoApi.joinStoryChannel(groupId, new HttpCallbacks.ResponseListener() {

				@Override
				public void onSuccess(Object response) {
					// The response is cast directly, so the listener must deliver a
					// XC_SmallTownStoryBean.
					XC_SmallTownStoryBean bean = (XC_SmallTownStoryBean) response;
					openChannelDetail(bean);
				}

				@Override
				public void onFailure(Object response) {
				}
			});
		}
	}
	
	/**
	 * 打开频道
	 */
	private void openChannelDetail(XC_SmallTownStoryBean channelInfoBean) {
		Intent intent = new Intent(this, XC_ChannelDetailActivity.class);
		intent.putExtra("id", channelInfoBean.getChannelId());
    	intent.putExtra("name", channelInfoBean.getChannelName());
    	intent.putExtra("num", channelInfoBean.getPersonNum() + "");
    	intent.putExtra("chattype", 2);
    	intent.putExtra("channel_id", channelInfoBean.getChannelId());
    	intent.putExtra("tp_join_in", channelInfoBean.getJoinIn());
    	intent.putExtra("tp_same_channel", channelInfoBean);
        // This activity is not finished, so back returns here and onResume restarts the current
        // video from 0.
        startActivity(intent);
	}

	/**
	 * All players share these callbacks, which act on currentIndex rather than on the firing
	 * player.
	 */
	private void bindPlayerListeners(VideoView videoView) {
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		videoView.setOnPreparedListener(this);
	}

	public void onPageScrollStateChanged(int arg0) {
	}

	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	public void onPageSelected(int position) {
		previousIndex = currentIndex;
		currentIndex = position;
		updatePage();
	}

	/** 加载视频和播放 */
	private void updatePage() {

		// The cover is shown again until the info listener hides it on the first rendered frame.
		if (imageViews.get(currentIndex) != null) {
			imageViews.get(currentIndex).setVisibility(View.VISIBLE);
		}

		// 暂停前一个
		pausePrevious();
		
		// 判断视频是否缓存
		if(isCurrentCached()){
			playCurrent();
		} else {
			// 下载当前的
			downloadCurrent();
		}
	}
	
	/**
	 * 暂停前一个页面的视频
	 */
	private void pausePrevious(){
		// The previous player is paused, keeping its position, until playCurrent seeks it back to
		// 0.
		if (videoViews.get(previousIndex) != null && videoViews.get(previousIndex).isPlaying()) {
			videoViews.get(previousIndex).pause();
		}
	}
	
	private void playCurrent(){
		// Guarded for an empty list: onResume also calls this, after onDestroy's clear or with no videos.
		if (videoViews.size() > 0 && videoViews.get(currentIndex) != null) {
			if (isCurrentCached()) {
				String videoPath = videoList.get(currentIndex).getVideoPath();
				// Example: a path ending in clips/a.mp4 plays from VIDEO_CACHE_DIR plus a.mp4; an
				// uncached page keeps its remote path.
				videoViews.get(currentIndex).setVideoPath(AppConstants.VIDEO_CACHE_DIR + videoPath.substring(videoPath.lastIndexOf("/")+1));
			}
			videoViews.get(currentIndex).seekTo(0);
			videoViews.get(currentIndex).start();
		}
	}
	
	private boolean isCurrentCached(){
		String videoPath = videoList.get(currentIndex).getVideoPath();
		// With no slash, lastIndexOf gives -1, so the whole path becomes the file name.
		String localPath = AppConstants.VIDEO_CACHE_DIR + videoPath.substring(videoPath.lastIndexOf("/")+1); 
		return new File(localPath).exists();
	}
	
	private void downloadCurrent(){
		final String videoPath = videoList.get(currentIndex).getVideoPath();
		final int index = currentIndex;
		// The bar shown is the one current now; later handler messages are tagged with this page.
		progressBars.get(currentIndex).setVisibility(View.VISIBLE);
		// Built on the UI thread, so messages sent by the download thread are handled there.
		final Handler downloadHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// This and handler both run on the UI thread one message at a time, so
				// downloadIndex still holds this page when handler reads it.
				downloadIndex = index;
				handler.handleMessage(msg);
			}
		};
		new Thread(new Runnable() {		
			@Override
			public void run() {
				String localPath = AppConstants.VIDEO_CACHE_DIR + videoPath.substring(videoPath.lastIndexOf("/")+1); 
				AppUtils.downloadFile(downloadHandler, videoPath, new File(localPath), 1000000000L, null);
			}
		}).start();
	}

	public void onCompletion(MediaPlayer mp) {
		// onPageSelected follows, pausing this page and starting the next; on the last page
		// nothing changes.
		viewPager.arrowScroll(View.FOCUS_FORWARD);
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so onCompletion is not called and the pager
		// does not advance.
		return true;
	}

	public void onPrepared(MediaPlayer mp) {
		// The listener hides the cover of currentIndex, whichever player prepared, once the first
		// frame renders.
		mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
					if (imageViews.get(currentIndex) != null) {
						imageViews.get(currentIndex).setVisibility(View.GONE);
					}
				}
				return true;
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the playing page; onResume starts it again.
		if (videoViews.size() > currentIndex && videoViews.get(currentIndex).isPlaying()) {
			videoViews.get(currentIndex).pause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (videoViews.size() > currentIndex && videoViews.get(currentIndex) != null) {
			// Only the current player is stopped and suspended; progressBars keeps its entries
			// after clearPlayers.
			videoViews.get(currentIndex).stopPlayback();
			videoViews.get(currentIndex).suspend();
		}
		clearPlayers();
	}

	@Override
	protected void onResume() {
		super.onResume();
		playCurrent();
	}

	private void clearPlayers() {
		videoViews.clear();
		imageViews.clear();
	}

	class ViewPagerAdapter2 extends PagerAdapter {

		Context context;
		List<ViewGroup> pageViews;

		public ViewPagerAdapter2(Context mContext, List<ViewGroup> views) {
			this.context = mContext;
			this.pageViews = views;
		}

		@Override
		public int getCount() {
			return pageViews != null ? pageViews.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself, so identity comparison matches page
			// and key.
			return arg0 == ((View) arg1);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view is detached but kept in pageViews, so instantiateItem can add it back.
			container.removeView(pageViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pageViews.get(position));
			return pageViews.get(position);
		}
	}

	/** Page of the download whose message is being handled. **/
	int downloadIndex;

	// 1: 下载进度, 2: 下载结束, 3: 下载成功
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// obj must be an Integer; another type throws here.
				int progress = (Integer) msg.obj;
				// Progress goes to the bar of the page the download belongs to.
				progressBars.get(downloadIndex).setProgress(progress);
				break;
			case 2:
				progressBars.get(downloadIndex).setVisibility(View.GONE);
				break;
			case 3:
				// Copied so the runnable keeps this download's page even if another message
				// changes downloadIndex first.
				final int doneIndex = downloadIndex;
				runOnUiThread(new Runnable() {
					public void run() {
						progressBars.get(doneIndex).setVisibility(View.GONE);
						// The isEmpty check skips playback once onDestroy has cleared the players,
						// and a page left mid-download only hides its bar.
						if (doneIndex == currentIndex && !videoViews.isEmpty()) {
							playCurrent();
						}
					}
				});
				break;
			}
		}
	};
}
