/*
 * Each constructor builds on the shorter one, so the base defaults come first: title hidden,
 * default button texts, and this as the click handler of both buttons. Later constructors then
 * override those defaults. onClick routes a click. A per-button View.OnClickListener wins and
 * leaves the dialog open. Otherwise the ConfirmListener from show(listener), if any, is called and
 * the dialog dismisses. A plain show() still closes on either button.
 */
package com.privivia.channel.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.privivia.channel.R;

/**
 * Centered dialog with an optional title, a message and a left and a right button. Without given
 * button texts the left button confirms ("确定") and the right one cancels ("取消"). Either button
 * closes the dialog after telling the listener.
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {

    private TextView titleView;
    private TextView messageView;
    private Button leftButton;
    private Button rightButton;

    private ConfirmListener listener;
    private View.OnClickListener firstClickListener;
    private View.OnClickListener secondClickListener;

    public ConfirmDialog(Context context) {
        super(context, R.style.dialog1);
        // The content and views are set up in the constructor, so every setter works before
        // show().
        setContentView(R.layout.dialog_confirm);
        titleView = (TextView) findViewById(R.id.tv_title);
        messageView = (TextView) findViewById(R.id.tv_msg);
        leftButton = (Button) findViewById(R.id.btn_left);
        rightButton = (Button) findViewById(R.id.btn_right);
        // Stays hidden unless a constructor with a title shows it.
        titleView.setVisibility(View.GONE);
        leftButton.setText("确定");
        rightButton.setText("取消");
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    public ConfirmDialog(Context context, String message) {
        this(context);
        setMessage(message);
    }

    public ConfirmDialog(Context context, String title, String message) {
        this(context, message);
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    /**
     * A single-button dialog: only the confirming left button stays.
     */
    public ConfirmDialog(Context context, String title, String message, boolean single) {
        this(context, title, message);
        // With single false both buttons stay, as in the three-argument constructor.
        if (single) {
            rightButton.setVisibility(View.GONE);
        }
    }

    public ConfirmDialog(Context context, String title, String message, String leftText, String rightText) {
        this(context, title, message);
        // These texts replace the defaults; the title view is shown even when the title is empty.
        leftButton.setText(leftText);
        rightButton.setText(rightText);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    /**
     * The resource-id setters also work while the dialog is open, since they only change the
     * button text.
     */
    public void setFirstButtonText(int resId) {
        leftButton.setText(resId);
    }

    public void setSecondButtonText(int resId) {
        rightButton.setText(resId);
    }

    /**
     * Replaces the default action of the left button; the dialog then stays open until the
     * listener dismisses it.
     */
    public void setFirstClickListener(View.OnClickListener listener) {
        firstClickListener = listener;
    }

    /**
     * Overrides the right button the same way: the listener runs instead of onRightClick, and the
     * dialog is not dismissed.
     */
    public void setSecondClickListener(View.OnClickListener listener) {
        secondClickListener = listener;
    }

    public void show(ConfirmListener listener) {
        // The listener is stored before showing, so the first click already finds it; a later
        // plain show() keeps the last one.
        this.listener = listener;
        show();
    }

    @Override
    public void onClick(View v) {
        // Any view other than the left button counts as the right one; only the two buttons use
        // this handler.
        if (v == leftButton) {
            if (firstClickListener != null) {
                firstClickListener.onClick(v);
                return;
            }
            if (listener != null) {
                // The listener always receives null.
                listener.onLeftClick(null);
            }
        } else {
            if (secondClickListener != null) {
                secondClickListener.onClick(v);
                return;
            }
            if (listener != null) {
                listener.onRightClick(null);
            }
        }
        // Reached only on the default path; an override has already returned without dismissing.
        dismiss();
    }

    public interface ConfirmListener {
        void onLeftClick(Object object);

        void onRightClick(Object object);
    }
}
