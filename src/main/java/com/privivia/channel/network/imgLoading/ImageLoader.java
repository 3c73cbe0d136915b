/*
 * Every view load ends in one of four paths. show handles urls, paths and resource ids,
 * showFullSize handles original-size pictures, playOnce plays a GIF once, and the two bitmap
 * targets serve loads that a plain ImageView target can't draw. The many public names are aliases
 * that only choose the sizing, mode and placeholder before calling these paths. show uses two view
 * tags: Glide keeps its request under image_loader_tag, and the view's first picture is kept under
 * image_loader_default so later loads can reuse it as the placeholder. sized and sizeSuffix build
 * the url before Glide sees it, so Glide caches each size under its own url.
 */
package com.privivia.channel.network.imgLoading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.privivia.channel.R;
import com.privivia.channel.utils.AppUtils;
import com.shizhefei.view.largeimage.LargeImageView;

/**
 * Loads pictures into views with Glide. Remote urls given a size get the image server's resize
 * suffix "?imageView2/1/w/<w>/h/<h>" (scaled to cover w x h, centre cropped; one size is a
 * square); local paths and resources load as they are. The int "mode" is the divisor of
 * AppUtils.toRoundedCorners (corner radius = width / mode, 2 rounds it fully, 0 keeps square
 * corners).
 */
public class ImageLoader {

    static {
        // Glide keeps its request under this id, so the views' own tags stay free for the callers.
        ViewTarget.setTagId(R.id.image_loader_tag);
    }

    /**
     * Told when a load succeeds; the chat screens implement it as scrollToBottom. No implementer
     * keeps a key, so setKey does nothing.
     */
    public interface ImageLoadCallback {
        default void setKey(String key) {
        }

        /**
         * Sends every success on to scrollToBottom, so an implementer only needs to override that
         * one method. The data is the GlideDrawable that show received.
         */
        default void onLoaded(Object data) {
            scrollToBottom(data);
        }

        default void scrollToBottom(Object data) {
        }
    }

    /**
     * loadBitmap calls this with the decoded bitmap. Nothing calls it when the load fails.
     */
    public interface BitmapLoadCallback {
        void onLoaded(Bitmap bitmap);
    }

