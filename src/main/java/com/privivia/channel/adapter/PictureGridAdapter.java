/*
 * Backs a picture-picking grid whose first cell is a camera entry and whose other cells show
 * thumbnails that can be toggled selected, each selected path carrying a numbered badge. Selection
 * toggles are checked against maxCount and reported through the StateCallback. Tapping a thumbnail
 * opens a full-screen HackyViewPager by animating it from the cell's bounds to the container's
 * bounds while the grid fades out. Tapping a page or calling closePreview reverses this, using
 * computeStartRect to find the cell again. startRect, scale, lastScale, previewPager and
 * currentAnimator are shared between the open and close paths, so openPreview must run before any
 * close.
 */
package com.privivia.channel.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.common.AppConstants;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.callback.StateCallback;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.FileStreamLoader;
import com.privivia.channel.view.HackyViewPager;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.shizhefei.view.largeimage.LargeImageView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import uk.co.senab.photoview.PhotoView;

public class PictureGridAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Selection limit checked in the select click handler: 0 blocks every selection, a positive
     * value caps how many may be selected, and the default -1 (any negative value) leaves it
     * uncapped.
     */
    private int maxCount = -1;
    /**
     * Paths currently selected, in the order they were tapped; getSelectedPaths hands out this
     * same list, so callers see later toggles.
     */
    private ArrayList<String> selectedPaths = new ArrayList<String>();
    /**
     * Badge number for each selected path; assignOrder fills numbers starting at 1, and a number
     * freed by a deselect is reused by the next selection.
     */
    private HashMap<String, Integer> selectionOrder = new HashMap<String, Integer>();

    /**
     * Supplies the grid view through getParam(131); the open and close animations fade it and
     * computeStartRect reads its children, so it must be set before any thumbnail is tapped.
     */
    private ResultHandler viewFinder;
    /**
     * Receives onResult(null) when the camera cell is tapped and onStateChanged with the new
     * selected count after each select or deselect.
     */
    private StateCallback selectionListener;

    public PictureGridAdapter(Context context, int maxCount) {
        super();
        this.context = context;
        this.maxCount = maxCount;
        inflater = LayoutInflater.from(context);
    }

    public void setViewFinder(ResultHandler viewFinder) {
        this.viewFinder = viewFinder;
    }

    @Override
    public Object getItem(int position) {
        return getPath(position);
    }

    public void setSelectionListener(StateCallback listener) {
        this.selectionListener = listener;
    }

    public ArrayList<String> getSelectedPaths() {
        return selectedPaths;
    }

    /**
     * Adopts the given list itself as the selection and numbers its entries by list position, so
     * [a, b] gives a badge 1 and b badge 2.
     */
    public void setSelectedPaths(ArrayList<String> paths) {
        selectedPaths = paths;

        if (paths != null) {
            int count = paths.size();
            for (int i = 0; i < count; i++)
                selectionOrder.put(paths.get(i), i + 1);
        }
    }

    /**
     * Grid source; index 0 is the camera cell, so an image at grid position p appears as preview
     * page p - 1.
     */
    private List<String> paths = new ArrayList<String>();

    @Override
    public int getCount() {
        return paths.size();
    }

    public String getPath(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final String path = getPath(position);
        final GridViewHolder holder;
        if (convertView == null) {
            holder = new GridViewHolder();
            convertView = inflater.inflate(R.layout.grid_item, null);
            holder.bindViews(convertView);
        } else {
            holder = (GridViewHolder) convertView.getTag();
        }

        // Clears the image and badge left over from the path this recycled cell showed before.
        holder.thumbnail.setImageDrawable(null);

        holder.countLabel.setBackgroundResource(R.drawable.picture_unselected);
        holder.countLabel.setText(null);

        // Set on every cell, but the camera layout is only visible at position 0.
        holder.cameraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PictureGridAdapter.this.selectionListener.onResult(null);
            }
        });

        // Position 0 is always drawn as the camera entry, whatever path is stored there.
        if (position == 0) {
            holder.cameraLayout.setVisibility(View.VISIBLE);
            holder.imageContainer.setVisibility(View.GONE);
            holder.thumbnail.setImageResource(R.drawable.icon_camera);
            holder.countLabel.setVisibility(View.GONE);
        } else {
            holder.imageContainer.setVisibility(View.VISIBLE);
            holder.cameraLayout.setVisibility(View.GONE);
            holder.countLabel.setVisibility(View.VISIBLE);

            ImageLoader.loadImage(context, path, holder.thumbnail);
            holder.thumbnail.setColorFilter(null);

            holder.selectBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Deselect removes the path from both the list and the badge map, which frees
                    // its number for reuse.
                    if (selectedPaths.contains(path)) {
                        selectionOrder.remove(path);
                        selectedPaths.remove(path);
                        holder.countLabel.setBackgroundResource(R.drawable.picture_unselected);
                        holder.selectedMark.setVisibility(View.GONE);
                        holder.countLabel.setText(null);
                    } else {
                        if (maxCount == 0) {
                            SApplication.showToast((Object) context.getString(R.string.toast_no_image_select));
                            return;
                        }

                        // The <= refuses the tap that would exceed the cap: with maxCount 3 and
                        // three paths selected, a fourth tap only shows the toast.
                        if (maxCount > 0 && maxCount <= selectedPaths.size()) {
                            SApplication.showToast((Object) v.getResources().getString(R.string.toast_max_image_count, maxCount));
                            return;
                        }

                        selectedPaths.add(path);
                        holder.countLabel.setBackgroundResource(R.drawable.pictures_selected);
                        holder.selectedMark.setVisibility(View.VISIBLE);
                        // The number is assigned after the path is added, so the label can read it
                        // from selectionOrder right away.
                        assignOrder(path);
                        holder.countLabel.setText(selectionOrder.get(path) + "");
                    }

                    // Fires only after an actual change; the two toast branches return before
                    // reaching here.
                    if (selectionListener != null)
                        selectionListener.onStateChanged(selectedPaths.size());
                }
            });

            // Restores the selected look from the adapter's own state, not from the recycled view.
            if (selectedPaths.contains(path)) {
                holder.countLabel.setText(selectionOrder.get(path) + "");
                holder.countLabel.setBackgroundResource(R.drawable.pictures_selected);
                holder.selectedMark.setVisibility(View.VISIBLE);
            } else {
                holder.selectedMark.setVisibility(View.GONE);
            }

            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPreview(v, position);
                }
            });
        }

        return convertView;
    }

    /**
     * Gives path the smallest number from 1 to getCount() - 1 not held by another selected path;
     * with {1, 3} in use it assigns 2. The upper bound equals the image count because getCount
     * includes the camera cell.
     */
    private void assignOrder(String path) {
        //find first available position
        TreeSet<Integer> values = new TreeSet<Integer>();
        if (!selectionOrder.isEmpty()) {
            values.addAll(selectionOrder.values());
        }
        int count = getCount();
        for (int i = 1; i < count; i++) {
            if (!values.contains(i)) {
                selectionOrder.put(path, i);
                break;
            }
        }
    }

    /**
     * Replaces the list reference and redraws the grid; an open preview keeps the copy it took
     * when it was opened.
     */
    public void setPaths(List<String> paths) {
        this.paths = paths;
        notifyDataSetChanged();
    }

    /**
     * The running open or close animation, if any; each new animation cancels it first, and every
     * listener resets it to null on end or cancel.
     */
    private Animator currentAnimator;

    /**
     * Starts the same close animation a page tap starts, aimed at the pager's current page.
     */
    public void closePreview(PhotoView preview) {
        animateClose((LargeImageView) preview);
    }

    private int animDuration = 300;
    /**
     * startRect, scale and lastScale are written by openPreview and computeStartRect and read by
     * the close animations; previewPager is looked up only in openPreview.
     */
    Rect startRect;
    float scale;
    HackyViewPager previewPager;
    float lastScale;

    /**
     * Cancels any running animation, then either shrinks the pager back onto the current page's
     * grid cell when computeStartRect finds it, or fades the pager to 0.1 alpha; the grid fades
     * back in either way and the pager is hidden when the animation ends or is cancelled.
     */
    private void animateClose(LargeImageView image) {

        if (currentAnimator != null) {
            currentAnimator.cancel();
        }

        boolean canTransform = computeStartRect(previewPager.getCurrentItem());
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator gridLayoutAnimator = ObjectAnimator.ofFloat(viewFinder.getParam(131), "alpha", 0, 1f);

        if (canTransform) {
            // Only end values are given, so the animators start from the pager's present x, y and
            // scale.
            ObjectAnimator leftAnimator = ObjectAnimator.ofFloat(previewPager, "x", startRect.left);
            ObjectAnimator topAnimator = ObjectAnimator.ofFloat(previewPager, "y", startRect.top);

            ObjectAnimator widthAnimator = ObjectAnimator.ofFloat(previewPager, "scaleX", lastScale);
            ObjectAnimator heightAnimator = ObjectAnimator.ofFloat(previewPager, "scaleY", lastScale);
            set.play(gridLayoutAnimator).with(leftAnimator).with(topAnimator).with(widthAnimator).with(heightAnimator);
        } else {
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(previewPager, "alpha", 0.1f);
            set.play(alphaAnimator).with(gridLayoutAnimator);
        }

        set.setDuration(animDuration);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Hiding on cancel as well keeps the pager from staying half-shrunk over the grid
                // when a newer animation interrupts this one.
                previewPager.clearAnimation();
                previewPager.setVisibility(View.GONE);
                currentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                previewPager.clearAnimation();
                previewPager.setVisibility(View.GONE);
                currentAnimator = null;
            }
        });
        set.start();
        currentAnimator = set;
    }

    /**
     * Opens the full-screen pager on the tapped image: builds a fresh PreviewPagerAdapter,
     * computes where the tapped cell sits inside the container, then animates the pager from that
     * rectangle to the container bounds.
     */
    private void openPreview(View previewView, final int position) {
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }

        previewPager = (HackyViewPager) ((Activity) context).findViewById(R.id.expanded_image);
        // Built anew on every open, so the pager reflects the paths at the time of the tap.
        previewPager.setAdapter(new PreviewPagerAdapter(this.paths, this.context));
        // grid position 0 is the camera entry, which the pager leaves out
        previewPager.setCurrentItem(position - 1);
        previewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int nowPosition) {
                // For each pager child whose child index differs from the selected page index and
                // which is a LargeImageView, calls a(1f, 0, 0); any exception is printed and the
                // loop carries on.
                int count = previewPager.getChildCount();
                for (int i = 0; i < count; i++) {
                    if (i == nowPosition) {
                        continue;
                    }

                    View child = previewPager.getChildAt(i);
                    if (child != null) {
                        try {
                            if (child instanceof LargeImageView) {
                                ((LargeImageView) child).a(1f, 0, 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        startRect = new Rect();
        Rect finalBounds = new Rect();
        Point globalOffset = new Point();

        previewView.getGlobalVisibleRect(startRect);
        ((Activity) context).findViewById(R.id.container).getGlobalVisibleRect(finalBounds, globalOffset);
        // Both global rectangles are shifted by the container's global offset so they are measured
        // from the container's origin.
        startRect.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        // Matches the cell on one axis and widens the start rect on the other so it keeps the
        // container's aspect ratio. Example: container 1080x1920, cell 200x200; 0.5625 is not
        // above 1, so scale = 200/1080 ≈ 0.185, start height ≈ 355.6, and top and bottom each move
        // out by ≈ 77.8, truncated to int by the compound assignment.
        if ((float) finalBounds.width() / finalBounds.height() > (float) startRect.width() / startRect.height()) {
            scale = (float) startRect.height() / finalBounds.height();
            float startWidth = scale * finalBounds.width();
            float deltaWidth = (startWidth - startRect.width()) / 2;
            startRect.left -= deltaWidth;
            startRect.right += deltaWidth;
        } else {
            scale = (float) startRect.width() / finalBounds.width();
            float startHeight = scale * finalBounds.height();
            float deltaHeight = (startHeight - startRect.height()) / 2;
            startRect.top -= deltaHeight;
            startRect.bottom += deltaHeight;
        }

        previewPager.setVisibility(View.VISIBLE);
        AnimatorSet set = new AnimatorSet();
        // A 1 ms set pins the pivot to the top-left so scaling leaves x and y at the rect's
        // corner, and restores alpha in case a fade close left it at 0.1.
        set.setDuration(1);
        set.play(ObjectAnimator.ofFloat(previewPager, "pivotX", 0))
                .with(ObjectAnimator.ofFloat(previewPager, "pivotY", 0))
                .with(ObjectAnimator.ofFloat(previewPager, "alpha", 1));
        set.start();

        AnimatorSet set2 = new AnimatorSet();
        // The grid fades out at the same time as the pager grows over it.
        ObjectAnimator gridLayoutAnimator = ObjectAnimator.ofFloat(viewFinder.getParam(131), "alpha", 1f, 0f);

        ObjectAnimator leftAnimator = ObjectAnimator.ofFloat(previewPager, "x", startRect.left, finalBounds.left);
        ObjectAnimator topAnimator = ObjectAnimator.ofFloat(previewPager, "y", startRect.top, finalBounds.top);

        // Starts at scale so the pager first exactly covers startRect, then grows to full size.
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(previewPager, "scaleX", scale, 1f);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(previewPager, "scaleY", scale, 1f);
        set2.play(gridLayoutAnimator).with(leftAnimator).with(topAnimator).with(scaleXAnimator).with(scaleYAnimator);

        set2.setDuration(animDuration);
        set2.setInterpolator(new DecelerateInterpolator());
        set2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                currentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                currentAnimator = null;
            }
        });
        set2.start();
        currentAnimator = set2;
        // Saved for the close animations, which shrink the pager back to lastScale.
        lastScale = scale;
    }

    /**
     * Recomputes startRect, scale and lastScale for pager page position so a close can land on
     * that page's grid cell; returns false when the cell is not among the grid's current children.
     */
    public boolean computeStartRect(int position) {
        GridView gridView = (GridView) this.viewFinder.getParam(131);
        // Grid position is position + 1 because of the camera cell, and the child index is that
        // minus the first visible position; page 4 with first visible 2 gives child 3.
        View startView = gridView.getChildAt(position - (gridView.getFirstVisiblePosition() - 1));
        startRect = new Rect();
        Rect finalBounds = new Rect();
        Point globalOffset = new Point();

        // getChildAt yields null for a cell scrolled off screen, and the resulting exception
        // becomes a false return, so the caller fades instead of shrinking.
        try {
            startView.getGlobalVisibleRect(startRect);
        } catch (Exception e) {
            return false;
        }

        ((Activity) context).findViewById(R.id.container).getGlobalVisibleRect(finalBounds, globalOffset);
        startRect.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        if ((float) finalBounds.width() / finalBounds.height() > (float) startRect.width() / startRect.height()) {
            // Extend start bounds horizontally
            scale = (float) startRect.height() / finalBounds.height();
            float startWidth = scale * finalBounds.width();
            float deltaWidth = (startWidth - startRect.width()) / 2;
            startRect.left -= deltaWidth;
            startRect.right += deltaWidth;
        } else {
            // Extend start bounds vertically
            scale = (float) startRect.width() / finalBounds.width();
            float startHeight = scale * finalBounds.height();
            float deltaHeight = (startHeight - startRect.height()) / 2;
            startRect.top -= deltaHeight;
            startRect.bottom += deltaHeight;
        }

        // Keeps lastScale in step with the fresh startRect so the close scale matches the cell's
        // size.
        lastScale = scale;
        return true;
    }

    /**
     * Caches a cell's child views; bindViews also stores the holder as the cell's tag, which
     * getView reads back for recycled cells.
     */
    class GridViewHolder {
        private ImageView thumbnail;
        private ImageView selectedMark;
        private TextView countLabel;
        private RelativeLayout imageContainer;
        private LinearLayout cameraLayout;
        private LinearLayout selectBox;

        private void bindViews(View parent) {
            thumbnail = (ImageView) parent.findViewById(R.id.id_item_image);
            selectedMark = (ImageView) parent.findViewById(R.id.id_select);
            countLabel = (TextView) parent.findViewById(R.id.id_item_select);
            imageContainer = (RelativeLayout) parent.findViewById(R.id.rl_image);
            cameraLayout = (LinearLayout) parent.findViewById(R.id.ll_camera);
            selectBox = (LinearLayout) parent.findViewById(R.id.ll_item_select);
            parent.setTag(this);
        }
    }

    /**
     * Pages over a private copy of the grid paths, minus the first entry when
     * AppUtils.isEmptyString reports it empty, so that page p lines up with grid position p + 1
     * for the close animation.
     */
    class PreviewPagerAdapter extends RecyclingPagerAdapter {

        private List<String> paths = new ArrayList<String>();
        private Context context;

        public PreviewPagerAdapter(List<String> paths, Context context) {
            this.context = context;
            this.paths.addAll(paths);
            if (!paths.isEmpty() && AppUtils.isEmptyString(paths.get(0)))
                this.paths.remove(0);
        }

        public String getPath(int position) {
            return paths.get(position);
        }

        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public View getView2(final int position, View convertView, ViewGroup parent) {
            // A new LargeImageView is made on every call, with its id set to the page position;
            // convertView is not reused.
            LargeImageView preview = new LargeImageView(context);
            preview.setId(position);
            String path = getPath(position);

            // The callback receives an Object[] whose first element is the target view and whose
            // second is the opened stream or null.
            FileStreamLoader.getInstance().load(preview, path, -1, AppConstants.STREAM_LOAD_TYPE, new FileStreamLoader.StreamCallback() {

                @Override
                public void onLoaded(String url, Object object) {
                    Object[] arr = (Object[]) object;
                    LargeImageView imageView = (LargeImageView) arr[0];
                    // With no stream, the default head drawable is decoded and turned into a
                    // stream so both cases share the same setImage path.
                    if (arr[1] == null) {
                        Bitmap tmpBitmap = BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.icon_default_head);
                        imageView.setImage(new com.shizhefei.view.largeimage.a.b(AppUtils.bitmapToInputStream(tmpBitmap)));
                    } else {
                        imageView.setImage(new com.shizhefei.view.largeimage.a.b(
                                (InputStream) arr[1]));
                    }
                }
            });

            preview.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Tapping a page closes the preview toward this page's grid cell; it mirrors
                    // animateClose but with a DecelerateInterpolator.
                    if (currentAnimator != null) {
                        currentAnimator.cancel();
                    }

                    // Uses this page's own position rather than the pager's current item.
                    boolean canTransform = computeStartRect(position);

                    AnimatorSet set = new AnimatorSet();
                    ObjectAnimator gridLayoutAnimator = ObjectAnimator.ofFloat(viewFinder.getParam(131), "alpha", 0, 1f);

                    if (canTransform) {

                        ObjectAnimator leftAnimator = ObjectAnimator.ofFloat(previewPager, "x", startRect.left);
                        ObjectAnimator topAnimator = ObjectAnimator.ofFloat(previewPager, "y", startRect.top);

                        ObjectAnimator widthAnimator = ObjectAnimator.ofFloat(previewPager, "scaleX", lastScale);
                        ObjectAnimator heightAnimator = ObjectAnimator.ofFloat(previewPager, "scaleY", lastScale);

                        set.play(gridLayoutAnimator).with(leftAnimator).with(topAnimator).with(widthAnimator).with(heightAnimator);

                    } else {
                        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(previewPager, "alpha", 0.1f);
                        set.play(alphaAnimator).with(gridLayoutAnimator);
                    }

                    set.setDuration(animDuration);
                    set.setInterpolator(new DecelerateInterpolator());
                    set.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            previewPager.clearAnimation();
                            previewPager.setVisibility(View.GONE);
                            currentAnimator = null;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            previewPager.clearAnimation();
                            previewPager.setVisibility(View.GONE);
                            currentAnimator = null;
                        }
                    });
                    set.start();
                    currentAnimator = set;
                }
            });
            return preview;
        }
    }
}
