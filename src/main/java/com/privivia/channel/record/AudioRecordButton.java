/*
 * A press-and-hold button that drives a recorder object and reports how long the finished
 * recording is and its file path. A long click starts the recorder. The button registers itself
 * with the recorder and implements a(), b() and c() by posting messages to stateHandler.
 * stateHandler then starts a 100 ms timer thread, or shows or hides the dialog; when a
 * ResultHandler is set, it sends codes 136 and 137 to that handler instead. Touch moves switch
 * between the normal, recording and want-to-cancel states by finger position, and handleTouchUp
 * chooses too-short, finish or cancel on release.
 */
package com.privivia.channel.record;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.privivia.channel.R;
import com.privivia.channel.common.AppConstants;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.utils.FileUtils;
import com.privivia.channel.utils.LogUtils;

import java.io.IOException;

public class AudioRecordButton extends Button implements com.buihha.audiorecorder.b.a_2 {

    private ResultHandler stateListener;
    private boolean showText;


    /**
     * Message codes handled by stateHandler; the callbacks below post them so the work runs on the
     * thread that created the button.
     */
    private static final int HANDLER_START_RECORD = 0x110;
    private static final int HANDLER_SHOW_DIALOG = 0x113;
    private static final int HANDLER_FINISHED = 0x112;

    /**
     * Values for setRecordState, which acts only when the new value differs from the current one.
     */
    private static final int RECORD_STATE_NORMAL = 1;
    private static final int RECORD_STATE_RECORDING = 2;
    private static final int RECORD_STATE_WANT_TO_CANCEL = 3;

    private int recordState = RECORD_STATE_NORMAL;
    private boolean isRecording = false;
    /**
     * Elapsed recording time in seconds, raised by 0.1 on each 100 ms tick of timerTask and
     * compared with 1.0 in handleTouchUp.
     */
    private float recordSeconds = 0.0f;

    private AudioRecordButton.AudioFinishListener finishListener;

    private RecordDialogManager dialogManager;
    private com.buihha.audiorecorder.b audioRecorder;

    /**
     * Set only by the long-click listener, so handleTouchUp can tell a short tap that started
     * nothing from a hold.
     */
    private boolean longPressTriggered;

    public AudioRecordButton(Context context) {
        this(context, null);
    }

    public AudioRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        dialogManager = new RecordDialogManager(getContext());

        audioRecorder = com.buihha.audiorecorder.b.a(AppConstants.AUDIO_RECORD_DIR);
        audioRecorder.a(this);

        // Recording starts on a long click, not on ACTION_DOWN; returning false leaves the long
        // click unconsumed.
        setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                longPressTriggered = true;
                try {
                    LogUtils.logInfo("开始录音1");
                    audioRecorder.a();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
    }

    public void setListener(ResultHandler listener) {
        stateListener = listener;
    }

    public interface AudioFinishListener {
        void onFinished(float seconds, String filePath);
    }

    public void setAudioFinishRecorderListener(AudioFinishListener listener) {
        finishListener = listener;
    }

    /**
     * Posts a message instead of acting directly, so the state change happens on the handler's
     * thread whatever thread calls this.
     */
    @Override
    public void a() {
        stateHandler.sendEmptyMessage(HANDLER_START_RECORD);
    }

    @Override
    public void b() {
        stateHandler.sendEmptyMessage(HANDLER_SHOW_DIALOG);
    }

    @Override
    public void c() {
        stateHandler.sendEmptyMessage(HANDLER_FINISHED);
    }

