/*
 * Loads the starting text into one EditText with the cursor at its end, and on the right title
 * button returns the trimmed text as a RESULT_OK result. The title is the "title" extra when
 * present, otherwise defaultTitle, which subclasses override to change only that fallback.
 */
package com.privivia.channel.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.SwipeBackActivity;

/**
 * Edits a description text: "data" is the text to start from, "type" 2 a prize description and
 * anything else an activity or game description, "title" an optional title. The edited text goes
 * back under "data".
 */
public class EditActiviteDescActivity extends SwipeBackActivity implements View.OnClickListener {

    private EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_activite_desc);
        String title = getIntent().getStringExtra("title");
        // A non-null "title" extra always wins over defaultTitle.
        setTitleTextWithBack(title == null ? defaultTitle() : title, true);
        setRightButtonText(R.string.btn_complete);
        editText = (EditText) findViewById(R.id.edit_activite_desc);
        String data = getIntent().getStringExtra("data");
        if (data != null) {
            editText.setText(data);
            // Puts the cursor after the last character so typing continues the existing text.
            editText.setSelection(editText.length());
        }
    }

    protected String defaultTitle() {
        // A missing "type" reads as 0 and so gets the activity-description title.
        return getIntent().getIntExtra("type", 0) == 2 ? "奖品说明" : "活动说明";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                // Closing without setResult leaves the caller with RESULT_CANCELED and no data.
                finish();
                break;
            case R.id.app_title_right_tv:
                // Leading and trailing spaces are dropped from the returned text.
                setResult(RESULT_OK, new Intent().putExtra("data", editText.getText().toString().trim()));
                finish();
                break;
        }
    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

    @Override
    public Object getParam(int code) {
        return null;
    }

    @Override
    public void onResult(Object result, int requestType) {

    }
}
