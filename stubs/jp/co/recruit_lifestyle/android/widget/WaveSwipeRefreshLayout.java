// Stand-in for recruit-lifestyle's WaveSwipeRefreshLayout (JitPack only, not served by Maven Central): the
// support library's SwipeRefreshLayout with the wave layout's member names mapped onto it.
package jp.co.recruit_lifestyle.android.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class WaveSwipeRefreshLayout extends SwipeRefreshLayout {

    public interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
    }

    public WaveSwipeRefreshLayout(Context context) {
        super(context);
    }

    public WaveSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The colour of the dropping wave, here the background of the progress circle.
     */
    public void setWaveColor(int color) {
        // In this stub the colour only fills the progress circle's background; the real layout
        // draws a dropping wave in this colour, not a circle.
        setProgressBackgroundColorSchemeColor(color);
    }

    /**
     * How far the content is pulled down to start a refresh, in pixels.
     */
    public void setMaxDropHeight(int height) {
        setDistanceToTriggerSync(height);
    }

    /**
     * isRefreshing() under the shrunk name several callers use.
     */
    public boolean a() {
        return isRefreshing();
    }
}
