/*
 * Logs in either with the typed account and password or with the code from a WeChat sign-in. Both
 * go through LoginUpdateHelper and share loginListener. A receiver registered in onCreate and
 * removed in onDestroy listens for two broadcasts. The "action_error_code_10038" broadcast opens
 * PersonalDataEditorActivity with the user id from the server's data and the typed credentials.
 * The WeChat action starts the code login. On success the main screen starts in a cleared task and
 * this screen finishes.
 */
package com.privivia.channel.ui.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.LoginUpdateHelper;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.bean.AccountBean;
import com.privivia.channel.network.http.HttpCallbacks.ResponseListener;
import com.privivia.channel.ui.channel.MainFragmentActivity;
import com.privivia.channel.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account and password login. On success the account and chat server are saved, the chat
 * connection opened, and the main screen replaces the login pages. Server errors are toasted by
 * ErrorCodeHandler; 10039 (personal data missing) opens PersonalDataEditorActivity. WeChat's sign-in
 * answer (ACTION_WEIXIN_LOGIN with its code) logs in the same way through loginByPhone.
 */
public class LoginActivity extends SwipeBackActivity implements View.OnClickListener {
    private EditText accountEdit;
    private EditText passwordEdit;
    private LoginUpdateHelper loginHelper;

    /**
     * Both registered actions arrive here. The error action is checked first; any other intent
     * goes on only if it carries a "code" extra.
     */
    BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_error_code_10038".equals(intent.getAction())) {
                try {
                    // url_success_data must hold a JSON object. Bad JSON is logged and nothing
                    // opens; optString gives an empty string when userId is absent.
                    JSONObject jsonObject = new JSONObject(intent.getStringExtra("url_success_data"));
                    Intent editorIntent = new Intent(LoginActivity.this, PersonalDataEditorActivity.class);
                    editorIntent.putExtra("id", jsonObject.optString("userId"));
                    // The typed credentials travel along so the editor can log in again after
                    // saving. The password is not trimmed here, matching login().
                    editorIntent.putExtra("extra_user_name", accountEdit.getText().toString().trim());
                    editorIntent.putExtra("extra_pass_world", passwordEdit.getText().toString());
                    editorIntent.putExtra("type", 1);
                    startActivity(editorIntent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (intent.hasExtra("code")) {
                // WeChat's sign-in answer (wxapi.WXEntryActivity); a cancel or denial has no code.
                showLoading();
                loginHelper.loginByPhone(intent.getStringExtra("code"), loginListener);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initTitleBar(R.string.title_login, true);
        accountEdit = (EditText) findViewById(R.id.et_account);
        passwordEdit = (EditText) findViewById(R.id.et_password);
        // A logged-out account keeps its name, so it is offered again.
        AccountBean account = SApplication.getInstance().getAccount();
        // On a first start there is no stored account and the field stays empty.
        if (account != null) {
            accountEdit.setText(account.getAccount());
        }
        findViewById(R.id.app_title_left_tv).setOnClickListener(this);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.tv_forget_password).setOnClickListener(this);
        loginHelper = new LoginUpdateHelper(this);
        // The filter covers both actions handled by errorReceiver.
        IntentFilter errorFilter = new IntentFilter("action_error_code_10038");
        errorFilter.addAction("com.privivia.channel.constant.ACTION_WEIXIN_LOGIN");
        // Android 13 added the exported flag for runtime receivers; RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(errorReceiver, errorFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(errorReceiver, errorFilter);
        }
    }

    @Override
    public void onClick(View v) {
        // A tap within 400 ms of the previous one is dropped, so a double tap sends only one
        // login.
        if (AppUtils.isRapidRepeat(400L)) return;
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;
            case R.id.btn_login:
                login();
                break;
            case R.id.tv_forget_password:
                Intent intent = new Intent(this, RetrievePasswordActivity.class);
                intent.putExtra("Flag", "forget");
                startActivity(intent);
                break;
        }
    }

    private void login() {
        String account = accountEdit.getText().toString().trim();
        // The password is not trimmed, so spaces count as part of it.
        String password = passwordEdit.getText().toString();
        if (AppUtils.isEmptyString(account)) {
            SApplication.showToast(R.string.toast_account_empty);
            return;
        }
        if (AppUtils.isEmptyString(password)) {
            SApplication.showToast(R.string.toast_pwd_empty);
            return;
        }
        showLoading();
        loginHelper.loginWithCredentials(account, password, loginListener);
    }

    private final ResponseListener loginListener = new ResponseListener() {
        @Override
        public void onSuccess(Object data) {
            hideLoading();
            Intent intent = new Intent(LoginActivity.this, MainFragmentActivity.class);
            // NEW_TASK with CLEAR_TASK removes every login page from the back stack, so back from
            // the main screen does not return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }

        @Override
        public void onFailure(Object data) {
            hideLoading();
            // A server answer was already toasted by ErrorCodeHandler; this is a network failure.
            if (data instanceof Exception) {
                SApplication.showToast(R.string.toast_login_failure);
            }
        }
    };

    @Override
    protected ChannelPresenter getController() {
        // Hands out the same helper that both login paths use.
        return loginHelper;
    }

    @Override
    public Object getParam(int code) {
        return null;
    }

    @Override
    public void onResult(Object result, int requestType) {
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered before super, so no broadcast reaches a destroyed activity.
        unregisterReceiver(errorReceiver);
        super.onDestroy();
    }
}
