/*
 * Screen for setting a six-digit pay password, gated by a check of the login password. Half a
 * second after onCreate a popup asks for the login password, and its callback starts
 * PasswordCheckTask. That task posts the password to the server off the UI thread and, on a
 * success reply, sets confirmed and verified and dismisses the popup. Only after that does the
 * confirm button validate the grid input and hand off to PayPasswordPresenter. getDataForType
 * supplies the pay password, and onResult handles result types 1 to 3.
 */
package com.privivia.channel;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privivia.channel.activity.AddCardActivity;
import com.privivia.channel.presenter.BasePresenter;
import com.privivia.channel.presenter.PayPasswordPresenter;
import com.privivia.channel.network.http.HttpUtils;
import com.privivia.channel.utils.CommonUtils;
import com.privivia.channel.utils.PopupCallback;
import com.privivia.channel.view.PopupHelper;
import com.privivia.channel.view.password_view.GridPasswordView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SetPayPasswordActivity extends SwipeBackActivity implements View.OnClickListener {

    private GridPasswordView passwordView;
    private EditText codeInput;
    private PayPasswordPresenter presenter;
    private String payPassword;
    /**
     * Set only after the server accepts the login password; until then the confirm button does
     * nothing.
     */
    private boolean confirmed = false;
    private Handler handler = new Handler();
    private PopupWindow popup;
    /**
     * Filled from the popup in onShow and read by PasswordCheckTask on its worker thread.
     */
    public String password; // 登录密码
    private TextView errorView; // 密码错误提示控件

    /**
     * Returned by popupCallback.isVerified and set together with confirmed when the check
     * succeeds.
     */
    private boolean verified;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pay_password);

        initViews();
        initPresenter();
        // The popup is shown half a second later rather than directly in onCreate, when the parent
        // view is not yet attached to a window.
        handler.postDelayed(showPopupTask, 500);
    }

    private void initViews() {
        initTitle(R.string.title_set_paypwd, true);
        findViewById(R.id.btn_confirm).setOnClickListener(this);

        passwordView = (GridPasswordView) findViewById(R.id.verify_password);
        codeInput = (EditText) findViewById(R.id.edt_code);

        setPageOption(true);
    }

    private void initPresenter() {
        presenter = new PayPasswordPresenter(this);
    }

    @Override
    public void onClick(View v) {
        if (CommonUtils.isFastClick(400L)) {
            return;
        }
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                this.finish();
                break;
            case R.id.btn_confirm:
                // Taps made before the login password is confirmed are ignored without any
                // message.
                if (confirmed) {
                    submitPayPassword();
                }
                break;
        }
    }

    /**
     * The grid value has to be non-empty and exactly six characters long. A five-digit entry, for
     * example, goes to SApplication.showErrorToast, whose rules decide whether it is shown, and
     * never reaches the presenter.
     */
    private void submitPayPassword() {
        payPassword = passwordView.getPassWord();
        if (CommonUtils.isEmpty(payPassword)) {
            SApplication.showErrorToast("支付密码不能为空");
            return;
        }
        if (payPassword.length() != 6) {
            SApplication.showErrorToast("支付密码不足6位");
            return;
        }
        presenter.submitPassword();
    }


    /**
     * Starts the screen without the is_set extra, so a successful save continues to
     * AddCardActivity.
     */
    public static void launch(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, SetPayPasswordActivity.class);
        context.startActivity(intent);
    }

    @Override
    public Object getDataForType(int type) {
        // Type 2 returns the pay password captured by submitPayPassword; any other type yields
        // null.
        switch (type) {
            case 2:
                return payPassword;
        }
        return null;
    }

    @Override
    public void onResult(Object reload, int type) {
        // Type 1 shows the loading view. Type 2 hides it and, unless the launching intent set
        // is_set to true, opens AddCardActivity before closing this screen. Type 3 only hides it.
        switch (type) {
            case 1:
                showLoading();
                break;

            case 2:
                hideLoading();
                if (!this.getIntent().getBooleanExtra("is_set",false)){
                    AddCardActivity.start((Context) this);
                }
                finish();
                break;

            case 3:
                hideLoading();
                break;
        }
    }

    @Override
    protected BasePresenter getPresenter() {
        return presenter;
    }

    private Runnable showPopupTask = new Runnable() {
        @Override
        public void run() {
            View parent = findViewById(R.id.activityBase);
            PopupHelper.show(SetPayPasswordActivity.this, parent, popupCallback);
        }
    };

    private PopupCallback popupCallback = new PopupCallback() {

        @Override
        public boolean isVerified() {
            return verified;
        }

        @Override
        public void onShow(Object object, View v) {
            // Expects an Object[] whose first item is the PopupWindow and whose second is the
            // entered login password; the view is the TextView used for error text.
            Object[] args = (Object[]) object;
            popup = (PopupWindow) args[0];
            password = (String) args[1];
            errorView = (TextView) v;
            // The check runs on a background thread; the empty array goes unused because
            // checkPassword reads the password field.
            new PasswordCheckTask().execute(new String[0]);
        }
    };

    // 密码校验任务
    private class PasswordCheckTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return checkPassword((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showCheckResult((String) o);
        }

        /**
         * Runs on the worker thread and sends the login password as the userPwd field; the
         * response body is returned unparsed.
         */
        protected String checkPassword(String... params) {
            HashMap<String, String> map = new HashMap<>();
            map.put("userPwd", password);
            return HttpUtils.request(map, "https://api.service.example/user/password/check");
        }

        /**
         * Runs on the UI thread. A reply whose success field is missing or false shows the
         * wrong-password text, and a reply that is not JSON is only logged, which leaves the popup
         * open.
         */
        protected void showCheckResult(String jsonString) {
            Log.e("lg","result===="+jsonString);
            try {
                JSONObject json = new JSONObject(jsonString);
                if (json.optBoolean("success", false)) {
                    errorView.setText("");
                    confirmed = true;
                    verified = true;
                    if (popup != null) {
                        popup.dismiss();
                    }
                } else {
                    errorView.setText("登录密码不正确");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            super.onPostExecute(jsonString);
        }
    }


}
