/*
 * Binds a row of tab TextViews and an indicator line to a ViewPager. The line is sized to one
 * tab's share of the screen width and slides as pages scroll, and the selected tab's text takes
 * the selected color. Tab clicks and page selections both recolor the tabs and report the index to
 * OnTabSelectListener, with a flag telling which of the two caused it. setup must run first: it
 * finds the line by id in the activity and shows it after a 300 ms delay.
 */
package com.privivia.channel.utils;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;

import java.util.ArrayList;
import java.util.List;

public class ViewpagerTopbarSetting implements View.OnClickListener {
	
	private List<TextView> tabViews = new ArrayList<TextView>();
	private View indicatorLine;
	/**
	 * Stays 4 only if setup is given a null tab array; otherwise it is the number of tabs.
	 */
	private int tabCount = 4;
	private int selectedColor;
	private int normalColor;
	private OnTabSelectListener listener;
	
	/**
	 * 此方法适合默认样式
	 * @param context
	 * @param listener
	 * @param v_pager
	 * @param tvs
	 */
	public void setup(Activity context,OnTabSelectListener listener,ViewPager v_pager,TextView ...tvs){
		if(tvs!=null)
			tabCount = tvs.length;
		this.listener=listener;
		// The default colors come from app resources; the other setup takes color resource ids
		// instead.
		selectedColor = context.getResources().getColor(R.color.dark_black_color_2);
		normalColor = context.getResources().getColor(R.color.color_999999);
		indicatorLine=context.findViewById(R.id.ll_tab_line_iv);
		// Runs before the tabs are registered, using the tabCount already taken from tvs.
		updateIndicatorWidth();
		if(tvs!=null){
			for(int i=0;i<tvs.length;i++){
				tabViews.add(tvs[i]);
				tvs[i].setOnClickListener(this);
			}
		}
		resetTabColors();
		if(v_pager!=null)
			v_pager.setOnPageChangeListener(new MyViewPagerListener());
		
		// The indicator is shown 300 ms later on the thread that called setup, which must have a
		// Looper for new Handler().
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				indicatorLine.setVisibility(View.VISIBLE);
			}
		}, 300);
	}
	/**
	 * 自定义样式或颜色
	 * @param context
	 * @param listener
	 * @param v_pager
	 * @param selectedColor
	 * @param normalRes
	 * @param tvs
	 */
	public void setup(Activity context,OnTabSelectListener listener,ViewPager v_pager,int selectedColor,int normalRes,TextView ...tvs){
		if(tvs!=null)
			tabCount = tvs.length;
		this.listener=listener;
		this.selectedColor = context.getResources().getColor(selectedColor);
		// The normal color is resolved through the application's resources and the selected one
		// through the activity's.
		this.normalColor = SApplication.getInstance().getResources().getColor(normalRes);
		indicatorLine=context.findViewById(R.id.ll_tab_line_iv);
		updateIndicatorWidth();
		if(tvs!=null){
			for(int i=0;i<tvs.length;i++){
				tabViews.add(tvs[i]);
				tvs[i].setOnClickListener(this);
			}
		}
		resetTabColors();
		if(v_pager!=null)
			v_pager.setOnPageChangeListener(new MyViewPagerListener());
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				indicatorLine.setVisibility(View.VISIBLE);
			}
		}, 300);
	}
	//修改引导下线的宽度长度 完整的始终占屏幕的1/count
	private void updateIndicatorWidth(){
		ViewGroup.LayoutParams params = indicatorLine.getLayoutParams();
		// For example, a 1080-pixel screen with 4 tabs gives 270 pixels.
		params.width=SApplication.screenWidth/tabCount;
		indicatorLine.setLayoutParams(params);
	}
	private void resetTabColors() {
		for(TextView tv:tabViews){
			tv.setTextColor(normalColor);
		}
	}
	private void highlightTab(int position) {
		resetTabColors();
		// Only positions 0 to 5 are colored; for any other position all tabs stay in the normal
		// color.
		switch (position) {
			case 0:
				tabViews.get(0).setTextColor(selectedColor);
				break;
			case 1:
				tabViews.get(1).setTextColor(selectedColor);
				break;
			case 2:
				tabViews.get(2).setTextColor(selectedColor);
				break;
			case 3:
				tabViews.get(3).setTextColor(selectedColor);
				break;
			case 4:
				tabViews.get(4).setTextColor(selectedColor);
				break;
			case 5:
				tabViews.get(5).setTextColor(selectedColor);
				break;
		}
	}
	public interface OnTabSelectListener {
		void onTabSelected(int position, boolean clickButton);
	}
	
	@Override
	public void onClick(View v) {
		// Tabs are matched by identity. The click doesn't move the pager; the listener gets the
		// index with clickButton true.
		for(int i=0;i<tabViews.size();i++){
			if(tabViews.get(i)==v){
				highlightTab(i);
				if (listener != null) listener.onTabSelected(i, true);
			}
		}
	}
	
	public class MyViewPagerListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) { }
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			// Cast to RelativeLayout.LayoutParams, so the indicator must sit in a RelativeLayout.
			RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) indicatorLine.getLayoutParams();
			int width = SApplication.screenWidth/tabCount;
			// The margin is the tab width times the page, plus the scroll offset divided by
			// tabCount. With a full-width pager at 1080 px, 4 tabs, page 1 and 540 px scrolled, it
			// is 270 + 135 = 405, halfway to tab 2.
			l.leftMargin =  width * position + positionOffsetPixels/tabCount;
			indicatorLine.setLayoutParams(l);
		}
		@Override
		public void onPageSelected(int position) {
			highlightTab(position);
			if (listener != null) {
				// false marks a page change that didn't come from a tab click, such as a swipe or
				// setting the pager's current item.
				listener.onTabSelected(position, false);
			}
		}
	}
}
