/*
 * Same ring, timing and pulsing as the parent, but each element is a rounded rectangle pointing
 * outward from the centre.
 */
package com.privivia.channel.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * RoundRectIndicator
 */
public class RoundRectCircleIndicator extends CircleIndicator {


    @Override
    public void draw(Canvas canvas, Paint paint) {
        float radius = getViewWidth() / 10;
        for (int i = 0; i < 8; i++) {
            canvas.save();
            // The ring is smaller, at width/2.5 minus r. Rotating by 45*i degrees matches the
            // angle of π/4*i radians, so each long side lies along its radius.
            Point point = computeCirclePoint(getViewWidth(), getViewHeight(), getViewWidth() / 2.5f - radius, (Math.PI / 4) * i);
            canvas.translate(point.posX, point.posY);
            canvas.scale(scales[i], scales[i]);
            canvas.rotate(45 * i);
            paint.setAlpha(alphas[i]);
            canvas.drawRoundRect(new RectF(-radius, -radius/1.5f, radius*1.5f, radius/1.5f), 5, 5, paint);
            canvas.restore();
        }
    }
}
