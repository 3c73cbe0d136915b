/*
 * Titles the page and adds MyActiviteFragment_New to the container, passing this activity and the
 * "list_type" extra, with 1 when the extra is missing.
 */
package com.privivia.channel.ui.me;

import android.os.Bundle;
import android.view.View;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.SwipeBackFragmentActivity;
import com.privivia.channel.fragment.MyActiviteFragment_New;

/**
 * 我的活动：hosts MyActiviteFragment_New with the "list_type" extra (MeFragment sends 1).
 */
public class MyActivitiesActivity extends SwipeBackFragmentActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_activities);
        setTitleText("我的活动");
        // Only on first creation; after a recreate the fragment manager restores the existing
        // fragment, and adding again would stack a second copy on top.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.my_activities_container, new MyActiviteFragment_New(this, getIntent().getIntExtra("list_type", 1)))
                    .commit();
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
