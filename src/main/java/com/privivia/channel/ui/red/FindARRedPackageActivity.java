/*
 * Shows a red packet found through the camera, read as a RedpackageBean from the launching intent.
 * A packet with status 2 waits for the camera preview: a clock spins, then a countdown flips
 * between two image views, ends in an explosion of the effect layout and plays an effect
 * animation. Message 1 on frameHandler then starts the floating ingots, which gyroscope readings
 * shift as the phone tilts. Tapping an ingot calls grabRedPacket on RedpacketController and slides
 * in the info panel; other statuses show that panel at once. Controller results come back through
 * onResult by integer key, and getParam supplies the packet and channel ids.
 */
package com.privivia.channel.ui.red;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Px;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.base.BaseActivity;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.RedpackageBean;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.RedpacketController;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.FrameAnimationPlayer;
import com.privivia.channel.view.BounceInterpolator;
import com.privivia.channel.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.yanzi.camera.CameraManager;
import org.yanzi.camera.preview.CameraSurfaceView;
import org.yanzi.util.BrightnessHelper;

import tyrantgit.explosionfield.ExplosionField;

public class FindARRedPackageActivity extends BaseActivity implements SensorEventListener, View.OnClickListener, CameraManager.CameraCallback {

    /**
     * Milliseconds between the end of one countdown digit's zoom-in and the next flip, posted on
     * handler8.
     */
    private static final long FRAME_INTERVAL = 333L;
    /**
     * Base length of the fallback entry animation for the fourth ingot; its fade-in runs 350 ms
     * longer, 1050 ms in all.
     */
    private static final long YUANBAO_ANIMATION_DURATION = 700L;
    /**
     * Used both for the clock's full turn and for the bounce of the description button, so both
     * last 1.5 s.
     */
    private static final long CLOCK_ANIMATION_DURATION = 1500L;
    /**
     * Pixels of ingot movement per degree of integrated rotation: the X shift uses the Y-axis
     * angle times 30, the Y shift the X-axis angle times 45.
     */
    private static final int TILT_TRANSLATION_X = 30;
    private static final int TILT_TRANSLATION_Y = 45;
    // nanoseconds to seconds
    private static final float NS2S = 1.0E-9F;

    /**
     * Odd frame index for rightFrameView; it starts at 1 because leftFrameView shows frame 0
     * first, and each flip adds 2, so the two views alternate through the list.
     */
    private int rightFrameIndex = 1;
    /**
     * Even frame index for leftFrameView, starting at 0.
     */
    private int leftFrameIndex;
    /**
     * Read from the "redpacket" intent extra in initViews and replaced by the result for key -3;
     * most branches switch on its rpStatus, grabFlag, countdown and arFlag.
     */
    private RedpackageBean redPacket;
    /**
     * Countdown drawables in display order, trimmed by buildCountdownFrames to an even count so
     * the last frame always falls on the right view.
     */
    private List<Integer> frameIds;
    /**
     * 左右侧倒计时帧动画
     */
    private ImageView leftFrameView;
    private ImageView rightFrameView;
    /**
     * Created in initData on the thread running onCreate; it runs the countdown runnables and
     * brings onCameraReady back to that thread.
     */
    private Handler handler8;
    private TextView sumText;
    private LinearLayout tipLayout;
    private LinearLayout sumLayout;
    private TextView statusText;
    private ViewGroup redLayout;
    private CircleImageView senderAvatar;
    private SensorManager sensorManager;
    private Sensor gyroSensor;
    private CameraSurfaceView cameraView;
    private ExplosionField explosionField;
    /**
     * Created in initData; ingot taps call its grabRedPacket and next_red_btn calls its
     * queryRedPacketStatus.
     */
    private RedpacketController redPacketPresenter;

    private View effectLayout;
    private View infoLayout;
    private View cameraLayout;
    private ImageView effectImage;
    private View clockView;
    private TextView descText;
    private AnimationDrawable goldIngotAnim1;
    private AnimationDrawable goldIngotAnim2;
    private AnimationDrawable goldIngotAnim3;
    private AnimationDrawable goldIngotAnim4;
    private ImageButton titleLeftButton;
    private ImageView goldIngot1;
    private ImageView goldIngot2;
    private ImageView goldIngot3;
    private ImageView goldIngot4;
    private boolean paused;

