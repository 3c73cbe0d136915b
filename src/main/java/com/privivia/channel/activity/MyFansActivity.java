/*
 * Shows the signed-in account's fans in a searchable list, where tapping a row opens a profile and
 * a per-row button asks the presenter to follow. On start the list is filled from stored
 * friend-add messages. A broadcast with type 0 runs LoadFansTask, which fetches fans from the
 * server, replaces the stored fans and reloads them. Typing runs SearchFansTask, which appends
 * server search pages to searchResults, or shows the fans list when the box is empty. Both tasks
 * share fans, lastPage and the page counter with the adapter and with the footer logic in
 * updateListState.
 */
package com.privivia.channel.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.bean.HomeContactBean;
import com.privivia.channel.bean.MessageBean;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.ContactAttentionPresenter;
import com.privivia.channel.ui.me.PersonDetailActivity;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.view.BounceFooterListView;
import com.privivia.channel.adapter.AnimatedBaseAdapter;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.network.http.JsonHttpClient;
import com.privivia.channel.network.imgLoading.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFansActivity extends SwipeBackActivity implements
		TextWatcher, OnClickListener, OnItemClickListener {
	/**
	 * Rows shown while the search box is empty; LoadFansTask replaces the whole list rather than
	 * editing it.
	 */
	private List<HomeContactBean> fans = new ArrayList<HomeContactBean>();
	/**
	 * Accumulated search pages for the current keyword; showResults appends to it and only
	 * afterTextChanged clears it.
	 */
	private List<HomeContactBean> searchResults = new ArrayList<HomeContactBean>();
	private EditText searchEdit;
	private FansAdapter fansAdapter = null;
	private BounceFooterListView listView;
	/**
	 * Page of the next search request; afterTextChanged resets it to 0 and searchFans increments
	 * it before building a task, so a fresh search asks for page 1.
	 */
	private int page = 1;
	private int pageSize = 20;
	/**
	 * Hides the load-more footer when true; search takes it from the server's lastPage flag, and
	 * it is forced true whenever the unsearched fans list is shown.
	 */
	private boolean lastPage = true;
	/**
	 * Row whose button was tapped last; the presenter reads it through getParam(-1), and result
	 * key 2 removes it from the adapter.
	 */
	private HomeContactBean selectedBean;
	private ContactAttentionPresenter fansPresenter;
	private Handler uiHandler;
	/**
	 * Kept so that a newer search can cancel the one still running.
	 */
	private SearchFansTask searchTask;
	/**
	 * Lets only the first LoadFansTask read cached fans, reveal the search bar and schedule an
	 * early refresh.
	 */
	private boolean firstLoad = true;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myfans);
		// Views must exist first, since initData reads searchEdit and fills fansAdapter.
		initViews();
		initData();
		setListeners();
	}

	private void initViews() {
		searchEdit = (EditText) findViewById(R.id.myfans_search_text);
		searchEdit.addTextChangedListener(this);
		initTitle(R.string.title_my_friend, true);
		listView = (BounceFooterListView) findViewById(R.id.myfans_list);
		fansAdapter = new FansAdapter(this);
		fansAdapter.setItems(fans);
		listView.setAdapter(fansAdapter);
		listView.setOnItemClickListener(this);
	}

	private void initData() {
		uiHandler = new Handler();
		fansPresenter = new ContactAttentionPresenter(this);
		loadLocalFans();
		notifyUnreadMessages();
	}

	private void loadLocalFans() {
		// Each stored friend-add message holds the fan's fields as JSON in its notify extension;
		// one extension that is not valid JSON ends the loop, so later messages are skipped.
		List<MessageBean> msgs = ChannelDatabase.getInstance().queryFriendAddMessages();
		try {
			for (MessageBean msg : msgs) {
				HomeContactBean fan = new HomeContactBean();
				JSONObject jsonObject = new JSONObject(msg.getNotifyExtension());
				fan.setMemberName(jsonObject.optString("nickName"));
				fan.setMemberID(jsonObject.optString("userId"));
				fan.setMemberPhoto(jsonObject.optString("headImg"));
				fan.setMemberSex(jsonObject.optInt("sex"));
				fan.setMemberAge(jsonObject.optInt("age"));
				fan.setMemberDesc(jsonObject.optString("signature"));
				fan.setMemberIsFocus(jsonObject.optInt("attentionStatus"));
				fan.setQinMi(jsonObject.optInt("qinMi"));
				fans.add(fan);
			}
			// Applied only while nothing is typed, so search results already on screen are not
			// overwritten.
			if (AppUtils.isEmptyString(searchEdit.getText().toString().trim())) {
				lastPage = true;
				fansAdapter.setItems(fans);
				updateListState();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setListeners() {
		listView.setOnFootClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A footer tap loads the next search page: searchFans increments page and requests
				// it with the current keyword.
				listView.setFootText(SApplication.getInstance().getString(
						R.string.tv_loading), false);
				searchFans();
			}
		});

		// A broadcast on this action with type 0, which is also the default when the extra is
		// absent, triggers a full reload; onDestroy unregisters the receiver.
		IntentFilter filter = new IntentFilter("com.privivia.channel.fans");
		registerReceiver(fansReceiver, filter);
	}

	private void notifyUnreadMessages() {
		ChannelDatabase.getInstance().markAllMyMessagesRead();
		// Tells the message centre, with type 1, that the messages were just marked read.
		sendBroadcast(new Intent("message_center_unread_message")
				.putExtra("type", 1));
	}

	BroadcastReceiver fansReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getIntExtra("type", 0)) {
			case 0:
				new LoadFansTask().execute();
				break;
			}
		}
	};

	private void updateListState() {
		// An empty adapter hides the list. The footer text is reset to "show more" and the footer
		// is shown only while more pages remain.
		if (fansAdapter.getCount() == 0) {
			listView.setVisibility(View.GONE);

		} else {
			listView.setVisibility(View.VISIBLE);
		}
		listView.setFootText(SApplication.getInstance().getString(
				R.string.text_show_list_more), true);
		if (lastPage) {
			listView.setFootVisiable(View.GONE);
		} else {
			listView.setFootVisiable(View.VISIBLE);

		}
		fansAdapter.notifyDataSetChanged();
	}

	@Override
	public Object getParam(int key) {
		switch (key) {
		case -1:
			return selectedBean;
		}
		return null;
	}

	@Override
	public void onResult(Object o, int key) {
		switch (key) {
		case 1:
			showLoading();
			break;
		case 2:
			fansAdapter.removeItem(selectedBean);
			hideLoading();
			break;
		case 3:
			hideLoading();
			break;

		default:
			break;
		}
	}

	@Override
	protected ChannelPresenter getController() {
		return fansPresenter;
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.app_title_left_tv:
			finish();
			break;

		}
	}

	/**
	 * Caches a row's child views so that a recycled row skips the findViewById lookups.
	 */
	public class FansViewHolder {
		public ImageView headPhoto;
		public TextView userName;
		public TextView age;
		public ImageView qinMiIcon;
		public ImageView zhimaIcon;
		public ImageView genderIcon;
		public TextView signature;
		public TextView unreadBadge;
		Button attentionButton;

	}

	public class FansAdapter extends AnimatedBaseAdapter {
		/**
		 * The adapter keeps its own copy of the rows, so a later change to the list passed into
		 * setItems, such as clearing searchResults, does not change what is shown.
		 */
		private List<HomeContactBean> items = new ArrayList<HomeContactBean>();
		private Context context;

		public FansAdapter(Context context) {
			super(context);
			this.context = context;
			setAnimationStyle(1);
		}

		/**
		 * Replaces the copy with the given rows, restarts the entry animation and redraws.
		 */
		public void setItems(List<HomeContactBean> items) {
			this.items.clear();
			this.items.addAll(items);
			startAnimations();
			this.notifyDataSetChanged();
		}

		/**
		 * Scans from the end and removes only the last row whose member ID matches.
		 */
		public void removeItem(HomeContactBean bean) {
			for (int index = items.size() - 1; index >= 0; index--) {
				if (items.get(index).getMemberID().equals(bean.getMemberID())) {
					items.remove(index);
					break;
				}
			}
			notifyDataSetChanged();
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			final HomeContactBean bean = items.get(position);
			FansViewHolder holder;
			if (convertView == null) {
				holder = new FansViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.myfans_list_item, null);
				holder.age = (TextView) convertView.findViewById(R.id.age);
				holder.userName = (TextView) convertView
						.findViewById(R.id.userName);
				holder.attentionButton = (Button) convertView
						.findViewById(R.id.attention_status);
				holder.signature = (TextView) convertView
						.findViewById(R.id.signature);
				holder.unreadBadge = (TextView) convertView
						.findViewById(R.id.tv_channel_unreadMsg);
				holder.genderIcon = (ImageView) convertView
						.findViewById(R.id.gender);
				holder.qinMiIcon = (ImageView) convertView
						.findViewById(R.id.iv_member_qinmi);
				holder.zhimaIcon = (ImageView) convertView
						.findViewById(R.id.iv_member_zhima);
				holder.headPhoto = (ImageView) convertView
						.findViewById(R.id.headPhoto);

				convertView.setTag(holder);
			} else {
				holder = (FansViewHolder) convertView.getTag();
			}

			// Shows the stored age plus one; for example, a member age of 24 displays 25.
			holder.age.setText((bean.getMemberAge() + 1) + "");

			holder.userName.setText(bean.getShowMemberName());
			holder.signature.setText(bean.getShowSignature());

			// Sex 1 and 2 pick the man and woman icons; any other value clears the icon so a
			// recycled row does not keep the old one.
			switch (bean.getMemberSex()) {
			case 1:
				holder.genderIcon
						.setImageResource(R.drawable.man);
				break;
			case 2:
				holder.genderIcon
						.setImageResource(R.drawable.woman);
				break;
			default:
				holder.genderIcon.setImageDrawable(null);
				break;
			}

			// Attention status 2 blanks the button. Any other value shows a filled button that
			// records this row as selectedBean and calls fansPresenter.follow. The listener is set
			// or cleared on every bind because rows are recycled.
			if (2 != bean.getMemberIsFocus()) {
				holder.attentionButton.setBackgroundResource(R.drawable.bg_recd_yellow_fill);
				holder.attentionButton.setText("同意");
				holder.attentionButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						selectedBean = bean;
						fansPresenter.follow();
					}
				});
			} else {
				holder.attentionButton.setBackgroundDrawable(null);
				holder.attentionButton.setText("");
				holder.attentionButton.setOnClickListener(null);
			}

			// Loads the head photo at 200 by 200 into the row's image view.
			ImageLoader.display(MyFansActivity.this, bean.getMemberPhoto(), 200,
					200, holder.headPhoto);
			int unreadCount = bean.getUnreadCount();
			// A count of 0 or less hides the badge, and counts above 99 are capped; for example,
			// 150 shows 99+.
			if (unreadCount > 0) {
				holder.unreadBadge.setVisibility(View.VISIBLE);
				if (unreadCount > 99) {
					holder.unreadBadge.setText("99+");
				} else {
					holder.unreadBadge.setText(unreadCount + "");
				}
			} else {
				holder.unreadBadge.setVisibility(View.GONE);
			}

			try {
				// Zhima scores 0, -1 and -2 hide the icon; any other score shows it.
				if ((bean.getZhimaScore() == 0)
						|| (bean.getZhimaScore() == -1)
						|| (bean.getZhimaScore() == -2)) {
					holder.zhimaIcon.setVisibility(View.GONE);
				} else {
					holder.zhimaIcon.setVisibility(View.VISIBLE);
				}
				// qinMi 1 picks the first of the ten icons and 10 picks the last. A value outside
				// 1 to 10 throws inside the try and leaves the icon as it was.
				holder.qinMiIcon
						.setImageResource(intimacyIcons[bean.getQinMi() - 1]);
			} catch (Exception e) {

			}
			animateItem(position, convertView);
			return convertView;
		}

	}

	/**
	 * One icon per intimacy level 1 to 10, indexed by qinMi minus one.
	 */
	private int[] intimacyIcons = { R.drawable.ic_intimacy1_3x,
			R.drawable.ic_intimacy2_3x, R.drawable.ic_intimacy3_3x,
			R.drawable.ic_intimacy4_3x, R.drawable.ic_intimacy5_3x,
			R.drawable.ic_intimacy6_3x, R.drawable.ic_intimacy7_3x,
			R.drawable.ic_intimacy8_3x, R.drawable.ic_intimacy9_3x,
			R.drawable.ic_intimacy10_3x };

	@Override
	public void afterTextChanged(Editable arg0) {
		// Each edit starts over: page 0 becomes 1 in searchFans and old pages are dropped.
		// Emptying the box also passes through here and shows the fans list.
		page = 0;
		searchResults.clear();
		searchFans();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	private void searchFans() {
		// Incrementing before construction matters because the task copies page into requestPage
		// when it is built.
		page++;
		if (searchTask != null) {
			// Cancelling sets the old task's flag, so its late results are never shown.
			searchTask.cancelTask();
		}
		searchTask = new SearchFansTask();
		searchTask.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Opens the profile with the member ID, the whole bean and its source channel name, using
		// request code 1.
		HomeContactBean bean = (HomeContactBean) parent.getItemAtPosition(position);
		Intent intent = new Intent(MyFansActivity.this,
			PersonDetailActivity.class);
		intent.putExtra("id", bean.getMemberID());
		intent.putExtra("data", bean);
		intent.putExtra("channel_id", bean.getSourceName());
		startActivityForResult(intent, 1);
		overridePendingTransition(R.anim.push_bottom_in_400, R.anim.scale_center_out_400);
	}

	/**
	 * keyword and requestPage are captured on the UI thread when the task is built, so later edits
	 * do not change this request.
	 */
	class SearchFansTask extends AsyncTask<Void, Void, List<HomeContactBean>> {
		String keyword = searchEdit.getText().toString().trim();
		int requestPage = page;
		private boolean cancelled;

		@Override
		protected List<HomeContactBean> doInBackground(Void... params) {
			return searchInBackground(params);
		}

		protected List<HomeContactBean> searchInBackground(Void... params) {

			List<HomeContactBean> result;
			// An empty keyword shows the fans list without any request, and with no footer.
			if (AppUtils.isEmptyString(keyword)) {
				lastPage = true;
				result = fans;
			} else {
				List<HomeContactBean> pageItems = new ArrayList<HomeContactBean>();
				Map<String, String> map = new HashMap<String, String>();
				map.put("pageNum", "" + requestPage);
				map.put("pageSize", "" + pageSize);
				map.put("keyword", keyword);
				String responseStr = JsonHttpClient.postStringMap(map, "https://api.service.example/user/searchFans");
				try {
					JSONObject object = new JSONObject(responseStr);
					// If success is false or the JSON fails to parse, the page comes back empty
					// and nothing is appended.
					boolean state = object.optBoolean("success");
					if (state) {
						JSONObject data = object.getJSONObject("data");
						// A missing lastPage flag counts as more pages available.
						lastPage = data.optBoolean("lastPage", false);
						JSONArray firendArray = data.getJSONArray("list");
						for (int i = 0; i < firendArray.length(); i++) {
							// A cancelled task stops parsing; its result is discarded.
							if (cancelled) {
								return null;
							}
							JSONObject itemObject = firendArray.getJSONObject(i);
							HomeContactBean bean = new HomeContactBean();
							bean.setMemberName(itemObject.optString("nickName"));
							bean.setMemberSex(itemObject.optInt("sex"));
							bean.setMemberDesc(itemObject.optString("signature"));
							// Attention status 1 is stored as 0, so such rows get the follow
							// button; other values pass through unchanged, and 2 blanks the
							// button.
							bean.setMemberIsFocus(itemObject.optInt("attentionStatus") == 1 ? 0
									: itemObject.optInt("attentionStatus"));
							bean.setMemberID(itemObject.optString("userId"));
							String dateString = itemObject.optString("birthday");
							if (!TextUtils.isEmpty(dateString)) {
								// Age is the current year minus the leading year field of
								// "year-month-day". A non-numeric year leaves the age unset.
								String[] dates = dateString.split("-");
								String year = dates[0];
								int currentyear = Calendar.getInstance().get(
										Calendar.YEAR);
								try {
									bean.setMemberAge(currentyear
											- Integer.parseInt(year));
								} catch (NumberFormatException e) {
								}
							}
							bean.setMemberPhoto(itemObject.optString("userIcon"));
							bean.setSourceName(itemObject.optString("sourceChannelName"));
							bean.setSourceType(itemObject.optInt("sourceType"));
							pageItems.add(bean);
						}
					}
				} catch (JSONException e) {
				}
				// This page is appended to searchResults on the UI thread in showResults; only
				// afterTextChanged clears it.
				result = pageItems;
			}

			return result;
		}

		protected void onPostExecute(List<HomeContactBean> result) {
			showResults(result);
		}

		protected void showResults(List<HomeContactBean> result) {
			// With a keyword, the new page is appended and the whole accumulated list is shown;
			// for example, pages of 20 and 7 rows show 27.
			if (!cancelled) {
				if (!AppUtils.isEmptyString(keyword)) {
					searchResults.addAll(result);
					result = searchResults;
				}
				fansAdapter.setItems(result);
				updateListState();
			}
		}

		private void cancelTask() {
			cancelled = true;
			// The flag guards showResults, and cancel(true) also interrupts the background thread.
			cancel(true);
		}
	}

	class LoadFansTask extends AsyncTask<Void, Void, List<HomeContactBean>> {
		RefreshFansRunnable refreshTask = null;
		String keyword = searchEdit.getText().toString().trim();

		@Override
		protected List<HomeContactBean> doInBackground(Void... params) {
			return loadInBackground(params);
		}

		protected List<HomeContactBean> loadInBackground(Void... params) {
			// On the first run, cached fans are read, the search bar slides in after 100 ms, and a
			// refresh is queued after 500 ms so cached rows appear while the request is in flight.
			// onLoaded drops that refresh if it has not yet run.
			if (firstLoad) {
				fans = ChannelDatabase.getInstance().queryFans(SApplication.getInstance().getAccount().getId());
				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.ll_search).setVisibility(View.VISIBLE);
						findViewById(R.id.ll_search).setAnimation(AnimationUtils
								.loadAnimation(MyFansActivity.this, R.anim.push_left_in_30));
					}
				}, 100);
				if (fans != null) {
					refreshTask = new RefreshFansRunnable();
					uiHandler.postDelayed(refreshTask, 500);
				}
			}
			firstLoad = false;
			List<HomeContactBean> result = new ArrayList<HomeContactBean>();
			Map<String, String> map = new HashMap<String, String>();
			map.put("pageNum", "1");
			// A single request for page 1 with a page size of 100000.
			map.put("pageSize", "100000");
			map.put("keyword", keyword);
			String responseStr = JsonHttpClient.postStringMap(map,
					"https://api.service.example/user/fans");
			try {
				JSONObject object = new JSONObject(responseStr);
				boolean state = object.optBoolean("success");
				if (state) {
					JSONObject data = object.getJSONObject("data");
					if (data != null) {
						// Saves the server's total fan count, 0 when it is absent.
						SApplication.getInstance().saveFans(data.optInt("total", 0));
					}
					JSONArray firendArray = data.getJSONArray("list");
					for (int i = 0; i < firendArray.length(); i++) {
						JSONObject itemObject = firendArray.getJSONObject(i);
						HomeContactBean bean = new HomeContactBean();
						bean.setMemberAccount(SApplication.getInstance().getAccount().getId());
						bean.setMemberName(itemObject.optString("nickName"));
						bean.setMemberSex(itemObject.optInt("sex"));
						bean.setMemberDesc(itemObject.optString("signature"));
						bean.setMemberIsFocus(itemObject.optInt("attentionStatus") == 1 ? 0
								: itemObject.optInt("attentionStatus"));
						bean.setMemberID(itemObject.optString("userId"));
						bean.setQinMi(itemObject.optInt("qinMi", 0));
						bean.setZhimaScore(itemObject.optInt("zhimaScore"));
						String dateString = itemObject.optString("birthday");
						if (!TextUtils.isEmpty(dateString)) {
							String[] dates = dateString.split("-");
							String year = dates[0];
							int currentyear = Calendar.getInstance().get(
									Calendar.YEAR);
							bean.setMemberAge(currentyear
									- Integer.parseInt(year));
						}
						bean.setMemberPhoto(itemObject.optString("userIcon"));
						bean.setSourceName(itemObject.optString("sourceChannelName"));
						bean.setSourceType(itemObject.optInt("sourceType"));
						result.add(bean);
					}
					// Stored fans are replaced and their unread state cleared only when the
					// response reports success.
					ChannelDatabase.getInstance().replaceFans(result);
					ChannelDatabase.getInstance().clearFansUnread();
				}
			} catch (Exception e) {
			}
			// Always returns what the database holds for this account, so a failed request still
			// yields the cached rows.
			return ChannelDatabase.getInstance().queryFans(SApplication.getInstance().getAccount().getId());
		}

		protected void onPostExecute(List<HomeContactBean> result) {
			onLoaded(result);
		}

		protected void onLoaded(List<HomeContactBean> result) {
			// Announces the refresh, cancels any pending early refresh, then shows the loaded rows
			// through the handler.
			sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_FANS_REFESH"));
			if (refreshTask != null) {
				uiHandler.removeCallbacks(refreshTask);
			}
			if (result != null) {
				fans = result;
				uiHandler.post(new RefreshFansRunnable());
			}
		}
	}

	class RefreshFansRunnable implements Runnable {
		@Override
		public void run() {
			// Applies fans only while the search box is empty, so a search in progress keeps its
			// results.
			if (AppUtils.isEmptyString(searchEdit.getText().toString().trim())) {
				lastPage = true;
				fansAdapter.setItems(fans);
				updateListState();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes the screen; all other keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		// Balances the registerReceiver call in setListeners.
		unregisterReceiver(fansReceiver);
		super.onDestroy();
	}
}
