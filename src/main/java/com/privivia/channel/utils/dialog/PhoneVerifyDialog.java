/*
 * Non-cancelable dialog that collects a phone number and an SMS code, can request that code
 * through PindaoApi, and passes both trimmed values to a Callback. show wires the submit, close,
 * resend and back-key handlers plus two text watchers. The watchers keep phoneValid and codeValid
 * in step with the input lengths. refreshButtons turns those two flags into button backgrounds and
 * the submit button's enabled state. Submit and resend also run validateInputs, which checks
 * format and shows a toast on the first failure.
 */
package com.privivia.channel.utils.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.view.ClearEditText;
import com.privivia.channel.view.PressButton;
import com.privivia.channel.view.TimeButton;

public class PhoneVerifyDialog {
    private AlertDialog dialog;
    private ClearEditText phoneInput;
    private EditText codeInput;
    private TimeButton resendButton;
    private PressButton submitButton;
    private ImageView closeButton;


    private Context context;

    /**
     * Length-only flags kept by the text watchers. They drive refreshButtons but not
     * validateInputs, which rechecks the text on its own.
     */
    private boolean phoneValid = false;
    private boolean codeValid = false;



    public PhoneVerifyDialog(Context context) {
        this.context = context;
        initViews();
    }


    private void initViews() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.inputDialog);
        View view = View.inflate(context, R.layout.view_encrypted_phone_dialog, null);
        builder.setView(view);
        builder.setCancelable(false);
        dialog = builder.create();

        phoneInput = (ClearEditText) view.findViewById(R.id.epd_security_mobile);
        codeInput = (EditText) view.findViewById(R.id.edt_code);
        resendButton=(TimeButton) view.findViewById(R.id.epd_reget);
        submitButton=(PressButton)view.findViewById(R.id.epd_ok_txt);
        closeButton = (ImageView) view.findViewById(R.id.epd_close);

        phoneInput.setFocusable(true);
        phoneInput.setFocusableInTouchMode(true);
        phoneInput.requestFocus();

    }


    public void show(final Callback callback) {
        submitButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (AppUtils.isRapidRepeat(400)) {
                    return;
                }
                // validateInputs(2) checks both the phone and the code. The dialog stays open
                // after onSubmit, so the caller dismisses it.
                if (callback != null && validateInputs(2)) {
                    callback.onSubmit(phoneInput.getText().toString().trim(),codeInput.getText().toString().trim());
                }
            }
        });

        // The close icon and the back key both dismiss the dialog and report onCancel with null.
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PhoneVerifyDialog.this.dismiss();
                if(callback!=null){
                    callback.onCancel(null);
                }
            }
        });

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the raw, untrimmed length is checked here. Ten characters leave phoneValid
                // false, and the eleventh sets it; format is checked later by
                // AppUtils.isValidPhone.
                if(s.toString().length()==11){
                    phoneValid=true;
                }else {
                    phoneValid=false;
                }
                refreshButtons();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Exactly six characters set codeValid; a seventh clears it again.
                if(s.toString().length()==6){
                    codeValid=true;
                }else {
                    codeValid=false;
                }
                refreshButtons();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        resendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isRapidRepeat(400)) {
                    return;
                }
                // validateInputs(1) checks only the phone, so a code can be requested before any
                // code is typed.
                if ( validateInputs(1)){
                    requestCode();
                }
            }
        });

        dialog.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        dismiss();
                        if (callback != null) {
                            callback.onCancel(null);
                        }
                        return true;
                }
                return false;
            }
        });
        dialog.show();
    }


    /**
     * The resend button's background follows phoneValid only while resendButton.getButtonState()
     * is true; otherwise its current background is left alone. The two submit conditions are
     * complements. Submit gets bg_recd_yellow_fill and is enabled only when both flags hold. In
     * every other case it gets bg_recd_gray_fill and is disabled.
     */
    private void refreshButtons(){
        if (phoneValid&&resendButton.getButtonState()){
            resendButton.setBackgroundResource(R.drawable.frame_rectangle_round_yellow);
        }
        if (!phoneValid&&resendButton.getButtonState()){
            resendButton.setBackgroundResource(R.drawable.frame_rectangle_round_grey);
        }

        if (phoneValid&&codeValid){
            submitButton.setBackgroundResource(R.drawable.bg_recd_yellow_fill);
            submitButton.setEnabled(true);
        }
        if (!phoneValid||!codeValid){
            submitButton.setBackgroundResource(R.drawable.bg_recd_gray_fill);
        submitButton.setEnabled(false);}
    }


    /**
     * Flag 1 validates the phone only; flag 2 also requires a non-empty code of exactly six
     * characters. Checks run in order: throttle, empty phone, phone format, then code. The first
     * failure returns false, with a toast in every case except the throttle.
     */
    private boolean validateInputs(int flag) {
        String phone = phoneInput.getText().toString().trim();
        String code=codeInput.getText().toString().trim();
        if (AppUtils.isRapidRepeat(500)) {
            return false;
        } else if (AppUtils.isEmptyString(phone)) {
            SApplication.showToastRes(R.string.toast_phone_empty);
            return false;
        } else if (!AppUtils.isValidPhone(phone)) {
            SApplication.showToastRes(R.string.type_input_phone_format);
            return false;
        }else {
            if (flag==2){
                if (AppUtils.isEmptyString(code)){
                    SApplication.showToastRes(R.string.type_sms_code_not_null);
                    return false;
                }else if (code.length()!=6){
                    SApplication.showToastRes(R.string.toast_sms_code);
                    return false;
                }
            }
        }
        return true;
    }

    private void requestCode() {
        // The button is disabled while the request is in flight. On success the countdown takes
        // over; on failure the button is re-enabled for a retry.
        resendButton.setEnabled(false);
        PindaoApi.sendSmsByCode(phoneInput.getText().toString().trim(), "4", new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object object) {
                resendButton.startCountdown();
            }

            @Override
            public void onFailure(Object object) {
                resendButton.setEnabled(true);
            }
        });
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public interface Callback{
        void onSubmit(String phone,String code);

        void onCancel(Object object);
    }
}
