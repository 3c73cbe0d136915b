/*
 * Shows a paged list of notices read from ChannelDatabase.queryPostNotices in pages of 20. The
 * first page loads when the view is set up, and later pages load on pull-up in a background task.
 * praiseData holds every loaded notice and is handed back to the adapter after each page; its size
 * is the offset of the next query. A broadcast receiver registered in initListener and removed in
 * onDestroy reloads the first page and asks the host MessageNoticeActivity, captured in onAttach,
 * to refresh its unread count. Tapping a notice marks it read in the database and on the bean, and
 * starts MarkMessageReadTask.
 */
package com.privivia.channel.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.adapter.MyMessageNotifyAdapter;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.bean.MyMessageNotifyBean;
import com.privivia.channel.presenter.MarkMessageReadTask;
import com.privivia.channel.ui.me.MessageNoticeActivity;
import com.privivia.channel.view.WidgetListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 提醒
 */
@SuppressLint("ValidFragment")
public class MessageNoticePraiseFragment extends BaseHomeFragment implements AdapterView.OnItemClickListener {

    private WidgetListView praiseList;
    private MyMessageNotifyAdapter adapter;
    /**
     * Every notice loaded so far; loadPraises replaces it with the first page and each pull-up
     * appends to it.
     */
    private List<MyMessageNotifyBean> praiseData;
    /**
     * Set only by the one-argument constructor, which newInstance uses; the adapter in initData is
     * built with this value.
     */
    private Context context;
    /**
     * Captured in onAttach by casting the activity, so a host that is not a MessageNoticeActivity
     * makes that cast throw.
     */
    private MessageNoticeActivity hostActivity;

    public MessageNoticePraiseFragment() {
    }

    public MessageNoticePraiseFragment(Context context) {
        this.context = context;
    }

    public static MessageNoticePraiseFragment newInstance(Context context) {
        return new MessageNoticePraiseFragment(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.message_notice_praise_fragment;
    }

    @Override
    protected void initData() {
        praiseList = (WidgetListView) findView(R.id.lv_praise_list);
        adapter = new MyMessageNotifyAdapter(context, new ArrayList<>());
        praiseList.setAdapter(adapter);
        praiseList.setOnItemClickListener(this);
        loadPraises();
    }

    private void loadPraises() {
        // Reads from offset 0 with a page size of 20. A page shorter than 20 means there is
        // nothing more, so the pull-up footer is hidden: 12 notices hide it, while exactly 20 keep
        // it shown.
        praiseData = ChannelDatabase.getInstance().queryPostNotices(15, 0, 20);
        if (praiseData.size() < 20) {
            praiseList.setFootVisiable(View.GONE);
        } else {
            praiseList.setFootVisiable(View.VISIBLE);
        }

        adapter.setNotifications(praiseData);
    }


    @Override
    protected void initListener() {
        praiseList.setMyPullUpListViewCallBack(new WidgetListView.PullUpCallback() {

            @Override
            public void onPullUp() {
                // 加载更多
                praiseList.setFootText(getString(R.string.tv_loading), false);
                // The database query runs in doInBackground and the list is updated in
                // onPostExecute on the UI thread.
                new AsyncTask<Void, Void, List<MyMessageNotifyBean>>() {

                    @Override
                    protected void onPostExecute(List<MyMessageNotifyBean> result) {
                        showMorePraises(result);
                    }

                    @Override
                    protected List<MyMessageNotifyBean> doInBackground(Void... params) {
                        return loadMorePraises(params);
                    }

                    protected void showMorePraises(List<MyMessageNotifyBean> result) {
                        // A short page ends paging by hiding the footer; a full page of 20
                        // restores the show-more footer text for the next pull-up.
                        if (result.size() < 20) {
                            praiseList.setFootVisiable(View.GONE);
                        } else {
                            praiseList.setFootText(getString(R.string.text_show_list_more), true);
                        }
                        // An empty page leaves praiseData and the adapter untouched.
                        if (!result.isEmpty()) {
                            praiseData.addAll(result);
                            adapter.setNotifications(praiseData);
                        }
                    }

                    protected List<MyMessageNotifyBean> loadMorePraises(Void... params) {
                        // The next offset is the count already loaded, so after two full pages the
                        // query starts at 40; praiseData is read on the background thread here.
                        return ChannelDatabase.getInstance().queryPostNotices(15, praiseData.size(), 20);
                    }

                }.execute();
            }
        });

        IntentFilter filter = new IntentFilter("com.privivia.channel.constant.ACTION_NOTIFY_COUNT_MESSAGE");
        filter.addAction("com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY");
        // Registered on the host activity and unregistered from it in onDestroy, so both calls
        // need the fragment to be attached.
        getActivity().registerReceiver(notifyReceiver, filter);
    }

    BroadcastReceiver notifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Either action reloads only the first page, so pages appended by pull-up are dropped
            // until the user pulls up again.
            if ("com.privivia.channel.constant.ACTION_NOTIFY_COUNT_MESSAGE".equals(action)
                    || "com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY".equals(action)) {
                loadPraises();
                hostActivity.refreshUnreadCount(3);
            }
        }
    };

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

    @Override
    public Object getParam(int requestCode) {
        return null;
    }

    @Override
    public void onResult(Object result, int requestCode) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position is shifted down by one before indexing the adapter, so position 1
        // maps to the first notification.
        MyMessageNotifyBean bean = adapter.getNotification(position - 1);
        // The read state is updated in three places: in the database by uuid, on the in-memory
        // bean, and through MarkMessageReadTask with the channel and dynamic ids.
        ChannelDatabase.getInstance().markMyMessageRead(bean.getUuid());
        bean.setIsRead("0");
        new MarkMessageReadTask(getActivity()).execute(bean.getChannelId(), bean.getDynamicId());
        // The redraw is posted on the tapped view to run 50 ms later rather than at once.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        }, 50);
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in initListener before the superclass teardown runs.
        getActivity().unregisterReceiver(notifyReceiver);
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity=(MessageNoticeActivity) activity;
    }
}
