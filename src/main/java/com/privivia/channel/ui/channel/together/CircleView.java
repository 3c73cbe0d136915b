/*
 * A LinearLayout that inflates same_channel_hot_item and keeps its TextView, so KeywordsFlow can
 * set each bubble's text and colour through setText and setTextColor.
 */
package com.privivia.channel.ui.channel.together;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privivia.channel.R;

public class CircleView extends LinearLayout {
    private TextView textView;
    private  LinearLayout itemView;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CircleView(Context context) {
        super(context);
        initView();
    }
    /**
     * Both constructors run this; the text is kept to one line, so an unbounded measure gives the
     * full width of the text.
     */
    private void initView(){
         itemView = (LinearLayout) View.inflate(getContext(), R.layout.same_channel_hot_item, null);
         textView = (TextView) itemView.findViewById(R.id.same_channel_item_tv);
         textView.setSingleLine(true);
        addView(itemView);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Passes the listener straight through; KeywordsFlow sets it on each bubble it creates.
        super.setOnClickListener(l);
    }


    public void setText(String s) {
        textView.setText(s);
    }

    public void setTextColor(int colour){
        textView.setTextColor(colour);
    }
}
