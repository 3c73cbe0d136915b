/*
 * Lets the user pick one report reason for an item and send it. The presenter built in onCreate
 * loads the reasons and delivers them through onResult with code 101, which fills the
 * single-choice list. A tap on the right title text calls submitReport, and the presenter reads
 * the checked reason, the target type and the target id back through getParam. Later onResult
 * codes show or hide the loading view, and code 2 also closes the screen.
 */
package com.privivia.channel.ui.channel;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.ReportPresenter;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.bean.ReportBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 举报：extra "id" 举报对象ID，"type" 对象类型。选一个举报类型后点右上角提交
 */
public class ChannelReportActivity extends SwipeBackActivity implements View.OnClickListener {
    private ListView typeList;
    private ArrayAdapter<String> typeAdapter;
    /**
     * Row positions in typeAdapter match indexes in this list, because onResult 101 replaces the
     * list and rebuilds the adapter from it in the same order.
     */
    private List<ReportBean> reportTypes = new ArrayList<ReportBean>();
    private ReportPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_report);
        initTitleBar(R.string.title_report, true);
        setRightText(R.string.tv_finish);
        findViewById(R.id.app_title_left_tv).setOnClickListener(this);
        findViewById(R.id.app_title_right_tv).setOnClickListener(this);
        typeList = (ListView) findViewById(R.id.lv_report);
        // The adapter starts empty, so nothing can be checked until onResult 101 has added rows.
        typeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, new ArrayList<String>());
        typeList.setAdapter(typeAdapter);
        // Single choice means getCheckedItemPosition names at most one row, and getParam(-1) maps
        // that row back to its ReportBean.
        typeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The presenter loads the report types as soon as it is built.
        presenter = new ReportPresenter(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;
            case R.id.app_title_right_tv:
                presenter.submitReport();
                break;
        }
    }

    @Override
    public Object getParam(int code) {
        switch (code) {
            case -1:
                // -1 tells the presenter that no type was chosen.
                int position = typeList.getCheckedItemPosition();
                // INVALID_POSITION comes back when no row is checked. The size check keeps a stale
                // position from indexing past a shorter reportTypes list.
                if (position == AdapterView.INVALID_POSITION || position >= reportTypes.size()) {
                    return -1;
                }
                return reportTypes.get(position).getInformTypeId();
            case -2:
                // When the caller passed no "type" extra, 3 is reported as the target type.
                return getIntent().getIntExtra("type", 3);
            case -3:
                return getIntent().getStringExtra("id");
            case -4:
                // Each call returns a new empty list.
                return new ArrayList<String>();
        }
        return null;
    }

    @Override
    public void onResult(Object result, int what) {
        switch (what) {
            case 101:
                // The whole list is replaced rather than merged, and the adapter is cleared before
                // refilling, so a repeated delivery never shows duplicate rows.
                reportTypes = (List<ReportBean>) result;
                typeAdapter.clear();
                for (ReportBean bean : reportTypes) {
                    typeAdapter.add(bean.getTypeName());
                }
                break;
            case 1:
                showLoading();
                break;
            case 2:
                hideLoading();
                // The screen closes only for code 2; code 3 hides the loading view and leaves the
                // choice in place so the user can submit again.
                finish();
                break;
            case 3:
                hideLoading();
                break;
        }
    }

    @Override
    protected ChannelPresenter getController() {
        return presenter;
    }
}
