/*
 * Resets a forgotten password in two steps: the code button validates the phone and asks the
 * server for an SMS code, and the confirm button validates phone, code and new password and sends
 * all three to the server. Both steps read the text fields at click time, so whatever is in them
 * when confirm is tapped is what gets sent, even if the phone changed after the code was
 * requested. There is no presenter; server replies arrive only through the two anonymous
 * ResponseListener objects, each of which always hides the loading dialog it opened.
 */
package com.privivia.channel.ui.login;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.network.http.HttpCallbacks.ResponseListener;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.view.TimeButton;

/**
 * Forgotten password: an SMS code is sent to the phone, then the code and a new password reset it.
 */
public class RetrievePasswordActivity extends SwipeBackActivity implements View.OnClickListener {
    private EditText phoneEdit;
    private EditText codeEdit;
    private EditText passwordEdit;
    private TimeButton codeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retrieve_password);
        initTitleBar(R.string.title_retrieve_pwd, true);
        phoneEdit = (EditText) findViewById(R.id.et_phone);
        codeEdit = (EditText) findViewById(R.id.et_sms_code);
        passwordEdit = (EditText) findViewById(R.id.et_new_password);
        codeButton = (TimeButton) findViewById(R.id.btn_reget);
        findViewById(R.id.app_title_left_tv).setOnClickListener(this);
        codeButton.setOnClickListener(this);
        findViewById(R.id.btn_ok_txt).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // When isRapidRepeat(400L) reports a repeat, the click is ignored for every button, the
        // back button included.
        if (AppUtils.isRapidRepeat(400L)) return;
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;
            case R.id.btn_reget:
                // Type 1 checks only the phone, so a code can be requested before the code and
                // password fields are filled.
                if (validateInputs(1)) {
                    sendCode();
                }
                break;
            case R.id.btn_ok_txt:
                if (validateInputs(2)) {
                    resetPassword();
                }
                break;
        }
    }

    /**
     * type 1 checks the phone; type 2 also the code and the new password.
     */
    private boolean validateInputs(int type) {
        String phone = phoneEdit.getText().toString().trim();
        // The code is read for every type but checked only when type is 2.
        String code = codeEdit.getText().toString().trim();
        // Checks run in order and only the first failing one shows a toast; e.g. type 2 with a
        // valid phone and a five-digit code stops at the length check and never looks at the
        // password.
        if (AppUtils.isEmptyString(phone)) {
            SApplication.showToast(R.string.toast_phone_empty);
        } else if (!AppUtils.isValidPhone(phone)) {
            SApplication.showToast(R.string.type_input_phone_format);
        } else if (type == 2 && AppUtils.isEmptyString(code)) {
            SApplication.showToast(R.string.type_sms_code_not_null);
        } else if (type == 2 && code.length() != 6) {
            SApplication.showToast(R.string.toast_sms_code);
        } else if (type == 2 && AppUtils.isEmptyString(passwordEdit.getText().toString())) {
            SApplication.showToast(R.string.toast_pwd_empty);
        } else {
            return true;
        }
        return false;
    }

    private void sendCode() {
        showLoading();
        // Disabled before the request so a second code cannot be asked for while one is pending;
        // failure enables it again, success hands it to the countdown.
        codeButton.setEnabled(false);
        PindaoApi.sendSmsByCode(phoneEdit.getText().toString().trim(), "0", new ResponseListener() {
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

    private void resetPassword() {
        showLoading();
        // Phone and code are trimmed the same way as in validateInputs, so the values sent are the
        // ones that were checked.
        PindaoApi.resetPassword(phoneEdit.getText().toString().trim(), codeEdit.getText().toString().trim(),
                passwordEdit.getText().toString(), new ResponseListener() {
            @Override
            public void onSuccess(Object data) {
                hideLoading();
                SApplication.showToast(R.string.toast_modify_success);
                // On success the page closes; on failure it stays open with its fields intact so
                // the user can try again.
                finish();
            }

            @Override
            public void onFailure(Object data) {
                hideLoading();
            }
        });
    }

    /**
     * No presenter, so getParam and onResult have nothing to serve; requests go through PindaoApi
     * callbacks instead.
     */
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
