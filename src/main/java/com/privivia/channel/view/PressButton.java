/*
 * Overrides only drawableStateChanged, which runs whenever the button's pressed or enabled state
 * changes, to set the alpha of the whole view.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button that dims while it is pressed and while it is disabled.
 */
public class PressButton extends Button {

    public PressButton(Context context) {
        super(context);
    }

    public PressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Pressed or disabled gives 0.6, otherwise 1; alpha dims text and background alike.
        setAlpha(isPressed() || !isEnabled() ? 0.6f : 1f);
    }
}
