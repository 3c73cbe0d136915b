/*
 * Shows the withdrawal screen, with views for the bank icon, bank name, card number and the amount
 * to withdraw. The back control finishes the activity. The submit control opens a modal dialog for
 * the pay password, inflated from dialog_pay_pwd, and its button closes the dialog.
 */
package com.privivia.channel.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.privivia.channel.R;

/**
 * 提现
 *
 */
public class WithdrawalsActivity extends Activity implements View.OnClickListener {

    private ImageView bankIcon;
    private TextView bankName;
    private TextView bankCardNumber;
    /**
     * Editable field where the withdrawal amount is typed.
     */
    private EditText withdrawalsMoney;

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
        withdrawalsMoney = (EditText) findViewById(R.id.withdrawals_money);
        findViewById(R.id.withdrawals_submint).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.withdrawals_back:
                finish();
                break;
            case R.id.withdrawals_submint:
                // Each tap builds and shows a new dialog; no earlier dialog instance is kept.
                showPayPasswordDialog();
                break;
        }
    }

    /**
     * 展示输入密码对话框
     */
    private void showPayPasswordDialog() {
        //加载布局资源
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_pay_pwd, null);
        EditText payPwdInput = (EditText) view.findViewById(R.id.et_pay_pwd);
        Button submitButton = (Button) view.findViewById(R.id.btn_pay_submint);
        //实例化对话框
        final Dialog dialog = new Dialog(this, R.style.dialogStyle);
        dialog.setContentView(view);
        // Not cancelable, so the back key and touches outside do not close it; the submit button
        // is its only way out.
        dialog.setCancelable(false);
        dialog.show();
        // 密码输入完成后提交密码
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing here releases the modal dialog and returns the user to the withdrawal
                // screen.
                dialog.dismiss();
            }
        });
    }


}
