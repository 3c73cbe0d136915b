/*
 * Provides the form for sending a red packet to a channel: a total amount, a packet count, a
 * theme, an AR type and a choice between equal and random packets. The RedItemActions accessors
 * expose the form under their interface names. getDescription returns the amount text, getName the
 * count, getId the theme, getCount the AR type held in a tag, and isEnabled the checkbox state. An
 * input filter and text watchers keep the amount to two decimals and the count between 1 and 9999
 * with at least 1 per packet. After each edit the submit button is enabled only when the
 * presenter's validateInput(false) passes. Submitting calls submitOrder, and setSubtitle then
 * opens PayActivity with the returned order code. setTitle and clear show and hide loading, and an
 * order-query broadcast also hides it.
 */
package com.privivia.channel.ui.red;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.base.BaseActivity;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.pay.PayActivity;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.ui.red.contract.RedItemActions;
import com.privivia.channel.ui.red.presenter.RedEditPresenter;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.ToastUtils;
import com.privivia.channel.view.ColorArcProgressBar;
import com.privivia.channel.view.PopupManager;

public class RedEditActivity extends BaseActivity implements View.OnClickListener, RedItemActions {
    private TextView channelNameText;
    private TextView arTypeText;
    private TextView tipText;
    private TextView redTypeText;
    private TextView checkText;

    private ImageView avatarImage;
    private ColorArcProgressBar progressBar;
    private EditText sumEdit;
    private EditText themeEdit;
    private EditText numEdit;
    private RedEditPresenter mController;                   //逻辑控制
    private Button submitButton;
    private PayActivity payActivity;

