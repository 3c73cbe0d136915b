/*
 * Binds the Alipay account that receives a channel's cash. The bean passed in as "extra_bean"
 * supplies the security phone, which is shown masked, along with the token and code sent on
 * submit. An SMS code goes to that phone. Submitting sends the channel id, the bean's token and
 * code, and the typed SMS code and account, then broadcasts "bindChannelAlipayNo" and closes.
 * Editing the phone opens ModifySecurityMobileActivity, and its "action_update_token" broadcast
 * makes this screen fetch a fresh bean.
 */
package com.privivia.channel.ui.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.bean.SetCashAccountBean;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.view.TimeButton;

/**
 * 设置收款支付宝账户
 */
public class SetCashAccountActivity extends SwipeBackActivity implements View.OnClickListener {

    private String channelId;
    private int role;
    /**
     * Replaced as a whole by reloadAccount, so the phone, token and code shown or sent always come
     * from the same bean.
     */
    private SetCashAccountBean accountBean;
    private EditText alipayInput;
    private TextView phoneText;
    private EditText codeInput;
    private TimeButton codeButton;
    private Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_set_cash_account_activity);
        initViews();
        registerTokenReceiver();
        bindClickListeners();
    }

    private void initViews() {
        setTitleText("收款支付宝账户");
        channelId = getIntent().getStringExtra("channel_id");
        // The role is not used here beyond being passed on to ModifySecurityMobileActivity; -1
        // when the extra is missing.
        role = getIntent().getIntExtra("role", -1);
        // The bean is required: showSecurityMobile reads it right away, and every action reads it
        // later.
        accountBean = (SetCashAccountBean) getIntent().getSerializableExtra("extra_bean");
        alipayInput = (EditText) findViewById(R.id.sca_alipay_account);
        phoneText = (TextView) findViewById(R.id.sca_security_phone);
        codeInput = (EditText) findViewById(R.id.sca_hint_code_et);
        codeButton = (TimeButton) findViewById(R.id.sca_get_hint_code);
        submitButton = (Button) findViewById(R.id.sca_submit);
        showSecurityMobile();
    }

    private void showSecurityMobile() {
        // With an empty security phone the field keeps its layout text, and the code button
        // refuses to send.
        if (!AppUtils.isEmptyString(accountBean.getSecurityMobile())) {
            phoneText.setText(AppUtils.maskPhoneNumber(accountBean.getSecurityMobile()));
        }
    }

    /**
     * ModifySecurityMobileActivity uses up the token and code; when it closes it asks for a fresh
     * pair, which is fetched here again.
     */
    BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_update_token".equals(intent.getAction())) {
                reloadAccount();
            }
        }
    };

    private void registerTokenReceiver() {
        // Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
        // screen.
        registerReceiver(tokenReceiver, new IntentFilter("action_update_token"));
    }

    private void bindClickListeners() {
        findViewById(R.id.app_title_left_tv).setOnClickListener(this);
        findViewById(R.id.sca_security_phone_ll).setOnClickListener(this);
        codeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    private void reloadAccount() {
        PindaoApi.goBindChannelAlipayNo(channelId, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object obj) {
                // After a failure the old bean stays in use.
                accountBean = (SetCashAccountBean) obj;
                showSecurityMobile();
            }

            @Override
            public void onFailure(Object obj) {
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Taps within 500 ms of the previous tap are dropped, the back button included.
        if (AppUtils.isRapidRepeat(500L)) {
            return;
        }
        switch (view.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;
            case R.id.sca_security_phone_ll:
                openModifySecurityMobile();
                break;
            case R.id.sca_get_hint_code:
                // A code can only be sent once a security phone is set.
                if (AppUtils.isEmptyString(accountBean.getSecurityMobile())) {
                    SApplication.showToast("请先设置密保手机号");
                } else {
                    sendHintCode();
                }
                break;
            case R.id.sca_submit:
                if (validateInputs()) {
                    bindAlipayAccount();
                }
                break;
        }
    }

    private boolean validateInputs() {
        // The input is trimmed, so text that is only spaces counts as empty.
        if (AppUtils.isEmptyString(alipayInput.getText().toString().trim())) {
            SApplication.showToast("请输入支付宝账户");
            return false;
        }
        if (AppUtils.isEmptyString(codeInput.getText().toString().trim())) {
            SApplication.showToast(Integer.valueOf(R.string.type_sms_code_not_null));
            return false;
        }
        return true;
    }

    private void openModifySecurityMobile() {
        Intent intent = new Intent(this, ModifySecurityMobileActivity.class);
        // The current bean, channel id and role are passed on for the phone change screen.
        intent.putExtra("extra_bean", accountBean);
        intent.putExtra("channel_id", channelId);
        intent.putExtra("role", role);
        startActivity(intent);
    }

    private void sendHintCode() {
        showLoading();
        // The button stays disabled during the request. On success the countdown takes over; on
        // failure the button is enabled again at once.
        codeButton.setEnabled(false);
        PindaoApi.sendSmsByCode(accountBean.getSecurityMobile(), "4", new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object data) {
                hideLoading();
                codeButton.startCountdown();
            }

            @Override
            public void onFailure(Object data) {
                hideLoading();
                codeButton.setEnabled(true);
            }
        });
    }

    /**
     * On success EnterpriseWalletActivity hears "bindChannelAlipayNo" and shows the new account.
     */
    private void bindAlipayAccount() {
        showLoading();
        // The token and code come from the current bean, and both typed values are trimmed exactly
        // as validateInputs checked them.
        PindaoApi.bindChannelAlipayNo(channelId, accountBean.getToken(), accountBean.getCode(),
                codeInput.getText().toString().trim(), alipayInput.getText().toString().trim(),
                new HttpCallbacks.ResponseListener() {
                    @Override
                    public void onSuccess(Object data) {
                        hideLoading();
                        SApplication.showToast("支付宝账户已设置");
                        // The broadcast goes out before finish, so listeners hear of the new
                        // account while this screen closes.
                        sendBroadcast(new Intent("bindChannelAlipayNo"));
                        finish();
                    }

                    @Override
                    public void onFailure(Object data) {
                        // On failure the screen stays open with the input kept, so the user can
                        // try again.
                        hideLoading();
                    }
                });
    }

    @Override
    public Object getParam(int code) {
        return null;
    }

    @Override
    public void onResult(Object obj, int code) {
    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered after super.onDestroy, matching the registration in onCreate.
        unregisterReceiver(tokenReceiver);
    }
}
