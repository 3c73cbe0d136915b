// Stand-in for the org.yanzi camera helper's CameraManager (blog sample code, not published): opens the
// device camera through android.hardware.Camera, runs its preview on the caller's surface and saves a taken
// picture. A camera that cannot be opened is reported with the app's ACTION_PERMISSION_DENIAL broadcast,
// and a saved picture with ACTION_SAVE_BITMAP carrying its "path".
package org.yanzi.camera;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraManager {

    private static final String TAG = "CameraManager";
    private static final String ACTION_PERMISSION_DENIAL = "com.privivia.channel.constant.ACTION_PERMISSION_DENIAL";
    private static final String ACTION_SAVE_BITMAP = "com.privivia.channel.constant.ACTION_SAVE_BITMAP";

    private static CameraManager instance;

    private Context context;
    private Camera camera;
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    private SurfaceHolder holder;
    private float previewRate = -1f;

    /**
     * Told once the camera is open, so the caller can start the preview on its surface.
     */
    public interface CameraCallback {
        void onPreviewReady();
    }

    public static synchronized CameraManager getInstance() {
        if (instance == null) {
            instance = new CameraManager();
        }
        return instance;
    }

    public synchronized <T extends Context & CameraCallback> void openCamera(T activity) {
        context = activity.getApplicationContext();
        if (camera == null) {
            try {
                camera = Camera.open(cameraId);
            } catch (RuntimeException e) {
                Log.w(TAG, "camera can not be opened", e);
                camera = null;
            }
        }
        if (camera == null) {
            context.sendBroadcast(new Intent(ACTION_PERMISSION_DENIAL));
            return;
        }
        activity.onPreviewReady();
    }

    /**
     * previewRate is the height/width ratio of the screen the preview fills; the camera's preview size
     * closest to it is used. A rate of 0 or less keeps the camera's own size.
     */
    public synchronized void startPreview(SurfaceHolder holder, float previewRate) {
        this.holder = holder;
        this.previewRate = previewRate;
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = closestSize(parameters.getSupportedPreviewSizes(), previewRate);
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
                camera.setParameters(parameters);
            }
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "preview can not be started", e);
        }
    }

    private static Camera.Size closestSize(List<Camera.Size> sizes, float rate) {
        if (sizes == null || rate <= 0) {
            return null;
        }
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            // Preview sizes are landscape, so width/height is the screen's height/width.
            if (best == null || Math.abs((float) size.width / size.height - rate) < Math.abs((float) best.width / best.height - rate)) {
                best = size;
            }
        }
        return best;
    }

    /**
     * Moves between the back and the front camera, keeping the preview on the same surface.
     */
    public synchronized void switchCamera() {
        if (Camera.getNumberOfCameras() < 2 || camera == null) {
            return;
        }
        releaseCamera();
        cameraId = cameraId == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            camera = null;
            context.sendBroadcast(new Intent(ACTION_PERMISSION_DENIAL));
            return;
        }
        if (holder != null) {
            startPreview(holder, previewRate);
        }
    }

    /**
     * Saves the picture as a JPEG in the app's pictures folder and restarts the preview.
     */
    public synchronized void takePicture() {
        if (camera == null) {
            return;
        }
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera cam) {
                savePicture(data);
                synchronized (CameraManager.this) {
                    if (camera != null) {
                        camera.startPreview();
                    }
                }
            }
        });
    }

    private void savePicture(byte[] data) {
        if (data == null) {
            return;
        }
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        dir.mkdirs();
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
        } catch (IOException e) {
            Log.w(TAG, "picture can not be saved", e);
            return;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        Intent intent = new Intent(ACTION_SAVE_BITMAP);
        intent.putExtra("path", file.getAbsolutePath());
        context.sendBroadcast(intent);
    }

    public synchronized void stopCamera() {
        releaseCamera();
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