    /**
     * The model is either an Integer resource id or a String holding a url, a local path or null;
     * any other type fails the String cast. A non-zero placeholder is used while loading and on
     * error. A zero placeholder means the view's own first picture is used instead.
     */
    private static void show(Context context, Object model, ImageView view, int mode, int placeholder, final ImageLoadCallback callback) {
        RequestManager glide = Glide.with(context);
        DrawableRequestBuilder<?> request = model instanceof Integer ? glide.load((Integer) model) : glide.load((String) model);
        if (placeholder != 0) {
            request = request.placeholder(placeholder).error(placeholder);
        } else {
            // The view's own picture (e.g. the layout's default head) stays while loading, where
            // there is no URL and where the load fails.
            if (view.getTag(R.id.image_loader_default) == null) {
                // This is stored only on the first load into the view, before Glide has set
                // anything, so later loads get the layout's picture and not one loaded earlier.
                // The array wrapper makes the tag non-null even when the view had no drawable, so
                // the picture is not read again later.
                view.setTag(R.id.image_loader_default, new Drawable[]{view.getDrawable()});
            }
            Drawable own = ((Drawable[]) view.getTag(R.id.image_loader_default))[0];
            request = request.placeholder(own).error(own);
        }
        if (mode > 0) {
            // CenterCrop first fills the target size, then Corners rounds the cropped bitmap. For
            // example, mode 4 on a crop 200 pixels wide gives a radius of 50.
            request = request.transform(new CenterCrop(context), new Corners(context, mode));
        }
        if (callback != null) {
            request = request.listener(new RequestListener<Object, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, Object model, Target<GlideDrawable> target, boolean isFirstResource) {
                    // Returning false lets Glide go on to show the error drawable. The callback is
                    // never told of a failure.
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, Object model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    // This runs before the drawable is set into the view, because Glide asks the
                    // listener first and only a false return lets the target show the drawable.
                    callback.onLoaded(resource);
                    return false;
                }
            });
        }
        // Glide clears any earlier request into this view, so a recycled row shows only its newest
        // url.
        request.into(view);
    }

    /** Original size, no crop: the view sizes itself to the picture. */
    private static void showFullSize(Context context, String url, ImageView view) {
        // Unlike show, there is no placeholder, no error picture and no callback here.
        Glide.with(context).load(url).override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).dontTransform().into(view);
    }

    /** Plays the GIF once, then sends message what to handler. */
    private static void playOnce(Context context, int resId, ImageView view, final int what, final Handler handler) {
        // The target's loop count of 1 stops the GIF after one pass, and the listener times the
        // message to that same pass.
        Glide.with(context).load(resId).listener(new RequestListener<Integer, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, Integer model, Target<GlideDrawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, Integer model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                // A resource that is not a GIF leaves duration at 0, so the message is sent at
                // once.
                long duration = 0;
                if (resource instanceof GifDrawable) {
                    GifDecoder decoder = ((GifDrawable) resource).getDecoder();
                    // Adding up every frame's delay gives the length of one loop in milliseconds;
                    // for example, 10 frames at 100 ms send the message after 1000 ms.
                    for (int i = 0; i < decoder.getFrameCount(); i++) {
                        duration += decoder.getDelay(i);
                    }
                }
                // A null handler would throw here, after the drawable has already been decoded.
                handler.sendEmptyMessageDelayed(what, duration);
                return false;
            }
        }).into(new GlideDrawableImageViewTarget(view, 1));
    }

    private static String sized(String url, int width, int height) {
        // Only strings starting with "http" get the suffix, which includes https; local paths and
        // null pass through unchanged. For example, a url u with 200 and 100 becomes u +
        // "?imageView2/1/w/200/h/100".
        return url != null && url.startsWith("http") ? url + sizeSuffix(width, height) : url;
    }

    public static String sizeSuffix(int width, int height) {
        // The sizes are pasted in unchecked, so a 0 or negative size goes into the url as it is.
        return "?imageView2/1/w/" + width + "/h/" + height;
    }

    /**
     * All the one-size aliases below end here and ask for a square; for example, 120 gives
     * "?imageView2/1/w/120/h/120".
     */
    public static String sizeSuffix(int size) {
        return sizeSuffix(size, size);
    }

    public static String getSizeSuffix(int size) {
        return sizeSuffix(size, size);
    }

    public static String getThumbnailSuffix(int size) {
        return sizeSuffix(size, size);
    }

    public static String getThumbnailSuffix(int width, int height) {
        return sizeSuffix(width, height);
    }

    public static String thumbnailSuffix(int size) {
        return sizeSuffix(size, size);
    }

    public static String thumbnailParam(int size) {
        return sizeSuffix(size, size);
    }

    public static String paramIcon(int width, int height) {
        return sizeSuffix(width, height);
    }

    public static String paramSquareIcon(int size) {
        return sizeSuffix(size, size);
    }

    /**
     * The url-only aliases down to displayLocalImage all load with no crop, with the view's own
     * picture as placeholder and with no callback.
     */
    public static void loadImage(Context context, String url, ImageView view) {
        show(context, url, view, 0, 0, null);
    }

    public static void loadUrl(Context context, String url, ImageView view) {
        show(context, url, view, 0, 0, null);
    }

    public static void showImage(Context context, String url, ImageView view) {
        show(context, url, view, 0, 0, null);
    }

    public static void displayImage(Context context, String url, ImageView view) {
        show(context, url, view, 0, 0, null);
    }

    public static void displayCover(Context context, String url, ImageView view) {
        show(context, url, view, 0, 0, null);
    }

    public static void displayLocalImage(Context context, String path, ImageView view) {
        show(context, path, view, 0, 0, null);
    }

    public static void loadImage(Context context, ImageView view, String url, ImageLoadCallback callback) {
        show(context, url, view, 0, 0, callback);
    }

    /**
     * A mode above 0 crops and rounds the picture to the view's size; a mode of 0 or below loads
     * it plain.
     */
    public static void displayImage(Context context, String url, ImageView view, int mode) {
        show(context, url, view, mode, 0, null);
    }

    public static void loadThumbnail(Context context, String url, ImageView view, int mode) {
        show(context, url, view, mode, 0, null);
    }

    /**
     * Resource ids also keep the view's own picture as placeholder, which shows only until the
     * resource has decoded.
     */
    public static void loadImage(Context context, int resId, ImageView view) {
        show(context, resId, view, 0, 0, null);
    }

    public static void loadDefaultImage(Context context, int resId, ImageView view) {
        show(context, resId, view, 0, 0, null);
    }

    public static void loadObject(Context context, int resId, ImageView view) {
        show(context, resId, view, 0, 0, null);
    }

    public static void loadResource(Context context, int resId, ImageView view) {
        show(context, resId, view, 0, 0, null);
    }

    public static void displayImage(Context context, int resId, ImageView view, int mode) {
        show(context, resId, view, mode, 0, null);
    }

    /**
     * The sized aliases differ only in their argument order and in whether they pass a mode or a
     * callback. A url that doesn't start with http ignores width and height.
     */
    public static void loadImage(Context context, String url, int width, int height, ImageView view) {
        show(context, sized(url, width, height), view, 0, 0, null);
    }

    public static void loadResized(Context context, String url, int width, int height, ImageView view) {
        show(context, sized(url, width, height), view, 0, 0, null);
    }

    public static void display(Context context, String url, int width, int height, ImageView view) {
        show(context, sized(url, width, height), view, 0, 0, null);
    }

    public static void loadImage(Context context, String url, ImageView view, int width, int height) {
        show(context, sized(url, width, height), view, 0, 0, null);
    }

    public static void displayImage(Context context, String url, ImageView view, int width, int height) {
        show(context, sized(url, width, height), view, 0, 0, null);
    }

    public static void loadImage(Context context, String url, int width, int height, ImageView view, int mode) {
        show(context, sized(url, width, height), view, mode, 0, null);
    }

    public static void loadSizedImage(Context context, String url, int width, int height, ImageView view, int mode) {
        show(context, sized(url, width, height), view, mode, 0, null);
    }

    public static void loadImageWithMode(Context context, String url, int width, int height, ImageView view, int mode) {
        show(context, sized(url, width, height), view, mode, 0, null);
    }

    public static void displayResizedImage(Context context, String url, int width, int height, ImageView view, int mode) {
        show(context, sized(url, width, height), view, mode, 0, null);
    }

    public static void loadImage(Context context, String url, int width, int height, ImageView view, ImageLoadCallback callback) {
        show(context, sized(url, width, height), view, 0, 0, callback);
    }

    /** Like MainVideoActivity's covers: the server's 280 picture of the video. */
    public static void displayVideoCover(Context context, String videoPath, ImageView view) {
        // The square 280 suffix is added only when the path starts with http; any other path is
        // passed through unchanged.
        show(context, sized(videoPath, 280, 280), view, 0, 0, null);
    }

    public static void displayHeadImage(Context context, String url, ImageView view) {
        // The default head serves as both placeholder and error picture, and the view's own
        // picture is never stored on this path.
        show(context, url, view, 0, R.drawable.icon_default_head, null);
    }

    public static void loadAvatar(Context context, String url, ImageView view) {
        show(context, url, view, 0, R.drawable.icon_default_head, null);
    }

    public static void loadIcon(Context context, String url, ImageView view) {
        show(context, url, view, 0, R.drawable.icon_default_head, null);
    }

    public static void loadFullSize(Context context, String url, ImageView view) {
        showFullSize(context, url, view);
    }

    public static void loadAutoHeightImage(Context context, String url, ImageView view) {
        showFullSize(context, url, view);
    }

    /**
     * Both names lead to playOnce; what is the message sent when the single pass ends.
     */
    public static void loadGif(Context context, int resId, ImageView view, int what, Handler handler) {
        playOnce(context, resId, view, what, handler);
    }

    public static void loadWithCallback(Context context, int resId, ImageView view, int what, Handler handler) {
        playOnce(context, resId, view, what, handler);
    }

    /** Not tied to a view: each call delivers its own bitmap, at its original size. */
    public static void loadBitmap(Context context, String path, final BitmapLoadCallback callback) {
        // asBitmap makes Glide decode a Bitmap. The target overrides only onResourceReady, so a
        // failed load calls nothing.
        Glide.with(context).load(path).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                callback.onLoaded(resource);
            }
        });
    }

    /** Tied to the view: a new load into the same view cancels the one before. */
    public static void loadImage(Context context, String url, LargeImageView view, int mode) {
        BitmapTypeRequest<String> request = Glide.with(context).load(url).asBitmap();
        // Here Corners runs on the uncropped bitmap, so the radius comes from the picture's full
        // width. A mode of 0 or below leaves the bitmap untouched.
        BitmapRequestBuilder<String, Bitmap> shaped = mode > 0 ? request.transform(new Corners(context, mode)) : request.dontTransform();
        shaped.into(new ViewTarget<LargeImageView, Bitmap>(view) {
            @Override
            public void getSize(SizeReadyCallback callback) {
                // Reporting SIZE_ORIGINAL at once means Glide doesn't wait for the view to be
                // measured, and it decodes at full resolution.
                callback.onSizeReady(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
            }

            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                // A custom ViewTarget is needed because the bitmap goes to setImage, not into an
                // ImageView drawable.
                view.setImage(resource);
            }
        });
    }

    /**
     * Ignores outWidth, outHeight and the pool, so the result's size is whatever toRoundedCorners
     * returns for the given bitmap.
     */
    private static class Corners extends BitmapTransformation {
        private final int mode;

        Corners(Context context, int mode) {
            super(context);
            this.mode = mode;
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            return AppUtils.toRoundedCorners(toTransform, mode);
        }

        @Override
        public String getId() {
            // Glide keys its cached results by this id, so the mode 2 and mode 4 results of one
            // url are cached apart as "corners2" and "corners4".
            return "corners" + mode;
        }
    }
}
