/*
 * Shows a list of image urls either as a grid of up to nine pictures or as a single video cover,
 * using one inflated layout that holds both an image container and a video container. The type
 * passed to the four-argument constructor or to setData picks the mode: 1 builds the picture grid,
 * 2 builds the video cover, and any other value renders nothing. In grid mode a layout made for
 * the exact count is inflated, its cell heights are set from the screen width, each cell loads a
 * sized thumbnail, and the filled cells are kept in images. Taps come back to onClick, which opens
 * the video screen for the cover or reports the tapped cell's index, images and imageUrls to
 * OnImageClickListener.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.privivia.channel.R;
import com.privivia.channel.common.AppConstants;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.ui.VideoActivity;
import com.privivia.channel.utils.ImageLoader2;

import java.util.ArrayList;
import java.util.List;

public class NineGridImageView extends LinearLayout implements View.OnClickListener {
    private Context context;
    /**
     * Starts as an empty list that setData refills in place; the four-argument constructor
     * replaces it with the caller's own list. onClick reads index 0 for the video and passes the
     * whole list to the listener.
     */
    private List<String> imageUrls = new ArrayList<String>();
    private LayoutInflater inflater;
    private OnImageClickListener clickListener;
    /**
     * Cells filled by the last showImages call, in url order, so its length equals the number of
     * cells shown, at most nine. Stays null until grid mode has rendered at least one url.
     */
    private ImageView[] images;

    /**
     * Renders at once, so context and inflater are assigned before the switch that calls
     * showImages or showGrid.
     */
    public NineGridImageView(Context context, int type, List<String> imageUrls, OnImageClickListener onImageClickListener) {
        super(context);
        this.context = context;
        this.imageUrls = imageUrls;
        this.inflater = LayoutInflater.from(context);
        this.clickListener = onImageClickListener;
        switch (type) {
            case 1:
                showImages(this.imageUrls, this.context);  //显示九宫格
                break;
            case 2:
                showGrid(this.imageUrls, this.context);  //显示视频播放控件
                break;
        }

    }

    /**
     * The inflation constructors leave context, inflater and the listener unset, so setData must
     * run before anything is shown or tapped.
     */
    public NineGridImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);


    }

    public NineGridImageView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Copies list into the existing imageUrls object instead of keeping the caller's reference,
     * then re-renders. context and inflater are set before the switch because showGrid uses the
     * inflater field and showImages inflates with this.context.
     */
    public void setData(Context context, List<String> list, int type, OnImageClickListener onImageClickListener) {
        this.clickListener = onImageClickListener;
        imageUrls.clear();
        this.imageUrls.addAll(list);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        switch (type) {
            case 1:
                showImages(imageUrls, this.context);
                break;
            case 2:
                showGrid(imageUrls, this.context);
                break;

        }
    }

    /**
     * Assumes at least one url; an empty list throws at get(0). Each call replaces this view's
     * children with a fresh copy of the layout.
     */
    private void showGrid(List<String> urlLists, Context context) {
        removeAllViews();
        // With this as the root the layout is attached to this view and the call returns this, so
        // the lookups below search the freshly added children.
        View handleView = inflater.inflate(R.layout.view_ninegrid_imageview, this);
        LinearLayout ll_image = (LinearLayout) handleView.findViewById(R.id.ll_image);

        RelativeLayout videoLayout = (RelativeLayout) handleView.findViewById(R.id.ll_dynamic_state_extra_video);
        ll_image.removeAllViews();
        videoLayout.setVisibility(View.VISIBLE);
        ll_image.setVisibility(View.GONE);
        ImageView imageView = (ImageView) handleView.findViewById(R.id.iv_dynamic_state_extra_video);
        // A tap on the cover reaches onClick, which opens the first url in VideoActivity.
        imageView.setOnClickListener(this);
        // Only the first url is used in this mode, with the 480 thumbnail suffix appended; any
        // further urls are ignored.
        ImageLoader.displayCover(context, urlLists.get(0) + ImageLoader.getThumbnailSuffix(480), imageView);
    }

    private void openVideo(Context context, String url) {
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    /**
     * Each call replaces this view's children with a fresh copy of the layout before any id
     * lookup.
     */
    private void showImages(final List<String> urlList, Context context) {
        removeAllViews();
        View handleView = View.inflate(this.context, R.layout.view_ninegrid_imageview, this);
        LinearLayout ll_image = (LinearLayout) handleView.findViewById(R.id.ll_image);
        RelativeLayout videoLayout = (RelativeLayout) handleView.findViewById(R.id.ll_dynamic_state_extra_video);
        ll_image.removeAllViews();
        videoLayout.setVisibility(View.GONE);
        ll_image.setVisibility(View.VISIBLE);
        // With no urls the image container stays visible but empty, and images keeps whatever an
        // earlier render stored.
        if (urlList == null) {
            return;
        }
        if (urlList.isEmpty()) {
            return;
        }
        int length = Math.min(urlList.size(), 9);
        View subView = null;
        switch (length) {
            case 0:
                return;
            case 1:
                // Each item layout is inflated with no parent, so its root's own layout attributes
                // are not applied and ll_image gives it default layout params when it is added.
                subView = View.inflate(context, R.layout.image_item1, null);
                ll_image.addView(subView);
                break;
            case 2:
                subView = View.inflate(context, R.layout.image_item2, null);
                ll_image.addView(subView);
                break;
            case 3:
                subView = View.inflate(context, R.layout.image_item3, null);
                ll_image.addView(subView);
                break;
            case 4:
                subView = View.inflate(context, R.layout.image_item4, null);
                ll_image.addView(subView);
                break;
            case 5:
                subView = View.inflate(context, R.layout.image_item5, null);
                ll_image.addView(subView);
                break;
            case 6:
                subView = View.inflate(context, R.layout.image_item6, null);
                ll_image.addView(subView);
                break;
            case 7:
                subView = View.inflate(context, R.layout.image_item7, null);
                ll_image.addView(subView);
                break;
            case 8:
                subView = View.inflate(context, R.layout.image_item8, null);
                ll_image.addView(subView);
                break;
            // Nine urls use the nine-cell layout; length is capped at nine above, so with more
            // urls only the first nine are shown.
            default:
                subView = View.inflate(context, R.layout.image_item9, null);
                ll_image.addView(subView);
                break;
        }
        // A lookup returns null for any id the inflated item layout lacks; the null checks below
        // and the one in loadImage skip those cells.
        ImageView iv1 = (ImageView) subView.findViewById(R.id.iv1);
        ImageView iv2 = (ImageView) subView.findViewById(R.id.iv2);
        ImageView iv3 = (ImageView) subView.findViewById(R.id.iv3);
        ImageView iv4 = (ImageView) subView.findViewById(R.id.iv4);
        ImageView iv5 = (ImageView) subView.findViewById(R.id.iv5);
        ImageView iv6 = (ImageView) subView.findViewById(R.id.iv6);
        ImageView iv7 = (ImageView) subView.findViewById(R.id.iv7);
        ImageView iv8 = (ImageView) subView.findViewById(R.id.iv8);
        ImageView iv9 = (ImageView) subView.findViewById(R.id.iv9);
        if (iv1 != null) {
            iv1.setOnClickListener(this);
        }
        if (iv2 != null) {
            iv2.setOnClickListener(this);
        }
        if (iv3 != null) {
            iv3.setOnClickListener(this);
        }
        if (iv4 != null) {
            iv4.setOnClickListener(this);
        }
        if (iv5 != null) {
            iv5.setOnClickListener(this);
        }
        if (iv6 != null) {
            iv6.setOnClickListener(this);
        }
        if (iv7 != null) {
            iv7.setOnClickListener(this);
        }
        if (iv8 != null) {
            iv8.setOnClickListener(this);
        }
        if (iv9 != null) {
            iv9.setOnClickListener(this);
        }
        // Position i in this array matches url i. Slots past the count may be null, and
        // setImageHeights only indexes below length.
        ImageView[] imageViews = new ImageView[]{iv1, iv2, iv3, iv4, iv5, iv6, iv7, iv8, iv9};
        //判断宽高
        setImageHeights(subView, length, imageViews);
        // The width and height passed to loadImage pick the thumbnail size for urls without the
        // CDN prefix. The lead cell of the larger layouts asks for a bigger image than the small
        // cells; for seven urls cell one asks for 800 by 400 and cells two to seven for 450 by
        // 450.
        switch (length) {
            case 1:
                loadImage(context, iv1, urlList.get(0), 1000, 1000);
                images = new ImageView[]{iv1};
                break;
            case 2:
                loadImage(context, iv1, urlList.get(0), 600, 800);
                loadImage(context, iv2, urlList.get(1), 600, 800);
                images = new ImageView[]{iv1, iv2};
                break;
            case 3:
                loadImage(context, iv1, urlList.get(0), 1000, 750);
                loadImage(context, iv2, urlList.get(1), 600, 600);
                loadImage(context, iv3, urlList.get(2), 600, 600);
                images = new ImageView[]{iv1, iv2, iv3};
                break;
            case 4:
                for (int i = 0; i < 4; i++) {
                    loadImage(context, imageViews[i], urlList.get(i), 600, 600);
                }
                images = new ImageView[]{iv1, iv2, iv3, iv4};
                break;
            case 5:
                loadImage(context, iv1, urlList.get(0), 600, 600);
                loadImage(context, iv2, urlList.get(1), 600, 600);
                loadImage(context, iv3, urlList.get(2), 450, 450);
                loadImage(context, iv4, urlList.get(3), 450, 450);
                loadImage(context, iv5, urlList.get(4), 450, 450);
                images = new ImageView[]{iv1, iv2, iv3, iv4, iv5};
                break;
            case 6:
                loadImage(context, iv1, urlList.get(0), 600, 600);
                for (int i = 1; i < 6; i++) {
                    loadImage(context, imageViews[i], urlList.get(i), 450, 450);
                }
                images = new ImageView[]{iv1, iv2, iv3, iv4, iv5, iv6};
                break;
            case 7:
                loadImage(context, iv1, urlList.get(0), 800, 400);
                for (int i = 1; i < 7; i++) {
                    loadImage(context, imageViews[i], urlList.get(i), 450, 450);
                }
                images = new ImageView[]{iv1, iv2, iv3, iv4, iv5, iv6, iv7};
                break;
            case 8:
                loadImage(context, iv1, urlList.get(0), 600, 600);
                for (int i = 1; i < 8; i++) {
                    loadImage(context, imageViews[i], urlList.get(i), 450, 450);
                }
                images = new ImageView[]{iv1, iv2, iv3, iv4, iv5, iv6, iv7, iv8};
                break;
            case 9:
                for (int i = 0; i < 9; i++) {
                    loadImage(context, imageViews[i], urlList.get(i), 450, 450);
                }
                images = new ImageView[]{iv1, iv2, iv3, iv4, iv5, iv6, iv7, iv8, iv9};
                break;
        }
    }

    /**
     * Sets each cell's height in pixels from SApplication.screenWidth, subtracting 6 before
     * halving for two-across rows and 12 before dividing by three for three-across rows. At a
     * width of 1080, (1080 - 6) / 2 = 537 and (1080 - 12) / 3 = 356, with integer division
     * truncating at each step. The heights are written into the existing layout params before the
     * new item is laid out.
     */
    private void setImageHeights(View view, int length, ImageView[] imageViews) {
        switch (length) {
            case 1:
                ViewGroup.LayoutParams image1LayoutParams = imageViews[0].getLayoutParams();
                // Requires image_item1 to contain ll_video. If it is visible the cell gets
                // screenWidth / 1.618, so 1080 gives 667; otherwise the height equals the screen
                // width, 1080.
                if (view.findViewById(R.id.ll_video).getVisibility() == View.VISIBLE) {
                    image1LayoutParams.height = (int) (SApplication.screenWidth / 1.618D);
                } else {
                    image1LayoutParams.height = (SApplication.screenWidth);
                }
                break;
            case 2:
                // Evaluated left to right: at 1080, 1074 / 2 = 537, times 3 = 1611, halved and
                // truncated to 805.
                imageViews[0].getLayoutParams().height = (SApplication.screenWidth - 6) / 2 * 3 / 2;
                imageViews[1].getLayoutParams().height = (SApplication.screenWidth - 6) / 2 * 3 / 2;
                break;
            case 3:
                imageViews[0].getLayoutParams().height = (int) (SApplication.screenWidth / 1.618D);
                imageViews[1].getLayoutParams().height = (SApplication.screenWidth - 6) / 2;
                imageViews[2].getLayoutParams().height = (SApplication.screenWidth - 6) / 2;
                break;
            case 4:
                imageViews[0].getLayoutParams().height = (SApplication.screenWidth - 6) / 2;
                imageViews[1].getLayoutParams().height = (SApplication.screenWidth - 6) / 2;
                imageViews[2].getLayoutParams().height = (SApplication.screenWidth - 6) / 2;
                imageViews[3].getLayoutParams().height = (SApplication.screenWidth - 6) / 2;
                break;
            case 5:
                imageViews[0].getLayoutParams().height = (SApplication.screenWidth - 6) / 2;
                imageViews[1].getLayoutParams().height = (SApplication.screenWidth - 6) / 2;
                imageViews[2].getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageViews[3].getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageViews[4].getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                break;
            case 6:
                // For six urls the first cell and the ll_i6 container both get (1080 - 6) * 2 / 3
                // = 716 at width 1080. iv2 and iv3 get no height here, so their size comes from
                // the item layout.
                View ll6 = view.findViewById(R.id.ll_i6);
                imageViews[0].getLayoutParams().height = (SApplication.screenWidth - 6) * 2 / 3;
                ll6.getLayoutParams().height = (SApplication.screenWidth - 6) * 2 / 3;
                imageViews[3].getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageViews[4].getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageViews[5].getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                break;
            case 7:
                // The lead cell of the seven-cell layout is half the screen width tall, 540 at
                // 1080.
                imageViews[0].getLayoutParams().height = (SApplication.screenWidth / 2);
                imageViews[1].getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageViews[2].getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageViews[3].getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageViews[4].getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageViews[5].getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageViews[6].getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                break;
            case 8:
                imageViews[0].getLayoutParams().height = (SApplication.screenWidth - 6) / 2;
                imageViews[1].getLayoutParams().height = (SApplication.screenWidth - 6) / 2;
                imageViews[2].getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageViews[3].getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageViews[4].getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageViews[5].getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageViews[6].getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageViews[7].getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                break;
            case 9:
                imageViews[0].getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageViews[1].getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageViews[2].getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageViews[3].getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageViews[4].getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageViews[5].getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageViews[6].getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageViews[7].getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                imageViews[8].getLayoutParams().height = (SApplication.screenWidth - 12) / 3;
                break;
        }
    }

    /**
     * Does nothing for a null cell. width and height matter only for urls without the CDN prefix,
     * where they choose the thumbnail suffix.
     */
    private void loadImage(Context context, ImageView imageView, String imageUrl, int width, int height) {
        if (imageView != null) {

            if (imageUrl.contains(AppConstants.cdnPrefix)) {//判断字符串中是否存在该前缀
                // Splits at the last slash into a base ending in the slash and a file name: for
                // "a/b/c.jpg" i is 3, giving "a/b/" and "c.jpg". With no slash i is -1, so the
                // base is empty and the whole url becomes the name.
                int i = imageUrl.lastIndexOf("/");
                ImageLoader2.getInstance().display(imageView, imageUrl.substring(i + 1), -1, imageUrl.substring(0, i + 1));//加载图片
            } else {
                ImageLoader.displayImage(context, imageUrl + ImageLoader.getThumbnailSuffix(width, height), imageView);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The cover id opens the first url as a video. iv1 to iv9 map to positions 0 to 8, which
        // index both images and imageUrls.
        switch (v.getId()) {
            case R.id.iv_dynamic_state_extra_video:
                openVideo(context, imageUrls.get(0));
                break;
            case R.id.iv1:
                clickListener.onImageClick(0, images, imageUrls);
                break;
            case R.id.iv2:
                clickListener.onImageClick(1, images, imageUrls);
                break;
            case R.id.iv3:
                clickListener.onImageClick(2, images, imageUrls);
                break;
            case R.id.iv4:
                clickListener.onImageClick(3, images, imageUrls);
                break;
            case R.id.iv5:
                clickListener.onImageClick(4, images, imageUrls);
                break;
            case R.id.iv6:
                clickListener.onImageClick(5, images, imageUrls);
                break;
            case R.id.iv7:
                clickListener.onImageClick(6, images, imageUrls);
                break;
            case R.id.iv8:
                clickListener.onImageClick(7, images, imageUrls);
                break;
            case R.id.iv9:
                clickListener.onImageClick(8, images, imageUrls);
                break;
        }
    }

    //图片点击事件
    public interface OnImageClickListener {
        /**
         * position is zero-based. view holds only the cells shown, while urlList is the full list
         * and can be longer than nine.
         */
        void onImageClick(int position, ImageView[] view, List<String> urlList);
    }
}
