/*
 * Resolves each img source as a drawable resource name in the app's own package, using the
 * application instance's resources rather than any activity's.
 */
package com.privivia.channel.view.html;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.privivia.channel.base.SApplication;

/**
 * Supplies the pictures of <img src="name"> tags in HTML text from the app's drawables, by
 * drawable name, at their own size. An unknown name gives no picture.
 */
public class HtmlImageGetter implements Html.ImageGetter {

    @Override
    public Drawable getDrawable(String source) {
        Resources resources = SApplication.getInstance().getResources();
        int id = resources.getIdentifier(source, "drawable", SApplication.getInstance().getPackageName());
        // An unknown name gives identifier 0, so null goes back to Html.
        if (id == 0) {
            return null;
        }
        Drawable drawable = resources.getDrawable(id);
        // Html draws the image within these bounds; without them it would have no size.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }
}
