/*
 * Edits one text value for a channel and returns it to the caller. With "is_backmsg" true it edits
 * a feedback message of up to 20 characters and calls saveSettings; otherwise it edits a value of
 * up to 12 characters and calls modifyNickname. The "data" extra seeds the field, and a save with
 * unchanged trimmed text closes without a request. getParam supplies the channel id, the trimmed
 * input and the "is_accept" flag, and status 2 in onResult returns the saved text with RESULT_OK.
 */
package com.privivia.channel.ui.samechannel;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.ChannelSettingsTask;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.utils.AppUtils;

public class TP_ChannelModifyInfoActivity extends SwipeBackActivity implements View.OnClickListener {

    private ChannelSettingsTask presenter;

    private EditText inputView;

    /**
     * Null when the "data" extra is absent; then no input equals it, so save always sends a
     * request.
     */
    private String data;// 原始数据

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tp_activity_update_my_info);

        initViews();
        initInput();
        onPostInit();
    }

    /**
     * 编辑修改视图层
     */
    private void initViews() {
        // The layout holds two edit fields, and the mode decides which one becomes inputView while
        // the other is hidden.
        if (getIntent().getBooleanExtra("is_backmsg", false)) {// 编辑反馈消息
            setTitleText(getString(R.string.title_backmsg));
            inputView = (EditText) findViewById(R.id.modify_text);

            findViewById(R.id.modify_text2).setVisibility(View.GONE);
        } else {
            findViewById(R.id.modify_text).setVisibility(View.GONE);
            setTitleText(getString(R.string.tp_title_card));
            inputView = (EditText) findViewById(R.id.modify_text2);
        }
        inputView.setVisibility(View.VISIBLE);
        setRightButtonTextColor(R.string.save, AppUtils.getColorById(R.color.color_fafafa));
    }

    /** 初始化输入 **/
    private void initInput() {
        data = getIntent().getStringExtra("data");
        inputView.setText(data);
        inputView.setSingleLine();

        if (getIntent().getBooleanExtra("is_backmsg", false)) {// 编辑反馈消息
            findViewById(R.id.tv_tip).setVisibility(View.VISIBLE);
            // Only the feedback mode shows the tip, and the two modes cap input at 20 or 12
            // characters.
            inputView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
        } else {
            inputView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
        }
        // Places the cursor after the prefilled text.
        inputView.setSelection(inputView.length());
        // Created last, so getController returns null until initInput has run.
        presenter = new ChannelSettingsTask(this);
    }

    private void onPostInit() {
    }

    @Override
    public Object getParam(int constant) {
        switch (constant) {
            case -1:
                return getIntent().getStringExtra("channel_id");
            case -2:
                // Trimmed, so "  abc " is sent as "abc".
                return inputView.getText().toString().trim();
            case -3:
                return getIntent().getBooleanExtra("is_accept", false);
            default:
                return null;
        }
    }

    @Override
    public void onResult(Object data, int status) {
        switch (status) {
            case 1:
                showLoading();
                break;
            // Feedback mode returns the trimmed input. The other mode returns the presenter's
            // data, falling back to the account nickname when that is empty.
            case 2: {
                dismissLoading();
                Intent intent = new Intent();
                String txt = inputView.getText().toString().trim();
                if (!getIntent().getBooleanExtra("is_backmsg", false)) {// 编辑反馈消息
                    txt = (String) data;// 使用返回的名字，为空时取账号昵称
                    if (AppUtils.isEmptyString(txt)) {
                        txt = SApplication.getInstance().getAccount().getNickName();
                    }
                }
                intent.putExtra("data", txt);
                setResult(RESULT_OK, intent);
                finish();
                break;
            }
            case 3:
                dismissLoading();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;
            case R.id.app_title_right_tv:
                // Trimmed input is compared, so original "abc" and input "abc " count as unchanged
                // and the screen closes without setting a result.
                if (inputView.getText().toString().trim().equals(data)) {
                    finish();
                    return;
                }
                if (getIntent().getBooleanExtra("is_backmsg", false)) {// 编辑反馈消息
                    presenter.saveSettings();
                } else {
                    presenter.modifyNickname();
                }
                break;
        }
    }

    @Override
    protected ChannelPresenter getController() {
        return presenter;
    }

}
