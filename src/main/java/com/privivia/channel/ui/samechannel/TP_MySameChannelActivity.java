/*
 * Shows the user's current same-topic channel above two pages in a ViewPager:
 * TP_MyFootprintFragment and TP_MyCollectFragment, with the tvJQ and tvMyChannel text views as
 * tabs. The channel is fetched at creation and again whenever the "tp_refresh_my_same_channel"
 * broadcast arrives; each fetch fills channelBean and the header. Tapping the header joins that
 * channel on the server and opens TP_ChannelDetailActivity. TP_ViewpagerTopbarSetting links the
 * tabs to the pager and reports selections back through onTabSelected.
 */
package com.privivia.channel.ui.samechannel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.adapter.SPagerAdapter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackFragmentActivity;
import com.privivia.channel.bean.TP_ChannelBean;
import com.privivia.channel.bean.TP_SameChannelBean;
import com.privivia.channel.bean.TP_SameRequest;
import com.privivia.channel.fragment.TP_MyCollectFragment;
import com.privivia.channel.fragment.TP_MyFootprintFragment;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.ImageUtils;
import com.privivia.channel.utils.samechannel.SameChannelJoiner;
import com.privivia.channel.utils.samechannel.TP_ViewpagerTopbarSetting;

import java.util.ArrayList;
import java.util.List;

public class TP_MySameChannelActivity extends SwipeBackFragmentActivity implements View.OnClickListener, TP_ViewpagerTopbarSetting.TabSelectListener
{

    private LinearLayout     contentLayout;

    private ViewPager        viewPager;
    private FragmentManager  fragmentManager;
    private SPagerAdapter    pagerAdapter;
    private List<Fragment>   fragments;
    private TP_MyCollectFragment myChannelFragment;
    private TP_MyFootprintFragment jQInfoFragment;

    /**
     * Tag strings that setupViewPager hands to SPagerAdapter, with myChannelFragmentTag first.
     */
    private String           jQInfoFragmentTag          = "frag_collect";
    private String           myChannelFragmentTag       = "frag_footprint";

    private ImageView        ivIcon;
    private TextView         nameTxt;
    private TextView         personNumText;

    private TextView         tvJQ;
    private TextView         tvMyChannel;

    private View             myChannelLayout;

    /**
     * Set only by a successful loadMySameChannel. onClick and the withdraw branch read its channel
     * id.
     */
    private TP_SameChannelBean       channelBean;

    BroadcastReceiver        receiver                   = new BroadcastReceiver()
                                                                {
                                                                    @Override
                                                                    public void onReceive(Context mContext, Intent intent)
                                                                    {
                                                                        String action = intent.getAction();
                                                                        if (action.equals("tp_update_my_same_channel_tab"))
                                                                        {// 更新收藏标签
                                                                            // The broadcast's "num" extra is formatted into the
                                                                            // collect tab's label.
                                                                            tvMyChannel.setText(getString(R.string.tp_my_favorite_tab, intent
                                                                                    .getStringExtra("num")));
                                                                        } else if (action.equals("tp_with_draw_my_same_channel"))
                                                                        {// 撤回我的同频判断是否是同频频道
                                                                            int typefor = SApplication.prefs.getInt("tp_same_channel", 0);
                                                                            // Acts only when enterChannel was the last to write
                                                                            // the preference; joins and creates in
                                                                            // TP_ChannelTogetherActivity write other values.
                                                                            if (typefor == TP_SameRequest.mySameChannel)
                                                                            {
                                                                                new SameChannelJoiner(mContext, channelBean.getChannelId(), 2, intent);
                                                                            }
                                                                        } else if (action.equals("tp_refresh_my_same_channel"))
                                                                        {//我的同频广播
                                                                            // TP_ChannelTogetherActivity sends this after a join
                                                                            // or create, so the header follows the user's
                                                                            // current channel.
                                                                            loadMySameChannel();
                                                                        }
                                                                    }

                                                                };

    @Override
    public Object getParam(int flag)
    {
        return null;
    }

