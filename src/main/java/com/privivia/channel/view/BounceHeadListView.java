/*
 * Implements a pull-to-refresh list with a header row above the items that holds an arrow, a
 * progress bar, a hint and status text; a negative top padding equal to the header's measured
 * height keeps it hidden. Touch moves that start while position 0 is at the top drive an integer
 * state (0 release to refresh, 1 pulling, 2 refreshing, 3 idle), and updateHeader redraws the
 * header for that state. Releasing past the threshold calls the RefreshListener, and
 * onRefreshComplete must then be called to collapse the header, animated frame by frame through a
 * handler. Short taps also go to an optional click listener, and an optional topView is shown only
 * while the list is at the top.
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

public class BounceHeadListView extends ElasticListView implements AbsListView.OnScrollListener {
	public interface RefreshListener {
		void onRefresh();
	}

	private ImageView topView;
	private ProgressBar progressBar;
	private ImageView arrowImage;
	private TextView tipsText;
	private TextView lastUpdatedText;
	private LinearLayout header;
	private int headerHeight;
	private int headerWidth;
	private int firstVisible;
	private boolean listReady;
	private boolean refreshEnabled;
	private boolean showTimeEnabled = true;
	private boolean showAnim = true;
	private RefreshListener refreshListener;
	/**
	 * Header state: 0 release will refresh, 1 pulling below the threshold, 2 refreshing, 3 idle;
	 * updateHeader must run after each change.
	 */
	private int state;
	/**
	 * Y coordinate where the current pull began; every padding and threshold check uses the
	 * finger's distance from it.
	 */
	private int touchStartY2;
	/**
	 * Set when the pull crosses into state 0, so a later drop back to state 1 plays the reverse
	 * arrow rotation; cleared by that rotation and on release.
	 */
	private boolean flipArrow;
	/**
	 * Set when a pull reaches the threshold and cleared on each touch-down; when set, completion
	 * shows the finished text and collapses the header with the frame animation instead of at
	 * once.
	 */
	private boolean donePending;
	private boolean touching;
	private Handler handler;
	private RotateAnimation flipUpAnim;
	private RotateAnimation flipDownAnim;
	private String releaseText = "松开刷新";
	private String pullText = "下拉刷新";
	private String loadingText = "正在刷新...";
	private View.OnClickListener clickListener;
	private long touchDownTime = 0;

	/**
	 * Timestamps of the previous and current collapse frame; a lastFrameTime of 0 means no frame
	 * has run yet.
	 */
	private long lastFrameTime;
	private long frameTime;

	/**
	 * Collapse progress from 0 (header fully shown) to 1 (hidden), and its value at the previous
	 * frame, used to detect a stall.
	 */
	private float lastProgress;
	private float pullProgress;
	/**
	 * Consecutive frames in which the progress did not move; above 3 the collapse stops and hides
	 * the header at once.
	 */
	private int stallCount;
	private Button moreButton;
	public LinearLayout footer;

	public BounceHeadListView(Context context, ImageView imageView) {
		super(context);
		topView = imageView;
		initView(context);
	}

	public BounceHeadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public BounceHeadListView(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		setCacheColorHint(0);
		LayoutInflater inflater = LayoutInflater.from(context);
		header = (LinearLayout) inflater.inflate(R.layout.head, null);
		arrowImage = (ImageView) header.findViewById(R.id.head_arrowImageView);
		arrowImage.setMinimumWidth(70);
		arrowImage.setMinimumHeight(50);
		progressBar = (ProgressBar) header.findViewById(R.id.head_progressBar);
		tipsText = (TextView) header.findViewById(R.id.head_tipsTextView);
		lastUpdatedText = (TextView) header.findViewById(R.id.head_lastUpdatedTextView);
		footer = (LinearLayout) inflater.inflate(R.layout.foot, null);

		footer.setVisibility(View.GONE);

		moreButton = (Button) footer.findViewById(R.id.footMore);

		// The header has not been laid out yet, so it is measured by hand to get the height used
		// for hiding and for the pull threshold.
		measureView(header);
		headerHeight = header.getMeasuredHeight();
		headerWidth = header.getMeasuredWidth();

		// Padding of minus its own height pushes the whole header out of view; pulling raises this
		// value toward 0.
		header.setPadding(0, -1 * headerHeight, 0, 0);
		header.invalidate();

		addHeaderView(header, null, true);

		addFooterView(footer, null, true);

		listReady = false;
		setOnScrollListener(this);
		// Half a turn about the arrow's centre in 250 ms; fillAfter keeps the arrow pointing up
		// after it ends.
		flipUpAnim = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipUpAnim.setInterpolator(new LinearInterpolator());
		flipUpAnim.setDuration(250);
		flipUpAnim.setFillAfter(true);
		// Reverse half turn back to the resting arrow, also kept after it ends.
		flipDownAnim = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipDownAnim.setInterpolator(new LinearInterpolator());
		flipDownAnim.setDuration(200);
		flipDownAnim.setFillAfter(true);
		// Starts idle, with pull handling off until a refresh listener is set.
		state = 3;
		refreshEnabled = false;
		// Bound to the thread that builds the view; worker threads post every view change through
		// it.
		handler = new Handler();
	}

	public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Pull tracking starts only while this is 0, meaning the header row is at the top.
		firstVisible = firstVisibleItem;
		if (firstVisibleItem > 0 && topView != null) {
			topView.setVisibility(View.GONE);
		} else {
			if (firstVisibleItem == 0 && topView != null) {
				topView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch-down hides the soft keyboard, whether or not pulling is enabled.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			SystemUtils.hideKeyboard(SApplication.getInstance(), this);
			break;
		}
		}

		if (refreshEnabled) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchDownTime = System.currentTimeMillis();
				donePending = false;
				if ((firstVisible == 0) && !touching) {
					touching = true;
					touchStartY2 = (int) event.getY();
					Log.v("listview", "在down时候记录当前位置‘");
				}
				break;

			case MotionEvent.ACTION_UP:
				// An up within 100 ms of the down counts as a tap: up at 80 ms calls the listener,
				// up at 150 ms does not.
				if ((clickListener != null) && (System.currentTimeMillis() - touchDownTime < 100)) {
					clickListener.onClick(this);
				}
				touchDownTime = 0;
				// Releasing while pulling (1) returns to idle without refreshing; releasing past
				// the threshold (0) enters refreshing, which pins the header open and notifies the
				// listener.
				if ((state != 2) && (state != 4)) {
					if (state == 3) {
						;
					}
					if (state == 1) {
						state = 3;
						updateHeader();
						Log.v("listview", "由下拉刷新状态，到done状态");
					}
					if (state == 0) {
						state = 2;
						updateHeader();
						notifyRefresh();
						Log.v("listview", "由松开刷新状态，到done状态");
					}
				}

				touching = false;
				flipArrow = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// A move with no recorded down time, as after a cancel, starts the tap timer here.
				if (touchDownTime == 0) {
					touchDownTime = System.currentTimeMillis();
				}
				int y = (int) event.getY();
				// If the list reached the top mid-gesture, the pull starts from this move's
				// position.
				if (!touching && (firstVisible == 0)) {
					Log.v("listview", "在move时候记录下位置");
					touching = true;
					touchStartY2 = y;
				}

				// While refreshing, or when no pull was started at the top, moves only scroll the
				// list.
				if ((state == 2) || !touching) {
					break;
				}
				if (state == 4) {
					break;
				}

				if (state == 0) {
					setSelection(0);

					// Travel counts at a third: below the threshold it falls back to pulling, and
					// at or above the start point it returns to idle.
					if ((((y - touchStartY2) / 3) < headerHeight) && (y - touchStartY2) > 0) {
						state = 1;
						updateHeader();
						Log.v("listview", "由松开刷新状态转变到下拉刷新状态");
					} else if ((y - touchStartY2) <= 0) {
						state = 3;
						updateHeader();
						Log.v("listview", "由松开刷新状态转变到done状态");
					}
				}
				if (state == 1) {
					setSelection(0);

					// The threshold is three header heights of travel: with a 60 px header, 180 px
					// gives 180 / 3 = 60 >= 60, so state 0.
					if (((y - touchStartY2) / 3) >= headerHeight) {
						state = 0;
						flipArrow = true;
						donePending = true;
						updateHeader();
						Log.v("listview", "由done或者下拉刷新状态转变到松开刷新");
					} else if ((y - touchStartY2) <= 0) {
						state = 3;
						updateHeader();
						Log.v("listview", "由DOne或者下拉刷新状态转变到done状态");
					}
				}
				// From idle, any downward travel begins a pull.
				if (state == 3) {
					if ((y - touchStartY2) > 0) {
						state = 1;
						updateHeader();
					}
				}

				if (state == 1) {
					// The header is revealed by a third of the travel: a 60 px header with 90 px
					// of travel gets padding -60 + 30 = -30, half shown.
					header.setPadding(0, -1 * headerHeight + (y - touchStartY2) / 3, 0, 0);
				}
				if (state == 0) {
					// Past the threshold the padding turns positive and leaves a gap above the
					// header: 240 px of travel gives 80 - 60 = 20.
					header.setPadding(0, (y - touchStartY2) / 3 - headerHeight, 0, 0);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				touchDownTime = 0;
				break;
			default:
				break;
			}
		} else {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchDownTime = System.currentTimeMillis();
				break;

			case MotionEvent.ACTION_UP:
				if ((clickListener != null) && (System.currentTimeMillis() - touchDownTime < 100)) {
					clickListener.onClick(this);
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
			default:
				break;
			}
		}

		// Events always reach the list as well, so it still scrolls and handles item clicks.
		return super.onTouchEvent(event);
	}

	private void updateHeader() {
		switch (state) {
		case 0:
			arrowImage.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsText.setVisibility(View.VISIBLE);
			lastUpdatedText.setVisibility(showTimeEnabled ? View.VISIBLE : View.INVISIBLE);

			arrowImage.clearAnimation();
			// The arrow flips up each time state 0 is entered.
			arrowImage.startAnimation(flipUpAnim);

			tipsText.setText(releaseText);
			Log.v("listview", "当前状态，松开刷新");
			break;
		case 1:
			progressBar.setVisibility(View.GONE);
			tipsText.setVisibility(View.VISIBLE);
			lastUpdatedText.setVisibility(showTimeEnabled ? View.VISIBLE : View.INVISIBLE);
			arrowImage.clearAnimation();
			arrowImage.setVisibility(View.VISIBLE);

			// Only a return from state 0 plays the downward flip; arriving from idle leaves the
			// arrow at rest.
			if (flipArrow) {
				flipArrow = false;

				arrowImage.clearAnimation();
				arrowImage.startAnimation(flipDownAnim);

				tipsText.setText(pullText);
			} else {
				tipsText.setText(pullText);
			}
			Log.v("listview", "当前状态，下拉刷新");
			break;

		case 2:
			// Padding 0 keeps the full header shown while refreshing, whatever the finger travel
			// was.
			header.setPadding(0, 0, 0, 0);

			progressBar.setVisibility(View.VISIBLE);
			arrowImage.clearAnimation();
			arrowImage.setVisibility(View.GONE);
			tipsText.setText(loadingText);
			lastUpdatedText.setVisibility(showTimeEnabled ? View.VISIBLE : View.INVISIBLE);
			Log.v("listview", "当前状态,正在刷新...");
			break;

		case 3:
			// Each call is one frame; frameTime is compared with lastFrameTime to advance the
			// progress.
			frameTime = System.currentTimeMillis();
			final long startTime = frameTime;
			if (donePending && showAnim) {
				// Animates the header back up one frame at a time, re-posting itself until done
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Counts frames whose progress equals the previous one; after more than 3
						// the header is hidden at once and no further frame is posted.
						if (lastProgress == pullProgress) {
							stallCount++;
						} else {
							lastProgress = pullProgress;
							stallCount = 0;
						}
						if (stallCount > 3) {
							pullProgress = 0;
							lastFrameTime = 0;
							donePending = false;
							handler.post(new Runnable() {

								@Override
								public void run() {
									header.setPadding(0, -1 * headerHeight, 0, 0);
									lastUpdatedText.setText(null);
								}
							});
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Progress 0 leaves the header fully shown and 1 hides it; at
									// 0.5 a 60 px header gets padding -30.
									header.setPadding(0, (int) (-1 * headerHeight * pullProgress), 0, 0);
								}
							});
							// The first frame only records its timestamp and schedules the next,
							// since there is no earlier frame to measure from.
							if (lastFrameTime == 0) {
								lastFrameTime = frameTime;
								handler.post(new Runnable() {
									@Override
									public void run() {
										updateHeader();
									}
								});
							} else {
								// Sleeps for the rest of 15 ms since this frame began, so frames
								// are spaced at least 15 ms apart.
								long e = System.currentTimeMillis() - startTime;
								if (e < 15) {
									try {
										Thread.sleep(15 - e);
									} catch (InterruptedException ex) {
										ex.printStackTrace();
									}
								}
								if (pullProgress < 1) {
									// Progress grows by elapsed time over 400 ms, so the collapse
									// lasts about 400 ms: frames 20 ms apart add 0.05 each.
									pullProgress += (frameTime - lastFrameTime) / 400f;
								}
								lastFrameTime = frameTime;
								if (pullProgress > 1) {
									pullProgress = 1;
								}
								// On finishing, the frame state is reset so the next collapse
								// starts fresh, then the header is hidden and the status text
								// cleared.
								if (pullProgress == 1) {
									pullProgress = 0;
									lastFrameTime = 0;
									donePending = false;
									handler.post(new Runnable() {

										@Override
										public void run() {
											header.setPadding(0, -1 * headerHeight, 0, 0);
											lastUpdatedText.setText(null);
										}
									});
								} else {
									handler.post(new Runnable() {
										@Override
										public void run() {
											updateHeader();
										}
									});
								}
							}
						}
					}
				}).start();
				Log.v("listview", "当前状态，done");
			} else {
				// Without the animation, the header is reset and hidden in one step.
				progressBar.setVisibility(View.GONE);
				arrowImage.clearAnimation();
				arrowImage.setImageResource(R.drawable.arrow);
				tipsText.setText(pullText);
				lastUpdatedText.setVisibility(showTimeEnabled ? View.VISIBLE : View.INVISIBLE);
				header.setPadding(0, -1 * headerHeight, 0, 0);
				lastUpdatedText.setText(null);
			}
			break;
		}
	}

	public void setShowTime(boolean showTime) {
		showTimeEnabled = showTime;
	}

	public void setonRefreshListener(RefreshListener refreshListener) {
		this.refreshListener = refreshListener;
		// Passing null turns pull handling off and leaves only tap detection.
		this.refreshEnabled = (refreshListener != null);
	}

	public void setShowAnim(boolean showAnim) {
		this.showAnim = showAnim;
	}

	/**
	 * Returns to state 3 so pulls can start again; with showAnim the collapse begins after a
	 * one-second pause on a worker thread, posted back through the handler.
	 */
	public void onRefreshComplete() {
		stallCount = 0;
		state = 3;
		tipsText.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		if (donePending) {
			lastUpdatedText.setText("刷新完成");
		}
		if (showAnim) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							updateHeader();
						}
					});
				}
			}).start();
		} else {
			updateHeader();
		}
	}

	public void setFootVisiable(int visiable) {
		moreButton.setVisibility(visiable);
		footer.setVisibility(visiable);
		// The footer divider shows only when the footer is VISIBLE.
		setFooterDividersEnabled(visiable == View.VISIBLE);
	}

	private void notifyRefresh() {
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	/**
	 * Height is measured exactly for a fixed layout height and otherwise unconstrained, so a
	 * wrap-content header reports its natural height; missing params count as match-parent width
	 * and wrap-content height.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(-1, -2);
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

	public void setAdapter(BaseAdapter adapter) {
		// Each new adapter clears the status text.
		lastUpdatedText.setText(null);
		lastUpdatedText.setVisibility(showTimeEnabled ? View.VISIBLE : View.INVISIBLE);
		super.setAdapter(adapter);
	}
}
