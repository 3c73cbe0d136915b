/*
 * Turns a list into one whose header can be pulled down to refresh, and which reports when the
 * list reaches its end. onTouchEvent moves an int state between release (0), pull (1), refreshing
 * (2) and done (3), measuring finger travel from where a drag began while the first row was at the
 * top. updateState then sets the header views and top padding for that state. Scroll callbacks
 * show the footer only when the rows overflow the screen, and fire the pull-up callback when
 * scrolling stops after the last row has come into view. Without a refresh listener, touches only
 * detect quick taps; onRefreshComplete hides the header, either at once or in steps run on worker
 * threads that post back to the main thread.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.utils.SystemUtils;

/**
 * It registers itself as its own scroll listener in initView, so onScroll and onScrollStateChanged
 * below drive the footer and the pull-up callback.
 */
public class BounceOnlyFooterListView extends ElasticListView implements AbsListView.OnScrollListener {
    private ImageView arrowImage;
    private ProgressBar progressBar;
    private TextView tipsText;
    private TextView lastUpdatedText;

    /**
     * Header prompt texts: the release, pull and in-progress labels that updateState writes into
     * tipsText.
     */
    private String releaseLabel = "松开刷新";
    private String pullLabel = "下拉刷新";

    private String loadingLabel = "正在刷新...";

    /**
     * flipUpAnim plays on entering the release state and flipDownAnim when a drag falls back from
     * release to pull.
     */
    private RotateAnimation flipUpAnim;
    private RotateAnimation flipDownAnim;
    /**
     * flipPending marks that release was reached in this drag, so the next switch to pull plays
     * flipDownAnim; it is cleared on ACTION_UP. bounceRunning is set on entering release and
     * cleared on ACTION_DOWN; while it is true, DONE animates the header shut instead of snapping
     * it.
     */
    private boolean flipPending;
    private boolean bounceRunning;
    /**
     * Set when the last row becomes visible and cleared only when the pull-up callback fires, so
     * scrolling back up does not reset it.
     */
    private boolean atBottom = false;

    private OnRefreshListener refreshCallback;
    /**
     * 底栏
     */
    public LinearLayout footerView;
    /**
     * Header holding the arrow, spinner and labels; a negative top padding equal to its measured
     * height hides it.
     */
    private LinearLayout headerView;
    private Button footButton;
    /**
     * Holds one of the constants RELEASE_To_REFRESH to LOADING declared below; several branches
     * assign their literal values 0, 1 and 3 directly.
     */
    private int state;//显示状态

    /**
     * lastRatio and stuckCount detect a collapse step that made no progress; pullRatio runs from 0
     * (header fully shown) to 1 (fully hidden). All three are written from the collapse threads.
     */
    private float lastRatio;
    private int stuckCount;
    private float pullRatio;
    /**
     * Index of the first visible row, taken from onScroll; a pull can only start while it is 0.
     */
    private int firstVisibleItem;
    private int headerWidth;
    private int headerHeight;
    /**
     * Y position where the current pull began; every offset is measured from here.
     */
    private int touchStartY3;
    /**
     * True once this gesture has a recorded start point; reset on ACTION_UP.
     */
    private boolean touchActive;
    /**
     * True after setFootVisiable hides the footer; onScroll then leaves the footer's visibility
     * alone and no pull-up callback fires.
     */
    private boolean footerHidden;
    private boolean showTime = true;//是否显示时间条
    /**
     * currentTime is stamped on each DONE entry and lastTime holds the previous stamp, so their
     * difference paces the collapse; a lastTime of 0 means the collapse has not started yet.
     */
    private long currentTime;
    private long lastTime;
    private WidgetListView.PullUpCallback pullUpCallback;
    private Handler handler;
    /**
     * True only while a refresh listener is set; when false, onTouchEvent skips the pull state
     * machine.
     */
    private boolean refreshEnabled;
    private View.OnClickListener clickListener;
    private ImageView extraImage;
    private boolean showAnim = true;

