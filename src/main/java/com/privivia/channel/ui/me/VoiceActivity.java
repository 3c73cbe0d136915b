/*
 * Records or plays a voice clip, depending on the "is_record" extra. In record mode,
 * AudioRecordButton reports each finished recording, which is broadcast with its length and path
 * before the screen closes. In play mode, the title depends on "is_me", your own clip also gets a
 * delete action, and the clip is requested through MemberProfilePresenter. onResult handles
 * numeric codes that show loading, start playback, report failures and drive the progress view.
 * togglePlay starts, pauses and resumes AudioPlayer together with a background countdown thread.
 * That thread posts mm:ss text to the UI through handler, and the two threads coordinate through
 * the shared playSeconds, timerPaused, finished and timerThread fields.
 */
package com.privivia.channel.ui.me;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.MediaPresenter;
import com.privivia.channel.activity2.MemberProfilePresenter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.record.AudioPlayer;
import com.privivia.channel.record.AudioRecordButton;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.view.RecoderProgress;

/**
 * 语音录制与播放页面
 *
 */
public class VoiceActivity extends SwipeBackActivity implements View.OnClickListener {
    private AudioRecordButton recordButton;
    private ImageView iconView;

    private Handler handler;// 更新文字的handler
    private String path;// 文件路径
    private MediaPresenter presenter;
    public static int maxTime = 60000; // 最长时间
    public static int minTime = 1000; // 录音时间太短
    private RecoderProgress recorderProgress;
    /**
     * Passed to the progress view as its color below the minimum time and its normal color.
     */
    private static int lowMinColor = 0xfffc2828;
    private static int progressColor = 0xffffd731;
    /**
     * The value shown by the countdown. It starts at duration on each fresh play and the timer
     * thread lowers it by one per tick.
     */
    private long playSeconds;
    /**
     * Filled by AppUtils.loadVoiceDuration and used as the countdown's starting value.
     */
    private long duration = 0; // 录音时间
    private boolean isPlaying;// 判断是否正在播放
    private boolean isPaused;// true:暂停
    private TextView timeText;
    private Object lock = new Object();
    /**
     * Each timer loop keeps running only while this field still points to its own thread. Setting
     * it to null, or starting a new timer, makes the old loop exit at its next check.
     */
    private volatile Thread timerThread;
    /**
     * Set in onDestroy so the timer loop stops.
     */
    private boolean finished;
    private boolean timerPaused;
    private boolean isMe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);

        initViews();
        initPresenter();
        initRecordButton();
    }

    private void initViews() {
        handler = new Handler();
        timeText = (TextView) findViewById(R.id.tv_record);
        path = getIntent().getStringExtra("path");
        if (getIntent().getBooleanExtra("is_record", false)) {// 是录音页面
            setTitleBar(R.string.title_record_my_voice, true);
        } else {
            isMe = getIntent().getBooleanExtra("is_me", false);// 是否是自己的录音
            if(isMe) {
                setTitleBar(R.string.title_my_voice, true);
                setRightText(R.string.title_delete);
            } else {
                setTitleBar(R.string.title_friend_voice, true);
            }
            // In play mode the duration is loaded at once. The call also receives timeText and
            // handler to work with.
            duration = AppUtils.loadVoiceDuration(timeText, path, handler, true, 1, isMe);
        }
        recordButton = (AudioRecordButton) findViewById(R.id.rl_record);
        iconView = (ImageView) findViewById(R.id.iv_record);
        recorderProgress = (RecoderProgress) findViewById(R.id.recorder_progress);
        recorderProgress.setMaxTime(maxTime);
        recorderProgress.setMinRecordertime(minTime);
        recorderProgress.setLowMinTimeProgressColor(lowMinColor);
        recorderProgress.setProgressColor(progressColor);
    }

    private void initPresenter() {
        presenter = new MediaPresenter(this);
        initPlayerIfNeeded();
    }

    private void initRecordButton() {
        if (getIntent().getBooleanExtra("is_record", false)) {
            // Record mode: finished recordings go to recordListener, and the button also gets this
            // activity as its listener.
            recordButton.setAudioFinishRecorderListener(recordListener);
            recordButton.setListener(this);
        } else {
            // Play mode: the long press is removed, and a tap on the button reaches onClick, which
            // toggles playback.
            recordButton.setOnLongClickListener(null);
            recordButton.setOnClickListener(this);
        }
    }

    private void confirmDelete() {
        AppUtils.showConfirmDialog(this, R.string.dialog_msg_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After confirmation the presenter performs the delete. A later onResult with code
                // -2 closes the screen.
                presenter.startDeleteVoice();
            }
        }, new int[0]);
    }

    private void initPlayerIfNeeded() {
        if (!getIntent().getBooleanExtra("is_record", false)) {
            // The voice is only loaded in play mode. Record mode has nothing to play.
            new MemberProfilePresenter(this).loadVoice();
        }
    }

    /** 录音完成后的回调 ***/
    AudioRecordButton.AudioFinishListener recordListener = new AudioRecordButton.AudioFinishListener() {

        @Override
        public void onFinished(float seconds, String path) {
            Intent intent = new Intent("com.privivia.channel.constant.ACTION_VOICE_PATH");
            intent.putExtra("seconds", seconds);
            intent.putExtra("path", path);
            // setPackage limits the broadcast to receivers in this app.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
            finish();
        }

    };

    private void togglePlay() {
        // There are three states: not playing starts playback, playing pauses it, and paused
        // resumes it. Each change updates the icon, the timer and the player together.
        if (isPlaying) {
            if (isPaused) {
                isPaused = false;
                showPlayingIcon();
                resumeTimer();
                AudioPlayer.resume();
            } else {
                isPaused = true;
                showPausedIcon();
                pauseTimer();
                AudioPlayer.pause();
            }
        } else {
            isPlaying = true;
            // A fresh play always counts down from the full duration.
            playSeconds = duration;
            showPlayingIcon();
            AudioPlayer.play(path, new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Clearing timerThread makes the countdown loop exit at its next check. The
                    // text is then changed to the replay label.
                    timerThread = null;
                    timeText.setText(R.string.tv_replay);
                    isPlaying = false;
                    isPaused = false;
                    SApplication.showToast(R.string.toast_play_finish);
                    showPausedIcon();
                }
            });
            startTimer();
        }
    }

    private void pauseTimer() {
        // Only sets the flag. The timer thread sees it on its next tick and blocks in wait() until
        // resumeTimer notifies it.
        timerPaused = true;
    }

    private void resumeTimer() {
        timerPaused = false;
        // notify() must be called while holding the same monitor the timer waits on, which is
        // timerThread. The null check covers the case where no timer is running.
        if (timerThread != null) {
            synchronized (timerThread) {
                timerThread.notify();
            }
        }
    }

    public void startTimer() {
        // A new thread is created for each fresh play. Because the loop checks timerThread, an
        // older loop stops once this assignment replaces it.
        timerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Ticks about once a second until the count goes below 0, playback completes or
                // the activity is destroyed. Each tick posts the text to the UI thread.
                while (playSeconds >= 0 && !finished && timerThread == Thread.currentThread()) {
                    // The text is built on the UI thread, so it reads playSeconds at the moment
                    // the post runs, not when it was queued.
                    handler.post(new Runnable() {
                        public void run() {
                            String wz = "";
                            // The value is split into minutes and seconds, each shown with two
                            // digits. For example, 75 gives "01:15", 605 gives "10:05" and 9 gives
                            // "00:09".
                            if (playSeconds > 60) {
                                long minutes = playSeconds / 60;
                                long seconds = playSeconds - minutes * 60;
                                if (minutes < 10) {
                                    if (seconds < 10) {
                                        wz = "0" + minutes + ":" + "0" + seconds;
                                    } else {
                                        wz = "0" + minutes + ":" + seconds;
                                    }
                                } else {
                                    if (seconds < 10) {
                                        wz = minutes + ":" + "0" + seconds;
                                    } else {
                                        wz = minutes + ":" + seconds;
                                    }
                                }
                            } else {
                                wz = "00:" + ((playSeconds < 10) ? ("0" + playSeconds) : (playSeconds)) + "";
                            }
                            timeText.setText(wz);
                        }
                    });
                    // While paused, the value goes up by one (never above duration) and the thread
                    // then blocks until resumeTimer or onDestroy notifies it.
                    if (timerPaused) {
                        synchronized (timerThread) {
                            try {
                                if (playSeconds < duration) {
                                    playSeconds++;
                                }
                                timerThread.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        try {
                            // Each running tick sleeps about a second and then counts down by one.
                            // The loop ends once the value drops below 0.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        playSeconds--;
                    }
                }
            }
        });
        timerThread.start();
    }

    @Override
    protected void onPause() {
        AudioPlayer.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // finished is set before waking the timer, so a paused timer can see it and exit. The
        // player is released after that.
        finished = true;
        resumeTimer();
        AudioPlayer.release();
        super.onDestroy();
    }

    @Override
    protected ChannelPresenter getController() {
        return presenter;
    }

    @Override
    public Object getParam(int id) {
        // Only id -4 is answered, with the current clip path. Any other id gets null.
        switch (id) {
            case -4:
                return path;
        }
        return null;
    }

    @Override
    public void onResult(Object obj, int what) {
        switch (what) {
            case 3:
                hideLoading();
                break;

            case 1:
                showLoading();
                break;

            case -2:
                hideLoading();
                finish();
                break;

            // Stores the downloaded path, reloads its duration and calls togglePlay. When nothing
            // is playing, this starts playback from the new duration.
            case 104:
                hideLoading();
                path = obj.toString();
                duration = AppUtils.loadVoiceDuration(timeText, path, handler, true, 1, isMe);
                togglePlay();
                break;

            case 103:
                hideLoading();
                // Clearing isPlaying means the next tap starts a fresh play instead of trying to
                // pause.
                isPlaying = false;
                SApplication.showToast(R.string.toast_download_failure);
                break;

            // Unlike 104, the duration is not reloaded, so the countdown uses the last loaded
            // value.
            case 105:
                path = obj.toString();
                togglePlay();
                break;

            case 136:
                showPlayingIcon();
                recorderProgress.startProgress();
                break;

            case 137:
                recorderProgress.stopProgress();
                showPausedIcon();
                break;
        }
    }

    private void showPlayingIcon() {
        iconView.setImageResource(R.drawable.play_voice);
        // The play_voice drawable must be an AnimationDrawable, or this cast fails.
        AnimationDrawable drawable = (AnimationDrawable) iconView.getDrawable();
        drawable.start();
    }

    private void showPausedIcon() {
        iconView.setImageResource(R.drawable.ic_voice3);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_record:
                togglePlay();
                break;

            case R.id.app_title_left_tv:
                finish();
                break;

            case R.id.app_title_right_tv:
                confirmDelete();
                break;
        }
    }

}
