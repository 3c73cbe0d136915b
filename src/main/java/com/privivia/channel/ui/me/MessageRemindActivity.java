/*
 * Shows two switches for whether new-message notifications ring and vibrate, each bound to a
 * boolean in SApplication.prefs. The switches are loaded from the stored values on create, and
 * every click writes the switch's current checked state straight back, so nothing needs saving
 * when the page closes.
 */
package com.privivia.channel.ui.me;

import android.os.Bundle;
import android.view.View;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.view.SwitchView;

/**
 * 消息提醒：新消息通知是否响铃、振动。保存在"channel"配置中，通知时由消息服务读取
 */
public class MessageRemindActivity extends SwipeBackActivity implements View.OnClickListener {
    /**
     * These key strings must match the ones read when a notification is raised; changing them
     * makes every user's saved choice read as off.
     */
    private static final String KEY_VOICE = "16842960_is_voice";
    private static final String KEY_VIBRATE = "16842960_is_vibrate";

    private SwitchView voiceSwitch;
    private SwitchView vibrateSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_remind);
        initTitleBar(R.string.title_message_remind, true);
        findViewById(R.id.app_title_left_tv).setOnClickListener(this);
        voiceSwitch = (SwitchView) findViewById(R.id.sv_remind_voice);
        vibrateSwitch = (SwitchView) findViewById(R.id.sv_remind_vibrate);
        // A key never written reads as off, the same default the message service uses.
        voiceSwitch.setChecked(SApplication.prefs.getBoolean(KEY_VOICE, false));
        vibrateSwitch.setChecked(SApplication.prefs.getBoolean(KEY_VIBRATE, false));
        voiceSwitch.setOnClickListener(this);
        vibrateSwitch.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;
            case R.id.sv_remind_voice:
                // Stores whatever isChecked returns at click time; apply writes to disk
                // asynchronously and does not block the click.
                SApplication.prefs.edit().putBoolean(KEY_VOICE, voiceSwitch.isChecked()).apply();
                break;
            case R.id.sv_remind_vibrate:
                SApplication.prefs.edit().putBoolean(KEY_VIBRATE, vibrateSwitch.isChecked()).apply();
                break;
        }
    }

    @Override
    public Object getParam(int code) {
        return null;
    }

    @Override
    public void onResult(Object result, int what) {

    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }
}
