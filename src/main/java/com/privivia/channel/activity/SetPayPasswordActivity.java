/*
 * Sets the user's pay password in two stages. Half a second after creation, a dialog asks for the
 * login password, which the server checks through PindaoApi.checkPassword. A successful check sets
 * passwordVerified and closes the dialog. Cancelling the dialog closes the screen. Only then does
 * the confirm button act: it validates the six-character entry from the grid view and sends it
 * with PindaoApi.setPayPassword. On success it shows a toast, may open AddCardActivity depending
 * on the "is_set" extra, and finishes.
 */
package com.privivia.channel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.ToastUtils;
import com.privivia.channel.utils.dialog.PasswordDialog;
import com.privivia.channel.view.password_view.GridPasswordView;

/**
 * 设置支付密码
 */
public class SetPayPasswordActivity extends SwipeBackActivity implements View.OnClickListener {
    private GridPasswordView passwordView;
    /**
     * Filled by checkPassword and read by submitPayPassword, so each confirm must run the check
     * before the submit.
     */
    private String payPassword;
    private PasswordDialog passwordDialog;
    /**
     * Becomes true only in the server's success callback; until then taps on the confirm button
     * are ignored.
     */
    private boolean passwordVerified = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pay_password);
        initViews();
        // Posting a delayed message lets the layout and title bar appear before the dialog is
        // shown over them.
        startDelayedShow();
    }

    @Override
    public Object getParam(int requestCode) {
        return null;
    }

    @Override
    public void onResult(Object resultData, int requestCode) {

    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

    private void initViews() {
        setTitleBar(R.string.title_set_paypwd, true);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
        passwordView = (GridPasswordView) findViewById(R.id.verify_password);
    }

    /**
     * A Handler built without a Looper binds to the thread that constructs the activity, here the
     * main thread. Message 1 is the only one handled.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // 显示登录密码输入框
                    showPasswordDialog();
                    break;
            }
        }
    };

    private void startDelayedShow() {
        handler.sendEmptyMessageDelayed(1, 500);
    }


    @Override
    public void onClick(View v) {
        // A tap that comes within 400 ms of the previous one is dropped, so double taps cannot
        // submit twice.
        if (!AppUtils.isRapidRepeat(400L)) {
            switch (v.getId()) {
                case R.id.app_title_left_tv:
                    finish();
                    break;
                case R.id.btn_confirm:
                    if (passwordVerified) {
                        // 提交支付密码
                        if (checkPassword()) {
                            submitPayPassword();
                        }
                    }
                    break;
            }
        }
    }

    private void showPasswordDialog() {
        passwordDialog = new PasswordDialog(this);
        // Cancelling finishes the activity, so the screen cannot be used without a verified login
        // password.
        passwordDialog.show(new PasswordDialog.Callback() {
            @Override
            public void onConfirm(String passwordInput) {
                verifyPassword(passwordInput);
            }

            @Override
            public void onCancel(Object obj) {
                finish();
            }
        });
    }

    private void verifyPassword(String password) {
        PindaoApi.checkPassword(password, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object resultData) {
                // Clears any earlier error text. On failure the dialog stays open with a prompt,
                // so the user can retry.
                passwordDialog.setPrompt("");
                passwordVerified = true;
                passwordDialog.dismiss();
            }

            @Override
            public void onFailure(Object errorData) {
                passwordDialog.setPrompt("登录密码不正确");
            }
        });
    }

    private void submitPayPassword() {
        showLoading();
        PindaoApi.setPayPassword(payPassword, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object resultData) {
                hideLoading();
                // 设置成功
                ToastUtils.show(R.string.toast_setting_success);
                // launch never puts "is_set", so the default false applies: a screen opened
                // through launch goes on to AddCardActivity after success.
                boolean isSet = getIntent().getBooleanExtra("is_set", false);
                if (!isSet) {
                    AddCardActivity.start((Context) SetPayPasswordActivity.this);
                }
                finish();
            }

            @Override
            public void onFailure(Object errorData) {
                // Only the loading indicator is removed; the entered password stays so the user
                // can tap confirm again.
                hideLoading();
            }
        });
    }

    /**
     * Empty input or any length other than 6 shows a toast and returns false. For example, "12345"
     * has length 5 and gets the "不足6位" message. A rapid-repeat hit within 500 ms also returns
     * false, without a toast.
     */
    private boolean checkPassword() {
        if (AppUtils.isRapidRepeat(500)) {
            return false;
        }
        payPassword = passwordView.getPassWord();
        if (AppUtils.isEmptyString(payPassword)) {
            SApplication.showToast((Object) "支付密码不能为空");
            return false;
        } else if (payPassword.length() != 6) {
            SApplication.showToast((Object) "支付密码不足6位");
            return false;
        }
        return true;
    }

    public static void launch(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, SetPayPasswordActivity.class);
        context.startActivity(intent);
    }

}
