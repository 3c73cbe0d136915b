/*
 * Runs a two-step change of a channel's security phone number. In step one the user requests an
 * SMS code for the existing number held in the bean and submits it; the server returns a new token
 * and code, which are stored on the bean before the screen switches to step two. In step two the
 * user types a new number, requests a code for it and submits both, after which the wallet page
 * opens and this screen closes. Text watchers keep phoneValid and codeValid current, and
 * updateButtonStates turns them into button colors and enablement. Leaving during step two asks
 * for confirmation first.
 */
package com.privivia.channel.ui.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.bean.SetCashAccountBean;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.ToastUtils;
import com.privivia.channel.utils.dialog.TwoButtonDialog;
import com.privivia.channel.view.ClearEditText;
import com.privivia.channel.view.PressButton;
import com.privivia.channel.view.TimeButton;

/**
 * 密保手机号管理
 */
public class ModifySecurityMobileActivity extends SwipeBackActivity implements View.OnClickListener {
    /**
     * Step markers that are also passed to validateInputs, where only the value 2 adds the SMS
     * code checks.
     */
    private final int stepOne = 1;
    private final int stepTwo = 2;

    /**
     * channelId and role come from the intent and are forwarded unchanged to the wallet page.
     */
    private String channelId;
    private int role;

    /**
     * Holds the existing security number and the token and code pair sent with each rebind
     * request. The pair is replaced after step one succeeds.
     */
    private SetCashAccountBean accountBean;

    private TextView oldPhoneView;
    private ClearEditText phoneInput;
    private EditText codeInput;
    private TimeButton codeButton;
    private PressButton submitButton;

    private LinearLayout oldPhoneLayout;
    private LinearLayout newPhoneLayout;
    private TextView phoneTextView;
    private View separatorView;