    // 传感器
    private float lastTimestamp;
    // integrated gyroscope rotation per axis, in radians
    private float[] angles = new float[3];
    /**
     * Running rotation per axis in degrees, converted from angles on each gyroscope event and read
     * by updateYuanbaoPositions.
     */
    private float xaxisAngle;
    private float yaxisAngle;
    private float zaxisAngle;
    /**
     * Start positions of the first three ingots, applied in initViews and used as the origin that
     * tilt offsets are added to.
     */
    @Px
    private long goldIngot1StartX = 100L;
    @Px
    private long goldIngot1StartY = -1500L;
    @Px
    private long originOffset = 0L;
    @Px
    private long goldIngot2StartX = 2500L;
    @Px
    private long goldIngot2StartY = -800L;
    @Px
    private long goldIngot3StartX = 1000L;
    @Px
    private long goldIngot3StartY = 3000L;
    /**
     * The tilt factors updateYuanbaoPositions actually reads, initialised from the constants.
     */
    private int tiltScaleX = TILT_TRANSLATION_X;
    private int tiltScaleY = TILT_TRANSLATION_Y;

    /**
     * Preview ratio from BrightnessHelper, passed to startPreview; it stays -1 only until
     * initViews sets it.
     */
    private float previewAngle = -1;
    private MediaPlayer mediaPlayer;
    /**
     * Assumed true until onResume checks the system feature; when false, startClockAnimation
     * brings in the fourth ingot instead of relying on tilt tracking.
     */
    private boolean hasGyroscope = true;
    private boolean cameraReady;        // 摄像头是否开启
    /**
     * Set when message 1 is handled and cleared on an ingot tap; onSensorChanged moves the ingots
     * only while it is true.
     */
    private boolean yuanbaoActive;

