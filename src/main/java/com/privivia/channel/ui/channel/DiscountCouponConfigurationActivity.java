/*
 * Configures and toggles a channel's discount voucher: face value, minimum spend and a validity
 * term of 30, 15 or 7 days. On start it fetches the current config. A config with a positive id
 * means vouchers are already being granted, so the fields are filled, the granting flag is set and
 * a shade view covers the form. The grant button runs validateInput first, which also copies the
 * trimmed inputs into the fields the start request reads, and then asks for confirmation to start
 * or to stop. Starting closes this screen and broadcasts an action that makes the vote settings
 * screen finish; stopping lifts the shade and puts the button back to its start label.
 */
package com.privivia.channel.ui.channel;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackFragmentActivity;
import com.privivia.channel.bean.ChannelVoucherConfigBean;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.ui.webview.MerchantsWebViewActivity;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.ToastUtils;
import com.privivia.channel.utils.SystemUtils;
import com.privivia.channel.utils.dialog.ConfirmDialog;
import com.privivia.channel.utils.picker.OptionPickerManager;

public class DiscountCouponConfigurationActivity extends SwipeBackFragmentActivity implements View.OnClickListener {
    private String channelId;
    private EditText denominationInput;
    private EditText minimumChargeInput;
    private RelativeLayout validityDateLayout;
    private TextView validityDateText;
    private Button grantButton;
    private Button recordButton;
    private View contentContainer;
    private View shadeView;

    /**
     * Snapshots of the trimmed inputs, taken by validateInput. grantVoucher sends these instead of
     * reading the fields again, so validation must run before a start request.
     */
    private String denominationText;
    private String minimumChargeText;

    /**
     * The last config received, either from the initial fetch or from a successful start. Its id
     * is what a stop request sends.
     */
    private ChannelVoucherConfigBean voucherConfig;

