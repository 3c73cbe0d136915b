/*
 * Shows the hot-together screen: a list of hot topics, a floating cloud of keywords and a search
 * button that opens the same-channel search. onCreate finds the views first, then builds the
 * presenter and asks it for channel info and the hot list, and finally starts the keyword
 * animation. The presenter reports back through onResult, which switches on an integer flag.
 * Picking a topic (flag 30) stores it in selectedTopic and checks the joined channels. Flag 104
 * then joins a channel, offers a switch, or opens the channel detail directly. A counter in the
 * channel_hot preferences decides whether the delayed guide popup appears.
 */
package com.privivia.channel.ui.channel.together;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.privivia.channel.bean.ChannelHotTopic;
import com.privivia.channel.R;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.bean.ChannelBean;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.presenter.ChannelTogetherPresenter;
import com.privivia.channel.ui.channel.ChannelDetailActivity;
import com.privivia.channel.ui.channel.ChannelSelectHeadActivity;
import com.privivia.channel.ui.samechannel.TP_ChannelTogetherActivity;

import java.util.ArrayList;
import java.util.Random;

/**
 * 热门频道/热门一起页
 *
 */
public class ChannelHotTogetherActivity extends SwipeBackActivity implements View.OnClickListener {

    private ChannelTogetherPresenter presenter;
    private LinearLayout topicLayout;
    private ListView togetherList;
    private HotTogetherAdapter togetherAdapter;
    /**
     * 保存热门一起访问的相关数据
     */
    protected SharedPreferences prefs;

    /**
     * Mirrors hot_together_sum; each flag-20 result raises it by one and writes it back.
     */
    private int togetherSum;

    private ImageView backgroundView;
    private Button searchButton;

