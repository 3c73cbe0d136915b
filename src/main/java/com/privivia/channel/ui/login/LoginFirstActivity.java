/*
 * A start page with a single login button that opens LoginActivity on top of it; it has no
 * presenter, parameters or results.
 */
package com.privivia.channel.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.BaseActivity;

/**
 * Entry page of a logged-out start (LoginUpdateHelper.openLoginPage opens it as a new task): leads
 * to the account login.
 */
public class LoginFirstActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_first);
        findViewById(R.id.btn_login).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                // This page is not finished, so backing out of the login returns here. A
                // successful login clears the task anyway.
                startActivity(new Intent(this, LoginActivity.class));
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