    @Override
    protected ChannelPresenter getController()
    {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tp_my_same_channel);
        initViews();
        setupViewPager();
        bindClickListener();
    }


    private void initViews()
    {
        contentLayout = (LinearLayout) findViewById(R.id.tp_my_same_channel_ll);
        viewPager = (ViewPager) findViewById(R.id.tp_my_channel_vPager);
        ivIcon = (ImageView) findViewById(R.id.tp_my_same_channel_icon);
        nameTxt = (TextView) findViewById(R.id.tp_my_same_channel_name);
        personNumText = (TextView) findViewById(R.id.tp_my_same_channel_personnum);
        tvJQ = (TextView) findViewById(R.id.tp_my_channel_pug);
        tvMyChannel = (TextView) findViewById(R.id.tp_my_channel_collect);
        myChannelLayout = findViewById(R.id.tp_my_channel);
    }

    private void setupViewPager()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("baiduMap_get_address");
        intentFilter.addAction("tp_update_my_same_channel_tab");
        intentFilter.addAction("tp_refresh_my_same_channel");
        intentFilter.addAction("action_error_code_10806");
        // Registered here and unregistered in onDestroy.
        registerReceiver(receiver, intentFilter);

        setTitleText("我的同频");
        fragments = new ArrayList<Fragment>();
        fragmentManager = getSupportFragmentManager();
        setDialogCancelable(false);

        jQInfoFragment = TP_MyFootprintFragment.newInstance(this);
        myChannelFragment = TP_MyCollectFragment.newInstance(this);
        // Page 0 holds the footprint fragment and page 1 the collect fragment; the "showTab" extra
        // chooses between them.
        fragments.add(jQInfoFragment);
        fragments.add(myChannelFragment);

        String[] tags = new String[] { myChannelFragmentTag, jQInfoFragmentTag };
        pagerAdapter = new SPagerAdapter(fragmentManager, tags, fragments);

        // Set up before the adapter is attached, with this activity as the tab listener.
        new TP_ViewpagerTopbarSetting().setup(this, this, viewPager, tvJQ, tvMyChannel);

        viewPager.setAdapter(pagerAdapter);
        // The "showTab" extra picks the opening page, default 0.
        viewPager.setCurrentItem(getIntent().getIntExtra("showTab", 0));

        loadMySameChannel();
    }

    private void loadMySameChannel()
    {
        // Called before the request, and dismissDialog closes it on both outcomes.
        setContentBackground();
        PindaoApi.getCurrentSameTopic(new HttpCallbacks.ResponseListener()
        {

            @Override
            public void onSuccess(Object obj)
            {
                dismissDialog();
                // Any exception while casting or filling in the header, e.g. a ClassCastException
                // when the response is not a TP_SameChannelBean, hides the whole header instead.
                try
                {
                    channelBean = (TP_SameChannelBean) obj;

                    contentLayout.setVisibility(View.VISIBLE);

                    // The icon is picked by the 12-hour hour of the channel's creation time.
                    ivIcon.setImageResource(ImageUtils.getClockDrawable(AppUtils.getHour12(channelBean.getCreateDateTime())));
                    nameTxt.setText(channelBean.getChannelName());
                    personNumText.setText(channelBean.getPersonNum());
                } catch (Exception e)
                {
                    contentLayout.setVisibility(View.GONE);
                }

            }

            @Override
            public void onFailure(Object obj)
            {
                dismissDialog();
            }

        });
    }

    private void bindClickListener()
    {
        myChannelLayout.setOnClickListener(this);
    }

    /** 我的同频任意跳转到同频频道 */
    private void enterChannel(final String channelId)
    {

        setContentBackground();
        // Recorded so the withdraw broadcast can tell that this screen made the join.
        SApplication.putInt("tp_same_channel", TP_SameRequest.mySameChannel);
        PindaoApi.joinSameTopic(0, channelId, new HttpCallbacks.ResponseListener()
        {
            @Override
            public void onSuccess(Object obj)
            {

                dismissDialog();
                TP_ChannelBean targetChannel = (TP_ChannelBean) obj;
                // Unlike the joins in TP_ChannelTogetherActivity, this one sends no refresh
                // broadcast before opening the channel.
                openChannelDetail(targetChannel);
            }

            @Override
            public void onFailure(Object obj)
            {
                dismissDialog();
            }
        });
    }

    /**
     * 打开频道详情界面
     *
     * @param channelBean
     *            频道实体
     */
    private void openChannelDetail(TP_ChannelBean channelBean)
    {
        Intent intent = new Intent(TP_MySameChannelActivity.this,
                TP_ChannelDetailActivity.class);
        intent.putExtra("id", channelBean.getChannelId());
        intent.putExtra("name", channelBean.getChannelName());
        intent.putExtra("num", channelBean.getPersonNum());
        intent.putExtra("chattype", 2);
        intent.putExtra("channel_id", channelBean.getChannelId());

        boolean is_top = false;
        if (channelBean.getTopFlag() == 2)
        {
            // 已置顶
            is_top = true;
        }

        intent.putExtra("is_top", is_top);
        intent.putExtra("tp_same_channel", channelBean);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.scale_center_out_400);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
        case R.id.tp_my_channel:
            // 我的同频
            enterChannel(channelBean.getChannelId());
            break;
        case R.id.app_title_left_tv:
            finish();
            break;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registerReceiver call in setupViewPager.
        unregisterReceiver(receiver);
    }

    @Override
    public void onResult(Object results, int flag)
    {
    }

    @Override
    public void onTabSelected(int position, boolean isClick)
    {
        setTabSelected(position, isClick);

    }

    private void setTabSelected(int position, boolean isClick)
    {
        // Every position takes the default branch. The pager moves only for a tab click, and a
        // selection reported with isClick false leaves it untouched.
        switch (position)
        {
        default:
            if (isClick)
            {
                viewPager.setCurrentItem(position);
            }
            break;
        }
    }

}
