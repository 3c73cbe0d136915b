/*
 * Shows the wallet balance and a paged list of sent or received red packets, with WalletHelper
 * making every request and reporting back through onResult codes. One ListView swaps between two
 * adapters over two lists, and listType decides which list a page of records is appended to. A
 * money-success broadcast reloads the balance while the page is alive, and withdraw first runs an
 * account check whose result code picks the next screen.
 */
package com.privivia.channel.ui.me;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.activity.AddCardActivity;
import com.privivia.channel.activity.SetPayPasswordActivity;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.WalletHelper;
import com.privivia.channel.adapter.ReceivedRedPacketAdapter;
import com.privivia.channel.adapter.SendRedPacketAdapter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.bean.MoneyBean;
import com.privivia.channel.bean.ReceviceRedPackageDetails;
import com.privivia.channel.bean.SendRedPackageDetails;
import com.privivia.channel.pay.PayMoneySelectActivity;
import com.privivia.channel.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的钱包: the balance with recharge and withdraw, and the red packets sent (list type 1) and
 * received (list type 2), ten a page.
 */
public class MyWalletActivity extends SwipeBackActivity implements View.OnClickListener {
    private TextView balanceText;
    private TextView sendTab;
    private TextView receiveTab;
    private TextView moreText;
    private ListView recordList;
    private WalletHelper presenter;
    /**
     * 1 for sent, 2 for received; onResult also uses it to pick the list a page of records is
     * added to.
     */
    private int listType = 1;
    /**
     * Each list is shared with its adapter, so it is cleared and filled in place and never
     * replaced.
     */
    private List<SendRedPackageDetails> sendItems = new ArrayList<SendRedPackageDetails>();
    private List<ReceviceRedPackageDetails> receiveItems = new ArrayList<ReceviceRedPackageDetails>();
    private SendRedPacketAdapter sendAdapter;
    private ReceivedRedPacketAdapter receiveAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wallet);
        initViews();
        bindClickListeners();
        presenter = new WalletHelper(this);
        // Registered here and unregistered in onDestroy, so balance updates arrive for the whole
        // life of the page, also while it is in the background.
        registerReceiver(moneyReceiver, new IntentFilter("com.privivia.channel.constant.ACTION_GET_MONEY_SUCCESS"));
        presenter.loadBalance();
        // First page of sent packets, matching the sendAdapter set in initViews.
        presenter.loadRedPackets(listType);
    }

    private void initViews() {
        setTitleText("我的钱包");
        balanceText = (TextView) findViewById(R.id.wallet_balance);
        sendTab = (TextView) findViewById(R.id.wallet_send_tab);
        receiveTab = (TextView) findViewById(R.id.wallet_receive_tab);
        recordList = (ListView) findViewById(R.id.wallet_record_lv);
        moreText = (TextView) findViewById(R.id.wallet_more);
        sendAdapter = new SendRedPacketAdapter(this, sendItems);
        receiveAdapter = new ReceivedRedPacketAdapter(this, receiveItems);
        recordList.setAdapter(sendAdapter);
    }

    private void bindClickListeners() {
        findViewById(R.id.app_title_left_tv).setOnClickListener(this);
        findViewById(R.id.wallet_recharge).setOnClickListener(this);
        findViewById(R.id.wallet_withdraw).setOnClickListener(this);
        sendTab.setOnClickListener(this);
        receiveTab.setOnClickListener(this);
        moreText.setOnClickListener(this);
    }

    /**
     * A withdrawal or a recharge changes the balance.
     */
    BroadcastReceiver moneyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            presenter.loadBalance();
        }
    };

    @Override
    public void onClick(View v) {
        if (AppUtils.isRapidRepeat(400L)) {
            return;
        }
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;
            case R.id.wallet_recharge:
                startActivity(new Intent(this, PayMoneySelectActivity.class));
                break;
            case R.id.wallet_withdraw:
                presenter.checkAccountIntegrity();
                break;
            case R.id.wallet_send_tab:
                switchList(1);
                break;
            case R.id.wallet_receive_tab:
                switchList(2);
                break;
            case R.id.wallet_more:
                // While getReady is true the footer reads "no more" and a tap does nothing;
                // otherwise the next page of the current type is requested.
                if (!presenter.getReady()) {
                    presenter.loadRedPackets(listType);
                }
                break;
        }
    }

    private void switchList(int type) {
        // Tapping the tab already shown does nothing and keeps its loaded pages.
        if (type == listType) {
            return;
        }
        listType = type;
        // Paging restarts and both lists are emptied before the adapter swap, so the new tab
        // starts from its first page with no old rows showing.
        presenter.resetPaging();
        sendItems.clear();
        receiveItems.clear();
        recordList.setAdapter(type == 1 ? sendAdapter : receiveAdapter);
        presenter.loadRedPackets(type);
    }

    @Override
    public Object getParam(int code) {
        return null;
    }

    /**
     * From WalletHelper: 156 balance, 154 a page of records, 1 the integrity check started, -3 the
     * account may withdraw, -1 no pay password yet, -2 and -4 other missing account data, 3 a failed
     * query.
     */
    @Override
    public void onResult(Object result, int code) {
        switch (code) {
            case 156:
                // Code 156 is expected to carry a MoneyBean.
                balanceText.setText(((MoneyBean) result).getAmount());
                break;
            case 154:
                // Pages are appended, not swapped in, so rows build up page by page; e.g. two
                // pages of ten give twenty rows.
                if (listType == 1) {
                    sendItems.addAll((List<SendRedPackageDetails>) result);
                    sendAdapter.notifyDataSetChanged();
                } else {
                    receiveItems.addAll((List<ReceviceRedPackageDetails>) result);
                    receiveAdapter.notifyDataSetChanged();
                }
                // The footer text follows getReady after every page, which is the same flag the
                // footer click checks.
                moreText.setText(presenter.getReady() ? "没有更多了" : "加载更多");
                break;
            case 1:
                showLoading();
                break;
            // Every check outcome after code 1 hides the loading dialog that code 1 showed.
            case -3:
                hideLoading();
                AddCardActivity.start(this);
                break;
            case -1:
                hideLoading();
                SetPayPasswordActivity.launch(this);
                break;
            case -2:
            case -4:
                hideLoading();
                SApplication.showToast("账户信息不完整，暂不能提现");
                break;
            case 3:
                hideLoading();
                break;
        }
    }

    @Override
    protected ChannelPresenter getController() {
        return presenter;
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate so the receiver does not outlive the activity.
        unregisterReceiver(moneyReceiver);
        super.onDestroy();
    }
}
