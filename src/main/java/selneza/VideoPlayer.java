/*
 * Builds one video page inside a RelativeLayout and drives its playback from resume, pause, start,
 * taps and the player's callbacks. Four flags carry the state between them: playing means a run is
 * wanted, paused means the host is paused, prepared is set once the player is ready, and released
 * ends everything. The source is opened only once, either directly or after a background download.
 * The download's progress and result return through the Handler, which is bound to the thread that
 * built this object. The prepared listener then seeks to the start position and starts only if a
 * run is wanted and the page is not paused.
 */
package selneza;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privivia.channel.common.AppConstants;
import com.privivia.channel.utils.AppUtils;

import java.io.File;

/**
 * One video page: the cover, a SurfaceVideoView over it and an optional subtitle, all put into
 * the given RelativeLayout. The video is prepared on the first resume(); with the cache on it is
 * first downloaded to VIDEO_CACHE_DIR (a LoadingCircleView shows the progress) and played from
 * there. It starts by itself when autoStart and isAutoPlay() both hold, else a tap on the page
 * starts it; a tap while playing pauses it. The cover hides once the first frame is drawn.
 */
public abstract class VideoPlayer implements View.OnClickListener {

    /**
     * Start as soon as the video is ready, when the page also asks for it (isAutoPlay).
     */
    public boolean autoStart;

    private Activity activity;
    private SurfaceVideoView videoView;
    private ImageView coverView;
    private LoadingCircleView loadingView;
    private TextView subtitleView;
    private boolean useCache;
    private boolean prepared;
    private boolean playing;
    private boolean released;
    private boolean paused;

    protected abstract Activity getHostActivity();

    protected abstract boolean isAutoPlay();

    /**
     * Where playback starts, in milliseconds.
     */
    protected abstract int getStartPosition();

    protected abstract void loadCover(ImageView imageView);

    /**
     * Text shown under the video; null shows none.
     */
    protected abstract String getSubtitle();

    protected abstract String getVideoUrl();

    public VideoPlayer(Activity activity, RelativeLayout container) {
        this.activity = activity;
        videoView = new SurfaceVideoView(activity);
        container.addView(videoView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        // Children are added video first, then cover, loading circle and subtitle, so each one
        // draws over the one before. The cover therefore hides the video until it is set to GONE.
        coverView = new ImageView(activity);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        container.addView(coverView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        int size = AppUtils.dpToPx(activity, 48);
        RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(size, size);
        loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingView = new LoadingCircleView(activity);
        loadingView.setVisibility(View.GONE);
        container.addView(loadingView, loadingParams);

        RelativeLayout.LayoutParams subtitleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        subtitleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        subtitleView = new TextView(activity);
        subtitleView.setTextColor(Color.WHITE);
        subtitleView.setVisibility(View.GONE);
        container.addView(subtitleView, subtitleParams);

        container.setOnClickListener(this);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // The seek comes before any start so that playback begins at getStartPosition().
                videoView.seekTo(getStartPosition());
                // If the page was paused while preparing, the video stays still until resume()
                // finds playing set and starts it.
                if (playing && !paused) {
                    videoView.start();
                }
            }
        });
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    coverView.setVisibility(View.GONE);
                }
                return false;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Clearing playing means a later resume() does not restart a finished video. The
                // cover comes back over the last frame.
                playing = false;
                coverView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    /**
     * Prepares the video the first time, then goes on playing if it was playing.
     */
    public void resume() {
        if (released) {
            return;
        }
        paused = false;
        // These three checks keep open() to a single call. While a download is in flight the
        // loading circle is visible, so a resume then falls to the else branch.
        if (videoView.isIdle() && !prepared && !loadingShown()) {
            loadCover(coverView);
            String subtitle = getSubtitle();
            if (subtitle != null) {
                subtitleView.setText(subtitle);
                subtitleView.setVisibility(View.VISIBLE);
            }
            // This is the one place where autoplay is decided. With either flag false, the video
            // waits for a tap.
            playing = autoStart && isAutoPlay();
            open();
        } else if (playing) {
            videoView.start();
        }
    }

    public void pause() {
        paused = true;
        if (videoView.isPlaying()) {
            videoView.pause();
        }
    }

    public void release() {
        released = true;
        playing = false;
        // Pending download messages are dropped here. Messages posted later by the download thread
        // are dropped by the released check in handleMessage.
        handler.removeCallbacksAndMessages(null);
        videoView.release();
    }

    @Override
    public void onClick(View v) {
        if (videoView.isPlaying()) {
            // Clearing playing on a tap-pause keeps the next resume() from starting the video
            // again.
            playing = false;
            videoView.pause();
        } else {
            start();
        }
    }

    /**
     * Plays the video, preparing it first when that has not been done.
     */
    public void start() {
        if (released) {
            return;
        }
        playing = true;
        paused = false;
        // This is the same once-only guard as in resume(). When it fails, start() asks the player
        // directly.
        if (!prepared && videoView.isIdle() && !loadingShown()) {
            loadCover(coverView);
            open();
        } else {
            // While preparing this only marks the video to start once it is ready.
            videoView.start();
        }
    }

    private boolean loadingShown() {
        return loadingView.getVisibility() == View.VISIBLE;
    }

    private void open() {
        final String url = getVideoUrl();
        // When the cache is off, the URL is null or the path does not start with "http", the URL
        // goes to the player unchanged.
        if (!useCache || url == null || !url.startsWith("http")) {
            videoView.setVideoPath(url);
            return;
        }
        // The cache file is named by the URL's last path segment. For example, ".../v/clip.mp4"
        // becomes VIDEO_CACHE_DIR + "clip.mp4".
        final File cached = new File(AppConstants.VIDEO_CACHE_DIR + url.substring(url.lastIndexOf("/") + 1));
        if (cached.exists()) {
            videoView.setVideoPath(cached.getAbsolutePath());
            return;
        }
        loadingView.setProgress(0, false);
        // The visible loading circle also serves as the flag that a download is running.
        loadingView.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The download runs off the main thread and reports only through handler messages.
                AppUtils.downloadFile(handler, url, cached, 1000000000L, null);
            }
        }).start();
    }

    // 1: download progress (percent), 2: download failed, 3: downloaded
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after release, or while the activity is finishing, change no
            // views.
            if (released || activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 1:
                    loadingView.setProgress((Integer) msg.obj, false);
                    break;
                case 2:
                    // A failed download only hides the circle. loadingShown() then turns false, so
                    // the guards in resume() and start() can call open() again.
                    loadingView.setVisibility(View.GONE);
                    break;
                case 3:
                    loadingView.setVisibility(View.GONE);
                    String url = (String) msg.obj;
                    // This rebuilds the cache path from the URL in msg.obj, so it must stay in
                    // step with the naming in open().
                    videoView.setVideoPath(AppConstants.VIDEO_CACHE_DIR + url.substring(url.lastIndexOf("/") + 1));
                    break;
            }
        }
    };
}
