/*
 * Builds an AlertDialog around a custom two-button layout with an optional title and message. A
 * tap on either button is reported to a Callback, and then the dialog is dismissed. Each
 * constructor runs initViews first, because every view it touches is created there, then fills in
 * texts and visibilities for its variant. Listeners are attached in show, so the buttons do
 * nothing until show is called.
 */
package com.privivia.channel.utils.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.privivia.channel.R;

public class PlainTwoButtonDialog {
    private Context context;

    private AlertDialog dialog;

    private View contentView;

    private TextView titleView;
    private TextView messageView;

    private Button okButton;
    private Button cancelButton;

    public PlainTwoButtonDialog(Context context, String message) {
        this.context = context;
        initViews();
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }
    public PlainTwoButtonDialog(Context context, String message,String confirm,String cancle) {
        this.context = context;
        initViews();
        messageView.setText(message);
        okButton.setText(confirm);
        cancelButton.setText(cancle);
        messageView.setVisibility(View.VISIBLE);
    }
    public PlainTwoButtonDialog(Context context, String title, String message) {
        this.context = context;
        initViews();
        titleView.setText(title);
        messageView.setText(message);
        titleView.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.VISIBLE);
    }

    /**
     * The int parameter is not read. It only gives this single-button variant, with the cancel
     * button GONE, a signature of its own.
     */
    public PlainTwoButtonDialog(Context context, String message,String okText,int flag) {
        this.context = context;
        initViews();
        messageView.setText(message);
        okButton.setText(okText);
        messageView.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
    }

    private void initViews() {
        dialog = new AlertDialog.Builder(context).create();
        contentView = View.inflate(context, R.layout.tp_view_two_button, null);
        okButton = (Button) contentView.findViewById(R.id.btn_ok);
        cancelButton = (Button) contentView.findViewById(R.id.btn_cancel);
        titleView = (TextView) contentView.findViewById(R.id.tv_title);
        messageView = (TextView) contentView.findViewById(R.id.tv_msg);

        // Default labels; constructors that receive button texts overwrite them afterwards.
        okButton.setText("确认");
        cancelButton.setText("取消");
    }

    public void show(final Callback callback) {
        contentView.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                    // The callback runs first and the dialog is dismissed after it returns.
                    callback.onConfirm();
                dialog.dismiss();
            }
        });
        contentView.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                    callback.onCancel();
                dialog.dismiss();
            }
        });
        // setContentView comes after show because an AlertDialog installs its own layout when it
        // is first created during show, which would replace content set earlier.
        dialog.show();
        dialog.setContentView(contentView);
    }

    public interface Callback {
        void onConfirm();
        void onCancel();
    }
}
