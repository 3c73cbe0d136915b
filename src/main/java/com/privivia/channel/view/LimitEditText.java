/*
 * EditText whose input connection refuses any committed text that contains something other than
 * newlines, word characters or CJK ideographs.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

public class LimitEditText extends EditText {

    public LimitEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LimitEditText(Context context) {
        super(context);
    }

    class LimitInputConnection extends InputConnectionWrapper implements
            InputConnection {

        public LimitInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            String s = text.toString();
            if (!s.matches("^[\\n\\w\\u4e00-\\u9fa5]*$"))
                return false;
            return super.commitText(text, newCursorPosition);
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return new LimitInputConnection(super.onCreateInputConnection(outAttrs), false);
    }

}