    /**
     * Runs on its own thread and ticks every 100 ms while isRecording is true; resetState clears
     * that flag, which ends the loop. Example: a 2.5 s hold gives about 25 ticks, so recordSeconds
     * ends near 2.5.
     */
    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            while (isRecording) {
                try {
                    Thread.sleep(100);
                    recordSeconds += 0.1f;
                    stateHandler.sendEmptyMessage(0x111);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private Handler stateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_START_RECORD:
                    // isRecording is set before the thread starts so the loop does not exit at
                    // once.
                    isRecording = true;
                    new Thread(timerTask).start();
                    break;
                case HANDLER_SHOW_DIALOG:
                    // When a ResultHandler is set, it replaces the built-in dialog and receives
                    // code 136; the dialog is shown only when no handler is set.
                    if (stateListener != null) {
                        stateHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                stateListener.onResult(null, 136);
                            }
                        });
                    } else {
                        dialogManager.showDialog();
                    }
                    break;
                case HANDLER_FINISHED:
                    // Matches the show case: code 137 goes to the handler, or else the dialog is
                    // dismissed.
                    if (stateListener != null) {
                        stateHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                stateListener.onResult(null, 137);
                            }
                        });
                    } else {
                        dialogManager.dismissDialog();
                    }
                    break;
            }
        }
    };

    /**
     * Posted on ACTION_DOWN with a 60 s delay and removed on ACTION_UP and ACTION_CANCEL; if it
     * fires, handleTouchUp gets a null event and returns true without passing any touch to the
     * superclass.
     */
    Runnable longPressTask = new Runnable() {//用户长按超过1min没有动作就释放结束录音
        @Override
        public void run() {
            handleTouchUp(null);
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Clearing state first drops any flags left from an earlier press before the 60 s
                // timeout is set.
                resetState();
                FileUtils.createCacheDirs();
                setRecordState(RECORD_STATE_RECORDING);
                stateHandler.postDelayed(longPressTask, 60 * 1000);//1min
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves change nothing until the timer has started; after that, leaving the bounds
                // switches to want-to-cancel and coming back switches to recording.
                if (isRecording) {
                    if (isOutOfBounds(x, y)) {
                        setRecordState(RECORD_STATE_WANT_TO_CANCEL);
                    } else {
                        setRecordState(RECORD_STATE_RECORDING);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                stateHandler.removeCallbacks(longPressTask);
                return handleTouchUp(event);
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture calls d() on the recorder, runs c() to close the dialog or
                // notify the handler, resets state and removes the pending timeout.
                audioRecorder.d();
                c();
                resetState();
                stateHandler.removeCallbacks(longPressTask);
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        audioRecorder.c();
        super.onDetachedFromWindow();
    }

    /**
     * Settles a release. With no long click nothing was started, so only state is reset.
     * Otherwise, not yet recording or under 1.0 s counts as too short. In the recording state it
     * finishes and passes recordSeconds and the recorder's e() value to finishListener; in
     * want-to-cancel it drops the take. Example: a release at 0.7 s takes the too-short branch,
     * and a release at 3.2 s in the recording state reports 3.2.
     */
    private boolean handleTouchUp(MotionEvent event) {
        if (!longPressTriggered) {//没有长按中断录音
            resetState();
            return event != null ? super.onTouchEvent(event) : true;
        }
        if (!isRecording || recordSeconds < 1.0f)//录音时间过短，则提示录音过短的提示
        {
            dialogManager.showTooShortState();
            // The toast appears only when the recorder's b() returns true.
            if (audioRecorder.b()) {
                SApplication.showToast(R.string.tooshort);
            }
            audioRecorder.d();
            // With a handler set, finishing happens at once; without one, HANDLER_FINISHED is sent
            // after 1300 ms.
            if (stateListener != null) {//结束录音回调
                c();
            } else {
                stateHandler.sendEmptyMessageDelayed(HANDLER_FINISHED, 1300);
            }
        } else if (recordState == RECORD_STATE_RECORDING) {
            c();//结束录音回调
            //release
            audioRecorder.c();
            //callbackToActivity
            if (finishListener != null) {
                finishListener.onFinished(recordSeconds, audioRecorder.e());
            }
        } else if (recordState == RECORD_STATE_WANT_TO_CANCEL) {
            //cancel
            audioRecorder.d();
            dialogManager.dismissDialog();
        }
        // Runs on every path after a long click and clears isRecording, which stops timerTask's
        // loop.
        resetState();
        return event != null ? super.onTouchEvent(event) : true;
    }

    /**
     * 恢复状态标志以及长按监听标志
     */
    private void resetState() {
        isRecording = false;
        setRecordState(RECORD_STATE_NORMAL);
        longPressTriggered = false;
        recordSeconds = 0.0f;
    }

    /**
     * The horizontal bounds are exact, but vertically the finger may go 50 px past the top or
     * bottom. Example: on a 200 px tall button, y = 240 is inside and y = 260 is out.
     */
    private boolean isOutOfBounds(int x, int y) {
        int offset = 50;
        if (x < 0 || x > getWidth() ||
                y < -offset || y > getHeight() + offset) {
            return true;
        }
        return false;
    }

    private void setRecordState(int state) {
        // Repeated moves inside the same area redo no text or dialog updates, because the state
        // has not changed.
        if (recordState != state) {
            recordState = state;
            switch (recordState) {
                case RECORD_STATE_NORMAL:
                    if (showText) {
                        setText(R.string.normal);
                    }
                    break;
                case RECORD_STATE_RECORDING:
                    if (showText) {
                        setText(R.string.recording);
                    }
                    // The dialog switches to its recording look only once recording has begun.
                    if (isRecording) {
                        dialogManager.showRecordingState();
                    }
                    break;
                case RECORD_STATE_WANT_TO_CANCEL:
                    if (showText) {
                        setText(R.string.want_to_cancle2);
                    }
                    dialogManager.showCancelState();
                    break;
            }
        }
    }

    /**
     * setRecordState changes the button text only when this is true; it defaults to false.
     */
    public void setIsNeedShowText(boolean isshowText) {
        showText = isshowText;
    }

}
