/*
 * Lets the user edit one profile text, the nickname or the signature, chosen by the "type" extra
 * and prefilled from "oldContent". Tapping the right title text calls submit, which rejects empty
 * input, closes on unchanged input, and otherwise starts ModifyInfoTask to post the text to the
 * endpoint for that type. On a success response the task sends two profile-change broadcasts,
 * saves the nickname locally for type 0, returns the text to the caller as "newContent" and
 * finishes.
 */
package com.privivia.channel.ui.me;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.network.http.FileLogger;
import com.privivia.channel.network.http.JsonHttpClient;
import com.privivia.channel.unread.ChannelDatabase2;

import java.util.HashMap;

import org.json.JSONObject;

public class UpdateMyInfoActivity extends SwipeBackActivity implements View.OnClickListener {

    private EditText editText;
    private int type;
    private String oldContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_my_info);
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra leaves type at 0, so the screen opens in nickname mode.
            type = intent.getIntExtra("type", 0);
            oldContent = intent.getStringExtra("oldContent");
        }
        initView();
    }

    private void initView() {
        setRightText(R.string.save);
        // Each branch hides one of the two edit fields and binds editText to the other, so the
        // rest of the class works with a single field.
        if (type == 0) {// 修改昵称
            findViewById(R.id.modify_text).setVisibility(View.GONE);
            editText = (EditText) findViewById(R.id.modify_text2);
            editText.setText(oldContent);
            setTitleBar(R.string.update_nickname, true);
            editText.setSingleLine(true);
            // Nicknames are capped at 12 characters and kept to one line.
            editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(12)});
        } else if (type == 1) {// 修改签名
            findViewById(R.id.modify_text2).setVisibility(View.GONE);
            editText = (EditText) findViewById(R.id.modify_text);
            editText.setText(oldContent);
            setTitleBar(R.string.update_signature, true);
            // Signatures are capped at 50 characters, and NewlineFilter drops typed newlines.
            editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50), new NewlineFilter()});
        }
        editText.setVisibility(View.VISIBLE);
        editText.setSelection(editText.length()); // 设置EditText光标的位置于文字的后面
    }

    @Override
    public Object getParam(int id) {
        return null;
    }

    @Override
    public void onResult(Object obj, int what) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;

            case R.id.app_title_right_tv:
                submit();
                break;
        }
    }

    private void submit() {
        // The text is trimmed before checking, so input made only of spaces counts as empty: "  "
        // becomes "" and shows the warning for the current type.
        String content = editText.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            if (type == 0) {// 昵称
                SApplication.showToast(R.string.myinfo_modify_nickname_warning);
            } else if(type == 1){
                SApplication.showToast(R.string.myinfo_modify_signature_warning);
            }
        } else if(content.equals(oldContent)){
			finish();
		} else {
            new ModifyInfoTask().execute();
        }
    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

    class ModifyInfoTask extends AsyncTask<Void, Void, String> {
        /**
         * The text is read when the task is built on the UI thread, so the background request uses
         * this snapshot and never touches the view itself.
         */
        String content = editText.getText().toString().trim();

        @Override
        protected String doInBackground(Void... params) {
            return postInfo(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onResponse(result);
        }

        @Override
        protected void onPreExecute() {
        }

        protected String postInfo(Void... params) {
            HashMap<String, String> postParams = new HashMap<>();
            // The URL and the form key both depend on type: "nickName" for 0, "signature" for 1.
            String url = "";
            if (type == 0) {// 修改昵称
                url = "https://api.service.example/user/nickName/modify";
                postParams.put("nickName", content);
            } else if (type ==  1){// 修改签名
                url = "https://api.service.example/user/signature/modify";
                postParams.put("signature", content);
            }
            String result = JsonHttpClient.postStringMap(postParams, url);
            return result;
        }

        protected void onResponse(String result) {
            // An empty response is treated as a network error, and the screen stays open so the
            // user can retry.
            if (TextUtils.isEmpty(result)) {
                SApplication.showToast(R.string.net_exception);
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(result);
                // getBoolean throws when "success" is missing or is not a boolean, which leads to
                // the server-error toast in the catch block.
                boolean success = jsonObject.getBoolean("success");
                if (success) {
                    // The first broadcast only signals a change. The second one carries the new
                    // text as "data" and a code: 1 for nickname, 4 for signature.
                    SApplication.getInstance().sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_MYINFO_CHANGE"));
                    Intent intent = new Intent("com.privivia.channel.constant.ACTION_MODIFY_MYINFO");
                    intent.putExtra("data", editText.getText().toString().trim());
                    if (type == 0) {// 昵称
                        intent.putExtra("type", 1);
                        // Only the nickname is written to the local database.
                        ChannelDatabase2.getInstance().updateNickName(editText.getText().toString().trim());
                    } else {// 签名
                        intent.putExtra("type", 4);
                    }
                    SApplication.getInstance().sendBroadcast(intent);
                    // The returned "newContent" is the text without trimming, unlike the "data"
                    // sent in the broadcast.
                    setResult(RESULT_OK, new Intent().putExtra("newContent", editText.getText().toString()));
                    finish();
                } else {
                    SApplication.showToast(R.string.modify_fail);

                }
            } catch (Exception e) {
                e.printStackTrace();
                SApplication.showToast(R.string.toast_server_exception);
                FileLogger.getInstance().logException(e,
                        "服务忙，请稍后再连接" + "https://api.service.example/user/nickName/modify");
            }
        }
    }

    /**
     * Rejects newline input and passes any other input through as a plain string. When the
     * inserted text equals "\n", it returns the part of dest being replaced, so the field stays
     * unchanged. Otherwise dest.subSequence(dstart, dstart) is empty, so the result is just source
     * as a String, which drops its spans. For example, typing "a" gives back "a".
     */
    class NewlineFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (source.equals("\n")) {
                return dest.subSequence(dstart, dend);
            } else {
                return dest.subSequence(dstart, dstart) + source.toString();
            }
        }
    }

}
