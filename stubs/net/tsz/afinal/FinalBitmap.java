// Stand-in for afinal's FinalBitmap (not served by Maven Central), with the shrunk setter names the code uses.
// The tree only creates and configures it and shows no image through it, so it keeps its settings: c(int)
// loading threads, a(String) disk cache folder, b(int) disk cache bytes, a(float) share of memory for the
// memory cache, a(int) memory cache bytes, a(boolean) recycle bitmaps at once.
package net.tsz.afinal;

import android.content.Context;

/**
 * This stub only stores its settings, and nothing reads them; the real afinal FinalBitmap uses
 * them to load, cache and display images.
 */
public class FinalBitmap {

    private final Context context;
    private int loadThreadSize = 3;
    private String diskCachePath;
    private int diskCacheSize;
    private float memoryCachePercent;
    private int memoryCacheSize;
    private boolean recycleImmediately = true;

    private FinalBitmap(Context context) {
        this.context = context.getApplicationContext();
    }

    public static FinalBitmap create(Context context) {
        return new FinalBitmap(context);
    }

    public FinalBitmap c(int threadSize) {
        loadThreadSize = threadSize;
        return this;
    }

    public FinalBitmap a(String path) {
        diskCachePath = path;
        return this;
    }

    public FinalBitmap b(int size) {
        diskCacheSize = size;
        return this;
    }

    public FinalBitmap a(float percent) {
        memoryCachePercent = percent;
        return this;
    }

    public FinalBitmap a(int size) {
        memoryCacheSize = size;
        return this;
    }

    public FinalBitmap a(boolean recycle) {
        recycleImmediately = recycle;
        return this;
    }
}
