/*
 * Lists the life-circle notices passed in the "tipList" extra. When a row is tapped, the notice's
 * extension JSON is read for a dynamicId. That post is fetched with the notice's channel id, and
 * the detail screen opens with the result. Any result or param callbacks from the base class are
 * ignored.
 */
package com.privivia.channel.ui.channel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.adapter.MyMessageNotifyAdapter;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.bean.DynamicCircleBean;
import com.privivia.channel.bean.MyMessageNotifyBean;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The new comment and praise notices of the life circle (extra "tipList"); a tap loads that post
 * and opens its detail.
 */
public class NotifityMessageTipActivity extends SwipeBackActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private MyMessageNotifyAdapter adapter;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_message_tip);
        initTitle(R.string.title_message_tip, true);
        findViewById(R.id.app_title_left_tv).setOnClickListener(this);
        // An absent extra becomes an empty list, so the adapter never receives null.
        List<MyMessageNotifyBean> tips = (List<MyMessageNotifyBean>) getIntent().getSerializableExtra("tipList");
        ListView listView = (ListView) findViewById(R.id.lv_message_tip);
        adapter = new MyMessageNotifyAdapter(this, tips == null ? new ArrayList<MyMessageNotifyBean>() : tips);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MyMessageNotifyBean tip = adapter.getNotification(position);
        // The notice names its post in its extension, as the list rows read it.
        JsonObject extension = new Gson().fromJson(tip.getNotifyExtension(), JsonObject.class);
        // A null extension or one without "dynamicId" yields an empty id, which the next check
        // turns away before any request.
        String dynamicId = extension == null || !extension.has("dynamicId") ? "" : extension.get("dynamicId").getAsString();
        // A tap within 400 ms of the previous one is dropped, so a quick double tap does not send
        // two requests.
        if (AppUtils.isRapidRepeat(400) || AppUtils.isEmptyString(dynamicId)) {
            return;
        }
        // The loading view stays up until one of the two callbacks hides it.
        showLoading();
        PindaoApi.getDynamicDetail(dynamicId, tip.getChannelId(), new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object response) {
                hideLoading();
                Intent intent = new Intent(NotifityMessageTipActivity.this, DynamicDetailInfoActivity_new.class);
                // The response is cast to DynamicCircleBean and handed over as "dynamicBean".
                intent.putExtra("dynamicBean", (DynamicCircleBean) response);
                startActivity(intent);
            }

            @Override
            public void onFailure(Object response) {
                // A failed load only hides the loading view; the list stays as it was and the tap
                // can be repeated.
                hideLoading();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.app_title_left_tv) {
            finish();
        }
    }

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
