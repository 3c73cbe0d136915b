/*
 * Builds its children in code over a full-size SurfaceView and runs the camera from the surface's
 * life cycle, opening it when the surface is created and releasing it when it is destroyed.
 * startRecord hands the unlocked camera to a MediaRecorder that writes to a new file, then posts a
 * Handler ticker that adds TICK ms to timeCount and the progress bar on each run. stopRecord
 * cancels the ticker, stops and frees the recorder and locks the camera back; release also frees
 * the camera. The fields camera, mediaRecorder and recording are checked first, so most calls made
 * in the wrong state return without effect.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.common.AppConstants;

import java.io.File;

/**
 * Camera preview that records a clip while the record button is held. The clip is saved as
 * PHOTO_DIR/video_<millis>.mp4, the name ChannelSelectVideoActivity lists; a bar under the preview
 * fills up to the longest clip (10 s), and reaching it calls the OnTimeoutListener. The view holds
 * the camera-switch (iv_pre_camera) and local-video (iv_more) buttons, whose clicks go to the
 * listener. A camera or microphone that cannot be used sends ACTION_PERMISSION_DENIAL.
 */
@SuppressWarnings("deprecation")
public class MovieRecorderView extends FrameLayout implements SurfaceHolder.Callback {
    private static final String TAG = "MovieRecorderView";
    /**
     * Ticker period in milliseconds; with maxTime at 10000 the bar moves in 100 steps before the
     * timeout.
     */
    private static final int TICK = 100;

    protected SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private ProgressBar progressBar;
    private TextView releaseView;
    private ImageView switchView;
    private ImageView moreView;

    private Camera camera;
    /**
     * Starts on the back camera; switchCamera flips it between back and front and the next
     * openCamera uses the new value.
     */
    protected int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    private MediaRecorder mediaRecorder;
    /**
     * Set by startRecord, cleared on a failed start and by resetRecord; stopRecord keeps it so the
     * caller can read the clip.
     */
    protected File mRecordFile;
    /**
     * Sum of ticker steps since the last start, counted by the Handler rather than read from the
     * recorder.
     */
    private int timeCount;
    /**
     * Longest clip in milliseconds.
     */
    protected int maxTime = 10 * 1000;
    /**
     * True only between a successful mediaRecorder.start() and stopRecord; startRecord,
     * switchCamera and the ticker all check it.
     */
    private boolean recording;
    private boolean releaseVisible;
    private OnTimeoutListener timeoutListener;
    private final Handler handler = new Handler();

    public interface OnTimeoutListener {
        void onTimeout();
    }

    public MovieRecorderView(Context context) {
        super(context);
        init(context);
    }

