/*
 * Extends EditText so the system keyboard and text editing still take the input, while drawing
 * replaces the text with six bordered cells and a dot per digit. The length filter caps the text,
 * the text watcher redraws and reports after each edit, and onMeasure makes the row one cell tall.
 */
package com.privivia.channel.view.password_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Six-digit password entry drawn as a row of six boxes with a dot for each digit typed. The
 * listener hears every change and, once six digits are in, the finished password.
 */
public class GridPasswordView extends EditText {
    private static final int LENGTH = 6;

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private OnPasswordChangedListener listener;

    public GridPasswordView(Context context) {
        super(context);
        init();
    }

    public GridPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GridPasswordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The filter rejects input past six digits, so onDraw never has more dots than cells.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(LENGTH)});
        setCursorVisible(false);
        // No long-press, so no text selection menu appears over the drawn cells.
        setLongClickable(false);
        setBackgroundColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        // Border one dp wide; e.g. density 2 gives a 2 px stroke.
        borderPaint.setStrokeWidth(density);
        borderPaint.setColor(0xffcccccc);
        dotPaint.setColor(Color.BLACK);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The redraw comes before the listener check, so dots update even without a
                // listener.
                invalidate();
                if (listener == null) {
                    return;
                }
                String password = s.toString();
                listener.onTextChanged(password);
                // Fires on every edit that leaves six digits, e.g. each setText of a six-digit
                // string, not only once.
                if (password.length() == LENGTH) {
                    listener.onInputFinish(password);
                }
            }
        });
    }

    public void setOnPasswordChangedListener(OnPasswordChangedListener listener) {
        this.listener = listener;
    }

    public String getPassWord() {
        return getText().toString();
    }

    public void clearPassword() {
        // Goes through the text watcher, so the listener hears an empty password.
        setText("");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The boxes are square unless the height is fixed.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // Height becomes one sixth of the width, e.g. 600 px wide gives 100 px tall.
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth() / LENGTH);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Shapes are inset by half the stroke so the outer border lines are not cut by the view
        // edge; super.onDraw is not called, so the typed text itself never shows.
        float half = borderPaint.getStrokeWidth() / 2;
        // e.g. width 600 and stroke 2: half is 1, each cell (600 - 2) / 6 ≈ 99.67 px.
        float cellWidth = (getWidth() - 2 * half) / LENGTH;
        float height = getHeight() - 2 * half;
        int length = getText().length();
        for (int i = 0; i < LENGTH; i++) {
            float left = half + i * cellWidth;
            box.set(left, half, left + cellWidth, half + height);
            canvas.drawRect(box, borderPaint);
            if (i < length) {
                // Dot radius is an eighth of the cell's shorter side, e.g. 99.67 by 98 gives
                // 12.25.
                canvas.drawCircle(box.centerX(), box.centerY(), Math.min(cellWidth, height) / 8, dotPaint);
            }
        }
    }

    public interface OnPasswordChangedListener {
        /** Every change of the typed digits. */
        void onTextChanged(String psw);

        /** All six digits are in. */
        void onInputFinish(String psw);
    }
}
