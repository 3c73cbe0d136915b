/*
 * A PopupWindow base class that keeps the content view, its context and the item list. The
 * constructor runs initView, setListeners and onDataChanged in that order, so views exist before
 * listeners are wired and before data is shown. The calls happen inside the superclass
 * constructor, so a subclass's own field initializers have not run yet when they are made.
 * onUpdate is a free hook for later refreshes.
 */
package com.privivia.channel.imgselect.common;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.util.List;

/**
 * Popup over a list of items: the subclass finds its views in initView, hooks them up in
 * setListeners, and is told of new data through onDataChanged / onUpdate. A touch outside closes it.
 */
public abstract class BaseListPopup<T> extends PopupWindow {

    protected Context context;
    protected View contentView;
    protected List<T> items;

    public BaseListPopup(View contentView, int width, int height, boolean focusable, List<T> items) {
        super(contentView, width, height, focusable);
        this.contentView = contentView;
        this.context = contentView.getContext();
        this.items = items;
        // PopupWindow on older Android only reacts to outside touches when a background is set, so
        // an empty BitmapDrawable is given.
        setBackgroundDrawable(new BitmapDrawable());
        setTouchable(true);
        setOutsideTouchable(true);
        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // An outside touch closes the popup and is consumed. Every other event returns
                // false, so the popup's views still receive it.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });
        // Subclass fields given values in their declarations are still null or zero while these
        // three methods run.
        initView();
        setListeners();
        onDataChanged();
    }

    public abstract void initView();

    public abstract void setListeners();

    public abstract void onDataChanged();

    protected abstract void onUpdate(Object... params);

    @SuppressWarnings("unchecked")
    public <V extends View> V findView(int id) {
        // An unchecked cast: asking for the wrong view type throws ClassCastException at the
        // caller's assignment, and a missing id returns null.
        return (V) contentView.findViewById(id);
    }
}
