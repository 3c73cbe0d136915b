/*
 * Lets the user pick a sex, 1 or 2, marking the current one with a check icon and handing a
 * different choice to SexController. The starting value comes from the account held by
 * SApplication, or stays 0 when there is none, in which case neither row is marked. SexController
 * reports back through onResult: 1 shows the loading dialog, 2 hides it and closes the page when
 * its Boolean result is true, and 3 only hides it.
 */
package com.privivia.channel.ui.me;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.SexController;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.bean.AccountBean;

/**
 * 修改性别：1男，2女。修改成功后SexController发出ACTION_MODIFY_MYINFO(type 3)
 */
public class ChangeSexActivity extends SwipeBackActivity implements View.OnClickListener {
    private TextView manText;
    private TextView womanText;
    private SexController presenter;
    /**
     * Current sex: 1 or 2, or 0 when no account was available; changeSex compares the tapped row
     * against it.
     */
    private int sex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_sex);
        initTitleBar(R.string.title_change_sex, true);
        findViewById(R.id.app_title_left_tv).setOnClickListener(this);
        manText = (TextView) findViewById(R.id.tv_man);
        womanText = (TextView) findViewById(R.id.tv_woman);
        manText.setOnClickListener(this);
        womanText.setOnClickListener(this);
        AccountBean account = SApplication.getInstance().getAccount();
        if (account != null) {
            sex = account.getSex();
        }
        refreshSelection();
        // Created after the views are ready; getController returns it.
        presenter = new SexController(this);
    }

    private void refreshSelection() {
        // Only the row that matches sex gets the icon; resource 0 clears the drawable, so sex 0
        // leaves both rows blank.
        manText.setCompoundDrawablesWithIntrinsicBounds(0, 0, sex == 1 ? R.drawable.icon_selected : 0, 0);
        womanText.setCompoundDrawablesWithIntrinsicBounds(0, 0, sex == 2 ? R.drawable.icon_selected : 0, 0);
    }

    private void changeSex(int newSex) {
        // Picking the sex already set just closes the page.
        if (newSex == sex) {
            finish();
        } else {
            // The sex field is not changed here; on success the page closes through onResult code
            // 2.
            presenter.changeSex(newSex);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;
            case R.id.tv_man:
                changeSex(1);
                break;
            case R.id.tv_woman:
                changeSex(2);
                break;
        }
    }

    @Override
    public Object getParam(int code) {
        return null;
    }

    @Override
    public void onResult(Object result, int what) {
        switch (what) {
            case 1:
                showLoading();
                break;
            case 2:
                hideLoading();
                // When the result is false the page stays open with the old row still marked.
                if ((Boolean) result) {
                    finish();
                }
                break;
            case 3:
                hideLoading();
                break;
        }
    }

    @Override
    protected ChannelPresenter getController() {
        return presenter;
    }
}
