package com.privivia.channel.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.SwipeBackActivity;

/**
 * Edits an activity's detailed address: "data" is the address to start from, and the edited
 * address goes back under "data".
 */
public class EditActiviteAddrActivity extends SwipeBackActivity implements View.OnClickListener {

    private EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_activite_addr);
        setTitleTextWithBack("详细地址", true);
        setRightButtonText(R.string.btn_complete);
        editText = (EditText) findViewById(R.id.edit_activite_addr);
        String data = getIntent().getStringExtra("data");
        if (data != null) {
            editText.setText(data);
            editText.setSelection(editText.length());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;
            case R.id.app_title_right_tv:
                setResult(RESULT_OK, new Intent().putExtra("data", editText.getText().toString().trim()));
                finish();
                break;
        }
    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

    @Override
    public Object getParam(int code) {
        return null;
    }

    @Override
    public void onResult(Object result, int requestType) {

    }
}
