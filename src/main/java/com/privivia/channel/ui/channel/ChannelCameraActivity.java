/*
 * Runs a camera screen. CameraManager opens the camera on a background thread on each resume and
 * calls back onPreviewReady, which starts the preview on the surface view; switch and shutter taps
 * go to CameraManager. Outcomes arrive as broadcasts to actionReceiver: a permission denial
 * disables the camera buttons and blacks out the preview, and a saved picture's path is decoded
 * into a preview overlay. From the overlay, confirming returns the path to the caller with
 * RESULT_OK, and cancelling animates the overlay away and deletes the file.
 */
package com.privivia.channel.ui.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.BaseActivity;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.callback.AnimationEndListener;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.ImageLoader3;

import java.io.File;

import org.yanzi.helper.BrightnessHelper;
import org.yanzi.camera.CameraManager;
import org.yanzi.camera.preview.CameraSurfaceView;

public class ChannelCameraActivity extends BaseActivity implements View.OnClickListener, CameraManager.CameraCallback {

    private CameraSurfaceView previewView;

    private ImageView previewImage;

    /**
     * Path of the last saved picture, set by the save broadcast; it is returned on confirm and
     * deleted on cancel.
     */
    private String imagePath;

    private View previewLayout;

    /**
     * Screen brightness read in initViews and passed to startPreview; -1 only until it is read.
     */
    private float brightness = -1f;

    /**
     * Only the denial broadcast clears this, and nothing in this class sets it back, so after a
     * denial the switch and shutter taps do nothing.
     */
    private boolean cameraEnabled = true;

    /**
     * Created on the main thread, so runnables posted to it run on the main thread even when
     * onPreviewReady is called from another thread.
     */
    private Handler handler5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_channelcamera);
        // Views must be found before getDescription registers the receiver, because the receiver
        // writes to previewView, previewLayout and previewImage.
        initViews();
        // handler5 must exist before onResume starts the camera thread, since the preview callback
        // posts to it.
        getName();
        getDescription();
    }

    private void initViews() {
        previewLayout = findViewById(R.id.rl_preview);
        previewImage = (ImageView) findViewById(R.id.iv_preimage);

        previewView = (CameraSurfaceView) this.findViewById(R.id.preview_view);
        brightness = BrightnessHelper.getBrightness(this);
    }



    private void getName() {
        handler5 = new Handler();
    }

    private void getDescription() {
        View view = findViewById(R.id.v_touch);
        // Returning false leaves touches on this view unconsumed, so they carry on to the view's
        // own handling.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // Both actions go to one receiver. On API 33 and later it is registered as not exported;
        // on older versions a sender must hold the package's internal-broadcast permission.
        IntentFilter filter=new IntentFilter("com.privivia.channel.constant.ACTION_PERMISSION_DENIAL");
        filter.addAction("com.privivia.channel.constant.ACTION_SAVE_BITMAP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, filter, getPackageName() + ".permission.INTERNAL_BROADCAST", null);
        }
    }

    @Override
    protected void onResume() {
        // Opening the camera runs off the main thread after a 100 ms pause; onPreviewReady() is the
        // callback that then starts the preview.
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                CameraManager.getInstance().openCamera(ChannelCameraActivity.this);
            }

            ;
        }.start();
        super.onResume();
    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration made in getDescription during onCreate.
        unregisterReceiver(actionReceiver);
        super.onDestroy();
    }

    @Override
    public Object getParam(int i) {
        return null;
    }

    @Override
    public void onResult(Object x, int code) {
        // Only result code 101 has an effect, and it closes the screen.
        switch (code) {
            case 101:
                this.finish();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // When AppUtils.isRapidRepeat(400) reports a repeat, the tap is ignored for every button.
        if (AppUtils.isRapidRepeat(400)) {
            return;
        }
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                onBackPressed();
                break;
            case R.id.iv_pre_camera:
                if(cameraEnabled){
                    CameraManager.getInstance().switchCamera();
                }
                break;
            case R.id.iv_camera:
                if(cameraEnabled){
                    CameraManager.getInstance().takePicture();
                }
                break;
            case R.id.iv_cancel:
                hidePreview();
                break;
            case R.id.iv_sure:
                // Confirm hands back imagePath under the "path" extra; hidePreview is not run, so
                // the file is kept.
                Intent intent = new Intent();
                intent.putExtra("path", imagePath);
                setResult(RESULT_OK,intent);
                finish();
                break;
        }
    }


    private void hidePreview() {
        // The image is cleared, the overlay hidden and the file deleted only when the exit
        // animation ends, so the picture stays visible while the animation plays.
        Animation router_in = AnimationUtils.loadAnimation(this, R.anim.scale_center_out2);
        router_in.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                previewImage.setImageDrawable(null);
                previewLayout.setVisibility(View.GONE);
                // A blank or already missing path skips the delete.
                if (!AppUtils.isEmptyString(imagePath) && new File(imagePath).exists()) {
                    new File(imagePath).delete();
                }
            }
        });
        previewLayout.startAnimation(router_in);
    }

    @Override
    public void onBackPressed() {
        // Back closes a visible preview overlay first; the screen is left only when no overlay is
        // showing.
        if (previewLayout.getVisibility() == View.VISIBLE) {
            hidePreview();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish, including result code 101 and confirm, leaves with the slide-down exit
        // animation.
        overridePendingTransition(0, R.anim.push_bottom_out);
    }

    @Override
    public void onPreviewReady() {
        // onPreviewReady() may be called from the camera thread, so the view change is posted to the main
        // thread.
        handler5.post(new Runnable(){
            public void run() {
                previewView.setBackgroundColor(0);
            }});

        // The preview uses the surface view's holder and the brightness read in initViews.
        SurfaceHolder holder;
        holder = previewView.getSurfaceHolder();
        CameraManager.getInstance().startPreview(holder, brightness);
    }

    BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A denial disables switch and shutter and paints the preview black.
            if("com.privivia.channel.constant.ACTION_PERMISSION_DENIAL".equals(action)){
                cameraEnabled=false;
                previewView.setBackgroundColor(Color.BLACK);
            }else if("com.privivia.channel.constant.ACTION_SAVE_BITMAP".equals(action)){
                // The picture is decoded through ImageLoader3 with the screen width and height as
                // the target size, then shown in the overlay.
                imagePath=intent.getStringExtra("path");
                previewLayout.setVisibility(View.VISIBLE);
                previewImage.setImageDrawable(new BitmapDrawable(getResources(), ImageLoader3.decodeSampledBitmap(imagePath, SApplication.screenWidth, SApplication.screenHeight)));
            }
        }
    };
}