    /**
     * Current step; it moves from stepOne to stepTwo only in the success callback of
     * verifyOldPhone.
     */
    private int step = stepOne;
    /**
     * Set true in step one when the bean already has a number, since that number is not typed.
     */
    private boolean phoneValid = false;
    private boolean codeValid = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.view_modify_security_mobile_activity);
        initViews();
        initState();
        bindListeners();
    }

    private void initViews() {
        setTitleText(getString(R.string.type_upate_encrypted_phone));

        channelId = getIntent().getStringExtra("channel_id");
        role = getIntent().getIntExtra("role",-1);
        accountBean = (SetCashAccountBean) getIntent().getSerializableExtra("extra_bean");

        phoneTextView = (TextView) findViewById(R.id.msm_encrypted_phone_text);
        phoneInput = (ClearEditText) findViewById(R.id.msm_encrypted_phone);
        codeInput = (EditText) findViewById(R.id.msm_hint_code_et);
        codeButton = (TimeButton) findViewById(R.id.msm_get_hint_code);
        submitButton = (PressButton) findViewById(R.id.msm_modification);

        separatorView = findViewById(R.id.sc_view1);
        oldPhoneLayout = (LinearLayout) findViewById(R.id.msm_old_encrypted_phone_ll);
        newPhoneLayout = (LinearLayout) findViewById(R.id.msm_new_encrypted_phone_ll);
        oldPhoneView = (TextView) findViewById(R.id.msm_old_encrypted_phone);
        // accountBean must come with the intent. A non-empty stored number is shown masked and
        // counts as a valid phone, so only the code is left to fill.
        if(!AppUtils.isEmptyString(accountBean.getSecurityMobile())){
            oldPhoneView.setText(AppUtils.maskPhoneNumber(accountBean.getSecurityMobile()));
            phoneValid =true;
            updateButtonStates();
        }
        IntentFilter filter_ = new IntentFilter("action_error_code_29995");
        // This registration is paired with the unregister call in onDestroy.
        registerReceiver(errorReceiver, filter_);
    }

    private void initState() {
    }

    private void bindListeners() {
        submitButton.setOnClickListener(this);
        codeButton.setOnClickListener(this);
        phoneInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the length is checked here: exactly 11 characters marks the phone valid, so
                // 10 or 12 characters disable submitting. The format is checked later in
                // validateInputs.
                if (s.toString().length() == 11) {
                    phoneValid = true;
                } else {
                    phoneValid = false;
                }

                updateButtonStates();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        codeInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The code counts as valid only at exactly 6 characters, the same length
                // validateInputs requires.
                if (s.toString().length() == 6) {
                    codeValid = true;
                } else {
                    codeValid = false;
                }

                updateButtonStates();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Acts only once step is stepTwo. It shows the new-number row, clears both inputs and both
     * flags, disables and greys both buttons, stops any running countdown and relabels the submit
     * button as save.
     */
    private void switchToNewPhoneStep() {
        if (step == stepTwo) { // 如果修改的是新手机验证码，则跳转到页面
            separatorView.setVisibility(View.VISIBLE);
            oldPhoneLayout.setVisibility(View.GONE);
            newPhoneLayout.setVisibility(View.VISIBLE);

            phoneInput.setText("");
            codeInput.setText("");

            phoneValid = false;
            codeValid = false;
            codeButton.setEnabled(false);
            submitButton.setEnabled(false);
            codeButton.stopCountdown();

            codeButton.setBackgroundResource(R.drawable.frame_rectangle_round_grey);
            submitButton.setBackgroundResource(R.drawable.frame_rectangle_round_grey);

            submitButton.setText(R.string.save);
        }
    }

    /**
     * The code button is recolored yellow or grey by phoneValid only while getButtonState returns
     * true. The submit button is yellow and enabled only when both phone and code are valid, and
     * grey and disabled otherwise.
     */
    private void updateButtonStates() {
        if (phoneValid && codeButton.getButtonState()) {
            codeButton.setBackgroundResource(R.drawable.frame_rectangle_round_yellow);
        }

        if (!phoneValid && codeButton.getButtonState()) {
            codeButton.setBackgroundResource(R.drawable.frame_rectangle_round_grey);
        }

        if (phoneValid && codeValid) {
            submitButton.setBackgroundResource(R.drawable.bg_recd_yellow_fill);
            submitButton.setEnabled(true);
        }

        if (!phoneValid || !codeValid) {
            submitButton.setBackgroundResource(R.drawable.bg_recd_gray_fill);
            submitButton.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        // In step two the left title button asks before leaving. In step one it broadcasts a token
        // update request and closes the screen.
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                if (step == stepTwo) {
                    showAbandonDialog();
                } else {
                    sendBroadcast(new Intent("action_update_token"));
                    finish();
                }
                break;
            case R.id.msm_get_hint_code:
                // Requesting a code validates only the phone, while submitting also validates the
                // code. In step one a submit verifies the old number; in step two it rebinds to
                // the new one.
                if (validateInputs(stepOne))    sendHintCode();
                break;
            case R.id.msm_modification:
                if(step == stepOne) {
                    if (validateInputs(stepTwo)) verifyOldPhone();
                }
                else{
                    if (validateInputs(stepTwo)) submitNewPhone();
                }
                break;
        }
    }

    /*************
     * 放弃修改提示
     **********/
    private void showAbandonDialog() {
        // Confirming only opens the wallet page, and cancelling keeps the user on step two.
        new TwoButtonDialog(this,
                "放弃修改密保手机号？").show(new TwoButtonDialog.Callback() {
            @Override
            public void onConfirm(Object object) {
                openWalletPage();
            }

            @Override
            public void onCancel(Object object) {

            }
        });

    }

    /**
     * Starts the wallet screen with the same channel id and role this screen received.
     */
    private void openWalletPage(){
        Intent intent = new Intent(this,EnterpriseWalletActivity.class);
        intent.putExtra("channel_id",channelId);
        intent.putExtra("role",role);
        startActivity(intent);
    }
    /*************
     * 验证旧手机号验证码
     **********/
    private void verifyOldPhone() {
        // Sends the current token and code with the typed SMS code. On success, the returned token
        // and code replace the bean's pair, which step two must send, and the screen moves to step
        // two. On failure it stays on step one.
        showLoading();
        PindaoApi.recheckRebindChannelSecurityMobile(channelId,accountBean.getToken(),accountBean.getCode(),codeInput.getText().toString().trim(),
                new HttpCallbacks.ResponseListener() {
                    @Override public void onSuccess(Object data) {
                        hideLoading();
                        SetCashAccountBean bean = (SetCashAccountBean) data;
                        accountBean.setToken(bean.getToken());
                        accountBean.setCode(bean.getCode());
                        step = stepTwo;
                        switchToNewPhoneStep();
                    }

                    @Override public void onFailure(Object data) {
                        hideLoading();
                    }
                });
    }

    /*************
     * 提交新手机号
     **********/
    private void submitNewPhone() {
        showLoading();
        // Sends the token and code obtained in step one together with the typed SMS code and the
        // new number.
        PindaoApi.rebindChannelSecurityMobile(channelId,accountBean.getToken(),accountBean.getCode(),codeInput.getText().toString().trim(),phoneInput.getText().toString().trim(),
                new HttpCallbacks.ResponseListener() {
                    @Override public void onSuccess(Object data) {
                        hideLoading();
                        ToastUtils.show("密保手机号已修改");
                        // After success, the wallet page is opened with the channel id and role.
                        // This screen then asks for a fresh token pair and is finished.
                        openWalletPage();
                        sendBroadcast(new Intent("action_update_token"));
                        finish();
                    }

                    @Override public void onFailure(Object data) {
                        hideLoading();
                    }
                });
    }

    /*************
     * 发送手机号验证码
     **********/
    private void sendHintCode() {
        // Picks the number by step: the stored old number in step one, the typed number in step
        // two. The code button stays disabled during the request; success starts its countdown,
        // and failure enables it again.
        showLoading();
        String phone = "";
        if (step == stepOne) {
            phone = accountBean.getSecurityMobile();
        } else {
            phone = phoneInput.getText().toString().trim();
        }

        codeButton.setEnabled(false);
        PindaoApi.sendSmsByCode(phone, "4", new HttpCallbacks.ResponseListener() {
            @Override public void onSuccess(Object data) {
                hideLoading();
                codeButton.startCountdown();
            }

            @Override public void onFailure(Object data) {
                hideLoading();
                codeButton.setEnabled(true);
            }
        });
    }

    /*************
     * 输入合法性验证
     * @param type type:1 验证手机号的输入合法性；type:2 验证短信的输入合法性
     **********/
    private boolean validateInputs(int type) {
        // The phone checked depends on step, not on type. A tap that AppUtils.isRapidRepeat(500)
        // flags returns false without a toast. An empty phone or an invalid format each show a
        // toast and return false. For type 2, the code must also be non-empty and exactly 6
        // characters long.
        boolean result = false;
        String phone = "";
        if(step == stepOne) {
            phone = accountBean.getSecurityMobile();
        }else{
            phone = phoneInput.getText().toString().trim();
        }
        String code = codeInput.getText().toString().trim();
        if (AppUtils.isRapidRepeat(500)) {

        } else if (AppUtils.isEmptyString(phone)) {
            SApplication.showToast(Integer.valueOf(R.string.toast_phone_empty));
        } else if (!AppUtils.isValidPhone(phone)) {
            SApplication.showToast(Integer.valueOf(R.string.type_input_phone_format));
        } else {
            if (type == 2) {
                if (AppUtils.isEmptyString(code)) {
                    SApplication.showToast(Integer.valueOf(R.string.type_sms_code_not_null));
                    return false;
                }else if (code.length() != 6) {
                    SApplication.showToast(Integer.valueOf(R.string.toast_sms_code));
                    return false;
                }
            }
            result = true;
        }
        return result;
    }


    /**
     * Back in step two shows the abandon dialog and consumes the event. Any other key, and back in
     * step one, broadcasts the token update request before the default handling runs.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        if (keyCode == KeyEvent.KEYCODE_BACK && step == stepTwo) {
            showAbandonDialog();
            result = true;
        } else {
            sendBroadcast(new Intent("action_update_token"));
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }





    @Override protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in initViews; this runs only after super.onDestroy.
        unregisterReceiver(errorReceiver);
    }

    BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action_error_code_29995")) {
            }
        }
    };

    @Override protected ChannelPresenter getController() {
        return null;
    }

    @Override public Object getParam(int position) {
        return null;
    }

    @Override public void onResult(Object object, int position) {

    }
}
