/*
 * The shadow applies only where a test registers it through Robolectric's Config shadows, and then
 * to every Activity, since it implements Activity.class.
 */
package com.privivia.channel.ui.channel;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric's Activity, except that back finishes through the screen's own finish() as a device
 * does (Robolectric's marks the activity finished without it, so a result set there is lost).
 */
@Implements(Activity.class)
public class DeviceBack extends ShadowActivity {

    /**
     * Robolectric injects here the activity this shadow belongs to.
     */
    @RealObject
    private Activity self;

    @Implementation
    @Override
    protected void onBackPressed() {
        // Calling finish on the real object runs the screen's own finish override, so any result
        // it sets there is recorded.
        self.finish();
    }
}
