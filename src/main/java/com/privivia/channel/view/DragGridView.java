/*
 * Turns a grid into a long-press drag-and-reorder grid that also measures to its full content
 * height. A press on a cell schedules longPressRunnable and snapshots the cell as a bitmap. If the
 * finger stays on the cell for dragResponseMS, the cell is hidden and a translucent copy is added
 * through the WindowManager. While dragging, onTouchEvent moves the copy, updateDragTarget reports
 * each new cell under the finger to OnChangeListener, and scrollRunnable scrolls the grid while
 * the finger is in its top or bottom fifth. Release shows the hidden cell again and removes the
 * copy.
 */
package com.privivia.channel.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * 可拖拽的GridView
 */
@SuppressLint("NewApi")
public class DragGridView extends GridView {

    /** 长按时间 **/
    private long dragResponseMS = 1000;

    /** 是否可以拖拽 **/
    private boolean isDragging = false;

    /** 用于显示拖拽镜像的窗口 **/
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;

    /** 拖拽镜像的imageView **/
    private ImageView dragImageView;

    private Bitmap dragBitmap;//拖拽的镜像
    private int downX;//按下的点到控件左边的X轴偏移量
    private int downY;//按下的点到控件上边的Y轴偏移量
    private int offsetX;//按下的点离所在Item左上角的X偏移量
    private int offsetY;//按下的点离所在Item左上角的Y偏移量
    private int rawOffsetX;
    private int rawOffsetY;
    private int statusBarHeight;

    private Vibrator vibrator;

    /** 正在拖拽的position **/
    private int dragPosition;

    /**
     * Defaults to 0. So unless setUnDragPosition is called, the first cell can never be a swap
     * target, and a drag that starts on it never swaps.
     */
    private int unDragPosition;// 不可拖动的position

    private View dragItemView = null;
    private Handler handler = new Handler();
    private int topEdge;
    private int bottomEdge;
    /**
     * Last pointer position while dragging; set only in onTouchEvent and read by scrollRunnable.
     */
    private int moveX;
    private int moveY;

    private OnChangeListener onChangeListener;

