/*
 * Records a clip while the record button is held, then lets the user replay it, discard it or
 * publish it. A long press starts the recorder and a 50 ms handler loop that copies the button's
 * elapsed time into its progress until gestureCancelled is set. Lifting at 5000 ms or more, or the
 * button's onOver, sends message 0, which releases the recorder, stores the file path in
 * recordPath and swaps in the play, delete and send controls. Sending uploads the file with
 * QiniuUploader, registers the returned key through PindaoApi.addStory and finishes with the path
 * as the result. A permission-denial broadcast replaces the camera view with a black placeholder.
 */
package com.privivia.channel.ui.smalltownstory;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.BaseActivity;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.network.upload.QiniuUploader;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.LogUtils;
import com.privivia.channel.view.RecordedButton;
import com.privivia.channel.view.MovieRecorderView;
import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public class XC_ChannelVideoActivity extends BaseActivity implements
        View.OnClickListener {
    private ImageView deleteButton;
    private ImageView sendButton;
    private ImageView playButton;
    private MediaPlayer mediaPlayer;
    private MovieRecorderView recordingView;
    private RecordedButton recordButton;
    private TextView tipsView;
    /**
     * True from onResume until onSaveInstanceState; onRecordFinished does nothing while it is
     * false, so a finish message that arrives after the state is saved leaves the preview controls
     * hidden.
     */
    private boolean resumed = true;
    private boolean hasRecorded = false;
    private boolean cameraAllowed = true;
    private boolean flashEnabled = false;
    private boolean cameraFront = true;
    /**
     * Empty until onRecordFinished stores the recorded file's path, and empty again after clear;
     * play and send both check it, so an empty value means there is nothing to play or publish.
     */
    private String recordPath = "";
    /**
     * Cleared when a long press starts and set on lift or onOver; message 1 reschedules itself
     * only while it is false, so setting it ends the progress loop at its next tick.
     */
    private boolean gestureCancelled = false;

    @Override
    public Object getParam(int key) {
        return null;
    }

    @Override
    public void onResult(Object result, int key) {

    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

    @Override
    protected void onCreate(Bundle persistentState) {
        // initViews must run first because initListeners attaches listeners to the views it looks
        // up.
        super.onCreate(persistentState);
        setContentView(R.layout.xc_view_channelvideo);
        initViews();
        initListeners();
    }

    private void initViews() {
        recordingView = (MovieRecorderView) findViewById(R.id.movieRecorderView);
        deleteButton = (ImageView) findViewById(R.id.video_delete);
        sendButton = (ImageView) findViewById(R.id.video_send);
        playButton = (ImageView) findViewById(R.id.video_play);
        recordButton = (RecordedButton) findViewById(R.id.rb_start_video);
        tipsView = (TextView) findViewById(R.id.tips);
        recordingView.setListener(this);
        // The recorder stops its bar at 10 * 1000 ms = 10 seconds; recordButton.setMax is kept
        // in step with it.
    }

    private void initListeners() {
        IntentFilter permissionFilter = new IntentFilter("com.privivia.channel.constant.ACTION_PERMISSION_DENIAL");
        registerReceiver(permissionReceiver, permissionFilter);
        playButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        recordButton.setMax(10 * 1000);
        recordButton.setOnGestureListener(new RecordedButton.OnGestureListener() {
            @Override
            public void onClick() {
                System.out.println("");
            }

            @Override
            public void onLongClick() {
                tipsView.setVisibility(View.GONE);
                recordingView.startRecord(null);
                // Cleared before the first tick is queued; if it were left true from an earlier
                // lift, the first message 1 would end the loop at once and the progress bar would
                // not move.
                gestureCancelled = false;
                Log.i("time", "onLongClick: time:"
                        + recordButton.getTimeCount());
                // The first tick comes after 50 ms and each tick queues the next, which gives
                // about 20 progress updates a second, or around 200 over the full 10000 ms.
                handler9.sendEmptyMessageDelayed(1, 50);
            }

            @Override
            public void onLift() {
                tipsView.setVisibility(View.VISIBLE);
                // Set here so the progress loop stops whichever branch below runs.
                gestureCancelled = true;
                // Threshold example: a lift at 4800 ms takes the discard branch, while a lift at
                // 5200 ms posts message 0 and keeps the file.
                if (recordButton.getTimeCount() >= 5000) {
                    handler9.sendEmptyMessage(0);
                } else {
                    // Too short: discard the recording and go back to preview
                    if (recordingView.getmRecordFile() != null) {
                        recordingView.getmRecordFile().delete();
                    }
                    recordingView.stopRecord();
                    recordingView.resetRecord();
                    recordingView.setReleaseVisible(false);
                    SApplication.showToastRes(R.string.toast_too_shot);
                    recordingView.resetPreview();
                }
            }

            @Override
            public void onOver() {
                // Reached when the button reports it is over; finishRecord puts the button in its
                // finished state, and the clip is kept with no length check.
                gestureCancelled = true;
                recordButton.finishRecord();
                handler9.sendEmptyMessage(0);
            }
        });
    }

    @SuppressLint("HandlerLeak")
    private Handler handler9 = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    recordButton.setEnabled(false);
                    onRecordFinished();
                    break;
                case 1:
                    if (!gestureCancelled) {
                        recordButton.setProgress(recordButton.getTimeCount());
                        Log.i("video", "handleMessage: " + recordButton.getTimeCount());
                        handler9.sendEmptyMessageDelayed(1, 50);
                    }
                    break;
            }
        }
    };

    /**
     * Registered in initListeners and unregistered in onDestroy; the action check ignores any
     * other intent, and on denial cameraAllowed is cleared and the recorder view is hidden behind
     * a black placeholder.
     */
    BroadcastReceiver permissionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.privivia.channel.constant.ACTION_PERMISSION_DENIAL".equals(intent.getAction())) {
                cameraAllowed = false;
                recordingView.setVisibility(View.GONE);
                findViewById(R.id.v_movieRecorderView).setVisibility(View.VISIBLE);
                findViewById(R.id.v_movieRecorderView).setBackgroundColor(Color.BLACK);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // The recorder is released and resumed cleared as soon as state is saved; onResume sets
        // resumed back to true but does not reopen the recorder itself.
        super.onSaveInstanceState(state);
        resumed = false;
        recordingView.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only stops playback; the player object is kept, and playVideo resets it before any
        // reuse.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    @Override
    public void onDestroy() {
        // Stops only a player that is playing, then drops the reference; the receiver registered
        // once per onCreate is unregistered here.
        super.onDestroy();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer = null;
        unregisterReceiver(permissionReceiver);
    }

    private void onRecordFinished() {
        // Skipped once state has been saved; otherwise the recorder is released, its file's
        // absolute path is saved in recordPath, and the preview controls take the record button's
        // place.
        if (resumed) {
            recordingView.release();
            recordPath = recordingView.getmRecordFile().getAbsolutePath();
            showPreviewControls(recordPath);
        }
    }

    @Override
    public void onClick(View paramView) {
        // Clicks the helper reports as repeats within 400 ms are ignored, which keeps a double tap
        // from publishing or deleting twice.
        if (!AppUtils.isRapidRepeat(400)) {
            switch (paramView.getId()) {
                case R.id.app_title_left_tv:
                    onBackPressed();
                    break;
                case R.id.video_delete:
                    clear();
                    break;
                case R.id.video_send:
                    // Send works only once a clip has been finished and not yet cleared.
                    if (!AppUtils.isEmptyString(recordPath)) {
                        Intent intent = new Intent("com.privivia.channel.constant.ACTION_VIDEO_PATH");
                        LogUtils.logInfo("视频路径： " + recordingView.getmRecordFile().getAbsolutePath());
                        intent.putExtra("path", recordPath);
                        publishVideo(recordingView.getmRecordFile().getAbsolutePath());
                    }
                    break;
                case R.id.video_play:
                    if (!AppUtils.isEmptyString(recordPath)) {
                        playVideo(0, recordPath);
                    }
                    break;
                case R.id.iv_pre_camera:
                    recordingView.switchCamera();
                    break;
            }
        }
    }


    private void publishVideo(final String filePath) {
        // The send button stays disabled while the upload and the story call run; each failure
        // path enables it again, while success finishes the activity.
        sendButton.setEnabled(false);
        // Upload credentials come from preferences, with an empty string when no value is stored.
        String bucket = SApplication.prefs.getString("dynamic_bucket", "");
        String token = SApplication.prefs.getString("dynamic_token", "");
        JSONObject ext = new JSONObject();
        QiniuUploader.getInstance().upload(token, bucket, filePath, new QiniuUploader.UploadCallback() {
            @Override
            public void onSuccess(String key) {
                // The story call registers the upload's key, not the local path; only when that
                // call succeeds does the activity return RESULT_OK with the local file path under
                // "path".
                PindaoApi.addStory(key, new HttpCallbacks.ResponseListener() {
                    @Override
                    public void onSuccess(Object obj) {
                        hideLoading();
                        SApplication.showToastText("发布成功");
                        Intent intent = new Intent("com.privivia.channel.constant.ACTION_VIDEO_PATH");
                        LogUtils.logInfo("视频路径： " + recordingView.getmRecordFile().getAbsolutePath());
                        intent.putExtra("path", filePath);
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onFailure(Object obj) {
                        hideLoading();
                        sendButton.setEnabled(true);
                    }
                });
            }

            @Override
            public void onError(ResponseInfo responseInfo) {
                hideLoading();
                sendButton.setEnabled(true);
                SApplication.showToastText("发布失败");
            }
        });

    }


    private void showPreviewControls(String path) {
        // Swaps the record button for the three preview controls; clear reverses exactly this.
        recordButton.setVisibility(View.GONE);
        recordButton.setEnabled(false);
        playButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.VISIBLE);
    }


    public void clear() {
        // Undoes a finished recording: any player is stopped and detached, the recorded file is
        // deleted, recordPath is emptied so play and send do nothing, the camera is reopened and
        // the record button comes back.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.setDisplay(null);
        }
        mediaPlayer = null;
        playButton.setVisibility(View.GONE);
        recordingView.getmRecordFile().delete();
        recordPath = "";
        recordingView.openDefaultCamera();
        recordButton.setVisibility(View.VISIBLE);
        recordButton.setEnabled(true);
        playButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        sendButton.setVisibility(View.GONE);
    }

    protected void playVideo(final int position, String path) {
        try {
            // One MediaPlayer is created lazily and reused; reset returns it to the idle state
            // that MediaPlayer requires before setDataSource, so a replay after completion or a
            // stop works.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(path);
            // prepare runs synchronously, and output goes to the recorder's own surface, so
            // playback appears where the camera preview was.
            mediaPlayer.prepare();
            mediaPlayer.setDisplay(recordingView.getSurfaceview().getHolder());
            mediaPlayer
                    .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // Seeks to the requested position in milliseconds (0 from the play
                            // button) before starting, and hides the play button while playing.
                            mediaPlayer.seekTo(position);
                            mediaPlayer.start();
                            playButton.setVisibility(View.GONE);
                        }
                    });
            mediaPlayer
                    .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            if (mediaPlayer != null) {
                                // At the end of the clip the player is stopped and the play button
                                // shown again; the next tap goes back through reset and prepare.
                                mediaPlayer.stop();
                            }
                            playButton.setVisibility(View.VISIBLE);
                        }
                    });
        } catch (Exception e) {
            // A failure while setting up playback is only printed, leaving the play button as it
            // was.
            e.printStackTrace();
        }
    }


    @Override
    public void finish() {
        // The recorder is released on every finish path, including after publishing; the
        // transition has no enter animation and leaves through push_bottom_out.
        recordingView.release();
        super.finish();
        overridePendingTransition(0, R.anim.push_bottom_out);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result from an activity started here closes this screen.
        finish();
    }

}
