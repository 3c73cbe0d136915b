/*
 * Shows the members linked to the current activity (likes, readers or participants, chosen by the
 * constructor flag) with a total count, loading them through a MemberListPresenter built around
 * this fragment. The base class inflates the layout and then calls initData, which builds the
 * presenter, dialog, footer and adapter, and then initListener, which wires item taps and the
 * footer's load-more tap. getParam answers flag -4 with the activity id and -5 with the list type.
 * onResult shows or dismisses the dialog on flags 1 and 103, fills the list on -1, -2 and -3, and
 * reports failure on 3.
 */
package com.privivia.channel.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.privivia.channel.R;
import com.privivia.channel.adapter.MemberListAdapter3;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.MemberListPresenter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.ActiviteBean;
import com.privivia.channel.bean.MemberInfoBean;
import com.privivia.channel.ui.me.PersonDetailActivity;
import com.privivia.channel.utils.dialog.LoadingDialog;
import com.privivia.channel.view.BounceFooterListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lint is silenced because the fragment is built through a constructor that takes arguments
 * instead of an empty one.
 */
@SuppressLint("ValidFragment")
public class ActiviteResultFragment extends BaseHomeFragment {

    private Context context;
    /**
     * Kept only to be returned for getParam(-5).
     */
    private int type;
    private MemberListPresenter presenter;

    private BounceFooterListView listView;
    private MemberListAdapter3 adapter;
    private TextView memberCountView;

    /**
     * Added as a list footer only after a reader or participant result with at least 20 entries.
     */
    private View footView;
    private Button moreButton;

    // 提示框
    private LoadingDialog loadingDialog;

    /**
     * Read from the application in initData, so getParam(-4) needs initData to have run first.
     */
    private ActiviteBean activite;

    public ActiviteResultFragment(Context context, int flag) {
        this.context = context;
        this.type = flag;
    }

    @Override
    public Object getParam(int flag) {
        Object object = null;
        switch (flag) {
            // activity id
            case -4:
                object = activite.getId();
                break;
            // member list type
            case -5:
                object = type;
                break;
            default:
                break;
        }
        return object;
    }

    @Override
    public void onResult(Object result, int flag) {
        // Negative flags carry a List of MemberInfoBean in result, while the other flags ignore
        // result.
        switch (flag) {
            // loading started
            case 1:
                loadingDialog.setMessage(R.string.dialog_msg_wait);
                loadingDialog.show();
                break;
            // likes loaded
            case -1:
                List<MemberInfoBean> members = (List<MemberInfoBean>) result;
                adapter.replaceMembers(members);
                // The count comes from presenter.getTotal(), not from the list size, so 20 shown
                // rows with a total of 35 still read 35.
                memberCountView.setText("已有" + presenter.getTotal() + "人点赞");
                listView.setFootText(SApplication.getInstance().getString(R.string.text_show_list_more), true);
                // The footer stays visible, and so its load-more tap stays reachable, only while
                // getReady() returns false.
                if (presenter.getReady()) {
                    listView.setFootVisiable(View.GONE);
                } else {
                    listView.setFootVisiable(View.VISIBLE);
                }
                break;
            // readers loaded
            case -2:
                List<MemberInfoBean> users = (List<MemberInfoBean>) result;
                adapter.replaceMembers(users);
                memberCountView.setText("已有" + presenter.getTotal() + "人阅读");
                // At 20 or more rows footView is attached once, and the zero-footer check stops
                // later pages from adding a second copy; 19 rows attach nothing, and the likes
                // case never attaches it.
                if(users.size() >= 20){
                    if(listView.getFooterViewsCount() == 0){
                        listView.addFooterView(footView, null, true);
                    }
                }
                listView.setFootText(SApplication.getInstance().getString(R.string.text_show_list_more), true);
                if (presenter.getReady()) {
                    listView.setFootVisiable(View.GONE);
                } else {
                    listView.setFootVisiable(View.VISIBLE);
                }
                break;
            // participants loaded
            case -3:
                List<MemberInfoBean> members3 = (List<MemberInfoBean>) result;
                adapter.replaceMembers(members3);
                memberCountView.setText("已有" + presenter.getTotal() + "人参加");
                if(members3.size() >= 20){
                    if(listView.getFooterViewsCount() == 0){
                        listView.addFooterView(footView, null, true);
                    }
                }
                listView.setFootText(SApplication.getInstance().getString(R.string.text_show_list_more), true);
                if (presenter.getReady()) {
                    listView.setFootVisiable(View.GONE);
                } else {
                    listView.setFootVisiable(View.VISIBLE);
                }
                break;
            // loading failed
            case 3:
                Toast.makeText(context, "加载数据失败...", Toast.LENGTH_SHORT).show();
                // Hiding the footer blocks further load-more taps until a later successful result
                // makes it visible again.
                listView.setFootVisiable(View.GONE);
                break;
            // loading stopped
            case 103:
                // Closes the dialog that flag 1 opened.
                loadingDialog.dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activite_result_fragment;
    }

    @Override
    protected void initData() {
        activite = SApplication.getInstance().getActivite();

        // The same presenter is handed to the base class through getController.
        presenter = new MemberListPresenter(this);

        footView = View.inflate(context, R.layout.list_foot, null);
        moreButton = (Button) footView.findViewById(R.id.btn_more);

        loadingDialog = new LoadingDialog(context);
        // This message is replaced by dialog_msg_wait each time flag 1 arrives.
        loadingDialog.setMessage(R.string.dialog_msg_delete_ing);

        listView = (BounceFooterListView)findView(R.id.lv_activite_result);
        memberCountView =  (TextView) findView(R.id.tvMemberCount);

        listView.setShowTime(false);

        // Starts empty and stays empty until the first list result arrives.
        adapter = new MemberListAdapter3(context, new ArrayList<MemberInfoBean>(), R.layout.home_contact_item_layout);

        listView.setAdapter(adapter);
    }

    @Override
    protected void initListener() {

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The tap position is shifted down by one before indexing the adapter, and taps
                // whose shifted index lies past the last item are ignored.
                if (position - 1 >= adapter.getCount()) {
                    return;
                }
                MemberInfoBean member = adapter.getItem(position - 1);
                Intent intent = new Intent(getActivity(), PersonDetailActivity.class);
                intent.putExtra("id", member.getUserId());
                intent.putExtra("data", member);
                // The channel id comes from the hosting activity's "activite_id" extra, not from
                // the member.
                intent.putExtra("channel_id",
                        getActivity().getIntent().getStringExtra("activite_id"));
                startActivityForResult(intent, 1);
                getActivity().overridePendingTransition(R.anim.push_bottom_in_400, R.anim.scale_center_out_400);
            }
        });

        listView.setOnFootClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The footer shows loading text until the next list result sets it back to the
                // show-more string.
                listView.setFootText(SApplication.getInstance().getString(R.string.tv_loading), false);
                presenter.loadUsers();
            }
        });
    }

    @Override
    protected ChannelPresenter getController() {
        return presenter;
    }
}
