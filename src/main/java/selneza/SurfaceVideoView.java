/*
 * Plays a video into this SurfaceView through one MediaPlayer, tracking the player's real
 * lifecycle in currentState and the caller's request in targetState. openVideo creates or resets
 * the player, wires internal listeners that update the state fields and then forward to
 * caller-supplied listeners, and prepares asynchronously; if no surface exists yet, only the URI
 * is stored and surfaceCreated opens it later. When preparation finishes, targetState decides
 * whether to start playback or notify the prepared listener. Control methods touch the player only
 * in states where the call is allowed and swallow its exceptions, and surfaceDestroyed releases
 * the player.
 */
package selneza;

import android.content.Context;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class SurfaceVideoView extends SurfaceView implements SurfaceHolder.Callback {
    private int duration;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnErrorListener errorListener;
    private PlayStateListener playStateListener;

    private MediaPlayer.OnSeekCompleteListener seekCompleteListener;
    private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener;
    private int videoWidth;
    private int videoHeight;
    private MediaPlayer mediaPlayer = null;
    private SurfaceHolder surfaceHolder = null;
    private Uri videoUri;
    /**
     * currentState mirrors the player's lifecycle; targetState records what the caller last asked
     * for and is consulted when preparation completes.
     */
    private int currentState = 0;
    private int targetState = 0;
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    public SurfaceVideoView(Context context) {
        super(context);
        initVideoView();
    }
    public SurfaceVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initVideoView();
    }
    public SurfaceVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVideoView();
    }
    protected void initVideoView() {
        videoWidth = 0;
        videoHeight = 0;
        getHolder().setFormat(PixelFormat.RGBA_8888);
        getHolder().addCallback(this);
        // Before API 11, a SurfaceView needs the push-buffer type for MediaPlayer output.
        if (Build.VERSION.SDK_INT < 11) {
            getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        currentState = STATE_IDLE;
        targetState = STATE_IDLE;
    }
    /**
     * @param context
     * @return返回当前系统音量值，范围0.0~1.0
     */
    public static float getSystemVolume(Context context) {
        // Returns the music stream's current-to-max ratio; for example, 7 of 15 gives about 0.467.
        // It falls back to 0.5 for a null context or an unsupported operation.
        if (context != null) {
            try {
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int maxStreamVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int currStreamVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                return currStreamVol * 1.0f / maxStreamVol;
            } catch (UnsupportedOperationException e) {
            }
        }
        return 0.5f;
    }

    private MediaPlayer.OnCompletionListener internalCompletionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            currentState = STATE_PLAYBACK_COMPLETED;
            if (completionListener != null) {
                completionListener.onCompletion(mp);
            }
        }
    };
    MediaPlayer.OnPreparedListener internalPreparedListener=new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            // Callbacks are ignored unless a prepare is pending, so a prepare that finishes after
            // release or an error leaves the state alone. Duration and size are read in separate
            // try blocks, so a failure in one keeps the other.
            if (currentState == STATE_PREPARING) {
                currentState = STATE_PREPARED;
                try {
                    duration = mp.getDuration();
                } catch (IllegalStateException e) {
                }
                try {
                    videoWidth = mp.getVideoWidth();
                    videoHeight = mp.getVideoHeight();
                } catch (IllegalStateException e) {
                }
                // If start was called during preparation, playback begins and the prepared
                // listener is not called; a target of PAUSED does neither.
                switch (targetState) {
                    case STATE_PREPARED:
                        if (preparedListener != null) {
                            preparedListener.onPrepared(mediaPlayer);
                        }
                        break;
                    case STATE_PLAYING:
                        start();
                        break;
                }
            }
        }
    };
    MediaPlayer.OnVideoSizeChangedListener internalVideoSizeListener=new MediaPlayer.OnVideoSizeChangedListener() {
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            videoWidth = width;
            videoHeight = height;
            if (videoSizeChangedListener != null) {
                videoSizeChangedListener.onVideoSizeChanged(mp, width, height);
            }
        }
    };
    MediaPlayer.OnInfoListener internalInfoListener=new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (infoListener != null) {
                infoListener.onInfo(mp, what, extra);
            }
            // Returning false reports that this listener did not handle the info event.
            return false;
        }
    };
    private MediaPlayer.OnInfoListener infoListener;
    private MediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener;

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        infoListener=listener;
    }
    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener l) {
        videoSizeChangedListener = l;
    }
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        preparedListener = l;
    }
    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        errorListener = l;
    }
    public void setOnPlayStateListener(PlayStateListener l) {
        playStateListener = l;
    }
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l) {
        seekCompleteListener = l;
    }
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
        bufferingUpdateListener = l;
    }
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }
    /**
     * A null or empty path is ignored and keeps the current state.
     */
    public void setVideoPath(String path) {
        if (!TextUtils.isEmpty(path)) {
            this.targetState = STATE_PREPARED;
            openVideo(Uri.parse(path));
        }
    }
    public int getVideoWidth() {
        return videoWidth;
    }
    public int getVideoHeight() {
        return videoHeight;
    }
    public void openCurrentVideo() {
        targetState = STATE_PREPARED;
        openVideo(videoUri);
    }
    /**
     * @return 返回视频长度,error时为0
     */
    public int getDuration() {
        return duration;
    }
    private MediaPlayer.OnSeekCompleteListener internalSeekCompleteListener=new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            if (seekCompleteListener != null) {
                seekCompleteListener.onSeekComplete(mp);
            }
        }
    };
    private MediaPlayer.OnErrorListener internalErrorListener=new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            currentState = STATE_ERROR;
            if (errorListener != null) {
                errorListener.onError(mp, what, extra);
            }
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            return true;
        }
    };

    /**
     * Marks the error and reopens the stored URI, which resets and re-prepares the player;
     * targetState is untouched, so a pending start resumes playback once preparation completes.
     */
    private void handleError(Exception ex) {
        currentState = STATE_ERROR;
        openVideo(videoUri);
    }
    public void start() {
        // Set before the state check so that a start requested while preparing is honoured by the
        // prepared listener.
        targetState = STATE_PLAYING;
        if (mediaPlayer != null) {
            if (currentState == STATE_PREPARED || currentState == STATE_PAUSED
                    || currentState == STATE_PLAYING
                    || currentState == STATE_PLAYBACK_COMPLETED) {
                try {
                    // The player is started only if it is not already running, but the state and
                    // listener are updated either way.
                    if (!isPlaying()) {
                        mediaPlayer.start();
                    }
                    currentState = STATE_PLAYING;
                    if (playStateListener != null) {
                        playStateListener.onPlayStateChanged(true);
                    }
                } catch (IllegalStateException ex) {
                    handleError(ex);
                } catch (Exception ex) {
                    handleError(ex);
                }
            }
        }
    }
    // what 0: pause; what 1: repeatedly seek to arg1 every arg2 ms while playing
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 1:
                    if (isPlaying()) {
                        seekTo(msg.arg1);
                        // Re-posts itself with the same arguments, so with arg1=0 and arg2=3000
                        // playback jumps back to the start every 3 seconds; the loop ends once
                        // isPlaying turns false.
                        handler.sendMessageDelayed(
                                handler.obtainMessage(1, msg.arg1, msg.arg2),
                                msg.arg2);
                    }
                    break;
                case 0:
                    pause();
                    break;
            }
            super.handleMessage(msg);
        }
    };
    public void pause() {
        // Recording the target even when not playing stops a pending preparation from
        // auto-starting.
        targetState = STATE_PAUSED;
        if (mediaPlayer != null) {
            if (currentState == STATE_PLAYING) {
                try {
                    mediaPlayer.pause();
                    currentState = STATE_PAUSED;
                    if (playStateListener != null) {
                        playStateListener.onPlayStateChanged(false);
                    }
                } catch (IllegalStateException ex) {
                    handleError(ex);
                } catch (Exception ex) {
                    handleError(ex);
                }
            }
        }
    }
    /**
     * @param volume 音量范围 0.0~1.0
     */
    public void setVolume(float volume) {
        // Volume applies to both channels equally and only once the player has prepared.
        if (mediaPlayer != null
                && (currentState == STATE_PREPARED
                || currentState == STATE_PLAYING
                || currentState == STATE_PAUSED
                || currentState == STATE_PLAYBACK_COMPLETED)) {
            try {
                mediaPlayer.setVolume(volume, volume);
            } catch (Exception ex) {
            }
        }
    }
    public void setLooping(boolean looping) {
        if (mediaPlayer != null
                && (currentState == STATE_PREPARED
                || currentState == STATE_PLAYING
                || currentState == STATE_PAUSED
                || currentState == STATE_PLAYBACK_COMPLETED)) {
            try {
                mediaPlayer.setLooping(looping);
            } catch (Exception ex) {
            }
        }
    }
    public void seekTo(int msec) {
        if (mediaPlayer != null
                && (currentState == STATE_PREPARED
                || currentState == STATE_PLAYING
                || currentState == STATE_PAUSED
                || currentState == STATE_PLAYBACK_COMPLETED)) {
            try {
                // Negative positions are clamped to 0 before seeking.
                if (msec < 0) {
                    msec = 0;
                }
                mediaPlayer.seekTo(msec);
            } catch (IllegalStateException ex) {
            } catch (Exception ex) {
            }
        }
    }
    public int getCurrentPosition() {
        int ret = 0;
        if (mediaPlayer != null) {
            // Returns 0 while idle, preparing or in error, and the full duration after completion.
            switch (currentState) {
                case STATE_PLAYING:
                case STATE_PAUSED:
                    try {
                        ret = mediaPlayer.getCurrentPosition();
                    } catch (IllegalStateException ex) {
                    } catch (Exception ex) {
                    }
                    break;
                case STATE_PLAYBACK_COMPLETED:
                    ret = getDuration();
                    break;
            }
        }
        return ret;
    }
    public boolean isPlaying() {
        boolean ret = false;
        // The player is queried only in PLAYING, so isPlaying is false for every other state.
        if (mediaPlayer != null && currentState == STATE_PLAYING) {
            try {
                ret = mediaPlayer.isPlaying();
            } catch (IllegalStateException ex) {
            } catch (Exception ex) {
            }
        }
        return ret;
    }
    public void release() {
        // release the media player in any state
        targetState = STATE_PLAYBACK_COMPLETED;
        currentState = STATE_PLAYBACK_COMPLETED;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (IllegalStateException ex) {
            } catch (Exception ex) {
            }
            mediaPlayer = null;
        }
    }
    public SurfaceHolder getSurfaceHolder() {
        return surfaceHolder;
    }
    public void openVideo(Uri uri) {
        // A URI, a surface holder and a context are all required; otherwise nothing is prepared.
        if (uri != null && surfaceHolder != null && getContext() != null) {
            videoUri = uri;
            duration = 0;
            Exception exception = null;
            try {
                // A new player gets all listeners and the display once, while an existing one is
                // reset and reused with its listeners intact. The buffering listener is passed
                // directly, so it must be set before the first open to take effect.
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
                    mediaPlayer.setOnPreparedListener(internalPreparedListener);
                    mediaPlayer.setOnCompletionListener(internalCompletionListener);
                    mediaPlayer.setOnErrorListener(internalErrorListener);
                    mediaPlayer.setOnVideoSizeChangedListener(internalVideoSizeListener);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setOnSeekCompleteListener(internalSeekCompleteListener);
                    mediaPlayer.setOnInfoListener(internalInfoListener);
                    mediaPlayer.setDisplay(surfaceHolder);
                } else {
                    mediaPlayer.reset();
                }
                mediaPlayer.setDataSource(getContext(), uri);
                mediaPlayer.prepareAsync();
                currentState = STATE_PREPARING;
            } catch (IOException ex) {
                exception = ex;
            } catch (IllegalArgumentException ex) {
                exception = ex;
            } catch (Exception ex) {
                exception = ex;
            }
            // Failure to set the source or start preparing is reported through the internal error
            // listener with what 1 and extra 0.
            if (exception != null) {
                currentState = STATE_ERROR;
                if (internalErrorListener != null) {
                    internalErrorListener.onError(mediaPlayer, 1, 0);
                }
            }
        } else if (surfaceHolder == null && uri != null) {
            videoUri = uri;
        }
    }
    public boolean isIdle() {
        // True also when no player exists, so the view counts as idle after release.
        return mediaPlayer == null || currentState == STATE_IDLE
                || currentState == STATE_ERROR
                || currentState == STATE_PLAYBACK_COMPLETED;
    }
    public void surfaceCreated(SurfaceHolder holder) {
        // surfaceDestroyed clears the holder, so a recreated surface also counts as the first time
        // and reopens the stored video.
        boolean firstTime = surfaceHolder == null;
        this.surfaceHolder = holder;
        if (firstTime) {
            openCurrentVideo();
        }
    }
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        this.surfaceHolder = holder;
    }
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        // The player is released together with the surface; playback restarts only through the
        // next surfaceCreated.
        release();
    }
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    public interface PlayStateListener {
        void onPlayStateChanged(boolean playing);
    }
}
