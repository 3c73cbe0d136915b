/*
 * Reads a top-up amount and opens PayActivity with it in payMode 1 and no order code. The screen
 * registers itself in the static instance field, so PayActivity can close it once a top-up is
 * confirmed. It clears that field only if it is still the registered instance.
 */
package com.talletra.pay;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.presenter.BasePresenter;
import com.privivia.channel.utils.CommonUtils;

/**
 * 支付金额选择
 */
public class PayMoneySelectActivity extends SwipeBackActivity implements View.OnClickListener {

    /**
     * 金额输入EditText
     */
    private EditText moneyInput;

    /**
     * 确认按钮
     */
    private Button okButton;
    
    /**
     * Read by PayActivity after a confirmed top-up to finish this screen; null once it is
     * destroyed.
     */
    public static PayMoneySelectActivity instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_muney_select);
        instance = this;
        initViews();
        bindListeners();
    }

    private void initViews() {
        initTitle(R.string.title_recharge, true);
        okButton = (Button) findView(R.id.pay_manner_select_ok);
        moneyInput = (EditText) findView(R.id.pay_manner_select_et);
        // Allows digits and a decimal point, so the amount reaches PayActivity as a decimal
        // string.
        moneyInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    private void bindListeners() {
        okButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (CommonUtils.isFastClick(400L)) {
            return;
        }
        switch (view.getId()) {
            case R.id.app_title_left_tv:
                this.finish();
                break;
            case R.id.pay_manner_select_ok:
                submitMoney();
                break;
        }
    }

    /**
     * 提交金额并打开支付页面
     */
    private void submitMoney() {
        String muneys = moneyInput.getText().toString().trim();
        // toString never returns null here, so only the empty check, after trimming, can show the
        // prompt.
        if (muneys == null || muneys.equals("")) {
            Toast.makeText(this, "请输入金额", Toast.LENGTH_SHORT).show();
        }else {
            Intent intent = new Intent(SApplication.getInstance(), PayActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("muney", muneys);
            // Mode 1 sends PayActivity down the createRecharge path. No "orderCodePay" is put, so
            // that value is null there.
            bundle.putInt("payMode",1);
            intent.putExtra("muneyType", bundle);
            startActivity(intent);
        }
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public void onPayTypeChanged(Object object, int type) {

    }

    @Override
    protected BasePresenter createPresenter() {
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the field only if a newer instance has not replaced it since.
        if (instance == this) {
            instance = null;
        }
    }
}
