/*
 * Edits one line of text: a back message when the intent sets is_backmsg, limited to 20
 * characters, or a nickname limited to 12, prefilled from the "data" extra. Saving compares the
 * trimmed text with the initial value and closes without a request when they match. Otherwise the
 * presenter saves the message or changes the nickname, reading the channel id, text and accept
 * flag through getParam and reporting through onResult. Result 2 returns the saved text as "data"
 * with RESULT_OK.
 */
package com.privivia.channel.ui.smalltownstory;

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

/**
 * 修改个人资料
 */
public class XC_ChannelModifyInfoActivity extends SwipeBackActivity implements View.OnClickListener {

    /**
     * The prefilled value; the save button compares the trimmed edit with it to skip a request
     * when nothing changed.
     */
    private String initialText;
    private EditText editText;

    private ChannelSettingsTask presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tp_activity_update_my_info);

        initViews();
        initData();
        initListeners();
    }

    /**
     * 初始化View
     */
    private void initViews() {
        // The two modes use different layout fields, and editText points at whichever one is
        // visible.
        if (getIntent().getBooleanExtra("is_backmsg", false)) {
            setTitleText(getString(R.string.title_backmsg));
            editText = (EditText) findViewById(R.id.modify_text);
            findViewById(R.id.modify_text2).setVisibility(View.GONE);
        } else {
            findViewById(R.id.modify_text).setVisibility(View.GONE);
            setTitleText(getString(R.string.xc_title_card));
            editText = (EditText) findViewById(R.id.modify_text2);
        }
        editText.setVisibility(View.VISIBLE);
        setRightButtonTextColor(R.string.save, AppUtils.getColorById(R.color.color_fafafa));
    }

    /**
     * 初始化数据
     */
    private void initData() {
        initialText = getIntent().getStringExtra("data");
        editText.setText(initialText);
        editText.setSingleLine();
        if (getIntent().getBooleanExtra("is_backmsg", false)) {
            findViewById(R.id.tv_tip).setVisibility(View.VISIBLE);
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});  //最大长度限制为20个字符
        } else {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});  //最大长度限制为12个字符
        }
        // Puts the cursor after the prefilled text.
        editText.setSelection(editText.length());

        // Created after the views, so getParam(-2) always has editText to read.
        presenter = new ChannelSettingsTask(this);
    }

    /**
     * 初始化监听器
     */
    private void initListeners() {

    }

    @Override
    public Object getParam(int id) {
        Object result = null;
        switch (id) {
            case -1:
                result = getIntent().getStringExtra("channel_id");
                break;
            case -2:
                // The text is trimmed, so " abc " is sent as "abc".
                result = editText.getText().toString().trim();
                break;
            case -3:
                result = getIntent().getBooleanExtra("is_accept", false);
                break;

        }
        return result;
    }

    @Override
    public void onResult(Object result, int requestCode) {
        switch (requestCode) {
            case 1:
                showLoading();
                break;
            // Code 1 starts a request, 2 reports success and 3 reports failure.
            case 2: {
                hideLoading();
                Intent i = new Intent();
                String s = editText.getText().toString().trim();
                // In nickname mode the value returned is the server result, falling back to the
                // account nickname when that result is empty. In back-message mode it is the
                // edited text.
                if (!getIntent().getBooleanExtra("is_backmsg", false)) {
                    s = (String) result;
                    if (AppUtils.isEmptyString(s)) {
                        s = SApplication.getInstance().getAccount().getNickName();
                    }
                }

                i.putExtra("data", s);
                setResult(RESULT_OK, i);
                finish();
                break;
            }
            case 3:
                hideLoading();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.app_title_left_tv: {
                finish();
            }
            break;
            case R.id.app_title_right_tv: {
                String s = editText.getText().toString().trim();
                // With initial "abc" and typed " abc ", the trimmed text matches and the screen
                // closes with no request. A missing "data" extra never matches, so a save is
                // always sent.
                if (s.equals(initialText)) {
                    finish();
                } else {
                    if (getIntent().getBooleanExtra("is_backmsg", false)) {
                        presenter.saveSettings();
                    } else {
                        presenter.modifyNickname();
                    }
                }
            }
            break;
        }
    }

    @Override
    protected ChannelPresenter getController() {
        return presenter;
    }
}
