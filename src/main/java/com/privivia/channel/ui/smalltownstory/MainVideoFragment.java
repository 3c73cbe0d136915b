/*
 * Fragment for one video page that keeps the context and remote video path it was built with. When
 * BaseHomeFragment runs initData, it finds the player, cover and progress bar of page_layout and
 * shows the video cover through ImageLoader. Its listener, click, parameter, result and presenter
 * hooks do nothing or return null.
 */
package com.privivia.channel.ui.smalltownstory;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.fragment.BaseHomeFragment;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.view.SProgressBar;

public class MainVideoFragment extends BaseHomeFragment implements View.OnClickListener{
	private Context context;
	private String videoPath;
	private VideoView videoView;
	private ImageView coverImage;
	private SProgressBar progressBar;
	/**
	 * Leaves context and videoPath null; only the two-argument form sets them.
	 */
	public MainVideoFragment(){}
	public MainVideoFragment(Context context, String videoPath){
		this.context = context;
		this.videoPath = videoPath;
	}
	
	public static MainVideoFragment newInstance(Context context, String videoPath){
		return new MainVideoFragment(context, videoPath);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.page_layout;
	}

	@Override
	protected void initData() {
		initViews();
		
	}

	@Override
	protected void initListener() {
		
	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	public Object getParam(int action) {
		return null;
	}

	@Override
	public void onResult(Object response, int action) {
		
	}

	@Override
	protected ChannelPresenter getController() {
		return null;
	}
	
	private void initViews(){
		// These ids belong to page_layout, the layout getLayoutId returns.
		videoView = (VideoView) findView(R.id.mVideoView);
		coverImage = (ImageView) findView(R.id.mView);
		progressBar = (SProgressBar) findView(R.id.loading);
		
		loadCover();
	}
	
	private void loadCover(){
		ImageLoader.displayVideoCover(context, videoPath, coverImage);
	}

}
