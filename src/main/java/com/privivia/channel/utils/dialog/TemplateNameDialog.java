/*
 * The layout is built at construction and the button handlers in show(). Each show call replaces
 * the previous handlers with ones that capture the new listener.
 */
package com.privivia.channel.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;

/**
 * Asks for the name a game template is saved under. Confirming with a non-blank name hands the
 * trimmed name to the listener and closes; cancel just closes.
 */
public class TemplateNameDialog extends Dialog {

    private EditText nameInput;

    public TemplateNameDialog(Context context) {
        super(context, R.style.dialog1);
        setContentView(R.layout.dialog_template_name);
        nameInput = (EditText) findViewById(R.id.et_template_name);
    }

    public void show(final TemplateNameListener listener) {
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed before the blank check, so "  " counts as empty and " A " becomes "A".
                String name = nameInput.getText().toString().trim();
                if (name.length() == 0) {
                    // A blank name keeps the dialog open and shows a toast asking for a template
                    // name.
                    SApplication.showToastText("请输入模板名称");
                    return;
                }
                // The dialog closes before the listener is told, and onResult receives the name as
                // a String.
                dismiss();
                listener.onResult(name);
            }
        });
        show();
    }

    public interface TemplateNameListener {
        void onResult(Object data);
    }
}
