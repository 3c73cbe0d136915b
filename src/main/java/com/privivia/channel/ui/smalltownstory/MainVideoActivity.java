/*
 * Plays a channel's story videos as swipeable full-screen pages, one page per video. Each page has
 * a VideoView, a cover ImageView and an SProgressBar, and these are kept in index-aligned lists.
 * Selecting a page pauses the previously selected player and shows the new page's cover. It then
 * plays a cached local copy, or starts a background download whose messages return through handler
 * to move that page's bar and start playback. A finished video scrolls the pager forward. The
 * channel icon joins the chat room, asks the server to join the story channel, then opens the
 * channel detail screen and closes this one.
 */
package com.privivia.channel.ui.smalltownstory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class MainVideoActivity extends Activity implements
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
	 * Page selected before the current one; onPageSelected sets it before currentIndex changes,
	 * and pausePrevious reads it.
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
		// The starting intent must carry a XC_SmallTownStoryBean under extra_bean; without it
		// channelBean is null and the next line throws.
		channelBean = (XC_SmallTownStoryBean) getIntent().getSerializableExtra("extra_bean");
		videoList = channelBean.getVideoList();
		viewPager = (ViewPager) findViewById(R.id.mViewPager);
		addressView = (TextView) findViewById(R.id.video_address);
		timeView = (TextView) findViewById(R.id.video_time);
		channelView = (ImageView) findViewById(R.id.video_channel);
	}

	private void setupPager() {
		// The info bar and the first page are set up only for a non-empty list.
		if(videoList.size()>0){
			showVideoInfo(videoList.get(0));
		}
		pageViews = new ArrayList<ViewGroup>();
		videoViews = new ArrayList<VideoView>();
		imageViews = new ArrayList<ImageView>();
		progressBars = new ArrayList<SProgressBar>();
		// Every player starts out on the remote path; playCurrent swaps in the cached file when
		// one exists.
		for (int i = 0; i < channelBean.getVideoList().size(); i++) {
			ViewGroup view = (ViewGroup) View.inflate(MainVideoActivity.this, R.layout.page_layout, null);
			VideoView videoView = (VideoView) view.findViewById(R.id.mVideoView);	//视频
			ImageView imageView = (ImageView) view.findViewById(R.id.mView);		//视频截图
			SProgressBar progressBar = (SProgressBar) view.findViewById(R.id.loading); //进度条
			// The cover stays visible until the info listener installed in onPrepared sees the
			// first frame render.
			ImageLoader.displayImage(MainVideoActivity.this, videoList.get(i).getVideoPath() + ImageLoader.thumbnailParam(280), imageView);
			videoView.setVideoPath(videoList.get(i).getVideoPath());
			bindPlayerListeners(videoView);
			
			pageViews.add(view);
			videoViews.add(videoView);
			imageViews.add(imageView);
			progressBars.add(progressBar);
		}
		pagerAdapter = new ViewPagerAdapter2(MainVideoActivity.this, pageViews);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
		
		// 开始播放视频
		if (videoList.size() > 0) {
			// onPageSelected does not fire for the initial page, so page 0 is played or downloaded
			// here.
			updatePage();
		}
	}
	
	private void showVideoInfo(XC_SmallTownStoryVideoListBean video){
		addressView.setText(video.getLocation());
		// Without a creation time the time view keeps whatever text it already had.
		if(!AppUtils.isEmptyString(video.getCreatTime())){
			timeView.setText(AppUtils.formatMeridiemTime(AppUtils.parseDateTime(video.getCreatTime())));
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
			// Only reached when joinRoom succeeded; onFailure does nothing, so this screen simply
			// stays open.
			PindaoApi.joinStoryChannel(groupId, new HttpCallbacks.ResponseListener() {

				@Override
				public void onSuccess(Object response) {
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
    	// Appending an empty string sends the person count as a String extra.
    	intent.putExtra("num", channelInfoBean.getPersonNum() + "");
    	intent.putExtra("chattype", 2);
    	intent.putExtra("channel_id", channelInfoBean.getChannelId());
    	intent.putExtra("tp_join_in", channelInfoBean.getJoinIn());
    	intent.putExtra("tp_same_channel", channelInfoBean);
        startActivity(intent);
        // Finishing this activity means that going back from the detail screen does not return to
        // the video pager.
        finish();
	}

	/**
	 * All players report to this activity, so the callbacks below act on currentIndex rather than
	 * on the player that fired.
	 */
	private void bindPlayerListeners(VideoView videoView) {
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		videoView.setOnPreparedListener(this);
	}

	public void onPageScrollStateChanged(int arg0) {
	}

	public void onPageScrolled(int arg0, float arg1, int arg2) {
		// arg0 is the leftmost visible page while dragging; for example, moving from page 2 back
		// toward page 1 shows page 1's info as soon as the drag starts.
		showVideoInfo(videoList.get(arg0));
	}

	public void onPageSelected(int position) {
		previousIndex = currentIndex;
		currentIndex = position;
		updatePage();
	}

	/**
	 * 加载视频和播放
	 */
	private void updatePage() {
		// The cover is shown again so a revisited page shows its still image until rendering
		// restarts.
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
		// The previous player is only paused, not stopped; playCurrent later seeks it back to 0.
		if (videoViews.get(previousIndex) != null && videoViews.get(previousIndex).isPlaying()) {
			videoViews.get(previousIndex).pause();
		}
	}
	
	private void playCurrent(){
		// The size check covers an empty video list and lists cleared by onDestroy, so onResume or
		// a late download then does nothing.
		if (videoViews.size() > 0 && videoViews.get(currentIndex) != null) {
			if (isCurrentCached()) {
				String videoPath = videoList.get(currentIndex).getVideoPath();
				// Example: a path ending in clips/a.mp4 plays from VIDEO_CACHE_DIR plus a.mp4.
				videoViews.get(currentIndex).setVideoPath(AppConstants.VIDEO_CACHE_DIR + videoPath.substring(videoPath.lastIndexOf("/")+1));
			}
			// onResume also runs right after onCreate and on every return, and each call restarts
			// the current video from 0.
			videoViews.get(currentIndex).seekTo(0);
			videoViews.get(currentIndex).start();
		}
	}
	
	private boolean isCurrentCached(){
		String videoPath = videoList.get(currentIndex).getVideoPath();
		// A path with no slash gives lastIndexOf -1, so the index becomes 0 and the whole path is
		// used as the file name.
		String localPath = AppConstants.VIDEO_CACHE_DIR + videoPath.substring(videoPath.lastIndexOf("/")+1); 
		return new File(localPath).exists();
	}
	
	private void downloadCurrent(){
		final String videoPath = videoList.get(currentIndex).getVideoPath();
		final int index = currentIndex;
		// The progress bar is the one of the page current at request time; later updates go to
		// the same page.
		progressBars.get(currentIndex).setVisibility(View.VISIBLE);
		// The no-argument Handler binds to the UI thread that called this, so download messages
		// are handled there.
		final Handler pageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The copy lets arg2 be set without altering the message the download sent;
				// handler is called directly, not posted.
				Message pageMsg = Message.obtain(msg);
				pageMsg.arg2 = index;
				handler.handleMessage(pageMsg);
			}
		};
		new Thread(new Runnable() {		
			@Override
			public void run() {
				String localPath = AppConstants.VIDEO_CACHE_DIR + videoPath.substring(videoPath.lastIndexOf("/")+1); 
				AppUtils.downloadFile(pageHandler, videoPath, new File(localPath), 1000000000L, null);
			}
		}).start();
	}

	public void onCompletion(MediaPlayer mp) {
		// This fires onPageSelected, which pauses this page and starts the next; on the last page
		// ViewPager has no next page and nothing changes.
		viewPager.arrowScroll(View.FOCUS_FORWARD);
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion and the pager stays put.
		return true;
	}

	public void onPrepared(MediaPlayer mp) {
		// A new info listener is set on every prepare, and it hides the cover of currentIndex
		// whichever player fired.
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
		if (videoViews.size() > currentIndex && videoViews.get(currentIndex).isPlaying()) {
			videoViews.get(currentIndex).pause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (videoViews.size() > currentIndex && videoViews.get(currentIndex) != null) {
			// Only the current player is stopped and released; progressBars and pageViews keep
			// their entries after clearPlayers.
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
			return arg0 == ((View) arg1);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view is only detached; it stays in pageViews so instantiateItem can add it back
			// later.
			container.removeView(pageViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pageViews.get(position));
			return pageViews.get(position);
		}
	}

	// 1: 下载进度, 2: 下载结束, 3: 下载成功
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// obj must hold an Integer; any other type throws here.
				int progress = (Integer) msg.obj;
				// Messages carry in arg2 the index of the page whose download sent them.
				progressBars.get(msg.arg2).setProgress(progress);
				break;
			case 2:
				progressBars.get(msg.arg2).setVisibility(View.GONE);
				break;
			case 3:
				final int index = msg.arg2;
				runOnUiThread(new Runnable() {
					public void run() {
						progressBars.get(index).setVisibility(View.GONE);
						// Playback starts only if the finished download belongs to the page still
						// selected; a page left mid-download just hides its bar.
						if (index == currentIndex) {
							playCurrent();
						}
					}
				});
				break;
			}
		}
	};
}