    private View layerView;
    private ImageView tipImage;
    /**
     * Holds the most recently created screen; assigned in onCreate before any view setup.
     */
    public static RedEditActivity instance;
    /**
     * "2" pairs with the equal-amount tip and "1" with the random tip; onClick swaps between the
     * two and getRedType returns the current code.
     */
    private String redType = "2";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_edit);
        instance = this;
        initViews();
        loadChannelInfo();
        bindListeners();
    }

    private void initViews() {
        submitButton = findView(R.id.red_edit_submit_bt);
        layerView = findView(R.id.v_layer);
        tipImage = findView(R.id.tip_iv);
        checkText = findView(R.id.tv_check);
        progressBar = (ColorArcProgressBar) findViewById(R.id.progressBar);
        numEdit = (EditText) findViewById(R.id.red_num_et);
        sumEdit = (EditText) findViewById(R.id.red_sum_et);
        themeEdit = (EditText) findViewById(R.id.red_edit_theme_et);
        arTypeText = (TextView) findViewById(R.id.red_tx_tv);
        redTypeText = (TextView) findViewById(R.id.red_type_tv);
        tipText = (TextView) findViewById(R.id.red_tip_tv);
        channelNameText = (TextView) findViewById(R.id.red_edit_name_tv);
        avatarImage = findView(R.id.red_edit_iv);
        mController = new RedEditPresenter(this);
        // getCount parses this tag as an int, so it must hold a number before the presenter asks
        // for the AR type; 1 is the default choice.
        arTypeText.setTag(1);

        if (tipImage.getVisibility() != View.VISIBLE) {
            // Posting through a view runs the block on the UI thread 100 ms later, once layout has
            // had a chance to happen. It shows the tip with a fade that starts after a further 400
            // ms and lasts 400 ms, and fills the arc to 100.
            progressBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tipImage.setVisibility(View.VISIBLE);//延时显示提示
                    Animation scaleAni = AnimationUtils.loadAnimation(RedEditActivity.this, R.anim.alpha_in);
                    scaleAni.setDuration(400);//动画的时间
                    scaleAni.setStartOffset(400);//延时时间
                    scaleAni.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    tipImage.startAnimation(scaleAni);

                    progressBar.setCurrentValues(100);
                }
            }, 100);
        }

    }

    private void loadChannelInfo() {
        String name = getIntent().getStringExtra("channelName");
        channelNameText.setText(getResources().getString(R.string.send_redpecket_channel, name));
        ImageLoader.displayImage(this, SApplication.getInstance().getAccount().getUserIcon(), avatarImage, 200, 200);
        // Created here so that bindListeners, which runs after this method in onCreate, can attach
        // a pay callback to it.
        payActivity = new PayActivity();
    }

    private void bindListeners() {
        findViewById(R.id.rl_ar).setOnClickListener(this);

        sumEdit.setFilters(new InputFilter[]{new AmountInputFilter()});
        sumEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Checked when the amount field loses focus. A parseable value below 10 such as
                // "5" shows the minimum-money toast; "12.5" passes. A validateNumericString result
                // of 0 is what allows the parse.
                if (!hasFocus) {
                    String money = sumEdit.getText().toString();

                    if (AppUtils.validateNumericString(money) == 0
                            && Float.parseFloat(money) < 10.0f) {
                        ToastUtils.show(R.string.toast_min_money);
                    }
                }
            }
        });

        //总金额
        sumEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A missing dot or a dot in first position skips the decimal trim. For "12.345"
                // the dot is at 2 and three digits follow, so the character at index 5 is deleted
                // and the text becomes "12.34". That deletion re-enters this watcher, which then
                // finds two decimals and falls through.
                String temp = s.toString();
                int posDot = temp.indexOf(".");
                if (posDot <= 0) {
                    updateSubmitState();
                    // Every amount change re-derives the default count from the amount, which in
                    // turn fires the count watcher below.
                    fillDefaultCount();
                    return;
                }
                if (temp.length() - posDot - 1 > 2) {
                    s.delete(posDot + 3, posDot + 4);
                }

                updateSubmitState();
                fillDefaultCount();

            }
        });
        numEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Clearing the count and disabling submit forces a fresh entry. Returning false
                // lets the EditText still handle the touch itself, such as focus and cursor
                // placement.
                numEdit.setText("");
                layerView.setVisibility(View.VISIBLE);
                submitButton.setEnabled(false);
                return false;
            }
        });
        numEdit.addTextChangedListener(new TextWatcher() {
            // The count text from just before the edit, captured in beforeTextChanged and used to
            // put a rejected value back.
            private String cachedCount;

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                cachedCount = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                String input = s.toString().trim();
                // An empty count leads to the else branch; every setText call inside this method
                // re-enters the watcher with the new text.
                if (!AppUtils.isEmptyString(input)) {
                    int count;
                    try {
                        count = Integer.parseInt(input);
                    } catch (NumberFormatException e) {
                        // Not a whole number: the count from before the edit is put back.
                        ToastUtils.show(R.string.toast_input_redpacket_count);
                        numEdit.setText(cachedCount);
                        numEdit.setSelection(numEdit.length());
                        return;
                    }
                    // Clearing the field re-enters the watcher with empty input, which falls to
                    // the hint branch below.
                    if (count < 1) {//少于最小红包数量
                        ToastUtils.show(R.string.toast_min_red_count);
                        numEdit.setText("");
                    } else if (count > 9999) {//大于最多红包数量
                        ToastUtils.show(R.string.toast_max_red_count);
                        // With no earlier value to restore, the count is capped at 9999; otherwise
                        // the earlier value is put back.
                        if (AppUtils.isEmptyString(cachedCount)) {
                            numEdit.setText("9999");
                            numEdit.setSelection(numEdit.length());
                        } else {
                            numEdit.setText(cachedCount);
                            numEdit.setSelection(numEdit.length());
                        }
                    } else {
                        // An in-range count is also checked for at least 1 per packet. Amount 5
                        // with count 6 gives about 0.83, so the toast shows and the previous count
                        // is restored; amount 6 with count 6 passes. An empty, non-numeric or
                        // non-positive amount ends the check silently.
                        if (AppUtils.isEmptyString(getDescription()) || AppUtils.isEmptyString(getName())) {
                            return;
                        }
                        int redCount = Integer.parseInt(getName());
                        if (redCount < 1) {
                            return;
                        }
                        if (AppUtils.validateNumericString(getDescription()) != 0) {
                            return;
                        }
                        float sum = Float.parseFloat(getDescription());
                        if (sum <= 0) {
                            return;
                        }
                        if (sum / redCount < 1) {
                            ToastUtils.show(R.string.toast_min_redpacket);
                            if (!AppUtils.isEmptyString(cachedCount)) {
                                numEdit.setText(cachedCount);
                                numEdit.setSelection(numEdit.length());
                            }
                        }
                    }
                } else {
                    // With an empty amount this branch returns before updateSubmitState. Otherwise
                    // the hint becomes the whole part of the amount, so "7.5" gives a hint of "7",
                    // which getName then returns as the count.
                    if (AppUtils.isEmptyString(getDescription())) {
                        return;
                    }
                    ToastUtils.show(R.string.toast_min_red_num_max);
                    numEdit.setHint("" + (int) Double.parseDouble(getDescription()));
                }
                updateSubmitState();
            }
        });
        redTypeText.setOnClickListener(this);
        // Registered once here and unregistered in onDestroy, so bindListeners must run only once
        // per instance.
        registerOrderReceiver();
        payActivity.setPayCallback(new PayActivity.PayCallback() {

            @Override
            public void onFailure(int flag, Object msg) {

            }

            @Override
            public void onSuccess(int flag, Object msg) {
                // A successful payment closes this form.
                finish();
            }
        });
    }

    private void updateSubmitState() {
        // The false argument is used for these live checks, while submit passes true; the layer
        // view covers the button whenever the check fails.
        boolean flag = mController.validateInput(false);
        if (flag) {
            layerView.setVisibility(View.GONE);
            submitButton.setEnabled(true);
        } else {
            layerView.setVisibility(View.VISIBLE);
            submitButton.setEnabled(false);
        }
    }

    /**
     * The default count is the whole part of the amount, giving 1 per packet: "25.60" gives 25. An
     * empty or non-positive amount gives 1. An amount between 0 and 1, or a non-numeric amount,
     * leaves the count as it is. Setting the count fires the count watcher, which validates it
     * again.
     */
    private void fillDefaultCount() {
        if (AppUtils.isEmptyString(getDescription())) {
            numEdit.setText("" + 1);
            numEdit.setSelection(numEdit.length());
        } else {
            if (AppUtils.validateNumericString(getDescription()) == 0) {
                float sum = Float.parseFloat(getDescription());
                if (sum <= 0) {
                    numEdit.setText("" + 1);
                    numEdit.setSelection(numEdit.length());
                } else if (sum / 1 < 1) {
                    return;
                } else {
                    int count = (int) (sum / 1);
                    if (count < 1) {
                        return;
                    } else {
                        numEdit.setText("" + count);
                        numEdit.setSelection(numEdit.length());
                    }
                }
            }
        }
    }


    @Override
    public void setTitle(String title) {
        // In this screen the interface's setTitle call only shows the loading indicator, and clear
        // hides it.
        showLoading();
    }

    @Override
    public void clear() {
        hideLoading();
    }

    @Override
    public String getChannelId() {
        return getIntent().getStringExtra("channelId");
    }

    @Override
    public String getName() {
        // When the count field is empty, its hint, set by the count watcher from the amount,
        // stands in as the count.
        String temp = numEdit.getText().toString();
        if (AppUtils.isEmptyString(temp)) {
            if (!AppUtils.isEmptyString(numEdit.getHint().toString())) {
                return numEdit.getHint().toString();
            }
        }
        return temp;
    }

    @Override
    public String getDescription() {
        return sumEdit.getText().toString();
    }

    @Override
    public int getCount() {
        // Returns the AR type id, 1 or 2, kept in the tag by initViews and setArType.
        return Integer.parseInt(arTypeText.getTag().toString());
    }

    @Override
    public boolean isEnabled() {
        // The checkbox state is kept in the tag: non-null means checked, and onClick toggles it.
        return null != checkText.getTag();
    }

    @Override
    public String getId() {
        // A blank theme falls back to a fixed default text.
        if (themeEdit.getText().toString() != null) {
            if (!"".equals(themeEdit.getText().toString())) {
                return themeEdit.getText().toString();
            }
        }
        return "前方高能,红包来袭!";
    }

    public String getRedType() {
        return redType;
    }


    @Override
    public void onClick(View v) {
        // A click that AppUtils.isRapidRepeat(400) reports as a rapid repeat is dropped before any
        // branch runs.
        if (AppUtils.isRapidRepeat(400)) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_inc://个数+1
                if (AppUtils.isEmptyString(getDescription())) {
                    ToastUtils.show(R.string.toast_input_redpacket_money);
                } else if (AppUtils.validateNumericString(getDescription()) == 0) {
                    // A count is only raised while it is below 9999 and the amount per packet at
                    // the current count is at least 1. The count watcher then checks the new
                    // count: amount 10 at count 10 passes here, becomes 11, and the watcher
                    // restores 10 with a toast since 10 / 11 is below 1.
                    float sum = Float.parseFloat(getDescription());
                    if (sum <= 0) {
                        ToastUtils.show(R.string.toast_min_money);
                    } else {
                        String temp = getName();
                        if (!AppUtils.isEmptyString(temp)) {
                            int count = Integer.parseInt(temp);
                            if (count < 9999) {
                                if (sum / count < 1) {
                                    ToastUtils.show(R.string.toast_min_redpacket);
                                } else {
                                    numEdit.setText("" + (count + 1));
                                    numEdit.setSelection(numEdit.length());
                                }
                            }
                        }
                    }
                }
                break;
            case R.id.iv_desc://个数-1
                if (AppUtils.isEmptyString(getDescription())) {
                    ToastUtils.show(R.string.toast_input_redpacket_money);
                } else if (AppUtils.validateNumericString(getDescription()) == 0) {
                    // A count is only lowered while it is above 1; an empty count is set to 1.
                    // Lowering it can only raise the amount per packet.
                    float sum = Float.parseFloat(getDescription());
                    if (sum <= 0) {
                        ToastUtils.show(R.string.toast_min_money);
                    } else {
                        String temp = getName();
                        if (!AppUtils.isEmptyString(temp)) {
                            int count = Integer.parseInt(temp);
                            if (count > 1) {
                                if (sum / count < 1) {
                                    ToastUtils.show(R.string.toast_min_redpacket);
                                } else {
                                    numEdit.setText("" + (count - 1));
                                    numEdit.setSelection(numEdit.length());
                                }
                            }
                        } else {
                            numEdit.setText("" + 1);
                            numEdit.setSelection(numEdit.length());
                        }
                    }
                }
                break;
            case R.id.tv_check:
                // The tag is both the checked state read by isEnabled and the toggle condition;
                // the drawable follows it.
                if (v.getTag() == null) {
                    checkText.setTag("true");
                    checkText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_select, 0, 0, 0);
                } else {
                    checkText.setTag(null);
                    checkText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_unselect, 0, 0, 0);
                }
                break;
            case R.id.red_edit_submit_bt:

                if (mController.validateInput(true)) {

                    Intent intent = getIntent();
                    // Submitting needs the intent to carry "lat" and "lon" as numeric strings; a
                    // missing or non-numeric value makes Double.valueOf throw. "valueDistance"
                    // defaults to 3 when absent.
                    Double latitude = Double.valueOf(intent.getStringExtra("lat"));
                    Double longitude = Double.valueOf(intent.getStringExtra("lon"));
                    double valueDis = intent.getDoubleExtra("valueDistance", 3);

                    String distributionType;
                    // Distribution type "1" is sent when isNearby reports the position within the
                    // given distance, "0" otherwise.
                    if (AppUtils.isNearby(latitude, longitude, valueDis)) {
                        distributionType = "1";
                    } else {
                        distributionType = "0";
                    }

                    mController.submitOrder(distributionType);
                }
                break;
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.rl_ar:
                // The popup reports the chosen AR type back through onResult with type 0x9f.
                PopupManager pm = new PopupManager(this);
                pm.showArPopup(arTypeText, this);
                break;
            case R.id.red_type_tv:
                if ("1".equals(redType)) {
                    redTypeText.setText("改为拼手气红包");
                    tipText.setText(getResources().getString(R.string.red_common_tip));
                    redType = "2";
                } else {
                    redTypeText.setText("改为等额红包");
                    tipText.setText(getResources().getString(R.string.red_psq_tip));
                    redType = "1";

                }
            default:
                break;
        }
    }

    /**
     * Only ids 1 and 2 change the tag and label; any other id leaves the current AR type in place.
     */
    private void setArType(int id) {
        switch (id) {
            case 1:
                arTypeText.setTag(1);
                arTypeText.setText(R.string.tv_ar1);
                break;
            case 2:
                arTypeText.setTag(2);
                arTypeText.setText(R.string.tv_ar2);
                break;
        }
    }

    @Override
    public void refresh() {
        finish();
    }

    @Override
    public Object getParam(int type) {
        return null;
    }

    @Override
    public void onResult(Object result, int type) {
        switch (type) {
            // The result for this type is the AR id as an Integer, which is unboxed into
            // setArType; other types are ignored.
            case 0x9f: // 设置AR
                setArType((Integer) result);
                break;
        }
    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

    /**
     * 关闭动画
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called right after the activity finishes to replace its exit animation with the
        // slide-down; 0 means no special animation for the screen underneath.
        overridePendingTransition(0, R.anim.push_bottom_out);

    }

    /**
     * Receives the order code. It hides the loading indicator and opens PayActivity with the raw
     * amount text under the "muney" key, pay mode 2 and the order code.
     */
    @Override
    public void setSubtitle(String obj) {
        clear();
        Intent intent = new Intent(SApplication.getInstance(), PayActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("muney", getDescription());
        intent.putExtra("payMode", 2);
        intent.putExtra("orderCode", obj);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, 0);
    }

    BroadcastReceiver orderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the query-order action is acted on, and it just hides the loading indicator.
            if ("com.privivia.channel.constant.ACTION_QUERY_ORDER".equals(intent.getAction())) {
                clear();
            }
        }
    };

    private void registerOrderReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.privivia.channel.constant.ACTION_QUERY_ORDER");
        registerReceiver(orderReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super pairs with the single registration made in bindListeners.
        unregisterReceiver(orderReceiver);
        super.onDestroy();
    }

    /**
     * Returning "" drops the typed text and returning null keeps it. A "." typed into an empty
     * field rewrites the field to start with "0" and puts the cursor after the dot.
     */
    private class AmountInputFilter implements InputFilter {
        public AmountInputFilter() {
            super();
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            if (source.toString().equals(".") && dstart == 0 && dend == 0) {
                sumEdit.setText("0" + source + dest);
                sumEdit.setSelection(2);
            }

            // While the field is exactly "0", anything but "." is rejected, so "05" cannot be
            // typed.
            if (dest.toString().equals("0") && !source.toString().equals(".")) {
                return "";
            }

            boolean flag = source.toString().matches("[0-9]");
            // The length counts the dot and the characters after it: "12.3" gives 4 - 2 = 2, so
            // only digits are accepted, which blocks a second dot. "12.34" gives 3. There an
            // insert is allowed only when at least 3 characters follow the cursor, so the whole
            // part can still grow but a third decimal cannot be added.
            int length = dest.length() - dest.toString().indexOf(".");

            if (dest.toString().indexOf(".") != -1 && length > 0 && length <= 2) {
                if (!flag) {
                    return "";
                }
            } else if (dest.toString().indexOf(".") != -1 && length > 2) {
                if (dest.length() - dstart < 3) {
                    return "";
                }
            }
            return null;
        }
    }
}
