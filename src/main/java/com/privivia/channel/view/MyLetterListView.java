/*
 * Draws a vertical index bar that stacks letters evenly down its height, marks the touched letter
 * with a filled circle and reports touches to a listener. The list starts as 27 default entries, A
 * to Z plus "#", but nothing is drawn until setLetterList has been called. setLetterList replaces
 * the list and scales the height by size/27, using the largest height onMeasure has seen.
 * dispatchTouchEvent turns the touch Y into an index and updates selectedIndex, which onDraw reads
 * along with measuredHeight.
 */
package com.privivia.channel.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.privivia.channel.R;
import com.privivia.channel.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 自定义字母索引View，用于A-Z排序
 *
 */
public class MyLetterListView extends View {
    /**
     * 触摸字母，单个字母变化时响应接口
     */
    OnTouchingLetterChangedListener listener;

    /**
     * A-Z所有字母，默认包含A-Z以外的(比如#)其它特殊字符（索引）
     */
    String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X",
            "Y", "Z", "#"};

    /**
     * 存放待显示的字母，使用该变量onDraw()时绘制View
     */
    private ArrayList<String> letterList = new ArrayList<>();

    /**
     * 已选择的字母索引
     */
    int selectedIndex = -1;

    /**
     * A-Z字母在View中显示所用到的画笔
     */
    Paint paint = new Paint();

    /**
     * 是否可以绘制背景，默认可以绘制
     */
    boolean drawBackground = true;

    /**
     * 是否已设置字母列表，设置后才进行绘制
     */
    boolean hasLetterList = false;

    /**
     * 上下文对象，用于获取资源
     */
    Context context;

    /**
     * View实例绘制时对应的测量高度
     */
    private int measuredHeight;

    /**
     * 测量到的最大高度，用于按字母数量计算View的实际高度
     */
    private int maxHeight;


    /**
     * 构造函数
     *
     * @param context
     */
    public MyLetterListView(Context context) {
        super(context);
        this.context = context;
        initLetters();
    }

    /**
     * 构造函数
     *
     * @param context
     * @param attrs
     */
    public MyLetterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initLetters();
    }

    /**
     * 构造函数
     *
     * @param context
     * @param attrs
     * @param defStyleAttr
     */
    public MyLetterListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initLetters();
    }

    /**
     * 设置A-Z字母索引排序后的列表数据
     *
     * @param letterList
     */
    public void setLetterList(ArrayList<String> letterList) {
        this.letterList = letterList;
        hasLetterList = true;
        if (maxHeight > 0) {
            // Multiplying before dividing keeps integer precision: with maxHeight 540 and 10
            // letters, 10*540/27 gives 200.
            int height = letterList.size() * maxHeight / 27;
            // measuredHeight is updated here so onDraw spaces rows for the new list before the
            // next measure pass.
            measuredHeight = height;
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params != null) {
                params.height = height;
            }
        } else {
            // This branch runs before any measure pass and scales a fixed layout height instead.
            // MATCH_PARENT and WRAP_CONTENT are negative, so the > 0 check leaves them untouched.
            // For example, 270 with 9 letters gives 90.
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params != null && params.height > 0) {
                int height = params.height;
                height = (height * letterList.size()) / 27;
                params.height = height;
            }
        }
        invalidate();
    }

    /**
     * 初始化系统A-Z字母
     */
    private void initLetters() {
        // Only fills the defaults. hasLetterList stays false, so onDraw paints nothing until
        // setLetterList runs.
        Collections.addAll(letterList, letters);
    }

    /**
     * 测量View
     *
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // maxHeight only grows. After setLetterList shrinks the view, the earlier full height
        // stays the base that later lists are scaled from.
        measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (measuredHeight > maxHeight) {
            maxHeight = measuredHeight;
        }
    }

    /**
     * 绘制A-Z字母型列表，一个个字符在自定义View中绘制，
     * 选中的字母下方绘制一个实心圆
     *
     * @param canvas
     */
    @SuppressLint("ResourceAsColor")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int size = letterList.size();
        if (hasLetterList && size != 0) {
            if (drawBackground) {
                // 绘制背景
                int color = context.getResources().getColor(R.color.transparent);
                canvas.drawColor(color);
            }
            // 获取View的宽度
            int width = getWidth();
            // 每个字符的高度
            int singleHeight = measuredHeight / size;
            // 设置绘制文字画笔
            int color = getResources().getColor(R.color.color_999999);
            // Row height is the integer division measuredHeight / size, so 540 / 27 gives 20
            // pixels per letter.
            int textSize = getResources().getDimensionPixelSize(R.dimen.text_size_11);
            for (int i = 0; i < size; i++) {
                paint.setColor(color);
                paint.setTextSize(textSize);
                // 抗锯齿
                paint.setAntiAlias(true);
                if (i == selectedIndex) {
                    paint.setColor(AppUtils.getColorById(R.color.white));
                    paint.setFakeBoldText(true);
                    // 计算X轴坐标
                    float xPos = width / 2
                            + AppUtils.getDimensionPixel(R.dimen.space_3);
                    // 计算Y轴坐标
                    float yPos = singleHeight * i + singleHeight / 2
                            + AppUtils.getDimensionPixel(R.dimen.space_3);
                    // 设置圆圈笔
                    Paint pointPaint = createPaint(
                            AppUtils.getColorById(R.color.app_color), 0,
                            Paint.Style.FILL, 0);
                    canvas.drawCircle(xPos, yPos, AppUtils.getDimensionPixel(R.dimen.space_8), pointPaint);
                }
                // The text is centred horizontally and its baseline sits at the bottom of its row.
                // Row 2 with singleHeight 20 has its baseline at 60.
                float xPos = width / 2 - paint.measureText(letterList.get(i))
                        / 2;
                float yPos = singleHeight * i + singleHeight;
                canvas.drawText(letterList.get(i), xPos + getResources().getDimensionPixelSize(R.dimen.space_3), yPos,
                        paint);
                // Reset clears the white colour and fake bold left by a selected row. That is why
                // colour, size and anti-alias are set again at the top of every iteration.
                paint.reset();
            }
        }
    }

    /**
     * 创建绘制画笔
     *
     * @param color 绘制颜色
     * @param textSize 文字大小
     * @param style 画笔样式
     * @param storkeWidth 线宽
     * @return 返回绘制画笔
     */
    private Paint createPaint(int color, int textSize, Paint.Style style,
                              int storkeWidth) {
        // A new Paint is built on each call. onDraw calls this once per frame for the selected
        // row, passing text size 0 and stroke width 0.
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(storkeWidth);
        paint.setDither(true);
        paint.setTextSize(textSize);
        paint.setStyle(style);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        return paint;
    }

    /**
     * 初始化事件，监听用户点击或手指按下字符的事件
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // 获取按下的动作
        final int action = event.getAction();
        // 获取Y轴坐标
        final float y = event.getY();
        // 之前选中的字母索引
        final int oldSelectedIndex = selectedIndex;
        // 获取监听器
        final OnTouchingLetterChangedListener listener = this.listener;
        final int letterSize = letterList.size();

        // 计算当前触摸位置对应的字母索引
        final int index = (int) (y / getHeight() * letterSize);
        // The index is y / height * size, cast to int. With height 540, 27 letters and y=100, 5.0
        // gives 5, which is "F". A y just above the view, such as -10, gives -0.5, which truncates
        // to 0. A y below the bottom gives an index of size or more, which the range checks
        // reject.
        switch (action) {
            // The index update sits inside the same condition as the listener call. With no
            // listener set, touches never change selectedIndex.
            case MotionEvent.ACTION_DOWN:
                // 显示背景
                drawBackground = true;
                // 如果两者不相等
                if (oldSelectedIndex != index && listener != null && index >= 0
                        && index < letterSize) {
                    // 响应按下的事件
                    listener.onLetterChanged(letterList.get(index));
                    // 改变选中的索引
                    selectedIndex = index;
                    // 请求刷新
                    invalidate();
                }
                break;
            // Same as ACTION_DOWN except drawBackground is left alone. Moving within one row fires
            // no repeated callbacks, because the index matches oldSelectedIndex.
            case MotionEvent.ACTION_MOVE:
                if (oldSelectedIndex != index && listener != null && index >= 0
                        && index < letterSize) {
                    // 响应按下的事件
                    listener.onLetterChanged(letterList.get(index));
                    // 改变选中的索引
                    selectedIndex = index;
                    // 请求刷新
                    invalidate();
                }
                break;
            // Release always notifies the listener with an empty string and clears the selection
            // to -1. It also sets drawBackground to false, so later draws skip the background fill
            // until the next ACTION_DOWN.
            case MotionEvent.ACTION_UP:
                // 触摸后回调
                if (listener != null) {
                    listener.onTouchReleased("");
                }
                // 隐藏背景
                drawBackground = false;
                // 去除选择索引
                selectedIndex = -1;
                // 请求刷新
                invalidate();
                break;
            // Other actions, ACTION_CANCEL included, leave selectedIndex and drawBackground as
            // they are. The method still returns true for them, so every event is consumed.
            default:
                // 其它动作不处理
                break;
        }
        // 消费所有触摸事件
        return true;
    }

    /**
     * 触摸事件已被dispatchTouchEvent处理
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The dispatchTouchEvent override never calls super, so the framework's dispatch never
        // reaches this method.
        return super.onTouchEvent(ev);
    }

    /**
     * 设置触摸时用于回调显示字母的回调接口
     *
     * @param onTouchingLetterChangedListener
     */
    public void setOnTouchingLetterChangedListener(
            OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
        // Replaces any earlier listener. Passing null disables both callbacks and selection
        // changes.
        this.listener = onTouchingLetterChangedListener;
    }

    /**
     * 字母触摸回调接口
     */
    public interface OnTouchingLetterChangedListener {
        /**
         * 触摸时回调显示对应的字符
         */
        void onLetterChanged(String letter);

        /**
         * 触摸结束后回调
         */
        void onTouchReleased(String letter);
    }

}
