/*
 * Runs a payment screen for an amount passed in by the caller, either as a top-up (payMode 1) or
 * as payment of an existing order (payMode 2). initData reads the extras, registers payReceiver
 * and asks PayPresenter for the account. Presenter results come back through onPayEvent, which
 * sets the balance or the top-up order number, starts WeChat Pay or finishes a balance payment. A
 * WeChat success broadcast triggers a status query, and a "PayStatus" event then closes this
 * screen and the related ones. Static fields (payState, payMode, payCallback, instance) carry
 * state across instances and are visible to other classes.
 */
package com.talletra.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privivia.channel.bean.OrderPayBean;
import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.callback.PayResultCallback;
import com.privivia.channel.presenter.BasePresenter;
import com.privivia.channel.ui.red.RedEditActivity;
import com.privivia.channel.utils.CommonUtils;
import com.privivia.channel.utils.WxPayUtil;

public class PayActivity extends SwipeBackActivity implements View.OnClickListener, PayEventListener, PayResultCallback {

    private RelativeLayout selectLayout;

    /**
     * muney is the amount string from the intent; overage is the balance string, null until an
     * "overage" event arrives.
     */
    private String muney, overage;

    private LinearLayout popupLayout;

    private TextView moneyText, moneyTitleText;

    private Button okButton;

    private ImageView weixinIcon;

    private TextView weixinText;

    private Handler handler;

    /**
     * Static, so a callback set through setPayCallback stays in place for later instances and
     * outlives this screen.
     */
    private static PayCallback payCallback;

    private PayPresenter payPresenter;

    /**
     * 1 微信支付
     * 3 余额支付
     */
    public static int payState;

    /**
     * Static and overwritten by each initData; 1 is a top-up, 2 pays orderCodePay.
     */
    private static int payMode;

    /**
     * Order number for a top-up, set only by a "checkno" event; it stays null before that, and
     * confirming in mode 1 then does nothing.
     */
    private String checkNo;

    /**
     * Null for top-ups, because PayMoneySelectActivity puts no "orderCodePay" in the bundle.
     */
    private String orderCodePay;

