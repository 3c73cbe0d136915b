/*
 * EditText with a clear icon on the right and a filter on typed input. The icon shows only while
 * the field has focus and holds text, and lifting a finger over the icon's column empties the
 * field. Every IME commit passes through ExcludingInputConnection, which refuses a single
 * character outside letters, digits, underscore and the CJK ideograph range. Construction runs in
 * a fixed order: pick the drawable, let the styled attribute override it, then set its bounds and
 * hide it.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import com.privivia.channel.R;

public class ClearAndLimitEditText extends EditText implements TextWatcher,
        View.OnFocusChangeListener {

    private int maxLength = 20;// 默认最大长度
    private Drawable clearDrawable; // 右侧的删除图标
    private boolean focused = false; // 当前是否获取到焦点

    public ClearAndLimitEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initClearDrawable();
        initAttrs(context, attrs, defStyle);
        initListeners();
    }

    /**
     * {@link EditText} 构造函数
     *
     * @param context {@link Context}
     * @param attrs   {@link AttributeSet}
     */
    public ClearAndLimitEditText(Context context, AttributeSet attrs) {
        // 这里构造方法也很重要，不加这个很多属性不能再XML里面定义
        this(context, attrs, android.R.attr.editTextStyle);
    }


    /**
     * 初始化右侧删除的Drawable
     */
    private void initClearDrawable() {
        // Index 2 of getCompoundDrawables is the right-side drawable from XML. When there is none,
        // delete_text is used.
        clearDrawable = getCompoundDrawables()[2];
        if (clearDrawable == null) {
            clearDrawable = getResources().getDrawable(R.drawable.delete_text);
        }
    }

    private void initAttrs(Context context, AttributeSet attrs, int defStyle) {
        // The styled attribute at MyEditText index 1 replaces the drawable chosen above. The
        // TypedArray is recycled after the loop.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MyEditText, defStyle, R.style.def_sign_in_style);
        int arrayCount = ta.getIndexCount();
        for (int i = 0; i < arrayCount; i++) {
            int index = ta.getIndex(i);
            switch (index) {
                case 1:// 删除图标
                    clearDrawable = ta.getDrawable(index);
                    break;
            }
        }
        ta.recycle();
    }

    /**
     * 初始化
     */
    private void initListeners() {
        // 设置和drawable的位置
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(),
                clearDrawable.getIntrinsicHeight());
        // 设置图标的隐藏
        setClearIconVisible(false);
        // 当控件边线获取焦点时，调用
        setOnFocusChangeListener(this);
        // 当输入框里面的内容时候发生改变的时候，调用
        addTextChangedListener(this);
    }

    /**
     * 因为控件的触摸范围不只是控件大小 ，还有当EditText有删除图标的时候，当触摸点移动到EditText控件内，点击删除图标就会调用这个方法
     * <p>
     * {@link EditText#onTouchEvent(MotionEvent)}
     *
     * @param event 触摸事件
     * @return 如果消耗事件返回true，否则返回false
     * @see EditText#onTouchEvent(MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (getCompoundDrawables()[2] != null) {
                // Only touches between the start of the right padding area and the inner edge of
                // the right padding count, which is the icon's column. For example, width 300,
                // paddingRight 10 and total right padding 50 give 250 < x < 290. The event still
                // reaches EditText afterwards.
                boolean touchable = event.getX() > (getWidth() - getTotalPaddingRight())
                        && (event.getX() < ((getWidth() - getPaddingRight())));
                if (touchable) {
                    this.setText("");
                }
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * 因为我们不可能在xml里面定义控件获得焦点的时候就弹出的删除图标，这里做删除图标的隐藏和显示
     *
     * @param v        焦点发生改变的view
     * @param hasFocus 是否获得焦点，true for与获得焦点
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // focused gates onTextChanged, so text changes made while the field is unfocused do not
        // show the icon. A later setOnFocusChangeListener call would replace this handler and stop
        // the icon updates.
        this.focused = hasFocus;
        if (hasFocus) {
            setClearIconVisible(getText().length() > 0);
        } else {
            setClearIconVisible(false);
        }
    }

    /**
     * 设置删除图标的显示与隐藏，并调用setCompoundDrawables为EditText绘制图标
     *
     * @param isShow 是否显示删除图标，true表示显示
     */
    protected void setClearIconVisible(boolean isShow) {
        // setCompoundDrawables draws using the drawable's existing bounds, which is why
        // initListeners sets them first. The left, top and bottom drawables are kept as they are.
        Drawable right = isShow ? clearDrawable : null;
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }

    /**
     * 当输入框里面的内容发生变化的时候的回调
     *
     * @param s                 输入框的的文本值
     * @param start             输入框文本的起始位置
     * @param lengthBefore      输入文本长度变化前的长度
     * @param lengthAfter       输入文本长度变化后的长度
     * @see TextWatcher#onTextChanged(CharSequence, int, int, int)
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int lengthBefore, int lengthAfter) {
        // Clearing through the icon also lands here, and the icon hides once the text is empty.
        if (focused) {
            setClearIconVisible(s.length() > 0);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Wraps every IME connection so that text commits pass through the filter below.
        return new ExcludingInputConnection(super.onCreateInputConnection(
                outAttrs), false);
    }

    /**
     * 排斥输入法的连接
     */
    class ExcludingInputConnection extends InputConnectionWrapper {

        public ExcludingInputConnection(InputConnection target,
                                        boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            // matches() tests the whole string, so only a one-character commit outside the allowed
            // set is refused. For example, "!" is dropped but "ab!" passes. Returning false leaves
            // the field unchanged.
            if (text.toString().matches("[^a-zA-Z0-9\u4E00-\u9FA5_]")) {
                return false;
            }
            return super.commitText(text, newCursorPosition);
        }
    }
}
