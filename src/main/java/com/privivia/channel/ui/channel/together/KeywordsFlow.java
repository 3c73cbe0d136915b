/*
 * Animates a cloud of up to MAX keyword bubbles scattered over a FrameLayout. Callers add words
 * with addKeyword and then call startFlow, which fades the current bubbles out. layoutKeywords
 * then gives each word a random grid slot, placeRow pulls far bubbles toward the vertical centre,
 * and the new CircleViews are added and animated in. Layout needs a known size, so a flow
 * requested before measuring stays pending until onGlobalLayout reports a width and height. The
 * words stay in the vector after each flow, so the next startFlow lays out the same words again.
 */
package com.privivia.channel.ui.channel.together;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import java.util.LinkedList;
import java.util.Random;
import java.util.Vector;

public class KeywordsFlow extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Upper bound on stored keywords; addKeyword refuses any more.
     */
    public static final int MAX = 12;
    public static final int ANIMATION_IN = 1;
    public static final int ANIMATION_OUT = 2;
    public static final int ANIMATION_IN_FROM_ZERO = 3;
    public static final int ANIMATION_OUT_TO_ZERO = 4;
    /**
     * Static, so all instances share one set of animations; each new instance's init replaces
     * them.
     */
    private static ScaleAnimation growIn;
    private static ScaleAnimation shrinkIn;
    private static ScaleAnimation growFromZero;
    private static ScaleAnimation shrinkToZero;
    private static AlphaAnimation fadeIn;
    private static AlphaAnimation fadeOut;
    private static Interpolator decelerateInterpolator;
    private int flowWidth;
    private int flowHeight;
    /**
     * Set by startFlow and cleared by layoutKeywords; it keeps a requested layout alive until the
     * view has a size.
     */
    private boolean pendingLayout;
    private int inStyle;
    private int outStyle;
    private long duration;
    /**
     * Time of the last completed layout; startFlow compares it with duration to throttle calls.
     */
    private long lastLayoutTime;
    private View.OnClickListener itemClickListener;
    private Random random;
    private Vector<String> keywords;

    public KeywordsFlow(Context context) {
        super(context);
        init();
    }

    public KeywordsFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KeywordsFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        lastLayoutTime = 0;
        duration = 800;

        random = new Random();
        keywords = new Vector(MAX);

        // Registers for layout passes so the size is picked up once the view is measured.
        getViewTreeObserver().addOnGlobalLayoutListener(this);

        decelerateInterpolator = AnimationUtils.loadInterpolator(getContext(), android.R.anim.decelerate_interpolator);

        fadeIn = new AlphaAnimation(0, 1);
        fadeOut = new AlphaAnimation(1, 0);

        // The four-argument ScaleAnimation pivots at the view's top-left corner; shrinkIn goes
        // from double size to normal.
        shrinkIn = new ScaleAnimation(2, 1, 2, 1);
        growIn = new ScaleAnimation(1, 2, 1, 2);

        growFromZero = new ScaleAnimation(0, 1, 0, 1);
        shrinkToZero = new ScaleAnimation(1, 0, 1, 0);
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean addKeyword(String keyword) {
        // Returns false without adding once MAX words are held; duplicate words are accepted.
        return keywords.size() < MAX ? keywords.add(keyword) : false;
    }

    public boolean startFlow(int style) {
        boolean flown = false;
        // A call within duration ms of the last layout does nothing and returns false; with 800
        // ms, a call 500 ms after a layout is ignored.
        if (System.currentTimeMillis() - lastLayoutTime > duration) {
            pendingLayout = true;
            // Any other style keeps the in and out styles of the previous call, which are 0 on the
            // first call, and style 0 adds no animations.
            if (style == ANIMATION_IN) {
                inStyle = ANIMATION_IN;
                outStyle = ANIMATION_OUT_TO_ZERO;

            } else if (style == ANIMATION_OUT) {
                inStyle = ANIMATION_IN_FROM_ZERO;
                outStyle = ANIMATION_OUT;
            }

            // Old bubbles start leaving before new ones are added. layoutKeywords returns false if
            // the size or the words are missing, leaving pendingLayout for onGlobalLayout.
            animateOut();
            flown = layoutKeywords();
        }

        return flown;
    }

    private void animateOut() {
        // Walks backwards so removing a child does not shift the indices still to visit. Bubbles
        // hidden by the previous flow are removed here; the rest animate out and hide when done,
        // so they are removed on the next flow.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            // layoutKeywords adds CircleViews; a child of any other type would fail this cast.
            final CircleView v = (CircleView) getChildAt(i);
            if (v.getVisibility() == View.GONE) {
                removeView(v);
                continue;
            }

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
            // Passes left, top and width, the layout that createAnimationSet expects.
            AnimationSet set = createAnimationSet(new int[]{lp.leftMargin, lp.topMargin, v.getWidth()}, flowWidth >> 1, flowHeight >> 1, outStyle);

            v.startAnimation(set);

            set.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    v.setOnClickListener(null);
                    v.setClickable(false);
                    v.setVisibility(View.GONE);

                }
            });
        }
    }

    /**
     * 排列并显示所有的关键词
     */
    private boolean layoutKeywords() {
        boolean flown = false;

        // Needs a measured size, at least one word and a pending request; clearing pendingLayout
        // makes a later onGlobalLayout skip this.
        if (flowWidth > 0 && flowHeight > 0 && (keywords != null && keywords.size() > 0) && pendingLayout) {
            pendingLayout = false;
            lastLayoutTime = System.currentTimeMillis();

            final int centerX = flowWidth >> 1;
            final int centerY = flowHeight >> 1;

            /**
             * 关键词的数量
             */
            final int size = keywords.size();

            // One slot per word on each axis. With 600×480 px and 12 words, stepX is 50 and stepY
            // is 40; the x slots are 0, 50 … 550 and the y slots 10, 50 … 450, offset by a quarter
            // step.
            final int stepX = flowWidth / size;
            final int stepY = flowHeight / size;

            final LinkedList<Integer> xRange = new LinkedList<>();
            final LinkedList<Integer> yRange = new LinkedList<>();

            for (int i = 0; i < size; i++) {
                xRange.add(i * stepX);
                yRange.add(i * stepY + (stepY >> 2));
            }

            final LinkedList<CircleView> lvs = new LinkedList<>();
            final LinkedList<CircleView> rvs = new LinkedList<>();

            for (int i = 0; i < size; i++) {
                String keyword = keywords.get(i);
                // Each pick removes its slots, so no two words share an x or a y slot.
                final int[] position = pickPosition(random, xRange, yRange, stepX);

                final CircleView keywordView = new CircleView(getContext());
                keywordView.setGravity(Gravity.CENTER);
                keywordView.setOnClickListener(itemClickListener);
                keywordView.setText(keyword);
                keywordView.setTextColor(Color.WHITE);
                keywordView.setPadding(5, 5, 5, 5);

                int level = 256;
                int levelR = random.nextInt(level);
                int levelG = random.nextInt(level);
                int levelB = random.nextInt(level);

                // An unspecified measure gives the bubble's natural width.
                keywordView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                final int w = keywordView.getMeasuredWidth();
                position[2] = w;
                final int distance = w;
                // Pulls a bubble back if its right edge would pass flowWidth minus half a step.
                // With width 600, stepX 50, x 550 and w 80, 630 > 575, so x becomes 600−80−50 plus
                // 0 to 24, i.e. 470 to 494. A bubble in slot 0 moves right to between stepX/3 and
                // stepX.
                if (position[0] + distance > flowWidth - (stepX >> 1)) {
                    position[0] = flowWidth - distance - stepX + random.nextInt(stepX >> 1);
                } else if (position[0] == 0) {
                    position[0] = Math.max(random.nextInt(stepX), stepX / 3);
                }
                // Index 3 holds the vertical distance from the centre, the sort key used by
                // placeRow.
                position[3] = Math.abs(position[1] - centerY);

                keywordView.setTag(position);
                // Bubbles below the centre form one group and those at or above it the other; each
                // group is placed separately.
                if (position[1] > centerY)
                    rvs.add(keywordView);
                else
                    lvs.add(keywordView);
            }

            placeRow(lvs, centerX, centerY, stepY);
            placeRow(rvs, centerX, centerY, stepY);

            flown = true;
        }

        return flown;
    }

    private void placeRow(LinkedList<CircleView> vs, int centerX, int centerY, int stepY) {
        int size = vs.size();
        // Nearest to the centre first, so each bubble is compared only with those already placed
        // closer in.
        sortByOffset(vs, size);

        for (int i = 0; i < size; i++) {
            final CircleView kv1 = vs.get(i);

            int[] pos1 = (int[]) kv1.getTag();
            int offsetY1 = pos1[1] - centerY;
            int absOffsetY1 = Math.abs(offsetY1);

            int deltaY = absOffsetY1;
            // Finds the nearest earlier bubble on the same side whose x range overlaps; deltaY
            // becomes the gap to it, or 0 if within one stepY. With no such bubble, deltaY stays
            // the distance to the centre.
            for (int j = i - 1; j >= 0; j--) {
                final CircleView kv0 = vs.get(j);

                int[] pos0 = (int[]) kv0.getTag();
                int start = pos0[0];
                int end = start + pos0[2];
                if ((pos0[1] - centerY) * offsetY1 > 0 && rangesOverlap(start, end, pos1[0], pos1[0] + pos1[2])) {
                    deltaY = Math.abs(pos1[1] - pos0[1]);
                    if (deltaY <= stepY) {
                        deltaY = 0;
                    }
                    break;
                }
            }

            // A gap over stepY pulls the bubble toward the centre by between half the excess and
            // the excess. With stepY 40 and offset 130 and no overlapping neighbour, overflow is
            // 90 and delta is 45 to 89. The division runs only with a nonzero offset, since an
            // offset of 0 keeps deltaY at 0.
            if (deltaY > stepY) {
                int overflow = deltaY - stepY;
                int delta = Math.max(random.nextInt(overflow), overflow >> 1);
                pos1[1] -= delta * offsetY1 / Math.abs(offsetY1);
                pos1[3] = Math.abs(pos1[1] - centerY);

                // The moved bubble's offset has changed, so the part placed so far is sorted
                // again.
                sortByOffset(vs, i + 1);
            }

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.TOP | Gravity.LEFT;

            // Margins in a TOP|LEFT frame make pos[0] and pos[1] the bubble's top-left corner.
            lp.leftMargin = pos1[0];
            lp.topMargin = pos1[1];

            addView(kv1, lp);
            AnimationSet set = createAnimationSet(pos1, centerX, centerY, inStyle);
            kv1.startAnimation(set);
        }
    }

    /**
     * pos holds left, top and width; the translations scale the offset of the bubble's centre from
     * (centerX, centerY). With centre x 300, left 400 and width 80, ANIMATION_IN starts
     * 2×(400+40−300)=280 px to the right and slides to 0.
     */
    public AnimationSet createAnimationSet(int[] pos, int centerX, int centerY, int style) {
        AnimationSet set = new AnimationSet(true);
        set.setInterpolator(decelerateInterpolator);

        if (style == ANIMATION_IN) {
            set.addAnimation(fadeIn);
            set.addAnimation(shrinkIn);
            set.addAnimation(new TranslateAnimation(((pos[0]) + (pos[2] >> 1) - centerX) << 1, 0, ((pos[1]) - centerY) << 1, 0));
        } else if (style == ANIMATION_OUT) {
            set.addAnimation(fadeOut);
            set.addAnimation(growIn);
            set.addAnimation(new TranslateAnimation(0, ((pos[0]) + (pos[2] >> 1) - centerX) << 1, 0, ((pos[1]) - centerY) << 1));
        } else if (style == ANIMATION_IN_FROM_ZERO) {
            set.addAnimation(fadeIn);
            set.addAnimation(growFromZero);
            // The zero styles start or end with the bubble's top-left corner at the centre.
            set.addAnimation(new TranslateAnimation(-pos[0] + centerX, 0, -pos[1] + centerY, 0));
        } else if (style == ANIMATION_OUT_TO_ZERO) {
            set.addAnimation(fadeOut);
            set.addAnimation(shrinkToZero);
            set.addAnimation(new TranslateAnimation(0, -pos[0] + centerX, 0, -pos[1] + centerY));

        }
        // The set's duration is applied to every child, so all parts run for duration ms.
        set.setDuration(duration);
        return set;
    }


    /**
     * 按距中心的偏移量从小到大排序前 count 个视图
     */
    private void sortByOffset(LinkedList<CircleView> vs, int count) {
        // Swap sort, ascending on index 3, over the first count items only.
        for (int i = 0; i < count; i++)
            for (int j = i + 1; j < count; j++) {
                if (((int[]) vs.get(j).getTag())[3] < ((int[]) vs.get(i).getTag())[3]) {
                    CircleView tmp = vs.get(i);
                    vs.set(i, vs.get(j));
                    vs.set(j, tmp);
                }
            }
    }

    /**
     * 判断两个区间是否重叠
     */
    private boolean rangesOverlap(int as1, int ae1, int as2, int ae2) {
        // Endpoints are inclusive, so touching ranges count as overlapping: [0,50] and [50,90]
        // give true.
        return (as2 >= as1 && as2 <= ae1) || (ae2 >= as1 && ae2 <= ae1) || (as1 >= as2 && as1 <= ae2) || (ae1 >= as2 && ae1 <= ae2);
    }

    private int[] pickPosition(Random random, LinkedList<Integer> xRange, LinkedList<Integer> yRange, int stepX) {
        // Returns {x, y, 0, 0}; layoutKeywords fills index 2 with the width and index 3 with the
        // distance from the centre. The lists are never empty here, since one slot per word is
        // created.
        int[] arr = new int[4];
        arr[0] = xRange.remove(random.nextInt(xRange.size()));
        arr[1] = yRange.remove(random.nextInt(yRange.size()));
        return arr;
    }

    @Override
    public void onGlobalLayout() {
        int width = getWidth();
        int height = getHeight();

        // Only a size change triggers this, and layoutKeywords still requires pendingLayout, so
        // resizing after a completed flow does not lay the bubbles out again.
        if (flowWidth != width || flowHeight != height) {
            flowWidth = width;
            flowHeight = height;

            layoutKeywords();
        }
    }

    public Vector<String> getKeywords() {
        // Returns the live vector, so a caller's changes affect the next layout.
        return keywords;
    }

    /**
     * 点击事件
     */
    public void setOnItemClickListener(View.OnClickListener itemClickListener) {
        // Applies only to bubbles created after this call, so set it before startFlow.
        this.itemClickListener = itemClickListener;
    }
}
