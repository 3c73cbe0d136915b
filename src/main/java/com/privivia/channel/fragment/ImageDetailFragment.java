/*
 * Shows one image sized to the screen, using four path strings passed as fragment arguments.
 * newInstance packs them into a Bundle, and onCreate reads them back. onCreateView inflates the
 * layout and stretches the image view. onActivityCreated then picks a loading route: a thumbnail
 * path that starts with the URL prefix goes through ImageLoader2, whose callback fades the bitmap
 * in and attaches a PhotoViewAttacher that finishes the activity on tap. Any other path shows a
 * cached local thumbnail if present and passes the url to the network image loader. onDetach
 * releases the attacher if one was created.
 */
package com.privivia.channel.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.privivia.channel.R;
import com.privivia.channel.common.AppConstants;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.ImageLoader2;
import com.privivia.channel.utils.ImageLoader3;
import com.privivia.channel.view.SProgressBar;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Shows a single zoomable image; tapping the image finishes the host activity.
 */
public class ImageDetailFragment extends Fragment {
    private String url;
	private ImageView imageView;
	private SProgressBar progressBar;
    private PhotoViewAttacher photoViewAttacher;
    /**
     * Remote or local: a value starting with AppConstants.URL_PREFIX is loaded directly, any other
     * value only supplies the cache file name.
     */
    private String thumbnailPath;
    //某一张图在该项目中的路径
    private String thumbnailPathLocal;
    //所有图片统一下载的路径
    private String pathLocal;

    /**
     * Factory method to generate a new instance of the fragment for the given image paths.
     *
     * @param url The image url.
     * @return A new instance of ImageDetailFragment with the paths as arguments
     */
    public static ImageDetailFragment newInstance(Context context, String url, String thumbnailPath, String thumbnailPathLocal,String pathLocal) {
        final ImageDetailFragment f = new ImageDetailFragment();

        // The keys written here must match the ones read in onCreate; arguments set this way are
        // kept by the framework when the fragment is recreated.
        final Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("thumbnailPath", thumbnailPath);
        args.putString("thumbnailPathLocal", thumbnailPathLocal);
        args.putString("pathLocal", pathLocal);
        f.setArguments(args);

        return f;
    }

    /**
     * Empty constructor, required as per Fragment docs
     */
    public ImageDetailFragment() {}

