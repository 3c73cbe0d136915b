/*
 * A list view with a pull-down refresh header and a "more" button footer, both inflated in
 * initView and attached as header and footer views. The header is hidden by a negative top padding
 * equal to its measured height, and onTouchEvent widens that padding as the finger drags down. The
 * drag moves a state field between pull, release and done, and calling OnRefreshListener.onRefresh
 * happens on release. The header only reacts after setonRefreshListener gets a non-null listener,
 * and a drag only starts while onScroll reports the first row at the top. After a refresh,
 * updateHeaderState collapses the header over about 400 ms by posting itself back to the UI thread
 * from short worker threads, and a touch shorter than 100 ms reaches the listener from
 * setClickListener.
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

public class BounceFooterListView extends ElasticListView implements
		AbsListView.OnScrollListener {

	/**
	 * Header states held in state: tap means the pull passed the header height and release will
	 * refresh, pullRefresh a shorter pull, freeRefresh the refreshing moment, done the resting or
	 * collapsing header.
	 */
	private static final int tap = 0;
	private static final int pullRefresh = 1;
	private static final int freeRefresh = 2;
	private static final int done = 3;

	private ImageView arrowImage;
	private ProgressBar progressBar;
	private TextView lastUpdatedText;
	private TextView tipsText;

	private ImageView scrollHideView;

	private RotateAnimation flipUpAnim;
	private RotateAnimation flipDownAnim;

	private LinearLayout headView;
	public LinearLayout footView;

	private OnRefreshListener refreshListener;
	private boolean headEnabled;
	/**
	 * Measured once in initView; hiding the header sets its top padding to minus this value, and a
	 * drag reaches the release state once a third of its distance equals it.
	 */
	private int headHeight;
	private int headWidth;
	/**
	 * Touch Y where tracking began; every pull distance is y - startY divided by 3 with integer
	 * division.
	 */
	private int startY;
	/**
	 * Updated by onScroll; a pull only begins tracking when this is 0, so the list must be at its
	 * first row.
	 */
	private int firstVisible;
	private boolean touchTracking;
	private int state;
	/**
	 * Set when the release state is reached so that dropping back to pullRefresh plays
	 * flipDownAnim; cleared on ACTION_UP.
	 */
	private boolean needFlip;
	private boolean initialized;

	private String releaseText = "松开刷新";
	private String pullText = "下拉刷新";
	private String loadingText = "正在刷新...";
	private boolean showTime = true;
	private boolean showAnim = true;
	/**
	 * Time of ACTION_DOWN, or of the first ACTION_MOVE if no down set it (0 means unset); an
	 * ACTION_UP within 100 ms of it counts as a click.
	 */
	private long touchDownTime = 0;
	private Button moreButton;

	private long lastTime;
	/**
	 * Collapse fraction from 0 (header fully shown) to 1 (hidden), advanced by elapsed
	 * milliseconds over 400 in the done animation and reset to 0 when it ends.
	 */
	private float progress;
	private long now;
	private Handler handler;
	/**
	 * Set when the drag reaches the release state and cleared on ACTION_DOWN or when the collapse
	 * finishes; done runs the animated collapse only while this is true.
	 */
	private boolean refreshPending;
	/**
	 * Counts consecutive animation steps in which progress did not change; more than three snaps
	 * the header shut.
	 */
	private int stallCount;
	private float lastProgress;

	public BounceFooterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public BounceFooterListView(Context context) {
		super(context);
		initView(context);
	}

	public BounceFooterListView(Context context, ImageView image) {
		super(context);
		this.scrollHideView = image;
		initView(context);
	}

	/**
	 * 初始化控件.
	 * 
	 * @param context
	 *            上下文
	 */
	private void initView(Context context) {
		setCacheColorHint(0);
		LayoutInflater inflater = LayoutInflater.from(context);
		headView = (LinearLayout) inflater.inflate(R.layout.head, null);

		arrowImage = (ImageView) headView
				.findViewById(R.id.head_arrowImageView);
		arrowImage.setMinimumWidth(70);
		arrowImage.setMinimumHeight(50);
		progressBar = (ProgressBar) headView
				.findViewById(R.id.head_progressBar);
		tipsText = (TextView) headView
				.findViewById(R.id.head_tipsTextView);
		lastUpdatedText = (TextView) headView
				.findViewById(R.id.head_lastUpdatedTextView);
		footView = (LinearLayout) inflater.inflate(R.layout.foot, null);
		footView.setVisibility(View.GONE);
		moreButton = (Button) footView.findViewById(R.id.footMore);
		// Measured by hand because the header has no parent yet, so headHeight is known before the
		// first layout.
		measureView(headView);
		headHeight = headView.getMeasuredHeight();
		headWidth = headView.getMeasuredWidth();

		// Negative top padding equal to the height pushes the header fully above the list's top
		// edge.
		headView.setPadding(0, -1 * headHeight, 0, 0);
		headView.invalidate();
		addHeaderView(headView, null, true);
		addFooterView(footView, null, true);
		initialized = false;
		setOnScrollListener(this);
		flipUpAnim = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipUpAnim.setInterpolator(new LinearInterpolator());
		flipUpAnim.setDuration(250);
		flipUpAnim.setFillAfter(true);
		flipDownAnim = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipDownAnim.setInterpolator(new LinearInterpolator());
		flipDownAnim.setDuration(200);
		flipDownAnim.setFillAfter(true);

		state = done;
		headEnabled = false;
		handler = new Handler();
	}

	private OnClickListener clickListener;

	public void setClickListener(OnClickListener listener) {
		this.clickListener = listener;
	}

	/**
	 * 当列表滚动时,把首位置赋给firstVisible.
	 * 
	 * @param view
	 *            listView
	 * @param firstVisibleItem
	 *            首位置
	 * @param visibleItemCount
	 *            已经显示的个数
	 * @param totalItemCount
	 *            总共的个数
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		firstVisible = firstVisibleItem;
		// Hides the external view once the first row scrolls off and shows it again at row 0.
		if (firstVisibleItem > 0 && scrollHideView != null) {
			scrollHideView.setVisibility(android.view.View.GONE);
		} else if (firstVisibleItem == 0 && scrollHideView != null) {
			scrollHideView.setVisibility(android.view.View.VISIBLE);
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * listView对触屏事件进行处理.
	 * 
	 * @param event
	 *            动作
	 * @return 是否处理
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Runs for every down whether or not the header is enabled.
			SystemUtils.hideKeyboard(SApplication.getInstance(), this);
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			break;
		}
		if (headEnabled) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchDownTime = System.currentTimeMillis();
				// A new touch cancels any pending collapse from the last refresh.
				refreshPending = false;
				if (firstVisible == 0 && !touchTracking) {
					touchTracking = true;
					startY = (int) event.getY();
					Log.v("listview", "在down时候记录当前位置‘");
				}
				break;

			case MotionEvent.ACTION_MOVE:
			{
				if(touchDownTime==0){
					touchDownTime = System.currentTimeMillis();
				}
				int y = (int) event.getY();
				if (!touchTracking && firstVisible == 0) {
					Log.v("listview", "在move时候记录下位置");
					touchTracking = true;
					startY = y;
				}
				// No drag handling while refreshing; the checks below can chain within one event,
				// for example done to pullRefresh and then the padding update.
				if (state != freeRefresh && touchTracking
						&& state != 4) {
					if (state == tap) {
						setSelection(0);
						// Example: headHeight 60 and a 150 px pull gives 50, below 60, so the
						// header drops back to pullRefresh and, with needFlip set, plays the
						// flip-down animation.
						if (((y - startY) / 3 < headHeight)
								&& (y - startY > 0)) {
							state = pullRefresh;
							updateHeaderState();
							Log.v("listview", "由松开刷新状态转变到下拉刷新状态");
						} else if (y - startY <= 0) {
							state = done;
							updateHeaderState();
							Log.v("listview", "由松开刷新状态转变到done状态");
						}
					}

					if (state == pullRefresh) {
						setSelection(0);
						// Example: with headHeight 60, a pull of 180 px gives 60 and switches to
						// release; 179 gives 59 and stays.
						if (((y - startY) / 3 >= headHeight)) {
							state = tap;
							needFlip = true;
							refreshPending = true;
							updateHeaderState();
							Log.v("listview", "由done或者下拉刷新状态转变到松开刷新");
						} else if (y - startY <= 0) {
							state = done;
							updateHeaderState();
							Log.v("listview", "由DOne或者下拉刷新状态转变到done状态");
						}
					}

					if (state == done) {
						if (y - startY > 0) {
							state = pullRefresh;
							updateHeaderState();
						}
					}

					if (state == pullRefresh) {
						// Reveals the header in step with a third of the drag: with headHeight 60
						// and 90 px pulled the padding is -30, half shown.
						headView.setPadding(0, (-1 * headHeight)
								+ ((y - startY) / 3), 0, 0);
					}

					if (state == tap) {
						// Past the threshold the padding goes positive, pushing the header below
						// its resting height.
						headView.setPadding(0, ((y - startY) / 3) - headHeight,
								0, 0);
					}

				}
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				if (clickListener != null) {
					// A touch released under 100 ms after down is treated as a click on the whole
					// list.
					if (System.currentTimeMillis() - touchDownTime < 100) {
						clickListener.onClick(this);
					}
				}
				touchDownTime = 0;
				if (state != freeRefresh && state != 4) {
					if (state == done) {
						;
					}
					if (state == pullRefresh) {
						state = done;
						updateHeaderState();
						Log.v("listview", "由下拉刷新状态，到done状态");
					}
					// onRefresh is called synchronously, then state becomes done at once;
					// refreshPending is still true, so done starts the animated collapse from the
					// fully shown header.
					if (state == tap) {
						state = freeRefresh;
						updateHeaderState();
						notifyRefresh();
						state = done;
						updateHeaderState();
						Log.v("listview", "由松开刷新状态，到done状态");
					}
				}
				touchTracking = false;
				needFlip = false;
				break;
			}
			case MotionEvent.ACTION_CANCEL:{
				touchDownTime=0;
				break;
			}
			}
		} else {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchDownTime = System.currentTimeMillis();
				break;

			case MotionEvent.ACTION_MOVE:
			{
				if(touchDownTime==0){
					touchDownTime = System.currentTimeMillis();
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				if (clickListener != null) {
					if (System.currentTimeMillis() - touchDownTime < 100) {
						clickListener.onClick(this);
					}
				}
				touchDownTime = 0;
				break;
			}
			case MotionEvent.ACTION_CANCEL:{
				touchDownTime=0;
				break;
			}
			}
		}

		// The parent still gets every event, so scrolling and item clicks keep working.
		return super.onTouchEvent(event);
	}

	/**
	 * Applies state to the header widgets; the done case either resets at once or runs one
	 * animation step that re-posts this method.
	 */
	private void updateHeaderState() {
		switch (state) {
		case pullRefresh:// 下拉刷新，状态
			progressBar.setVisibility(View.GONE);
			tipsText.setVisibility(View.VISIBLE);
			lastUpdatedText.setVisibility(showTime ? View.VISIBLE : View.INVISIBLE);
			arrowImage.clearAnimation();
			arrowImage.setVisibility(View.VISIBLE);

			if (needFlip) {
				needFlip = false;
				arrowImage.clearAnimation();
				arrowImage.startAnimation(flipDownAnim);
				tipsText.setText(pullText);
			} else {
				tipsText.setText(pullText);
			}
			Log.v("listview", "当前状态，下拉刷新");
			break;
		case tap:// 松开刷新，状态
			arrowImage.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsText.setVisibility(View.VISIBLE);
			lastUpdatedText.setVisibility(showTime ? View.VISIBLE : View.INVISIBLE);
			arrowImage.clearAnimation();
			arrowImage.startAnimation(flipUpAnim);
			tipsText.setText(releaseText);
			Log.v("listview", "当前状态，松开刷新");
			break;
		case freeRefresh:
			headView.setPadding(0, 0, 0, 0);
			progressBar.setVisibility(View.VISIBLE);
			arrowImage.clearAnimation();
			arrowImage.setVisibility(View.GONE);
			tipsText.setText(loadingText);
			lastUpdatedText.setVisibility(showTime ? View.VISIBLE : View.INVISIBLE);
			Log.v("listview", "当前状态,正在刷新...");
			break;
		case done:

			// The worker thread reads now: on the first step it becomes lastTime, and later steps
			// add now - lastTime over 400 to progress.
			now = System.currentTimeMillis();
			final long startTime = now;
			// 在后台线程中逐步收起头部
			if (refreshPending && showAnim) {

				// Each step runs on a new thread and posts widget changes through handler, which
				// was created on the constructing thread.
				new Thread(new Runnable() {

					public void run() {

						if (lastProgress == progress) {
							stallCount++;
						} else {
							lastProgress = progress;
							stallCount = 0;
						}

						if (stallCount > 3) {
							progress = 0;
							lastTime = 0;
							refreshPending = false;

							handler.post(new Runnable() {

								public void run() {
									headView.setPadding(0, -1 * headHeight, 0,
											0);
									lastUpdatedText.setText(null);
								}
							});
						} else {

							handler.post(new Runnable() {

								public void run() {
									// Padding is -headHeight times progress: with headHeight 60
									// and progress 0.5 the header sits at -30.
									headView
											.setPadding(
													0,
													(int) (-1
															* headHeight * progress),
													0, 0);
								}
							});

							// The first step only records the start time and re-posts; no progress
							// is added yet.
							if (lastTime == 0) {
								lastTime = now;
								handler.post(new Runnable() {

									public void run() {
										updateHeaderState();
									}
								});
							} else {
								long time = System.currentTimeMillis()
										- startTime;
								// Sleeps so that at least 15 ms pass after this step's start time,
								// limiting steps to about one per 15 ms.
								if (time < 15) {
									try {
										Thread.sleep(15 - time);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								// Example: steps 20 ms apart add 0.05 each, so progress reaches 1
								// after 20 steps, about 400 ms; anything over 1 is clamped.
								if (progress < 1)
									progress = progress
											+ (float) (now - lastTime) / 400;
								lastTime = now;
								if (progress > 1)
									progress = 1;
								// Finished: reset the fields for the next refresh and hide the
								// header fully.
								if (progress == 1) {
									progress = 0;
									lastTime = 0;
									refreshPending = false;
									handler.post(new Runnable() {

										public void run() {
											headView.setPadding(0, -1
													* headHeight, 0, 0);
											lastUpdatedText.setText(null);
										}
									});
								} else {
									handler.post(new Runnable() {

										public void run() {
											updateHeaderState();
										}
									});
								}
							}
						}

					}
				}).start();
				Log.v("listview", "当前状态，done");
			} else {
				// Without a pending refresh, or with showAnim off, the header is hidden at once.
				progressBar.setVisibility(View.GONE);
				arrowImage.clearAnimation();
				arrowImage.setImageResource(R.drawable.arrow);
				tipsText.setText(pullText);
				lastUpdatedText.setVisibility(showTime ? View.VISIBLE : View.INVISIBLE);
				headView.setPadding(0, -1 * headHeight, 0, 0);
				lastUpdatedText.setText(null);
			}

			break;
		}
	}

	public void setShowTime(boolean showTime) {
		this.showTime = showTime;
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
		// The pull-down header only works while a non-null listener is set.
		headEnabled = (refreshListener != null);
	}

	public void setShowAnim(boolean showAnim) {
		this.showAnim = showAnim;
	}

	public void setOnFootClickListener(OnClickListener clickListener) {
		moreButton.setOnClickListener(clickListener);
	}

	public void setFootText(String text, boolean enabled) {
		moreButton.setText(text);
		moreButton.setEnabled(enabled);
	}

	/**
	 * Also turns footer dividers on only when the value is View.VISIBLE.
	 */
	public void setFootVisiable(int visible) {
		moreButton.setVisibility(visible);
		footView.setVisibility(visible);
		this.setFooterDividersEnabled(visible == View.VISIBLE);
	}

	private void notifyRefresh() {
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	private void measureView(View view) {
		ViewGroup.LayoutParams p = view.getLayoutParams();
		// A header inflated with a null parent has no layout params, so full width and
		// wrap-content height are assumed.
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		int width = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int height;
		int tempHeight = p.height;
		// A fixed positive height is measured exactly; match or wrap height is measured unbounded,
		// so the header reports its natural height.
		if (tempHeight > 0) {
			height = MeasureSpec.makeMeasureSpec(tempHeight,
					MeasureSpec.EXACTLY);
		} else {
			height = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}

		view.measure(width, height);
	}

	public void setAdapter(BaseAdapter ba) {
		lastUpdatedText.setText(null);
		lastUpdatedText.setVisibility(showTime ? View.VISIBLE : View.INVISIBLE);
		super.setAdapter(ba);
	}

	// 刷新事件接口
	public interface OnRefreshListener {
		/**
		 * Called from onTouchEvent on the UI thread when a pull past the header height is
		 * released.
		 */
		public void onRefresh();
	}
}
