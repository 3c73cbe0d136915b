/*
 * Verifies the user's phone before a pay password reset. It loads the user summary to show the
 * masked number, sends an SMS code to that account on request, and checks the code the user types.
 * userInfo, filled by loadUserInfo, is the shared state, and both sending and checking need its
 * account. A code the server accepts is passed on to ReSetPayPasswordActivity, and this screen
 * then closes.
 */
package com.privivia.channel.ui.channel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackFragmentActivity;
import com.privivia.channel.bean.UserSummaryInfoBean;
import com.privivia.channel.activity.ReSetPayPasswordActivity;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.ToastUtils;
import com.privivia.channel.view.PressButton;
import com.privivia.channel.view.TimeButton;

/**
 * 验证手机号
 */
public class PhoneNumberVerifyActivity extends SwipeBackFragmentActivity implements View.OnClickListener {
    //===============================================================================控件区
    private TextView phoneNumberText;
    private EditText codeInput;
    private TimeButton regetButton;
    private PressButton confirmButton;
    /**
     * Stays null until getUserSummary succeeds. A failed load leaves it null, which blocks both
     * sending and checking codes.
     */
    private UserSummaryInfoBean userInfo;
    //===============================================================================初始化区


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_number_nerification);
        initViews();
        initData();
        bindListeners();
    }

    private void initViews() {
        setTitleText("输入手机验证码");
        phoneNumberText = (TextView) findViewById(R.id.phone_number);
        codeInput = (EditText) findViewById(R.id.edt_code);
        regetButton = (TimeButton) findViewById(R.id.btn_reget);
        confirmButton = (PressButton) findViewById(R.id.btn_ok_txt);
    }

    private void initData() {
        // The summary request starts as soon as the screen opens; nothing else is loaded here.
        loadUserInfo();

    }

    private void bindListeners() {
        regetButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    //==============================================================================内部功能区

    /**
     * 获取用户信息
     */
    private void loadUserInfo() {
        PindaoApi.getUserSummary(new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object object) {
                // Only the masked number is shown on screen. The raw account stays in userInfo for
                // the SMS and check requests.
                userInfo = (UserSummaryInfoBean) object;
                String phoneNumber = AppUtils.maskPhoneNumber(userInfo.getUserAccount());
                PhoneNumberVerifyActivity.this.phoneNumberText.setText(getString(R.string.binding_phone_number, phoneNumber));
            }

            @Override
            public void onFailure(Object object) {

            }
        });
    }

    /**
     * 验证手机号，验证码
     */
    private boolean validateInput(int type) {
        // Type 1 runs before a code is sent and needs the account. Any other type runs before a
        // code is checked and needs a non-empty trimmed code.
        String code = codeInput.getText().toString().trim();

        // Before any field check, rejects a tap that AppUtils.isRapidRepeat reports as a repeat
        // within 400L.
        if (AppUtils.isRapidRepeat(400L)) return false;
        if (type == 1) {
            if (userInfo == null || AppUtils.isEmptyString(userInfo.getUserAccount())) {
                SApplication.showToast("手机号获取失败，请返回重试");
                return false;
            }
        } else {
            if (AppUtils.isEmptyString(code)) {
                SApplication.showToast(R.string.toast_code_empty);
                return false;
            }
        }
        return true;
    }

    //=============================================================================网络访问区

    /**
     * 发送验证码
     */
    private void sendCode() {

        showLoading();
        // The button is disabled before the request so repeated taps cannot send twice. A failure
        // re-enables it, and a success hands it to the countdown.
        regetButton.setEnabled(false);
        PindaoApi.sendSmsByCode(userInfo.getUserAccount(), "0", new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object object) {
                hideLoading();
                regetButton.startCountdown();
                ToastUtils.show("发送成功");
            }

            @Override
            public void onFailure(Object object) {
                hideLoading();
                regetButton.setEnabled(true);
            }
        });
    }

    /**
     * 校验验证码
     */
    private void submitVerifyCode() {
        // userInfo is checked here because validateInput(2) only checks the code, and confirm
        // can be tapped before the user info loads.
        if (userInfo == null || AppUtils.isEmptyString(userInfo.getUserAccount())) {
            SApplication.showToast("手机号获取失败，请返回重试");
            return;
        }
        PindaoApi.checkVerifyCode(userInfo.getUserAccount(), codeInput.getText().toString().trim(), new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object object) {
                // The code is read from the input again when the check succeeds and travels to the
                // reset screen in the code extra.
                Intent intent = new Intent(PhoneNumberVerifyActivity.this, ReSetPayPasswordActivity.class);
                intent.putExtra("code", codeInput.getText().toString().trim());
                startActivity(intent);
                // This screen finishes right after the reset screen is started.
                PhoneNumberVerifyActivity.this.finish();
            }

            // A rejected code leaves the screen as it is.
            @Override
            public void onFailure(Object object) {

            }
        });
    }



    //=============================================================================事件监听区

    @Override
    public void onClick(View v) {
        // The resend button validates with type 1, and the confirm button with type 2.
        switch (v.getId()) {
            case R.id.btn_reget:
                if (validateInput(1)) {
                    sendCode();
                }
                break;
            case R.id.btn_ok_txt:
                if (validateInput(2)) {
                    submitVerifyCode();
                }
                break;
            case R.id.app_title_left_tv:
                finish();
                break;
        }
    }


    //==========================================================================生命周期管理

    /**
     * 提供给基类，创建presenter。
     */
    @Override
    protected ChannelPresenter getController() {
        // No presenter is given to the base class.
        return null;
    }

    @Override
    public Object getParam(int nums) {
        return null;
    }

    @Override
    public void onResult(Object var, int pos) {

    }
}
