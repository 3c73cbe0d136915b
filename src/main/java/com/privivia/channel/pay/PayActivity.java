/*
 * Drives a payment screen with two flows, chosen by the payMode extra: 1 creates a recharge order
 * and submits it, and 2 submits the existing orderCode. PindaoApi.payOrder returns the submit
 * result. In Weixin mode that result starts WxPayUtils.pay, and the outcome returns as a broadcast
 * to payStatusReceiver. On success the receiver asks the server for the pay status and ends in
 * onPaySuccess() or onPayFailed(). In balance mode the payOrder response alone counts as success.
 * payMode, selectedMode, payCallback and instance are static, so they are shared by every
 * PayActivity and persist after one is destroyed.
 */
package com.privivia.channel.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.bean.ChannelpayBean;
import com.privivia.channel.bean.OrderPayBean;
import com.privivia.channel.bean.PayBean;
import com.privivia.channel.bean.PayStatusBean;
import com.privivia.channel.bean.QueryAccountTaskBean;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.ui.red.RedEditActivity;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.NetworkUtils;
import com.privivia.channel.utils.WxPayUtils;
import com.privivia.channel.utils.dialog.TwoButtonDialog;
import com.privivia.channel.utils.share.PayPopup;

import java.math.BigDecimal;

/**
 * 支付
 */

public class PayActivity extends SwipeBackActivity implements View.OnClickListener, ResultHandler {
    private RelativeLayout fashionSelectLayout;
    private LinearLayout popupLayout;
    private TextView moneyText;
    private Button okButton;
    private ImageView weixinIcon;
    private TextView weixinText;
    private TextView moneyUnitText;
    private String moneyAmount;
    /**
     * 2 pays an existing order and 1 is a recharge. Because this is static, a newer PayActivity
     * overwrites the value that an older one's receiver reads.
     */
    private static int payMode;
    /**
     * Taken from the intent in pay mode. In recharge mode it stays null until
     * createRechargeOrder() stores the server's order code, and confirmOrder() and case 4 of
     * onResult() depend on that.
     */
    private String orderCode;
    private ImageView selectIcon;

    public static Boolean isPaying = false;

    // 1：微信支付，3：余额
    public static int modeWeixin = 1;
    public static int modeBalance = 3;

    /**
     * Sent to payOrder as a string, "1" or "3". onResume() resets it to modeWeixin each time the
     * screen comes back to the foreground.
     */
    public static int selectedMode;

    /**
     * Stays "0" until loadBalance() succeeds. It must remain a numeric string because onClick()
     * parses it with BigDecimal.
     */
    private String balance = "0";
    public static PayActivity instance;

    /**
     * Defaults to 0. A value of 1 hides the selection icon, blocks changing the payment method,
     * and makes back and the title button ask for confirmation before cancelling.
     */
    private int type = 0;

    /**
     * Never null after initData(), so the payCallback calls always receive an object.
     */
    private PayBean payBean;

    private static PayCallback payCallback;

    /**
     * On ACTION_WEIXIN_PAY_SUCCESS it rebroadcasts two actions before the server has confirmed
     * anything, then confirms orderCode for either payMode. If orderCode is null, no confirmation
     * runs and the loading dialog stays up. On ACTION_WEIXIN_PAY_CANCEL it reports failure with
     * the current selectedMode and closes.
     */
    BroadcastReceiver payStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privivia.channel.constant.ACTION_WEIXIN_PAY_SUCCESS".equals(action)) {
                logStep("支付———微信支付成功");
                showLoadingMessage("查询订单状态...");
                sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_GET_MONEY_SUCCESS"));
                sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_QUERY_ORDER"));

                logStep("支付———payMode" + payMode);

