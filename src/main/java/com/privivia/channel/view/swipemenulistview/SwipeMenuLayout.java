/*
 * The content and the menu are both children of one FrameLayout; layout places the menu just past
 * the right edge, and setOffset shifts both left by the same translation, so the menu slides into
 * the gap the content leaves. The menu's width comes from measuring its buttons at their set
 * widths, and open, close and closeImmediately all end in setOffset, which clamps the value.
 */
package com.privivia.channel.view.swipemenulistview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * One row of a SwipeMenuListView: the adapter's row with the menu buttons just right of it. The
 * offset (0 to the menu's width) slides both left to uncover the menu.
 */
class SwipeMenuLayout extends FrameLayout {
    private View contentView;
    private LinearLayout menuView;
    private SwipeMenu menu;
    private int position;
    private float offset;
    private ValueAnimator animator;

    SwipeMenuLayout(View content, SwipeMenu menu, final SwipeMenuListView listView) {
        super(content.getContext());
        this.menu = menu;
        Context context = content.getContext();
        menuView = new LinearLayout(context);
        menuView.setOrientation(LinearLayout.HORIZONTAL);
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            // Copied into a final local so each click listener reports its own button index.
            final int index = i;
            View itemView = createItemView(context, items.get(i));
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listView.onMenuItemClicked(SwipeMenuLayout.this, index);
                }
            });
            // Each button is exactly its item's width and as tall as the menu.
            menuView.addView(itemView, new LinearLayout.LayoutParams(items.get(i).getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
        }
        setContentView(content);
        addView(menuView);
    }

    private View createItemView(Context context, SwipeMenuItem item) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackground(item.getBackground());
        if (item.getIcon() != null) {
            ImageView icon = new ImageView(context);
            icon.setImageDrawable(item.getIcon());
            layout.addView(icon);
        }
        if (item.getTitle() != null) {
            TextView title = new TextView(context);
            title.setText(item.getTitle());
            title.setGravity(Gravity.CENTER);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
            title.setTextColor(item.getTitleColor());
            layout.addView(title);
        }
        return layout;
    }

    View getContentView() {
        return contentView;
    }

    void setContentView(View content) {
        if (contentView != null) {
            removeView(contentView);
        }
        contentView = content;
        // Index 0 keeps the content before the menu among the children, also when it is swapped on
        // recycling.
        addView(content, 0);
    }

    SwipeMenu getMenu() {
        return menu;
    }

    int getPosition() {
        return position;
    }

    void setPosition(int position) {
        this.position = position;
    }

    int getMenuWidth() {
        // Measured width, so it is 0 until the first measure pass.
        return menuView.getMeasuredWidth();
    }

    float getOffset() {
        return offset;
    }

    void setOffset(float value) {
        // Clamped to 0..menu width; e.g. menu 200 px: 250 becomes 200, -30 becomes 0; offset 120
        // shifts the content left 120 and shows the menu's first 120 px at the right edge.
        offset = Math.max(0, Math.min(getMenuWidth(), value));
        contentView.setTranslationX(-offset);
        menuView.setTranslationX(-offset);
    }

    boolean isOpen() {
        // Also true part-way through an animation, not only when fully open.
        return offset > 0;
    }

    void open() {
        animateTo(getMenuWidth());
    }

    void close() {
        animateTo(0);
    }

    void closeImmediately() {
        if (animator != null) {
            animator.cancel();
        }
        setOffset(0);
    }

    private void animateTo(float target) {
        if (animator != null) {
            animator.cancel();
        }
        // Starts from the current offset, so a drag released half-way animates on from there; the
        // earlier animator is cancelled first so two never fight over the offset.
        animator = ValueAnimator.ofFloat(offset, target);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Content is measured with its own layout params, and the row takes its height.
        ViewGroup.LayoutParams params = contentView.getLayoutParams();
        contentView.measure(getChildMeasureSpec(widthMeasureSpec, 0, params.width),
                getChildMeasureSpec(heightMeasureSpec, 0, params.height));
        int width = resolveSize(contentView.getMeasuredWidth(), widthMeasureSpec);
        int height = contentView.getMeasuredHeight();
        // The menu gets any width it wants, the sum of its buttons, and exactly the content's
        // height.
        menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        contentView.layout(0, 0, width, height);
        // The menu sits from x = width to width + its width, out of view until translated.
        menuView.layout(width, 0, width + menuView.getMeasuredWidth(), height);
    }
}
