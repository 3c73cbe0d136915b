// Stand-in for shizhefei's LargeImageView (not served by Maven Central): a zoomable image view, built on
// PhotoView, that shows a bitmap or an image decoded from a stream. a(scale, x, y) is the library's
// setScale under the shrunk name the code uses.
package com.shizhefei.view.largeimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import uk.co.senab.photoview.PhotoView;

public class LargeImageView extends PhotoView {

    public LargeImageView(Context context) {
        super(context);
    }

    public LargeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }

    public void setImage(com.shizhefei.view.largeimage.a.b factory) {
        // Unlike the library, which decodes large images region by region as the view needs them,
        // this stub decodes the whole stream at once.
        setImageBitmap(factory.decode());
    }

    /**
     * Zooms to scale around the point (centerX, centerY) of the view.
     */
    public void a(float scale, int centerX, int centerY) {
        setScale(scale, centerX, centerY, false);
    }
}
