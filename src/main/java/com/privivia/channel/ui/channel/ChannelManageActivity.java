/*
 * Shows a management summary for one channel, identified by the "channel_id" extra, together with
 * a single announcement. On create it binds the views and registers a receiver, then sends the
 * summary and announcement requests back to back through PindaoApi. The summary callback keeps the
 * result in a field and maps each numeric status to a label. The license row depends on that
 * stored summary: tapping it opens the upload screen only after a summary has arrived. A
 * license-update broadcast refetches the summary so the labels follow an upload, and onDestroy
 * unregisters the receiver.
 */
package com.privivia.channel.ui.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.SwipeBackFragmentActivity;
import com.privivia.channel.bean.ChannelSummaryBean;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.utils.AppUtils;

import org.json.JSONObject;

public class ChannelManageActivity extends SwipeBackFragmentActivity implements View.OnClickListener {

    // 频道信息
    private TextView channelNameText;    // 频道名称
    private TextView createTimeText;    // 创建时间
    private TextView superAdminText;    // 超级管理员
    private TextView channelStateText;    // 频道状态
    private TextView auditStateText;    // 审核状态
    private TextView auditEndTimeText;    // 审核截止
    private TextView renewTimeText;        // 续费截止

    // 认证信息
    private TextView uploadLicenseText;        // 营业执照上传
    private TextView auditPayText;        // 年费缴纳
    private TextView noticeTitleText;
    private TextView noticeContentText;


    private LinearLayout uploadLicenseLayout;
    private LinearLayout auditPayLayout;
    private LinearLayout noticeLayout;

    // 数据
    private ChannelSummaryBean summary;
    /**
     * Read from the "channel_id" extra in initViews. It is sent with the summary query and passed
     * on to the upload screen.
     */
    private String channelId;

