/*
 * Plays a story's videos one page at a time in a ViewPager, with one DemoFragment per video.
 * onCreate reads the story bean from the intent and sizes the pages array to its video list. The
 * adapter fills that array as pages are instantiated, so later page changes can reach each
 * fragment's player. currentIndex is shared by getItem and the page callbacks: getItem uses it to
 * tell one page to start by itself, and onPageSelected and onPause use it to find the player to
 * pause. The channel button first joins the chat room, then asks the server to join the story
 * channel and hands the answer to the channel detail screen.
 */
package com.privivia.channel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.BaseFragmentActivity;
import com.privivia.channel.bean.XC_SmallTownStoryBean;
import com.privivia.channel.bean.XC_SmallTownStoryVideoListBean;
import com.privivia.channel.fragment.DemoFragment;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.openfire.ChatMessageSender;
import com.privivia.channel.ui.smalltownstory.XC_ChannelDetailActivity;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.ToastUtils;

import java.util.List;

/**
 * Swipes through the videos of a small-town story (extra "extra_bean"), one DemoFragment a page,
 * with the place and time of the video under the pager. The first video starts by itself; the
 * page being left is paused and the page swiped to starts. Extra "useCache" makes the pages play
 * downloaded copies. The channel button joins the story's channel and opens it.
 */
public class ListViewViewpagerActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private TextView addressView;
    private TextView timeView;
    private XC_SmallTownStoryBean channelBean;
    private List<XC_SmallTownStoryVideoListBean> videoList;
    private DemoFragment[] pages;
    /**
     * Index of the selected page. getItem reads it when it builds a fragment. onPageSelected
     * updates it only after pausing the old page and before starting the new one.
     */
    private int currentIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videomain);
        // The extra_bean extra is a precondition: without it channelBean is null and the next line
        // throws before any view is set up.
        channelBean = (XC_SmallTownStoryBean) getIntent().getSerializableExtra("extra_bean");
        videoList = channelBean.getVideoList();
        // One slot per video, filled by instantiateItem. A slot stays null until the pager has
        // instantiated that page, which is why pageWithPlayer checks it.
        pages = new DemoFragment[videoList.size()];
        setTitleText(channelBean.getChannelName());
        findViewById(R.id.app_title_left_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The story's channel (as MainVideoActivity offers it): joins it and opens it.
        findViewById(R.id.video_channel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinChannel(channelBean.getChannelId());
            }
        });
        addressView = (TextView) findViewById(R.id.video_address);
        timeView = (TextView) findViewById(R.id.video_time);
        viewPager = (ViewPager) findViewById(R.id.mViewPager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The last argument is true only for the page at currentIndex. At start that is
                // page 0, while a neighbour the pager builds in advance gets false.
                return new DemoFragment().configure(position, ListViewViewpagerActivity.this,
                        videoList.get(position), position == currentIndex);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Records each page, the new ones from getItem and those the system restored after
                // recreating the screen.
                pages[position] = (DemoFragment) super.instantiateItem(container, position);
                return pages[position];
            }

            @Override
            public int getCount() {
                return videoList.size();
            }
        });
        viewPager.addOnPageChangeListener(this);
        // An empty video list leaves the pager empty and the labels as the layout has them; no
        // page is ever selected then.
        if (videoList.size() > 0) {
            showVideoInfo(videoList.get(0));
        }
    }

    private void showVideoInfo(XC_SmallTownStoryVideoListBean video) {
        addressView.setText(video.getLocation());
        // A missing creation time gives an empty label instead of being parsed. Otherwise the
        // string is parsed and reformatted by AppUtils.
        timeView.setText(AppUtils.isEmptyString(video.getCreatTime()) ? ""
                : AppUtils.formatMeridiemTime(AppUtils.parseDateTime(video.getCreatTime())));
    }

    /**
     * A page's player exists only once the page has made its view.
     */
    private DemoFragment pageWithPlayer(int index) {
        // The checks run in order, so an index past the array, a page not yet instantiated and a
        // page whose player is not made all give null instead of throwing.
        return index < pages.length && pages[index] != null && pages[index].player != null ? pages[index] : null;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Example: swiping from page 0 to 1 pauses pages[0].player, sets currentIndex to 1, shows
        // video 1's place and time, and starts pages[1].player if it exists.
        if (pageWithPlayer(currentIndex) != null) {
            pages[currentIndex].player.pause();
        }
        currentIndex = position;
        showVideoInfo(videoList.get(position));
        // A page whose player is not made yet is skipped here and is not started by this call.
        if (pageWithPlayer(position) != null) {
            pages[position].player.start();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the selected page is paused when the screen leaves the foreground; the other pages
        // are not touched.
        if (pageWithPlayer(currentIndex) != null) {
            pages[currentIndex].player.pause();
        }
    }

    private void joinChannel(String channelId) {
        // The chat room is joined first. If that fails, a join-failed toast is shown and the
        // server is never asked.
        if (!ChatMessageSender.joinRoom(channelId)) {
            ToastUtils.show("加入失败");
            return;
        }
        // On success the response is cast to a story bean, and its fields fill the extras of the
        // channel detail screen. This pager then finishes. onFailure does nothing.
        PindaoApi.joinStoryChannel(channelId, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object response) {
                XC_SmallTownStoryBean bean = (XC_SmallTownStoryBean) response;
                Intent intent = new Intent(ListViewViewpagerActivity.this, XC_ChannelDetailActivity.class);
                intent.putExtra("id", bean.getChannelId());
                intent.putExtra("name", bean.getChannelName());
                // The person count is passed as a string, built by appending an empty string to
                // it.
                intent.putExtra("num", bean.getPersonNum() + "");
                // Chat type 2 here, while the private chat screen works with chat type 1.
                intent.putExtra("chattype", 2);
                intent.putExtra("channel_id", bean.getChannelId());
                intent.putExtra("tp_join_in", bean.getJoinIn());
                intent.putExtra("tp_same_channel", bean);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(Object response) {
            }
        });
    }

    /**
     * This screen has no presenter: getParam and getController return null, and onResult does
     * nothing.
     */
    @Override
    public Object getParam(int code) {
        return null;
    }

    @Override
    public void onResult(Object result, int code) {
    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }
}
