/*
 * Keeps one process-wide camera driver: init creates the single instance, openDriver opens the
 * back camera on a surface and picks the sizes, startPreview and stopPreview bracket the preview,
 * and requestPreviewFrame and requestAutoFocus arm one-shot callbacks that post back to a caller's
 * Handler. The handler fields are the state shared with those callbacks. Each callback takes and
 * clears its handler under the instance lock, so one request yields at most one message.
 * getFramingRect derives the scan square from surfaceResolution, and buildLuminanceSource scales
 * that square into frame pixels. Calls go init, openDriver, startPreview, then requests;
 * stopPreview comes before closeDriver.
 */
package com.code.scan.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * Opens the back camera for the QR scanner, shows its preview turned upright on the scanner's
 * surface and hands single preview frames to the decoder. The scan frame is a centred square on
 * that surface; the viewfinder draws the same square.
 */
@SuppressWarnings("deprecation")
public final class CameraManager {

    /**
     * Delay in milliseconds between one focus finishing and the next AUTO_FOCUS message, so the
     * camera refocuses about every 1.5 s while frames are scanned.
     */
    private static final long AUTO_FOCUS_INTERVAL = 1500L;

    /**
     * Set once by init and never cleared; getInstance returns null until init has run, and
     * ViewfinderView.onDraw checks for that.
     */
    private static CameraManager cameraManager;

    private final Context context;
    private Camera camera;
    /**
     * True between startPreview and stopPreview; frame and focus requests are ignored while it is
     * false.
     */
    private boolean previewing;
    /**
     * Size of the surface the preview fills, in its own (portrait) coordinates.
     */
    private Point surfaceResolution;
    /**
     * Preview size the camera delivers, landscape as the sensor gives it.
     */
    private Point cameraResolution;
    /**
     * Cached by getFramingRect and reset to null whenever the camera is opened or closed, so it is
     * worked out again from the current surface size.
     */
    private Rect framingRect;

    /**
     * Targets of the pending one-shot callbacks; null means no request is outstanding, and
     * stopPreview clears them so a late callback sends nothing.
     */
    private Handler previewHandler;
    private int previewMessage;
    private Handler autoFocusHandler;
    private int autoFocusMessage;

