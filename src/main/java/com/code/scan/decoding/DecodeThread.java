/*
 * Owns a Looper thread whose handler takes DECODE messages carrying a landscape NV21 frame. The
 * thread turns the brightness plane upright, crops it to the scan square through CameraManager,
 * runs MultiFormatReader and posts DECODE_SUCCEEDED or DECODE_FAILED to the handler the screen
 * returns for getParam(125). The latch makes getHandler wait until run has created that handler.
 * decode writes sourceWidth and sourceHeight and the result-point callback reads them, both on
 * this thread, to turn points into shares of the crop. QUIT ends the loop.
 */
package com.code.scan.decoding;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.code.scan.camera.CameraManager;
import com.code.scan.view.ViewfinderView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;
import com.privivia.channel.callback.ResultHandler;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * The thread that reads camera frames with the zxing reader, so the main thread stays free.
 * Without formats it looks for QR codes and the usual product bar codes.
 */
final class DecodeThread extends Thread {

    private final ResultHandler host;
    private final Hashtable<DecodeHintType, Object> hints;
    private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
    private final MultiFormatReader multiFormatReader = new MultiFormatReader();
    private Handler handler;
    /**
     * Start at 1 so the point callback never divides by zero before the first frame sets them.
     */
    private int sourceWidth = 1;
    private int sourceHeight = 1;

    DecodeThread(ResultHandler host, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        this.host = host;
        // A null or empty list falls back to QR plus the common product and 1D bar code formats.
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            decodeFormats = new Vector<BarcodeFormat>();
            decodeFormats.add(BarcodeFormat.QR_CODE);
            decodeFormats.add(BarcodeFormat.EAN_13);
            decodeFormats.add(BarcodeFormat.EAN_8);
            decodeFormats.add(BarcodeFormat.UPC_A);
            decodeFormats.add(BarcodeFormat.UPC_E);
            decodeFormats.add(BarcodeFormat.CODE_128);
            decodeFormats.add(BarcodeFormat.CODE_39);
        }
        hints = new Hashtable<DecodeHintType, Object>();
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        // The reader calls this from inside decodeWithState, so it runs on this thread while
        // sourceWidth and sourceHeight describe the frame being read.
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ResultPointCallback() {
            @Override
            public void foundPossibleResultPoint(ResultPoint point) {
                Object viewfinder = DecodeThread.this.host.getParam(126);
                if (viewfinder instanceof ViewfinderView) {
                    // Handed on as a share of the scan square, which is what the frame shows.
                    ((ViewfinderView) viewfinder).addPossibleResultPoint(new ResultPoint(
                            point.getX() / sourceWidth, point.getY() / sourceHeight));
                }
            }
        });
        // The hints are fixed here, and decodeWithState reuses them for every frame.
        multiFormatReader.setHints(hints);
    }

    /**
     * Blocks the caller until run has made the handler; an interrupt ends the wait early, and the
     * result may then be null.
     */
    Handler getHandler() {
        try {
            handlerInitLatch.await();
        } catch (InterruptedException e) {
            // continue
        }
        return handler;
    }

    @Override
    public void run() {
        // The handler must be created after Looper.prepare so that it binds to this thread's
        // looper.
        Looper.prepare();
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case DecodeHandler.DECODE:
                        decode((byte[]) message.obj, message.arg1, message.arg2);
                        break;
                    case DecodeHandler.QUIT:
                        // Leaves Looper.loop, which ends run and the thread that
                        // DecodeHandler.quit joins.
                        Looper.myLooper().quit();
                        break;
                }
            }
        };
        // Released only after handler is set, which is what getHandler waits for.
        handlerInitLatch.countDown();
        Looper.loop();
    }

    /**
     * The frame comes landscape from the sensor while the screen is upright, so its brightness
     * plane is turned a quarter clockwise before reading.
     */
    private void decode(byte[] data, int width, int height) {
        // Only the first width*height bytes, the Y plane, are copied; the NV21 colour data after
        // them is not needed.
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixel (x, y) of the landscape frame lands at row x, column height-1-y of the
                // upright frame, whose rows are height wide. Example with width 4 and height 2:
                // (0,0) goes to index 1 and (3,1) to index 6.
                rotated[x * height + height - y - 1] = data[x + y * width];
            }
        }
        // Width and height are swapped because the rotated frame is height wide and width tall.
        PlanarYUVLuminanceSource source = CameraManager.getInstance().buildLuminanceSource(rotated,
                height, width);
        sourceWidth = source.getWidth();
        sourceHeight = source.getHeight();
        Result rawResult = null;
        try {
            rawResult = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException re) {
            // no code in this frame
        } finally {
            // reset clears the reader's state between frames, whether or not this one held a code.
            multiFormatReader.reset();
        }

        // Looked up after decoding, so a screen that has dropped its handler gets no message.
        Object target = host.getParam(125);
        if (!(target instanceof Handler)) {
            return;
        }
        Handler resultHandler = (Handler) target;
        if (rawResult != null) {
            // A thumbnail of the cropped area goes along with the result as a Bitmap.
            Bitmap barcode = Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(),
                    source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
            Message.obtain(resultHandler, DecodeHandler.DECODE_SUCCEEDED, new Object[]{rawResult, barcode})
                    .sendToTarget();
        } else {
            // The failure message is what makes DecodeHandler ask for the next frame.
            Message.obtain(resultHandler, DecodeHandler.DECODE_FAILED).sendToTarget();
        }
    }
}
