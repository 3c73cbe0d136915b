/*
 * Collects a recharge amount, with AmountInputFilter limiting what can be typed. On confirm it
 * opens PayActivity with payMode 1 and the amount string, exactly as typed, under the "muney"
 * extra. The static instance lets PayActivity finish this screen after a successful recharge.
 * onDestroy clears it only while it still points at this object.
 */
package com.privivia.channel.pay;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.utils.AppUtils;

/**
 * 充值  选择金额
 */
public class PayMoneySelectActivity extends SwipeBackActivity implements View.OnClickListener {
    private Button okButton;
    private EditText amountInput;

    public static PayMoneySelectActivity instance;

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_muney_select);
        instance = this;

        initViews();
        initListeners();
    }

    private void initViews() {
        setTitleWithBack(R.string.title_recharge, true);
        okButton = (Button) findView(R.id.pay_manner_select_ok);
        amountInput = (EditText) findView(R.id.pay_manner_select_et);
    }

    private void initListeners() {
        okButton.setOnClickListener(this);
        amountInput.setFilters(new InputFilter[]{new AmountInputFilter()});
    }

    /**
     * 当用户输入的字符为 ‘.’ 时的处理以及当用户输入零时候的处理
     */
    private class AmountInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            //当用户输入为 ‘.’ 的处理
            if (source.toString().equals(".") && dstart==0 && dend==0){
                amountInput.setText("0"+source+dest);
                amountInput.setSelection(2);
            }
            //当用户第一位输入 ‘0’ 的时候，后续只能输入 ‘.’ ，否则不让输入
            if (dest.toString().equals("0") && !source.toString().equals(".")){
                return "";
            }
            boolean isDigit = source.toString().matches("[0-9]");
            //控制小数点后的输入位数
            int index = dest.toString().indexOf(".");
            // length counts the dot and the digits after it. For dest "12.5", index is 2 and
            // length is 2, so only a single digit may be added. For "12.50", length is 3, and
            // input within the last two positions (5 − 5 = 0 < 3) is rejected, which caps the
            // amount at two decimals. Edits in the integer part, such as at dstart 0 (5 − 0 = 5),
            // still pass.
            int length = dest.length() - index;
            if (dest.toString().indexOf(".") != -1 && length > 0 && length <= 2){
                if (!isDigit) {
                    return "";
                }
            } else if (dest.toString().indexOf(".") != -1 && length > 2 && (dest.length()-dstart) < 3){
                return "";
            }
            return null;
        }
    }

    @Override
    public void onClick(View view) {
        if (AppUtils.isRapidRepeat(400)) {
            return;
        }
        switch (view.getId()) {
            case R.id.app_title_left_tv: // 返回
                finish();
                break;
            case R.id.pay_manner_select_ok: // 充值金额
                confirmAmount();
                break;
            default:break;
        }
    }

    /**
     * 确认金额
     */
    private void confirmAmount() {
        String amount = amountInput.getText().toString().trim();
        if (amount == null || amount.equals("")) {
            amount = "0";
        }

        float amountFloat = 0f;
        try {
            amountFloat = Float.parseFloat(amount);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (amountFloat <= 0) {
            Toast.makeText(this, "请输入金额", Toast.LENGTH_SHORT).show();
        } else {
            // 跳入支付页面
            Intent intent_rechange = new Intent(SApplication.getInstance(), PayActivity.class);
            intent_rechange.putExtra("muney", amount);
            intent_rechange.putExtra("payMode", 1); // 1 充值
            startActivity(intent_rechange);
        }
    }

    @Override
    public void onResult(Object obj, int type) {

    }

    @Override
    public Object getParam(int type) {
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The identity check keeps an older instance's onDestroy from clearing a newer instance
        // that has already replaced it.
        if (instance == this) {
            instance = null;
        }
    }
}
