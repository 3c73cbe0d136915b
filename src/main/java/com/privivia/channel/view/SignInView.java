/*
 * Places one node per label, spaced evenly along a horizontal line. Nodes and the segments between
 * them are coloured by comparing their index with currentCount. Prize status comes from
 * prizeCounts, matched by 1-based position (index + 1). nodeX is shared by drawing and
 * hit-testing, so taps line up with what is drawn. The setters and refreshSignState only change
 * state and request a redraw.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.privivia.channel.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Sign-in progress line: one node per label ("1次", "2次", ...), nodes up to the current sign count
 * filled, and the nodes whose sign count has a prize drawn larger with a ring. A tap on a prize
 * node reports its sign count (1-based) to the SignClickListener.
 */
public class SignInView extends View {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint nodePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Their count sets the number of nodes. The list is kept by reference, so later changes by the
     * caller show at the next draw.
     */
    private List<String> labels = new ArrayList<String>();
    /**
     * 1-based sign counts that carry a prize. They are looked up with contains, so order and
     * duplicates make no difference.
     */
    private List<Integer> prizeCounts = new ArrayList<Integer>();
    /**
     * Number of signed nodes: indexes below it draw in signedColor. setCurrentSignCount does not
     * bound it.
     */
    private int currentCount;
    private SignClickListener listener;
    private int signedColor;
    private int unsignedColor = 0xffcccccc;
    private float density;

    public SignInView(Context context) {
        super(context);
        init();
    }

    public SignInView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SignInView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        density = getResources().getDisplayMetrics().density;
        signedColor = getResources().getColor(R.color.app_color);
        linePaint.setStrokeWidth(2 * density);
        textPaint.setTextSize(11 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(0xff999999);
    }

    public void setSignInData(List<String> labels) {
        this.labels = labels == null ? new ArrayList<String>() : labels;
        requestLayout();
        invalidate();
    }

    /**
     * The sign counts that carry a prize.
     */
    public void setSignInSign(List<Integer> prizeCounts) {
        this.prizeCounts = prizeCounts == null ? new ArrayList<Integer>() : prizeCounts;
        invalidate();
    }

    public void setCurrentSignCount(int count) {
        currentCount = count;
        invalidate();
    }

    /**
     * After a successful sign-in: one more node is filled.
     */
    public void refreshSignState() {
        // Capped at the label count, so calls made after every node is filled change nothing.
        if (currentCount < labels.size()) {
            currentCount++;
        }
        invalidate();
    }

    public void setSignOnClickListener(SignClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 56 dp leaves room for the line at 20 dp and the labels 24 dp below it.
        int height = (int) (56 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    private float nodeX(int index) {
        int count = labels.size();
        float left = getPaddingLeft() + 20 * density;
        float right = getWidth() - getPaddingRight() - 20 * density;
        // Nodes keep a 20 dp margin inside the padding. A single label is centred; otherwise nodes
        // are spaced evenly, e.g. 4 labels between 40 and 340 sit at 40, 140, 240 and 340.
        return count <= 1 ? (left + right) / 2 : left + (right - left) * index / (count - 1);
    }

    private float lineY() {
        return getPaddingTop() + 20 * density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = labels.size();
        if (count == 0) {
            return;
        }
        float y = lineY();
        for (int i = 0; i < count - 1; i++) {
            // The segment after node i is coloured only when node i+1 is signed, e.g. with
            // currentCount 3, segments 0 and 1 are coloured and segment 2 is not.
            linePaint.setColor(i + 1 < currentCount ? signedColor : unsignedColor);
            canvas.drawLine(nodeX(i), y, nodeX(i + 1), y, linePaint);
        }
        for (int i = 0; i < count; i++) {
            float x = nodeX(i);
            boolean signed = i < currentCount;
            nodePaint.setColor(signed ? signedColor : unsignedColor);
            nodePaint.setStyle(Paint.Style.FILL);
            // A prize node is an 8 dp disc with a 4 dp white centre, which reads as a ring; other
            // nodes are a plain 5 dp dot.
            if (prizeCounts.contains(i + 1)) {
                canvas.drawCircle(x, y, 8 * density, nodePaint);
                // The colour is set again at the top of each iteration, so this white does not
                // carry over to the next node.
                nodePaint.setColor(Color.WHITE);
                canvas.drawCircle(x, y, 4 * density, nodePaint);
            } else {
                canvas.drawCircle(x, y, 5 * density, nodePaint);
            }
            canvas.drawText(labels.get(i), x, y + 24 * density, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (labels.isEmpty()) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float radius = 16 * density;
            for (int i = 0; i < labels.size(); i++) {
                // Only the x distance is tested, so a tap anywhere in a node's 32 dp wide column
                // counts; the first matching prize node wins.
                if (Math.abs(event.getX() - nodeX(i)) < radius && prizeCounts.contains(i + 1)) {
                    if (listener != null) {
                        listener.onClick(i + 1);
                    }
                    break;
                }
            }
        }
        // Returning true for every event, ACTION_DOWN included, is what lets this view receive the
        // later ACTION_UP.
        return true;
    }

    public interface SignClickListener {
        void onClick(int position);
    }
}