    public static PayActivity instance = null;
    public static Boolean paying = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_detail);

        initViews();
        initData();
        bindListeners();
        instance = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume resets the method to 1 (WeChat), so a balance choice made before the screen
        // was left is dropped. It also hides the loading view left from leaving for WeChat or
        // shown by initViews.
        payState = 1;
        dismissProgress();
    }

    private void initViews() {
        initTitle(R.string.title_pay_details, true);
        selectLayout = (RelativeLayout) findViewById(R.id.pay_fashion_select);
        popupLayout = (LinearLayout) findViewById(R.id.pay_PopupWindow);
        moneyText = (TextView) findViewById(R.id.pay_detail_muney);
        okButton = (Button) findViewById(R.id.pay_detail_ok);
        weixinIcon = (ImageView) findViewById(R.id.pay_weixin_im);
        weixinText = (TextView) findViewById(R.id.pay_weixin_tv);
        moneyTitleText = (TextView) findViewById(R.id.pay_muney_tv);
        showLoading();
    }

    private void initData() {
        Intent intent = getIntent();
        // The caller must put a Bundle under "muneyType"; if it is missing, getBundleExtra returns
        // null and these reads throw.
        muney = intent.getBundleExtra("muneyType").getString("muney");
        // getInt returns 0 for a missing key, and then neither confirm branch in onClick or
        // onPayTypeChanged runs.
        payMode = intent.getBundleExtra("muneyType").getInt("payMode");

        orderCodePay = intent.getBundleExtra("muneyType").getString("orderCodePay");

        moneyText.setText(muney);
        payPresenter = new PayPresenter(this);
        // Created on the main thread in onCreate, so the runnables posted in onPayEvent and
        // onPayFailed run on the UI thread.
        handler = new Handler();
        // The receiver also listens for cancel and status actions, but only the WeChat success
        // action has an effect; it is unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter("com.privivia.channel.constant.ACTION_WEIXIN_PAY_SUCCESS");
        intentFilter.addAction("com.privivia.channel.constant.ACTION_WEIXIN_PAY_CANCEL");
        intentFilter.addAction("https://api.example/order/payStatus");
        intentFilter.addAction("https://api.example/order/payStatus/pay");
        registerReceiver(payReceiver, intentFilter);
        payPresenter.queryAccount();
    }

    private void bindListeners() {
        selectLayout.setOnClickListener(this);
        okButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Taps that CommonUtils.isFastClick flags within its 400 ms window are dropped.
        if (CommonUtils.isFastClick(400L)) {
            return;
        }
        switch (view.getId()) {
            case R.id.app_title_left_tv:
                this.finish();
                break;
            case R.id.pay_fashion_select:
                //弹出选择支付方式的对话框
                if (overage == null) {
                    break;
                }
                // Both strings must parse as numbers, or this throws. Example: muney "50" and
                // overage "30.5" give 50 > 30.5, so the popup gets true. Both branches re-query
                // the account; only the last flag differs.
                Float muneycount = Float.parseFloat(muney);
                Float overcount = Float.parseFloat(overage);
                if (muneycount > overcount) {
                    payPresenter.queryAccount();
                    PayPopupWindow payPopupWindow = new PayPopupWindow(this);
                    payPopupWindow.showPayTypes(popupLayout, this, overage, payMode, true);
                } else {
                    payPresenter.queryAccount();
                    PayPopupWindow payPopupWindow = new PayPopupWindow(this);
                    payPopupWindow.showPayTypes(popupLayout, this, overage, payMode, false);
                }

                break;
            case R.id.pay_detail_ok:
                /**
                 * 支付流程
                 * 1. 获取支付预订单信息
                 * 2. 调起微信支付接口
                 * 3. 支付完成后由广播查询订单状态
                 */

                if (payMode == 1) {
                    showProgress();
                    if (WxPayUtil.isWxAvailable()) {
                        payPresenter.createRecharge(muney);
                    }
                } else if (payMode == 2) {
                    // Order payment by WeChat: payState goes as the method code ("1") together
                    // with the order code.
                    if (payState == 1) {
                        if (WxPayUtil.isWxAvailable()) {
                            showProgress();
                            payPresenter.getOrderPay(payState + "", orderCodePay);
                        }
                    } else {
                        // Any other payState is treated as balance payment; overage must already
                        // be set, because Float.parseFloat(null) throws. Example: "20" against a
                        // balance of "15" gives 20 > 15, so showBalancePay gets false. The flag is
                        // true only when the balance covers the amount.
                        Float muneycount1 = Float.parseFloat(muney);
                        Float overcount1 = Float.parseFloat(overage);
                        //判断余额支付
                        if (muneycount1 > overcount1) {
                            PayPopupWindow payPopupWindow1 = new PayPopupWindow(this);
                            payPopupWindow1.showBalancePay(popupLayout, this, false);
                        } else {
                            PayPopupWindow payPopupWindow1 = new PayPopupWindow(this);
                            payPopupWindow1.showBalancePay(popupLayout, this, true);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public void onPayTypeChanged(Object object, int type) {
        switch (type) {
            case 2://微信支付
                weixinIcon.setBackgroundResource(R.drawable.ic_weixin_pay_small3x);
                weixinText.setText("微信");
                moneyTitleText.setText("元");
                break;
            case 3://余额支付
                weixinIcon.setBackgroundResource(R.drawable.ic_overage_pay_small3x);
                weixinText.setText("余额");
                moneyTitleText.setText("居民币");
                break;
            case 4://确认支付
                // Uses the payState in force at that moment, so a balance choice must have changed
                // it before type 4 arrives.
                if (payMode == 1) {
                    if (checkNo != null) {
                        showProgress();
                        payPresenter.getOrderPay(payState + "", checkNo);
                    }
                } else if (payMode == 2) {
                    // The message text is not shown; showProgressMessage only calls showLoading,
                    // like showProgress.
                    showProgressMessage("支付中...");
                    if (orderCodePay != null) {
                        showProgress();
                        payPresenter.getOrderPay(payState + "", orderCodePay);
                    }
                }
                break;
        }
    }

    public void showProgressMessage(String message) {
        showLoading();
    }


    public void dismissProgress() {
        hideLoading();
    }

    public void showProgress() {
        showLoading();
    }

    @Override
    public void onPayEvent(final String key, final Object value) {
        // Events may arrive on any thread; posting to handler moves every field write and view
        // change onto the main thread. key must be non-null, since key.equals is called on it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (key.equals("overage")) {
                    overage = (String) value;
                } else if (key.equals("checkno")) {
                    checkNo = (String) value;
                    if (null != checkNo) {
                        payPresenter.getOrderPay(payState + "", checkNo);
                    }
                } else if (key.equals("PayStatus")) {
                    if (RedEditActivity.instance != null) {
                        RedEditActivity.instance.finish();
                    }
                    SApplication.getInstance().sendBroadcast(new Intent("https://api.example/order/payStatus"));
                    //支付成功
                    if (payCallback != null) {
                        payCallback.onPayFinished();
                    }
                    if (payMode == 1) {
                        // A top-up is only reached through PayMoneySelectActivity; its instance is
                        // null once that screen has been destroyed.
                        if (PayMoneySelectActivity.instance != null) {
                            PayMoneySelectActivity.instance.finish();
                        }
                    }
                    finish();
                } else if (key.equals("weixinPay")) {
                    GetOrderPayBean getOrderPayBean = (GetOrderPayBean) value;
                    if (payState == 1) {
                        //调起微信支付
                        showProgressMessage("微信支付...");
                        showProgress();
                        if (WxPayUtil.isWxAvailable()) {
                            // Hands the signed prepay fields to WxPayUtil.pay. The result comes
                            // back as the WeChat success broadcast handled in payReceiver.
                            WxPayUtil.pay(getOrderPayBean.data.partnerid, getOrderPayBean.data.noncestr,
                                    getOrderPayBean.data.timestamp, getOrderPayBean.data.prepayid,
                                    getOrderPayBean.data.sign, getOrderPayBean.data.packageX);
                        }
                    } else if (payState == 3) {       //余额支付完成
                        Log.e("余额支付", "余额支付");
                        if (getOrderPayBean.success) {
                            if (RedEditActivity.instance != null) {
                                RedEditActivity.instance.finish();
                            }
                            SApplication.getInstance().sendBroadcast(new Intent("https://api.example/order/payStatus/pay"));
                            //支付成功
                            if (payCallback != null) {
                                payCallback.onPaySucceeded();
                            }

                            onPaySuccess(true);
                        } else {
                            onPayFailed(key, value);
                        }
                    }
                }
            }
        });
    }

    /**
     * The success argument is unused; it hides loading, finishes the screen and shows a toast.
     */
    private void onPaySuccess(Boolean success) {
        dismissProgress();
        finish();
        Toast.makeText(PayActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPayFailed(String key, Object value) {
        // Posted even when called from an onPayEvent runnable, so it then runs after that runnable
        // returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                Toast.makeText(PayActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * On the WeChat success action it replaces the loading state and notifies other receivers. It
     * then queries the pay status for checkNo in mode 1 or orderCodePay in mode 2, and nothing is
     * queried if that value is null.
     */
    BroadcastReceiver payReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privivia.channel.constant.ACTION_WEIXIN_PAY_SUCCESS".equals(action)) {//微信支付成功的回调
                dismissProgress();
                showProgressMessage("查询订单状态...");
                showProgress();
                sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_GET_MONEY_SUCCESS"));
                sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_QUERY_ORDER"));
                if (payMode == 1) {
                    if (null != checkNo) {
                        payPresenter.queryPayStatus(checkNo);
                    }
                } else if (payMode == 2) {
                    if (null != orderCodePay) {
                        payPresenter.queryPayStatus(orderCodePay);
                    }
                }
            } else if ("com.privivia.channel.constant.ACTION_WEIXIN_PAY_CANCEL".equals(action)) {//微信支付取消的回调
            } else if ("https://api.example/order/payStatus".equals(action)) {
            } else if ("https://api.example/order/payStatus/pay".equals(action)) {
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in initData.
        unregisterReceiver(payReceiver);
    }

    /**
     * onPayFinished fires after a status-confirmed payment ("PayStatus"), onPaySucceeded after a
     * successful balance payment.
     */
    public interface PayCallback {
        void onPayFinished();
        void onPaySucceeded();
    }

    @Override
    protected BasePresenter createPresenter() {
        // No base presenter; the screen keeps its own PayPresenter in payPresenter.
        return null;
    }

    public void setPayCallback(PayCallback callback) {
        payCallback = callback;
    }

}