                if (payMode == 1) {
                    logStep("支付———orderCode" + orderCode);

                    // 充值
                    if (orderCode != null) {
                        logStep("支付———充值订单确认");
                        confirmOrder(orderCode);
                    }

                } else if (payMode == 2) { // 支付
                    logStep("支付———orderCodePay" + orderCode);

                    // 支付
                    if (orderCode != null) {
                        logStep("支付———支付订单确认");
                        confirmOrder(orderCode);
                    }
                }
            } else if ("com.privivia.channel.constant.ACTION_WEIXIN_PAY_CANCEL".equals(action)) {
                logStep("支付———微信支付失败");
                hideLoading();
                if (payCallback != null) {
                    payCallback.onFailure(selectedMode, payBean);
                }

                finish();
            } else if ("https://api.service.example/order/payStatus".equals(action)) {
            } else if ("https://api.service.example/order/payStatus/pay".equals(action)) {
            }
        }
    };

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_detail);

        initViews();
        initData();
        initListeners();

        instance = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        selectedMode = modeWeixin;
        hideLoading();
    }

    /**
     * The loading dialog shown here is dismissed by either loadBalance() callback or by
     * onResume().
     */
    private void initViews() {
        setTitleWithBack(R.string.title_pay_details, true);
        fashionSelectLayout = (RelativeLayout) findViewById(R.id.pay_fashion_select);
        popupLayout = (LinearLayout) findViewById(R.id.pay_PopupWindow);
        moneyText = (TextView) findViewById(R.id.pay_detail_muney);
        okButton = (Button) findViewById(R.id.pay_detail_ok);
        weixinIcon = (ImageView) findViewById(R.id.pay_weixin_im);
        weixinText = (TextView) findViewById(R.id.pay_weixin_tv);
        moneyUnitText = (TextView) findViewById(R.id.pay_muney_tv);
        selectIcon = (ImageView) findViewById(R.id.pay_select_icon);

        showLoading();
    }

    /**
     * The amount arrives under the "muney" key, and payMode defaults to 2, which means pay. The
     * receiver registered here is paired with unregisterReceiver() in onDestroy().
     */
    private void initData() {
        Intent intent = getIntent();
        moneyAmount = intent.getStringExtra("muney");
        payMode = intent.getIntExtra("payMode", 2); // 2是支付，1是充值
        orderCode = intent.getStringExtra("orderCode");
        type = intent.getIntExtra("type", 0);

        payBean = (PayBean) intent.getSerializableExtra("data");
        if (payBean == null) {
            payBean = new PayBean();
        }
        moneyText.setText(moneyAmount);

        IntentFilter filter = new IntentFilter("com.privivia.channel.constant.ACTION_WEIXIN_PAY_SUCCESS");
        filter.addAction("com.privivia.channel.constant.ACTION_WEIXIN_PAY_CANCEL");
        filter.addAction("https://api.service.example/order/payStatus");
        filter.addAction("https://api.service.example/order/payStatus/pay");
        registerReceiver(payStatusReceiver, filter);

        loadBalance();

        if (type == 1) {
            selectIcon.setVisibility(View.GONE);
        }
    }

    private void initListeners() {
        fashionSelectLayout.setOnClickListener(this);
        okButton.setOnClickListener(this);
    }

    /**
     * 获取余额
     */
    private void loadBalance() {
        showLoading();
        PindaoApi.getMyAccount(new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object obj) {
                hideLoading();
                QueryAccountTaskBean queryAccountTaskBean = (QueryAccountTaskBean) obj;
                balance = queryAccountTaskBean.getAmount();
            }

            @Override
            public void onFailure(Object error) {
                hideLoading();
            }
        });
    }

    /**
     * 创建充值订单
     */
    private void createRechargeOrder(String amount) {
        showLoading();

        logStep("支付———充值订单开始创建");
        PindaoApi.recharge(amount, NetworkUtils.getWifiIp(SApplication.getInstance()),
                new HttpCallbacks.ResponseListener() {
                    @Override
                    public void onSuccess(Object response) {
                        logStep("支付———充值订单创建成功");
                        ChannelpayBean channelpayBean = (ChannelpayBean) response;
                        if (channelpayBean == null ||
                                AppUtils.isEmptyString(channelpayBean.getOrderCode())) {
                            logStep("支付———充值订单号不存在");
                            onPayFailed();
                        } else {
                            logStep("支付———充值订单提交");
                            orderCode = channelpayBean.getOrderCode();
                            submitOrder("" + selectedMode, channelpayBean.getOrderCode()); // 发起支付
                        }
                    }

                    @Override
                    public void onFailure(Object errror) {
                        logStep("支付———充值订单创建失败");
                        hideLoading();
                        onPayFailed();
                    }
                });
    }

    /**
     * 向服务器提交订单
     *
     * @param type      支付方式 1：微信，3：余额
     * @param orderCode 订单号
     */

    private void submitOrder(String type, String orderCode) {
        showLoading();
        PindaoApi.payOrder(type, orderCode, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object response) {
                logStep("支付———充值订单提交成功");
                OrderPayBean orderPayBean = (OrderPayBean) response;
                handleOrderPay(orderPayBean);
            }

            @Override
            public void onFailure(Object errror) {
                logStep("支付———充值订单提交失败");
                hideLoading();
                onPayFailed();
            }
        });
    }

    /**
     * 向服务器确认支付状态
     *
     * @param orderCode 订单号
     */

    private void confirmOrder(String orderCode) {
        logStep("支付———订单确认开始");
        showLoading();
        PindaoApi.getPayStatus(orderCode, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object response) {
                hideLoading();
                PayStatusBean payStatusBean = (PayStatusBean) response;
                logStep("支付———订单完成");

                if (payStatusBean.getPayFlag() == 1) { // 支付成功
                    logStep("支付———订单支付完成");
                    onPaySuccess();
                } else {
                    logStep("支付———订单未完成");
                    onPayFailed();
                }
            }

            @Override
            public void onFailure(Object errror) {
                logStep("支付———订单未完成");
                hideLoading();
                onPayFailed();
            }
        });
    }

    /**
     * 支付失败
     */
    private void onPayFailed() {
        hideLoading();
        Toast.makeText(PayActivity.this, "支付失败", Toast.LENGTH_SHORT).show();

        if (payCallback != null) {
            payCallback.onFailure(selectedMode, payBean);
        }

        finish();
    }

    private void logStep(String info) {
    }

    @Override
    public void onClick(View view) {
        if (AppUtils.isRapidRepeat(400)) {
            return;
        }

        switch (view.getId()) {
            case R.id.pay_detail_ok: // 订单确认
                // A recharge always creates a new order, whatever the selected mode. If
                // isWeixinAvailable() is false, the dialog is just hidden and no message is shown.
                if (payMode == 1) {
                    showLoading();
                    boolean isSupport = WxPayUtils.isWeixinAvailable();
                    if (!isSupport) {
                        hideLoading();
                    } else {
                        // 创建充值订单
                        createRechargeOrder(moneyAmount);
                    }
                } else if (payMode == 2) { // 支付
                    // When Weixin is selected but unavailable, the tap does nothing at all.
                    if (selectedMode == modeWeixin) {
                        boolean isSupport = WxPayUtils.isWeixinAvailable();
                        if (isSupport) {
                            showLoading();
                            submitOrder("" + selectedMode, orderCode); // 发起支付
                        }
                    } else {
                        // moneyAmount must be a numeric string, or BigDecimal throws. For example,
                        // 12.50 minus 10 gives 2.50 > 0, so showAffirm gets false, while 10 minus
                        // 10 gives 0 and it gets true.
                        BigDecimal bgData = new BigDecimal(moneyAmount);
                        BigDecimal bgData_ = new BigDecimal(balance);

                        if (bgData.subtract(bgData_).doubleValue() > 0) {
                            new PayPopup(this).showAffirm(popupLayout, this, false);
                        } else {
                            new PayPopup(this).showAffirm(popupLayout, this, true);
                        }
                    }
                }

                break;

            case R.id.pay_fashion_select: // 支付方式选择
                // Type 1 fixes the payment method, so the selector is ignored.
                if (type == 1) {
                    return;
                }
                BigDecimal bgData = new BigDecimal(moneyAmount);
                BigDecimal bgData_ = new BigDecimal(balance);

                // Here the last flag is true when the amount exceeds the balance, which is the
                // reverse of the showAffirm call above.
                if (bgData.subtract(bgData_).doubleValue() > 0) {
                    new PayPopup(this).showFashion(popupLayout, this, balance, payMode, true);
                } else {
                    new PayPopup(this).showFashion(popupLayout, this, balance, payMode, false);
                }

                break;
            case R.id.app_title_left_tv:
                // Matches onBackPressed(): type 0 reports failure and closes at once, and type 1
                // asks first.
                if (type == 0) {
                    if (payCallback != null) {
                        payCallback.onFailure(selectedMode, payBean);
                    }

                    finish();
                } else {
                    showCancelDialog();
                }

                break;
            default:
                break;
        }
    }

    /**
     * 支付方式选中后，调用此方法
     *
     * @param obj  传递参数
     * @param type 功能
     */
    @Override
    public void onResult(Object obj, int type) {
        // Cases 2 and 3 only update the icon and labels and do not change selectedMode. Case 4
        // submits the current orderCode. In recharge mode it does nothing until
        // createRechargeOrder() has set one. In pay mode a null orderCode leaves the loading
        // dialog showing.
        switch (type) {
            case 2: // 微信充值
                weixinIcon.setBackgroundResource(R.drawable.ic_weixin_pay_small3x);
                weixinText.setText("微信");
                moneyUnitText.setText("元");
                break;
            case 3: // 余额支付
                weixinIcon.setBackgroundResource(R.drawable.ic_overage_pay_small3x);
                weixinText.setText("余额");
                moneyUnitText.setText("居民币");
                break;
            case 4: {
                if (payMode == 1) { // 充值
                    if (orderCode != null) {
                        showLoading();
                        submitOrder("" + selectedMode, orderCode);
                    }
                } else if (payMode == 2) { // 支付
                    showLoadingMessage("支付中...");
                    // 使用余额支付
                    if (orderCode != null) {
                        submitOrder("" + selectedMode, orderCode);
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public Object getParam(int type) {
        return null;
    }

    /**
     * 处理订单提交的返回数据
     */
    private void handleOrderPay(OrderPayBean bean) {
        if (selectedMode == modeWeixin) {
            logStep("支付———微信支付开始");
            showLoadingMessage("微信支付...");
            boolean isSupported = WxPayUtils.isWeixinAvailable();
            if (isSupported) {
                WxPayUtils.pay(bean.getPartnerid(),
                        bean.getNoncestr(),
                        bean.getTimestamp(),
                        bean.getPrepayid(),
                        bean.getSign(),
                        bean.getPackageX());
            }
        } else if (selectedMode == modeBalance) {
            logStep("支付———余额支付成功");
            // 余额支付
            Log.e("余额支付", "余额支付");
            if (RedEditActivity.instance != null) {
                RedEditActivity.instance.finish();
            }

            SApplication.getInstance().sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_QUERY_ORDER"));
            SApplication.getInstance().sendBroadcast(new Intent("https://api.service.example/order/payStatus/pay"));

            if (payCallback != null) {
                payBean.setOrderCode(orderCode);
                payCallback.onSuccess(modeBalance, payBean);
            }

            finishBalancePay(true);
        }
    }

    public void showLoadingMessage(String message) {
        showProgressDialog();
    }

    public void hideLoading() {
        dismissProgressDialog();
    }

    public void showLoading() {
        showProgressDialog();
    }

    /**
     * Success is always reported as modeWeixin, because only the Weixin broadcast path reaches
     * this method.
     */
    private void onPaySuccess() {
        logStep("支付———订单完成，开始关闭页面");
        if (RedEditActivity.instance != null) {
            RedEditActivity.instance.finish();
        }

        SApplication.getInstance().sendBroadcast(new Intent("https://api.service.example/order/payStatus"));

        if (payCallback != null) {
            payBean.setOrderCode(orderCode);
            payCallback.onSuccess(modeWeixin, payBean);
        }

        if (payMode == 1) {
            // Recharge always comes from PayMoneySelectActivity; its static instance is null once
            // that screen has been destroyed.
            if (PayMoneySelectActivity.instance != null) {
                PayMoneySelectActivity.instance.finish();
            }
        }

        finish();
    }

    private void finishBalancePay(Boolean m) {
        hideLoading();
        finish();

        Toast.makeText(PayActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        if (type == 1) {
            showCancelDialog();
        } else {
            if (payCallback != null) {
                payCallback.onFailure(selectedMode, payBean);
            }

            super.onBackPressed();
        }
    }

    /**
     * Both callers reach this method only when type is 1, so needDialog is true whenever it is
     * called. Confirming reports failure and closes, and cancelling keeps the screen open.
     */
    private void showCancelDialog() {
        boolean needDialog = true;
        String title = "";
        String hintText = "";
        if (type == 1) {
            title = "提示";
            hintText = getString(R.string.pay_cancel_hint);
        } else {
            needDialog = false;
        }

        if (needDialog) {
            new TwoButtonDialog(this, title, hintText).show(new TwoButtonDialog.Callback() {
                @Override
                public void onConfirm(Object data) {
                    if (payCallback != null) {
                        payCallback.onFailure(selectedMode, payBean);
                    }

                    finish();
                }

                @Override
                public void onCancel(Object data) {

                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(payStatusReceiver);
    }

    /**
     * Writes the static field, so the callback stays set for later PayActivity instances until it
     * is replaced.
     */
    public void setPayCallback(PayCallback callback) {
        this.payCallback = callback;
    }

    /**
     * type is the mode code, 1 for Weixin or 3 for balance, and data is the screen's PayBean.
     */
    public interface PayCallback {
        void onSuccess(int type, Object data);

        void onFailure(int type, Object data);
    }
}