    /**
     * Populate image using a url from extras, use the convenience factory method
     * {@link ImageDetailFragment#newInstance(Context, String, String, String, String)} to create this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every field falls back to null when the fragment was created without arguments.
        url = getArguments() != null ? getArguments().getString("url") : null;
        thumbnailPath = getArguments() != null ? getArguments().getString("thumbnailPath") : null;
        thumbnailPathLocal = getArguments() != null ? getArguments().getString("thumbnailPathLocal") : null;
        pathLocal = getArguments() != null ? getArguments().getString("pathLocal") : null;
    }

    /**
     * Inflate the layout and locate the main ImageView
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
        imageView = (ImageView) v.findViewById(R.id.image);
        //修改图片适配
        ViewGroup.LayoutParams vlp = imageView.getLayoutParams();
        // Layout params are only resized when the inflated view already has them; otherwise the
        // layout's own size stays in place.
        if (vlp != null) {
            vlp.width = SApplication.screenWidth;
            vlp.height = SApplication.screenHeight;
        }
        progressBar = (SProgressBar) v.findViewById(R.id.loading);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener finds the loading view through the image's parent rather than this
        // fragment's fields.
        final ImageLoader2.ImageCallback listener = new ImageLoader2.ImageCallback() {
            @Override
            public void onComplete(String path, Object data) {
                // For completion, data is an Object array holding the ImageView first and the
                // loaded Bitmap second, and a null bitmap falls back to the default head drawable.
                Object[] objects = (Object[])data;
                ImageView imageView = (ImageView) objects[0];
                View view = (View) imageView.getParent();
                if (view != null && view.findViewById(R.id.loading) != null){
                    view.findViewById(R.id.loading).setVisibility(View.GONE);
                }
                Bitmap bitmap ;
                if (objects[1] == null){
                    bitmap = BitmapFactory.decodeResource(imageView.getResources(), R.drawable.icon_default_head);
                }else{
                    bitmap = (Bitmap) objects[1];
                }
                // Cross-fades from a transparent layer to the bitmap over 300 ms so the image does
                // not pop in.
                TransitionDrawable td = new TransitionDrawable(
                        new Drawable[]{new ColorDrawable(
                                AppUtils.getColorById(android.R.color.transparent)),
                                new BitmapDrawable(imageView.getResources(), bitmap)});
                td.setCrossFadeEnabled(true);
                imageView.setImageDrawable(td);
                td.startTransition(300);
                // The attacher is created only after the final drawable is set, and the field
                // keeps the latest one so onDetach can release it.
                photoViewAttacher = new PhotoViewAttacher(imageView);
                photoViewAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                    @Override
                    public void onPhotoTap(View arg0, float arg1, float arg2) {
                        // getActivity returns null once the fragment is detached, so the tap is
                        // ignored then.
                        Activity activity = getActivity();
                        if (activity != null)
                            activity.finish();
                    }
                });
            }

            @Override
            public void onProgress(int progress, Object data) {
                // For progress, data is the ImageView itself rather than the array passed to
                // onComplete.
                ImageView imageView = (ImageView) data;
                View view = (View) imageView.getParent();
                SProgressBar loading = (SProgressBar) view.findViewById(R.id.loading);
                loading.setProgress(progress);
            }
        };

        // The remote route hides the fragment's own progress bar, and the listener above hides the
        // loading view again when the image arrives.
        if (thumbnailPath.startsWith(AppConstants.URL_PREFIX)){
            progressBar.setVisibility(View.GONE);
            int index = thumbnailPath.lastIndexOf("/");
            ImageLoader2.getInstance().display(imageView, thumbnailPath,
                    -1,
                    AppConstants.IMAGE_CACHE_DIR, listener);
        }
        else {
            // Both cache paths come from buildCachePath, so the thumbnail and the full image are
            // looked up by the last segment of their paths inside their own directories.
            String thumbnail = buildCachePath(thumbnailPathLocal, thumbnailPath);
            String local = buildCachePath(pathLocal, url);
            progressBar.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(null);
            // A downsampled thumbnail is shown only while the full image is not yet cached; if the
            // full image is cached, the spinner is hidden at once.
            if (new File(thumbnail).exists()){
                if (!new File(local).exists()){
                    Bitmap bitmap = ImageLoader3.decodeSampledBitmap(thumbnail, 400, 400);
                    imageView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
            // The loader receives the view itself and an 800 by 800 target, and the progress bar
            // is hidden right after the call returns.
            com.privivia.channel.network.imgLoading.ImageLoader.loadImage(getActivity(), url, 800, 800, imageView);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the cache file path for the given name inside pathHeader, creating the directory if needed.
     */
    public String buildCachePath (String pathHeader,String md5String) {
    	// A trailing slash is added so the name can be appended directly.
    	if(!pathHeader.endsWith("/")) {
        	pathHeader += "/";
        }
    	File file = new File(pathHeader);
        // Creates any missing directories on the way, so a later write into this path has
        // somewhere to go.
        if (!file.exists()) file.mkdirs();
        String thumbnailCache;
        // Example: header "cache/img" and name "a/b/c.jpg" gives "cache/img/c.jpg.dat", while a
        // name without a slash such as "abc123" gives "cache/img/abc123" with no suffix.
        if (md5String.contains("/")) {
        	thumbnailCache = pathHeader + md5String.substring(md5String.lastIndexOf("/") + 1);
            thumbnailCache += ".dat";
        } else {
            thumbnailCache = pathHeader + md5String;
        }
        return thumbnailCache;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The attacher exists only if the remote route's onComplete ran, so it may still be null
        // here.
        if (photoViewAttacher != null) {
            ImageView imageView = photoViewAttacher.getImageView();
            if (imageView != null){
                imageView.setBackgroundDrawable(null);
            }
            // Releases the attacher's hold on the image view and its listeners after the view
            // background is cleared.
            photoViewAttacher.cleanup();
        }
    }
}
