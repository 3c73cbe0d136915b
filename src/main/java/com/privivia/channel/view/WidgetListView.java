/*
 * A ListView that adds a pull-down refresh header and an automatic load-more footer, and also
 * reports short taps to a click listener. initView inflates the header and hides it with a
 * negative top padding equal to its measured height. onTouchEvent then moves a state machine
 * (NONE, PULL, RELEASE, REFRESHING) from the drag distance, and releasing in RELEASE calls
 * OnRefreshListener. onRefreshComplete returns to NONE, where updateHeaderByState either hides the
 * header at once or collapses it step by step from background threads that post view changes
 * through the handler. onScroll marks when the bottom is reached, and onScrollStateChanged fires
 * PullUpCallback once the list goes idle.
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.utils.SystemUtils;

/**
 * The list is its own scroll listener, and the gesture states below are plain ints compared in
 * onTouchEvent and updateHeaderByState.
 */
public class WidgetListView extends ListView implements
        AbsListView.OnScrollListener
{
    /**
     * 控件初始化时的状态
     */
    private static final int NONE = 3;

    /**
     * 控件在下拉时的状态
     */
    private static final int PULL = 1;

    /**
     * 可松开刷新时的状态
     */
    private static final int RELEASE = 0;

    /**
     * 控件正在刷新时的状态
     */
    private static final int REFRESHING = 2;

    /**
     * onTouchEvent treats this like REFRESHING: drags and releases do not change the state while
     * in it.
     */
    private static final int LOADING = 4;

    /**
     * 点击监听
     */
    private View.OnClickListener clickListener;

    /**
     * 是否可以刷新
     */
    private boolean refreshEnabled;

    /**
     * When true, onScroll stops changing footer visibility; setFootVisiable sets it for any
     * visibility other than VISIBLE.
     */
    private boolean footerHidden;

    /**
     * Created on the constructing thread, so Runnables posted from the collapse threads run on
     * that thread's looper, where the header views can be changed.
     */
    private Handler handler;

    /**
     * 加载更多监听
     */
    private PullUpCallback loadMoreListener;

    /**
     * Starts GONE; onScroll shows it only when the items do not all fit on screen.
     */
    public LinearLayout footerLayout;

    /**
     * Taken at the start of every NONE pass of updateHeaderByState; the collapse step measures its
     * progress from it.
     */
    private long currentTime;

    /**
     * Time of the previous collapse step; 0 means the collapse has not started, so the next step
     * only records the time.
     */
    private long lastTime;

    /**
     * Collapse progress from 0 to 1; the header top padding is -headerHeight * pullRatio, so 0
     * shows the whole header and 1 hides it.
     */
    private float pullRatio;

    /**
     * Together with stuckCount, this detects a collapse whose ratio stops changing between steps.
     */
    private float lastPullRatio;

    /**
     * Counts consecutive steps with an unchanged pullRatio; above 3 the header is hidden at once.
     */
    private int stuckCount;

    private LinearLayout headerLayout;

    private Button footMoreButton;

    private TextView tipsTextView, lastUpdatedTextView;

    private ImageView arrowImageView;

    private ProgressBar progressBar;

    /**
     * Turns the arrow from 0 to -180 degrees in 250 ms on entering RELEASE; fillAfter keeps it
     * turned.
     */
    private RotateAnimation flipUpAnimation;

    /**
     * Turns the arrow back to 0 in 200 ms when a drag falls back from RELEASE to PULL.
     */
    private RotateAnimation flipDownAnimation;

    /**
     * True from the touch at which the list top became visible until ACTION_UP; while true, startY
     * is the reference point for the drag.
     */
    private boolean isPulling;

    private int headerWidth;

    /**
     * Natural header height from measureView; a top padding of -headerHeight hides it exactly.
     */
    private int headerHeight;

    /**
     * Y coordinate where pull tracking began; the drag distance is current Y minus startY.
     */
    private int startY;

    /**
     * Last value from onScroll; 0 means the header row is at the top, which is the only case where
     * a pull can start.
     */
    private int firstVisibleItem;

    private int state;

    /**
     * Set on entering RELEASE so that a later PULL plays flipDownAnimation once; cleared on
     * ACTION_UP.
     */
    private boolean needRotate;

    private String releaseText = "松开刷新";

    private String pullText = "下拉刷新";

    private String refreshingText = "正在刷新...";

    private boolean reachedBottom = false;

    private boolean showTime = true;

    /**
     * Set on entering RELEASE and cleared by each ACTION_DOWN in refresh mode. It decides whether
     * onRefreshComplete shows the completion text and whether NONE animates the collapse, so
     * touching the list during a refresh makes the header close without animation.
     */
    private boolean isRefreshing;

    private boolean showAnim = true;

    private OnRefreshListener refreshListener;

    /**
     * Start of the current touch, with 0 meaning none; an ACTION_UP within 100 ms of it counts as
     * a tap.
     */
    private long touchTime = 0;

    public WidgetListView(Context context)
    {
        super(context);
        // Both constructors share initView, so the header, footer and animations exist before any
        // setAdapter call.
        initView(context);
    }

    public WidgetListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context)
    {
        // A zero cache colour hint makes the scrolling cache transparent.
        setCacheColorHint(0);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so it has no layout params; measureView supplies defaults.
        headerLayout = (LinearLayout) inflater.inflate(R.layout.head, null);

        arrowImageView = (ImageView) headerLayout
                .findViewById(R.id.head_arrowImageView);
        arrowImageView.setMinimumWidth(70);
        arrowImageView.setMinimumHeight(50);
        progressBar = (ProgressBar) headerLayout
                .findViewById(R.id.head_progressBar);
        tipsTextView = (TextView) headerLayout
                .findViewById(R.id.head_tipsTextView);
        lastUpdatedTextView = (TextView) headerLayout
                .findViewById(R.id.head_lastUpdatedTextView);

        footerLayout = (LinearLayout) inflater.inflate(R.layout.foot, null);
        footerLayout.setVisibility(View.GONE);

        footMoreButton = (Button) footerLayout.findViewById(R.id.footMore);

        // The header is not laid out yet, so it must be measured here before its measured height
        // can be read.
        measureView(headerLayout);

        headerHeight = headerLayout.getMeasuredHeight();
        headerWidth = headerLayout.getMeasuredWidth();
        // For example, a 60 px header gets a top padding of -60, which pushes all of its content
        // above the list.
        headerLayout.setPadding(0, -1 * headerHeight, 0, 0);
        headerLayout.invalidate();

        // Header and footer are added here, before any adapter is set.
        addHeaderView(headerLayout, null, true);
        addFooterView(footerLayout, null, true);

        footerHidden = false;

        // Registering itself means a later external setOnScrollListener would replace this
        // listener and stop load-more and the footer toggling.
        setOnScrollListener(this);

        flipUpAnimation = new RotateAnimation(0, -180,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipUpAnimation.setInterpolator(new LinearInterpolator());
        flipUpAnimation.setDuration(250);
        flipUpAnimation.setFillAfter(true);
        flipDownAnimation = new RotateAnimation(-180, 0,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipDownAnimation.setInterpolator(new LinearInterpolator());
        flipDownAnimation.setDuration(200);
        flipDownAnimation.setFillAfter(true);

        // Pull-to-refresh stays off until setonRefreshListener receives a non-null listener.
        state = NONE;
        refreshEnabled = false;
        handler = new Handler();
    }

    /**
     * <p>
     * Description:设置listview的点击事件
     * </p>
     * 
     * @param listener
     */
    public void setClickListener(View.OnClickListener listener)
    {

        clickListener = listener;
    }

    /**
     * Both counts include the header and footer rows.
     */
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount)
    {
        this.firstVisibleItem = firstVisibleItem;

        // Stays true until the list next goes idle with a load-more listener set, so a single
        // bottom hit triggers one onPullUp.
        if ((this.firstVisibleItem + visibleItemCount) >= totalItemCount
                && totalItemCount > 0)
        {
            reachedBottom = true;
        }

        if (footerLayout != null && !footerHidden)
        {

            // With 5 data rows, the header and the footer make 7 rows; if all 7 are visible, the
            // footer is hidden because there is nothing more to scroll to.
            if (visibleItemCount == totalItemCount)
                footerLayout.setVisibility(View.GONE);
            else
                footerLayout.setVisibility(View.VISIBLE);
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        // Only the idle state acts, so load-more fires after a fling settles rather than while it
        // is moving.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE)
        {
            // 滚到最底部时自动加载更多
            if (reachedBottom && loadMoreListener != null)
            {
                // Cleared before the callback, so further idle events do nothing until onScroll
                // marks the bottom again.
                reachedBottom = false;
                loadMoreListener.onPullUp();
            }
        }
    }

    /**
     * <p>
     * 描述: 自动加载更多的回调方法
     * </p>
     * 
     * 
     * @param callback
     */
    public void setMyPullUpListViewCallBack(PullUpCallback callback)
    {
        // Passing null turns automatic load-more off.
        loadMoreListener = callback;

    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The keyboard is hidden on every down, whether or not refresh is enabled.
        switch (event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            // 在触摸输入框以外区域时，隐藏软键盘
            SystemUtils.hideKeyboard(getContext(), this);
            break;
        }
        if (refreshEnabled)
        {
            switch (event.getAction())
            {
            case MotionEvent.ACTION_DOWN:
                touchTime = System.currentTimeMillis();
                // A new touch cancels any pending animated collapse decision; see isRefreshing.
                isRefreshing = false;
                // Tracking starts only when the header row is first visible and no pull is already
                // in progress.
                if (firstVisibleItem == 0 && !isPulling)
                {
                    isPulling = true;
                    startY = (int) event.getY();
                    Log.v("listview", "在down时候记录当前位置‘");
                }
                break;
            case MotionEvent.ACTION_UP:
                // 触摸事件直接执行
                if (clickListener != null)
                {
                    // A tap is an up within 100 ms of the down or the first move; the whole list
                    // is passed as the clicked view, and super still handles the event afterwards.
                    if (System.currentTimeMillis() - touchTime < 100)
                    {
                        clickListener.onClick(this);
                    }
                }
                touchTime = 0;
                // On release, PULL goes back to NONE, which hides the header, while RELEASE moves
                // to REFRESHING and notifies the listener; in REFRESHING or LOADING the release
                // changes nothing.
                if (state != REFRESHING && state != LOADING)
                {
                    if (state == NONE)
                    {
                    }
                    if (state == PULL)
                    {
                        state = NONE;
                        updateHeaderByState();
                        Log.v("listview", "由下拉刷新状态，到done状态");
                    }
                    if (state == RELEASE)
                    {
                        state = REFRESHING;
                        updateHeaderByState();
                        notifyRefresh();
                        Log.v("listview", "由松开刷新状态，到done状态");
                    }
                }

                isPulling = false;
                needRotate = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // If the down never arrived here, touchTime is still 0, so the first move starts
                // tap timing.
                if (touchTime == 0)
                {
                    touchTime = System.currentTimeMillis();
                }
                int tempY = (int) event.getY();
                // A pull can start in the middle of a gesture once the list has scrolled back to
                // its top row.
                if (!isPulling && firstVisibleItem == 0)
                {
                    Log.v("listview", "在move时候记录下位置");
                    isPulling = true;
                    startY = tempY;
                }
                // The drag is divided by 3 as resistance. With a 60 px header, reaching RELEASE
                // needs 180 px of finger travel. The blocks run in order within one event, so a
                // state entered in one block is handled by the following blocks in the same move.
                if (state != REFRESHING && isPulling && state != LOADING)
                {

                    if (state == RELEASE)
                    {
                        // Keeps the list pinned to its top row so that only the header padding
                        // moves during the drag.
                        setSelection(0);

                        // 往上推了推
                        if (((tempY - startY) / 3 < headerHeight)
                                && (tempY - startY) > 0)
                        {
                            state = PULL;
                            updateHeaderByState();
                            Log.v("listview", "由松开刷新状态转变到下拉刷新状态");
                        }
                        // 上推到顶了
                        else if (tempY - startY <= 0)
                        {
                            state = NONE;
                            updateHeaderByState();
                            Log.v("listview", "由松开刷新状态转变到done状态");

                        }

                    }
                    if (state == PULL)
                    {
                        setSelection(0);

                        // 下拉到可以进入RELEASE状态
                        if ((tempY - startY) / 3 >= headerHeight)
                        {
                            state = RELEASE;
                            needRotate = true;
                            isRefreshing = true;
                            updateHeaderByState();
                            Log.v("listview", "由done或者下拉刷新状态转变到松开刷新");
                        }
                        // 上推到顶了
                        else if (tempY - startY <= 0)
                        {

                            state = NONE;

                            updateHeaderByState();
                            Log.v("listview", "由DOne或者下拉刷新状态转变到done状态");
                        }
                    }
                    if (state == NONE)
                    {
                        if (tempY - startY > 0)
                        {
                            state = PULL;
                            updateHeaderByState();
                        }

                    }

                    if (state == PULL)
                    {

                        // For example, a 60 px header with a 90 px drag gets padding -60 + 30 =
                        // -30, so half the header shows.
                        headerLayout.setPadding(0, -1 * headerHeight
                                + (tempY - startY) / 3, 0, 0);

                    }

                    if (state == RELEASE)
                    {
                        // For example, a 240 px drag gives 80 - 60 = 20, which leaves extra space
                        // above a fully shown header.
                        headerLayout.setPadding(0, (tempY - startY) / 3
                                - headerHeight, 0, 0);

                    }

                }
                break;
            // A cancel only resets tap timing; the pull state and header padding are left as they
            // are.
            case MotionEvent.ACTION_CANCEL:
                touchTime = 0;
                break;
            default:
                break;
            }
        }
        else
        {
            // Without a refresh listener, only tap timing is tracked, and scrolling is left to
            // super.
            switch (event.getAction())
            {
            case MotionEvent.ACTION_DOWN:
                touchTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                // 触摸事件直接执行
                if (clickListener != null)
                {
                    if (System.currentTimeMillis() - touchTime < 100)
                    {
                        clickListener.onClick(this);
                    }
                }
                touchTime = 0;
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchTime == 0)
                {
                    touchTime = System.currentTimeMillis();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                touchTime = 0;
                break;
            default:
                break;
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Applies the current state to the header views. In NONE it either hides the header at once or
     * runs one collapse step that, through the handler, calls this method again for the next step.
     */
    private void updateHeaderByState()
    {
        switch (state)
        {

        case RELEASE:
            arrowImageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            tipsTextView.setVisibility(View.VISIBLE);
            lastUpdatedTextView.setVisibility(showTime ? View.VISIBLE
                    : View.INVISIBLE);

            arrowImageView.clearAnimation();
            // clearAnimation first, so the flip starts from a fixed rotation even if a previous
            // animation was still running.
            arrowImageView.startAnimation(flipUpAnimation);

            tipsTextView.setText(releaseText);
            Log.v("listview", "当前状态，松开刷新");

            break;
        case PULL:
            progressBar.setVisibility(View.GONE);
            tipsTextView.setVisibility(View.VISIBLE);
            lastUpdatedTextView.setVisibility(showTime ? View.VISIBLE
                    : View.INVISIBLE);
            arrowImageView.clearAnimation();
            arrowImageView.setVisibility(View.VISIBLE);
            // True only after passing through RELEASE, so the arrow turns back down only when the
            // drag falls back below the threshold.
            if (needRotate)
            {
                needRotate = false;
                arrowImageView.clearAnimation();
                arrowImageView.startAnimation(flipDownAnimation);
                tipsTextView.setText(pullText);
            }
            else
            {
                tipsTextView.setText(pullText);

            }
            Log.v("listview", "当前状态，下拉刷新");

            break;
        case REFRESHING:
            // Zero padding holds the header at its full natural height while the refresh runs.
            headerLayout.setPadding(0, 0, 0, 0);
            progressBar.setVisibility(View.VISIBLE);
            arrowImageView.clearAnimation();
            arrowImageView.setVisibility(View.GONE);
            tipsTextView.setText(refreshingText);
            lastUpdatedTextView.setVisibility(showTime ? View.VISIBLE
                    : View.INVISIBLE);

            Log.v("listview", "当前状态,正在刷新...");

            break;
        case NONE:
            currentTime = System.currentTimeMillis();
            // Copied into a final local so the step thread can measure its own running time.
            final long startTime = currentTime;
            // Each pass starts one thread that runs a single step and posts updateHeaderByState
            // back to the handler; because the state is still NONE and isRefreshing is still true,
            // that call starts the next step, and the chain ends once the header is hidden.
            if (isRefreshing && showAnim)
            {
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        // Compares the ratio with the one from the previous step to detect a
                        // collapse that is not advancing.
                        if (lastPullRatio == pullRatio)
                        {
                            stuckCount++;
                        }
                        else
                        {
                            lastPullRatio = pullRatio;
                            stuckCount = 0;
                        }
                        // 卡住三次，直接停掉
                        if (stuckCount > 3)
                        {
                            pullRatio = 0;
                            lastTime = 0;
                            isRefreshing = false;

                            handler.post(new Runnable()
                            {
                                public void run()
                                {
                                    headerLayout.setPadding(0, -1 * headerHeight, 0, 0);
                                    lastUpdatedTextView.setText(null);

                                }
                            });
                        }
                        else
                        {
                            handler.post(new Runnable()
                            {
                                public void run()
                                {
                                    headerLayout.setPadding(0, (int) (-1 * headerHeight * pullRatio), 0, 0);
                                }
                            });

                            // The first step only records the time and posts the next step, so
                            // progress is measured between two real steps.
                            if (lastTime == 0)
                            {
                                lastTime = currentTime;
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        updateHeaderByState();
                                    }
                                });
                            }
                            else
                            {
                                long timeCost = System.currentTimeMillis()
                                        - startTime;
                                // Pads each step to at least 15 ms by sleeping for the remainder,
                                // which limits how fast steps follow one another.
                                if (timeCost < 15)
                                {
                                    try
                                    {
                                        Thread.sleep(15 - timeCost);
                                    }
                                    catch (InterruptedException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                                if (pullRatio < 1)
                                {
                                    // Advances the ratio by elapsed ms / 400, so a full collapse
                                    // takes about 400 ms; for example, steps 20 ms apart each add
                                    // 0.05.
                                    pullRatio += (float) (currentTime - lastTime) / 400;

                                }
                                lastTime = currentTime;
                                if (pullRatio > 1)
                                {
                                    pullRatio = 1;
                                }

                                // On reaching 1, the ratio, time and flag are reset so the next
                                // refresh starts a fresh collapse, and the header is hidden.
                                if (pullRatio == 1)
                                {
                                    pullRatio = 0;
                                    lastTime = 0;
                                    isRefreshing = false;
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            headerLayout.setPadding(0, -1 * headerHeight, 0, 0);
                                            lastUpdatedTextView.setText(null);
                                        }
                                    });
                                }
                                else
                                {
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            updateHeaderByState();
                                        }
                                    });

                                }

                            }
                        }

                    }
                }).start();
                Log.v("listview", "当前状态，done");
            }
            else
            {
                // Without animation, the arrow image and text are reset and the header is hidden
                // at once.
                progressBar.setVisibility(View.GONE);
                arrowImageView.clearAnimation();
                arrowImageView.setImageResource(R.drawable.arrow);
                tipsTextView.setText(pullText);
                lastUpdatedTextView.setVisibility(showTime ? View.VISIBLE
                        : View.INVISIBLE);

                headerLayout.setPadding(0, -1 * headerHeight, 0, 0);
                lastUpdatedTextView.setText(null);
            }

            break;
        }
    }

    /**
     * @param showTime 默认true
     */
    public void setShowTime(boolean showTime)
    {
        this.showTime = showTime;
    }

    public void setonRefreshListener(OnRefreshListener refreshListener)
    {
        this.refreshListener = refreshListener;
        // A null listener turns the pull gesture off, leaving only tap and keyboard handling.
        refreshEnabled = (refreshListener != null);
    }

    /**
     * <p>
     * 描述：设置显示动画
     * </p>
     * 
     * @param showAnim 默认为true
     */
    public void setShowAnim(boolean showAnim)
    {
        this.showAnim = showAnim;
    }

    /**
     * Call this after the work started by onRefresh has finished; it changes views directly, so it
     * must run on the UI thread. With animation, the completion text stays for about one second
     * before the collapse starts, and resetting stuckCount starts that collapse with no earlier
     * stuck steps.
     */
    public void onRefreshComplete()
    {
        stuckCount = 0;
        state = NONE;
        tipsTextView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        if (isRefreshing)
        {
            // Shown only when the refresh came from a release that no later touch interrupted.
            lastUpdatedTextView.setText("刷新完成");
        }
        if (showAnim)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            updateHeaderByState();
                        }
                    });
                }
            }).start();
        }
        else
        {
            updateHeaderByState();
        }

    }

    /**
     * <p>
     * 描述：设置加载更多按钮
     * </p>
     */
    public void setFootText(String text, boolean enable)
    {
        footMoreButton.setText(text);
        // A disabled button lets the footer show a message such as "no more data" without
        // responding to presses.
        footMoreButton.setEnabled(enable);
    }

    /**
     * <p>
     * 描述：设置底部的可见性
     * </p>
     * 
     * @param visibility
     */
    public void setFootVisiable(int visibility)
    {
        // Any value other than VISIBLE sets footerHidden, so onScroll will not show the footer
        // again; passing VISIBLE returns the footer to onScroll's control.
        footMoreButton.setVisibility(visibility);
        footerLayout.setVisibility(visibility);
        setFooterDividersEnabled(false);
        footerHidden = (visibility == View.VISIBLE ? false : true);
    }

    /**
     * Called once per release made in RELEASE; the list stays REFRESHING until onRefreshComplete.
     */
    private void notifyRefresh()
    {
        if (refreshListener != null)
        {
            refreshListener.onRefresh();
        }
    }

    // 预先测量控件，以取得header的高度
    private void measureView(View child)
    {
        // The header was inflated without a parent, so it usually has no params here, and the
        // defaults stand in.
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null)
        {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // A zero parent spec is UNSPECIFIED, so MATCH_PARENT or WRAP_CONTENT widths are left
        // unconstrained.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        // A positive fixed height is measured exactly; anything else is unbounded, so the header
        // reports its natural content height.
        if (lpHeight > 0)
        {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
                    MeasureSpec.EXACTLY);
        }
        else
        {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    /**
     * This overloads rather than overrides ListView.setAdapter(ListAdapter), so only calls made
     * with a BaseAdapter-typed argument clear the last-updated text first.
     */
    public void setAdapter(BaseAdapter adapter)
    {
        lastUpdatedTextView.setText(null);
        lastUpdatedTextView.setVisibility(showTime ? View.VISIBLE
                : View.INVISIBLE);
        super.setAdapter(adapter);
    }

    /**
     * Called when the finger lifts past the release threshold.
     */
    public interface OnRefreshListener
    {
        public void onRefresh();
    }

    /**
     * Called when scrolling stops with the last row visible.
     */
    public interface PullUpCallback
    {
        public void onPullUp();
    }

}