    /**
     * Refetches the summary whenever the license-update action is broadcast, so the labels here
     * change without reopening the screen.
     */
    BroadcastReceiver licenseReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("update_biz_license_info".equals(intent.getAction())) {
                loadSummary();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_channel_manage_activity);
        initViews();
        loadData();
        bindClickListeners();
    }

    private void initViews() {
        setTitleText(getString(R.string.type_channel_manage));
        channelId = getIntent().getStringExtra("channel_id");
        channelNameText = (TextView) findViewById(R.id.cm_channel_name);
        createTimeText = (TextView) findViewById(R.id.cm_creat_time);
        superAdminText = (TextView) findViewById(R.id.cm_super_admin);
        channelStateText = (TextView) findViewById(R.id.cm_channel_state);
        auditStateText = (TextView) findViewById(R.id.cm_audit_state);
        auditEndTimeText = (TextView) findViewById(R.id.cm_audit_end_time);
        renewTimeText = (TextView) findViewById(R.id.cm_renew_time);

        uploadLicenseText = (TextView) findViewById(R.id.cm_uploading_business_license);
        auditPayText = (TextView) findViewById(R.id.cm_audit_pay);

        noticeTitleText = (TextView) findViewById(R.id.cm_channel_notice_title);
        noticeContentText = (TextView) findViewById(R.id.cm_channel_notice_content);

        uploadLicenseLayout = (LinearLayout) findViewById(R.id.cm_uploading_business_license_ll);
        auditPayLayout = (LinearLayout) findViewById(R.id.cm_audit_pay_ll);
        noticeLayout = (LinearLayout) findViewById(R.id.cm_channel_notice_ll);

        // Registered during initViews, so the receiver is already active before loadData sends its
        // requests. From Android 13 it is not exported, so only in-app broadcasts arrive.
        IntentFilter filter = new IntentFilter();
        filter.addAction("update_biz_license_info");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(licenseReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(licenseReceiver, filter);
        }

    }

    private void loadData() {
        loadSummary();
        loadNotice();
    }

    private void bindClickListeners() {
        // This activity becomes the listener for the license and fee rows only. The notice layout
        // gets no listener here and stays display-only.
        uploadLicenseLayout.setOnClickListener(this);
        auditPayLayout.setOnClickListener(this);
    }

    private void loadSummary() {
        // The background is set before the query is sent. Both callbacks hide loading, and on
        // failure the fields keep whatever they showed before.
        setContentBackground();
        PindaoApi.queryChannelSummary(channelId, new HttpCallbacks.ResponseListener() {

            @Override
            public void onSuccess(Object result) {
                hideLoading();
                summary = (ChannelSummaryBean) result;
                showSummary(summary);
            }

            @Override
            public void onFailure(Object error) {
                hideLoading();
            }
        });
    }

    /**
     * Each status code maps to a fixed label, and a code outside the listed cases leaves that
     * label empty. For example, channel status 3 shows "暂停使用" and license status 2 shows "未上传".
     * The administrator line is the name followed by the id in brackets, as in name(id).
     */
    private void showSummary(ChannelSummaryBean summary) {

        channelNameText.setText(summary.getChannelName());
        createTimeText.setText(summary.getCreateTime());
        superAdminText.setText(summary.getJuMinName() + "(" + summary.getJuMinId() + ")");

        String channelStatusText = "";
        switch (summary.getChannelStatus()) {
            case 1:
                channelStatusText = "已启用";
                break;
            case 2:
                channelStatusText = "已删除";
                break;
            case 3:
                channelStatusText = "暂停使用";
                break;
            case 4:
                channelStatusText = "临时启用";
                break;

        }

        channelStateText.setText(channelStatusText);

        String auditStatusText = "";
        switch (summary.getAnnualVerifyStatus()) {
            case 1:
                auditStatusText = "已审核";
                break;
            case 2:
                auditStatusText = "已过期";
                break;
            case 3:
                auditStatusText = "审核中";
                break;
            case 4:
                auditStatusText = "已删除";
                break;

        }
        auditStateText.setText(auditStatusText);

        auditEndTimeText.setText(summary.getVerifyEndDate());

        renewTimeText.setText(summary.getPayEndDate());

        String payStatusText = "";
        switch (summary.getAnnualPayStatus()) {
            case 1:
                payStatusText = "已缴费";
                break;
            case 2:
                payStatusText = "未缴费";
                break;
        }

        auditPayText.setText(payStatusText);

        String licenseStatusText = "";
        switch (summary.getEntBizLicenseStatus()) {
            case 1:
                licenseStatusText = "已上传";
                break;
            case 2:
                licenseStatusText = "未上传";
                break;
            case 3:
                licenseStatusText = "请修改";
                break;

        }
        uploadLicenseText.setText(licenseStatusText);

    }

    private void loadNotice() {
        // Parses the result as a JSON string with "title" and "content". The notice layout is made
        // visible only when content is non-empty; otherwise its visibility stays as laid out.
        // Parse errors are printed, and a failed request is ignored.
        PindaoApi.getAnnouncementForOne(new HttpCallbacks.ResponseListener() {

            @Override
            public void onSuccess(Object result) {
                try {
                    JSONObject jsonObject = new JSONObject((String) result);
                    String title = jsonObject.optString("title");
                    String content = jsonObject.optString("content");
                    if (!AppUtils.isEmptyString(content)) {
                        noticeLayout.setVisibility(View.VISIBLE);
                        noticeTitleText.setText(title);
                        noticeContentText.setText(content);

                    }
                } catch (Exception error) {
                    error.printStackTrace();
                }

            }

            @Override
            public void onFailure(Object error) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;
            case R.id.cm_uploading_business_license_ll:
                // 概要尚未加载成功时不跳转
                if (summary == null) {
                    break;
                }
                // Passes the current license status code as "type", for example 3 when the license
                // must be revised, along with the channel id.
                Intent i = new Intent(ChannelManageActivity.this, BusinessLicenseUploadActivity.class);
                i.putExtra("type", summary.getEntBizLicenseStatus());
                i.putExtra("channel_id", channelId);
                startActivity(i);
                break;
            default:
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(licenseReceiver);
    }

    /**
     * This screen calls PindaoApi directly and has no presenter. So the task hooks ignore results,
     * supply no parameters and return no controller.
     */
    @Override
    public void onResult(Object resultData, int taskId) {

    }

    @Override
    public Object getParam(int needParamId) {
        return null;
    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

}
