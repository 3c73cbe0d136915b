/*
 * Shows a channel's merchant wallet: balance, channel name, payout Alipay account and the totals
 * for game returns, activity returns and withdrawals, all filled from one account-info request.
 * The channel id and role come from the intent, and role 1 also reveals the withdraw button and
 * area. The set-account and withdraw entries first fetch data from the server and then open the
 * next page with that bean. The settlement and history entries open web pages carrying the access
 * token and channel id. A receiver registered in onCreate and unregistered in onDestroy reloads
 * the account info after an Alipay account is bound.
 */
package com.privivia.channel.ui.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.bean.ChannelAccountInfoBean;
import com.privivia.channel.bean.SetCashAccountBean;
import com.privivia.channel.bean.WithdrawalsApplyBean;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.ui.webview.MerchantsWebViewActivity;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.WithdrawCalcUtils;

/**
 * 商户钱包界面
 */
public class EnterpriseWalletActivity extends SwipeBackActivity implements View.OnClickListener {

    /**
     * Read from the intent and passed to every request and web page; it is null if the extra is
     * absent.
     */
    private String channelId;
    /**
     * Defaults to -1 when absent. Only 1 reveals the withdraw controls, and the value is forwarded
     * to the set-account page.
     */
    private int role;
    private TextView balanceView;
    private TextView channelNameView;
    private Button participationButton;
    private LinearLayout withdrawLayout;
    private TextView alipayAccountView;
    private TextView allReturnsView;
    private TextView gameSettlementView;
    private TextView activityReturnsView;
    private TextView activitySettlementView;
    private TextView withdrawAllView;
    private TextView withdrawalHistoryView;
    private LinearLayout alipayLayout;
    /**
     * Latest account info from the server, set only when a load succeeds.
     */
    private ChannelAccountInfoBean accountInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_enterprise_wallet_activity);
        initViews();
        registerBindReceiver();
        bindClickListeners();
    }

    private void initViews() {
        setTitleText(getString(R.string.type_enterprise_wallet));
        // The title's right button opens the help page in onClick.
        setRightButtonTextColor(R.string.home_common_problem, AppUtils.getColorById(R.color.color_1f79de));
        channelId = getIntent().getStringExtra("channel_id");
        role = getIntent().getIntExtra("role", -1);
        // 帐户余额
        balanceView = (TextView) findViewById(R.id.ewa_balance_of_account);
        // 我的频道名称
        channelNameView = (TextView) findViewById(R.id.ewa_channel_name);
        // 收款支付宝账户
        alipayAccountView = (TextView) findViewById(R.id.ewa_set_alipay_account);
        // 参与提现
        participationButton = (Button) findViewById(R.id.channel_setting_participation);
        // 游戏 总收益
        allReturnsView = (TextView) findViewById(R.id.ewa_all_returns);
        // 游戏 结算列表
        gameSettlementView = (TextView) findViewById(R.id.ewa_game_settlement_list);
        // 提现布局
        withdrawLayout = (LinearLayout) findViewById(R.id.ewa_withdraw_deposit);
        // 活动 总收益
        activityReturnsView = (TextView) findViewById(R.id.ewa_all_activite_returns);
        // 活动 结算列表
        activitySettlementView = (TextView) findViewById(R.id.ewa_activite_settlement_list);
        // 提现 总额
        withdrawAllView = (TextView) findViewById(R.id.ewa_all_withdraw);
        // 提现记录
        withdrawalHistoryView = (TextView) findViewById(R.id.ewa_withdrawal_history);
        // 设置alipay
        alipayLayout = (LinearLayout) findViewById(R.id.ewa_set_alipay_account_ll);
        // For any other role the withdraw controls keep their layout visibility.
        if (role == 1) {
            participationButton.setVisibility(View.VISIBLE);
            withdrawLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reloads account info when a bind broadcast arrives, so a newly bound account appears without
     * reopening the page.
     */
    BroadcastReceiver bindReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Compares against the only action added to the filter.
            if (action.equals("bindChannelAlipayNo")) {
                loadAccountInfo();
            }
        }
    };

    private void registerBindReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("bindChannelAlipayNo");
        // Registered before the first load, so a bind broadcast during that load also triggers a
        // reload. It is paired with unregisterReceiver in onDestroy.
        registerReceiver(bindReceiver, intentFilter);
        loadAccountInfo();
    }

    private void bindClickListeners() {
        participationButton.setOnClickListener(this);
        gameSettlementView.setOnClickListener(this);
        activitySettlementView.setOnClickListener(this);
        withdrawalHistoryView.setOnClickListener(this);
        alipayLayout.setOnClickListener(this);
    }

    private void loadAccountInfo() {
        // The indicator is dismissed in both callbacks; on failure the views keep their previous
        // text.
        showLoading();
        PindaoApi.queryChannelAccountInfo(channelId, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object obj) {
                dismissLoading();
                accountInfo = (ChannelAccountInfoBean) obj;
                showAccountInfo(accountInfo);
            }

            @Override
            public void onFailure(Object obj) {
                dismissLoading();
            }
        });
    }

    private void showAccountInfo(ChannelAccountInfoBean accountInfoBean) {
        // Every amount goes through toYuanString before display. The balance gets a yuan sign
        // prefix and the three totals get a 元 suffix.
        balanceView.setText("¥" + WithdrawCalcUtils.toYuanString(accountInfoBean.getBalance()));
        channelNameView.setText(accountInfoBean.getChannelName());
        // An empty Alipay number leaves the layout's placeholder text and color in place.
        if (!AppUtils.isEmptyString(accountInfoBean.getAlipayNo())) {
            alipayAccountView.setTextColor(AppUtils.getColorById(R.color.color_32353b));
            alipayAccountView.setText(accountInfoBean.getAlipayNo());
        }
        allReturnsView.setText(WithdrawCalcUtils.toYuanString(accountInfoBean.getZwwTotalAmt())
                + "元");
        activityReturnsView.setText(WithdrawCalcUtils.toYuanString(accountInfoBean
                .getActivityTotalAmt()) + "元");
        withdrawAllView
                .setText(WithdrawCalcUtils.toYuanString(accountInfoBean.getWithdrawalsTotalAmt())
                        + "元");
    }

    @Override
    public void onClick(View view) {
        // Taps within 500 ms of the previous one are ignored.
        if (!AppUtils.isRapidRepeat(500L)) {
            switch (view.getId()) {
                case R.id.app_title_left_tv: {
                    finish();
                    break;
                }
                case R.id.app_title_right_tv: {
                    openWebUrl("https://api.channel.example/pd/app/page/help/issue.html#shqb");
                    break;
                }
                case R.id.ewa_set_alipay_account_ll: {
                    openSetCashAccount();
                    break;
                }
                case R.id.channel_setting_participation: {
                    openWithdraw();
                    break;
                }
                case R.id.ewa_game_settlement_list: {
                    // The settlement and history pages receive the access token and channel id as
                    // query parameters.
                    openWebUrl("https://api.channel.example/pd/app/page/merchant/game_inventory.html?CHANNEL_TOKEN="
                            + SApplication.getInstance().getAccount().getAccessToken()
                            + "&channelId=" + channelId);
                    break;
                }
                case R.id.ewa_activite_settlement_list: {
                    openWebUrl("https://api.channel.example/pd/app/page/merchant/ative_inventory.html?CHANNEL_TOKEN="
                            + SApplication.getInstance().getAccount().getAccessToken()
                            + "&channelId=" + channelId);
                    break;
                }
                case R.id.ewa_withdrawal_history: {
                    openWebUrl("https://api.channel.example/pd/app/page/merchant/extract_inventory.html?CHANNEL_TOKEN="
                            + SApplication.getInstance().getAccount().getAccessToken()
                            + "&channelId=" + channelId);
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void openWithdraw() {
        showLoading();
        // The server's apply data is sent as the extra_bean extra together with the channel id.
        // Nothing opens on failure.
        PindaoApi.goChannelWithdrawalsApply(channelId, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object obj) {
                dismissLoading();
                WithdrawalsApplyBean referencedBean = (WithdrawalsApplyBean) obj;
                Intent intent = new Intent(EnterpriseWalletActivity.this,
                        WithdrawDepositActivity.class);
                intent.putExtra("channel_id", channelId);
                intent.putExtra("extra_bean", referencedBean);
                startActivity(intent);
            }

            @Override
            public void onFailure(Object obj) {
                dismissLoading();
            }
        });
    }

    private void openSetCashAccount() {
        showLoading();
        // Same pattern as openWithdraw, but role is also forwarded to the set-account page.
        PindaoApi.goBindChannelAlipayNo(channelId, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object obj) {
                dismissLoading();
                SetCashAccountBean bean = (SetCashAccountBean) obj;
                Intent intent = new Intent(EnterpriseWalletActivity.this,
                        SetCashAccountActivity.class);
                intent.putExtra("extra_bean", bean);
                intent.putExtra("channel_id", channelId);
                intent.putExtra("role", role);
                startActivity(intent);
            }

            @Override
            public void onFailure(Object obj) {
                dismissLoading();
            }
        });
    }

    /**
     * Every web entry, including the help page, opens through this helper.
     */
    private void openWebUrl(String url) {
        Intent intent = new Intent(EnterpriseWalletActivity.this, MerchantsWebViewActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * The wallet uses no presenter callbacks: getParam and getController return null, and onResult
     * ignores every code.
     */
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registration made in onCreate.
        unregisterReceiver(bindReceiver);
    }
}
