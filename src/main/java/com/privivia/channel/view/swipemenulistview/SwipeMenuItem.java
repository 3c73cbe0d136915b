/*
 * Plain settings read by SwipeMenuLayout when it builds a row's buttons; changes after that do not
 * reach built buttons.
 */
package com.privivia.channel.view.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a row's swipe menu: background, width in px, and an icon and/or a title.
 */
public class SwipeMenuItem {
    private Context context;
    private Drawable background;
    private Drawable icon;
    private String title;
    /**
     * Title text defaults to 15 sp in opaque white.
     */
    private int titleSize = 15;
    private int titleColor = 0xffffffff;
    /**
     * Used as the button's layout width in px; left at 0 the button takes no room, and a menu of
     * only such buttons has width 0, which isSideways treats as no menu.
     */
    private int width;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public Drawable getBackground() {
        return background;
    }

    public void setIcon(int resId) {
        // Resolved at once through the given context's resources.
        icon = context.getResources().getDrawable(resId);
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * In sp.
     */
    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public int getTitleSize() {
        return titleSize;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }
}
