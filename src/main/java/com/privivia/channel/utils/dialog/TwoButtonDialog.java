/*
 * Builds an AlertDialog from a custom two-button layout and reports which button was tapped to a
 * Callback before dismissing. The four constructors differ only in which of the title, message and
 * cancel button they show. Each calls initViews first, since the views they configure are created
 * there.
 */
package com.privivia.channel.utils.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.privivia.channel.R;

public class TwoButtonDialog {
    private Context context;

    private AlertDialog dialog;

    private View contentView;

    private TextView titleView;
    private TextView messageView;

    private Button okButton;
    private Button cancelButton;


    public TwoButtonDialog(Context context,String message){
        this.context = context;
        initViews();
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(message);
    }
    public TwoButtonDialog(Context context, String title, String message) {
        this.context = context;
        initViews();
        titleView.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.VISIBLE);
        titleView.setText(title);
        messageView.setText(message);
    }

    /**
     * The boolean is not read. It only separates this title, message and OK-only signature from
     * the two-string constructor.
     */
    public TwoButtonDialog(Context context, String title, String message,boolean gone) {
        this.context = context;
        initViews();
        titleView.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        titleView.setText(title);
        messageView.setText(message);
    }

    /**
     * Title-only variant: the message and the cancel button are hidden, leaving a single OK
     * button. The boolean again only selects the overload.
     */
    public TwoButtonDialog(Context context, String title, boolean gone) {
        this.context = context;
        initViews();
        titleView.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        titleView.setText(title);
    }

    private void initViews() {
        dialog = new AlertDialog.Builder(context).create();
        contentView = View.inflate(context, R.layout.view_channel_two_button, null);
        okButton = (Button) contentView.findViewById(R.id.btn_ok);
        cancelButton = (Button) contentView.findViewById(R.id.btn_cancel);
        titleView = (TextView) contentView.findViewById(R.id.tv_title);
        messageView = (TextView) contentView.findViewById(R.id.tv_msg);

        okButton.setText("确认");
        cancelButton.setText("取消");
    }

    public void show(final Callback callback) {
        // With a null callback, each button only dismisses the dialog. Otherwise the callback
        // receives null and runs before the dismissal.
        contentView.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callback!=null){
                    callback.onConfirm(null);
                }
                dialog.dismiss();
            }
        });
        contentView.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callback!=null){
                    callback.onCancel(null);
                }
                dialog.dismiss();
            }
        });
        // Content is set after show because the AlertDialog builds its own layout during the first
        // show, which would replace a view set before it.
        dialog.show();
        dialog.setContentView(contentView);
    }

    public interface Callback {
        void onConfirm(Object object);
        void onCancel(Object object);
    }
}
