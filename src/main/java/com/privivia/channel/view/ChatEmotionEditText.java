/*
 * Lets an edit box show emoji images: text given to setText is turned into spans by EmojiUtils,
 * unless replacement is turned off or the text is empty.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import com.privivia.channel.utils.EmojiUtils;

/**
 * 支持解析表情的编辑框
 */
public class ChatEmotionEditText extends EditText {

    /**
     * Field initializers run after the superclass constructor. While TextView's constructor sets
     * any initial text, this field is still false, so that text is not converted.
     */
    private boolean replaceEmoji = true;

    public ChatEmotionEditText(Context context) {
        super(context);
        setTag("");
    }

    public ChatEmotionEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTag("");
    }

    public ChatEmotionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTag("");
    }

    /**
     * 替换emoji
     */
    public void setReplace(boolean replace) {
        this.replaceEmoji = replace;
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        if (!replaceEmoji || TextUtils.isEmpty(text)) {
            super.setText(text, type);
        } else {
            // Typing does not go through this method, so only text set from code gets emoji spans.
            super.setText(EmojiUtils.applyMediumEmojiSpans(getContext(), text), type);
        }
    }
}