    /**
     * Only the first call has an effect; keeping the application context means the singleton holds
     * no activity.
     */
    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager(context.getApplicationContext());
        }
    }

    public static CameraManager getInstance() {
        return cameraManager;
    }

    private CameraManager(Context context) {
        this.context = context;
    }

    /**
     * Throws when the camera cannot be opened, e.g. without the camera permission.
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        // Opening again while the camera is held does nothing and keeps the earlier surface.
        if (camera != null) {
            return;
        }
        // Camera.open() without an id opens the first back-facing camera and returns null when the
        // device has none.
        Camera theCamera = Camera.open();
        if (theCamera == null) {
            throw new IOException("no back camera");
        }
        try {
            theCamera.setPreviewDisplay(holder);
            // The surface frame can be empty before layout; the display size is used then.
            Rect frame = holder.getSurfaceFrame();
            if (frame != null && frame.width() > 0 && frame.height() > 0) {
                surfaceResolution = new Point(frame.width(), frame.height());
            } else {
                WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                surfaceResolution = new Point(manager.getDefaultDisplay().getWidth(),
                        manager.getDefaultDisplay().getHeight());
            }
            Camera.Parameters parameters = theCamera.getParameters();
            Camera.Size size = findPreviewSize(parameters.getSupportedPreviewSizes());
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
                theCamera.setParameters(parameters);
            }
            // Read back from the camera, so cameraResolution holds the size the driver actually
            // applied; with no preview size at all the surface size is used, turned to landscape.
            Camera.Size previewSize = theCamera.getParameters().getPreviewSize();
            cameraResolution = previewSize == null ? new Point(surfaceResolution.y, surfaceResolution.x)
                    : new Point(previewSize.width, previewSize.height);
            // Turns only the on-screen preview a quarter; the frame bytes stay landscape, which is
            // why DecodeThread rotates them.
            theCamera.setDisplayOrientation(90);
        } catch (IOException | RuntimeException e) {
            // Any failure releases the camera before rethrowing, so camera stays null and a later
            // openDriver can try again.
            theCamera.release();
            throw e;
        }
        camera = theCamera;
        framingRect = null;
    }

    /**
     * The preview size whose shape is closest to the (turned) surface.
     */
    private Camera.Size findPreviewSize(List<Camera.Size> sizes) {
        // Null makes openDriver keep the camera's default preview size.
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        // Example: a 1080×1920 surface gives rate 1.78, so a 1920×1080 preview (1.78) wins over
        // 1280×960 (1.33).
        float rate = (float) surfaceResolution.y / surfaceResolution.x;
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            // Only a strictly closer ratio replaces best, so on a tie the earlier size in the list
            // is kept.
            if (best == null || Math.abs((float) size.width / size.height - rate)
                    < Math.abs((float) best.width / best.height - rate)) {
                best = size;
            }
        }
        return best;
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            // Stopping first disarms the pending callbacks before the camera is freed.
            stopPreview();
            camera.release();
            camera = null;
            framingRect = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            // Disarms any frame request still pending before the preview stops.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            // A focus or frame callback that still arrives finds null here and posts nothing.
            previewHandler = null;
            autoFocusHandler = null;
            previewing = false;
        }
    }

    /**
     * The next preview frame goes to handler as message, with the frame width and height as
     * arg1/arg2 and the bytes (NV21) as obj.
     */
    public synchronized void requestPreviewFrame(Handler handler, int message) {
        // Only one frame is asked for. The caller must ask again for each next frame, which
        // DecodeHandler does after every failed decode.
        if (camera != null && previewing) {
            previewHandler = handler;
            previewMessage = message;
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    /**
     * Focuses once; message is sent to handler a moment after the focus ends, to ask again.
     */
    public synchronized void requestAutoFocus(Handler handler, int message) {
        if (camera != null && previewing) {
            autoFocusHandler = handler;
            autoFocusMessage = message;
            try {
                camera.autoFocus(autoFocusCallback);
            } catch (RuntimeException e) {
                // A camera without auto focus still scans at its fixed focus.
                autoFocusHandler = null;
            }
        }
    }

    /**
     * Takes and clears previewHandler under the instance lock, so each requestPreviewFrame hands
     * on at most one frame.
     */
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera theCamera) {
            Handler handler;
            synchronized (CameraManager.this) {
                handler = previewHandler;
                previewHandler = null;
            }
            if (handler != null && cameraResolution != null) {
                // arg1 and arg2 are the landscape sensor width and height, for example 1920 and
                // 1080, not the upright size.
                handler.obtainMessage(previewMessage, cameraResolution.x, cameraResolution.y, data)
                        .sendToTarget();
            }
        }
    };

    /**
     * The handler is taken once, as in the preview callback. Sending the message after a delay
     * spaces the focus requests instead of focusing back to back.
     */
    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera theCamera) {
            Handler handler;
            synchronized (CameraManager.this) {
                handler = autoFocusHandler;
                autoFocusHandler = null;
            }
            if (handler != null) {
                // obj carries the focus success as a Boolean; DecodeHandler looks only at what.
                handler.sendMessageDelayed(handler.obtainMessage(autoFocusMessage, success),
                        AUTO_FOCUS_INTERVAL);
            }
        }
    };

    /**
     * The scan square on the preview surface: centred, three fifths of the shorter side. Null
     * before the camera is opened.
     */
    public synchronized Rect getFramingRect() {
        // Example: a 1080×1920 surface gives side 1080*3/5 = 648, left (1080-648)/2 = 216 and top
        // (1920-648)/2 = 636, so the square runs from 216,636 to 864,1284.
        if (framingRect == null && surfaceResolution != null) {
            int side = Math.min(surfaceResolution.x, surfaceResolution.y) * 3 / 5;
            int left = (surfaceResolution.x - side) / 2;
            int top = (surfaceResolution.y - side) / 2;
            framingRect = new Rect(left, top, left + side, top + side);
        }
        return framingRect;
    }

    /**
     * Wraps a frame that is already turned upright (width and height of the turned frame) and cuts
     * it to the scan square, scaled from the surface to the frame.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getFramingRect();
        // The whole frame is read when no camera has been opened yet.
        if (rect == null) {
            return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        }
        // Scales surface coordinates to frame pixels on each axis. Example: a 720×1280 frame on
        // the 1080×1920 surface above gives left 216*720/1080 = 144 and top 636*1280/1920 = 424.
        int left = rect.left * width / surfaceResolution.x;
        int top = rect.top * height / surfaceResolution.y;
        // right and bottom are clamped to the frame, so rounding cannot give a crop past its edge.
        int right = Math.min(width, rect.right * width / surfaceResolution.x);
        int bottom = Math.min(height, rect.bottom * height / surfaceResolution.y);
        return new PlanarYUVLuminanceSource(data, width, height, left, top, right - left,
                bottom - top, false);
    }
}
