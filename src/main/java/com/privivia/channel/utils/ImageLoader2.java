/*
 * Loads bitmaps into ImageViews by url through an in-memory LRU cache, a file on disk per url and
 * an HTTP download, with decoding done off the UI thread. display serves cache hits at once.
 * Otherwise it shows a placeholder and pushes a LoadTask onto a stack, so the newest request is
 * served first. processQueue hands one task at a time to a background HandlerThread, whose
 * DecodeHandler decodes the file from disk or downloads it to a temporary .down file, renames it
 * when complete and then decodes it. The result comes back as a message to uiHandler, which pairs
 * it with the task in loadingTasks, shows it only if the view's tag still equals the task's url,
 * marks the loader idle and starts the next task.
 */
package com.privivia.channel.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

public class ImageLoader2 {

    private static ImageLoader2 instance;

    public static ImageLoader2 getInstance() {
        // The check matters because uiHandler is built with the no-argument Handler constructor,
        // which binds it to the creating thread's looper; creating the instance here puts result
        // delivery on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("Cannot instantiate outside UI thread.");
        }
        if (instance == null) {
            instance = new ImageLoader2(SApplication.getInstance());
        }
        return instance;
    }

    /**
     * Keyed by request url, not file path; sizeOf in the constructor counts bytes, so the capacity
     * is a byte budget.
     */
    public LruCache<String, Bitmap> memoryCache;
    /**
     * LIFO: processQueue pops the most recently enqueued task first, so the latest requests are
     * served before older ones.
     */
    private Stack<LoadTask> pendingTasks = new Stack<LoadTask>();
    /**
     * Tasks already sent to the worker. The idle guard in processQueue keeps one task in flight,
     * so the head is the task a result message belongs to.
     */
    private Queue<LoadTask> loadingTasks = new LinkedList<LoadTask>();
    /**
     * Created lazily by processQueue along with its HandlerThread; null until the first enqueue.
     */
    private Handler workerHandler;
    /**
     * Receives decoded bitmaps on the UI thread and starts the next pending task.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    case 2: {
                        LoadTask task = loadingTasks.remove();
                        if (task != null) {
                            // When the view, its tag or the url is null, only a non-null bitmap is
                            // passed on, through the callback further down.
                            if (task.view != null && task.view.getTag() != null && task.url != null) {
                                if (msg.obj != null && msg.obj instanceof Bitmap) {
                                    Bitmap result = (Bitmap) msg.obj;
                                    // Only show the bitmap if the view still waits for this url
                                    if (task.url.equals((String) task.view.getTag())) {
                                        // animateNext starts true and is set true again only after
                                        // a download, so the first bitmap overall and the first
                                        // one after each fresh download cross-fade; it is cleared
                                        // after each show.
                                        showBitmap(task.view, result, animateNext, task.callback);
                                        animateNext = false;
                                    }
                                    // A stale result, where the tag now names another url, reaches
                                    // no callback; the bitmap still sits in memoryCache for a
                                    // later display.
                                    break;
                                }
                                // Reached when the worker returned null because the file was
                                // missing or the download or decode failed; the callback then gets
                                // null in the bitmap slot.
                                if (task.callback != null) {
                                    task.callback.onComplete(task.url, new Object[]{task.view, null, animateNext});
                                }
                                break;
                            }
                            if (task.callback != null && msg.obj != null) {
                                task.callback.onComplete(task.url, new Object[]{task.view, (Bitmap) msg.obj, animateNext});
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // Runs for every message, failures included, so a failed task does not stall the
            // queue.
            idle = true;
            if (workerHandler != null) {
                processQueue();
            }
        }
    };
    /**
     * True when no task is with the worker; processQueue sets it false on dispatch and uiHandler
     * sets it back after each result.
     */
    private boolean idle = true;

    /**
     * Written on the worker thread after a successful download, then read and cleared on the UI
     * thread in uiHandler.
     */
    private boolean animateNext = true;

    /**
     * Decodes or downloads bitmaps on the worker thread.
     */
    class DecodeHandler extends Handler {

        /**
         * Instantiates a new decode handler.
         *
         * @param looper the looper
         */
        public DecodeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            if (msg == null) {
                return;
            }

            Bitmap result = null;
            switch (msg.what) {
                case 1:
                    // Any other obj skips decoding, but a null result is still posted below so the
                    // UI side advances the queue.
                    if (msg.obj != null && msg.obj instanceof LoadTask) {

                        LoadTask task = (LoadTask) msg.obj;
                        String url = task.url;

                        if (AppUtils.isEmptyString(url)) {
                            return;
                        }

                        //视频文件 也放在这个ImageLoader 里面处理
                        if (task.filePath.endsWith(".mp4") && new File(task.filePath).exists()) {
                            // For an existing .mp4 file the bitmap comes from ImageLoader3; if
                            // that yields null, the generic decode below still tries the same
                            // file.
                            result = ImageLoader3.decodeSampledBitmap(task.filePath, task.targetWidth, task.targetHeight);
                        }

                        // A file at filePath counts as a finished download, because downloads go
                        // to the .down path and are renamed only when complete.
                        if (result == null && new File(task.filePath).exists()) {
                            result = decodeSampled(task.filePath, task.targetWidth, task.targetHeight);
                        }

                        if (result != null) {
                            // An earlier task for the same url may already have cached it; the
                            // existing entry is kept.
                            if (memoryCache.get(url) == null) {
                                memoryCache.put(url, result);
                            }
                        } else {
                            try {

                                // download writes to cachePath and renames it to filePath on
                                // success, which is why the decode afterwards reads filePath.
                                if (download(task.view, task.url, task.cachePath, task.callback)) {
                                    result = decodeSampled(task.filePath, task.targetWidth, task.targetHeight);
                                    if (result != null && url != null) {
                                        memoryCache.put(url, result);
                                        animateNext = true;
                                    }
                                }

                            } catch (OutOfMemoryError oom) {
                            }
                        }
                    }
                    if (uiHandler != null) {
                        // Posted with a possibly null result, so uiHandler removes the matching
                        // task and resets idle.
                        Message m = uiHandler.obtainMessage(2, result);
                        uiHandler.sendMessage(m);
                    }
                    break;

                case 3:
                    // Message 3 ends the worker thread by quitting its looper.
                    Looper.myLooper().quit();
                    break;
            }
        }
    }

    /**
     * The Class LoadTask.
     */
    class LoadTask {

        /**
         * The view.
         */
        ImageView view;

        /**
         * The cachePath.
         */
        String cachePath;

        /**
         * The filePath.
         */
        String filePath;

        /**
         * The url.
         */
        String url;

        /**
         * The placeholderRes.
         */
        int placeholderRes;

        /**
         * The target width.
         */
        int targetWidth = 0;

        /**
         * The target height.
         */
        int targetHeight = 0;

        /**
         * Null when display got no callback; the result is then set on the view directly.
         */
        ImageCallback callback;

        /**
         * Instantiates a new load task.
         *
         * @param view           the view
         * @param url            the url
         * @param cachePath      the cachePath
         * @param filePath       the filePath
         * @param placeholderRes the placeholderRes
         */
        LoadTask(ImageView view, String url, String cachePath, String filePath, int placeholderRes) {
            this.view = view;
            this.url = url;
            this.cachePath = cachePath;
            this.filePath = filePath;
            this.placeholderRes = placeholderRes;
            // Both target fields start at 0, so the measured size is always read; it is 0 when the
            // view has not been laid out yet.
            if (this.targetWidth <= 0 || this.targetHeight <= 0) {
                this.targetWidth = view.getMeasuredWidth();
                this.targetHeight = view.getMeasuredHeight();
            }
            // Fallback for an unmeasured view: a square whose side is the space_245 dimension in
            // pixels.
            if (this.targetWidth <= 0 || this.targetHeight <= 0) {
                this.targetWidth = SApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.space_245);
                this.targetHeight = this.targetWidth;
            }
        }

        public void setCallback(ImageCallback callback) {
            this.callback = callback;
        }
    }


    private ImageLoader2(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass is in megabytes. It is capped at 32 and then serves only as a lower bound
        // for the byte-based cache size.
        int memClass = am.getMemoryClass();
        if (memClass > 32) {
            memClass = 32;
        }

        // One eighth of the VM heap limit, in bytes. Example: a maxMemory of 268435456 gives
        // 33554432, far above memClass, so the cache holds about 32 MiB of bitmaps.
        long memSize = (Runtime.getRuntime().maxMemory() / 8);
        int cacheSize = (int) memSize >= memClass ? (int) memSize : memClass;

        memoryCache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(String key, Bitmap value) {
                return sizeOfBitmap(key, value);
            }

            protected int sizeOfBitmap(String key, Bitmap value) {
                // Pixel bytes of the bitmap. Example: a 1080 x 720 ARGB_8888 bitmap has 4320-byte
                // rows and costs 3110400.
                return value.getRowBytes() * value.getHeight();
            }
        };
    }


    /**
     * Display.
     *
     * @param view     the view
     * @param url      the url
     * @param resId    the placeholder res id
     * @param path     the directory for downloaded files
     * @param callback the optional callback
     */
    public void display(ImageView view, String url, int resId, String path, ImageCallback... callback) {
        if (view == null) {
            return;
        }



        // Tagging first lets uiHandler discard a late result for an earlier url when this view has
        // been reused for another request.
        view.setTag(url);
        // With no url the placeholder is shown, or the image is cleared for a negative resId, and
        // nothing is queued.
        if (AppUtils.isEmptyString(url)) {
            if (resId >= 0) {
                view.setImageResource(resId);
            } else {
                view.setImageDrawable(null);
            }
            return;
        }

        // A cache hit is shown at once without animation; only the first callback passed is used.
        Bitmap result = memoryCache.get(url);

        if (result != null) {
            showBitmap(view, result, false, callback != null && callback.length > 0 ? callback[0] : null);
        } else {

            if (resId >= 0) {
                view.setImageResource(resId);
            } else {
                view.setImageDrawable(null);
            }


            String filePath = resolveFilePath(url, path);
            // Downloads are written under this temporary name and renamed to filePath only once
            // complete.
            String cachePath = filePath + ".down";
            LoadTask task = new LoadTask(view, url, cachePath, filePath, resId);

            if (callback != null && callback.length > 0) {
                task.setCallback(callback[0]);
            }else{
                task.setCallback(null);
            }

            enqueue(task);
        }
    }

    public String resolveFilePath(String url, String path) {
        String dataPath = path;
        if (!dataPath.endsWith("/")) {
            dataPath += "/";
        }
        File dir = new File(dataPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String filePath = null;
        if (url.contains("/")) {
            filePath = dataPath + url.substring(url.lastIndexOf("/") + 1);
            if (url.startsWith("http") && !filePath.endsWith(".dat")) {
                filePath += ".dat";
            }
        } else {
            filePath = dataPath + url;
        }
        return filePath;
    }


    /**
     * Enqueue.
     *
     * @param task the task
     */
    public void enqueue(LoadTask task) {
        // Drop pending tasks for the same url whose file has not been downloaded yet
        Iterator<LoadTask> it = pendingTasks.iterator();
        while (it.hasNext()) {
            LoadTask ltask = it.next();
            // The test uses the new task's file; when that file already exists, the duplicates are
            // kept and each decodes from disk.
            if (task.url != null && ltask.url.equals(task.url)) {
                if (!new File(task.filePath).exists()) {
                    it.remove();
                }
            }
        }

        // Pushed last, so it is the next task processQueue pops.
        pendingTasks.push(task);
        processQueue();
    }

    /**
     * Process queue.
     */
    private void processQueue() {

        // The worker thread is started on first use and reused for all later tasks.
        if (workerHandler == null) {
            HandlerThread thread = new HandlerThread("image_loader");
            thread.start();
            workerHandler = new DecodeHandler(thread.getLooper());
        }

        // While busy, new tasks wait on the stack until uiHandler sets idle and calls back in.
        if (idle && pendingTasks.size() > 0) {
            LoadTask task = pendingTasks.pop();
            Message msg = workerHandler.obtainMessage(1, task);
            workerHandler.sendMessage(msg);

            idle = false;

            // Recorded so uiHandler can reach the view and callback for the result it receives.
            loadingTasks.add(task);
        }
    }

    /**
     * Decode sampled bitmap from file.
     *
     * @param file   the file
     * @param width  the target width
     * @param height the target height
     * @return the bitmap
     */
    private Bitmap decodeSampled(String file, int width, int height) {

        // Load with options first
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight and allocates no pixels.
        opts.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(file, opts);

        // Resize by sampling
        int reqWidth = width;
        int reqHeight = height;
        int inSampleSize = 1;


        if (reqWidth > 0 && reqHeight > 0) {
            // The larger rounded ratio shrinks the image until both sides are about at or below
            // the target. Example: 4000 x 3000 for 400 x 400 gives max(10, round(7.5) = 8) = 10.
            inSampleSize = Math.max(Math.round((float) opts.outWidth / (float) reqWidth),
                    Math.round((float) opts.outHeight / (float) reqHeight));
        } else {
            // Without a target, the sample size is the ARGB byte count over 2000000. Example: 4000
            // x 3000 gives 48000000 / 2000000 = 24.
            int total = opts.outHeight * opts.outWidth * 4 / 2000000;
            inSampleSize = total;
        }

        // Ratios below 0.5 round to 0, as with 100 x 100 for a 400 x 400 target, so the value is
        // raised to at least 1.
        opts.inSampleSize = inSampleSize < 1 ? 1 : inSampleSize;
        opts.inJustDecodeBounds = false;

        Bitmap src = BitmapFactory.decodeFile(file, opts);
        int orientation = AppUtils.getImageRotation(file);
        // The bitmap is rotated to the orientation AppUtils reads from the file; a null here means
        // the decode failed, and null is returned.
        Bitmap temp = AppUtils.rotateBitmap(orientation, src);
        if (temp == null) {
            return temp;
        }
        // Integer division: 1000 x 150 gives 6, while 900 x 200 gives 4 and is left as is.
        int ratio = temp.getWidth() / temp.getHeight();
        int space = SApplication.getInstance().getSpace50();

        // Very wide, flat images are stretched up to a minimum height
        if (ratio >= 5 && temp.getHeight() < space && temp.getHeight() > 0) {
            // Only the height is raised to space and the width stays, so the aspect ratio changes.
            // Example: 1000 x 150 with a space of 200 becomes 1000 x 200.
            return Bitmap.createScaledBitmap(temp, temp.getWidth(), space, true);
        }

        return temp;

    }

    /**
     * A given callback takes over display and the view is left untouched; it receives the view's
     * tag as url, so the tag must be set. Otherwise the bitmap is set directly or cross-faded in
     * from transparent over 300 ms.
     */
    public void showBitmap(ImageView view, Bitmap result, boolean animate, ImageCallback callback) {
        if (callback != null) {
            callback.onComplete(view.getTag().toString(), new Object[]{view, result, animate});
        } else {
            if (animate) {
                TransitionDrawable transition = new TransitionDrawable(new Drawable[]{
                        new ColorDrawable(AppUtils.getColorById(R.color.transparent)),
                        new BitmapDrawable(view.getResources(), result)});
                transition.setCrossFadeEnabled(true);
                view.setImageDrawable(transition);
                transition.startTransition(300);
            } else {
                view.setImageBitmap(result);
            }
        }
    }

    /**
     * Download.
     *
     * @param view     the view
     * @param filePath the url to download
     * @param tempPath the temporary file path
     * @param callback the callback
     * @return true, if successful
     */
    public boolean download(ImageView view, String filePath, String tempPath, ImageCallback callback) {

        InputStream is = null;
        HttpURLConnection conn = null;

        try {


            // The argument is the request url; SApplication.serverUrl turns it into the address
            // actually fetched.
            URL url = new URL(SApplication.serverUrl(filePath));

            conn = (HttpURLConnection) url.openConnection();


            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(1000 * 60);
            conn.setReadTimeout(1000 * 60);
            // An uncompressed body keeps getContentLength equal to the bytes read, which the
            // progress percentage in writeToFile divides by.
            conn.setRequestProperty("Accept-Encoding", "identity");

            conn.connect();

            is = conn.getInputStream();

            // Runs on the worker thread, so onProgress is called there, not on the UI thread.
            writeToFile(view, is, tempPath, conn.getContentLength(), callback);

            // True only when writeToFile returns without throwing; any caught exception falls
            // through to false.
            return true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (conn != null) {

                try {
                    conn.disconnect();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }


            }
        }

        return false;
    }

    /**
     * Write to file.
     *
     * @param view     the view
     * @param bis      the input stream
     * @param filePath the filePath
     * @param totalLen the expected length
     * @param callback the callback
     * @throws Exception the exception
     */
    private void writeToFile(ImageView view, InputStream bis, String filePath, long totalLen,
                             ImageCallback callback) throws Exception {

        if (bis != null) {

            int read;
            byte[] buf = new byte[4096];

            FileUtils.createCacheDirs();

            FileOutputStream fos = null;

            try {

                fos = new FileOutputStream(filePath);

                // A missing or zero length becomes 100000000, which keeps the percentage near 0
                // instead of dividing by zero.
                totalLen = totalLen > 0 ? totalLen : 100000000;

                int current = 0;

                while ((read = bis.read(buf)) != -1) {
                    fos.write(buf, 0, read);
                    if (callback != null) {
                        current += read;
                        // Example: with a known length of 200000, after 50000 bytes read this
                        // gives 25.
                        int percent = (int) (100 * (float) current / (float) totalLen);
                        callback.onProgress(percent, view);
                    }
                }

                fos.flush();

                // Reached only after the whole body was written and flushed, so an interrupted
                // download stays under the .down name.
                finishDownload(filePath);

            } catch (Exception ex) {
                ex.printStackTrace();
                // The cause is replaced by a plain Exception; download catches it and returns
                // false.
                throw new Exception();
            } finally {
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException ignored) {
                        ignored.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignored) {
                        ignored.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Finish download.
     *
     * @param filePath the filePath
     */
    private void finishDownload(String filePath) {

        File f = new File(filePath);
        if (f.exists()) {
            // Strips the .down suffix, moving the finished file to the path that decodeSampled and
            // the exists checks in DecodeHandler and enqueue use.
            File target = new File(filePath.substring(0, filePath.lastIndexOf(".down")));
            f.renameTo(target);
            if (!f.getAbsolutePath().endsWith(".dat")) {
                f.renameTo(new File(f.getAbsolutePath() + ".dat"));
            }
        }
    }


    /**
     * Image ui callback.
     */
    public static interface ImageCallback {
        /**
         * Callback.
         *
         * @param progress the progress
         */
        void onProgress(final int progress, Object p);

        /**
         * On complete.
         * @param url 请求的内容
         */
        void onComplete(String url, Object s);
    }
}
