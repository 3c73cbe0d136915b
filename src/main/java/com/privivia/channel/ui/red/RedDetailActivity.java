/*
 * Shows the detail of one red packet handed over in the launching intent. launch() packs the
 * packet bean and a sum string as extras. onCreate reads them and builds a list header with the
 * sender, description, amount or status label and an optional sum row, then puts an adapter over
 * the records list. A RedDetailPresenter built on this activity is asked for the packet's trade
 * records, using its own page number and size. initViews must run first because it sets redPacket
 * and the header views that the later steps read.
 */
package com.privivia.channel.ui.red;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.adapter.RedDetailAdapter;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.bean.RedpackageBean;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.ui.red.contract.AdapterProvider;
import com.privivia.channel.ui.red.model.RedPacketDetail;
import com.privivia.channel.ui.red.model.RedPacketRecord;
import com.privivia.channel.ui.red.presenter.RedDetailPresenter;
import com.privivia.channel.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class RedDetailActivity extends SwipeBackActivity implements View.OnClickListener, AdapterProvider {
    private RedpackageBean redPacket;
    private TextView nameText;
    private TextView moneyText;
    private TextView unitText;
    private TextView descText;
    private TextView sumText;
    private CircleImageView avatarImage;
    private ListView listView;
    private View headerView;
    private RedDetailPresenter presenter;
    private RedDetailAdapter adapter;
    private RedPacketDetail dataSource;
    /**
     * Created at field initialisation so a non-null list exists when initViews hands it to the
     * adapter.
     */
    private List<RedPacketRecord> items = new ArrayList<RedPacketRecord>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_detail);
        // Order matters: initViews reads redPacket from the intent, and both loadDetail (through
        // getRedPacketId) and the sender lookup below need it.
        initViews();
        loadDetail();
        clearHeader();
        String cover = redPacket.getSendPeople();
        String temp = "";
        // showSender takes the display name first and the image address second; here the sender
        // text from the bean fills the name and an empty string fills the image.
        showSender(cover, temp);
    }

    private void clearHeader() {
    }

    private void loadDetail() {
        presenter = new RedDetailPresenter(this);
        // The page number and size are turned into strings by concatenating them with an empty
        // string.
        presenter.loadRecords("https://api.app.example/redPacket/rpTradeDetail", getRedPacketId(), presenter.getPageNum() + "", presenter.getPageSize() + "");
    }

    private void initViews() {
        // The screen must be started through launch() or with a "red" extra; without it redPacket
        // is null and the description lookup below fails.
        redPacket = (RedpackageBean) getIntent().getSerializableExtra("red");
        listView = (ListView) findViewById(R.id.red_detail_lv);
        // Inflated without a parent so it can be attached as the ListView header instead of being
        // part of the activity layout.
        headerView = LayoutInflater.from(this).inflate(R.layout.red_detail_head_layout, null);
        nameText = (TextView) headerView.findViewById(R.id.red_detail_name_tv);
        moneyText = (TextView) headerView.findViewById(R.id.red_detail_money);
        unitText = (TextView) headerView.findViewById(R.id.red_detail_money_unit);
        descText = (TextView) headerView.findViewById(R.id.red_detail_desc);
        sumText = (TextView) headerView.findViewById(R.id.red_detail_sum_tv);
        avatarImage = (CircleImageView) headerView.findViewById(R.id.red_detail_iv);
        adapter = new RedDetailAdapter(dataSource, items, this);
        // The header is added before setAdapter, which older ListView versions require.
        listView.addHeaderView(headerView);
        listView.setAdapter(adapter);
        descText.setText(redPacket.getDescription());
        // Only a grab flag of 1 shows the sum string passed to launch(); any other value hides the
        // sum row.
        if (redPacket.getGrabFlag() == 1) {
            sumText.setText(getIntent().getStringExtra("red_sum"));
        } else {
            findViewById(R.id.sum_ll).setVisibility(View.GONE);
        }
        updateMoneyText();
    }

    /**
     * Statuses 1, 3 and 4 replace the amount with a fixed status label, and the unit view is not
     * touched in those cases. Any other status, for example 2, makes the unit visible and shows
     * getTotalAmount() as text.
     */
    private void updateMoneyText() {
        switch (redPacket.getRpStatus()) {
            case 1:
                moneyText.setText("未开始");
                break;
            case 3:
                moneyText.setText("已抢完");
                break;
            case 4:
                moneyText.setText("已过期");
                break;
            default:
                unitText.setVisibility(View.VISIBLE);
                moneyText.setText("" + redPacket.getTotalAmount());
                break;
        }
    }

    public void showSender(String name, String cover) {
        // A fixed suffix is appended to the name; the image is loaded into the round avatar at 140
        // by 140.
        nameText.setText(name + " 的AR红包");
        ImageLoader.displayImage(this, cover, avatarImage, 140, 140);
    }

    /**
     * This is the only shown entry point; it fills the "red" and "red_sum" extras that initViews
     * reads.
     */
    public static void launch(Context context, RedpackageBean redPacket, String sum) {
        Intent intent = new Intent(context, RedDetailActivity.class);
        intent.putExtra("red", redPacket);
        intent.putExtra("red_sum", sum);
        context.startActivity(intent);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Supplies the packet id that loadDetail sends with the records request.
     */
    public String getRedPacketId() {
        return redPacket.getSendRedPacketId();
    }

    @Override
    public Object getParam(int type) {
        return null;
    }

    @Override
    public void onResult(Object result, int type) {

    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

    @Override
    public RedDetailAdapter getAdapter() {
        return adapter;
    }
}
