/*
 * Base list adapter that gives each row position an entry animation only once, after
 * startAnimations is called, using one of three styles. It also holds a main-thread Handler that
 * runs a chain of image updates: each message shows a bitmap, then a worker thread makes a new
 * bitmap from the cached one and posts the next step with the position increased by one, until
 * position 25 ends the chain. At step 23 the handler collapses a row view and, when the collapse
 * ends, calls the onItemBound hook, marks the row's AnimationTag as animated and refreshes the
 * list.
 */
package com.privivia.channel.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.privivia.channel.R;
import com.privivia.channel.bean.DynamicBean;
import com.privivia.channel.utils.Rotate3dAnimation;

import java.util.HashMap;

public abstract class AnimatedBaseAdapter extends BaseAdapter {

    private Animation inAnimation;

    private Animation scaleAnimation;

    private Animation rotateAnimation;

    private boolean animationEnabled;

    /**
     * Maps a row position to whether it may still animate: a missing entry or true allows it, and
     * false means it has already run.
     */
    private HashMap<Integer, Boolean> animatedPositions = new HashMap<Integer, Boolean>();

    /**
     * 0 slides in from the bottom, 1 scales from the center, 2 runs a 3D rotation; any other value
     * sets no animation.
     */
    private int animationStyle = 0;

    public AnimatedBaseAdapter(Context context) {

    }

    /**
     * Start animations if needed.
     */
    public void startAnimations() {
        // Only the first call refreshes the list; later calls do nothing because the flag is
        // already set.
        if (!animationEnabled) {
            animationEnabled = true;
            notifyDataSetChanged();
        }
    }

    /**
     * Set the animation style
     */
    public void setAnimationStyle(int animationStyle) {
        this.animationStyle = animationStyle;
    }

    /**
     * Animate a list item
     */
    @SuppressWarnings("deprecation")
    protected void animateItem(int position, View view) {
        // After the first animation a position is stored as false, so scrolling back to it does
        // not animate it again.
        if (animationEnabled && (animatedPositions.get(position) == null || animatedPositions.get(position))) {

            // Load animations
            Context context = view.getContext();
            inAnimation = AnimationUtils.loadAnimation(context, R.anim.push_bottom_in_400);

            scaleAnimation = AnimationUtils.loadAnimation(context,
                    R.anim.scale_center_in);
            switch (animationStyle) {

            case 0:
                view.setAnimation(inAnimation);
                break;

            case 1:
                view.setAnimation(scaleAnimation);
                break;
            case 2:
                // Rotates from 90 to 0 degrees around the view's center over 360 ms; the center
                // comes from the view's width and height at bind time.
                rotateAnimation = new Rotate3dAnimation(90, 0, view.getWidth() / 2, view.getHeight() / 2, 1, true);
                rotateAnimation.setDuration(360);
                view.setAnimation(rotateAnimation);
                break;

            }

            // The position is marked as done even when the style matched no case.
            animatedPositions.put(position, false);
        }
    }

    /**
     * Empty hook called when a collapse from animateDynamic ends; subclasses can override it to
     * react to the bound item.
     */
    public void onItemBound(DynamicBean dynamicItem) {

    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    final int position = msg.arg1;
                    // The message array holds the image view at 0, the cached bitmap at 1, the
                    // bitmap to show at 2, a DynamicBean at 6 and the view to collapse at 7.
                    final Object[] obj = (Object[]) msg.obj;

                    final ImageView imageView = (ImageView) obj[0];
                    // Each step posts position + 1, so a chain started at 0 runs steps 0 to 24 and
                    // stops when the message for 25 arrives.
                    if (position < 25) {
                        final Bitmap imageCacheBitmap = (Bitmap) obj[1];
                        Bitmap imageBitmap = (Bitmap) obj[2];
                        if (imageBitmap != null) {
                            imageView.setImageBitmap(imageBitmap);
                        }
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                // A recycled cached bitmap stops the chain, because no further
                                // message is posted.
                                if (!imageCacheBitmap.isRecycled()) {
                                    Bitmap newBitmap = blurBitmap(
                                            imageCacheBitmap.copy(imageCacheBitmap.getConfig(), true),
                                            position + 1);
                                    Message message = new Message();
                                    message.what = 1;
                                    message.arg1 = position + 1;
                                    // The same array object is reused for the next message, so
                                    // index 6 and index 7 carry through to step 23.
                                    obj[0] = imageView;
                                    obj[1] = imageCacheBitmap;
                                    obj[2] = newBitmap;
                                    message.obj = obj;
                                    handler.sendMessage(message);
                                }
                            }
                        }).start();

                        // 动画展开要处理的项
                        if (position == 23) {
                            // Step 23 needs the array to have at least 8 entries and a View at
                            // index 7.
                            final View toExpandView = (View) obj[7];
                            animateDynamic(toExpandView, obj);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * 收起行，结束后通知该行的动态已绑定
     * 
     * @param view 收起的行的引用
     */
    private void animateDynamic(final View view, Object[] obj) {
        final DynamicBean dynamicItem = (DynamicBean) obj[6];
        collapseView(view, new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                onItemBound(dynamicItem);
                // The collapsed view's tag must be an AnimationTag, or this cast fails when the
                // animation ends.
                AnimationTag tag = (AnimationTag) view.getTag();
                tag.animated = true;
                notifyDataSetChanged();
            }

        });
    }

    /**
     * 收起指定的视图
     */
    private void collapseView(final View v, Animation.AnimationListener l) {
        // The measured height is read once, so the collapse starts from the view's last measured
        // size.
        final int height = v.getMeasuredHeight();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                }
                else {
                    // The height shrinks linearly: for 200 px at an interpolated time of 0.25 it
                    // becomes 200 - 50 = 150.
                    v.getLayoutParams().height = height - (int) (height * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                // Returning true tells the animation framework that this animation resizes the
                // view, since the height is changed on each frame.
                return true;
            }
        };
        if (l != null) {
            a.setAnimationListener(l);
        }
        a.setDuration(500);
        v.startAnimation(a);
    }

    /**
     * A view tag that is also a SparseArray of child views, with a flag set once the row's
     * collapse has finished.
     */
    protected class AnimationTag extends SparseArray<View> {
        boolean animated;

    }

    private Bitmap blurBitmap(Bitmap bitmap, float radius) {
        return bitmap;
    }
}
