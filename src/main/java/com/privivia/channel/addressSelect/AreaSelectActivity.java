package com.privivia.channel.addressSelect;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.SwipeBackActivity;

import java.util.HashMap;

/**
 * 选择地区：填写省、市、区县，保存后以RESULT_OK返回extra "addressInfo"
 * (Map：provName, cityName, districtName)。extra "city" 预填省份
 */
public class AreaSelectActivity extends SwipeBackActivity implements View.OnClickListener {
    private EditText provinceEdit;
    private EditText cityEdit;
    private EditText districtEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_area_select);
        initTitleBar(R.string.title_area_select, true);
        setRightText(R.string.save);
        findViewById(R.id.app_title_left_tv).setOnClickListener(this);
        findViewById(R.id.app_title_right_tv).setOnClickListener(this);
        provinceEdit = (EditText) findViewById(R.id.et_province);
        cityEdit = (EditText) findViewById(R.id.et_city);
        districtEdit = (EditText) findViewById(R.id.et_district);
        provinceEdit.setText(getIntent().getStringExtra("city"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;
            case R.id.app_title_right_tv:
                HashMap<String, String> addressInfo = new HashMap<String, String>();
                addressInfo.put("provName", provinceEdit.getText().toString().trim());
                addressInfo.put("cityName", cityEdit.getText().toString().trim());
                addressInfo.put("districtName", districtEdit.getText().toString().trim());
                setResult(RESULT_OK, new Intent().putExtra("addressInfo", addressInfo));
                finish();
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
