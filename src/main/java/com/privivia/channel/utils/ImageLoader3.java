/*
 * Decodes local image or video files into downsampled bitmaps on a background HandlerThread,
 * caches them in a byte-bounded LruCache, and shows them in ImageViews on the main thread. display
 * shows a cached bitmap at once; otherwise it shows the placeholder and pushes a request onto a
 * stack, so the newest request is decoded first. dispatchNext sends one request at a time and
 * records it in requestQueue. The main handler pairs each result with that queue's head, shows it
 * only if the view still carries that path, and dispatches again.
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
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.privivia.channel.base.SApplication;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

public class ImageLoader3
{
    /**
     * Pending requests, taken last in first out. enqueue removes older entries with the same path
     * before pushing.
     */
    private Stack<ImageRequest> requestStack=new Stack<ImageRequest>();

    /**
     * Requests sent to the worker, in send order. With one request in flight, the head matches the
     * next result.
     */
    private Queue<ImageRequest> requestQueue;

    private Handler mainHandler;

    private Handler workerHandler;

    /**
     * Cleared when a request is sent and set again by the main handler once its result arrives.
     */
    private boolean ready;

    private boolean firstLoad;

    private static ImageLoader3 instance;

    private ImageCallback callback;

    /**
     * Set by release so that no further callback calls happen.
     */
    private boolean cancelled;

    /**
     * Bitmaps keyed by file path, bounded in bytes through sizeOf.
     */
    public LruCache<String, Bitmap> cache;

    private ImageLoader3(Context app){
        ready=true;
        firstLoad=true;
        requestQueue=new LinkedList<ImageRequest>();

        mainHandler=new Handler(){

            @Override
            public void handleMessage(Message msg){
                if(msg!=null){
                    switch(msg.what){
                    case 2:
                        // Bitmap
                        ImageRequest request=requestQueue.remove();
                        if(request==null){
                            break;
                        }
                        if(request.view!=null&&request.view.getTag()!=null&&request.url!=null){
                            // The tag check drops a bitmap whose view now shows another path; the
                            // bitmap still stays in the cache.
                            if(msg.obj instanceof Bitmap&&msg.obj!=null){
                                Bitmap bitmap=(Bitmap)msg.obj;
                                if(request.url.equals((String)request.view.getTag())){
                                    showBitmap(request.view, bitmap, firstLoad);
                                    firstLoad=false;
                                }
                            }else{
                                // When decoding produced no bitmap, the callback receives a null
                                // image.
                                if(callback!=null&&!cancelled){
                                    callback.onLoaded(request.url, new Object[]{request.view, null});
                                }
                            }
                        }else{

                            if(callback!=null&&!cancelled&&msg.obj!=null){
                                callback.onLoaded(request.url, new Object[]{request.view, (Bitmap)msg.obj});
                            }
                        }
                        break;
                    default:
                        break;
                    }
                }

                // Runs after every message, so each result releases the next request.
                ready=true;
                if(workerHandler!=null){
                    dispatchNext();
                }
            }

        };
        final ActivityManager actManager=(ActivityManager)app.getSystemService(Context.ACTIVITY_SERVICE);
        final int realMaxSize=actManager.getMemoryClass();
        // Example: a memory class of 64 MB is capped to 32, giving 32*1024*1024/8 = 4,194,304
        // bytes; a class of 24 gives 3,145,728 bytes.
        int cacheSize=1024*1024*(realMaxSize>32?32:realMaxSize)/8;
        cache=new LruCache<String, Bitmap>(cacheSize){

            @Override
            protected int sizeOf(String key, Bitmap value){
                // Weighs each entry by row bytes times height, so the limit counts bytes rather
                // than entries.
                return measureBitmap(key, value);
            }

            protected int measureBitmap(String key, Bitmap b){
                return b.getRowBytes()*b.getHeight();
            }
        };
    }

    public static ImageLoader3 getInstance(){
        // The single instance is created only on the main thread, which is also where the main
        // handler is bound.
        if(Looper.myLooper()!=Looper.getMainLooper()){
            throw new RuntimeException("Cannot instantiate outside UI thread.");
        }

        if(ImageLoader3.instance==null){
            ImageLoader3.instance=new ImageLoader3(SApplication.getInstance());
        }
        return instance;
    }

    /**
     * Show the selected image.
     * @param deafultImage a negative value if no placeholder is needed
     */
    public void display(ImageView view, int deafultImage, String url){
        if(view==null){
            return;
        }
        // The tag is set before the checks. An empty url clears it again, so late results for this
        // view are not shown.
        view.setTag(url);
        if(AppUtils.isEmptyString(url)){
            view.setTag(null);
            if(deafultImage>=0){
                view.setImageResource(deafultImage);
            }
            return;
        }
        // A missing file shows only the placeholder and queues nothing.
        File f=new File(url);
        if(!f.exists()){
            if(deafultImage>=0){
                view.setImageResource(deafultImage);
            }
            return;
        }


        // A cache hit is shown directly, without the fade.
        Bitmap img=cache.get(url);
        if(img==null){
            if(deafultImage>=0){
                view.setImageResource(deafultImage);
            }
            // With a negative deafultImage, the view keeps whatever it showed until the bitmap
            // arrives.
            enqueue(new ImageRequest(view, url, deafultImage));
        }else{
            showBitmap(view, img, false);
        }
    }

    public void enqueue(ImageRequest request){
        // Removes any pending request for the same path, so only the newest view for that path is
        // queued, at the top of the stack.
        Iterator<ImageRequest> iterator=requestStack.iterator();
        while(iterator.hasNext()){
            if(request.url!=null&&iterator.next().url.equals(request.url)){
                iterator.remove();
            }
        }
        requestStack.push(request);
        // forward to dispatcher
        dispatchNext();
    }






    private void dispatchNext(){
        // Creates the worker thread on first use. It pops and sends one request only when none is
        // in flight.
        if(workerHandler==null){
            HandlerThread thread=new HandlerThread("image_loader");
            thread.start();
            workerHandler=new LoaderHandler(thread.getLooper());
        }
        if(ready&&requestStack.size()>0){
            ImageRequest next=requestStack.pop();
            Message msg=workerHandler.obtainMessage(1, next);
            workerHandler.sendMessage(msg);
            ready=false;
            requestQueue.add(next);
        }

    }

    /**
     * Reads only the bounds first to choose inSampleSize. Example: a 4000x3000 file at 280x280
     * gives round(14.29)=14 and round(10.71)=11, so 14; with no size, 3000*4000*4/2000000 gives
     * 24. Values below 2 become 1.
     */
    public static final Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight){
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options=new BitmapFactory.Options();
        options.inJustDecodeBounds=true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        int sample=0;
        // Raw height and width of image
        final int height;
        final int width=options.outWidth;
        if(reqWidth>0&&reqHeight>0){

            height=options.outHeight;
            sample=Math.round((float)width/(float)reqWidth);
            sample=Math.max(sample, Math.round((float)height/(float)reqHeight));
        }else{// Estimate
            height=options.outHeight;
            sample=height*width*4/2000000;
        }
        options.inSampleSize=sample>1?sample:1;

        options.inJustDecodeBounds=false;
        Bitmap b;
        // Thumb
        b=ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
        if(b!=null){
            b=ThumbnailUtils.extractThumbnail(b, reqWidth, reqHeight);
            // Need rotation
            b=AppUtils.rotateBitmap(AppUtils.getImageRotation(path), b);
        }else{
            b=BitmapFactory.decodeFile(path, options);
            if(b!=null){
                b=AppUtils.rotateBitmap(AppUtils.getImageRotation(path), b);
            }
        }
        return b;
    }

    /**
     * Worker thread. For a request with a path it decodes an existing file, caches the bitmap, and
     * posts it to the main handler as what 2, or null when the file is missing or cannot be
     * decoded. What 3 quits the looper.
     */
    class LoaderHandler extends Handler
    {

        public LoaderHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg){
            if(msg==null){
                return;
            }
            switch(msg.what){
            case 1:
                Bitmap bitmap=null;
                if(msg.obj==null||!(msg.obj instanceof ImageRequest)){
                    bitmap=null;
                }else{
                    ImageRequest request=(ImageRequest)msg.obj;
                    String url=request.url;
                    if(url==null){
                        break;
                    }
                    File f=new File(request.url);
                    if(f.exists()){
                        bitmap=decodeSampledBitmap(request.url, request.width, request.height);
                        // Each fresh decode sets firstLoad, so the main handler fades that bitmap
                        // in.
                        firstLoad=true;
                    }
                    if(bitmap!=null){
                        // An existing cache entry is kept rather than replaced.
                        if(cache.get(url)==null){
                            cache.put(url, bitmap);
                        }
                    }
                }

                if(mainHandler!=null){
                    Message com=mainHandler.obtainMessage(2, bitmap);
                    mainHandler.sendMessage(com);
                }
                break;
            case 3:
                Looper.myLooper().quit();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Holds one request. Its size falls back from layout params to measured size, then to
     * AppUtils.getSpace280Px and getSpace280PxAlt, whenever a step yields a non-positive value.
     */
    class ImageRequest
    {
        ImageView view;
        String url;
        int placeholder;
        int width=0, height=0;

        ImageRequest(ImageView view, String url, int placeholder){
            this.view=view;
            this.url=url;
            this.placeholder=placeholder;
            if(width<=0||height<=0){
                if(view.getLayoutParams()!=null){
                    width=view.getLayoutParams().width;
                    height=view.getLayoutParams().height;
                }
            }
            if(width<=0||height<=0){
                width=view.getMeasuredWidth();
                height=view.getMeasuredHeight();
            }
            if(width<=0||height<=0){
                width=AppUtils.getSpace280Px();
                height=AppUtils.getSpace280PxAlt();
            }
        }
    }

    /**
     * With a callback set and not cancelled, the bitmap goes to it as {view, image}, keyed by the
     * view's tag. Otherwise switching cross-fades from transparent over 300 ms, and a plain set is
     * used when switching is false.
     */
    public void showBitmap(ImageView view, Bitmap image, boolean switching){
        if(callback!=null&&!cancelled){
            callback.onLoaded(view.getTag().toString(), new Object[]{view, image});
        }else{
            if(switching){
                TransitionDrawable transition=new TransitionDrawable(new Drawable[]{
                        new ColorDrawable(AppUtils.getColorById(android.R.color.transparent)),
                        new BitmapDrawable(view.getResources(), image)});
                transition.setCrossFadeEnabled(true);
                view.setImageDrawable(transition);
                transition.startTransition(300);
            }else{
                view.setImageBitmap(image);
            }
        }
    }

    public interface ImageCallback
    {
        void onLoaded(String tag, Object result);
    }

    /**
     * Empties the cache and pending stack and drops the singleton, so the next getInstance builds
     * a new loader. Once cancelled is set, requests already in flight reach no callback.
     */
    public void release(){
        cancelled=true;
        cache.evictAll();
        requestStack.clear();
        instance=null;
    }
}
