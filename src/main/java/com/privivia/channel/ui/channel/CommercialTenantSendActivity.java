/*
 * Lists the channels passed in the "extra_bean" extra. Tapping one opens the merchant web view on
 * a management page whose query carries the account access token, the channel id and the user id,
 * then closes this screen. The presenter hooks return null or do nothing.
 */
package com.privivia.channel.ui.channel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.privivia.channel.R;
import com.privivia.channel.adapter.ChannelGridAdapter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackFragmentActivity;
import com.privivia.channel.bean.ChannelBean;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.ui.webview.MerchantsWebViewActivity;

import java.util.ArrayList;

public class CommercialTenantSendActivity extends SwipeBackFragmentActivity implements View.OnClickListener{

    private RecyclerView recyclerView;
    private ChannelGridAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commercial_tenant_send);
        initRecyclerView();
        loadChannels();
        setupItemClick();
    }


    private void initRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.my_managing_channel_list);
        setTitleText("选择频道");
        adapter = new ChannelGridAdapter(this, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void loadChannels() {
        // The caller must put an ArrayList of ChannelBean in this extra; the cast is unchecked.
        ArrayList<ChannelBean> channels = (ArrayList<ChannelBean>) getIntent()
                .getSerializableExtra("extra_bean");
        adapter.setChannels(channels);
    }

    private void setupItemClick() {
        adapter.setItemListener(new ChannelGridAdapter.ItemClickCallback() {
            @Override
            public void onItemClick(Object data, int position) {
                ChannelBean bean = (ChannelBean) data;
                /**
                 * 进入我管理的频道
                 */
                String url = "https://app-api.example/pd/zhuawawa/html/manage.html?isPeizhi=true&fromApp=1&CHANNEL_TOKEN="
                        + SApplication.getInstance().getAccount().getAccessToken()
                        + "&channelId=" + bean.getChannelId()
                        + "&userId=" + SApplication.getInstance().getAccount().getId();
                openWebView(url);
                // Finishing right after the start means that going back from the web view skips
                // this list.
                finish();
            }
        });
    }

    /**
     * @param url
     * 打开web商户后台
     */
    private void openWebView(String url){
        Intent intent = new Intent(this, MerchantsWebViewActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Only the title back button is handled; any other id does nothing.
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;
        }
    }

    @Override
    public Object getParam(int dataType) {
        return null;
    }

    @Override
    public void onResult(Object result, int dataType) {

    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }
}
