/*
 * Image span that sizes the text line to the image and draws the image vertically centred between
 * the line's top and bottom.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * 垂直居中显示的图片Span
 */
public class EmojiSpan extends ImageSpan{

    public EmojiSpan(Context context, Bitmap bitmap) {
        super(context, bitmap);
    }

    /**
     * Rewrites the line metrics so ascent plus descent equals the image height, with the baseline
     * a quarter of the font height below the image centre. For example, an image 60 high with a
     * font 40 high gives ascent -40 and descent 20. The returned width is the right edge of the
     * drawable's bounds.
     */
    @Override
    public int getSize(Paint p, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        Rect rect = d.getBounds();

        if (fm != null) {
            Paint.FontMetricsInt fmPaint = p.getFontMetricsInt();
            int fontHeight = fmPaint.bottom - fmPaint.top;
            int drHeight = rect.bottom - rect.top;

            int top = drHeight / 2 - fontHeight / 4;
            int bottom = drHeight / 2 + fontHeight / 4;

            fm.ascent = -bottom;
            fm.top = -bottom;
            fm.bottom = top;
            fm.descent = top;
        }

        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
        Drawable d = getDrawable();
        canvas.save();
        // Centres the image in the line: top 0, bottom 60 and image bottom 40 give transY 10.
        int transY = ((bottom - top) - d.getBounds().bottom) / 2 + top;
        canvas.translate(x, transY);
        d.draw(canvas);
        canvas.restore();
    }
}
