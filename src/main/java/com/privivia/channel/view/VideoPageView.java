/*
 * Video card that plays a clip from local storage, downloading it first when needed. loadVideo
 * picks the source. A path under external storage plays at once. Otherwise the URL's last segment
 * names a file in the video directory, which plays if present or is fetched on a background
 * thread. The download reports to handler, whose messages drive the progress bar and, for message
 * 3, playback. The play button's tag carries the path that playVideo and onError read.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.privivia.channel.R;
import com.privivia.channel.common.AppConstants;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.ConstBean;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.thread.ThreadUtils;

import java.io.File;

/**
 * 视频播放控制
 */
public class VideoPageView extends LinearLayout implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnClickListener {
    private VideoView videoView;
    private ImageView playButton;
    private SProgressBar progressBar;
    private RelativeLayout downloadLayout,backgroundLayout;
    private boolean downloading;
    private boolean playing;
    private int seekPosition = -1;
    private String localPath;
    private ImageView coverImage;
    /**
     * Initial value only; loadVideo replaces it.
     */
    private String videoUrl="http://video.example/a245267c1bb5b670f7d9c7ff589895f6";
    private ConstBean videoBean;
    private Context context;

    public VideoPageView(Context context) {
        super(context);
        this.context=context;
        initView(context);
    }

    private void initView(Context context){
        LayoutInflater.from(context).inflate(R.layout.xc_view_video, this);
        playButton= (ImageView) findViewById(R.id.iv_play);
        playButton.setOnClickListener(this);
        progressBar= (SProgressBar) findViewById(R.id.loading);
        videoView = (VideoView) findViewById(R.id.videoview);
        downloadLayout= (RelativeLayout) findViewById(R.id.rl_download);
        backgroundLayout= (RelativeLayout) findViewById(R.id.rl_bg);
        coverImage= (ImageView) findViewById(R.id.image);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
    }

    public void loadVideo(final String url){
        videoUrl = url;
        downloading = false;
        videoBean=new ConstBean();
        // Paths already under external storage count as local files: the tag holds the path itself
        // and playback starts at once.
        if (videoUrl.startsWith(Environment.getExternalStorageDirectory().toString())) {
            videoBean.setDownloadFinish(true);
            progressBar.setVisibility(GONE);
            playButton.setTag(videoUrl);
            playVideo();
        } else {
            // Takes the text after the last '/', so 'clips/a.mp4' gives 'a.mp4'. A string with no
            // slash is used whole, because lastIndexOf returns -1.
            String filename = videoUrl.substring(videoUrl.lastIndexOf("/") + 1);
            localPath = AppConstants.videoDir + filename;
            playButton.setTag(localPath);
            if (new File(localPath).exists()) {
                videoBean.setDownloadFinish(true);
                playVideo();
            } else {

                String coverUrl = "";
                if (localPath.startsWith(AppConstants.protocol)) {
                    coverUrl = coverUrl + ImageLoader.getSizeSuffix(400);
                }else coverUrl="http://image.example"+coverUrl;
                ImageLoader.loadImage(context, coverUrl, coverImage);

                // Switches to download state: play button hidden, progress and background shown,
                // and downloading set so the thread below starts.
                playButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                downloading = true;
                backgroundLayout.setVisibility(View.VISIBLE);
            }
        }
        if (downloading) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String downloadPath = videoUrl;
                    // Paths that do not start with the protocol constant get a fixed host prefix;
                    // others are used unchanged.
                    if (!videoUrl.startsWith(AppConstants.protocol)) {
                        downloadPath ="http://image.example"+ videoUrl;
                    }
                    AppUtils.downloadFile(handler, downloadPath, new File(localPath), 1000000000, videoBean);
                }
            }).start();
        }
    }

    /**
     * Shows the play button again, rewinds to the start and clears the playing flag and stored
     * position, so a tap replays from the beginning.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        playButton.setVisibility(View.VISIBLE);
        playing = false;
        videoView.seekTo(0);
        seekPosition = -1;
    }

    /**
     * The toast names the file from the tag's last path segment. Returning false tells the player
     * this listener did not handle the error.
     */
    @Override
    public boolean onError(MediaPlayer player, int arg1, int arg2) {
        String videoPath = playButton.getTag().toString();
        String filename = videoPath.substring(videoPath.lastIndexOf("/") + 1);
        SApplication.showToast((Object) context.getString(R.string.toast_play_error, filename));
        backgroundLayout.setVisibility(View.VISIBLE);
        return false;
    }

    /**
     * Plays whatever path the play button's tag holds, so the tag must be set before this runs.
     */
    private void playVideo() {
        playButton.setVisibility(View.GONE);
        downloadLayout.setVisibility(View.GONE);
        Uri uri = Uri.parse(playButton.getTag().toString());
        videoView.setVideoURI(uri);
        videoView.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_play:
                playVideo();
                break;
        }
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // download progress
                    // msg.obj must be an Integer here, or the cast throws.
                    progressBar.setProgress((Integer) msg.obj);
                    break;
                // Marks the download done and clears the tag, but does not start playback.
                case 2: // download finished
                    progressBar.setVisibility(View.GONE);
                    videoBean.setDownloadFinish(true);
                    playButton.setVisibility(View.GONE);
                    playButton.setTag(null);
                    break;
                // Hides the loading views and starts playback from the tag set in loadVideo, which
                // for downloads is localPath.
                case 3:
                    ThreadUtils.runOnMain(new Runnable() {
                        public void run() {
                            backgroundLayout.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            videoBean.setDownloadFinish(true);
                            playButton.setVisibility(View.VISIBLE);
                            playVideo();
                        }
                    });
                    break;
            }
        }
    };
}