    public MovieRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MovieRecorderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        surfaceHolder = surfaceView.getHolder();
        // The camera follows the surface: surfaceCreated opens it and surfaceDestroyed releases
        // it.
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // Progress is counted in milliseconds, so the maximum is maxTime; startRecord sets it
        // again before each clip.
        progressBar.setMax(maxTime);
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));

        releaseView = new TextView(context);
        releaseView.setText("松开取消");
        releaseView.setTextColor(Color.WHITE);
        releaseView.setBackgroundColor(Color.RED);
        releaseView.setVisibility(GONE);
        addView(releaseView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        switchView = new ImageView(context);
        switchView.setId(R.id.iv_pre_camera);
        switchView.setImageResource(R.drawable.icon_camera);
        addView(switchView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT));

        moreView = new ImageView(context);
        moreView.setId(R.id.iv_more);
        moreView.setImageResource(R.drawable.btn_more_white_selector);
        addView(moreView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.LEFT));
    }

    public void setListener(OnClickListener listener) {
        switchView.setOnClickListener(listener);
        moreView.setOnClickListener(listener);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        release();
    }

    protected void openCamera() {
        // A camera already held is kept as it is, since opening it a second time would throw.
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.w(TAG, "camera can not be opened", e);
            camera = null;
        }
        // Camera.open can throw or return null; either way no camera is held and the failure goes
        // out as a permission denial.
        if (camera == null) {
            sendPermissionDenial();
            return;
        }
        resetPreview();
    }

    /**
     * Shows the camera picture again, e.g. after a discarded clip.
     */
    public void resetPreview() {
        if (camera == null) {
            return;
        }
        try {
            // The picture is turned 90 degrees; a failure is only logged and the preview stays
            // blank.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            Log.w(TAG, "preview can not be started", e);
        }
    }

    public void startRecord(OnTimeoutListener listener) {
        // Without an open camera, or while a clip is already running, the call does nothing and
        // the listener is not stored.
        if (camera == null || recording) {
            return;
        }
        timeoutListener = listener;
        File dir = new File(AppConstants.PHOTO_DIR);
        dir.mkdirs();
        // The millisecond timestamp gives every clip its own name.
        mRecordFile = new File(dir, "video_" + System.currentTimeMillis() + ".mp4");
        try {
            // The camera must be unlocked before MediaRecorder.setCamera, and the setters keep the
            // order MediaRecorder requires: sources, then output format, then encoders and output
            // file, then prepare before start.
            camera.unlock();
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setCamera(camera);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setVideoEncodingBitRate(1024 * 1024);
            // The front camera is mirrored, so its picture is turned the other way round.
            mediaRecorder.setOrientationHint(cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90);
            mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
            mediaRecorder.setOutputFile(mRecordFile.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            Log.w(TAG, "recording can not be started", e);
            // Any failure undoes the start: the recorder is freed and the camera locked again, the
            // file is deleted and forgotten, and the failure is reported as a permission denial.
            releaseRecorder();
            mRecordFile.delete();
            mRecordFile = null;
            sendPermissionDenial();
            return;
        }
        // State changes only after start() succeeded, so a failed start leaves recording false and
        // posts no ticker.
        recording = true;
        timeCount = 0;
        progressBar.setMax(maxTime);
        progressBar.setProgress(0);
        handler.postDelayed(ticker, TICK);
    }

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (!recording) {
                return;
            }
            // Example: runs at 100, 200 … 10000 ms; the hundredth reaches maxTime, calls the
            // listener once and stops reposting, while recording stays true until stopRecord is
            // called.
            timeCount += TICK;
            progressBar.setProgress(timeCount);
            if (timeCount >= maxTime) {
                if (timeoutListener != null) {
                    timeoutListener.onTimeout();
                }
            } else {
                handler.postDelayed(ticker, TICK);
            }
        }
    };

    /**
     * Ends the recording and keeps the clip in getmRecordFile().
     */
    public void stopRecord() {
        // The ticker is removed before the recording check, so a pending tick is cancelled even
        // when nothing is running.
        handler.removeCallbacks(ticker);
        if (!recording) {
            return;
        }
        recording = false;
        try {
            // stop() throws when no data was written; the file is then kept but unusable, and the
            // recorder is still freed below.
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // A clip stopped before any frame was written is not usable.
            Log.w(TAG, "recording too short", e);
        }
        releaseRecorder();
    }

    /**
     * Ends the recording and forgets the clip; the caller deletes its file first.
     */
    public void resetRecord() {
        stopRecord();
        timeCount = 0;
        mRecordFile = null;
    }

    private void releaseRecorder() {
        if (mediaRecorder != null) {
            // reset before release returns the recorder to idle; the field is nulled so a second
            // call skips this block.
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (camera != null) {
            try {
                // Locking takes the camera back from the recorder after the unlock in startRecord;
                // a failure is only logged.
                camera.lock();
            } catch (RuntimeException e) {
                Log.w(TAG, "camera can not be locked", e);
            }
        }
    }

    public void clearProgress() {
        progressBar.setProgress(0);
    }

    /**
     * The "release to cancel" hint, shown while the finger is above the record button.
     */
    public void setReleaseVisible(boolean visible) {
        releaseVisible = visible;
        releaseView.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * True when the recording ends without a clip: the finger was lifted over the "release to
     * cancel" hint, or the recorder is not running.
     */
    public boolean isFinished() {
        return releaseVisible || !recording;
    }

    /**
     * Recorded time in milliseconds.
     */
    public int getTimeCount() {
        return timeCount;
    }

    public File getmRecordFile() {
        return mRecordFile;
    }

    /**
     * Opens the camera again after release(), e.g. when a recorded clip is thrown away.
     */
    public void openDefaultCamera() {
        openCamera();
    }

    /**
     * The preview surface; a recorded clip can be played back on it once the camera is released.
     */
    public SurfaceView getSurfaceview() {
        return surfaceView;
    }

    public void switchCamera() {
        // Switching during a recording, or on a device with fewer than two cameras, does nothing.
        if (recording || Camera.getNumberOfCameras() < 2) {
            return;
        }
        // The held camera is released first because openCamera returns early while one is held.
        releaseCamera();
        cameraId = cameraId == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK;
        openCamera();
    }

    public void release() {
        stopRecord();
        releaseCamera();
    }

    private void releaseCamera() {
        if (camera != null) {
            // Preview stops before release, and the field is nulled so openCamera can open a
            // camera again.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void sendPermissionDenial() {
        // The action is broadcast with no extras; whatever receives it decides what to show.
        getContext().sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_PERMISSION_DENIAL"));
    }
}