    /**
     * Time of ACTION_DOWN, or of the first MOVE if no DOWN was seen; 0 means no tap is being
     * timed.
     */
    private long touchDownTime = 0;

    public BounceOnlyFooterListView(Context context) {
        super(context);
        initView(context);
    }

    public BounceOnlyFooterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BounceOnlyFooterListView(Context context, ImageView extraImage) {
        super(context);
        this.extraImage = extraImage;
        initView(context);
    }

    /**
     * Builds the header and footer, measures the header so it can be hidden by its own height, and
     * starts in DONE with refresh turned off.
     */
    private void initView(Context context) {
        // A cache color hint of 0 makes the scroll cache transparent.
        setCacheColorHint(0);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        headerView = (LinearLayout) layoutInflater.inflate(R.layout.head, null);
        arrowImage = (ImageView) headerView.findViewById(R.id.head_arrowImageView);
        arrowImage.setMinimumWidth(70);
        arrowImage.setMinimumHeight(50);
        progressBar = (ProgressBar) headerView.findViewById(R.id.head_progressBar);
        tipsText = (TextView) headerView.findViewById(R.id.head_tipsTextView);
        lastUpdatedText = (TextView) headerView.findViewById(R.id.head_lastUpdatedTextView);

        // The footer starts hidden; onScroll shows it once the rows overflow the screen.
        footerView = (LinearLayout) layoutInflater.inflate(R.layout.foot, null);
        footerView.setVisibility(View.GONE);
        footButton = (Button) footerView.findViewById(R.id.footMore);

        // The header has no parent at this point, so it is measured by hand to get headerHeight
        // before any layout pass.
        measureView(headerView);
        headerHeight = headerView.getMeasuredHeight();
        headerWidth = headerView.getMeasuredWidth();

        // A top padding of minus the full height pushes the header content out of sight.
        headerView.setPadding(0, -1 * headerHeight, 0, 0);
        headerView.invalidate();
        addFooterView(footerView, null, true);
        footerHidden = false;
        setOnScrollListener(this);

        // Pivot type 1 is relative to the view itself, so both rotations turn the arrow about its
        // centre; fillAfter keeps the final angle until clearAnimation is called.
        flipUpAnim = new RotateAnimation(0.0F, -180.0F, 1, 0.5F, 1, 0.5F);
        flipUpAnim.setInterpolator(new LinearInterpolator());
        flipUpAnim.setDuration(250L);
        flipUpAnim.setFillAfter(true);

        flipDownAnim = new RotateAnimation(-180.0F, 0.0F, 1, 0.5F, 1, 0.5F);
        flipDownAnim.setInterpolator(new LinearInterpolator());
        flipDownAnim.setDuration(200L);
        flipDownAnim.setFillAfter(true);

        // 3 is DONE.
        state = 3;
        refreshEnabled = false;
        // Created on the thread that builds the view, so runnables posted from the collapse
        // threads run on that thread.
        handler = new Handler();
    }

    /**
     * 设置点击监听
     */
    public void setClickListener(View.OnClickListener clickListener) {
        // The listener fires on a tap shorter than 100 ms, whether or not refresh is enabled.
        this.clickListener = clickListener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
        // The last row is on screen, for example first 15 plus 5 visible equals 20 total. An empty
        // list never counts as the bottom.
        if (this.firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
            atBottom = true;
        }
        // The footer is hidden when every row fits on screen and shown otherwise: with 5 of 5 rows
        // visible it is hidden, with 5 of 20 it is shown.
        if (footerView != null && !footerHidden) {
            if (visibleItemCount == totalItemCount) {
                footerView.setVisibility(View.GONE);
            } else {
                footerView.setVisibility(View.VISIBLE);
            }
        }
    }

