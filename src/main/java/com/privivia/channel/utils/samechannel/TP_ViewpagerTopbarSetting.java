/*
 * Colors a row of tab TextViews and slides an indicator view under them in step with a ViewPager.
 * setup stores the tabs, sizes the indicator to one tab's share of the screen width, and registers
 * this object as the tabs' click listener and as the pager's page-change listener. Scroll offsets
 * move the indicator's left margin. Page selection and tab clicks both recolor the tabs and notify
 * TabSelectListener, with isClick telling the two apart.
 */
package com.privivia.channel.utils.samechannel;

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

/**
 * @ClassName: TP_ViewpagerTopbarSetting
 * @Description: 同频道——界面，viewpager，顶部选项动画设置。
 */
public class TP_ViewpagerTopbarSetting implements View.OnClickListener {

    private View needMoveLayout;// 移动层的tabline

    /**
     * Replaced in setup by the number of TextViews passed in. It divides the screen width in two
     * places, so setup needs at least one tab, or the integer division throws ArithmeticException.
     */
    private int tabCount = 2;

    private int selectColor;

    private List<TextView> textViewList;
    private TabSelectListener listener;

    public TP_ViewpagerTopbarSetting() {
        textViewList = new ArrayList<>();
    }

    public void setup(Activity activity, TabSelectListener tabSelectListener, ViewPager vp_viewpager,
                      TextView... textView) {
        if (textView != null)
            tabCount = textView.length;
        this.listener = tabSelectListener;
        selectColor = activity.getResources().getColor(R.color.white);
        // The indicator must exist in the activity's layout before setup runs, because
        // updateIndicatorWidth reads its layout params straight away.
        needMoveLayout = activity.findViewById(R.id.ll_tab_line_iv);

        // This must come after tabCount is set, so that the width reflects the real number of
        // tabs.
        updateIndicatorWidth();

        if (textView != null) {
            for (int i = 0; i < textView.length; i++) {
                textViewList.add(textView[i]);
                textView[i].setOnClickListener(this);
            }
        }

        // Every tab starts in the unselected color. None is highlighted until a page is selected
        // or a tab is clicked.
        resetTabColors();

        if (vp_viewpager != null) {

            vp_viewpager.setOnPageChangeListener(new MyViewPagerListener());
        }

        // new Handler() binds to the calling thread's Looper, so setup must run on a Looper thread
        // such as the main thread. The indicator stays hidden until 300 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                needMoveLayout.setVisibility(View.VISIBLE);
            }
        }, 300L);
    }

    private void updateIndicatorWidth() {
        ViewGroup.LayoutParams lp = needMoveLayout.getLayoutParams();
        lp.width = SApplication.screenWidth / tabCount;
        needMoveLayout.setLayoutParams(lp);
    }

    private void resetTabColors() {
        int defaultColor = SApplication.getInstance().getResources().getColor(R.color.color_d6d6d6);
        for (TextView view : textViewList) {
            view.setTextColor(defaultColor);
        }
    }

    /**
     * Only indices 0 to 5 get the selected color, and other indices just reset all tabs. An index
     * at or past the number of tabs throws IndexOutOfBoundsException from get.
     */
    private void selectTab(int index) {
        resetTabColors();
        switch (index) {
            case 0:
                textViewList.get(0).setTextColor(selectColor);
                break;
            case 1:
                textViewList.get(1).setTextColor(selectColor);
                break;
            case 2:
                textViewList.get(2).setTextColor(selectColor);
                break;
            case 3:
                textViewList.get(3).setTextColor(selectColor);
                break;
            case 4:
                textViewList.get(4).setTextColor(selectColor);
                break;
            case 5:
                textViewList.get(5).setTextColor(selectColor);
                break;
            default:
                break;

        }
    }

    public class MyViewPagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) needMoveLayout.getLayoutParams();
            // Example: with screenWidth 1080 and 3 tabs, position 1 with an offset of 540 pixels
            // gives 360*1 + 540/3 = 540. The cast requires the indicator's parent to be a
            // RelativeLayout.
            lp.leftMargin = (SApplication.screenWidth / tabCount) * arg0 + arg2 / tabCount;
            needMoveLayout.setLayoutParams(lp);
        }

        @Override
        public void onPageSelected(int index) {
            selectTab(index);
            if (listener != null) {
                listener.onTabSelected(index, false);
            }
        }

    }

    @Override
    public void onClick(View v) {
        // Tabs are matched by identity. A click only recolors the tabs and tells the listener, and
        // changing the pager's page is left to that listener.
        for (int i = 0; i < textViewList.size(); i++) {
            if (textViewList.get(i) == v) {
                selectTab(i);
                if (listener != null) {
                    listener.onTabSelected(i, true);
                }
            }
        }
    }

    /******************************************** Inner Class ********************************************/

    public interface TabSelectListener {
        /**
         * 选项卡被选中会触发此回调
         *
         * @param position 当前选中项索引
         * @param isClick  是否是手动点击
         */
        void onTabSelected(int position, boolean isClick);
    }
}
