// Stand-in for the org.yanzi camera helper's BrightnessHelper: the screen brightness, from 0 to 1.
package org.yanzi.helper;

import android.content.Context;
import android.provider.Settings;

public class BrightnessHelper {

    public static float getBrightness(Context context) {
        int value = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        return value / 255f;
    }
}
