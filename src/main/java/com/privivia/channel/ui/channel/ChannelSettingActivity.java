/*
 * Shows and edits the settings of one channel. The tip and top switches are read from and saved to
 * the application object, and each change is announced by broadcast. The other fields come from a
 * ChannelSettingBean that the presenter delivers through onResult code 2, and nickname and
 * auto-reply edits made on TP_ChannelModifyInfoActivity are written back in onActivityResult.
 * Private-chat changes go to the presenter, which answers with code 101 on success or 102 to undo
 * the switch. Exiting shows progress with code 1, runs ChannelActionTask, and ends on code 3 or on
 * code 110, which also clears local channel data.
 */
package com.privivia.channel.ui.channel;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.bean.ChannelSettingBean;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.ChannelActionTask;
import com.privivia.channel.activity2.ChannelSettingPresenter;
import com.privivia.channel.ui.samechannel.TP_ChannelModifyInfoActivity;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.view.HorizontalListView;
import com.privivia.channel.view.SwitchView;

/**
 * Settings screen for one channel. The channel id comes from the "channel_id" extra, and the
 * presenter reports back through onResult codes.
 */
public class ChannelSettingActivity extends SwipeBackActivity implements
		View.OnClickListener {

	private TextView autoText, nicknameText;
	private CheckBox strangeCheck;
	private SwitchView topSwitch, tipSwitch, acceptSwitch;
	private ChannelSettingPresenter presenter;
	private View progressView;
	private HorizontalListView adminList;
	private RelativeLayout autoLayout;
	/**
	 * Set only by onResult code 2; startNicknameModify and both onActivityResult branches read it,
	 * so the bean must have arrived before those paths run.
	 */
	private ChannelSettingBean settingBean;
	/**
	 * Top channel id read once at creation, before any click, so unchecking can restore it: with
	 * saved top "A" on channel "B", checking saves B and unchecking restores A, while on channel
	 * "A" unchecking clears the top.
	 */
	private String savedTopId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_channel_setting);
		initViews();
		initData();
		initListener();
	}

	private void initViews() {
		String channelName = getIntent().getStringExtra("name");
		if(null==channelName){
			channelName = "";
		}
			channelName = channelName.trim();
			// Trimmed names over 10 characters keep their first 10 plus "... ", so a 12-character
			// name shows 10 characters and the ellipsis in the title.
			if (channelName.length() > 10) {
				channelName = channelName.substring(0, 10) + "... ";
			}
		setTitleTextWithBack(getString(R.string.title_channel_setting, channelName), true);
		progressView = findViewById(R.id.ll_progressbar);
		adminList = (HorizontalListView) findView(R.id.lv_admin);
		autoText = (TextView) findView(R.id.tv_setting_auto);
		nicknameText = (TextView) findView(R.id.tv_setting_nickname);
		strangeCheck = (CheckBox) findView(R.id.cb_setting_strange);
		acceptSwitch = (SwitchView) findView(R.id.cb_setting_accept);
		topSwitch = (SwitchView) findView(R.id.cb_setting_top);
		tipSwitch = (SwitchView) findView(R.id.cb_setting_tip);
		autoLayout = (RelativeLayout) findView(R.id.rl_setting_auto);
	}

	private void initData() {
		tipSwitch.setChecked(SApplication.getInstance().getTip(getParam(-1).toString()));
		// savedTopId is captured once here and is never updated by later clicks.
		savedTopId = app.getTop();
		// If the "channel_id" extra is missing, getParam(-1) is null and toString throws
		// here. The same holds in every listener that calls it.
		topSwitch.setChecked(getParam(-1).toString().equals(savedTopId));
		presenter = new ChannelSettingPresenter(this);
	}

	private void initListener() {
		topSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked saves this channel as the top; unchecked either clears the top or
				// restores the one saved at creation.
				if (topSwitch.isChecked()) {
					app.saveTop(getParam(-1).toString());
				} else {
					if (savedTopId.equals(getParam(-1).toString())) {
						app.clearTop();// 清除置顶
					} else {
						app.saveTop(savedTopId);// 重置为置顶
					}
				}
				// 发广播通知置顶
				sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_CHANNEL_TOP"));
			}
		});

		tipSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores the tip flag under this channel's id, using the switch state at click
				// time.
				app.saveTip(getParam(-1).toString(), tipSwitch.isChecked());
				// 发广播通知消息
				sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_CHANNEL_TIP"));
			}
		});
		acceptSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePrivateChat();
			}
		});
		autoLayout.setOnClickListener(this);
	}

	private void showExitDialog() {
		AppUtils.showConfirmDialog(this, R.string.dialog_title_exit_channel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exitChannel();
					}
				}, R.string.dialog_msg_exit_channel);
	}

	private void exitChannel() {
		// Code 1 only shows the progress view; it stays visible until a later result code hides
		// it.
		onResult(null, 1);
		new ChannelActionTask(this).exitChannel();
	}

	private void startNicknameModify() {
		Intent intent = new Intent(this, TP_ChannelModifyInfoActivity.class);
		intent.putExtra("channel_id", getParam(-1).toString());
		intent.putExtra("data", settingBean.getChannelNickName());
		// Request code 1 selects the nickname branch in onActivityResult.
		startActivityForResult(intent, 1);
		overridePendingTransition(R.anim.push_left_in, R.anim.scale_center_out_400);
	}

	private void startBackMsgModify() {
		Intent intent = new Intent(this, TP_ChannelModifyInfoActivity.class);
		intent.putExtra("channel_id", getParam(-1).toString());
		intent.putExtra("data", autoText.getText().toString());
		intent.putExtra("is_backmsg", true);
		// Passes the accept state along with the current auto-reply text and the channel id.
		intent.putExtra("is_accept",acceptSwitch.isChecked());
		startActivityForResult(intent, 2);
		overridePendingTransition(R.anim.push_left_in, R.anim.scale_center_out_400);
	}

	private void togglePrivateChat() {
		// The switch itself is handed over, and it comes back as the result of code 102 so that it
		// can be flipped back.
		presenter.setPrivateChat(acceptSwitch);
	}

	private void applySettingBean() {
		autoText.setText(settingBean.getBackMsg());
		nicknameText.setText(settingBean.getChannelNickName());
		strangeCheck.setChecked(settingBean.isVisibility());
		acceptSwitch.setChecked(settingBean.isPrivateChatFlag());
		updateAutoLayout();
	}

	private void updateAutoLayout() {
		// The auto-reply row is hidden while private chat is accepted and shown otherwise.
		autoLayout.setVisibility(acceptSwitch.isChecked() ? View.GONE
				: View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Dispatches on view id; initListener registers this activity only on autoLayout.
		switch (v.getId()) {
			case R.id.app_title_left_tv:
				onBackPressed();
				break;
			case R.id.rl_setting_nickname:
				startNicknameModify();
				break;
			case R.id.rl_setting_auto:
				startBackMsgModify();
				break;
			case R.id.rl_setting_exit:
				showExitDialog();
				break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, R.anim.push_bottom_out);
	}

	@Override
	public Object getParam(int dataType) {
		switch (dataType) {
			case -1:
				return getIntent().getStringExtra("channel_id");
			case -2:
				return autoText.getText().toString().trim();
		}
		return null;
	}

	@Override
	public void onResult(Object result, int dataType) {
		switch (dataType) {
			case 2:
				settingBean = (ChannelSettingBean) result;
				progressView.setVisibility(View.GONE);
				applySettingBean();
				break;
			case 101:
				progressView.setVisibility(View.GONE);
				updateAutoLayout();
				break;
			case 102:
				progressView.setVisibility(View.GONE);
				SwitchView sw = (SwitchView)result;
				//修改不成功的时恢复
				sw.setChecked(!(sw.isChecked()));
				break;
			case 109:
				progressView.setVisibility(View.GONE);
				break;
			case 1:
				progressView.setVisibility(View.VISIBLE);
				break;
			case 3:
				progressView.setVisibility(View.GONE);
				finish();
				break;
			case 110:
				progressView.setVisibility(View.GONE);
				// Local channel data is deleted before the broadcasts go out, so receivers see it
				// already removed.
				ChannelDatabase.getInstance().deleteChannelDataForUser((String) getParam(-1));
				sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_NEW_MESSAGE"));
				sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_EXIT_CHANNEL").putExtra("channel_id",
						(String) getParam(-1)).putExtra("userId",SApplication.getInstance().getAccountId()));
				finish();
				break;
		}
	}

	@Override
	protected boolean isSwipeBackEnabled() {
		return true;
	}

	@Override
	protected ChannelPresenter getController() {
		return presenter;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled, and a null data intent leaves the current values unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1:
					if (data != null) {
						settingBean.setChannelNickName(data.getStringExtra("data"));
						nicknameText.setText(settingBean.getChannelNickName());
						String id = (String) getParam(-1);
						// Stores the nickname in the application first; the sender name update
						// then reads it back from there by id.
						SApplication.getInstance().putChannelNickName(id,
								settingBean.getChannelNickName());
						ChannelDatabase.getInstance().updateSenderName(id,
								SApplication.getInstance().getChannelNickName(id));
						Intent intent = new Intent("com.privivia.channel.constant.ACTION_MODIFY_VCARD");
						intent.putExtra("name", settingBean.getChannelNickName());
						intent.putExtra("channel_id", id);
						sendBroadcast(intent);
					}
					break;
				case 2:
					if (data != null) {
						settingBean.setBackMsg(data.getStringExtra("data"));
						autoText.setText(settingBean.getBackMsg());
					}
					break;
			}
		}
	}
}
