/*
 * Collects a name and an ID card number and checks them locally. It then asks the server through
 * PindaoApi.zhimaCertify for a certification URL, opens that URL in ZhimaWebviewActivity and
 * closes itself.
 */
package com.privivia.channel.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.ui.webview.ZhimaWebviewActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ZhimaAuthenticationActivity extends SwipeBackActivity implements View.OnClickListener{
	private EditText nameEdit, idCardEdit;
	private TextView authButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zhima);
		setTitleTextWithBack("申请芝麻信用", true);
		nameEdit = (EditText) findViewById(R.id.et_name);
		idCardEdit = (EditText) findViewById(R.id.et_idcard);
		authButton = (TextView) findViewById(R.id.renzheng);
		authButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(TextUtils.isEmpty(nameEdit.getText())) {
					showToast("请填写姓名");
					return;
				}
				// Because && binds tighter than ||, this reads as: empty, or a trimmed length that
				// is neither 18 nor 15. A 17-character number is rejected, while 15 or 18
				// characters pass.
				if(TextUtils.isEmpty(idCardEdit.getText()) || idCardEdit.getText().toString().trim().length() != 18 && idCardEdit.getText().toString().trim().length() != 15) {
					showToast("请填写正确的身份证号");
					return;
				}
				PindaoApi.zhimaCertify(nameEdit.getText().toString().trim(), idCardEdit.getText().toString().trim(), new HttpCallbacks.ResponseListener(){

					@Override
					public void onSuccess(Object obj) {
						JSONObject jb = null;
						try {
							jb = new JSONObject(obj.toString());
						} catch (JSONException e) {
							e.printStackTrace();
							// A response that cannot be parsed ends the flow with no message, and
							// the screen stays open.
							return;
						}
						// Parsing succeeded here, so jb is set.
						String url = jb.optString("url");
						Intent intent = new Intent(ZhimaAuthenticationActivity.this, ZhimaWebviewActivity.class);
						intent.putExtra("url", url);
						startActivity(intent);
						finish();
					}

					@Override
					public void onFailure(Object obj) {

					}
				});
			}
		});
	}
	
	@Override
	public Object getParam(int id) {
		return null;
	}

	@Override
	public void onResult(Object obj, int what) {

	}

	@Override
	protected ChannelPresenter getController() {
		return null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.app_title_left_tv:
			finish();
			break;

		default:
			break;
		}
		
	}

}
