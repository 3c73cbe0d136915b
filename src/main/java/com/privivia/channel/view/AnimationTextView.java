/*
 * Reveals a line of text from left to right by clipping the drawn text to a widening rectangle.
 * setTextAnimation measures the text and starts a background thread that raises progress from 0
 * past 100 and requests redraws. onDraw turns progress into a clip width. The detached flag, set
 * when the view leaves the window, ends that loop.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

import com.privivia.channel.R;

public class AnimationTextView extends TextView {


    /**
     * The view's own paint, with a fixed color and size. onDraw draws only with this paint and
     * skips super.onDraw, so the TextView's normal rendering does not appear.
     */
    private Paint paint;
    private String text = "";
    private int progress = 0;
    private int textLength;
    private float textWidth;
    private boolean detached;

    public AnimationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        measure(0, 0);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(R.color.light_black_color));
        paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_size_14));

    }

    public void setTextAnimation(final String text) {
        progress = 0;
        this.text = text;
        setText(text);
        // The width must be measured before the thread starts, because onDraw scales the clip by
        // it.
        getTextWidth();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits half a second before the reveal begins.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                AnimationTextView.this.textLength = text.length();
                // The check compares the old value, so the loop runs for 0 through 100, about 101
                // steps of 5 ms each. postInvalidate is used because this code is not on the UI
                // thread.
                while (!AnimationTextView.this.detached && progress++ < 101) {
                    try {
                        Thread.sleep(5);
                        AnimationTextView.this.postInvalidate();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        }).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        System.out.println(progress + ", " + textLength + ", " + textWidth + ", " + getText());
        canvas.save();
        // 你要把文字截取的位置，  getMeasuredHeight()为View的 高度
        canvas.clipRect(0, 0, progress * (textWidth / 100), getMeasuredHeight());
        Rect rect = new Rect();
        paint.getTextBounds(getText().toString(), 0, getText().length(), rect);
        int rectHeight = rect.bottom - rect.top;
        // （getMeasuredHeight()-(getMeasuredHeight()-rectHeight-getCompoundPaddingTop()-getCompoundPaddingBottom()>>1)）为文字的居中位置
        int baseline = getMeasuredHeight() - ((getMeasuredHeight() - rectHeight - getCompoundPaddingTop() - getCompoundPaddingBottom()) >> 1);
        canvas.drawText(getText().toString(), 0 + getCompoundPaddingLeft(), baseline, paint);
        canvas.restore(); //将 当前保存的画布状态 返回到 画布中
    }

    private void getTextWidth() {
        textWidth = paint.measureText(text);// 得到前段View文字的宽度
    }

    @Override
    protected void onDetachedFromWindow() {
        detached = true;
        super.onDetachedFromWindow();
    }
}
