/*
 * Runs a withdrawal screen whose data comes from a WalletHelper presenter, which reports back
 * through onResult with an id. Id 156 stores a MoneyBean and fills the balance and today's-limit
 * labels. The withdraw buttons check the entered amount against these and open PayPasswordPopup.
 * The popup's callback calls startWithdraw, and the presenter then reads the amount and account
 * back through getParam(-5) and getParam(-6). Id 157 shows a success toast and closes the screen.
 */
package com.privivia.channel.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.bean.MoneyBean;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.WalletHelper;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.ResultCallback;
import com.privivia.channel.view.PayPasswordPopup;

public class AddCardActivity extends SwipeBackActivity implements View.OnClickListener {

    private TextView balanceText;//可提现金额
    private EditText amountInput;//自定提现金额
    private TextView todayText;//今日可提现

    private MoneyBean moneyInfo;

    public String payAccount;


    private WalletHelper presenter;

    private Handler handler = new Handler();
    /**
     * Both dialog buttons do the same thing: show the query loading dialog and request the balance
     * again, so the labels are refreshed through onResult id 156.
     */
    private Runnable withdrawTipRunnable = new Runnable() {
        @Override
        public void run() {
            AppUtils.showDualButtonDialog(AddCardActivity.this, R.string.dialog_title_tixian, -1, R.string.dialog_btn_know,
                    R.string.dialog_btn_view_regule, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showLoadingCode(R.string.dialog_msg_query);
                            presenter.loadBalance();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showLoadingCode(R.string.dialog_msg_query);
                            presenter.loadBalance();
                        }
                    });

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addcard);
        // initViews must run before initPresenter, because the balance result writes into
        // balanceText and todayText, which are only looked up in initViews.
        initViews();
        initPresenter();
        bindClicks();
    }

    private void initViews() {
        initTitle(R.string.title_tixian, true);
        todayText = (TextView) findView(R.id.txt_today);
        amountInput = (EditText) findViewById(R.id.edt_money_number);
        balanceText = (TextView) findViewById(R.id.txt_balance);
        findViewById(R.id.app_title_left_tv).setOnClickListener(this);
        // This progress dialog is dismissed in onResult once a result for the balance request
        // arrives.
        showLoadingCode(R.string.dialog_msg_query);
    }

    private void initPresenter() {
        presenter = new WalletHelper(this);
        presenter.loadBalance();
    }

    private void bindClicks() {
        findViewById(R.id.btn_withdrawals).setOnClickListener(this);
        findViewById(R.id.txt_all_withdrawals).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Returns before any case when AppUtils.isRapidRepeat(400L) reports a repeat, so a quick
        // second tap cannot open a second popup.
        if (AppUtils.isRapidRepeat(400L)) {
            return;
        }
        View baseView = findViewById(R.id.activityBase);
        String balance = balanceText.getText().toString();
        switch (v.getId()) {
            case R.id.app_title_left_tv://返回
                finish();
                break;
            case R.id.btn_withdrawals://提现
                // Blocks only when a MoneyBean has arrived and getWcToday() is false; before the
                // first balance result this check is skipped.
                if (moneyInfo != null && !moneyInfo.getWcToday()) {
                    SApplication.showToast("今日已经提现1次");
                    break;
                }
                if (AppUtils.isEmptyString(balance) || balance.equals("0.00") || balance.equals("0")) {
                    SApplication.showToast("余额为0不能提现");
                    return;
                }
                //解析数据
                float mMoney = Float.parseFloat(balance);
                // Catches zero balances that the string comparisons miss: "0.000" parses to 0 and
                // is rejected here.
                if (mMoney <= 0f) {
                    SApplication.showToast("余额为0不能提现");
                    break;
                }
                if (AppUtils.isEmptyString(amountInput.getText().toString())) {
                    SApplication.showToast("提现金额不能为空");
                    break;
                }

                float subMoney = Float.parseFloat(amountInput.getText().toString());
                // Example: a balance label of 12.50 with an entry of 20 shows the
                // insufficient-balance toast, while an entry of 10 moves on to the daily check
                // against getWcAmount().
                if (subMoney > mMoney) {
                    SApplication.showToast("余额不足");
                    break;
                }
                if (subMoney > moneyInfo.getWcAmount()) {
                    SApplication.showToast("今日可提现金额为" + moneyInfo.getWcAmount() + "居民币");
                    break;
                }
                // The bounds default to 1 and 500 until a MoneyBean arrives; otherwise the limits
                // are cast to int, which drops the fraction, so a minimum of 1.9 becomes 1.
                // Example: with bounds 1 and 500, an entry of 0.5 fails and the toast shows
                // "1-500".
                int min = 1;
                if (moneyInfo != null){
                     min = (int) moneyInfo.getMinimumLimit();
                }

                int max = 500;
                if (moneyInfo != null) {
                    max = (int) moneyInfo.getMaximumLimit();
                }
                if (subMoney < min || subMoney > max) {
                    SApplication.showToast("提现金额应为" + min + "-" + max + "居民币");
                    break;
                }
                PayPasswordPopup.show(this, baseView, amountInput.getText().toString(), resultCallback);

                break;
            case R.id.txt_all_withdrawals://全部提现
                if (AppUtils.isEmptyString(balance) || balance.equals("0.00") || balance.equals("0")) {
                    SApplication.showToast("余额为0不能提现");
                    return;
                }
                // Copies the whole balance into the input, which getParam(-5) reads later, and
                // opens the popup at once; the daily and min/max checks of the withdraw case do
                // not run on this path.
                amountInput.setText(balance);
                PayPasswordPopup.show(this, baseView, balance, resultCallback);
                break;
        }
    }

    public static void start(Context from) {
        Intent intent = new Intent();
        intent.setClass(from, AddCardActivity.class);
        from.startActivity(intent);
    }

    private ResultCallback resultCallback = new ResultCallback() {
        @Override
        public void onResult(Object params) {
            // The popup returns the pay account. It is kept for getParam(-6) when the
            // presenter starts the withdrawal.
            payAccount = (String) params;
            // This loading dialog stays up until onResult receives one of the ids that call
            // hideLoading.
            showLoadingCode(R.string.dialog_msg_get_money);
            presenter.startWithdraw();
        }
    };

    @Override
    public Object getParam(int type) {

        String result = null;
        switch (type) {

            case -5:
                // Parses the trimmed input as a double and formats it with
                // AppUtils.formatDecimal2; Double.parseDouble throws NumberFormatException on an
                // empty or non-numeric entry.
                result = AppUtils.formatDecimal2(Double.parseDouble(amountInput.getText().toString().trim()));
                break;

            case -6:
                result = payAccount;
                break;
        }
        return result;
    }

    @Override
    public void onResult(Object result, int id) {
        // Each handled id hides the loading dialog; an id not listed here leaves it showing.
        switch (id) {
            case 156:
                moneyInfo = (MoneyBean) result;
                balanceText.setText(moneyInfo.getAmount() + "");
                todayText.setText(moneyInfo.getWcAmount() + "");
                hideLoading();
                break;
            case 157:
                SApplication.showToast(R.string.toast_get_money_success);
                hideLoading();
                finish();
                break;
            case 124:
                hideLoading();

                break;
            case 3:
                // Writes "0" so that the withdraw checks, which read this label, stop at the
                // zero-balance toast.
                balanceText.setText("0");
                hideLoading();
                break;
        }
    }

    @Override
    protected ChannelPresenter getController() {
        return presenter;
    }
}
