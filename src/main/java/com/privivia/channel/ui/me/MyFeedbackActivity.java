/*
 * Checks the feedback text and posts it as the "content" field from a background AsyncTask,
 * keeping the loading dialog up for the whole round trip. The reply is parsed as JSON: a true
 * "success" shows a toast and closes the page, an empty reply is reported as a network error, and
 * anything else, a parse failure included, as a server error.
 */
package com.privivia.channel.ui.me;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.network.http.JsonHttpClient;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 吐槽：sends the user's feedback text to the server.
 */
public class MyFeedbackActivity extends SwipeBackActivity implements View.OnClickListener {
    private EditText feedbackEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_feedback);
        initTitleBar(R.string.title_my_feedback, true);
        setRightText(R.string.tv_finish);
        findViewById(R.id.app_title_left_tv).setOnClickListener(this);
        findViewById(R.id.app_title_right_tv).setOnClickListener(this);
        feedbackEdit = (EditText) findViewById(R.id.et_feedback);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;
            case R.id.app_title_right_tv:
                String content = feedbackEdit.getText().toString().trim();
                // The text is trimmed first, so feedback made only of spaces is refused with the
                // hint toast.
                if (TextUtils.isEmpty(content)) {
                    SApplication.showToast(R.string.hint_feedback);
                } else {
                    new SendFeedbackTask(content).execute();
                }
                break;
        }
    }

    /**
     * A non-static inner class, so onPostExecute can call the activity's hideLoading and finish;
     * it keeps the activity referenced until the task ends.
     */
    class SendFeedbackTask extends AsyncTask<Void, Void, String> {
        private String content;

        SendFeedbackTask(String content) {
            this.content = content;
        }

        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected String doInBackground(Void... params) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("content", content);
            // Runs off the main thread; the returned string goes to onPostExecute on the main
            // thread.
            return JsonHttpClient.postStringMap(map, "https://api.service.example/user/feedback");
        }

        @Override
        protected void onPostExecute(String result) {
            hideLoading();
            // Covers both a null and an empty reply.
            if (TextUtils.isEmpty(result)) {
                SApplication.showToast(R.string.net_exception);
                return;
            }
            try {
                // A missing "success" key reads as false and so is treated as a server error.
                if (new JSONObject(result).optBoolean("success", false)) {
                    SApplication.showToast(R.string.toast_feedback_success);
                    finish();
                } else {
                    SApplication.showToast(R.string.toast_server_exception);
                }
            } catch (Exception e) {
                e.printStackTrace();
                SApplication.showToast(R.string.toast_server_exception);
            }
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
