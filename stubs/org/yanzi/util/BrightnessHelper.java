// Stand-in for the org.yanzi camera helper's display helper: the screen's height/width ratio, which the camera
// preview is sized to.
package org.yanzi.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class BrightnessHelper {

    public static float getPreviewRatio(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (float) metrics.heightPixels / metrics.widthPixels;
    }
}
