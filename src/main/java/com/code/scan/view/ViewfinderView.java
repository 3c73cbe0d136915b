/*
 * Draws itself from CameraManager's framing rect, so it shows nothing until the camera was opened,
 * and the camera and the view share one square. onDraw paints four mask bands around the square,
 * eight corner bars, a moving scan line, the candidate points and the hint text. It then schedules
 * a redraw of the square every 30 ms, which animates the line. Points arrive from the decode
 * thread through addPossibleResultPoint under the list's lock, and drawViewfinder clears them for
 * a new scan.
 */
package com.code.scan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.code.scan.camera.CameraManager;
import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Laid over the camera preview: darkens everything but the scan square, marks its corners, runs
 * a scan line through it and shows the points the decoder thinks may belong to a code. The hint
 * under the square tells whether the scan joins a channel or signs in (setSign).
 */
public final class ViewfinderView extends View {

    /**
     * Redraw interval of the animation in milliseconds, about 33 frames a second.
     */
    private static final long ANIMATION_DELAY = 30L;
    /**
     * ARGB colours: the mask is black at about 38% opacity and the frame an opaque light blue.
     */
    private static final int MASK_COLOR = 0x60000000;
    private static final int FRAME_COLOR = 0xff00c8ff;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<ResultPoint> possibleResultPoints = new ArrayList<ResultPoint>();
    private boolean isSign;
    /**
     * Distance of the scan line below the square's top; it moves on each frame and wraps at the
     * square's height.
     */
    private int lineOffset;

    public ViewfinderView(Context context) {
        super(context);
    }

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSign(boolean isSign) {
        this.isSign = isSign;
        // Redrawn so that the hint text changes at once.
        invalidate();
    }

    /**
     * Draws the square again, without the points of the previous scan.
     */
    public void drawViewfinder() {
        synchronized (possibleResultPoints) {
            possibleResultPoints.clear();
        }
        invalidate();
    }

    /**
     * The point is given as a share (0..1) of the scan square; it may come from the decode thread.
     */
    public void addPossibleResultPoint(ResultPoint point) {
        synchronized (possibleResultPoints) {
            possibleResultPoints.add(point);
            // Keeps the 20 newest points by dropping the oldest first.
            if (possibleResultPoints.size() > 20) {
                possibleResultPoints.remove(0);
            }
        }
        // postInvalidate, not invalidate, because this is called off the UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        CameraManager manager = CameraManager.getInstance();
        Rect frame = manager == null ? null : manager.getFramingRect();
        // Without a square nothing is drawn and no redraw is scheduled, so the animation starts
        // only after a later invalidate.
        if (frame == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        float density = getResources().getDisplayMetrics().density;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        // The four bands are the full-width strip above the square, the parts left and right of
        // it, and the full-width strip below.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        // Each corner is two bars, 16 dp long and 3 dp thick, one along each edge.
        int corner = (int) (16 * density);
        int thick = (int) (3 * density);
        paint.setColor(FRAME_COLOR);
        canvas.drawRect(frame.left, frame.top, frame.left + corner, frame.top + thick, paint);
        canvas.drawRect(frame.left, frame.top, frame.left + thick, frame.top + corner, paint);
        canvas.drawRect(frame.right - corner, frame.top, frame.right, frame.top + thick, paint);
        canvas.drawRect(frame.right - thick, frame.top, frame.right, frame.top + corner, paint);
        canvas.drawRect(frame.left, frame.bottom - thick, frame.left + corner, frame.bottom, paint);
        canvas.drawRect(frame.left, frame.bottom - corner, frame.left + thick, frame.bottom, paint);
        canvas.drawRect(frame.right - corner, frame.bottom - thick, frame.right, frame.bottom, paint);
        canvas.drawRect(frame.right - thick, frame.bottom - corner, frame.right, frame.bottom, paint);

        // Example: at density 3 the line moves 6 px a frame, so in a 648 px square it wraps to the
        // top after 108 frames, about 3.2 s at 30 ms; max(1, …) keeps a zero-height square from
        // dividing by zero.
        lineOffset = (lineOffset + (int) (2 * density)) % Math.max(1, frame.height());
        canvas.drawRect(frame.left + thick, frame.top + lineOffset, frame.right - thick,
                frame.top + lineOffset + density, paint);

        synchronized (possibleResultPoints) {
            paint.setColor(Color.YELLOW);
            for (ResultPoint point : possibleResultPoints) {
                // Points are shares of the square, so x 0.5 lands at its middle.
                canvas.drawCircle(frame.left + point.getX() * frame.width(),
                        frame.top + point.getY() * frame.height(), 3 * density, paint);
            }
        }

        paint.setColor(Color.WHITE);
        paint.setTextSize(14 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(isSign ? "将签到二维码放入框内，即可签到" : "将二维码放入框内，即可自动扫描",
                width / 2f, frame.bottom + 30 * density, paint);

        // Only the square's area is marked for redraw, so the line moves without repainting the
        // rest of the view.
        postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
    }
}
