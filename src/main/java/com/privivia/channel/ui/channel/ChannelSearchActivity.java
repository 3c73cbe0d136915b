/*
 * Searches members and channels as the user types and shows both result sets in two ListViews
 * stacked inside a BounceScrollView. Each text change hands the trimmed keyword to both adapters
 * for highlighting and calls searchByKeyword on ChannelActionPresenter. Results come back through
 * onResult: flag 2 delivers both lists, flag 3 empties them, flag 1 shows loading, and flags 108
 * to 110 end the join request. A tapped member opens PersonDetailActivity. A tapped channel is
 * stored in clickChannelBean before join() is called, so getParam(-1) can return its id; flags 108
 * and 110 then open ChannelDetailActivity and close this screen.
 */
package com.privivia.channel.ui.channel;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.adapter.ChannelListAdapter;
import com.privivia.channel.adapter.ChannelMemberListAdapter;
import com.privivia.channel.base.AnimatedDoorActivity;
import com.privivia.channel.bean.ChannelBean;
import com.privivia.channel.bean.MemberInfoBean;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.ChannelActionPresenter;
import com.privivia.channel.ui.me.PersonDetailActivity;
import com.privivia.channel.utils.SystemUtils;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.view.BounceScrollView;

import java.io.Serializable;
import java.util.ArrayList;

public class ChannelSearchActivity extends AnimatedDoorActivity implements View.OnClickListener {

    private TextView tv_no;
    private EditText et_search_content;
    private Button btn_member_more;
    private Button btn_channle_more;


    private LinearLayout ll_channel_search_hint;
    private LinearLayout ll_channel_search_result;
    private LinearLayout ll_member;

    private ListView lv_channle_search_member;
    private ListView lv_channle_search_channel;
    private ListView lv_channle_search_cynamic_state;


    private ChannelActionPresenter searchPresenter;

    private ChannelListAdapter channelListAdapter;
    private ChannelMemberListAdapter channelMemberAdapter;



    private LinearLayout ll_channel;
   private ArrayList<MemberInfoBean> memberInfoBeanList=new ArrayList<MemberInfoBean>();
    private ArrayList<ChannelBean> channelBeanList=new ArrayList<ChannelBean>();