    public DragGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        // getStatusBarHeight casts the context to Activity, so this view must be created with an
        // Activity context.
        statusBarHeight = getStatusBarHeight(context);
    }

    public DragGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /** 数据交换 **/
    public void setOnChangeListener(OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    /** 设置长按响应时间 **/
    public void setDragResponseMS(long dragResponseMS) {
        this.dragResponseMS = dragResponseMS;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        /** 修改成支持WrapContent **/
        experidMeasureSpec(widthMeasureSpec);
    }

    /**
     * 修改成支持WrapContent
     * 
     * @param widthMeasureSpec
     */
    private void experidMeasureSpec(int widthMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest size that fits the 30 size bits of a MeasureSpec.
        // With AT_MOST, the grid measures every row and reports its whole content height instead
        // of scrolling itself; the incoming height spec is ignored.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        this.getParent().requestDisallowInterceptTouchEvent(true);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The long-press is scheduled before the hit test and removed at once if the press
                // landed on no cell.
                handler.postDelayed(longPressRunnable, dragResponseMS);
                // 根据按下的X,Y坐标获取所点击item的position
                downX = (int)ev.getX();
                downY = (int)ev.getY();
                dragPosition = pointToPosition(downX, downY);
                if (dragPosition == AdapterView.INVALID_POSITION) {
                    // 没有按在item上,不触发拖拽
                    handler.removeCallbacks(longPressRunnable);
                    return super.dispatchTouchEvent(ev);
                }
                    
                dragItemView = getChildAt(dragPosition - getFirstVisiblePosition());
                offsetY = downY - dragItemView.getTop();
                offsetX = downX - dragItemView.getLeft();
                // Raw minus local gives this view's screen origin. For example, raw y 450 with
                // local y 150 puts the view's top at 300 on screen.
                rawOffsetY = (int)(ev.getRawY() - downY);
                rawOffsetX = (int)(ev.getRawX() - downX);
                
                // Recomputed on every press from the current height; a 1000 px tall grid gives 200
                // and 800.
                topEdge = getHeight() / 5;
                bottomEdge = getHeight() * 4 / 5;
                // 开启dragItemView的绘图缓存
                dragItemView.setDrawingCacheEnabled(true);
                // 获取dragItemView在缓存中的Bitmap对象
                dragBitmap = Bitmap.createBitmap(dragItemView.getDrawingCache());
                // 这一步很关键，释放绘图缓存，避免出现重复的镜像
                dragItemView.destroyDrawingCache();

                break;
            case MotionEvent.ACTION_MOVE:
                // These locals shadow the moveX and moveY fields, which only onTouchEvent updates.
                // Leaving the pressed cell's bounds cancels a long-press that has not fired yet.
                int moveX = (int)ev.getX();
                int moveY = (int)ev.getY();
                // 如果我们在按下的item上面移动，只要不超过item的边界我们就不移除longPressRunnable
                if (!isInsideView(dragItemView, moveX, moveY)) {
                    handler.removeCallbacks(longPressRunnable);
                }
                break;

            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(longPressRunnable);
                handler.removeCallbacks(scrollRunnable);
                break;
        }

        return super.dispatchTouchEvent(ev);
    }

    private boolean isInsideView(View view, int x, int y) {
        boolean isInside = false;
        if (view != null) {
            int left = view.getLeft();
            int top = view.getTop();
            int bottom = top + view.getHeight();
            int right = left + view.getWidth();
            if (x >= left && x <= right && y >= top && y <= bottom) {
                isInside = true;
            }
        }
        return isInside;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Once dragging, every event is consumed here and never reaches the grid's own handling.
        // Only ACTION_MOVE and ACTION_UP act.
        if (isDragging && dragImageView != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    this.moveX = (int) ev.getX();
                    this.moveY = (int) ev.getY();
                    moveDrag(moveX, moveY);
                    break;
                case MotionEvent.ACTION_UP:
                    stopDrag();
                    isDragging = false;
                    break;
            }
            return true;
        }

        return super.onTouchEvent(ev);
    }

    /**
     * 创建拖动的图像
     * 
     * @param bitmap
     * @param x
     * @param y
     */
    private void showDragView(Bitmap bitmap, int x, int y) {
        windowParams = new WindowManager.LayoutParams();
        windowParams.format = PixelFormat.TRANSLUCENT;
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Example: local x 130 on a cell whose left is 100 gives offsetX 30. With rawOffsetX 20,
        // the copy's left lands at 130 - 30 + 20 = 120, the cell's screen left, so the copy starts
        // over the cell and keeps the grab offset.
        windowParams.x = x - offsetX + rawOffsetX;
        windowParams.y = y - offsetY + rawOffsetY - statusBarHeight;
        windowParams.alpha = 0.55f; // 透明度

        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Neither focusable nor touchable, so the floating copy never takes the touch stream away
        // from this grid.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        dragImageView = new ImageView(getContext());
        dragImageView.setImageBitmap(bitmap);
        windowManager.addView(dragImageView, windowParams);
    }

    /**
     * 从界面上面移除拖动镜像
     */
    private void removeDragView() {
        if (dragImageView != null) {
            windowManager.removeView(dragImageView);
            dragImageView = null;
        }
    }

    /**
     * 拖动镜像
     * 
     * @param x
     * @param y
     */
    private void moveDrag(int x, int y) {
        windowParams.x = x - offsetX + rawOffsetX;
        windowParams.y = y - offsetY + rawOffsetY - statusBarHeight;
        windowManager.updateViewLayout(dragImageView, windowParams); // 更新镜像的位置
        
        updateDragTarget(x, y);

        handler.post(scrollRunnable);
    }

    /**
     * Below bottomEdge it scrolls by -80 px and above topEdge by 80 px, re-posting itself every 25
     * ms; between the edges it stops posting. After each step it re-checks the target under the
     * last pointer position. It then keeps the dragged cell's row at its current top plus the
     * offset.
     */
    private Runnable scrollRunnable = new Runnable() {
        public void run() {
            int offset = 0;
            if (getFirstVisiblePosition() == 0
                    || getLastVisiblePosition() == getCount() - 1) {
                handler.removeCallbacks(scrollRunnable);
            }

            if (moveY > bottomEdge) {
                offset = -80;
                handler.postDelayed(scrollRunnable, 25);
            }
            else if (moveY < topEdge) {
                offset = 80;
                handler.postDelayed(scrollRunnable, 25);
            }
            else {
                offset = 0;
                handler.removeCallbacks(scrollRunnable);
            }

            smoothScrollBy(offset, 10);
            updateDragTarget(moveX, moveY);
            
            View dragItem = getChildAt(dragPosition - getFirstVisiblePosition());
            if (dragItem != null) {
                smoothScrollToPositionFromTop(dragPosition, offset + dragItem.getTop());
            }
        }
    };

    /**
     * Acts only when the finger is over a different valid cell and neither that cell nor the
     * current source is unDragPosition. No data moves here. The cell under the finger is hidden
     * and the previous one shown again, so the blank slot follows the finger. The listener gets
     * one hop at a time: dragging from 2 across 3 to 4 reports (2,3) then (3,4).
     */
    private void updateDragTarget(int x, int y) {
        int tempPosition = pointToPosition(x, y);
        if (tempPosition != dragPosition
                && tempPosition != AdapterView.INVALID_POSITION
                && tempPosition != unDragPosition
                && dragPosition != unDragPosition) {
            getChildAt(tempPosition - getFirstVisiblePosition()).setVisibility(INVISIBLE);
            View dragItem = getChildAt(dragPosition - getFirstVisiblePosition());
            if (dragItem != null) {
                dragItem.setVisibility(VISIBLE);
            }
    
            if (onChangeListener != null) {
                onChangeListener.onChange(dragPosition, tempPosition);
            }

            dragPosition = tempPosition;
        }
    }

    private void stopDrag() {
        View dragItem = getChildAt(dragPosition - getFirstVisiblePosition());
        if (dragItem != null) {
            dragItem.setVisibility(VISIBLE);
        }
        removeDragView();
    }

    /**
     * Runs after dragResponseMS unless cancelled by release or by leaving the cell. It sets the
     * flag onTouchEvent checks, vibrates for 50 ms and floats the snapshot taken at ACTION_DOWN
     * over the hidden cell.
     */
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            isDragging = true;
            vibrator.vibrate(50);
            dragItemView.setVisibility(INVISIBLE);
            showDragView(dragBitmap, downX, downY);
        }
    };

    /** 交换数据 **/
    public interface OnChangeListener {
        void onChange(int from, int to);
    }

    /**
     * Uses the top of the window's visible frame. When that is 0, it falls back to the platform's
     * internal status_bar_height dimension, read by reflection. Any failure in the fallback is
     * printed and 0 is returned.
     */
    private static int getStatusBarHeight(Context context) {
        Rect frame = new Rect();
        ((Activity)context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

        int result = frame.top;
        if (result == 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                int field = Integer.parseInt(c.getField("status_bar_height")
                        .get(o).toString());
                result = context.getResources().getDimensionPixelSize(field);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public void setUnDragPosition(int unDragPosition) {
        this.unDragPosition = unDragPosition;
    }

}