    //    -------------------------------下拉和上拉的回调-------------------------------

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // The callback fires only once scrolling stops after the bottom was reached, and only
        // while the footer is not hidden. Without a callback, or with the footer hidden, atBottom
        // stays set.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && atBottom) {
            if (pullUpCallback != null && !footerHidden) {
                atBottom = false;//已经到底部,标志清空,防止多次访问接口
                pullUpCallback.onPullUp();
            }
        }
    }

    public void setMyPullUpListViewCallBack(WidgetListView.PullUpCallback pullUpCallback) {
        this.pullUpCallback = pullUpCallback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // Every DOWN hides the soft keyboard, in both touch modes.
            case MotionEvent.ACTION_DOWN:
                //隐藏键盘
                SystemUtils.hideKeyboard(SApplication.getInstance(), this);
                break;
        }

        if (!this.refreshEnabled)//未设置刷新监听时只处理点击
        {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_UP:
                    // A tap is DOWN to UP in under 100 ms. A MOVE with no DOWN before it restarts
                    // the clock, so such gestures are still timed.
                    if (clickListener != null && System.currentTimeMillis() - touchDownTime < 100) {
                        clickListener.onClick(BounceOnlyFooterListView.this);
                    }
                    touchDownTime = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchDownTime == 0) {
                        touchDownTime = System.currentTimeMillis();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    touchDownTime = 0;
                    break;
            }
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN://用户按下屏幕
                // Clearing bounceRunning here means the animated collapse only happens if release
                // is reached after this DOWN.
                touchDownTime = System.currentTimeMillis();
                bounceRunning = false;
                // A pull only begins while the first row is at the top; otherwise a later MOVE
                // records the start once the list reaches the top.
                if (firstVisibleItem == 0) {
                    if (!this.touchActive) {
                        this.touchActive = true;
                        touchStartY3 = (int) event.getY();
                        Log.v("listview", "在down时候记录当前位置‘");
                    }
                }
                break;
            case MotionEvent.ACTION_UP://用户抬起
                if (clickListener != null && System.currentTimeMillis() - touchDownTime < 100) {
                    clickListener.onClick(this);
                }
                touchDownTime = 0;
                // While refreshing, release changes nothing. A pull that never reached release
                // snaps back to DONE, and a release starts the refresh and calls the listener.
                if (state != REFRESHING && state != LOADING) {
                    if (state == DONE) {
                        // 什么都不做
                    }
                    if (state == 1) {
                        state = DONE;
                        updateState();
                        Log.v("listview", "由下拉刷新状态，到done状态");
                    }
                    if (state == RELEASE_To_REFRESH) {
                        state = REFRESHING;
                        updateState();
                        notifyRefresh();
                        Log.v("listview", "由松开刷新状态，到done状态");
                    }
                }
                this.touchActive = false;
                this.flipPending = false;
                break;
            case MotionEvent.ACTION_MOVE://用户在手机屏幕上拖动
                if (touchDownTime == 0) {
                    touchDownTime = System.currentTimeMillis();
                }
                int touchCurrentY3 = (int) event.getY();
                // Takes the start point from the first MOVE at the top when the DOWN happened
                // further down the list.
                if (!this.touchActive && firstVisibleItem == 0) {
                    Log.v("listview", "在move时候记录下位置");
                    this.touchActive = true;
                    touchStartY3 = touchCurrentY3;
                }
                // The blocks below are separate ifs in a fixed order, so one MOVE can pass through
                // several states. For example, DONE becomes pull in the third block, and the
                // padding update at the end then uses pull.
                if ((state != REFRESHING) && this.touchActive && (state != LOADING)) {
                    if (state == 0) {

                        // Keeps the list pinned to its first row while the header is pulled.
                        setSelection(0);

                        // The header offset is a third of the finger travel, using integer
                        // division. With headerHeight 60 and a travel of 150 the offset is 50,
                        // which is below 60, so release drops back to pull; a travel of 0 or less
                        // returns to DONE.
                        if (((touchCurrentY3 - touchStartY3) / 3 < headerHeight) && (touchCurrentY3 - touchStartY3) > 0) {//下拉幅度
                            state = PULL_To_REFRESH;//进入下拉刷新状态
                            updateState();
                            Log.v("listview", "由松开刷新状态转变到下拉刷新状态");
                        } else if (touchCurrentY3 - touchStartY3 <= 0) {
                            state = 3;
                            updateState();
                            Log.v("listview", "由松开刷新状态转变到done状态");
                        }
                    }
                    // done或者是PULL_To_REFRESH状态
                    if (state == 1) {
                        // Keeps the list at its first row while in pull.
                        setSelection(0);
                        // 下拉到合适的位置
                        if (((touchCurrentY3 - touchStartY3) / 3 >= headerHeight)) {
                            // 由done或者下拉刷新状态转变到松开刷新
                            state = 0;
                            // Release is reached when the offset is at least headerHeight, for
                            // example a travel of 180 gives 60. flipPending makes a later fall
                            // back to pull flip the arrow down, and bounceRunning makes DONE
                            // animate.
                            flipPending = true;
                            bounceRunning = true;
                            updateState();
                            Log.v("listview", "由done或者下拉刷新状态转变到松开刷新");
                        } else if (touchCurrentY3 - touchStartY3 <= 0) {
                            state = DONE;
                            updateState();
                            Log.v("listview", "由DOne或者下拉刷新状态转变到done状态");
                        }
                    }
                    // done状态下
                    if (state == 3) {
                        // Any downward travel from DONE starts a pull.
                        if (touchCurrentY3 - touchStartY3 > 0) {
                            state = 1;
                            // 由DOne或者下拉刷新状态转变到下拉刷新
                            updateState();
                        }
                    }
                    // 更新顶部距离
                    if (state == 1) {
                        // In pull the padding is -headerHeight plus the offset, for example -60 +
                        // 50 = -10, which reveals 50 px of the header.
                        headerView.setPadding(0, -1 * headerHeight + ((touchCurrentY3 - touchStartY3) / 3), 0, 0);
                    }
                    if (state == 0) {
                        // In release the padding is the offset minus headerHeight, for example a
                        // travel of 240 gives 80 - 60 = 20, so the header is pulled past its full
                        // height.
                        headerView.setPadding(0, ((touchCurrentY3 - touchStartY3) / 3 - headerHeight), 0, 0);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel only stops tap timing; state and touchActive are left unchanged.
                touchDownTime = 0;
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Sets the header views and padding for the current state. In DONE with animation on, each
     * call starts one collapse step.
     */
    private void updateState() {
        switch (state) {
            // 释放刷新状态
            case RELEASE_To_REFRESH:
                arrowImage.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                tipsText.setVisibility(View.VISIBLE);
                lastUpdatedText.setVisibility(showTime ? View.VISIBLE : View.INVISIBLE);

                arrowImage.clearAnimation();
                // Clearing first makes the flip start again from its start angle.
                arrowImage.startAnimation(flipUpAnim);

                tipsText.setText(releaseLabel);
                Log.v("listview", "当前状态，松开刷新");
                break;
            // 下拉刷新状态
            case PULL_To_REFRESH:
                progressBar.setVisibility(View.GONE);
                tipsText.setVisibility(View.VISIBLE);
                lastUpdatedText.setVisibility(showTime ? View.VISIBLE : View.INVISIBLE);
                arrowImage.clearAnimation();
                arrowImage.setVisibility(View.VISIBLE);
                // 是由RELEASE_To_REFRESH状态转变来的
                if (flipPending) {
                    // Consuming flipPending means only the first pull after a release flips the
                    // arrow back.
                    flipPending = false;
                    arrowImage.clearAnimation();
                    arrowImage.startAnimation(flipDownAnim);
                    tipsText.setText(pullLabel);
                } else {
                    tipsText.setText(pullLabel);
                }
                Log.v("listview", "当前状态，下拉刷新");
                break;
            case REFRESHING:
                // Zero padding shows the whole header while refreshing; the DONE collapse starts
                // from this position.
                headerView.setPadding(0, 0, 0, 0);
                progressBar.setVisibility(View.VISIBLE);
                arrowImage.clearAnimation();
                arrowImage.setVisibility(View.GONE);
                tipsText.setText(loadingLabel);
                lastUpdatedText.setVisibility(showTime ? View.VISIBLE : View.INVISIBLE);
                Log.v("listview", "当前状态,正在刷新...");
                break;
            case DONE:
                // currentTime is a field shared with the step thread, while startTime is this
                // step's own copy used for the 15 ms pacing.
                currentTime = System.currentTimeMillis();
                long startTime = currentTime;

                // The collapse is animated only if release was reached in the latest gesture and
                // setShowAnim left animation on; otherwise the header snaps shut at once.
                if (bounceRunning && showAnim) {
                    // 后台线程逐步收回头部，每步重新进入DONE状态
                    new Thread(new Runnable() {
                        // Each thread runs one step. It posts a padding update, then posts
                        // updateState back to the handler, which re-enters DONE and starts the
                        // next thread. This repeats until pullRatio reaches 1 or progress stalls.
                        public void run() {
                            // A pullRatio unchanged since the previous step counts as a stall; a
                            // count above 3 snaps the header shut and ends the collapse.
                            if (lastRatio == pullRatio) {
                                stuckCount++;
                            } else {
                                lastRatio = pullRatio;
                                stuckCount = 0;
                            }
                            if (stuckCount > 3) {
                                pullRatio = 0.0F;
                                lastTime = 0L;
                                bounceRunning = false;
                                handler.post(new Runnable() {
                                    public void run() {
                                        headerView.setPadding(0, -1 * headerHeight, 0, 0);
                                        lastUpdatedText.setText(null);
                                    }
                                });
                            } else {
                                // The padding is -headerHeight * pullRatio, for example 60 * 0.25
                                // gives -15.
                                handler.post(new Runnable() {
                                    public void run() {
                                        headerView.setPadding(0, (int) (-1 * headerHeight * pullRatio), 0, 0);
                                    }
                                });
                                // The first step only records the time stamp and schedules the
                                // next step, without advancing pullRatio.
                                if (lastTime == 0L) {
                                    lastTime = currentTime;
                                    handler.post(new Runnable() {
                                        public void run() {
                                            updateState();
                                        }
                                    });
                                } else {
                                    // Sleeps so each step lasts at least 15 ms from its DONE
                                    // entry, for example 4 ms elapsed gives an 11 ms sleep.
                                    long l = System.currentTimeMillis() - startTime;
                                    if (l < 15L) {
                                        try {
                                            Thread.sleep(15L - l);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (pullRatio < 1.0F) {
                                        // Advances by the time between the last two DONE entries
                                        // divided by 400 ms. For example, 20 ms gives 0.05, so a
                                        // full collapse takes about 400 ms of step time.
                                        pullRatio = (pullRatio + (currentTime - lastTime) / 400.0F);
                                    }
                                    lastTime = currentTime;
                                    // The clamp makes pullRatio land exactly on 1, which ends the
                                    // collapse and resets the counters for the next refresh.
                                    if (pullRatio > 1.0F) {
                                        pullRatio = 1.0F;
                                    }
                                    if (pullRatio == 1.0F) {
                                        pullRatio = 0.0F;
                                        lastTime = 0L;
                                        bounceRunning = false;
                                        handler.post(new Runnable() {
                                            public void run() {
                                                headerView.setPadding(0, -1 * headerHeight, 0, 0);
                                                lastUpdatedText.setText(null);
                                            }
                                        });
                                    } else {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                updateState();
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }).start();
                    Log.v("listview", "当前状态，done");
                } else {
                    // Instant reset: the arrow and label go back to pull and the header is fully
                    // hidden.
                    progressBar.setVisibility(View.GONE);
                    arrowImage.clearAnimation();
                    arrowImage.setImageResource(R.drawable.arrow);
                    tipsText.setText(pullLabel);
                    lastUpdatedText.setVisibility(showTime ? View.VISIBLE : View.INVISIBLE);
                    headerView.setPadding(0, -1 * headerHeight, 0, 0);
                    lastUpdatedText.setText(null);
                }
                break;
        }
    }

    /**
     * 是否显示时间
     */

    public void setShowTime(boolean isShow) {
        // Read on each updateState and setAdapter call, so a change shows only at the next of
        // those calls.
        showTime = isShow;
    }

    /**
     * 是否显示回弹动画
     *
     * @param showAnim
     */
    public void setShowAnim(boolean showAnim) {
        // False makes DONE always snap the header shut.
        this.showAnim = showAnim;
    }

    /**
     * 设置底栏按钮
     *
     * @param msg      按钮文字
     * @param isClicks 是否可点击
     */
    public void setFootButton(String msg, boolean isClicks) {
        footButton.setText(msg);
        footButton.setEnabled(isClicks);
    }

    /**
     * 设置底栏的隐藏与否
     *
     * @param type
     */
    public void setFootVisiable(int type) {
        // type is a View visibility constant. Any value other than VISIBLE marks the footer
        // hidden, which stops onScroll from toggling it and blocks the pull-up callback.
        footButton.setVisibility(type);
        // 整个footer
        footerView.setVisibility(type);
        // Footer dividers are turned off on every call, including when the footer is shown.
        this.setFooterDividersEnabled(false);
        this.footerHidden = type != View.VISIBLE;//如果不显示就是隐藏
    }

//    -------------------------------下拉刷新的相关状态---------------------------------

    // 释放刷新
    private final static int RELEASE_To_REFRESH = 0;
    // 下拉刷新
    private final static int PULL_To_REFRESH = 1;
    // 正在刷新
    private final static int REFRESHING = 2;
    // 刷新完成
    private final static int DONE = 3;
    // 正在加载
    private final static int LOADING = 4;

    /**
     * 刷新回调
     * Interface definition for a callback to be invoked when list should be
     * refreshed.
     */
    public interface OnRefreshListener {
        public void onRefresh();
    }

    /**
     * 注册刷新监听
     */
    public void setonRefreshListener(OnRefreshListener onRefreshListener) {
        refreshCallback = onRefreshListener;
        // Passing null turns off pull-to-refresh, so touches then only produce taps.
        refreshEnabled = refreshCallback != null;
    }

    /**
     * 通知刷新
     */
    private void notifyRefresh() {
        if (refreshCallback != null) {
            refreshCallback.onRefresh();
        }
    }

    /**
     * 刷新完成，收回头部
     */
    public void onRefreshComplete() {
        // Call this when loading ends to return to DONE. The header animates away only if
        // bounceRunning is still set from the drag that reached release and animation is on.
        state = DONE;
        updateState();
    }

    /**
     * Measures a view that has no parent. Width comes from its layout params against an
     * unspecified parent spec; height is exact when the params give a positive height, otherwise
     * unbounded so the view takes its wrapped height.
     */
    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        // A view inflated with a null root has no layout params, so match-width, wrap-height
        // defaults are used.
        if (p == null) {
            p = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }

        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    /**
     * This overload takes a BaseAdapter, so it runs when the argument's declared type is
     * BaseAdapter or a subclass. It clears the last-updated text before attaching the adapter.
     */
    public void setAdapter(BaseAdapter adapter) {
        lastUpdatedText.setText(null);
        lastUpdatedText.setVisibility(showTime ? View.VISIBLE : View.INVISIBLE);
        super.setAdapter(adapter);
    }
}
