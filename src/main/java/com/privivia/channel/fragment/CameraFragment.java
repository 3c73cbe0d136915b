/*
 * Scans QR codes through the camera preview and acts on the decoded text. The camera opens only
 * once a preview surface exists: startCamera either opens the driver at once or waits for
 * surfaceCreated, which calls startCamera again, and a DecodeHandler is built after the driver
 * opens. Decoded results come back through onResult with action 127 and go to handleDecode, which
 * either asks the presenter to join a channel or, through action 3, restarts the preview one
 * second later. onPause tears this down with stopCamera, and onResume rebuilds it only when the
 * camera was stopped and the host activity reports ready. A broadcast receiver and a shared lock
 * let action -3 wait for location broadcasts.
 */
package com.privivia.channel.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.ChannelBean;
import com.privivia.channel.activity2.ChannelJoiner;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.ui.channel.MainFragmentActivity;
import com.privivia.channel.utils.dialog.LoadingDialog;
import com.privivia.channel.ui.channel.ChannelDetailActivity;
import com.privivia.channel.utils.CacheManager;
import com.privivia.channel.utils.AppUtils;
import com.code.scan.camera.CameraManager;
import com.code.scan.decoding.BeepManager;
import com.code.scan.decoding.DecodeHandler;
import com.code.scan.view.ViewfinderView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Vector;

/**
 * 二维码扫码 
 */
