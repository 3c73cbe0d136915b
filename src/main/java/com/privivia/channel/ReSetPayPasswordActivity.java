/*
 * Resets the pay password in two steps on one screen. The user first enters the current six-digit
 * password, and submitPassword asks the presenter to verify it. Result 164 switches the screen to
 * setting a new password: it clears the grid and changes the tip and the title, so the next submit
 * calls setNewPassword instead. Result 2 ends the screen. getTaskData(2) supplies the password
 * entered last. Separately, popupCallback receives a login password from a popup, and
 * CheckPasswordTask posts it to the check endpoint and records `verified` on success.
 */
package com.privivia.channel;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privivia.channel.presenter.BasePresenter;
import com.privivia.channel.presenter.PayPasswordPresenter;
import com.privivia.channel.network.http.HttpUtils;
import com.privivia.channel.utils.CommonUtils;
import com.privivia.channel.utils.PopupCallback;
import com.privivia.channel.view.PopupHelper;
import com.privivia.channel.view.password_view.GridPasswordView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ReSetPayPasswordActivity extends SwipeBackActivity implements View.OnClickListener {

	private PayPasswordPresenter presenter;
	private GridPasswordView passwordView;

	private EditText codeInput;
	private TextView tipText, failureText;
	
	/**
	 * verified is set only by a successful login-password check and is reported through
	 * popupCallback; settingNew stays false until result 164 and selects the presenter call that
	 * submit makes.
	 */
	private boolean verified, settingNew;
	
	/**
	 * Grid entry taken at the last submit; getTaskData hands it out for id 2.
	 */
	private String inputPassword;
    private boolean submitted = false;
    /**
     * Login password from the popup, set by popupCallback just before CheckPasswordTask reads it.
     */
    public String password;
    private PopupWindow popupWindow;
    private TextView popupTip;
    private Handler handler = new Handler();
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_pay_password);
		initViews();
		initPresenter();
		initListeners();
	}

	private void initViews() {
		setTitleBar(R.string.title_reset_paypwd, true);
		
		passwordView = (GridPasswordView) findViewById(R.id.verify_password);
		codeInput = (EditText) findViewById(R.id.edt_code);
		failureText = (TextView) findView(R.id.tv_failure);
		tipText = (TextView) findViewById(R.id.tv_tip);
	    tipText.setText(R.string.tv_input_paypwd);
	}

	private void initPresenter() {
		presenter = new PayPasswordPresenter(this);
	}

	private void initListeners() {
		findViewById(R.id.btn_confirm).setOnClickListener(this);
		passwordView.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
			
			@Override
			public void onTextChanged(String psw) {
			    // Hides the failure message shown by result 165 as soon as the entry changes.
			    failureText.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onInputFinish(String str) {

			}
		});
	}

	@Override
	public void onClick(View v) {
	    // Nothing is handled when CommonUtils.isFastClick(400L) returns true.
	    if (!CommonUtils.isFastClick(400L)) {
    		switch (v.getId()) {
    		case R.id.btn_confirm:
    			submitted = true;
    			if (submitted) {
    			    submitPassword();
    			}
    			break;
    
    		case R.id.app_title_left_tv:
    			finish();
    			break;
    
    		default:
    			break;
    		}
	    }
	}

	/**
	 * An empty entry or one not exactly 6 characters long shows a toast and makes no presenter
	 * call; otherwise the call depends on which step the screen is in.
	 */
	private void submitPassword() {
		inputPassword = passwordView.getPassWord();
		if (CommonUtils.isEmpty(inputPassword)) {
			SApplication.showErrorToast((Object) "支付密码不能为空");
		} else if (inputPassword.length() != 6) {
			SApplication.showErrorToast((Object) "支付密码不足6位");
		} else {
		    if (settingNew) {
		        presenter.setNewPassword();
            } else {
                presenter.verifyPassword();
            }
		}
	}

	@Override
	public Object getTaskData(int id) {
		Object data = null;
		switch (id) {
		case 2:
			data = inputPassword;
			break;

		default:
			break;
		}
		return data;
	}

	/**
	 * Id 1 shows loading, id 2 finishes, id 3 only hides loading, id 164 moves to the new-password
	 * step, and id 165 clears the grid and shows the failure text.
	 */
	@Override
	public void onTaskResult(Object data, int id) {
		switch (id) {
		case 1:
			showLoading();
			break;

		case 2:
			hideLoading();
			finish();
			break;

		case 3:
		    hideLoading();
			break;

		case 164:
		    hideLoading();
			settingNew = true;
			passwordView.clearPassword();
			tipText.setText(R.string.tv_input_six_paypwd);
			tipText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
			setTitleBar(R.string.title_set_paypwd, true);
			break;
		
		case 165:
		    passwordView.clearPassword();
			failureText.setVisibility(View.VISIBLE);
			hideLoading();
			break;
		default:
			break;
		}
	}

	@Override
	protected BasePresenter getPresenter() {
		return presenter;
	}

	private class CheckPasswordTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			return checkPassword(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onCheckResult(result);
		}

		protected String checkPassword(String... params) {
			HashMap<String, String> params1 = new HashMap<>();
			// Reads the field when the task runs, not a parameter passed to execute.
			params1.put("userPwd", password);
			return HttpUtils.post(params1, "https://api.host.example/user/password/check");
		}

		/**
		 * On success it clears the popup tip, sets both flags and dismisses the popup; otherwise
		 * it puts an error text in the tip, and a reply that is not JSON is only printed.
		 */
		protected void onCheckResult(String result) {
			Log.e("lg", "result====" + result);
			try {
				JSONObject json = new JSONObject(result);
				if (json.optBoolean("success", false)) {
				    popupTip.setText("");
				    submitted = true;
		            verified = true;
				    if (popupWindow != null) {
				        popupWindow.dismiss();
			        }
				} else {
				    popupTip.setText("登录密码不正确");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			super.onPostExecute(result);
		}
	}
	
	private Runnable showPopupRunnable = new Runnable() {

        @Override
        public void run() {
            View rootView = findViewById(R.id.activityBase);
            PopupHelper.show(ReSetPayPasswordActivity.this, rootView, popupCallback);
        }
    };

    private PopupCallback popupCallback = new PopupCallback() {

        @Override
        public void onSubmit(Object data, View contentView) {
            // The payload is an array holding the popup window at index 0 and the typed password
            // at index 1; contentView is the TextView used for the tip.
            Object[] arrs = (Object[]) data;
            popupWindow = (PopupWindow) arrs[0];
            password = (String) arrs[1];
            popupTip = (TextView) contentView;
            
            new CheckPasswordTask().execute();
        }

		@Override
		public boolean isVerified() {
			return verified;
		}
        
    };
}
