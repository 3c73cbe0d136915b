/*
 * Lets the user find a same-topic channel by name or create one, then opens it in
 * TP_ChannelDetailActivity. The list loads unfiltered at start, is filtered again on each edit of
 * the search box, and loads further pages on scroll. A keyboard search that finds nothing opens
 * CreateSameChannelActivity, and the channel that page returns is then joined. Join and create
 * each write to SApplication's "tp_same_channel" preference which of them ran, and the broadcast
 * receiver reads it back to pick the SameChannelJoiner mode; other broadcasts offer to enter an
 * existing channel or to replace one. The receiver is registered in initData and unregistered in
 * onDestroy.
 */
package com.privivia.channel.ui.samechannel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.adapter.SameChannelAdapter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.bean.TP_ChannelBean;
import com.privivia.channel.bean.TP_SameChannelBean;
import com.privivia.channel.bean.TP_SameChannelListBean;
import com.privivia.channel.bean.TP_SameRequest;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.ui.channel.ChannelSelectHeadActivity;
import com.privivia.channel.ui.channel.SearchRecordAdapter;
import com.privivia.channel.ui.channel.together.CreateSameChannelActivity;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.ToastUtils;
import com.privivia.channel.utils.dialog.PlainTwoButtonDialog;
import com.privivia.channel.utils.samechannel.SameChannelJoiner;
import com.privivia.channel.view.BounceFooterListView;
import com.privivia.channel.view.ClearEditText;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 搜索同频或创建同频
 */
