/*
 * Scans a code through the camera preview and routes the decoded text to one of three flows:
 * adding a friend, signing in to a channel, or joining a channel. The camera opens when the
 * preview surface is created, or in onResume if the surface still exists. onPause quits the
 * DecodeHandler and closes the camera, and initCamera recreates the handler. onResult event 127
 * passes a decoded Result to handleDecode, which shows the loading dialog and hands off to the
 * ChannelJoiner or to signIn. Later outcomes come back through onResult, which finishes with a
 * result, opens a detail screen, or restarts the preview after a delay.
 */
package com.code.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelJoiner;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.bean.ChannelBean;
import com.privivia.channel.bean.SignBean;
import com.privivia.channel.bean.SignInSuccessBean;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.ui.channel.ChannelDetailActivity;
import com.privivia.channel.ui.me.PersonDetailActivity;
import com.privivia.channel.utils.ActivityStackHelper;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.dialog.CheckMarkDialog;
import com.privivia.channel.utils.dialog.TwoButtonDialog;
import com.code.scan.camera.CameraManager;
import com.code.scan.decoding.DecodeHandler;
import com.code.scan.decoding.InactivityTimer;
import com.code.scan.view.ViewfinderView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Vector;

/**
 * 扫描二维码
 */

public class CaptureActivity extends SwipeBackActivity implements SurfaceHolder.Callback,
        View.OnClickListener {
    /**
     * True between surfaceCreated and surfaceDestroyed; onResume checks it to reopen the camera
     * when no new surfaceCreated callback will arrive.
     */
    private boolean hasSurface;
    private InactivityTimer inactivityTimer;
    /**
     * Created only after openDriver succeeds, then quit and set to null in onPause, so any code
     * that posts to it must check for null first.
     */
    private DecodeHandler decodeHandler;

    private ViewfinderView viewfinder;
    private SurfaceView previewView;
    private SurfaceHolder surfaceHolder;

    /**
     * decodeFormats and characterSet are set to null in initViews and passed unchanged to the
     * DecodeHandler constructor.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;

    /**
     * Set to true in initViews; vibrate2 only vibrates while it is true.
     */
    private boolean vibrateEnabled;

    /**
     * Acts as this screen's presenter, returned from getController, and runs the friend and
     * join-channel flows started in handleDecode.
     */
    private ChannelJoiner scanResultHandler;
    /**
     * One dialog is shared for progress and for the outcome; cancelling it finishes the activity,
     * and handleDecode clears its dismiss listener before each show.
     */
    private CheckMarkDialog loadingDialog;
    /**
     * Channel id taken from the "id" extra; signIn uses it both to look up the channel locally and
     * as the channel argument of the sign-in request.
     */
    private String targetId;
    /**
     * Holds the latest decoded text; getParam(-1) returns it.
     */
    private String resultText;

    /**
     * Read from the "validDistance" extra (3 if absent) and passed to AppUtils.isNearby as the
     * allowed distance.
     */
    private double validDistance;

    /**
     * Only the permission-denial action changes anything, blacking out the preview background; the
     * location action is received but has no effect here.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.privivia.channel.constant.ACTION_PERMISSION_DENIAL".equals(action)) {
                findViewById(R.id.preview_view).setBackgroundColor(
                        Color.BLACK);
            } else if ("com.privivia.channel.constant.ACTION_LOCATION".equals(action)) {// 定位回调
            }
        }
    };

    /**
     * targetId is read before the init steps. registerReceivers also creates loadingDialog, which
     * handleDecode needs before the first result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        Intent intent = getIntent();
        targetId = intent.getStringExtra("id");

        initViews();// 初始化视图(view)
        initData();// 初始化数据
        registerReceivers();// 注册广播接收者
    }

    private void initViews() {
        Intent intent = getIntent();
        // The same "is_sign" extra picks the title here and, in handleDecode, the sign-in branch.
        if (intent.getBooleanExtra("is_sign", false)) {
            setTitleWithBack(R.string.title_scan_sign, true);
        } else {
            setTitleWithBack(R.string.title_scan, true);
        }
        viewfinder = (ViewfinderView) findViewById(R.id.viewfinder_view);
        viewfinder.setSign(intent.getBooleanExtra("is_sign", false));// 设置是否是签到界面

        hasSurface = false;

        // Notified of activity on every decode and shut down in onDestroy.
        inactivityTimer = new InactivityTimer(this);

        // Must run before any CameraManager.getInstance() call in initCamera or onPause.
        CameraManager.init(this);// 初始化 CameraManager

        previewView = (SurfaceView) findViewById(R.id.preview_view);
        surfaceHolder = previewView.getHolder();

        if (hasSurface) {
            // activity在paused时但不会stopped,因此surface仍旧存在；
            // surfaceCreated()不会调用，因此在这里初始化camera
            initCamera(surfaceHolder);
        } else {
            // 重置callback，等待surfaceCreated()来初始化camera
            surfaceHolder.addCallback(this);
            // Push-buffer surfaces were needed for camera preview on older Android versions; newer
            // versions ignore this setting.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        decodeFormats = null;
        characterSet = null;
        vibrateEnabled = true;
    }

    private void initData() {
        Intent intent = getIntent();
        validDistance = intent.getDoubleExtra("validDistance", 3);

        scanResultHandler = new ChannelJoiner(this);
    }

    /**
     * Besides the receiver, this builds the loading dialog; cancelling the dialog, for example
     * with the back key, closes the scanner.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter(
                "com.privivia.channel.constant.ACTION_PERMISSION_DENIAL");
        filter.addAction("com.privivia.channel.constant.ACTION_LOCATION");
        registerReceiver(receiver, filter);

        loadingDialog = new CheckMarkDialog(this);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        // Only reopens the camera when the surface outlived the pause; otherwise surfaceCreated
        // will call initCamera.
        super.onResume();
        if (hasSurface) {
            initCamera(surfaceHolder);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The handler is stopped before the camera driver is closed, and set to null so initCamera
        // builds a fresh one on resume.
        if (decodeHandler != null) {
            decodeHandler.quit();
            decodeHandler = null;
        }
        CameraManager.getInstance().closeDriver();
    }

    /**
     * 初始化相机
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        // Any exception from openDriver is treated as a camera-permission denial: a toast, a
        // broadcast that blacks out the preview, and no DecodeHandler, so no decoding starts.
        try {
            CameraManager.getInstance().openDriver(surfaceHolder);
        } catch (Exception e) {
            SApplication.showToast(R.string.toast_camera_permission);
            SApplication.getInstance().sendBroadcast(
                    new Intent("com.privivia.channel.constant.ACTION_PERMISSION_DENIAL"));
            return;

        }
        // An existing handler is reused; a new one is only made after onPause has set it to null.
        if (decodeHandler == null) {
            decodeHandler = new DecodeHandler(this, decodeFormats, characterSet);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Guards against opening the camera twice if the callback repeats while the surface is
        // still held.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // After this, onResume will not reopen the camera until a new surfaceCreated arrives.
        hasSurface = false;
    }

    /**
     * Called through onResult event 130 to redraw the scan frame.
     */
    public void drawViewfinder() {
        viewfinder.drawViewfinder();
    }

    /**
     * 处理解码，并将结果存入Intent
     */
    public void handleDecode(Result result, Bitmap barcode) {
        // Text whose trimmed length is 3 or less is rejected at once. After that, a friend link is
        // checked first, whatever the mode. In sign-in mode the text must then start with the
        // channel prefix; otherwise it must start with the same prefix to join a channel.
        inactivityTimer.onActivity();
        vibrate2();
        resultText = result.getText();
        // For example, " ab " trims to "ab" (length 2) and is rejected, and the preview restarts
        // one second later through onResult(null, 3).
        if (AppUtils.isEmptyString(resultText)
                || resultText.trim().length() <= 3) {
            onResult(null, 3);
            SApplication.showToast(R.string.toast_two_code_error);
            return;
        }

        // Clears any listener left by an earlier event -4, so dismissing the dialog for this scan
        // cannot open a person page.
        loadingDialog.setOnDismissListener(null);
        loadingDialog.show();

        // 判断是否是加为好友操作
        if (resultText.startsWith("https://api.service.example/user/qr")
                || resultText.startsWith("http://api.service.example/user/qr")) {
            scanResultHandler.addFriend();
            return;
        }

        Intent intent = getIntent();
        if (intent.getBooleanExtra("is_sign", false)) {
            // 签到操作
            if (!resultText.startsWith("https://api.service.example/channel")
                    && !resultText.startsWith("http://api.service.example/channel")) {
                onResult(null, 3);
                SApplication.showToast(R.string.toast_sign_code_error);
                return;
            }
            signIn(resultText);
            return;
        }

        // 加入频道操作
        if (!resultText.startsWith("https://api.service.example/channel")
                && !resultText.startsWith("http://api.service.example/channel")) {
            onResult(null, 3);
            SApplication.showToast(R.string.toast_channel_code_error);
            return;
        }
        scanResultHandler.joinChannel();
    }

    /**
     * Checks distance to the channel stored locally under targetId, then sends the token from the
     * code. Success returns the result to the caller; a rejected code, being too far away, or a
     * request failure dismisses the dialog and restarts the preview.
     */
    private void signIn(String resultText) {//进行签到操作
        ChannelBean channel = ChannelDatabase.getInstance().queryChannel(
                targetId);

        // The channel's stored latitude and longitude are compared against the current position
        // using validDistance as the limit.
        boolean isNearby = AppUtils.isNearby(channel.getLocaltionLat(),
                channel.getLocationLon(), validDistance);
        if (!isNearby) {
            SApplication.showToast(R.string.toast_join_site_sign);
            restartPreviewDelayed();
            return;
        }

        if (!AppUtils.isEmptyString(resultText)) {
            // The text after the first "/qr/" is the sign-in token; without that segment the code
            // is rejected and the preview resumes.
            String[] qrs = resultText.split("/qr/");
            if (qrs.length < 2) {
                SApplication.showToast(R.string.toast_sign_code_error);
                restartPreviewDelayed();
                return;
            }
            // For "x/qr/t1" the token sent is "t1"; if "/qr/" appears twice, only the part between
            // the first and second occurrence is sent.
            PindaoApi.userSignIn(targetId, qrs[1],
                    new HttpCallbacks.ResponseListener() {

                        @Override
                        public void onSuccess(Object result) {
                            returnSignInResult((SignInSuccessBean) result);
                        }

                        @Override
                        public void onFailure(Object exception) {
                            restartPreviewDelayed();
                        }
                    });
        }
    }

    /**
     * 返回签到结果
     */
    private void returnSignInResult(SignInSuccessBean result) {
        // The sign-in bean is returned under the "is_sign" key with RESULT_OK, and the scanner
        // closes.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("is_sign", result);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * 延迟恢复预览
     */
    private void restartPreviewDelayed() {
        // Dismisses the dialog at once and restarts decoding after 1000 ms. The runnable checks
        // for null again because onPause may quit the handler during the delay.
        loadingDialog.dismiss();
        if (decodeHandler != null) {
            decodeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (decodeHandler != null)
                        decodeHandler.restartPreview();
                }
            }, 1000L);
        }
    }

    /**
     * Vibrates for 200 ms on each decoded result.
     */
    private void vibrate2() {
        if (vibrateEnabled) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(200);
        }
    }

    /**
     * CLEAR_TOP brings an existing detail screen to the front instead of stacking another. The
     * channel id goes in both "id" and "channel_id", and overridePendingTransition must follow
     * finish to set the closing animation.
     */
    public void openChannelDetail(ChannelBean channel) {// 开启频道详情
        Intent intent = new Intent(this, ChannelDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("id", channel.getId());
        intent.putExtra("name", channel.getName());
        intent.putExtra("num", channel.getPersonnum());
        intent.putExtra("chattype", 2);
        intent.putExtra("channel_id", channel.getId());
        startActivity(intent);

        finish();
        overridePendingTransition(R.anim.push_bottom_in_400,
                R.anim.scale_center_out_400);
    }

    /**
     * Opens the scanned user's profile, closes the scanner, and uses the same animation as
     * openChannelDetail.
     */
    public void openPersonDetail(String friendId) {// 打开用户详情
        Intent intent = new Intent(this, PersonDetailActivity.class);
        intent.putExtra("id", friendId);
        startActivity(intent);

        finish();
        overridePendingTransition(R.anim.push_bottom_in_400,
                R.anim.scale_center_out_400);
    }

    /**
     * Lets the presenter and the decode code fetch objects from this screen; any other flag
     * returns null. Flag -2 reads the same "id" extra stored in targetId.
     */
    @Override
    public Object getParam(int flag) {
        Object result = null;
        switch (flag) {
            case 125: {
                result = decodeHandler;
                break;
            }
            case 126: {
                result = viewfinder;
                break;
            }
            case -2:{
                result = getIntent().getStringExtra("id");
                break;
            }
            case -1:{
                result = resultText;
                break;
            }
        }
        return result;
    }

    /**
     * Dispatches events from the presenter and the decode code; events not listed are ignored.
     * Events 2 and 101 both open the channel detail, and events 128 and 103 end the scan with a
     * result.
     */
    @Override
    public void onResult(final Object data, int event) {
        switch (event) {
            case -4: {
                // Shows the success mark, then opens the person page with data.toString() once the
                // dialog is dismissed.
                loadingDialog.showSuccess();
                loadingDialog
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                openPersonDetail(data.toString());
                            }
                        });
                break;
            }
            case -3: {
                ActivityStackHelper.getInstance(this).clear();
                break;
            }
            case 102: {
                loadingDialog.dismiss();
                ChannelBean channel = (ChannelBean) data;
                // Shows the channel address from the bean; confirming closes the scanner, and
                // cancelling leaves the screen as it is.
                new TwoButtonDialog(this, "加入失败",
                        getString(R.string.scan_is_not_site, channel.getChannelAddress()), true)
                        .show(new TwoButtonDialog.Callback() {

                            @Override
                            public void onConfirm(Object params) {
                                finish();
                            }

                            @Override
                            public void onCancel(Object param) {
                            }
                        });

                break;
            }
            case 2: {
                loadingDialog.dismiss();
                ChannelBean channel = (ChannelBean) data;
                openChannelDetail(channel);
                break;
            }
            case 101: {
                loadingDialog.dismiss();
                ChannelBean channel = (ChannelBean) data;
                openChannelDetail(channel);
                break;
            }
            case 3: {
                restartPreviewDelayed();
                break;
            }
            case 128: {
                setResult(RESULT_OK, (Intent) data);
                finish();
                break;
            }
            case 130: {
                drawViewfinder();
                break;
            }
            case 103: {
                loadingDialog.dismiss();
                // data is expected as a two-element array: a SignBean, then a Boolean stored as
                // "is_same".
                Object[] data2 = (Object[]) data;
                Intent intent = new Intent();
                intent.putExtra("data", (SignBean) data2[0]);
                intent.putExtra("is_same", (Boolean) data2[1]);
                setResult(RESULT_OK, intent);
                finish();
                break;

            }
            case 129:{
                startActivity((Intent) data);
                break;
            }
            case 127: {
                // data is expected as {Result, Bitmap}, as produced by the decode side.
                Object[] data2 = (Object[]) data;
                handleDecode((Result) data2[0], (Bitmap) data2[1]);
                break;
            }
        }
    }

    @Override
    protected ChannelPresenter getController() {
        return scanResultHandler;
    }

    @Override
    protected void onDestroy() {
        // Unregistering the receiver pairs with registerReceivers in onCreate.
        inactivityTimer.shutdown();
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;

            default:
                break;
        }
    }
}
