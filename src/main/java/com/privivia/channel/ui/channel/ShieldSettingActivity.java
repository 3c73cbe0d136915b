/*
 * Shows four shield switches for the user whose id comes in the "id" extra and keeps them in step
 * with the server through ShieldPresenter. getParam(-1) supplies that id. onResult takes the
 * presenter's answers: 1 shows loading, 2 carries the setting map that sets every switch, 101
 * hides loading, and 102 hands back the switch whose change failed so it can be flipped back. A
 * tap sends only the tapped switch's item and leaves the other three alone.
 */
package com.privivia.channel.ui.channel;

import android.os.Bundle;
import android.view.View;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.ShieldPresenter;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.view.SwitchView;

import java.util.HashMap;

/**
 * 对某个用户的屏蔽设置（extra "id"：用户ID）。每个开关单独提交，1为开、2为关
 */
public class ShieldSettingActivity extends SwipeBackActivity implements View.OnClickListener {
    /**
     * Each switch has one server key, used both for reading (isOn) and for saving: myStatusView,
     * myDynamicView, targetPrivateChat and targetDynamicView.
     */
    private SwitchView myStatusSwitch;
    private SwitchView myDynamicSwitch;
    private SwitchView targetChatSwitch;
    private SwitchView targetDynamicSwitch;
    /**
     * Built in onCreate; getController returns this same instance.
     */
    private ShieldPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shield_setting);
        initTitleBar(R.string.title_shield_setting, true);
        findViewById(R.id.app_title_left_tv).setOnClickListener(this);
        myStatusSwitch = (SwitchView) findViewById(R.id.sv_shield_my_status);
        myDynamicSwitch = (SwitchView) findViewById(R.id.sv_shield_my_dynamic);
        targetChatSwitch = (SwitchView) findViewById(R.id.sv_shield_target_chat);
        targetDynamicSwitch = (SwitchView) findViewById(R.id.sv_shield_target_dynamic);
        myStatusSwitch.setOnClickListener(this);
        myDynamicSwitch.setOnClickListener(this);
        targetChatSwitch.setOnClickListener(this);
        targetDynamicSwitch.setOnClickListener(this);
        // The presenter loads the current settings as soon as it is built.
        presenter = new ShieldPresenter(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;
            case R.id.sv_shield_my_status:
                save(myStatusSwitch, "myStatusView");
                break;
            case R.id.sv_shield_my_dynamic:
                save(myDynamicSwitch, "myDynamicView");
                break;
            case R.id.sv_shield_target_chat:
                save(targetChatSwitch, "targetPrivateChat");
                break;
            case R.id.sv_shield_target_dynamic:
                save(targetDynamicSwitch, "targetDynamicView");
                break;
        }
    }

    /**
     * item is the server key and becomes the path segment before /modify, so the status switch
     * saves to .../shield/myStatusView/modify. A false return means nothing went out, so the
     * switch is restored here at once. A request that is sent but refused is restored later
     * through code 102.
     */
    private void save(SwitchView switchView, String item) {
        // The switch has already flipped; it is flipped back when nothing could be sent.
        if (!presenter.saveSwitchSetting(switchView, "https://api.service.example/user/shield/" + item + "/modify")) {
            switchView.setChecked(!switchView.isChecked());
        }
    }

    @Override
    public Object getParam(int code) {
        switch (code) {
            case -1:
                // -1 is the only code answered: the target user's id from the launching intent, or
                // null when the extra is missing.
                return getIntent().getStringExtra("id");
        }
        return null;
    }

    @Override
    public void onResult(Object result, int what) {
        switch (what) {
            case 1:
                showLoading();
                break;
            case 2:
                // For code 2 the result is cast unchecked to a map of key to 1 or 2. A key missing
                // from the map leaves its switch off.
                HashMap<String, Integer> setting = (HashMap<String, Integer>) result;
                myStatusSwitch.setChecked(isOn(setting, "myStatusView"));
                myDynamicSwitch.setChecked(isOn(setting, "myDynamicView"));
                targetChatSwitch.setChecked(isOn(setting, "targetPrivateChat"));
                targetDynamicSwitch.setChecked(isOn(setting, "targetDynamicView"));
                break;
            case 101:
                hideLoading();
                break;
            case 102:
                // The server refused the change, so the switch goes back to its old state.
                hideLoading();
                // For 102 the result is the SwitchView that was tapped, so the same view is
                // flipped back.
                SwitchView switchView = (SwitchView) result;
                switchView.setChecked(!switchView.isChecked());
                break;
        }
    }

    /**
     * Only 1 means on, so 2, any other value or a missing key shows the switch off. The null check
     * comes first because value == 1 unboxes the Integer.
     */
    private boolean isOn(HashMap<String, Integer> setting, String key) {
        Integer value = setting.get(key);
        return value != null && value == 1;
    }

    @Override
    protected ChannelPresenter getController() {
        return presenter;
    }
}