@SuppressLint("ValidFragment")
public class CameraFragment extends BaseHomeFragment implements
        SurfaceHolder.Callback, View.OnClickListener{

    /**
     * Created only after the driver opens successfully; stopCamera sets it to null, and the
     * delayed restart checks for that before use.
     */
    private DecodeHandler captureHandler;
    private ViewfinderView viewfinder;
    /**
     * True between surfaceCreated and surfaceDestroyed; decides whether startCamera can open the
     * camera now or must wait for the callback.
     */
    private boolean hasSurface;
    /**
     * Only ever assigned null here, so the DecodeHandler always receives null formats and a null
     * character set.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    /**
     * Never changed after this initializer, so every decode vibrates.
     */
    private boolean vibrateEnabled = true;
    private BeepManager beepManager;
    private LoadingDialog progressDialog;
    private ChannelJoiner presenter;
    /**
     * Last decoded text, kept so getParam(-1) can return it.
     */
    private String resultText;
    /**
     * Set in onDestroy before notifyLock so that a later waitForLock returns at once instead of
     * waiting.
     */
    private boolean isDestroyed;
    /**
     * Set by stopCamera; onResume restarts the camera only while this is true, and clears it
     * first.
     */
    private boolean cameraStopped;
	/**
	 * Monitor shared by waitForLock and notifyLock, which are reached from different callers.
	 */
	private Object lock = new Object();


	@Override
	protected int getLayoutId() {
		return R.layout.fragment_home_capture;
	}

	@Override
	protected void initData() {
		initViews();
		initPresenter();
	}
	
	private void initViews() {
		progressDialog = new LoadingDialog(getActivity());
		progressDialog.setCancelable(false);
		progressDialog.setMessage(R.string.dialog_msg_wait);
		
		// CameraManager must be initialized before startCamera or stopCamera call getInstance on
		// it.
		CameraManager.init(getActivity());
		viewfinder = (ViewfinderView) findView(R.id.viewfinder_view);
	}

	private void initPresenter() {
		presenter = new ChannelJoiner(this);
	}

	@Override
	protected void onBeforeInit() {
		 
		// Registered before initialization so location broadcasts can release waitForLock, and
		// unregistered in onDestroy. On API 33 and above the receiver is not exported, so only
		// this app's broadcasts reach it.
		IntentFilter intentFilter = new IntentFilter(
				"com.privivia.channel.constant.ACTION_PERMISSION_DENIAL");
		intentFilter.addAction("com.privivia.channel.constant.ACTION_LOCATION");
		intentFilter.addAction("com.privivia.channel.constant.ACTION_RELOCATION");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(permissionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(permissionReceiver, intentFilter);
		}
	}
	
	public CameraFragment() { }

	@Override
	public void onResume() {
		super.onResume();
		// Only a resume after stopCamera restarts the camera; a resume while cameraStopped is
		// still false does nothing here.
		if (cameraStopped && isActivityReady()) {
			cameraStopped = false;
			startCamera();
		}
	}

	private boolean isActivityReady() {
		// Throws ClassCastException if the fragment is hosted by any activity other than
		// MainFragmentActivity.
		return ((MainFragmentActivity) getActivity()).isReady();
	}
	
	/**
	 * 启动相机
	 */
	public void startCamera() {
		// stopCamera returns early while this is still null, that is, before the first start.
		beepManager = new BeepManager(getActivity());
		SurfaceView surfaceView = (SurfaceView) findView(R.id.preview_view);
		surfaceView.setVisibility(View.VISIBLE);

		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still
			// exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		// Reset after initCamera may already have used them; both are null either way.
		decodeFormats = null;
		characterSet = null;
		
	}

	@Override
	public void onPause() {
		super.onPause();
		stopCamera();
	}
	
	/** 停止相机 */
	public void stopCamera() {
		// Set before the early return, so onResume will still start the camera even if it was
		// never started.
		cameraStopped = true;
		if(beepManager == null) {
            return;
        }
		// Nulled so that a pending delayed restart from action 3 finds no handler and does
		// nothing.
		if (captureHandler != null) {
			captureHandler.quit();
			captureHandler = null;
		}
		CameraManager.getInstance().stopPreview();
		CameraManager.getInstance().closeDriver();
		SurfaceView surfaceView = (SurfaceView) findView(R.id.preview_view);
		surfaceView.setVisibility(View.GONE);
		beepManager.close();
	}
	
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			// Any failure, not only an IOException, is treated as a missing camera permission: a
			// toast is shown, a permission-denial broadcast is sent and no DecodeHandler is
			// created.
			CameraManager.getInstance().openDriver(surfaceHolder);
		} catch (Exception ioe) {
			SApplication.showToast(R.string.toast_camera_permission);
			SApplication.getInstance().sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_PERMISSION_DENIAL"));
			return;
		}

		// Kept across restarts while it is non-null; because stopCamera nulls it, the next open
		// builds a new one.
		if (captureHandler == null) {
			captureHandler = new DecodeHandler(this, decodeFormats,
                    characterSet);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guard so repeated surfaceCreated callbacks start the camera once; with hasSurface now
		// true, startCamera takes the direct initCamera path.
		if (!hasSurface) {
			hasSurface = true;
			startCamera();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The next startCamera will register the callback again and wait for a new surface.
		hasSurface = false;
	}
	
	public void redrawViewfinder() {
		viewfinder.drawViewfinder();
	}
	
	/**
	 * Beeps and vibrates for every decode, even one rejected below. Text of 3 or fewer characters
	 * after trimming is an error; user QR links are ignored without any feedback; channel links
	 * load through the presenter. Every other code goes through action 3 to restart the preview
	 * after one second.
	 */
	public void handleDecode(Result rawResult, Bitmap barcode) {
		beepManager.playBeep();
		vibrate2();

		resultText = rawResult.getText();;
	    // Example: "abc" trims to length 3 and is rejected; "abcd" passes on to the prefix checks.
	    if(AppUtils.isEmptyString(resultText) || resultText.trim().length() <= 3) {
            SApplication.showToast(R.string.toast_two_code_error);
            onResult(null, 3);
        } else {
			if (!resultText.startsWith("https://api.service.example/user/qr")) {
				// The dialog stays up until onResult receives action 2, 101, 102, 103 or 3.
				progressDialog.show();
				if (resultText.startsWith("https://api.service.example/channel")) {
					presenter.joinChannel();
				} else {
					onResult(null, 3);
					SApplication.showToast(R.string.toast_channel_code_error);
				}
			} else {
				onResult(null, 3);
			}
        }
	}


	 
	private void vibrate2() {
		if (vibrateEnabled) {
			Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrates for 200 ms.
			vibrator.vibrate(200L);
		}
	}
	
	BroadcastReceiver permissionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Permission denial is matched but triggers nothing; only the two location actions
			// release a thread blocked in waitForLock.
			if("com.privivia.channel.constant.ACTION_PERMISSION_DENIAL".equals(action)){
			}else if("com.privivia.channel.constant.ACTION_LOCATION".equals(action)){
				notifyLock();
			}else if("com.privivia.channel.constant.ACTION_RELOCATION".equals(action)){
				notifyLock();
			}
		}
	};
	
	@Override
	protected void initListener() {
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public Object getParam(int id) {
		// Unknown ids return null.
		Object data = null;
		switch (id) {
		case -1:
			data = resultText;
			break;
		case 125:
			data = captureHandler;
			break;
		case 126:
			data = viewfinder;
			break;
		}
		return data;
	}

    /**
     * 打开频道详情
     * @param actChannel 频道
     */
	public void openChannelDetail(ChannelBean actChannel){
		Intent intent = new Intent(getActivity(), ChannelDetailActivity.class);
		// The channel id is sent under both "id" and "channel_id", and chattype is fixed at 2.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	intent.putExtra("id", actChannel.getId());
    	intent.putExtra("name", actChannel.getName());
    	intent.putExtra("num", actChannel.getPersonnum());
		intent.putExtra("chattype", 2);
		intent.putExtra("channel_id", actChannel.getId());
		startActivity(intent);
	}
	
	@Override
	public void onResult(final Object data, int action) {
		switch (action) {
			case 127:
				// Expects data as an Object array holding the decoded Result at index 0 and the
				// Bitmap at index 1.
				handleDecode((Result) ((Object[])data)[0], (Bitmap) ((Object[])data)[1]);
				break;
			// Actions 2 and 101 both dismiss the dialog and open the channel page for the returned
			// ChannelBean; 102 and 103 only dismiss it.
			case 2:
				progressDialog.dismiss();
				openChannelDetail((ChannelBean) data);
				break;
			case 101:
				progressDialog.dismiss();
				openChannelDetail((ChannelBean) data);
				break;
			case 102:
			case 103:
				progressDialog.dismiss();
				break;
			case 3:
				progressDialog.dismiss();
				// Checked again inside the Runnable because stopCamera can null the handler during
				// the one-second delay.
				if (captureHandler != null) {
					captureHandler.postDelayed(new Runnable() {
						public void run() {
							if (captureHandler != null) {
								captureHandler.restartPreview();
							}
						}
					}, 1000L);
				}
				break;
			case -3:
				{
					CacheManager.getInstance(getActivity()).close();
					System.runFinalization();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					CacheManager.getInstance(getActivity()).reload();
					waitForLock();
				}
				break;
			case 129:
				startActivity((Intent) data);
				break;
			case 130: //重新画视图窗
				redrawViewfinder();
				break;
			default:
				break;
		}
	}
	
	private void waitForLock() {
		synchronized (lock) {
			// Skipped once destroyed. A notify that arrives before the wait starts is not
			// remembered, so the wait then runs the full 5000 ms.
			if (!isDestroyed) {
				try {
					lock.wait(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void notifyLock() {
		synchronized (lock) {
			try {
				// Wakes at most one waiting thread; with no waiter it has no effect.
				lock.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected ChannelPresenter getController() {
		return presenter;
	}
	
	@Override
	public void onDestroy() {
		// The flag is set first, then notify is called, so a thread already waiting is released
		// and no new wait begins.
		isDestroyed = true;
		notifyLock();
		if (beepManager != null) {
			beepManager.close();
		}
		super.onDestroy();
		// Pairs with the registration in onBeforeInit.
		getActivity().unregisterReceiver(permissionReceiver);
	}

}
