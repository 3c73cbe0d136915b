/*
 * A plain holder for one menu item, with public fields: an icon id or Drawable, a title and a
 * color.
 */
package com.privivia.channel.bean;

import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;

public class MenuEntity {
    @DrawableRes
    public int iconId;
    public Drawable icon;
    public CharSequence title;
    @ColorInt
    public int titleColor;
}
