/*
 * Non-cancelable input dialog that asks for a password and hands the trimmed text to a Callback.
 * The AlertDialog and its views are built in the constructor. show attaches a confirm handler and
 * a back-key handler bound to that call's callback, then displays the dialog. Confirm reaches
 * onConfirm only after validatePassword passes; back dismisses the dialog and reports onCancel.
 * The dialog stays open after onConfirm, so callers close it through dismiss.
 */
package com.privivia.channel.utils.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.utils.AppUtils;

public class PasswordDialog {
    private AlertDialog dialog;

    private EditText passwordInput;

    private TextView promptView;
    private Button confirmButton;


    private Context context;

    private boolean busy = false;
    private boolean locked = false;

    public PasswordDialog(Context context) {
        this.context = context;
        initViews();
    }

    private void initViews() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.inputDialog);
        View view = View.inflate(context, R.layout.view_popup_window_login_password, null);
        builder.setView(view);
        // Built-in cancellation is off; the key listener set in show handles the back key itself,
        // so that onCancel is still delivered.
        builder.setCancelable(false);
        dialog = builder.create();

        passwordInput = (EditText) view.findViewById(R.id.edt_login_password);
        promptView=(TextView)view.findViewById(R.id.txt_prompt);
        confirmButton = (Button) view.findViewById(R.id.btn_confirm);


        passwordInput.setFocusable(true);
        passwordInput.setFocusableInTouchMode(true);
        passwordInput.requestFocus();

    }


    public void show(final Callback callback) {
        confirmButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each click runs two throttle checks: isRapidRepeat(400) here and
                // isRapidRepeat(500) inside validatePassword. If either returns true, the click is
                // dropped.
                if (AppUtils.isRapidRepeat(400)) {
                    return;
                }
                if (callback != null && validatePassword()) {
                    callback.onConfirm(passwordInput.getText().toString().trim());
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
                        // Returning true consumes the back key, so the dialog's default handling
                        // does not also run.
                        return true;
                }
                return false;
            }
        });
        dialog.show();
    }


    /**
     * Returns false without a toast when throttled. Returns false with a toast when the trimmed
     * password is empty, so input made only of spaces fails. Otherwise returns true.
     */
    private boolean validatePassword() {
        String password = passwordInput.getText().toString().trim();
        if (AppUtils.isRapidRepeat(500)) {
            return false;
        } else if (AppUtils.isEmptyString(password)) {
            SApplication.showToastRes(R.string.toast_pwd_maxlength);
            return false;
        }
        return true;
    }


    public void setPrompt(String string){
        promptView.setText(string);
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public interface Callback{
        void onConfirm(String password);

        void onCancel(Object object);
    }
}
