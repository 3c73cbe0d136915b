/*
 * EditText that shows a clear icon in its right drawable slot while it has focus and holds text,
 * and empties the field when that icon is tapped. The view listens to its own focus and text
 * changes, and both toggle the icon through setClearIconVisible. That method goes through the
 * overridden setCompoundDrawablesWithIntrinsicBounds, which records which sides hold icons and
 * their total width. onLayout then uses that record plus the measured text width to pad the view
 * so the text and icons sit together, centered.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.privivia.channel.R;

public class IconButton extends EditText implements View.OnFocusChangeListener, TextWatcher {

    /**
     * readAttributes overwrites this with the styled value, which defaults to 0, so the 20 only
     * lasts until construction finishes.
     */
    private int iconPadding = 20;
    private Drawable clearIcon;
    private boolean hasFocus;
    /**
     * Reused on every layout to hold the measured bounds of the current text.
     */
    Rect textBounds = new Rect();

    private enum IconPlacement {
        NONE, LEFT_AND_RIGHT, LEFT, RIGHT
    }

    /**
     * Every call to setCompoundDrawablesWithIntrinsicBounds sets this, and initClearIcon makes one
     * such call, so it is non-null before the switch in onLayout reads it.
     */
    private IconPlacement iconPlacement;
    private int iconWidth;

    public IconButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initClearIcon();
    }

    public IconButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
        initClearIcon();
    }

    protected void readAttributes(AttributeSet attrs) {
        if (textBounds == null) {
            textBounds = new Rect();
        }
        final TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                R.styleable.MyEditText);
        // Reads index 0 of the MyEditText styleable as a pixel size, giving 0 when the attribute
        // is absent.
        iconPadding = typedArray.getDimensionPixelSize(0, 0);
        setIconPadding(iconPadding);
        typedArray.recycle();
    }

    public void setIconPadding(int padding) {
        iconPadding = padding;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        Paint paint = getPaint();
        // Measures the current text, not the hint.
        String hint = getText().toString();
        paint.getTextBounds(hint, 0, hint.length(), textBounds);

        int textWidth = textBounds.width();
        // Only the padding is multiplied: there are two gaps when icons sit on both sides and one
        // otherwise.
        int totalWidth = textWidth
                + iconWidth
                + iconPadding
                * (iconPlacement == IconPlacement.LEFT_AND_RIGHT ? 2 : 1);
        // Example: with width 400, text 100, one left icon 40 and padding 20, the total is 160 and
        // leftSpace is 200 - 80 = 120.
        int leftSpace = (int) (((getWidth() / 2.0) - (totalWidth / 2.0)));

        // A negative drawable padding pulls each icon from the view edge back toward the text;
        // with the numbers above it is -100.
        setCompoundDrawablePadding(-leftSpace + iconPadding);
        // Each side that has an icon gets leftSpace as padding, which pushes that icon inward, and
        // each side without one is set to zero.
        switch (iconPlacement) {
            case NONE:
                setPadding(0, getPaddingTop(), 0, getPaddingBottom());
                break;
            case LEFT_AND_RIGHT:
                setPadding(leftSpace, getPaddingTop(), leftSpace,
                        getPaddingBottom());
                break;
            case LEFT:
                setPadding(leftSpace, getPaddingTop(), 0, getPaddingBottom());
                break;
            case RIGHT:
                setPadding(0, getPaddingTop(), leftSpace, getPaddingBottom());
                break;
        }
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left,
                                                        Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);

        // The array order is left, top, right, bottom, and top and bottom drawables are not
        // counted.
        if (left != null && right != null) {
            iconWidth = left.getIntrinsicWidth() + right.getIntrinsicWidth();
            iconPlacement = IconPlacement.LEFT_AND_RIGHT;
        } else if (left != null) {
            iconWidth = left.getIntrinsicWidth();
            iconPlacement = IconPlacement.LEFT;
        } else if (right != null) {
            iconWidth = right.getIntrinsicWidth();
            iconPlacement = IconPlacement.RIGHT;
        } else {
            iconPlacement = IconPlacement.NONE;
        }
        // Requests a layout so onLayout recomputes the centering with the new icon width.
        requestLayout();
    }

    @Override
    public void onFocusChange(View v, boolean flag) {
        this.hasFocus = flag;
        if (flag) {
            boolean bool = getText().length() > 0;
            setClearIconVisible(bool);
        } else
            setClearIconVisible(false);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 is the right drawable, which holds the clear icon only while the icon is
        // visible.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
            // True when the touch lifts between the right edge of the text area and the inner
            // padding edge, that is, over the right drawable.
            boolean istouch = event.getX() > getWidth() - getTotalPaddingRight()
                    && event.getX() < getWidth() - getPaddingRight();
            if (istouch) {
                setText("");
            }
        }
        // The event still goes to EditText afterwards, so cursor and focus handling run as usual.
        return super.onTouchEvent(event);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Without focus the icon stays hidden even as the text changes, which matches
        // onFocusChange.
        if (this.hasFocus) {
            setClearIconVisible(s.length() > 0);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    private void initClearIcon() {
        // An icon set as the right drawable in layout XML takes priority over the default
        // resource.
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null)
            clearIcon = getResources().getDrawable(R.drawable.delete_text);
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(),
                clearIcon.getIntrinsicHeight());
        // The icon starts hidden; the focus and text callbacks below show it.
        setClearIconVisible(false);
        // The view registers itself here, so a later setOnFocusChangeListener call from outside
        // replaces it and stops the focus-driven toggling.
        setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    protected void setClearIconVisible(boolean visible) {
        // Only the right slot changes, and the other three drawables are passed back as they are.
        // Because this calls the overridden setter, placement and icon width are recomputed on
        // every call.
        Drawable img = visible ? clearIcon : null;
        setCompoundDrawablesWithIntrinsicBounds(getCompoundDrawables()[0],
                getCompoundDrawables()[1], img, getCompoundDrawables()[3]);
    }

}
