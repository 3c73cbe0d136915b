package com.privivia.channel.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.activity.MyFansActivity;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.LoginUpdateHelper;
import com.privivia.channel.adapter.BaseListAdapter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.HomeContactBean;
import com.privivia.channel.bean.MessageBean;
import com.privivia.channel.network.http.FileLogger;
import com.privivia.channel.network.http.JsonHttpClient;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.ui.me.PersonDetailActivity;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.ViewHolder;
import com.privivia.channel.utils.thread.ThreadUtils;
import com.privivia.channel.view.MyLetterListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Pattern;

import jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class ContactFragment extends BaseHomeFragment implements AdapterView.OnItemClickListener {

    private Context context;

    /**
     * The context is held in a field because the receiver sends broadcasts through it; the
     * no-argument constructor leaves it null.
     */
    public static ContactFragment newInstance(Context context) {
        return new ContactFragment(context);
    }

    public ContactFragment() {
    }

    public ContactFragment(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // 右侧导航字母列表
    private MyLetterListView letterListView;
    // 要显示的联系人列表
    private ListView contactListView;
    private WaveSwipeRefreshLayout swipeRefreshLayout;
    // ListView头部
    private View headerView;

    private ContactAdapter contactAdapter;
    private HashMap<String, Integer> letterPositions;
    private TextView indexTextView;
    private String[] sectionLetters;
    private List<HomeContactBean> contacts = new ArrayList<>();
    private TextView fansCountView;
    private TextView unreadMsgView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The header is inflated here, before initData adds it to the list, so both TextViews are
        // ready when loadContacts updates the badge.
        headerView = inflater.inflate(R.layout.contact_head_view, null);
        fansCountView = (TextView) headerView.findViewById(R.id.contact_head_view_fans);
        unreadMsgView = (TextView) headerView.findViewById(R.id.tv_channel_unreadMsg);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Object getParam(int requestCode) {
        return null;
    }

    @Override
    public void onResult(Object result, int type) {
    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

    //粉丝
    private List<String> letters;

    @Override
    protected int getLayoutId() {
        return R.layout.home_contact_layout;
    }

    @Override
    protected void initData() {
        letters = ChannelDatabase.getInstance().queryFanIds();


        indexTextView = (TextView) findView(R.id.index_tv);
        letterListView = (MyLetterListView) findView(R.id.myletterlistview);
        // 设置字母导航触摸监听
        letterListView.setOnTouchingLetterChangedListener(new LetterListener());
        // 显示联系人列表
        contactListView = (ListView) findView(R.id.lv_channel);
        // 设置头部
        contactListView.addHeaderView(headerView);
        // 设置数据适配器
        contactAdapter = new ContactAdapter(getActivity(), contacts, R.layout.home_contact_item_layout);
        contactListView.setAdapter(contactAdapter);
        swipeRefreshLayout = (WaveSwipeRefreshLayout) findView(R.id.main_swipe);
        styleRefreshLayout(swipeRefreshLayout);

        //更新列表
        loadContacts();
    }

    private void loadContacts() {
        new LoadContactsTask().execute();
        updateUnreadBadge();
    }

    @Override
    protected void initListener() {
        contactListView.setOnItemClickListener(this);
        swipeRefreshLayout.setOnRefreshListener(new WaveSwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setEnabled(false);
                loadContacts();
            }
        });
        IntentFilter intentFilter = new IntentFilter("com.privivia.channel.constant.ACTION_ADD_MESSAGE");
        intentFilter.addAction("com.privivia.channel.constant.ACTION_UPDATE_MESSAGE");
        intentFilter.addAction("com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY_ACTIVITY");
        intentFilter.addAction("message_center_unread_message");
        getActivity().registerReceiver(messageReceiver, intentFilter);
    }

    BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // ACTION_MESSAGE_NOTIFY_ACTIVITY is matched by this first branch, so the same test in
            // the else-if below never fires for it.
            if ("com.privivia.channel.constant.ACTION_UPDATE_MESSAGE".equals(action) ||
                    "com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY_ACTIVITY".equals(action)) {
                loadContacts();
                //更新消息中心未读数量
                ContactFragment.this.context
                        .sendBroadcast(new Intent("message_center_unread_message").putExtra("type", 1));
            } else if ("com.privivia.channel.constant.ACTION_ADD_MESSAGE".equals(action) ||
                    "com.privivia.channel.constant.ACTION_MESSAGE_NOTIFY_ACTIVITY".equals(action)) {
                loadContacts();
                //更新消息中心未读数量
                ContactFragment.this.context
                        .sendBroadcast(new Intent("message_center_unread_message").putExtra("type", 1));
            } else {
                if ("message_center_unread_message".equals(action)) {
                    int type = intent.getIntExtra("type", 0);
                    // Only type 1 triggers a reload, which includes the rebroadcast sent from the
                    // branches above.
                    if (type == 1) {
                        loadContacts();
                    }
                }
            }
        }
    };


    private class LetterListener implements MyLetterListView.OnTouchingLetterChangedListener {
        @Override
        public void onLetterChanged(final String s) {
            indexTextView.setVisibility(View.VISIBLE);
            indexTextView.setText(s);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // letterPositions stays null until the first successful load, so touches
                    // before then do nothing.
                    if (letterPositions != null) {
                        int index = -1;//-1避免未搜索到
                        if (letterPositions.get(s) == null) {
                            index = -1;
                        } else
                            index = letterPositions.get(s);
                        // A letter with no contacts leaves the list where it is instead of
                        // jumping.
                        if (index != -1) {
                            contactListView.setSelection(index);
                        }
                    }
                }
            });
        }

        @Override
        public void onTouchReleased(String s) {
            indexTextView.setVisibility(View.GONE);
        }

    }

    private void updateAdapter(List<HomeContactBean> sourceDateList) {
        // contactAdapter is created in initData, so this branch runs only if a load finishes
        // before that. The adapter it builds is not attached to the list.
        if (contactAdapter == null) {
            contactAdapter = new ContactAdapter(getActivity(), sourceDateList, R.layout.home_contact_item_layout);
            contactAdapter.notifyDataSetChanged();
        } else {
            contactAdapter.replaceData(sourceDateList);

        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Position 0 is the header view, so it opens the fans screen; every other position is a
        // contact.
        if (i == 0) {
            letters = ChannelDatabase.getInstance().queryFanIds();
            Intent intent = new Intent(getActivity(), MyFansActivity.class);
            unreadMsgView.setVisibility(View.GONE);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.scale_center_out_400);
        } else {
            HomeContactBean bean = (HomeContactBean) adapterView.getItemAtPosition(i);
            Intent intent = new Intent(getActivity(), PersonDetailActivity.class);
            intent.putExtra("id", bean.getMemberID());
            intent.putExtra("data", bean);
            intent.putExtra("channel_id",bean.getSourceName());
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.push_bottom_in_400, R.anim.scale_center_out_400);
        }
    }


    /**
     * 联系人列表适配器
     */
    public class ContactAdapter extends BaseListAdapter<HomeContactBean> {
        private List<HomeContactBean> items2;

        public ContactAdapter(Context context, List<HomeContactBean> items, int layoutId) {
            super(context, items, layoutId);
            this.context = context;
            this.items2 = items;
        }

        public void replaceData(List<HomeContactBean> sourceDateList) {
            // items2 is the same list the fragment passed in as contacts, so clearing and
            // refilling it here also changes that field.
            items2.clear();
            items2.addAll(sourceDateList);
            // 排序
            Collections.sort(items2);

            // Index targets are i + 1 because the list header view occupies position 0, so the
            // first contact sits at list position 1. Keys are upper-cased so a touched letter from
            // the side bar finds them.
            letterPositions = new HashMap<>();
            // Sized one larger than the contact count so that slot i + 1 exists for the last
            // contact; slot 0 stays null.
            sectionLetters = new String[items2.size() + 1];
            for (int i = 0; i < items2.size(); i++) {
                // 得到拼音的首字母
                String currentLetter = items2.get(i).getMemberPinYin().substring(0, 1);
                // 得到上一个的首字母
                String previousLetter = i - 1 >= 0 ? items2.get(i - 1).getMemberPinYin().substring(0, 1) : " ";
                // Only the first contact of each new initial is recorded, so each letter maps to
                // the top of its group. The " " seed for i = 0 never equals a one-character
                // initial, so the first contact always starts a group.
                if (!previousLetter.equalsIgnoreCase(currentLetter)) {
                    try {
                        String first_name = items2.get(i).getMemberPinYin().substring(0, 1);
                        // The side bar shows the group of names that start with a digit ("~")
                        // under "#".
                        letterPositions.put("~".equals(first_name) ? "#" : first_name.toUpperCase(), i + 1);
                        sectionLetters[i + 1] = first_name;
                    } catch (Exception e) {

                    }

                }
            }
            notifyDataSetChanged();
        }

        @Override
        public void bindItem(ViewHolder holder, HomeContactBean item) {
            if (1 == item.getMemberIsFocus()) {
                holder.setTextRes(R.id.attentionStatus_tv, R.string.tv_friend_agree);
            } else {
                holder.setText2(R.id.attentionStatus_tv, "");
            }
            holder.setText2(R.id.tv_channel_name, item.getMemberNamesShow());
            holder.setText2(R.id.tv_last_msg, item.getShowSignature());
            holder.setImageRes(R.id.iv_channel_photo, R.drawable.ic_launcher_icon);
            holder.setText2(R.id.tv_channel_member_count, item.getMemberAge() > 0 ? item.getMemberAge() + "" : "");
            if (1 == item.getMemberSex()) {
                holder.setBackgroundRes(R.id.iv_channel_member_count, R.drawable.man);
            } else if (2 == item.getMemberSex()) {
                holder.setBackgroundRes(R.id.iv_channel_member_count, R.drawable.woman);
            } else {
                holder.getView(R.id.iv_channel_member_count).setBackgroundDrawable(null);
            }
            ImageView imageView = (ImageView) holder.getView(R.id.iv_channel_photo);
            //动态修改iamge
            ImageLoader.loadImage(context, item.getMemberPhoto(),150,150, imageView);
        }
    }

    public String toPinyin(String chinese) {
        String s2 = AppUtils.removeWhitespace(chinese);
        String pinyinStr = "";
        if (!AppUtils.isEmptyString(s2)) {
            char[] chars = s2.toCharArray();
            HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
            format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
            for (int i = 0; i < chars.length; i++) {
                // Characters above 128 are looked up for pinyin and only their first letter is
                // kept; ASCII passes through as is. For example, a name of two Han characters
                // followed by "7" gives two initials followed by "7".
                if (chars[i] > 128) {
                    try {
                        String[] pingyinArray = PinyinHelper.toHanyuPinyinStringArray(chars[i], format);
                        // pinyin4j gives null or an empty array for a character with no reading.
                        if (pingyinArray != null && pingyinArray.length > 0) {
                            pinyinStr += pingyinArray[0].charAt(0);
                        } else {
                            // A character with no pinyin reading is indexed under "a" so the name
                            // still gets an initial.
                            pinyinStr += "a";//欠缺的生僻字，与其索引不至于没有
                        }
                    } catch (BadHanyuPinyinOutputFormatCombination e) {
                        e.printStackTrace();
                    }
                } else {
                    pinyinStr += chars[i];
                }
            }
            // Names that start with a digit are given a leading "~" so they get their own group
            // apart from letters.
            if (isNumeric("" + s2.charAt(0))) {
                pinyinStr = "~" + pinyinStr;
            }
        }
        // An empty or all-whitespace name becomes "~", so callers can always take substring(0, 1)
        // safely.
        return pinyinStr == null || "".equals(pinyinStr) ? "~" : pinyinStr;
    }

    public static boolean isNumeric(String str) {
        // Null or blank input is not numeric; without this check the "[0-9]*" pattern would match
        // the empty string.
        if (str == null || "".equals(str.trim())) {
            return false;
        }
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    class LoadContactsTask extends AsyncTask<Void, Void, List<HomeContactBean>> {

        @Override
        protected List<HomeContactBean> doInBackground(Void... params) {
            return loadFriends(params);
        }

        @Override
        protected void onPostExecute(List<HomeContactBean> result) {
            applyContacts(result);
        }

        protected List<HomeContactBean> loadFriends(Void... params) {
            List<HomeContactBean> friendBeans = null;
            List<HomeContactBean> list2 = new ArrayList<>();
            HashMap<String, String> map = new HashMap<>();
            String s = JsonHttpClient.postStringMap(map, "https://api.service.example/user/firends");
            try {
                String accountId = SApplication.getInstance().getAccountId();
                JSONObject object = new JSONObject(s);
                boolean success = object.optBoolean("success");
                if (success) {
                    JSONArray data = object.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jsonObject = data.getJSONObject(i);
                        HomeContactBean bean = new HomeContactBean();
                        bean.setMemberAccount(accountId);
                        bean.setMemberName(jsonObject.optString("nickName"));
                        bean.setMemberSex(jsonObject.optInt("sex"));
                        bean.setmAge(jsonObject.optString("birthday"));
                        bean.setMemberDesc(jsonObject.optString("signature"));
                        bean.setMemberIsFocus(jsonObject.optInt("attentionStatus"));
                        bean.setMemberID(jsonObject.optString("userId"));
                        // toPinyin never returns an empty string, so the substring(0, 1) calls in
                        // replaceData cannot throw on these beans.
                        String pinyin = toPinyin(bean.getMemberName().trim());
                        bean.setMemberPinYin(pinyin);
                        bean.setMemberPhoto(jsonObject.optString("userIcon"));
                        list2.add(bean);
                    }

                    // The returned list is read back from the database for the current account,
                    // not built from list2. A failed request or parse returns null, which leaves
                    // the current list unchanged.
                    ChannelDatabase.getInstance().saveContacts(list2);

                    friendBeans = ChannelDatabase
                            .getInstance()
                            .queryContacts(SApplication.getInstance().getAccount().getId());

                } else {
                    new LoginUpdateHelper(getActivity()).handleServerError(object, R.string.toast_get_list_failure);
                }
            } catch (Exception e) {
                // A toast needs the UI thread, but this runs on the background thread of the task.
                ThreadUtils.executeBackground(new Runnable() {
                    @Override
                    public void run() {
                        SApplication.showToast(R.string.toast_server_exception);
                    }
                });
                String ee = "服务忙，请稍后再连接https://api.service.example/user/firends" + s;
                FileLogger.getInstance().logException(e, ee);
            }
            return friendBeans;
        }

        protected void applyContacts(List<HomeContactBean> homeContactBeans) {
            // The side bar gets only distinct upper-cased letters in sorted order, taken from the
            // TreeSet, with "#" appended once at the end when any exist.
            super.onPostExecute(homeContactBeans);
            // Re-enables pull-to-refresh, which onRefresh turned off so a second load cannot start
            // while one is running.
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setEnabled(true);
                swipeRefreshLayout.setRefreshing(false);
            }

            if (homeContactBeans != null) {
                TreeSet<String> strings = new TreeSet<>();
                for (HomeContactBean bean : homeContactBeans) {
                    if (AppUtils.isEmptyString(bean.getMemberPinYin())) {
                        continue;
                    }
                    String str = bean.getMemberPinYin().substring(0, 1);
                    if (AppUtils.isEmptyString(str)) {
                        continue;
                    }
                    if (AppUtils.isAlphabetic(str) || "#".equals(str)) {
                        strings.add(str.toUpperCase());
                    }
                }
                ArrayList<String> dealStrings = new ArrayList<>();
                dealStrings.addAll(strings);
                if (!dealStrings.isEmpty()) {
                    //最后天添加上#
                    dealStrings.add("#");
                }
                //设置字母列表
                letterListView.setLetterList(dealStrings);
                //更新数据到列表
                updateAdapter(homeContactBeans);
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A reload happens only when request code 1 comes back with result code 101.
        if (requestCode == 1 && resultCode == 101) {
            loadContacts();
        }
    }

    private void updateUnreadBadge() {
        int friendAddCount = ChannelDatabase.getInstance().countUnreadFriendAdd();
        // Counts above 99 show a capped badge background with no number; counts of 1 to 99 show
        // the number itself.
        fansCountView.setText(friendAddCount + "个");
        final ImageView fansPhotoView = (ImageView) findView(R.id.iv_channel_photo);
        fansPhotoView.setImageResource(R.drawable.add_fans);
        if (friendAddCount > 0) {
            unreadMsgView.setVisibility(View.VISIBLE);
            if (friendAddCount > 99) {
                unreadMsgView.setText(null);
                unreadMsgView.setBackgroundResource(R.drawable.number_count_max99);
            } else {
                unreadMsgView.setText(friendAddCount + "");
                unreadMsgView.setBackgroundResource(R.drawable.number_count);
            }
            //显示头像
            MessageBean messageBean = ChannelDatabase.getInstance().queryLatestFriendAdd();
            if (messageBean != null) {
                try {
                    // The latest friend-add notification stores the avatar URL under "headImg" in
                    // its extension JSON; a parse failure keeps the default add_fans image.
                    JSONObject jsonObject = new JSONObject(messageBean.getNotifyExtension());
                    String url = jsonObject.optString("headImg");
                    ImageLoader.loadImage(SApplication.getInstance(), url,150,150,fansPhotoView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            unreadMsgView.setVisibility(View.GONE);
        }
    }

}