    /**
     * The handler is handed to channelMemberAdapter in initViews. A message with what 0 refreshes
     * the member rows, and any other what is ignored; the null check covers a message that arrives
     * before the adapter exists.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (channelMemberAdapter != null) {
                        channelMemberAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };

    /**
     * Channel last tapped in the channel list, read by getParam(-1) and by openChannelDetail.
     * openChannelDetail dereferences it without a check, so it must be set before flag 108 or 110
     * arrives.
     */
    private ChannelBean clickChannelBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run before setListeners, which attaches listeners to the views it looks
        // up; initPresenter also comes first because afterTextChanged calls searchPresenter.
        initViews();
        initPresenter();
        setListeners();
    }

    private void initViews() {
        tv_no = (TextView) findViewById(R.id.tv_no);
        et_search_content = (EditText) findViewById(R.id.et_search_content);
        btn_member_more = (Button) findViewById(R.id.btn_member_more);
        btn_channle_more = (Button) findViewById(R.id.btn_channel_more);
        ll_channel_search_hint = (LinearLayout) findViewById(R.id.ll_channel_search_hint);
        ll_channel_search_result = (LinearLayout) findViewById(R.id.ll_channel_search_result);
        ll_member = (LinearLayout) findViewById(R.id.ll_member);
        ll_channel = (LinearLayout) findViewById(R.id.ll_channel);
        lv_channle_search_member = (ListView) findViewById(R.id.lv_channle_search_member);
        lv_channle_search_channel = (ListView) findViewById(R.id.lv_channle_search_channel);
        lv_channle_search_cynamic_state = (ListView) findViewById(R.id.lv_channle_search_cynamic_state);
        // The member adapter starts on the field memberInfoBeanList, while the channel adapter
        // gets a fresh list of its own; later results reach both through replaceItems.
        channelMemberAdapter = new ChannelMemberListAdapter(this,memberInfoBeanList, R.layout.home_contact_item_layout);
        channelMemberAdapter.setHandler(handler);
        lv_channle_search_member.setAdapter(channelMemberAdapter);

        channelListAdapter = new ChannelListAdapter(this, new ArrayList<ChannelBean>(), R.layout.fragment_home_channel_listview_item);
        lv_channle_search_channel.setAdapter(channelListAdapter);
        // Sizing runs here and again after every replaceItems, because each list's height is fixed
        // to the sum of its rows instead of scrolling on its own.
        setListViewHeight(lv_channle_search_channel);
        setListViewHeight(lv_channle_search_member);
    }

    private void initPresenter() {
        searchPresenter = new ChannelActionPresenter(this);
    }

    private void setListeners() {

        et_search_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The result panel is shown first and the hint is restored only for an empty
                // keyword, and the search is sent even then. For example, "  ab " becomes "ab" and
                // shows results, while a box holding only spaces becomes "" and brings back the
                // hint.
                ll_channel_search_hint.setVisibility(View.GONE);
                ll_channel_search_result.setVisibility(View.VISIBLE);
                String keyword = s.toString().trim();
                channelListAdapter.setHighlight(keyword);
                channelMemberAdapter.setKeyword(keyword);
                searchPresenter.searchByKeyword(keyword);
                if(AppUtils.isEmptyString(keyword)){
                    showHintView();
                }
            }
        });
        lv_channle_search_member.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent(ChannelSearchActivity.this, PersonDetailActivity.class);
                // The member item is sent twice, once whole and once as its user id, plus
                // is_search set to true; the item must implement Serializable for the cast to
                // succeed.
                intent.putExtra("data",(Serializable)channelMemberAdapter.getItem(position));
                intent.putExtra("id",channelMemberAdapter.getItem(position).getUserId());
                intent.putExtra("is_search",true);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in,R.anim.scale_center_out_400);
            }
        });
        lv_channle_search_channel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               // The tap only records the channel and asks the presenter to join; navigation waits
               // for onResult flag 108 or 110.
               clickChannelBean=channelListAdapter.getItem(position);
                searchPresenter.join();
            }
        });
        // A plain tap on the result scroll area hides the soft keyboard, and quick swipes do
        // nothing.
        BounceScrollView sl_channel_serarch_result=(BounceScrollView)findViewById(R.id.sl_channel_search_result);
        sl_channel_serarch_result.setTouchListener(new BounceScrollView.TouchListener() {
            @Override
            public void onQuickSwipe() {

            }

            @Override
            public void onClick() {
                SystemUtils.hideKeyboard(ChannelSearchActivity.this,ll_member);
            }
        });
    }
    /**
     * The channel id is sent under both id and channel_id, along with the name, person count, a
     * fixed chattype of 2 and the tourist flag. finish() then closes the search screen, so Back
     * does not return to it.
     */
    private  void openChannelDetail(boolean isTourist){
        Intent intent = new Intent(ChannelSearchActivity.this, ChannelDetailActivity.class);
        intent.putExtra("id", clickChannelBean.getId());
        intent.putExtra("name", clickChannelBean.getName());
        intent.putExtra("num", clickChannelBean.getPersonnum());
        intent.putExtra("chattype", 2);
        intent.putExtra("channel_id", clickChannelBean.getId());
        intent.putExtra("isTourist", isTourist);
        startActivity(intent);
        finish();
    }
    @Override
    public Object getParam(int flag) {

        // Only flag -1 yields a value, the clicked channel's id; any other flag, or -1 before a
        // channel was tapped, returns null.
        Object data = null;
        switch (flag) {
            case -1:
                if (clickChannelBean != null) {
                    data = clickChannelBean.getId();
                }
                break;

        }
        return data;
    }

    @Override
    public void onResult(Object data, int flag) {
        // Flag 109 only hides loading and does not navigate; 110 opens the channel as a tourist
        // and 108 as a non-tourist.
        switch (flag){
            case 109:
                hideLoading();
                break;
            case 110:
                hideLoading();
                openChannelDetail(true);
                break;
            case 108:
                hideLoading();
                openChannelDetail(false);
                break;
            case 1:
                showLoadingDefault();
                break;
            case 2:
                // Flag 2 carries a two-element list with member results at index 0 and channel
                // results at index 1. Each is cast without a check and replaces the field it is
                // stored in.
                ArrayList<Object> objects=( ArrayList<Object>)data;
                memberInfoBeanList=(ArrayList<MemberInfoBean>) objects.get(0);
                channelMemberAdapter.replaceItems(memberInfoBeanList);
                channelBeanList=(ArrayList<ChannelBean>)objects.get(1);
                channelListAdapter.replaceItems(channelBeanList);

                setListViewHeight(lv_channle_search_channel);
                setListViewHeight(lv_channle_search_member);
                // Each section hides when its list is empty, and tv_no shows only when both are.
                // For example, 0 members and 3 channels show just the channel section, with tv_no
                // hidden.
                ll_member.setVisibility(memberInfoBeanList.isEmpty()?View.GONE:View.VISIBLE);
                ll_channel.setVisibility(channelBeanList.isEmpty()?View.GONE:View.VISIBLE);


                if(memberInfoBeanList.isEmpty()&&channelBeanList.isEmpty()){
                    tv_no.setVisibility(View.VISIBLE);
                }else{
                    tv_no.setVisibility(View.GONE);
                }


                break;
            case 3:
                // Flag 3 empties both field lists, hands them to the adapters and shrinks the
                // views to match; section and tv_no visibility stay as they were.
                btn_channle_more.setVisibility(View.GONE);
                memberInfoBeanList.clear();
                channelBeanList.clear();
                channelMemberAdapter.replaceItems(memberInfoBeanList);
                channelListAdapter.replaceItems(channelBeanList);
                setListViewHeight(lv_channle_search_channel);
                setListViewHeight(lv_channle_search_member);
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.channel_search_activity;
    }

    @Override
    protected ChannelPresenter getController() {
        return searchPresenter;
    }

    @Override
    protected void onDoorOpened() {
        SystemUtils.showKeyboard(this, et_search_content);
    }

    /**
     * Fixes a ListView's height to fit every row, so it can sit inside the scroll view. Each row
     * comes from getView with no recycled view and is measured with spec 0, which is MeasureSpec
     * UNSPECIFIED, so it reports its natural height. Dividers fall only between rows: three 60 px
     * rows with a 2 px divider give 180 + 2 × 2 = 184 px.
     */
    public static void setListViewHeight(ListView listView) {
        if (listView != null) {
            ListAdapter listAdapter = listView.getAdapter();
            if (listAdapter != null) {
                int totalHeight = 0;
                for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
                    View listItem = listAdapter.getView(i, null, listView);
                    listItem.measure(0, 0);
                    totalHeight += listItem.getMeasuredHeight();
                }
                ViewGroup.LayoutParams params = listView.getLayoutParams();
                params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
                listView.setLayoutParams(params);
            }
        }
    }

    /**
     * Restores the idle state: the hint is visible, and the result panel and the empty-result text
     * are hidden.
     */
    private void showHintView() {
        tv_no.setVisibility(View.GONE);
        ll_channel_search_hint.setVisibility(View.VISIBLE);
        ll_channel_search_result.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // When isRapidRepeat(400) returns true the click is dropped. The back icon and both title
        // texts all lead to onBackPressed.
        if(AppUtils.isRapidRepeat(400)) return;
        switch (v.getId()){
            case R.id.iv_back:
            case R.id.app_title_left_tv:
            case R.id.app_title_right_tv:
                onBackPressed();
                break;
        }
    }
}