    private KeywordsFlow keywordsFlow;
    private String[] keywords;
    /**
     * Message 0 is posted 500 ms after initData and shows the guide popup, anchored on
     * topicLayout, only when the count read at start was 0.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Unboxing savedSum needs it set beforehand; initData assigns it before
                    // posting the message, so it is never null here.
                    if (savedSum == 0) {
                        HotTogetherPopup hotTogetherPopup = new HotTogetherPopup(ChannelHotTogetherActivity.this);
                        hotTogetherPopup.showGuide(topicLayout, ChannelHotTogetherActivity.this);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * hot_together_sum read once in initData; unlike togetherSum it is not updated later, so the
     * guide check sees the count as it was when the screen opened.
     */
    private Integer savedSum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channel_hot_together);
        // Order matters: initListeners needs searchButton from initViews, and setupKeywordsFlow
        // needs keywordsFlow.
        initViews();
        initData();
        initListeners();
        initKeywords();
        setupKeywordsFlow();
    }

    private void initViews() {
        topicLayout = (LinearLayout) findViewById(R.id.channel_hot_topic);
        searchButton = (Button) findViewById(R.id.et_search);
        togetherList = (ListView) findViewById(R.id.hot_together_Lv);
        backgroundView = (ImageView) findViewById(R.id.channel_hot_background);
        keywordsFlow = (KeywordsFlow) findViewById(R.id.keywordsflow);
    }

    private void initData() {
        presenter = new ChannelTogetherPresenter(this);
        prefs = getSharedPreferences("channel_hot", MODE_PRIVATE);
        togetherSum = prefs.getInt("hot_together_sum", 0);
        // Both loads answer through onResult; the hot list is bound to the ListView when a flag-4
        // result arrives.
        presenter.loadChannelInfo();
        presenter.loadHotTogetherList();

        savedSum = prefs.getInt("hot_together_sum", 0);
        handler.sendEmptyMessageDelayed(0, 500);

    }

    private void initListeners() {
        searchButton.setOnClickListener(this);
    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

    @Override
    public Object getParam(int type) {
        return null;
    }

    @Override
    public void onResult(Object object, int flag) {
        // Each flag fixes the type of object, and each case casts to that type.
        switch (flag) {
            case 30:
                // Remembered so that the later flag 104, 40 and -9 results know which topic's
                // channel to join or open.
                selectedTopic = (ChannelHotTopic.DataBean) object;
                presenter.loadJoinedChannel();
                break;
            case 104:
                ArrayList<ChannelBean> channelBeans = (ArrayList<ChannelBean>) object;
                // With no joined channel, the selected topic's channel is joined. Otherwise only
                // the first joined channel is compared: if it differs, the switch popup gets its
                // id; if it matches, the detail opens at once.
                if (channelBeans.size() == 0) {
                    if (selectedTopic != null) {
                        presenter.joinChannel(selectedTopic.channelId);
                    }
                } else {
                    if (!selectedTopic.channelId.equals(channelBeans.get(0).getId())) {
                        String lastJoinChannelId = channelBeans.get(0).getId();
                        HotTogetherPopup hotTogetherPopup = new HotTogetherPopup(ChannelHotTogetherActivity.this);
                        hotTogetherPopup.showSwitchChannel(topicLayout, ChannelHotTogetherActivity.this,lastJoinChannelId);
                    } else {
                        openChannelDetail(false,selectedTopic);
                    }
                }
                break;
            case -9:
                // isTourist is false, so the channel opens as a member.
                openChannelDetail(false, selectedTopic);
                break;
            case 20:
                togetherSum++;
                // commit stores the new count synchronously on the calling thread.
                prefs.edit().putInt("hot_together_sum", togetherSum).commit();
                break;
            case 4:
                ArrayList<ChannelHotTopic.DataBean> lists = (ArrayList<ChannelHotTopic.DataBean>) object;
                // Prints the first item's channel id when the list is not empty.
                if (!lists.isEmpty()) {
                    String channelid = lists.get(0).channelId;
                    System.out.println(channelid);
                }
                // A new adapter is built for each delivered list rather than updating the old one.
                togetherAdapter = new HotTogetherAdapter(ChannelHotTogetherActivity.this, lists);
                togetherList.setAdapter(togetherAdapter);
                break;
            case -11:
                String url = (String) object;
                // The background here is set to the defalut_head drawable.
                backgroundView.setBackgroundResource(R.drawable.defalut_head);
                break;
            case 40:
                String channelId = (String) object;
                // Leaves the channel passed in, then joins the selected topic's channel, back to
                // back on the presenter.
                presenter.quitChannel(channelId);
                presenter.joinChannel(selectedTopic.channelId);
                break;
            case 101:
                ArrayList<ChannelBean> channelBeanList = (ArrayList<ChannelBean>) object;
                String name = channelBeanList.get(0).getName();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Only et_search is registered in this class; the two title-bar cases act if this listener
        // is set on those views.
        switch (v.getId()) {
            case R.id.et_search:
                Intent intent = new Intent(this, TP_ChannelTogetherActivity.class);
                startActivity(intent);
                break;
            case R.id.app_title_left_tv:
                finish();
                break;
            case R.id.app_title_right_tv:
                Intent intent2 = new Intent(this, ChannelSelectHeadActivity.class);
                intent2.putExtra("is_together", true);
                startActivity(intent2);
                break;
            default:
                break;
        }
    }

    /**
     * 打开频道详情
     */
    private void openChannelDetail(boolean isTourist,ChannelHotTopic.DataBean dataBean) {
        // The channel id goes out under both id and channel_id, along with the name, the member
        // count and a chattype of 2.
        Intent intent = new Intent(this, ChannelDetailActivity.class);
        intent.putExtra("id", dataBean.channelId);
        intent.putExtra("name", dataBean.channelName);
        intent.putExtra("num", dataBean.personNum);
        intent.putExtra("chattype", 2);
        String channel_id = "" + dataBean.channelId;
        intent.putExtra("channel_id", dataBean.channelId);
        intent.putExtra("isTourist", isTourist);
        startActivity(intent);
    }

    /**
     * 选中的热门一起
     */
    private ChannelHotTopic.DataBean selectedTopic;

    /**
     * Fills keywords with eight fixed strings; setupKeywordsFlow calls this again, which rebuilds
     * the array with the same values.
     */
    private void initKeywords() {
        String s1 = "口味虾";
        String s2 = "牛蛙";
        String s3 = "火锅";
        String s4 = "真功夫";
        String s5 = "料理";
        String s6 = "密室逃";
        String s7 = "天成房";
        String s8 = "波比艾";
        keywords = new String[]{s1, s2, s3, s4, s5, s6, s7, s8};
    }

    private void setupKeywordsFlow() {
        initKeywords();

        // 800 ms per animation; startFlow also ignores calls made within this many ms of the last
        // layout.
        keywordsFlow.setDuration(800l);
        keywordsFlow.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView tv = (TextView) v;
                String text=tv.getText().toString();

            }
        });
        feedKeywordsFlow(keywordsFlow, keywords);
        // ANIMATION_IN: new bubbles shrink in from twice their offset, and any earlier ones shrink
        // to the centre.
        keywordsFlow.startFlow(KeywordsFlow.ANIMATION_IN);
    }

    /**
     * Draws KeywordsFlow.MAX words at random with replacement, so with eight words and a limit of
     * 12 at least four draws are repeats; arr must be non-empty because nextInt rejects a bound of
     * 0.
     */
    private static void feedKeywordsFlow(KeywordsFlow keywordsFlow, String[] arr) {
        Random random = new Random();
        for (int i = 0; i < KeywordsFlow.MAX; i++) {
            int ran = random.nextInt(arr.length);
            String tmp = arr[ran];
            keywordsFlow.addKeyword(tmp);
        }
    }
}