    /**
     * Validity term in days. 0 means no term has been chosen, which keeps the grant button
     * disabled and fails validation.
     */
    private int termDays = 0;
    /**
     * True while vouchers are being granted. It decides whether the grant button starts or stops
     * granting, and whether a tap on the shade shows the hint.
     */
    private boolean granted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_discount_coupon_configuration_activity);
        initView();
        initData();
        bindListeners();
    }

    private void initView() {
        channelId = getIntent().getStringExtra("channel_id");

        contentContainer = findViewById(R.id.r_container);
        denominationInput = (EditText) findViewById(R.id.dccc_denomination);
        minimumChargeInput = (EditText) findViewById(R.id.dccc_minimum_charge);
        validityDateLayout = (RelativeLayout) findViewById(R.id.dccc_validity_date_rr);
        validityDateText = (TextView) findViewById(R.id.dccc_validity_date);
        grantButton = (Button) findViewById(R.id.dccc_grant);
        recordButton = (Button) findViewById(R.id.dccc_grant_record);
        shadeView = findViewById(R.id.dccc_shade);

        IntentFilter filter = new IntentFilter();
        filter.addAction("action_error_code_20501");
        // Unregistered in onDestroy. The receiver field is initialized at construction, so it
        // exists by the time this runs.
        registerReceiver(receiver, filter);
    }

    private void initData() {
        setLeftButtonImage(R.drawable.back);
        setTitleText("配置优惠券");

        loadVoucherConfig();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindListeners() {
        validityDateLayout.setOnClickListener(this);
        grantButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        shadeView.setOnClickListener(this);

        denominationInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Runs on every change, before any clamping below. A clamping setText fires this
                // watcher again, so the button state is refreshed once more with the final text.
                refreshGrantButton();

                if (!AppUtils.isEmptyString(s.toString().trim())) {
                    int e = 0;
                    try {
                        // Text that is not a number, or a number outside int range, fails to parse
                        // and leaves e at 0.
                        e = Integer.parseInt(s.toString().trim());
                    } catch (Exception ex) {

                    }
                    // Values out of range are rewritten: 0, a negative number or unparsable text
                    // becomes 1, and for example 12345 becomes 9999 with a toast. The setText
                    // re-enters this watcher, but the new text lies within 1 to 9999, so the
                    // second pass changes nothing.
                    if (e <= 0) {
                        denominationInput.setText("1");
                    } else if (e > 9999) {
                        denominationInput.setText("9999");
                        ToastUtils.show("最大数值到9999");
                    }
                    // Keeps the cursor at the end of the text, including after a rewrite.
                    int length = denominationInput.getText().toString().trim().length();
                    denominationInput.setSelection(length);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        minimumChargeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Applies the same rules as the face value: empty text is left alone, anything
                // under 1 or unparsable becomes 1, and anything over 9999 becomes 9999.
                refreshGrantButton();

                if (!AppUtils.isEmptyString(s.toString().trim())) {
                    int e = 0;
                    try {
                        e = Integer.parseInt(s.toString().trim());
                    } catch (Exception ex) {

                    }
                    if (e <= 0) {
                        minimumChargeInput.setText("1");
                    } else if (e > 9999) {
                        minimumChargeInput.setText("9999");
                        ToastUtils.show("最大数值到9999");
                    }
                    int length = minimumChargeInput.getText().toString().trim().length();
                    minimumChargeInput.setSelection(length);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Enables the button with the yellow background only when both inputs are non-empty after
     * trimming and a term is chosen; otherwise the button is gray and disabled. For example, both
     * inputs filled but termDays at 0 gives a disabled button.
     */
    private void refreshGrantButton() {
        String denomination = denominationInput.getText().toString().trim();
        String minimumCharge = minimumChargeInput.getText().toString().trim();

        if (!AppUtils.isEmptyString(denomination) && !AppUtils.isEmptyString(minimumCharge) && termDays > 0) {
            grantButton.setBackgroundResource(R.drawable.bg_recd_yellow_fill);
            grantButton.setEnabled(true);
        } else {
            grantButton.setBackgroundResource(R.drawable.bg_recd_gray_fill);
            grantButton.setEnabled(false);
        }
    }

    private void openMerchantWebPage(String url) {
        Intent intent = new Intent(this, MerchantsWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("channel_id", channelId);
        startActivity(intent);
    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

    @Override
    public void onResult(Object obj, int what) {

    }

    @Override
    public Object getParam(int what) {
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;
            case R.id.dccc_validity_date_rr: {
                // Hides the keyboard before the picker opens over the same container.
                SystemUtils.hideKeyboard(this, contentContainer);
                showTermPicker();
                break;
            }
            case R.id.dccc_shade:
                // A tap on the shade shows the locked-form hint only while granting; otherwise it
                // does nothing.
                if (granted) {
                    ToastUtils.show("停止发券后才能再次编辑券的内容");
                }
                break;
            case R.id.dccc_grant: {

                // validateInput also stores the trimmed texts that grantVoucher sends, so it has
                // to run before either dialog opens.
                if (validateInput()) {
                    if (!granted)           //开始开启发送
                    {
                        confirmGrant();
                    } else          //停止发送
                    {
                        confirmStopGrant();
                    }
                }

                break;
            }
            case R.id.dccc_grant_record: {
                // Builds the grant record page address from the channel id and the access token,
                // then opens it in the merchant web view.
                String url = "https://api.example/pd/pindao/page/merchant/coupon_list.html" + "?channelId=" + channelId + "&CHANNEL_TOKEN=" + SApplication.getInstance().getAccount().getAccessToken();
                openMerchantWebPage(url);
                break;
            }
        }
    }

    private void confirmStopGrant() {
        new ConfirmDialog(this, "提示", getString(R.string.discount_coupon_stop_send)).show(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onLeftClick(Object obj) {
                // In this dialog the left-hand button sends the stop request, using the id of the
                // last known config.
                stopGrant(voucherConfig.getId());
            }

            @Override
            public void onRightClick(Object obj) {

            }
        });

    }

    private void confirmGrant() {
        new ConfirmDialog(this, "提示", getString(R.string.discount_coupon_send)).show(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onLeftClick(Object obj) {
                // The left-hand button starts granting with the values validateInput captured.
                grantVoucher();
            }

            @Override
            public void onRightClick(Object obj) {

            }
        });

    }

    private void showGrantFailure() {
        // Both callbacks are empty, so this dialog only informs the user.
        ConfirmDialog dialog = new ConfirmDialog(this, "发送失败", getString(R.string.discount_coupon_send_failure), true);
        dialog.show(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onLeftClick(Object obj) {

            }

            @Override
            public void onRightClick(Object obj) {

            }
        });
    }

    private void loadVoucherConfig() {
        PindaoApi.getVoucherConfig(channelId, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object obj) {
                voucherConfig = (ChannelVoucherConfigBean) obj;
                // A positive id marks an active config; otherwise the form stays empty and
                // editable. Setting the two texts fires the watchers, which clamp the values and
                // refresh the button.
                if (voucherConfig.getId() > 0) {
                    denominationInput.setText("" + voucherConfig.getAmount());
                    minimumChargeInput.setText("" + voucherConfig.getMinMonetary());
                    validityDateText.setText(voucherConfig.getTermType() + "天");
                    // termDays is set after the texts, so the refreshes triggered by the watchers
                    // still see a term of 0 and disable the button. updateGrantButton below then
                    // enables it because granted is true.
                    termDays = voucherConfig.getTermType();
                    granted = true;

                    // Passes the server's count of running days, so for example 3 gives a stop
                    // label showing 3 days.
                    updateGrantButton(voucherConfig.getGoingDays());

                    shadeView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Object obj) {

            }
        });
    }

    private void grantVoucher() {
        // Sends the snapshots taken by validateInput, not the live fields, together with the
        // chosen term.
        PindaoApi.startVoucher(channelId, minimumChargeText, denominationText, termDays, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object obj) {
                granted = true;
                voucherConfig = (ChannelVoucherConfigBean) obj;

                shadeView.setVisibility(View.VISIBLE);
                // A grant that has just started is labeled as running for 1 day.
                updateGrantButton(1);

                finish();
                // The screen finishes and broadcasts the action that also makes the vote settings
                // screen finish. A failed start leaves everything unchanged and shows no message.
                sendBroadcast(new Intent("action_stop_more_setting"));
            }

            @Override
            public void onFailure(Object obj) {

            }
        });
    }

    private void stopGrant(int voucherID) {
        PindaoApi.stopVoucher(voucherID, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object obj) {
                granted = false;
                // Removing the shade lets the fields be edited again.
                shadeView.setVisibility(View.GONE);
                updateGrantButton(1);

                // updateGrantButton leaves the enabled state untouched when not granting, so this
                // call sets it from the current inputs and term.
                refreshGrantButton();
            }

            @Override
            public void onFailure(Object obj) {

            }
        });
    }

    /**
     * While granting, the button is yellow and enabled and its stop label includes the day count.
     * When not granting, it is gray with the start label and its enabled state is left as it was.
     */
    private void updateGrantButton(int days) {
        if (granted) {
            grantButton.setBackgroundResource(R.drawable.bg_recd_yellow_fill);
            grantButton.setText("停止发券（已开始" + days + "天）");
            grantButton.setEnabled(true);
        } else {
            grantButton.setBackgroundResource(R.drawable.bg_recd_gray_fill);
            grantButton.setText("开始发券");
        }
    }

    /**
     * Checks the face value, then the minimum spend, then the term, stopping at the first one that
     * is missing with a toast. Both text snapshots are captured even when the check fails.
     */
    private boolean validateInput() {
        denominationText = denominationInput.getText().toString().trim();
        minimumChargeText = minimumChargeInput.getText().toString().trim();

        if (AppUtils.isEmptyString(denominationText)) {
            ToastUtils.show("请输入优惠券面额");
            return false;
        } else if (AppUtils.isEmptyString(minimumChargeText)) {
            ToastUtils.show("请输入最低消费金额");
            return false;
        } else if (termDays <= 0) {
            ToastUtils.show("请选择优惠券有效期");
            return false;
        } else {
            return true;
        }
    }

    private void showTermPicker() {
        String[] options = new String[]{"30天", "15天", "7天"};
        // The callback switches on type and ignores option: 1, 2 and 3 give 30, 15 and 7 days, and
        // any other value keeps the previous term. For example, type 2 sets 15 and the label shows
        // 15 with the day suffix.
        OptionPickerManager.getInstance().show(this, contentContainer, options, new OptionPickerManager.OptionPickerListener() {
            @Override
            public void onClick(int type, int option) {
                switch (type) {
                    case 1:
                        termDays = 30;
                        break;
                    case 2:
                        termDays = 15;
                        break;
                    case 3:
                        termDays = 7;
                        break;
                }
                validityDateText.setText(termDays + "天");
                // A change of term may be what enables the button, so its state is refreshed here.
                refreshGrantButton();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registration made in initView.
        unregisterReceiver(receiver);
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This is the only action registered, and it shows the send-failure dialog.
            if ("action_error_code_20501".equals(action)) {
                showGrantFailure();
            }
        }

    };
}
