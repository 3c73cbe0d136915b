/*
 * Lets the user set a new password, optionally entering the old one. The caller decides through
 * the boolean extra hasOldPassword: when it is false the old-password row and its divider are
 * hidden and the old value is not required. onCreate finds the views and attaches the visibility
 * toggles. A tap on the title bar's right view validates the fields and starts PasswordModifyTask.
 * That task posts the trimmed old and new values and, on a success reply, broadcasts the logout
 * action and closes the screen.
 */
package com.privivia.channel.ui.me;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.network.http.FileLogger;
import com.privivia.channel.network.http.JsonHttpClient;
import com.privivia.channel.ui.login.RetrievePasswordActivity;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.ToastUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class ResetPasswordActivity extends SwipeBackActivity implements View.OnClickListener {
    /**
     * Row and divider for the old-password field; both are set to GONE in initViews when the
     * hasOldPassword extra is false or absent.
     */
    private View forgetPhoneLayout;
    private View forgetPhoneLayoutDivide;
    /**
     * Despite its name, this field's text is what gets sent as oldPassword to the server.
     */
    private EditText phoneEdit;
    private EditText newPwdEdit;
    private EditText newPwdAgainEdit;
    private CheckBox clearNewPwdCheck;
    private CheckBox clearNewPwdAgainCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        initViews();
        setListeners();
    }

    private void initViews() {
        initTitleBar(R.string.title_resetpwd, true);
        setRightText(R.string.tv_finish);
        forgetPhoneLayout = (View) findView(R.id.forget_phone_layout);
        forgetPhoneLayoutDivide = (View) findView(R.id.forget_phone_layout_divide);
        // A missing extra defaults to false, so the old-password row is hidden unless the caller
        // passes true.
        boolean hasOldPassword = getIntent().getBooleanExtra("hasOldPassword", false);
        if (!hasOldPassword) {
            forgetPhoneLayout.setVisibility(View.GONE);
            forgetPhoneLayoutDivide.setVisibility(View.GONE);
        }
        phoneEdit = (EditText) findView(R.id.forget_phone_et);
        newPwdEdit = (EditText) findView(R.id.forget_new_pwd_et);
        newPwdAgainEdit = (EditText) findView(R.id.forget_new_pwd_again);
        phoneEdit.setHintTextColor(getResources().getColor(R.color.grey_60000000));
        newPwdEdit.setHintTextColor(getResources().getColor(R.color.grey_60000000));
        newPwdAgainEdit.setHintTextColor(getResources().getColor(R.color.grey_60000000));
        clearNewPwdCheck = (CheckBox) findView(R.id.clear_forget_new_pwd);
        clearNewPwdAgainCheck = (CheckBox) findView(R.id.clear_forget_new_pwd_again);
    }

    private void setListeners() {
        findViewById(R.id.rl_forget).setOnClickListener(this);
        clearNewPwdCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the new password as plain text; unchecked restores the masked
                // class-text password type.
                if (isChecked) {
                    newPwdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    newPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // Setting the input type can move the cursor, so it is put back at the end of the
                // current text.
                newPwdEdit.setSelection(newPwdEdit.length());
            }
        });
        clearNewPwdAgainCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    newPwdAgainEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    newPwdAgainEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                newPwdAgainEdit.setSelection(newPwdAgainEdit.length());
            }
        });
    }

    @Override
    public Object getParam(int dataId) {
        return null;
    }

    @Override
    public void onResult(Object event, int command) {

    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

    @Override
    public void onClick(View v) {
        // Every click is dropped while AppUtils.isRapidRepeat(400L) returns true, so a quick
        // second tap does not start a second action.
        if (AppUtils.isRapidRepeat(400L)) return;
        final int id = v.getId();
        switch (id) {
            // The ids checked here are the title bar's left and right views and the rl_forget row;
            // the last two cases clear a password field and hide its checkbox.
            case R.id.app_title_left_tv:
                finish();
                break;
            case R.id.app_title_right_tv:
                submitPasswordChange();
                break;
            case R.id.rl_forget:
                openRetrievePassword();
                break;
            case R.id.clear_forget_new_pwd:
                newPwdEdit.setText("");
                clearNewPwdCheck.setVisibility(View.GONE);
                break;
            case R.id.clear_forget_new_pwd_again:
                newPwdAgainEdit.setText("");
                clearNewPwdAgainCheck.setVisibility(View.GONE);
                break;
        }

    }

    private void openRetrievePassword() {
        Intent intent = new Intent(this, RetrievePasswordActivity.class);
        // RetrievePasswordActivity is opened with Flag set to "forget".
        intent.putExtra("Flag", "forget");
        startActivity(intent);
    }

    /**
     * 提交修改
     * */
    private void submitPasswordChange() {
        // Checks run in a fixed order: old password (only when required), a non-empty new
        // password, new differs from old, then the repeat matches. The first failure shows its
        // toast and stops.
        String oldPwd = phoneEdit.getText().toString();
        String newPwd = newPwdEdit.getText().toString();
        String newPwdAgain = newPwdAgainEdit.getText().toString();
        // The extra is read again here, so validation follows the same rule as the row visibility
        // in initViews.
        boolean hasOldPassword = getIntent().getBooleanExtra("hasOldPassword", false);
        if (hasOldPassword) {
            if (TextUtils.isEmpty(oldPwd)) {
                SApplication.showToast((Object) "原密码不能为空");
                return;
            }
        }

        if (TextUtils.isEmpty(newPwd)) {
            SApplication.showToast((Object) "新密码不能为空");
            return;
        }

        // Both sides are trimmed, so "abc " and "abc" count as the same. When the old row is
        // hidden, oldPwd is normally empty and never equals a non-empty new password.
        if (oldPwd.trim().equals(newPwd.trim())) {
            SApplication.showToast((Object) "新密码与原密码相同");
            return;
        }

        if (!newPwdAgain.trim().equals(newPwd.trim())) {
            SApplication.showToast((Object) "两次新密码输入不一致");
            return;
        }
        // The progress dialog opened here is closed only in handleResult, which runs for every
        // outcome of the task.
        showProgressDialog();
        new PasswordModifyTask().execute();
    }


    /**
     * Inner class, so it reads the activity's fields and calls finish and dismissProgressDialog on
     * it. Each submit creates and runs a new instance.
     */
    class PasswordModifyTask extends AsyncTask<Void, Void, String> {
        /**
         * Field initialisers run in the constructor on the UI thread, so the EditText values are
         * captured before doInBackground runs off that thread. They are trimmed, matching the
         * trimmed comparisons in submitPasswordChange.
         */
        String oldPassword = phoneEdit.getText().toString().trim();
        String newPassword = newPwdEdit.getText().toString().trim();

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs on a background thread and returns the raw response body, which AsyncTask
            // passes to onPostExecute.
            return requestModify(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        protected String requestModify(Void... params) {
            String url = "https://api.example/user/password/modify";
            HashMap<String, String> keyValues = new HashMap<>();
            // The server receives oldPassword and password. oldPassword may be an empty string
            // when the old row was hidden.
            keyValues.put("oldPassword", oldPassword);
            keyValues.put("password", newPassword);
            return JsonHttpClient.postStringMap(keyValues, url);
        }

        protected void handleResult(String jsonStr) {
            // Dismissed first, so the dialog closes whatever the response was.
            dismissProgressDialog();
            // A null or empty body is treated as a network failure.
            if (!TextUtils.isEmpty(jsonStr)) {
                try {
                    JSONObject json = new JSONObject(jsonStr);
                    // getBoolean throws when success is missing or not a boolean, and that leads
                    // to the catch block below.
                    boolean s = json.getBoolean("success");
                    if (s) {
                        ToastUtils.show("重置成功");
                        // On success the app-wide logout action is broadcast before the screen
                        // closes, so the user has to sign in again with the new password.
                        sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_LOGOUT"));
                        finish();
                    } else {
                        ToastUtils.show("重置失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SApplication.showToast((Object) R.string.toast_server_exception);
                    // The exception is logged together with the raw response body that could not
                    // be handled.
                    FileLogger.getInstance().logException(
                            e, "服务忙，请稍后再连接https://api.example/user/password/modify" + jsonStr);
                }
            } else {
                ToastUtils.show(R.string.net_exception);
            }
        }
    }
}
