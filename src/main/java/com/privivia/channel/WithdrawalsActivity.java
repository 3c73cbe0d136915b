/*
 * Withdrawal screen that looks up the bank card and amount views and closes on the back button. On
 * submit it shows a non-cancelable payment password dialog. The dialog's own button only dismisses
 * that dialog.
 */
package com.privivia.channel;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class WithdrawalsActivity extends Activity implements View.OnClickListener {

    private ImageView bankIcon;//银行卡图标

    private TextView bankName;//银行卡名称

    private TextView bankCardNumber;//银行卡编号

    private EditText moneyInput;//提现金额

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdrawals);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.withdrawals_back).setOnClickListener(this);
        bankIcon = (ImageView) findViewById(R.id.bank_icon);
        bankName = (TextView) findViewById(R.id.bank_name);
        bankCardNumber = (TextView) findViewById(R.id.bank_cardNumber);
        moneyInput = (EditText) findViewById(R.id.withdrawals_money);
        findViewById(R.id.withdrawals_submint).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the two ids registered in initViews are handled; any other view id falls through
        // with no action.
        switch (view.getId()) {
            case R.id.withdrawals_back:
                finish();
                break;
            case R.id.withdrawals_submint:
                showPayPwdDialog();
                break;
        }
    }

    private void showPayPwdDialog() {
        // The dialog content is inflated from the application context, while the Dialog itself is
        // built on this activity with R.style.dialogStyle.
        View view = LayoutInflater.from(this.getApplicationContext()).inflate(R.layout.dialog_pay_pwd, null);
        EditText editText = (EditText) view.findViewById(R.id.et_pay_pwd);
        Button btn_pay_submint = (Button) view.findViewById(R.id.btn_pay_submint);
        final Dialog dialog = new Dialog(this, R.style.dialogStyle);
        dialog.setContentView(view);
        // Back presses and outside touches do not close the dialog, so the submit button's dismiss
        // is the only way to close it shown here.
        dialog.setCancelable(false);
        dialog.show();
        btn_pay_submint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
            }
        });
    }
}
