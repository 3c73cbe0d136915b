/*
 * Resets the pay password behind a login-password check. Half a second after start, a
 * PasswordDialog asks for the login password and PindaoApi.checkPassword verifies it; cancelling
 * closes the screen, and a wrong entry shows a prompt in the dialog. The first confirmed six-digit
 * entry goes to checkPayPassword. Once that succeeds, firstPasswordSet becomes true, the grid is
 * cleared and the title changes, and the next confirmed entry goes to modifyPayPassword, after
 * which the screen closes.
 */
package com.privivia.channel.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.network.http.HttpCallbacks.ResponseListener;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.utils.dialog.PasswordDialog;
import com.privivia.channel.utils.ToastUtils;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.view.password_view.GridPasswordView;

public class ReSetPayPasswordActivity extends SwipeBackActivity implements
		OnClickListener {
	private GridPasswordView passwordView;
	private TextView failureView;
	private TextView tipView;

	private boolean confirmed = false;
	/**
	 * Picks the request that submit sends; it stays false until checkPayPassword succeeds.
	 */
	private boolean firstPasswordSet = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_pay_password);
		initViews();
		sendDelayedInit();
		setListeners();
	}

	private void initViews() {
		initTitle(R.string.title_reset_paypwd, true);
		passwordView = (GridPasswordView) findViewById(R.id.verify_password);
		failureView = (TextView) findView(R.id.tv_failure);
		tipView = (TextView) findViewById(R.id.tv_tip);
		tipView.setText(R.string.tv_input_paypwd);
	}

	private void sendDelayedInit() {
		// Message 1 opens the login-password dialog 500 ms after start.
		handler.sendEmptyMessageDelayed(1, 500);
	}

	private void setListeners() {
		findViewById(R.id.btn_confirm).setOnClickListener(this);
		passwordView.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
			@Override
			public void onInputFinish(String s) {
			}

			@Override
			public void onTextChanged(String s) {
				// Any edit hides the failure text left by a rejected entry.
				failureView.setVisibility(View.INVISIBLE);
			}
		});
	}

	@Override
	public void onClick(View arg0) {
		// A click is dropped while AppUtils.isRapidRepeat(400) reports a repeat.
		if (AppUtils.isRapidRepeat(400)) {
			return;
		}
		switch (arg0.getId()) {
		case R.id.app_title_left_tv:
			finish();
			break;
		case R.id.btn_confirm:

			confirmed = true;

			if (confirmed && checkInput()) {
				submit();
			}
			break;
		}
	}

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				initPayDialog();
				break;
			}
		}
	};
	private String password;
	private PasswordDialog payDialog;

	private void initPayDialog() {
		payDialog = new PasswordDialog(this);
		// Confirming sends the input for verification; cancelling the dialog closes the whole
		// screen.
		payDialog.show(new PasswordDialog.Callback() {
			public void onConfirm(String input) {
				verifyPassword(input);
			}

			@Override
			public void onCancel(Object data) {
				finish();
			}

		});
	}

	private void verifyPassword(String pass) {
		PindaoApi.checkPassword(pass, new ResponseListener() {

			@Override
			public void onSuccess(Object d) {
				// Only success dismisses the dialog; on failure it stays open with a prompt so the
				// user can retry.
				payDialog.setPrompt("");
				confirmed = true;
				payDialog.dismiss();
			}

			@Override
			public void onFailure(Object d) {
				payDialog.setPrompt("登录密码不正确");
			}
		});
	}

	private boolean checkInput() {
		if ((AppUtils.isRapidRepeat(500)))
			return false;
		// Rejects an empty entry and any length other than six; for example, a five-digit entry
		// shows the length toast.
		password = passwordView.getPassWord();
		if (AppUtils.isEmptyString(password)) {
			SApplication.showToast((Object) "支付密码不能为空");
			return false;
		}
		if (password.length() != 6) {
			SApplication.showToast((Object) "支付密码不足6位");
			return false;
		}
		return true;
	}

	private void submit() {
		if (firstPasswordSet) {
			modifyPassword(password);
		} else {
			setPassword(password);
		}
	}

	private void modifyPassword(String pass) {
		showLoading();
		PindaoApi.modifyPayPassword(pass, new ResponseListener() {

			@Override
			public void onSuccess(Object d) {
				hideLoading();
				ToastUtils.show(R.string.toast_modify_success);
				finish();
			}

			@Override
			public void onFailure(Object d) {
				hideLoading();
			}
		});
	}

	private void setPassword(String pass) {
		showLoading();
		PindaoApi.checkPayPassword(pass, new ResponseListener() {

			@Override
			public void onSuccess(Object d) {
				hideLoading();
				firstPasswordSet = true;
				// Clearing the grid and changing the tip and title prepares it for the next entry,
				// which submit then sends to modifyPayPassword.
				passwordView.clearPassword();
				tipView.setText(R.string.tv_input_six_paypwd);
				tipView.startAnimation(AnimationUtils.loadAnimation(
						ReSetPayPasswordActivity.this, R.anim.push_left_in));
				initTitle(R.string.title_set_paypwd, true);
			}

			@Override
			public void onFailure(Object d) {
				hideLoading();
				// A rejected entry clears the grid and shows the failure text until the next edit.
				passwordView.clearPassword();
				failureView.setVisibility(View.VISIBLE);
			}
		});

	}

	@Override
	public Object getParam(int index) {
		return null;
	}

	@Override
	public void onResult(Object o, int index) {

	}

	@Override
	protected ChannelPresenter getController() {
		return null;
	}

}
