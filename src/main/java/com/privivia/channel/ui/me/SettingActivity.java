/*
 * Settings screen that works with a LoginUpdateHelper presenter. On start the presenter computes
 * the cache size and runs an integrity check, and it reports back through onResult with numeric
 * command codes that update labels, reveal rows, close dialogs or trigger logout. Tapping reset
 * password first asks the server whether a password already exists, then opens
 * ResetPasswordActivity with that answer. Other rows open sub-screens, clear the cache on a worker
 * thread, or check for updates. The flag needsRefresh, set by one command, makes onResume run
 * another update check.
 */
package com.privivia.channel.ui.me;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.activity.ReSetPayPasswordActivity;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.LoginUpdateHelper;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.bean.AccountBean;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.JsonHttpClient;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.view.PopupManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 设置
 *
 */
public class SettingActivity extends SwipeBackActivity implements View.OnClickListener {
    private View setNowLayout;
    private TextView cacheText;
    private TextView versionText;
    private View resetPasswordView;
    /**
     * Returned from getController, and it is the object whose results come back through onResult.
     */
    private LoginUpdateHelper presenter;

    /**
     * Set only by command 145 in onResult and read in onResume.
     */
    private boolean needsRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mysetting);
        initViews();
        initPresenter();
        setClickListeners();
    }

    private void initViews() {
        initTitleBar(R.string.menu_settings, true);
        cacheText = (TextView) findView(R.id.tv_cache);
        versionText = (TextView) findView(R.id.version_isnew);
        versionText.setText(getVersionName());
        setNowLayout = findViewById(R.id.rl_set_now);
        resetPasswordView = findViewById(R.id.reset_password);
        AccountBean account = SApplication.getInstance().getAccount();
        // The reset password row starts hidden by the layout and is shown here only for an account
        // whose type is 0. Command 163 can also show it later.
        if (account != null && account.getType() == 0) {
            resetPasswordView.setVisibility(View.VISIBLE);
        }
    }

    private void initPresenter() {
        presenter = new LoginUpdateHelper(this);
        // Both calls report back through onResult, so cacheText and the row visibility can change
        // after onCreate returns.
        presenter.startCacheSizeCalc();
        presenter.startIntegrityCheck();
    }

    private void setClickListeners() {
        findViewById(R.id.exit).setOnClickListener(this);
        findViewById(R.id.message_remind).setOnClickListener(this);
        findViewById(R.id.secret_set).setOnClickListener(this);
        findViewById(R.id.reset_password).setOnClickListener(this);
        findViewById(R.id.generic_set).setOnClickListener(this);
        findViewById(R.id.clear_cache).setOnClickListener(this);
        findViewById(R.id.check_update).setOnClickListener(this);
        findViewById(R.id.btn_set_now).setOnClickListener(this);
    }

    @Override
    public Object getParam(int dataId) {
        return null;
    }

    @Override
    public void onResult(Object event, int command) {
        // Codes are matched by value, and anything not listed is ignored. Some branches close the
        // progress dialog opened by the update check.
        switch (command) {
            case 152:
                // The event is joined with "M" as it is, so an event of 12.5 shows "12.5M".
                cacheText.setText(event + "M");
                break;
            case 163:
                resetPasswordView.setVisibility(View.VISIBLE);
                setNowLayout.setVisibility(View.VISIBLE);
                break;
            case 151:
                logout();
                break;
            case 144:
                dismissProgressDialog();
                SApplication.showToast((Object) R.string.toast_new_version);
                break;
            case 124:
                dismissProgressDialog();
                break;
            case 145:
                // The cast throws if the event is not a Boolean, and unboxing throws if it is
                // null.
                needsRefresh = (Boolean) event;
                break;
        }
    }

    /**
     * The loading dialog is dismissed in both callbacks. Only success broadcasts the logout action
     * and closes the screen; failure shows a toast and stays.
     */
    private void logout() {
        showLoadingDialog();
        PindaoApi.logout(new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object object) {
                dismissProgressDialog();
                sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_LOGOUT"));
                finish();
            }

            @Override
            public void onFailure(Object object) {
                dismissProgressDialog();
                SApplication.showToastText("注销失败");
            }
        });
    }

    @Override
    protected ChannelPresenter getController() {
        return presenter;
    }

    @SuppressLint("StaticFieldLeak")
    private void checkPasswordExist() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected String doInBackground(Void... params) {
                return requestExistCheck(params);
            }

            @Override
            protected void onPostExecute(String result) {
                handleCheckResult(result);
            }

            protected String requestExistCheck(Void... params) {
                String url = "https://api.example/user/password/chackExist";
                return JsonHttpClient.postStringMap(new HashMap<String, String>(), url);
            }

            protected void handleCheckResult(String jsonStr) {
                try {
                    // A null or unparsable body, a missing success key, or a missing data object
                    // all throw and end in the catch below, with the same toast as a false
                    // success.
                    JSONObject j = new JSONObject(jsonStr);
                    boolean s = j.getBoolean("success");
                    if (s) {
                        JSONObject dataObj = j.optJSONObject("data");
                        Intent intent = new Intent(SettingActivity.this, ResetPasswordActivity.class);
                        // data.result becomes the hasOldPassword extra, which decides whether
                        // ResetPasswordActivity asks for the old password.
                        intent.putExtra("hasOldPassword", dataObj.getBoolean("result"));
                        startActivity(intent);
                        // Custom enter and exit animations are applied right after the start call.
                        overridePendingTransition(R.anim.push_left_in, R.anim.scale_center_out_400);
                    } else {
                        SApplication.showToast((Object) R.string.toast_server_exception);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SApplication.showToast((Object) R.string.toast_server_exception);
                }
            }
        } .execute();
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while AppUtils.isRapidRepeat(400L) returns true.
        if (AppUtils.isRapidRepeat(400L)) return;
        int id = v.getId();
        switch (id) {
            case R.id.app_title_left_tv:
                finish();
                break;
            case R.id.message_remind:
                startActivity(new Intent(this, MessageRemindActivity.class));
                break;
            case R.id.clear_cache:
                clearCache();
                break;
            case R.id.reset_password:
                checkPasswordExist();
                break;
            case R.id.btn_set_now:
                // is_set set to true is passed to ReSetPayPasswordActivity.
                Intent intent = new Intent(this, ReSetPayPasswordActivity.class);
                intent.putExtra("is_set", true);
                startActivity(intent);
                break;
            case R.id.generic_set:
                startActivity(new Intent(this, CommonSettingActivity.class));
                break;
            case R.id.check_update:
                // This loading dialog is closed when onResult receives command 144 or 124.
                showLoadingDialog();
                presenter.checkAppUpdate(true);
                break;
            case R.id.exit:
                // The logout popup is anchored to versionText, and this activity is passed as its
                // second argument.
                new PopupManager(this).showLogoutPopup(versionText, this);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume while needsRefresh is true, using a fresh LoginUpdateHelper rather
        // than the presenter field.
        if (needsRefresh) {
            new LoginUpdateHelper(this).checkAppUpdate(true);
        }
    }

    /**
     * Nothing is deleted until the user confirms the dialog.
     */
    private void clearCache() {
        AppUtils.showDialogWithCancelText(this, R.string.dialog_title_clear_cache, R.string.dialog_btn_clear,
            R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cache files are cleared off the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.clearCacheFiles();
                            // The toast and the new size calculation are posted back through the
                            // activity's handler, so cacheText is updated only after the files are
                            // gone.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    SApplication.showToast((Object) R.string.toast_clear_cache);
                                    presenter.startCacheSizeCalc();
                                }
                            });
                        }
                    }).start();
                }
            }, new int[] { R.string.dialog_msg_clear_cache });
    }

    /**
     * Falls back to an empty string if the package's own info cannot be found.
     */
    private String getVersionName() {
        PackageManager pm = getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (packageInfo != null) return packageInfo.versionName;
        return "";
    }

    @Override
    protected void onDestroy() {
        // Any open progress dialog is dismissed before the base class teardown runs.
        dismissProgressDialog();
        super.onDestroy();
    }
}