    /**
     * Registered in setListeners only for the denial action, so every delivery ends in finish();
     * the clock is made visible first either way.
     */
    BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String permission = intent.getAction();
            clockView.setVisibility(View.VISIBLE);
            if ("com.privivia.channel.constant.ACTION_PERMISSION_DENIAL".equals(permission)) {
                finish();
            }
        }
    };

    /**
     * Handles only what 1, sent 80 ms after the effect frame animation finishes or handed to
     * ImageLoader for the star variant. It enables tilt tracking and hides the effect image, then
     * starts all four ingot drawables. The casts rely on the animation resources set in initViews
     * giving AnimationDrawable instances; any other drawable would throw ClassCastException.
     */
    Handler frameHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    getDescription();
                    goldIngotAnim1 = (AnimationDrawable) goldIngot1.getDrawable();
                    goldIngotAnim2 = (AnimationDrawable) goldIngot2.getDrawable();
                    goldIngotAnim3 = (AnimationDrawable) goldIngot3.getDrawable();
                    goldIngotAnim4 = (AnimationDrawable) goldIngot4.getDrawable();

                    goldIngotAnim1.start();
                    goldIngotAnim2.start();
                    goldIngotAnim3.start();
                    goldIngotAnim4.start();

                    break;

            }
        }
    };

    /**
     * One half of the countdown flip: pushes the left digit out, zooms the right view in with
     * frame rightFrameIndex, and after FRAME_INTERVAL hands over to rightFrameRunnable. The index
     * is bumped before the finishing check, so a finishing activity ends the chain with the index
     * already advanced.
     */
    Runnable leftFrameRunnable = new Runnable() {
        @Override
        public void run() {
            leftFrameIndex = leftFrameIndex + 2;      // index跳两步
            if (isFinishing()) {
                return;
            }
            Animation pushBottomOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_bottom_out);
            pushBottomOut.setDuration(800L);
            pushBottomOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    leftFrameView.setVisibility(View.GONE);
                }
            });
            leftFrameView.startAnimation(pushBottomOut);
            // The right view is cleared now and gets its new frame only when the zoom really
            // starts, 50 ms later because of the start offset.
            rightFrameView.setImageDrawable(null);
            rightFrameView.setVisibility(View.VISIBLE);
            final Animation zoomIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_center_in2);
            zoomIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    rightFrameView.setImageResource(frameIds.get(rightFrameIndex));
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Posting the next step only from onAnimationEnd chains the flips one after
                    // another instead of overlapping them.
                    handler8.postDelayed(rightFrameRunnable, FRAME_INTERVAL);
                }
            });
            zoomIn.setStartOffset(50L);
            rightFrameView.startAnimation(zoomIn);
        }
    };

    /**
     * Other half of the flip, mirroring leftFrameRunnable. Once rightFrameIndex passes the end of
     * the list the countdown is over: the camera layout appears and effectLayout explodes, and the
     * explosion listener set in setListeners then calls showRedPacketPrompt. With 8 frames: left
     * shows 0, right 1, left 2 … right 7, then the index becomes 9, which is at least 8, and the
     * explosion fires.
     */
    Runnable rightFrameRunnable = new Runnable() {
        @Override
        public void run() {
            rightFrameIndex = rightFrameIndex + 2;
            if (isFinishing()) {
                return;
            }
            if (rightFrameIndex >= frameIds.size()) {
                cameraLayout.setVisibility(View.VISIBLE);
                explosionField.explode(effectLayout);
            } else {
                Animation pushBottomOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_bottom_out);
                pushBottomOut.setDuration(800L);
                pushBottomOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        rightFrameView.setVisibility(View.GONE);
                    }
                });
                rightFrameView.startAnimation(pushBottomOut);
                leftFrameView.setImageDrawable(null);
                leftFrameView.setVisibility(View.VISIBLE);
                final Animation zoomIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_center_in2);
                zoomIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        leftFrameView.setImageResource(frameIds.get(leftFrameIndex));
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        handler8.postDelayed(leftFrameRunnable, FRAME_INTERVAL);
                    }
                });
                zoomIn.setStartOffset(50L);
                leftFrameView.startAnimation(zoomIn);
            }
        }
    };

    /**
     * Shared by all four ingots. Taps that AppUtils.isRapidRepeat(400) flags are dropped;
     * otherwise every ingot is hidden and resetToInfoView requests the grab.
     */
    private View.OnClickListener yuanbaoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isFinishing()) {
                return;
            }
            if (AppUtils.isRapidRepeat(400)) {
                return;
            }
            // 移除元宝
            goldIngot1.setVisibility(View.GONE);
            goldIngot2.setVisibility(View.GONE);
            goldIngot3.setVisibility(View.GONE);
            goldIngot4.setVisibility(View.GONE);
            resetToInfoView();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_red_window);
        initViews();
        initData();
        setListeners();
    }

    /**
     * For status 2 the amount panel is shown at once only when grabFlag is 1; otherwise the screen
     * is left to onCameraReady. Any other status shows the info panel immediately.
     */
    private void initData() {
        initSensor();
        handler8 = new Handler();
        loadSenderAvatar(redPacket.getFromUserIcon());
        descText.setText(redPacket.getDescription());
        // 根据倒计时初始化倒计时动画帧
        buildCountdownFrames();
        redPacketPresenter = new RedpacketController(this);
        effectImage.setVisibility(View.GONE);
        switch (redPacket.getRpStatus()) {
            case 2:
                if (redPacket.getGrabFlag() == 1) {
                    showAmount(redPacket.getTotalAmount());
                    showInfoPanel();
                }
                break;
            default:
                showInfoPanel();
                break;
        }
    }

    /**
     * Starts the post-explosion effect. For arFlag 2 a star image is loaded with frameHandler and
     * message code 1 handed to ImageLoader; otherwise a 29-frame FrameAnimationPlayer with
     * interval 80 is built on effectImage, and its finish listener sends message 1 80 ms later.
     */
    private void getName() {
        if (redPacket.getArFlag() == 2) {
            ImageLoader.loadWithCallback(this, R.drawable.chat_red_packet_peri1, effectImage, 1, frameHandler);
        } else {
            int[] yuanbaoAnims = new int[]{R.drawable.chat_mammon_00, R.drawable.chat_mammon_02, R.drawable.chat_mammon_03,
                    R.drawable.chat_mammon_04, R.drawable.chat_mammon_05, R.drawable.chat_mammon_06, R.drawable.chat_mammon_07,
                    R.drawable.chat_mammon_08, R.drawable.chat_mammon_09, R.drawable.chat_mammon_10, R.drawable.chat_mammon_11,
                    R.drawable.chat_mammon_12, R.drawable.chat_mammon_13, R.drawable.chat_mammon_14, R.drawable.chat_mammon_15,
                    R.drawable.chat_mammon_16, R.drawable.chat_mammon_17, R.drawable.chat_mammon_18, R.drawable.chat_mammon_19,
                    R.drawable.chat_mammon_20, R.drawable.chat_mammon_21, R.drawable.chat_mammon_22, R.drawable.chat_mammon_23,
                    R.drawable.chat_mammon_24, R.drawable.chat_mammon_25, R.drawable.chat_mammon_26, R.drawable.chat_mammon_27,
                    R.drawable.chat_mammon_28, R.drawable.chat_mammon_29};
            FrameAnimationPlayer frameImpl = new FrameAnimationPlayer(yuanbaoAnims, 80, effectImage);
            frameImpl.setOnFinishListener(new FrameAnimationPlayer.OnFinishListener() {
                @Override
                public void onFinish() {
                    frameHandler.sendEmptyMessageDelayed(1, 80L);
                }
            });
        }
    }

    /**
     * Marks the ingots active, which lets gyroscope events move them, and hides the finished
     * effect image.
     */
    private void getDescription() {
        yuanbaoActive = true;
        effectImage.setVisibility(View.GONE);
    }

    /**
     * Swaps the effect layout for the info panel; the amount text zooms in only after the slide-in
     * ends, and not at all if the activity is finishing.
     */
    private void showInfoPanel() {
        updateStatusText();
        findViewById(R.id.content_r).setVisibility(View.VISIBLE);
        findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
        effectLayout.setVisibility(View.GONE);
        infoLayout.setVisibility(View.VISIBLE);
        final Animation pushBottomIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_bottom_in_400);
        pushBottomIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (isFinishing()) {
                    return;
                }
                final Animation scaleCenterIn4 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_center_in4);
                sumText.startAnimation(scaleCenterIn4);
            }
        });
        findViewById(R.id.content_r).startAnimation(pushBottomIn);
    }

    /**
     * Only statuses 1, 3 and 4 change the status label; any other status keeps its current text.
     * The amount text is always reset to totalAmount.
     */
    private void updateStatusText() {
        switch (redPacket.getRpStatus()) {
            case 1:
                statusText.setText("未开始");
                break;


            case 3:
                statusText.setText("已抢完");
                break;

            case 4:
                statusText.setText("已过期");
                break;
        }
        sumText.setText(redPacket.getTotalAmount());
    }

    /**
     * getDefaultSensor can return null on devices without a gyroscope; onResume registers the
     * listener only after the feature check passes.
     */
    private void initSensor() {
        sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
        gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    }

    /**
     * Fills 30 frames from time_30 down to time_1, then keeps only the trailing frames the
     * countdown needs, rounded up to an even count. A countdown below 1 hides the effect layout
     * and leaves all 30. Example: countdown 7 gives index 8 and keeps time_8 to time_1; countdown
     * 1 gives index 2, so time_2 and time_1; countdown 30 or more keeps all 30.
     */
    private void buildCountdownFrames() {
        frameIds = new ArrayList<>();
        frameIds.add(R.drawable.time_30);
        frameIds.add(R.drawable.time_29);
        frameIds.add(R.drawable.time_28);
        frameIds.add(R.drawable.time_27);
        frameIds.add(R.drawable.time_26);
        frameIds.add(R.drawable.time_25);
        frameIds.add(R.drawable.time_24);
        frameIds.add(R.drawable.time_23);
        frameIds.add(R.drawable.time_22);
        frameIds.add(R.drawable.time_21);
        frameIds.add(R.drawable.time_20);
        frameIds.add(R.drawable.time_19);
        frameIds.add(R.drawable.time_18);
        frameIds.add(R.drawable.time_17);
        frameIds.add(R.drawable.time_16);
        frameIds.add(R.drawable.time_15);
        frameIds.add(R.drawable.time_14);
        frameIds.add(R.drawable.time_13);
        frameIds.add(R.drawable.time_12);
        frameIds.add(R.drawable.time_11);
        frameIds.add(R.drawable.time_10);
        frameIds.add(R.drawable.time_9);
        frameIds.add(R.drawable.time_8);
        frameIds.add(R.drawable.time_7);
        frameIds.add(R.drawable.time_6);
        frameIds.add(R.drawable.time_5);
        frameIds.add(R.drawable.time_4);
        frameIds.add(R.drawable.time_3);
        frameIds.add(R.drawable.time_2);
        frameIds.add(R.drawable.time_1);
        int countdown = redPacket.getCountdown();
        if (countdown < 1) {
            effectLayout.setVisibility(View.GONE);
        } else {
            int index = 2;
            if (countdown >= 2) {
                index = countdown;
                if (index % 2 != 0) {
                    index++;      // 保证index为偶数
                }
            }
            // An index of 30 or more keeps the whole list, which is already even.
            if (index >= frameIds.size()) {
                leftFrameView.setImageResource(frameIds.get(0));
            } else {
                // subList is a view of frameIds, so it is copied into temp before the clear;
                // clearing the backing list first would invalidate the view.
                List<Integer> temp = new ArrayList<>();
                temp.addAll(frameIds.subList(frameIds.size() - index, frameIds.size()));
                frameIds.clear();
                frameIds.addAll(temp);
                leftFrameView.setImageResource(frameIds.get(0));
            }
        }
    }

    /**
     * The intent must carry a RedpackageBean under "redpacket"; nearly every later method
     * dereferences it without a null check.
     */
    private void initViews() {
        redPacket = (RedpackageBean) getIntent().getSerializableExtra("redpacket");
        goldIngot1 = (ImageView) findViewById(R.id.yuanbao1);
        goldIngot2 = (ImageView) findViewById(R.id.yuanbao2);
        goldIngot3 = (ImageView) findViewById(R.id.yuanbao3);
        goldIngot4 = (ImageView) findViewById(R.id.yuanbao4);

        goldIngot1.setImageResource(R.drawable.jinyuanbao_animation);
        goldIngot2.setImageResource(R.drawable.jinyuanbao_animation);
        goldIngot3.setImageResource(R.drawable.jinyuanbao_animation);
        goldIngot4.setImageResource(R.drawable.jinyuanbao_animation);

        // Ingots 1 to 3 start at fixed pixel offsets that tilt moves from; ingot 4 stays hidden
        // until playRedEntryAnimation.
        goldIngot1.setX(goldIngot1StartX);
        goldIngot1.setY(goldIngot1StartY);
        goldIngot1.setOnClickListener(yuanbaoClickListener);
        goldIngot2.setX(goldIngot2StartX);
        goldIngot2.setY(goldIngot2StartY);
        goldIngot2.setOnClickListener(yuanbaoClickListener);
        goldIngot3.setX(goldIngot3StartX);
        goldIngot3.setY(goldIngot3StartY);
        goldIngot3.setOnClickListener(yuanbaoClickListener);
        goldIngot4.setVisibility(View.GONE);
        goldIngot4.setOnClickListener(yuanbaoClickListener);

        // arFlag 2 swaps all four ingots to star drawables; the same flag selects the star sound
        // and the star effect image.
        if (redPacket.getArFlag() == 2) {
            goldIngot1.setImageResource(R.drawable.star_animation);
            goldIngot2.setImageResource(R.drawable.star_animation);
            goldIngot3.setImageResource(R.drawable.star_animation);
            goldIngot4.setImageResource(R.drawable.star_animation);
        }

        titleLeftButton = (ImageButton) findViewById(R.id.app_title_left_tv);
        setTitleWithBack(R.string.title_find_redpacket, true);
        infoLayout = findViewById(R.id.rl_info);
        clockView = findViewById(R.id.ar_clock);
        cameraView = (CameraSurfaceView) findViewById(R.id.preview_view);
        effectLayout = findViewById(R.id.rl_effect);
        cameraLayout = findViewById(R.id.rl_camera);
        effectImage = (ImageView) findView(R.id.iv_effect);
        leftFrameView = (ImageView) findViewById(R.id.iv_time);
        rightFrameView = (ImageView) findViewById(R.id.iv_time2);
        redLayout = (ViewGroup) findViewById(R.id.rl_red);
        sumText = (TextView) findViewById(R.id.sum_tv);
        descText = (TextView) findViewById(R.id.tv_desc);
        statusText = (TextView) findViewById(R.id.tip_tv);
        sumLayout = (LinearLayout) findViewById(R.id.sum_ll);
        tipLayout = (LinearLayout) findViewById(R.id.tip_ll);

        senderAvatar = (CircleImageView) findViewById(R.id.send_red_iv);

        Button descButton = (Button) findViewById(R.id.btn_desc);
        String name = getIntent().getStringExtra("name");
        descButton.setText(getResources().getString(R.string.tv_red_from, name));
        // The preview is sized to the full screen dimensions stored in SApplication.
        ViewGroup.LayoutParams params = cameraView.getLayoutParams();
        params.width = SApplication.screenWidth;
        params.height = SApplication.screenHeight;
        previewAngle = BrightnessHelper.getPreviewRatio(this);
        cameraView.setLayoutParams(params);
        // The explosion overlay is attached to the window here; its end listener is set in
        // setListeners.
        explosionField = ExplosionField.attach2Window(this);

        // The player is created here but started only from onCameraReady.
        initMediaPlayer();
    }

    /**
     * Runs after an ingot tap. It stops tilt tracking and releases the player, so later play and
     * pause calls do nothing, then requests the grab and slides the info panel in. The effect
     * layout is hidden only once that slide ends.
     */
    private void resetToInfoView() {
        yuanbaoActive = false;
        releasePlayer();
        redLayout.setVisibility(View.GONE);
        effectImage.setVisibility(View.GONE);
        redPacketPresenter.grabRedPacket();
        infoLayout.setVisibility(View.VISIBLE);
        final Animation pushBottomIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_bottom_in_400);
        pushBottomIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (isFinishing()) {
                    return;
                }
                effectLayout.setVisibility(View.GONE);
                final Animation scaleCenterIn4 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_center_in4);
                sumText.startAnimation(scaleCenterIn4);
            }
        });
        infoLayout.startAnimation(pushBottomIn);
    }

    /**
     * For status 2 with grabFlag 1 only the prompt and back views appear. Status 2 without
     * grabFlag 1 falls through into default, like every other status, and shows the effect image
     * and starts getName.
     */
    private void showRedPacketPrompt(View effect_p, String source) {
        effectLayout.setVisibility(View.GONE);
        findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
        findViewById(R.id.red_prompting).setVisibility(View.VISIBLE);
        switch (redPacket.getRpStatus()) {
            case 2:
                if (redPacket.getGrabFlag() == 1) {
                    break;
                }
            default:
                effectImage.setVisibility(View.VISIBLE);
                getName();
                break;
        }
    }

    /**
     * The receiver registered here is unregistered in onDestroy.
     */
    private void setListeners() {
        explosionField.setListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showRedPacketPrompt(effectLayout, "onFallingEnd");
            }
        });
        findViewById(R.id.red_status_btn).setOnClickListener(this);
        IntentFilter intentFilter = new IntentFilter("com.privivia.channel.constant.ACTION_PERMISSION_DENIAL");
        registerReceiver(permissionReceiver, intentFilter);
        titleLeftButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (AppUtils.isRapidRepeat(400)) {
            return;
        }
        switch (v.getId()) {
            case R.id.app_title_left_tv:
            case R.id.iv_back:
                finish();
                break;
            case R.id.red_status_btn:
                RedDetailActivity.launch(this, redPacket, sumText.getText().toString());
                overridePendingTransition(R.anim.push_left_in, R.anim.scale_center_out_400);
                break;
            case R.id.next_red_btn:
                redPacketPresenter.queryRedPacketStatus();
                break;

        }
    }

    @Override
    public Object getParam(int paramKey) {
        switch (paramKey) {
            case -1:
                return redPacket.getSendRedPacketId();
            case -2:
                return getIntent().getStringExtra("channel_id");

        }
        return null;
    }

    @Override
    public void onResult(Object resultObj, int resultKey) {
        switch (resultKey) {

            case -3:
                hideLoading();
                getName();
                effectImage.setVisibility(View.GONE);
                RedpackageBean rb = (RedpackageBean) resultObj;
                redPacket = rb;
                switch (redPacket.getRpStatus()) {
                    case 2:
                        if (redPacket.getGrabFlag() == 1) {
                            showAmount(redPacket.getTotalAmount());
                            showInfoPanel();
                        } else {
                            // With no countdown left, the clock and digits are skipped and the
                            // prompt is shown straight away.
                            if (redPacket.getCountdown() < 1) {
                                findViewById(R.id.content_r).setVisibility(View.VISIBLE);
                                cameraLayout.setVisibility(View.VISIBLE);
                                showRedPacketPrompt(null, "");
                            } else {
                                startClockAnimation();
                            }
                        }
                        break;
                    default:
                        showInfoPanel();
                        break;
                }
                break;
            case 1:
                showLoadingDefault();
                break;
            case 2:
                hideLoading();
                RedpackageBean bean = (RedpackageBean) resultObj;
                switch (bean.getRpStatus()) {

                    case 1:
                        showStatusMessage("未开始");
                        break;


                    case 3:
                        showStatusMessage("已抢完");
                        break;
                    case 4:
                        showStatusMessage("已过期");
                        break;
                    default:
                        // The new amount is also stored in redPacket, so a later updateStatusText
                        // shows it instead of the old one.
                        redPacket.setTotalAmount(bean.getTotalAmount());
                        showAmount(bean.getTotalAmount());
                        break;
                }
                break;

            case 3:
                hideLoading();
                break;
            case 101:
                finish();
                break;
            case 123:
                showLoadingDefault();
                break;
            case 124:
                hideLoading();
                finish();
                break;
        }
    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

    /**
     * The amount panel and the status tip are exclusive: this shows the sum and hides the tip, and
     * showStatusMessage does the reverse.
     */
    public void showAmount(String sum) {
        sumText.setText(sum);
        sumLayout.setVisibility(View.VISIBLE);
        tipLayout.setVisibility(View.GONE);
    }

    public void showStatusMessage(String tip) {
        sumLayout.setVisibility(View.GONE);
        tipLayout.setVisibility(View.VISIBLE);
        statusText.setText(tip);
    }

    /**
     * The sender's icon is loaded at 200 by 200 into the round avatar view.
     */
    private void loadSenderAvatar(String url) {
        ImageLoader.loadImage(this, url, senderAvatar, 200, 200);
    }

    @Override
    protected void onDestroy() {
        releasePlayer();
        sensorManager.unregisterListener(this);
        unregisterReceiver(permissionReceiver);
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onPreviewReady() {
        SurfaceHolder surfaceHolder = cameraView.getSurfaceHolder();
        CameraManager.getInstance().startPreview(surfaceHolder, previewAngle);
        handler8.post(new Runnable() {
            @Override
            public void run() {
                onCameraReady();
            }
        });
    }

    /**
     * Runs only once, after the camera preview has been started.
     */
    @SuppressLint("NewApi")
    private synchronized void onCameraReady() {
        // The cameraReady flag keeps this to once per activity even though onResume reopens the
        // camera after every pause. Only status 2 acts: music plays unless grabFlag is 1, then a
        // countdown below 1 goes straight to the prompt and anything else starts the clock.
        if (!cameraReady) {
            cameraReady = true;
            switch (redPacket.getRpStatus()) {
                case 2:
                    if (redPacket.getGrabFlag() != 1) {
                        lowerVolumeAndPlay();
                    }
                    if (redPacket.getCountdown() < 1) {
                        findViewById(R.id.content_r).setVisibility(View.VISIBLE);
                        cameraLayout.setVisibility(View.VISIBLE);
                        showRedPacketPrompt(effectLayout, "onFallingEnd");
                    } else {
                        startClockAnimation();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void initMediaPlayer() {
        // arFlag 2 plays the star track and every other value the god track; both loop until
        // paused or released.
        if (redPacket.getArFlag() == 2) {
            mediaPlayer = MediaPlayer.create(this, R.raw.star);
        } else {
            mediaPlayer = MediaPlayer.create(this, R.raw.god);
        }
        mediaPlayer.setLooping(true);

    }

    private void lowerVolumeAndPlay() {
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int current = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        double ratio = 0.5;
        // Music volume is capped at half its maximum and never raised. Example: max 15 gives a cap
        // of 7.5, truncated to 7; a current volume of 10 drops to 7, while 5 stays 5. Flag 0 shows
        // no volume UI.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, current > max * ratio ? (int) (max * ratio) : current, 0);
        startPlayback();
    }

    private void startPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    private void pausePlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * Setting the field to null after release makes repeat calls and later start or pause calls
     * harmless.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * The clock slides in from translationX 200 over 360 ms and then turns once over 1500 ms,
     * while the description button bounces from half size to full.
     */
    private void startClockAnimation() {
        findViewById(R.id.content_r).setVisibility(View.VISIBLE);
        clockView.setVisibility(View.VISIBLE);
        ValueAnimator clockTranslateAnimator = ObjectAnimator
                .ofFloat(clockView, "translationX", new float[]{200f, 0f}).setDuration(360L);
        clockTranslateAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The digit countdown starts when the slide ends, as the rotation begins.
                handler8.post(leftFrameRunnable);
                // Without a gyroscope the ingots cannot follow the tilt, so the fourth ingot flies
                // in here.
                if (!hasGyroscope) {
                    playRedEntryAnimation(goldIngot4);
                }

            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        ValueAnimator clockRotateAnimator = ObjectAnimator
                .ofFloat(clockView, "rotation", new float[]{0f, 360f}).setDuration(CLOCK_ANIMATION_DURATION);
        AnimatorSet clockPropertyAnimatorSet = new AnimatorSet();
        // play().before() runs the rotation only after the slide completes.
        clockPropertyAnimatorSet.play(clockTranslateAnimator).before(clockRotateAnimator);
        clockPropertyAnimatorSet.start();
        Button button = (Button) findViewById(R.id.btn_desc);
        ValueAnimator rotateAndZoomAnimator = ObjectAnimator.ofPropertyValuesHolder(button,
                PropertyValuesHolder.ofFloat("scaleX", 0.5F, 1.0F),
                PropertyValuesHolder.ofFloat("scaleY", 0.5F, 1.0F));
        rotateAndZoomAnimator.setDuration(CLOCK_ANIMATION_DURATION);
        rotateAndZoomAnimator.setInterpolator(new BounceInterpolator());
        rotateAndZoomAnimator.start();
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish path, including the permission receiver, uses the push-bottom-out exit
        // transition.
        overridePendingTransition(0, R.anim.push_bottom_out);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Ignored until message 1 has marked the ingots active and after an ingot tap has cleared
        // them.
        if (!isFinishing() && yuanbaoActive) {
            Sensor sensor = sensorEvent.sensor;
            if (sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                if (lastTimestamp != 0) {
                    // dT is the event gap in seconds; rates in rad/s times dT give radians.
                    // Example: 0.5 rad/s over a 20 ms gap adds 0.01 rad, about 0.57°.
                    final float dT = (sensorEvent.timestamp - lastTimestamp) * NS2S;
                    angles[0] += sensorEvent.values[0] * dT;
                    angles[1] += sensorEvent.values[1] * dT;
                    angles[2] += sensorEvent.values[2] * dT;
                    xaxisAngle = (float) Math.toDegrees(angles[0]);
                    yaxisAngle = (float) Math.toDegrees(angles[1]);
                    zaxisAngle = (float) Math.toDegrees(angles[2]);
                    updateYuanbaoPositions();
                }
                lastTimestamp = sensorEvent.timestamp;
            }
        }
    }

    /**
     * Animates goldIngot4: rotation unwinds three full turns to 0 and scale grows 0.1 to 0.5 to 1
     * over 700 ms, while alpha fades in over 1050 ms. The sensor listener is removed afterwards,
     * since this path replaces tilt tracking.
     */
    private void playRedEntryAnimation(View view) {
        AnimatorSet entryPropertyAnimatorSet = new AnimatorSet();
        ValueAnimator alphaValueAnimator = ObjectAnimator.ofFloat(goldIngot4, "alpha", 0, 1)
                .setDuration(YUANBAO_ANIMATION_DURATION + 350L);
        ValueAnimator scaleXValueAnimator = ObjectAnimator.ofFloat(goldIngot4, "scaleX", 0.1f, 0.5f, 1.0f)
                .setDuration(YUANBAO_ANIMATION_DURATION);
        ValueAnimator scaleYValueAnimator = ObjectAnimator.ofFloat(goldIngot4, "scaleY", 0.1f, 0.5f, 1.0f)
                .setDuration(YUANBAO_ANIMATION_DURATION);
        ValueAnimator rotationValueAnimator = ObjectAnimator.ofFloat(goldIngot4, "rotation", 360 * 3, 360 * 2, 360 * 1, 0)
                .setDuration(YUANBAO_ANIMATION_DURATION);
        entryPropertyAnimatorSet.playTogether(rotationValueAnimator, alphaValueAnimator, scaleXValueAnimator, scaleYValueAnimator);
        entryPropertyAnimatorSet.setTarget(goldIngot4);
        goldIngot4.setVisibility(View.VISIBLE);
        entryPropertyAnimatorSet.start();
        sensorManager.unregisterListener(this);
    }

    private void updateYuanbaoPositions() {
        // Each ingot keeps its own origin and all three move by the same offset. Example: a Y-axis
        // angle of 2° moves ingot 1 to X = 100 + 2 × 30 = 160, and an X-axis angle of −10° moves
        // it to Y = −1500 − 450 = −1950.
        goldIngot1.setX(goldIngot1StartX + yaxisAngle * tiltScaleX);
        goldIngot1.setY(goldIngot1StartY + xaxisAngle * tiltScaleY);
        goldIngot2.setX(goldIngot2StartX + yaxisAngle * tiltScaleX);
        goldIngot2.setY(goldIngot2StartY + xaxisAngle * tiltScaleY);
        goldIngot3.setX(goldIngot3StartX + yaxisAngle * tiltScaleX);
        goldIngot3.setY(goldIngot3StartY + xaxisAngle * tiltScaleY);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Override
    protected void onResume() {
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                CameraManager.getInstance().openCamera(FindARRedPackageActivity.this);
            }
        }.start();
        hasGyroscope = this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
        if (hasGyroscope) {
            sensorManager.registerListener(this, gyroSensor, SensorManager.SENSOR_DELAY_GAME);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        paused = true;
        // The camera is stopped on every pause and reopened in onResume.
        CameraManager.getInstance().stopCamera();
        pausePlayback();
        if (hasGyroscope) {
            sensorManager.unregisterListener(this);
        }
        super.onPause();
    }
}
