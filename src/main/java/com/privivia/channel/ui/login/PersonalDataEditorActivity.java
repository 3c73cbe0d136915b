/*
 * Asks for a nickname and saves it with PindaoApi.completeUserInfo for the user id in the intent.
 * It then logs in again through LoginUpdateHelper with the credentials it was started with. The
 * spinner is shown once before the save and stays up across both requests. Each failure hides it,
 * and only a successful login starts the main screen in a cleared task.
 */
package com.privivia.channel.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.LoginUpdateHelper;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.network.http.HttpCallbacks.ResponseListener;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.ui.channel.MainFragmentActivity;
import com.privivia.channel.utils.AppUtils;

/**
 * Opened when the server answers 10039 (personal data missing): the user id comes in "id", the
 * credentials in "extra_user_name" / "extra_pass_world". Once the nickname is saved, the login is
 * made again with those credentials and the main screen opens.
 */
public class PersonalDataEditorActivity extends SwipeBackActivity implements View.OnClickListener {
    private EditText nicknameEdit;
    private LoginUpdateHelper loginHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_data_editor);
        initTitleBar(R.string.title_personal_data, true);
        nicknameEdit = (EditText) findViewById(R.id.et_nickname);
        findViewById(R.id.app_title_left_tv).setOnClickListener(this);
        findViewById(R.id.btn_ok_txt).setOnClickListener(this);
        loginHelper = new LoginUpdateHelper(this);
    }

    @Override
    public void onClick(View v) {
        // Taps within 400 ms of the previous one are dropped, so one tap sends one save.
        if (AppUtils.isRapidRepeat(400L)) return;
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;
            case R.id.btn_ok_txt:
                saveNickname();
                break;
        }
    }

    private void saveNickname() {
        String nickname = nicknameEdit.getText().toString().trim();
        // Only an empty nickname after trimming is rejected; no length or character rule is
        // applied here.
        if (AppUtils.isEmptyString(nickname)) {
            SApplication.showToast(R.string.toast_nickname_empty);
            return;
        }
        showLoading();
        // The id extra is read when the request is made; if it is missing, null is sent.
        PindaoApi.completeUserInfo(getIntent().getStringExtra("id"), nickname, new ResponseListener() {
            @Override
            public void onSuccess(Object data) {
                // The spinner stays shown here; login() hides it whichever way the login ends.
                login();
            }

            @Override
            public void onFailure(Object data) {
                // The typed nickname stays in the field so the user can try again.
                hideLoading();
            }
        });
    }

    private void login() {
        // Both credentials come straight from the intent, so they are null if the opening screen
        // passed none.
        loginHelper.loginWithCredentials(getIntent().getStringExtra("extra_user_name"),
                getIntent().getStringExtra("extra_pass_world"), new ResponseListener() {
            @Override
            public void onSuccess(Object data) {
                hideLoading();
                Intent intent = new Intent(PersonalDataEditorActivity.this, MainFragmentActivity.class);
                // Clears the task for the same reason as after a normal login: back from the main
                // screen must not reach the login pages.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(Object data) {
                // The nickname is already saved at this point, so tapping OK again repeats the
                // save before the login.
                hideLoading();
            }
        });
    }

    @Override
    protected ChannelPresenter getController() {
        return loginHelper;
    }

    @Override
    public Object getParam(int code) {
        return null;
    }

    @Override
    public void onResult(Object result, int requestType) {
    }
}
