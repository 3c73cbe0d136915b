/*
 * Requests a withdrawal to the Alipay account held in the WithdrawalsApplyBean passed as
 * "extra_bean"; the channel id comes as "channel_id". Every edit of the amount field rebuilds
 * muneyBean through WithdrawCalcUtils from the apply bean and the typed amount in fen, and redraws
 * the charge line from it. Submit checks muneyBean and sends its withdraw amount, with the apply
 * bean's token and code, through PindaoApi. Success closes the screen. Taps less than 500 ms apart
 * are dropped.
 */
package com.privivia.channel.ui.channel;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.bean.WithdrawMuneyBean;
import com.privivia.channel.bean.WithdrawalsApplyBean;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.WithdrawCalcUtils;

import java.math.BigDecimal;

/**
 * 商户提现: the amount is typed in yuan; the bean's amounts and the request are in fen.
 */
public class WithdrawDepositActivity extends SwipeBackActivity implements View.OnClickListener {

    private String channelId;
    private WithdrawalsApplyBean applyBean;
    private TextView alipayText;
    private TextView totalText;
    private TextView chargeText;
    private EditText amountInput;
    private Button submitButton;
    /**
     * Result of the latest calculation. initViews sets it first through updateCharges, so it is
     * already set when any click is handled.
     */
    private WithdrawMuneyBean muneyBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_withdraw_deposit_activity);
        initViews();
        bindClickListeners();
    }

    private void initViews() {
        setTitleText("提现");
        channelId = getIntent().getStringExtra("channel_id");
        // applyBean must be present, because it is dereferenced just below and in every
        // calculation.
        applyBean = (WithdrawalsApplyBean) getIntent().getSerializableExtra("extra_bean");
        alipayText = (TextView) findViewById(R.id.wd_alipay_account);
        totalText = (TextView) findViewById(R.id.wd_all_muney);
        chargeText = (TextView) findViewById(R.id.wd_commission_charges);
        amountInput = (EditText) findViewById(R.id.wd_withdraw_muney);
        submitButton = (Button) findViewById(R.id.wd_submit);
        alipayText.setText(applyBean.getAlipayNo());
        // getTotalAmt is in fen; toYuanString turns it into yuan for display.
        totalText.setText(WithdrawCalcUtils.toYuanString(applyBean.getTotalAmt()) + "元");
        // Runs once with the empty field (0 fen), so the charge line and muneyBean exist before
        // any typing.
        updateCharges();
    }

    private void bindClickListeners() {
        findViewById(R.id.app_title_left_tv).setOnClickListener(this);
        findViewById(R.id.wd_withdraw_all).setOnClickListener(this);
        submitButton.setOnClickListener(this);
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recalculates after every change, including text set by the withdraw-all button.
                updateCharges();
            }
        });
    }

    /**
     * The typed yuan in fen; empty or non-numeric text counts as 0.
     */
    private int readAmountFen() {
        // The text is trimmed first, so surrounding spaces do not make it non-numeric.
        String text = amountInput.getText().toString().trim();
        if (AppUtils.isEmptyString(text) || AppUtils.validateNumericString(text) != 0) {
            return 0;
        }
        // For example, "12.34" becomes 1234 fen. intValue drops anything below a fen, so "0.005"
        // gives 0.
        return new BigDecimal(text).multiply(new BigDecimal(100)).intValue();
    }

    private void updateCharges() {
        muneyBean = WithdrawCalcUtils.buildWithdrawBean(applyBean, readAmountFen());
        // isBeyond picks which of the two messages is shown; the rule behind it sits in
        // WithdrawCalcUtils.
        if (muneyBean.isBeyond()) {
            chargeText.setText("超出可提现金额，最多可提现"
                    + WithdrawCalcUtils.toYuanString(muneyBean.getMaxWithdrawMuney()) + "元");
        } else {
            chargeText.setText("手续费" + WithdrawCalcUtils.toYuanString(muneyBean.getCommissionCharges())
                    + "元（费率" + muneyBean.getRateOf() + "%）");
        }
    }

    @Override
    public void onClick(View view) {
        if (AppUtils.isRapidRepeat(500L)) {
            return;
        }
        switch (view.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;
            case R.id.wd_withdraw_all: {
                // All of it, less the charge when the charge would not fit in the total.
                WithdrawMuneyBean all = WithdrawCalcUtils.buildWithdrawBean(applyBean, applyBean.getTotalAmt());
                // The full total is run through the same calculation to learn whether it fits. If
                // it does not, the maximum allowed is used instead.
                int fen = all.isBeyond() ? all.getMaxWithdrawMuney() : applyBean.getTotalAmt();
                // Math.max keeps a negative maximum from being written as a negative amount.
                // Setting the text fires the watcher, which rebuilds muneyBean for this value.
                amountInput.setText(WithdrawCalcUtils.toYuanString(Math.max(fen, 0)));
                // Moves the cursor to the end so further typing appends to the amount.
                amountInput.setSelection(amountInput.length());
                break;
            }
            case R.id.wd_submit:
                if (validateAmount()) {
                    submitWithdraw();
                }
                break;
        }
    }

    /**
     * The checks run in order and stop at the first failure, each with its own toast: no Alipay
     * account, then a zero amount (which includes unreadable text), then an amount over the
     * maximum.
     */
    private boolean validateAmount() {
        if (AppUtils.isEmptyString(applyBean.getAlipayNo())) {
            SApplication.showToast("请先设置收款支付宝账户");
            return false;
        }
        if (muneyBean.getWithdrawMuney() <= 0) {
            SApplication.showToast("请输入提现金额");
            return false;
        }
        if (muneyBean.isBeyond()) {
            SApplication.showToast("最多可提现" + WithdrawCalcUtils.toYuanString(muneyBean.getMaxWithdrawMuney()) + "元");
            return false;
        }
        return true;
    }

    private void submitWithdraw() {
        showLoading();
        // The amount sent is the bean's withdraw amount in fen, not the raw text.
        PindaoApi.channelWithdrawals(channelId, applyBean.getToken(), applyBean.getCode(), muneyBean.getWithdrawMuney(),
                new HttpCallbacks.ResponseListener() {
                    @Override
                    public void onSuccess(Object data) {
                        hideLoading();
                        SApplication.showToast("提现申请已提交");
                        finish();
                    }

                    @Override
                    public void onFailure(Object data) {
                        // Only the spinner is cleared; the screen stays open with the amount still
                        // entered.
                        hideLoading();
                    }
                });
    }

    @Override
    public Object getParam(int code) {
        return null;
    }

    @Override
    public void onResult(Object obj, int code) {
    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }
}
