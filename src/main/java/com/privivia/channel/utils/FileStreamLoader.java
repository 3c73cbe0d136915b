/*
 * Opens local files as buffered input streams one at a time on a background HandlerThread and
 * hands each stream to a callback on the main thread. load builds a request and adds it to the
 * pending queue. dispatchNext moves at most one request into the loading queue while ready is set.
 * The worker posts the stream, or null, back to the main handler, which pairs it with the head of
 * the loading queue. A result reaches the callback only if the view is still tagged with that url;
 * then ready is set and the next request is sent.
 */
package com.privivia.channel.utils;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.privivia.channel.base.SApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class FileStreamLoader
{
    /**
     * Requests waiting for the worker. enqueue drops older entries for the same url while the
     * target file does not exist yet.
     */
    private Queue<StreamRequest> pendingQueue= new LinkedList<StreamRequest>();

    /**
     * Requests already sent to the worker, in send order. Only one is out at a time, so the head
     * is the request the next result belongs to.
     */
    private Queue<StreamRequest> loadingQueue = new LinkedList<StreamRequest>();

    private Handler mainHandler;

    private Handler workerHandler;

    /**
     * True while no request is out on the worker. dispatchNext clears it and the main handler sets
     * it again after each result.
     */
    private boolean ready;

    /**
     * True until the first stream goes through deliver. It is passed to callbacks as the third
     * element of the result array.
     */
    private boolean firstLoad;

    private static FileStreamLoader instance;


    private FileStreamLoader(Context app){
        ready=true;
        firstLoad=true;

        // Handler() binds to the looper of the constructing thread. getInstance constructs only on
        // the main thread, so results are handled there.
        mainHandler=new Handler(){

            @Override
            public void handleMessage(Message msg){
                if(msg!=null){
                    switch(msg.what){
                    case 2:
                        // Stream
                        StreamRequest request=loadingQueue.remove();
                        if(request==null){
                            break;
                        }
                        // If the view has no tag or the url is null, a non-null stream goes
                        // straight to the callback without the tag check.
                        if(request.view!=null&&request.view.getTag()!=null&&request.url!=null){
                            if(msg.obj!=null&&msg.obj instanceof InputStream){
                                InputStream s=(InputStream)msg.obj;
                                // A view reused for another url carries a new tag by now, so a
                                // stale stream is dropped and no callback runs.
                                if(request.url.equals((String)request.view.getTag())){
                                    deliver(request.view, s, firstLoad, request.callback);
                                    firstLoad=false;
                                }
                            }else{
                                // A view still tagged with this url gets a null stream reported,
                                // so the caller can show a fallback.
                                if(request.callback!=null){
                                    request.callback.onLoaded(request.url, new Object[]{request.view, null, firstLoad});
                                }
                            }
                        }else{

                            if(request.callback!=null&&msg.obj!=null){
                                request.callback.onLoaded(request.url, new Object[]{request.view, (InputStream)msg.obj, firstLoad});
                            }
                        }
                        break;
                    default:
                        break;
                    }
                }

                // Runs after every message, including unknown ones, so one result always frees the
                // pipeline for the next request.
                ready=true;
                if(workerHandler!=null){
                    dispatchNext();
                }
            }

        };
    }

    /**
     * Creates the single instance lazily. The thread check keeps creation, and with it the main
     * handler's looper, on the UI thread.
     */
    public static FileStreamLoader getInstance(){
        if(Looper.myLooper()!=Looper.getMainLooper()){
            throw new RuntimeException("Cannot instantiate outside UI thread.");
        }

        if(FileStreamLoader.instance==null){
            FileStreamLoader.instance=new FileStreamLoader(SApplication.getInstance());
        }
        return instance;
    }

    /**
     * Load the file of the given url and pass its stream to the callback.
     *
     * @param deafultImage
     *            a negative value if no placeholder is needed
     */
    public void load(ImageView view, String url, int deafultImage, String basePath,
            StreamCallback callback){
        if(view==null){
            return;
        }
        // Tagging the view with the url first lets the main handler discard results that arrive
        // after the view was given another url.
        view.setTag(url);
        if(AppUtils.isEmptyString(url)){
            if(deafultImage>=0){
                view.setImageResource(deafultImage);
            }else{
                view.setImageDrawable(null);
            }
            return;
        }

        // basePath must be non-null. A trailing slash is added so the file name joins onto it.
        if(!basePath.endsWith("/")){
            basePath+="/";
        }
        File f=new File(basePath);
        if(!f.exists()){
            f.mkdirs();
        }

        String fileName=basePath;
        if(url.contains("/")){
            fileName+=url.substring(url.lastIndexOf("/")+1);
            if(url.startsWith("http")){
                if(!fileName.endsWith(".dat")){
                    // Rename
                    fileName+=".dat";
                }
            }
        }else{
            fileName+=url;
        }


        // The temporary path is the final file name plus ".down".
        StreamRequest request=new StreamRequest(view, url, fileName+".down", fileName,
                deafultImage);
        request.setCallback(callback);
        enqueue(request);
    }

    /**
     * Enqueue pending request.
     */
    public void enqueue(StreamRequest request){
        // Removes earlier pending requests for the same url only while the target file is absent,
        // then appends the new request, so the newest view wins for an uncached url.
        Iterator<StreamRequest> iterator=pendingQueue.iterator();
        while(iterator.hasNext()){
            if(request.url!=null&&iterator.next().url.equals(request.url)&&!new File(request.filePath).exists()){
                iterator.remove();
            }
        }
        pendingQueue.add(request);
        // forward to dispatcher
        dispatchNext();
    }






    /**
     * Starts the worker thread on first use. It sends the head of the pending queue only when
     * nothing is in flight; while busy it does nothing.
     */
    private void dispatchNext(){
        if(workerHandler==null){
            HandlerThread thread=new HandlerThread("image_loader");
            thread.start();
            workerHandler=new StreamLoaderHandler(thread.getLooper());
        }
        if(ready&&pendingQueue.size()>0){
            StreamRequest next=pendingQueue.poll();
            Message msg=workerHandler.obtainMessage(1, next);
            workerHandler.sendMessage(msg);
            ready=false;
            loadingQueue.add(next);
        }

    }



    /**
     * Runs on the worker thread. What 1 opens the file named by the request's url and posts it to
     * the main handler as what 2, posting null for an empty path, a missing file or a failed open.
     * What 3 quits the worker looper.
     */
    class StreamLoaderHandler extends Handler
    {

        public StreamLoaderHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg){
            if(msg==null){
                return;
            }
            switch(msg.what){
            case 1:
                // Build InputStream
                BufferedInputStream buffIS=null;
                if(msg.obj==null||!(msg.obj instanceof StreamRequest)){
                    buffIS=null;
                }else{
                    StreamRequest request=(StreamRequest)msg.obj;
                    String path=request.url;
                    if(!AppUtils.isEmptyString(path)&&new File(path).exists()){
                        try{
                            buffIS=new BufferedInputStream(new FileInputStream(new File(path)));
                        }catch(FileNotFoundException ex){
                            ex.printStackTrace();
                            buffIS=null;
                        }
                    }
                }
                // A null stream is posted too, because the main handler must pop the loading queue
                // and reset ready for every request sent.
                if(mainHandler!=null){
                    Message com=mainHandler.obtainMessage(2, buffIS);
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
     * Holds one load request. Width and height come from the layout params, then from the measured
     * size, then from AppUtils.getMaxImageSize. Each fallback is used only when the previous step
     * gave a non-positive value, such as -1 for MATCH_PARENT.
     */
    class StreamRequest
    {
        ImageView view;
        String url;
        String tempPath;
        String filePath;
        StreamCallback callback;
        int placeholder;
        int width=0, height=0;

        StreamRequest(ImageView view, String url, String temppath, String path, int placeholder){
            this.view=view;
            this.url=url;
            this.tempPath=temppath;
            this.filePath=path;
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
                width=AppUtils.getMaxImageSize();
                height=AppUtils.getMaxImageSize();
            }
        }

        public void setCallback(StreamCallback callback){
            this.callback=callback;
        }
    }

    /**
     * Keys the callback by the view's current tag and passes {view, stream, switching}. The
     * callback must be non-null here.
     */
    public void deliver(ImageView view, InputStream stream, boolean switching,
            StreamCallback callback){
        callback.onLoaded(view.getTag().toString(), new Object[]{view, stream, switching});
    }

    /**
     * The result is an Object[] holding the view, the stream or null, and the firstLoad flag.
     */
    public interface StreamCallback
    {
        void onLoaded(String tag, Object result);
    }

}