public class TP_ChannelTogetherActivity extends SwipeBackActivity implements View.OnClickListener {
    private ClearEditText   searchEdit;                 // 同频搜索
    private BounceFooterListView listView;                // 搜索列表
    private TextView        backButton;                 // 关闭界面
    /**
     * Name to create. It is set by the create case of onResult or from the keyword of an empty
     * keyboard search, and showCreateChannelDialog reuses it after a dissolve.
     */
    private String          channelName;                // channelName
    /**
     * Last channel joined from the list. The withdraw broadcast hands it to SameChannelJoiner.
     */
    private String          channelId;                  // channelId
    private SameChannelAdapter              adapter;                    // adapter
    /**
     * Latest page response. loadNextPage reads its isLastPage to stop paging, and it stays null
     * until the first request succeeds.
     */
    private TP_SameChannelListBean                 listBean;                   // listBean
    /**
     * Unfiltered loads ask for 30 rows and keyword searches for 10. currentPage counts from 1 and
     * goes back to 1 whenever a new search starts.
     */
    private int pageSize = 30, searchPageSize = 10, currentPage = 1;
    private ChannelDatabase chatManager;
    private LinearLayout recordsContainer;
    /**
     * Backing list of recordsAdapter. showRecords refills it in place, so the adapter always holds
     * this same list object.
     */
    private final List<String> records = new ArrayList<String>();
    private SearchRecordAdapter recordsAdapter;
    /** Set by the keyboard's search: a search that finds nothing then offers the create page. */
    private boolean offerCreate;
    /**
     * Handles the actions registered in initData. An action string must match the filter there, or
     * its branch never runs.
     */
    BroadcastReceiver       channelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context mContext, Intent intent) {
            String action = intent.getAction();
            // The joiner opens the channel it joins: it is given this screen, which registered the
            // receiver (the context a receiver is handed need not be it).
            if (action.equals("tp_with_draw_my_same_channel")) {//撤回我的同频
                // createChannel or joinChannel writes this preference just before its request, so
                // it tells which of the two this withdraw belongs to. Any other value, including
                // the default 0, does nothing.
                int typefor = SApplication.prefs.getInt("tp_same_channel", 0);
                if (typefor == TP_SameRequest.searchcreat) {//创建同频
                    new SameChannelJoiner(TP_ChannelTogetherActivity.this, channelId, 1, channelName, intent);
                } else if (typefor == TP_SameRequest.searchJoin) {//加入同频
                    new SameChannelJoiner(TP_ChannelTogetherActivity.this, channelId, 2, channelName, intent);
                }
            } else if (action.equals("tp_creat_same_channel_existence")) {//创建同频已存在
                try {
                    // The extra must hold a JSON object. If it is missing or malformed, the
                    // JSONException is printed and no dialog appears.
                    final JSONObject json = new JSONObject(intent.getStringExtra("url_success_data"));
                    new PlainTwoButtonDialog(mContext, "该同频频道已被创建，是否进入", "是", "否")
                            .show(new PlainTwoButtonDialog.Callback() {
                                @Override
                                public void onConfirm() {
                                    // Confirming joins the channel named in the broadcast's data,
                                    // not the one in the channelId field.
                                    joinChannel(json.optString("channelId"));
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if ("action_error_code_10802".equals(action)) {
                try {
                    String obj = intent.getStringExtra("url_success_data");
                    JSONObject object = new JSONObject(obj);
                    // These locals shadow the fields of the same names. Only the id reaches the
                    // dissolve call; the create step in showCreateChannelDialog uses the field
                    // channelName instead.
                    String channelId = object.optString("channelId");
                    String channelName = object.optString("channelName");
                    showCreateChannelDialog(channelId, channelName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Read from the launching intent's "type" extra, default 1. Only the search box hint depends
     * on it.
     */
    private int             searchType;    //1 搜索 2 创建

    /**
     * Asks whether to replace the channel named by the 10802 broadcast. Confirming dissolves that
     * channelId, and only after that succeeds creates a channel under this screen's channelName
     * field, then signals a refresh and opens the new channel. The loading indicator shown first
     * is dismissed on cancel, on either failure and on success.
     */
    private void showCreateChannelDialog(final String channelId, final String channelName) {
        showLoading();
        new PlainTwoButtonDialog(this, getString(R.string.tp_creat_channel_error), "确定", "取消")
                .show(new PlainTwoButtonDialog.Callback() {
                    @Override
                    public void onConfirm() {
                        PindaoApi.dissolveSameTopic(channelId, new HttpCallbacks.ResponseListener() {
                            @Override
                            public void onSuccess(Object obj) {
                                PindaoApi.createSameTopic(TP_ChannelTogetherActivity.this.channelName, new HttpCallbacks.ResponseListener() {
                                    @Override
                                    public void onSuccess(Object obj) {
                                        dismissLoading();
                                        TP_ChannelBean targetChannel = (TP_ChannelBean) obj;
                                        SApplication.getInstance()
                                                .sendBroadcast(new Intent("tp_refresh_my_same_channel"));
                                        openChannelDetail(targetChannel);
                                    }

                                    @Override
                                    public void onFailure(Object obj) {
                                        SApplication.showToastText("创建失败");
                                        dismissLoading();
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Object obj) {
                                dismissLoading();
                            }
                        });

                    }

                    @Override
                    public void onCancel() {
                        dismissLoading();
                    }
                });
    }

    @Override
    public void onResult(Object obj, int type) {
        // Dispatches on type. 3 copies a channel's name into the search box, and the text watcher
        // then searches for it. 2 takes obj as the name to create, and 1 joins the given channel;
        // both store the name in the search history that showRecords lists.
        switch (type) {
            case 3:
                final TP_SameChannelBean bean3 = (TP_SameChannelBean) obj;
                searchEdit.setText(bean3.getChannelName());
                break;
            case 2:// 创建
                channelName = (String) obj;
                chatManager.saveSearchKeyword(channelName);
                createChannel();
                break;
            case 1:// 加入
                TP_SameChannelBean bean = (TP_SameChannelBean) obj;
                // Stored so a later withdraw broadcast can hand it to SameChannelJoiner.
                channelId = bean.getChannelId();
                chatManager.saveSearchKeyword(bean.getChannelName());
                joinChannel(channelId);
                break;
        }
    }

    @Override
    public Object getParam(int flag) {
        return null;
    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run first, because initData and bindListeners use the views it finds.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tp_channel_together);
        initViews();
        initData();
        bindListeners();
    }

    private void initViews() {
        searchEdit = (ClearEditText) findViewById(R.id.tp_search_content);
        listView = (BounceFooterListView) findViewById(R.id.tp_lv_channel);
        backButton = (TextView) findViewById(R.id.tp_channel_together_back_out);
        recordsContainer = (LinearLayout) findViewById(R.id.search_content_show_ll);
    }

    private void initData() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("baiduMap_get_address");
        intentFilter.addAction("tp_with_draw_my_same_channel");
        intentFilter.addAction("tp_creat_same_channel_existence");
        intentFilter.addAction("action_error_code_10802");
        // Registered here for the activity's lifetime and unregistered in onDestroy.
        registerReceiver(channelReceiver, intentFilter);

        searchType = getIntent().getIntExtra("type", 1);
        chatManager = ChannelDatabase.getInstance();
        if (searchType == 1) {
            searchEdit.setHint(AppUtils.getStringById(R.string.tp_seatch_same_channel));
        } else {
            searchEdit.setHint(AppUtils.getStringById(R.string.tp_create_same_channel));
        }
        // The right title button leads to ChannelSelectHeadActivity through onClick.
        setRightViewBackground(R.drawable.btn_avatar_selector);
        // initRecords reads from chatManager, so it must come after getInstance.
        initRecords();
        adapter = new SameChannelAdapter(this);
        adapter.setClickListener(this);
        listView.setAdapter(adapter);
        // Starts with the first 30 rows, with no keyword.
        loadChannels(currentPage, pageSize, "");
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        searchEdit.addTextChangedListener(new TextWatcher() {
            private CharSequence temp;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                temp = s.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit restarts from page 1. A non-empty trimmed keyword, e.g. "  book " as
                // "book", searches 10 rows, while clearing the box reloads the 30-row unfiltered
                // list. The history reappears only when the box is empty.
                listView.setVisibility(View.VISIBLE);
                // Kept in the field so that loadNextPage pages through the same keyword.
                keyword = s.toString().trim();
                currentPage = 1;
                if (!AppUtils.isEmptyString(keyword)) {
                    loadChannels(1, searchPageSize, keyword);
                } else {
                    loadChannels(currentPage, pageSize, "");
                }
                showRecords();
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView arg0, int actionId, KeyEvent arg2) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        keyword = searchEdit.getText().toString().trim();
                        if (!AppUtils.isEmptyString(keyword)) {
                            // 隐藏软键盘
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(
                                    getWindow().getDecorView().getWindowToken(), 0);
                            // Only this path sets offerCreate, so typing alone never jumps to the
                            // create page.
                            offerCreate = true;
                            currentPage = 1;
                            loadChannels(1, searchPageSize, keyword);
                        } else {
                            ToastUtils.show("请输入内容");
                        }
                        break;

                    default:
                        break;
                }
                // Returning false lets the default editor action handling run as well.
                return false;
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // Once scrolling stops with the last row visible, e.g. position 9 of 10
                        // rows, the next page is requested.
                        if (view.getLastVisiblePosition() == view.getCount() - 1) {

                            loadNextPage();
                        } else if (view.getFirstVisiblePosition() == 0) {
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });
    }

    /**
     * Pages only while the box holds a keyword and the last response was not the last page, so the
     * unfiltered list is never paged. currentPage goes up before the request is made.
     */
    private void loadNextPage() {
        if (listBean != null && !listBean.isLastPage()) {
            if (searchEdit.getText().toString().trim().length() > 0) {
                currentPage++;
                loadChannels(currentPage, searchPageSize, keyword);
            }
        }

    }

    private String keyword = "";

    /**
     * Requests one page. The parameters shadow the pageSize and keyword fields, and the final
     * keyword goes to the adapter together with the rows.
     */
    private void loadChannels(int start, int pageSize, final String keyword) {
        PindaoApi.searchSameTopicList(start, pageSize, keyword, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object obj) {
                // Every successful response replaces listBean, even an empty page, so isLastPage
                // always reflects the latest request.
                listBean = (TP_SameChannelListBean) obj;
                if (listBean.getList().size() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    adapter.setChannels(listBean.getList(), keyword);
                } else {
                    // The list is hidden when the page is empty, which includes a keyword that
                    // matches nothing.
                    listView.setVisibility(View.GONE);
                    if (offerCreate && !AppUtils.isEmptyString(keyword)) {
                        // Nothing found: the create page, as ChannelTogetherActivity offered
                        // (the name is what this screen creates after leaving another channel).
                        channelName = keyword;
                        // onActivityResult matches request code 2 and joins the channel that was
                        // created.
                        startActivityForResult(new Intent(TP_ChannelTogetherActivity.this, CreateSameChannelActivity.class)
                                .putExtra("name", keyword), 2);
                    }
                }
                // Cleared after every successful answer, so only the search that set it can open
                // the create page.
                offerCreate = false;
            }

            @Override
            public void onFailure(Object obj) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tp_channel_together_back_out:
                finish();
                break;
            case R.id.app_title_right_tv:
                // The head shown in same-topic channels (moved from ChannelTogetherActivity): the
                // head screen closes back to here.
                startActivity(new Intent(this, ChannelSelectHeadActivity.class).putExtra("is_together", true));
                break;
        }
    }

    /**
     * The search history (moved from ChannelTogetherActivity), the newest first, shown while the
     * search box is empty; a tapped keyword is searched again.
     */
    private void initRecords() {
        // Inflated without a parent and then added to recordsContainer, so the container's
        // visibility controls the whole history view.
        View recordsView = LayoutInflater.from(this).inflate(R.layout.search_records_list_layout, null);
        recordsContainer.addView(recordsView);
        ListView recordList = (ListView) recordsView.findViewById(R.id.search_records_lv);
        recordsAdapter = new SearchRecordAdapter(this, records);
        recordList.setAdapter(recordsAdapter);
        recordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // showRecords reloads records in place, so the position matches the adapter's
                // current rows. Setting the text runs the text watcher, which searches for the
                // keyword.
                String item = records.get(position);
                searchEdit.setText(item);
                // Puts the cursor after the inserted keyword.
                searchEdit.setSelection(item.length());
            }
        });
        showRecords();
    }

    private void showRecords() {
        // Reloads from the database each time, then reverses the stored order so the newest
        // keyword comes first; e.g. stored [a, b, c] shows c, b, a.
        records.clear();
        records.addAll(chatManager.getSearchRecords());
        Collections.reverse(records);
        recordsAdapter.notifyDataSetChanged();
        // Shown only when there is history and the search box is empty.
        recordsContainer.setVisibility(records.isEmpty() || searchEdit.length() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * 创建同频频道
     */
    private void createChannel() {
        // Written before the request, so a withdraw broadcast arriving during creation picks
        // SameChannelJoiner mode 1.
        SApplication.putInt("tp_same_channel", TP_SameRequest.searchcreat);
        PindaoApi.createSameTopic(channelName, new HttpCallbacks.ResponseListener() {

            @Override
            public void onSuccess(Object obj) {
                TP_ChannelBean targetChannel = (TP_ChannelBean) obj;
                SApplication.getInstance().sendBroadcast(new Intent("tp_refresh_my_same_channel"));
                openChannelDetail(targetChannel);
            }

            @Override
            public void onFailure(Object obj) {

            }
        });
    }

    /**
     * 加入同频频道
     */
    private void joinChannel(String channelId) {
        // Marks the join for the withdraw broadcast, which then uses SameChannelJoiner mode 2.
        SApplication.putInt("tp_same_channel", TP_SameRequest.searchJoin);
        showLoading();
        PindaoApi.joinSameTopic(0, channelId, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object obj) {
                dismissLoading();
                TP_ChannelBean targetChannel = (TP_ChannelBean) obj;
                // TP_MySameChannelActivity reloads its current channel on this action.
                SApplication.getInstance().sendBroadcast(new Intent("tp_refresh_my_same_channel"));
                openChannelDetail(targetChannel);
            }

            @Override
            public void onFailure(Object obj) {
                dismissLoading();
            }
        });
    }

    /**
     * 打开频道详情界面
     *
     * @param channelBean 频道实体
     */
    private void openChannelDetail(TP_ChannelBean channelBean) {
        // Clearing the box runs the text watcher, so the unfiltered list and the history are back
        // when the user returns.
        searchEdit.setText("");
        Intent intent = new Intent(TP_ChannelTogetherActivity.this,
                TP_ChannelDetailActivity.class);
        // The same id goes under both "id" and "channel_id", and the detail screen also receives
        // the whole bean.
        intent.putExtra("id", channelBean.getChannelId());
        intent.putExtra("name", channelBean.getChannelName());
        intent.putExtra("num", channelBean.getPersonNum());
        intent.putExtra("chattype", 2);
        intent.putExtra("channel_id", channelBean.getChannelId());

        boolean is_top = false;
        // A topFlag of 2 means pinned. Any other value leaves is_top false.
        if (channelBean.getTopFlag() == 2) {
            // 已置顶
            is_top = true;
        }

        intent.putExtra("is_top", is_top);
        intent.putExtra("tp_same_channel", channelBean);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.scale_center_out_400);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The create page hands back the channel it created, entered as a joined one.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            // Any other request or result, such as a cancelled create page, does nothing.
            joinChannel(data.getStringExtra("channel_id"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in initData.
        unregisterReceiver(channelReceiver);
    }

}
