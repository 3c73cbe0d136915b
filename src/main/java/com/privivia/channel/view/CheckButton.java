/*
 * A layout-based toggle button with a title, an optional subtitle and a background view. It stores
 * a checked and an unchecked background resource and text colour, and redraws from them whenever
 * the checked state is set. Index 0 of each pair holds the checked look and index 1 the unchecked
 * look.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.utils.AppUtils;

public class CheckButton extends RelativeLayout implements Checkable {
	protected Context context;
	private boolean isChecked;
	/**
	 * Each array has two slots: 0 is used when checked and 1 when unchecked.
	 */
	private int[] imageResIds = new int[2], textColors = new int[2];
	private TextView textView;// 标题
	private View backgroundView;
	private TextView subText;//副标题

	public CheckButton(Context context) {
		this(context, null);
	}

	public CheckButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		this.context = context;
		LayoutInflater.from(context)
				.inflate(2130968757, this);
		backgroundView = findViewById(R.id.view_bg);
		textView = (TextView) findViewById(R.id.view_name);
		subText = (TextView) findViewById(R.id.view_sub_name);
	}

	public void setCheckedImageRes(int checkedImageRes) {
		this.imageResIds[0] = checkedImageRes;
	}

	public void setUnCheckedImageRes(int checkedImageRes) {
		this.imageResIds[1] = checkedImageRes;
	}

	public void setCheckedTextColorRes(int color) {
		// The colour is resolved at call time, so the setters must run before setChecked to take
		// effect.
		this.textColors[0] = context.getResources().getColor(color);
	}

	public void setUnCheckedTextColorRes(int color) {
		this.textColors[1] = context.getResources().getColor(color);
	}

	public void setTextRes(int textRes) {
		textView.setText(textRes);
	}
	/**
	 * Despite sharing the name of the int overload, this sets the subtitle. Empty text hides it
	 * with GONE, so it takes no layout space.
	 */
	public void setTextRes(String text){
		if (!AppUtils.isEmptyString(text)) {
			subText.setVisibility(View.VISIBLE);
			subText.setText(text);
		} else {
			subText.setVisibility(View.GONE);
		}
	}

	@Override
	public void setChecked(boolean checked) {
		// The state is stored first, and toggle then redraws from it.
		isChecked = checked;
		this.toggle();
	}

	@Override
	public boolean isChecked() {
		return isChecked;
	}

	@Override
	public void toggle() {
		if (isChecked) {
			AlphaAnimation animation = new AlphaAnimation(0.5f, 1.0f);
			animation.setDuration(300);
			textView.setTextColor(textColors[0]);
			backgroundView.setBackgroundResource(imageResIds[0]);
			backgroundView.startAnimation(animation);
		} else {
			textView.setTextColor(textColors[1]);
			backgroundView.setBackgroundResource(imageResIds[1]);
		}
	}

}
