/*
 * Lets the user pick one of the channel's admins and hand the super admin role over to them.
 * onCreate reads the channel id, sets an adapter on the list and fetches the admins, then wires
 * the button click and the row click. Tapping a row records the chosen admin. The button then
 * either asks the user to pick one or opens a confirmation dialog whose right-hand button sends
 * the transfer request. On success the screen broadcasts "action_permission_to_transfer" and
 * closes.
 */
package com.privivia.channel.ui.channel;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.privivia.channel.R;
import com.privivia.channel.adapter.ChannelAdminAdapter;
import com.privivia.channel.base.SwipeBackFragmentActivity;
import com.privivia.channel.bean.ChannelManageInfoBean;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.utils.ToastUtils;
import com.privivia.channel.utils.dialog.ConfirmDialog;

import java.util.ArrayList;

public class ChannelSuperAdminTransferActivity extends SwipeBackFragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ChannelAdminAdapter adminAdapter;
    private ListView adminListView;
    private Button transferButton;

    private String channelId;
    /**
     * Null until a row is tapped. While it is null the transfer button only shows a toast.
     */
    private ChannelManageInfoBean selectedAdmin = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_super_admin_transfer);
        initView();
        initAdapter();
        bindListeners();
    }

    @Override
    protected ChannelPresenter getController() {
        // No presenter drives this screen, so this hook returns null, and onResult and getParam do
        // nothing.
        return null;
    }

    @Override
    public void onResult(Object obj, int what) {

    }

    @Override
    public Object getParam(int what) {
        return null;
    }

    private void initView() {
        setTitleText("选择新超级管理员");

        channelId =   getIntent().getStringExtra("channel_id");
        adminListView = (ListView) findViewById(R.id.admin_list);
        transferButton = (Button) findViewById(R.id.supper_admin_transfer_btn);
    }

    private void initAdapter() {
        adminAdapter = new ChannelAdminAdapter(this);
        adminListView.setAdapter(adminAdapter);
        // The request starts only after the adapter is set on the list, so the callback always has
        // an adapter to fill.
        loadAdmins();
    }

    private void bindListeners() {
        transferButton.setOnClickListener(this);
        adminListView.setOnItemClickListener(this);
    }

    private void loadAdmins() {
        PindaoApi.getChannelAdmins(channelId, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object obj) {
                // The callback result is cast unchecked to a list of admin beans and handed to the
                // adapter.
                ArrayList<ChannelManageInfoBean> admins = (ArrayList<ChannelManageInfoBean>) obj;
                adminAdapter.setData(admins);
            }

            @Override
            public void onFailure(Object obj) {
                // On failure only a toast appears, and nothing retries the request.
                ToastUtils.show("获取数据失败");
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.supper_admin_transfer_btn:
                if (selectedAdmin != null) {
                    confirmTransfer(selectedAdmin);
                } else {
                    ToastUtils.show("请选择一个管理员");
                }
                break;
            case R.id.app_title_left_tv:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's selected position and selectedAdmin both come from the same position,
        // which keeps them in step. A later tap replaces both.
        adminAdapter.setSelectedPosition(position);
        selectedAdmin = adminAdapter.getAdmin(position);
    }

    @SuppressLint("StringFormatInvalid")
    private void confirmTransfer(final ChannelManageInfoBean admin) {
        // The display name is the nickname followed by the account in parentheses, for example
        // nickname "nick" and account "1001" give "nick(1001)". It fills the format argument of
        // the string resource.
        String message = getString(R.string.discount_super_admin_transfer, admin.getChannelNickName() + "(" + admin.getUserAccount() + ")");
        new ConfirmDialog(this, "提示", message, "取消", "确认转让").show(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onLeftClick(Object obj) {

            }

            @Override
            public void onRightClick(Object obj) {
                transferSuperAdmin(admin);
            }
        });
    }

    private void transferSuperAdmin(ChannelManageInfoBean admin) {
        // The numeric user id is turned into a string by concatenating it with an empty string.
        PindaoApi.transferSuperAdmin(channelId, admin.getUserId() + "", new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object obj) {
                ToastUtils.show("转让成功");
                // Sends the broadcast and then closes the screen. A failed request leaves the
                // screen open and shows no message.
                sendBroadcast(new Intent("action_permission_to_transfer"));
                finish();
            }

            @Override
            public void onFailure(Object obj) {

            }
        });
    }
}
