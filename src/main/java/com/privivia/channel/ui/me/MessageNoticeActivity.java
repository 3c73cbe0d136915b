/*
 * Hosts four message fragments in a ViewPager with a matching row of tab TextViews: private
 * messages, system notices, comments and praises. All four fragments are created up front and kept
 * through the offscreen page limit, and ViewpagerTopbarSetting ties the tabs to the pager. The
 * comments and praises tabs show an unread count read from ChannelDatabase, filled once on create
 * and again whenever a page calls onDataChanged.
 */
package com.privivia.channel.ui.me;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.adapter.SPagerAdapter;
import com.privivia.channel.base.SwipeBackFragmentActivity;
import com.privivia.channel.bean.MyMessageNotifyBean;
import com.privivia.channel.fragment.MessageNoticeCommentsFragment;
import com.privivia.channel.fragment.MessageNoticeHiFragment;
import com.privivia.channel.fragment.MessageNoticePraiseFragment;
import com.privivia.channel.fragment.MessageNoticeSystemMsgFragment;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.utils.ViewpagerTopbarSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息中心：私信(0)、系统通知(1)、评论(2)、赞(3)四页。评论和赞的页签带未读数
 */
public class MessageNoticeActivity extends SwipeBackFragmentActivity implements View.OnClickListener,
        ViewpagerTopbarSetting.OnTabSelectListener {
    private ViewPager viewPager;
    private TextView[] tabs;
    /**
     * Indexes match both the tabs array and the fragment list, so refreshUnreadCount can use a
     * page index to find its title and tab.
     */
    private int[] tabTitles = {R.string.notice_tab_hi, R.string.notice_tab_system,
            R.string.notice_tab_comment, R.string.notice_tab_praise};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_notice);
        setTitleText(getString(R.string.title_message_notice));
        findViewById(R.id.app_title_left_tv).setOnClickListener(this);
        viewPager = (ViewPager) findViewById(R.id.vPager);
        tabs = new TextView[]{(TextView) findViewById(R.id.tv_notice_tab_hi),
                (TextView) findViewById(R.id.tv_notice_tab_system),
                (TextView) findViewById(R.id.tv_notice_tab_comment),
                (TextView) findViewById(R.id.tv_notice_tab_praise)};
        List<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(MessageNoticeHiFragment.newInstance(this));
        fragments.add(MessageNoticeSystemMsgFragment.newInstance(this));
        fragments.add(MessageNoticeCommentsFragment.newInstance(this));
        fragments.add(MessageNoticePraiseFragment.newInstance(this));
        String[] titles = new String[tabTitles.length];
        for (int i = 0; i < tabTitles.length; i++) {
            titles[i] = getString(tabTitles[i]);
        }
        // A limit equal to the page count keeps every page's fragment retained while the user
        // moves between tabs.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.setAdapter(new SPagerAdapter(getSupportFragmentManager(), titles, fragments));
        // Passes this as the OnTabSelectListener, so onTabSelected decides when the pager moves.
        new ViewpagerTopbarSetting().setup(this, this, viewPager, tabs);
        refreshUnreadCount(2);
        refreshUnreadCount(3);
    }

    /**
     * A page reloaded its list: its tab count is read again.
     */
    public void onDataChanged(int index) {
        refreshUnreadCount(index);
    }

    /**
     * Shows the unread number of the comments (2) or praises (3) page on its tab. A notice counts
     * as read once it holds "0".
     */
    public void refreshUnreadCount(int index) {
        // Only pages 2 and 3 carry a count; any other index returns without touching its tab.
        if (index != 2 && index != 3) {
            return;
        }
        // Maps the page index to the stored message type of its notices.
        int messageType = index == 2 ? 14 : 15;
        int unread = 0;
        // Every notice returned whose isRead is not "0" counts as unread, a null isRead included.
        for (MyMessageNotifyBean bean : ChannelDatabase.getInstance().queryPostNotices(messageType, 0, Integer.MAX_VALUE)) {
            if (!"0".equals(bean.getIsRead())) {
                unread++;
            }
        }
        String title = getString(tabTitles[index]);
        // e.g. with 3 unread comments the tab shows the comments title followed by "(3)"; at 0
        // only the title is set, which clears an earlier count.
        tabs[index].setText(unread > 0 ? title + "(" + unread + ")" : title);
    }

    @Override
    public void onTabSelected(int position, boolean clickButton) {
        // When clickButton is false the pager is left where it is.
        if (clickButton) {
            viewPager.setCurrentItem(position);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;
        }
    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

    @Override
    public Object getParam(int code) {
        return null;
    }

    @Override
    public void onResult(Object result, int requestType) {

    }
}
