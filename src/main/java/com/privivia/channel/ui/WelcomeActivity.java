/*
 * Launch screen that decides where the app goes first. With no stored "VersonCode" it opens
 * GuideActivity; otherwise it runs WelcomePresenter, and result tag 2, or tag 3 after
 * handleLoadFailure, opens the main screen no sooner than 2 seconds after start. A receiver
 * registered for the activity's whole life handles "action_error_code_10038" by reading userId
 * from the JSON extra and opening PersonalDataEditorActivity with the stored account name and
 * password.
 */
package com.privivia.channel.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.privivia.channel.base.BaseActivity;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.AccountBean;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.presenter.WelcomePresenter;
import com.privivia.channel.ui.channel.MainFragmentActivity;
import com.privivia.channel.ui.login.PersonalDataEditorActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity {
    private WelcomePresenter presenter;
    /**
     * Set in init; openMainAfterSplash measures the splash time from it.
     */
    private long startTime;
    BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_error_code_10038".equals(intent.getAction())) {
                try {
                    String result = intent.getStringExtra("url_success_data");
                    // Malformed JSON is only logged, and the activity stays open.
                    JSONObject jsonObject = new JSONObject(result);
                    AccountBean accountBean = SApplication.getInstance().getAccount();
                    Intent acquireVCodeIntent = new Intent(WelcomeActivity.this, PersonalDataEditorActivity.class);
                    acquireVCodeIntent.putExtra("id", jsonObject.optString("userId"));
                    acquireVCodeIntent.putExtra("extra_user_name", accountBean.getAccount());
                    acquireVCodeIntent.putExtra("extra_pass_world", accountBean.getPassword());
                    acquireVCodeIntent.putExtra("type", 1);
                    startActivity(acquireVCodeIntent);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        IntentFilter errorFilter = new IntentFilter("action_error_code_10038");
        // The receiver is registered before the presenter runs, so a broadcast during loading is
        // caught; onDestroy unregisters it.
        registerReceiver(errorReceiver, errorFilter);
        startTime = System.currentTimeMillis();
        presenter = new WelcomePresenter(this);
        SApplication.getInstance().setAutoLogin(false);
        SharedPreferences sharedPreferences = getSharedPreferences("APP_SETTING", MODE_PRIVATE);
        // A missing key reads as 0, which is treated as first launch.
        int verson_code = sharedPreferences.getInt("VersonCode", 0);
        // 首次启动进入引导页
        if (verson_code == 0) {
            openGuide();
        } else {
            presenter.execute();
        }
    }

    private void openGuide() {
        Intent i = new Intent(this, GuideActivity.class);
        startActivity(i);
        finish();
    }

    private void openMain() {
        startActivity(new Intent(this, MainFragmentActivity.class));
        finish();
    }

    // 启动页至少显示2秒
    private void openMainAfterSplash() {
        // E.g. elapsed 500 ms sleeps 1500 ms before opening; elapsed 2500 ms opens at once.
        final long elapsed = System.currentTimeMillis() - startTime;
        if (elapsed < 2000) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000 - elapsed);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    openMain();
                }
            }).start();
        } else {
            openMain();
        }

    }

    /**
     * Back is ignored, so the splash can only be left by the navigation above.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public Object getParam(int tag) {
        return null;
    }

    @Override
    public void onResult(Object result, int tag) {
        switch (tag) {
            case 2:
                openMainAfterSplash();
                break;
            case 3:
                // On failure the presenter's handleLoadFailure runs before moving on, so a failed
                // load still reaches the main screen.
                presenter.handleLoadFailure();
                openMainAfterSplash();
                break;
        }
    }

    @Override
    protected ChannelPresenter getController() {
        return presenter;
    }

    @Override
    protected void onDestroy() {
        // Unregistering matches the registration in init, so the receiver lives exactly as long as
        // the activity.
        unregisterReceiver(errorReceiver);
        super.onDestroy();
    }
}
