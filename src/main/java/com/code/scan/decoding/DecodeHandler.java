/*
 * A small state machine drives the loop. SUCCESS means waiting to start again, PREVIEW means a
 * frame request is out, and DONE stops everything. The constructor starts the decode thread and
 * the preview, then issues the first frame and focus requests. DECODE_FAILED arms the next frame
 * request, while DECODE_SUCCEEDED halts until restartPreview. It must be built after the camera is
 * opened and quit before the camera is closed.
 */
package com.code.scan.decoding;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.code.scan.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.privivia.channel.callback.ResultHandler;

import java.util.Vector;

/**
 * Runs the scan loop of a scanner screen on the main thread: it starts the preview, asks the
 * camera for frames, lets a decode thread read them and keeps asking until one holds a code.
 * It talks to its screen through ResultHandler: getParam(125) is this handler (the decode thread
 * reports to whatever it returns, so nothing arrives once the screen dropped it), getParam(126)
 * the viewfinder; a code is sent as onResult(Object[]{Result, Bitmap}, 127), and 130 asks the
 * screen to redraw its viewfinder.
 */
public final class DecodeHandler extends Handler {

    /**
     * DECODE and QUIT go to the decode thread's handler, while DECODE_SUCCEEDED and DECODE_FAILED
     * come back here.
     */
    static final int DECODE = 1;
    static final int QUIT = 2;
    static final int DECODE_SUCCEEDED = 3;
    static final int DECODE_FAILED = 4;
    /**
     * Private because only the focus callback, armed by this handler, sends it.
     */
    private static final int AUTO_FOCUS = 5;

    private enum State {
        PREVIEW, SUCCESS, DONE
    }

    private final ResultHandler host;
    private final DecodeThread decodeThread;
    private State state;

    public DecodeHandler(ResultHandler host, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        // Bound to the main looper, so results and focus messages are handled on the UI thread
        // whichever thread creates this.
        super(Looper.getMainLooper());
        this.host = host;
        decodeThread = new DecodeThread(host, decodeFormats, characterSet);
        decodeThread.start();
        // Starting in SUCCESS lets restartPreviewAndDecode below pass its guard and issue the
        // first requests.
        state = State.SUCCESS;
        // The preview must run first, because frame and focus requests are ignored while it is
        // stopped.
        CameraManager.getInstance().startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case AUTO_FOCUS:
                // Focusing goes on for as long as frames are being scanned.
                if (state == State.PREVIEW) {
                    // Once a code is found the state is SUCCESS, so this focus loop stops until
                    // restartPreview.
                    CameraManager.getInstance().requestAutoFocus(this, AUTO_FOCUS);
                }
                break;
            case DECODE_SUCCEEDED:
                // No new frame is asked for here, so scanning pauses until restartPreview.
                state = State.SUCCESS;
                // message.obj is the Object[]{Result, Bitmap} the decode thread built.
                host.onResult(message.obj, 127);
                break;
            case DECODE_FAILED:
                // No code in this frame: the next frame is scanned.
                state = State.PREVIEW;
                CameraManager.getInstance().requestPreviewFrame(decodeThread.getHandler(), DECODE);
                break;
        }
    }

    /**
     * Scans again after a code was handled (or rejected).
     */
    public void restartPreview() {
        state = State.SUCCESS;
        restartPreviewAndDecode();
    }

    private void restartPreviewAndDecode() {
        // The guard keeps a second call from arming duplicate requests while a frame is already
        // out.
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            CameraManager.getInstance().requestPreviewFrame(decodeThread.getHandler(), DECODE);
            CameraManager.getInstance().requestAutoFocus(this, AUTO_FOCUS);
            host.onResult(null, 130);
        }
    }

    /**
     * Stops the preview and the decode thread; call it before the camera is closed.
     */
    public void quit() {
        // DONE also stops an AUTO_FOCUS message that is still handled from asking for focus again.
        state = State.DONE;
        CameraManager.getInstance().stopPreview();
        // getHandler blocks until the thread's looper is ready, so QUIT always has a target.
        Message.obtain(decodeThread.getHandler(), QUIT).sendToTarget();
        try {
            // Waits at most half a second for the decode thread to finish a frame in progress.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        // Results posted before the thread stopped are dropped, so the screen gets nothing more.
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
        removeMessages(AUTO_FOCUS);
    }
}
