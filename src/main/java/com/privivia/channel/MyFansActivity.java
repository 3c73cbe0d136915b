/*
 * Shows the signed-in account's fans and lets the user search them or accept a fan. On create,
 * LoadFansTask first shows the fans cached in MemberInfoStore. It then fetches the full list from
 * the server, saves it to the store and hands the store's re-read list to onFansLoaded, which
 * replaces `fans`. Each edit of the search box goes through reload, which cancels the previous
 * SearchFansTask and starts a new one. An empty keyword shows `fans`; any other keyword pages
 * through the server search, collecting the pages in `searchResults`. Tapping a row's accept
 * button stores the row in pendingContact and calls the presenter, and a type-0 broadcast reruns
 * the full load.
 */
package com.privivia.channel;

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
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.privivia.channel.adapter.BaseListAdapter;
import com.privivia.channel.db.MemberInfoStore;
import com.privivia.channel.bean.HomeContactBean;
import com.privivia.channel.presenter.BasePresenter;
import com.privivia.channel.presenter.FansPresenter;
import com.privivia.channel.network.http.HttpUtils;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.ui.me.PersonDetailActivity;
import com.privivia.channel.utils.CommonUtils;
import com.privivia.channel.view.BounceFooterListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFansActivity extends SwipeBackActivity implements
		TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Full fan list shown when the search box is empty; onFansLoaded replaces it wholesale, and on
	 * the first load loadFans also assigns it from a worker thread.
	 */
	private List<HomeContactBean> fans = new ArrayList<HomeContactBean>();
	/**
	 * Every page loaded so far for the current keyword, in page order; afterTextChanged clears it
	 * before a new search starts.
	 */
	private List<HomeContactBean> searchResults = new ArrayList<HomeContactBean>();
	private FansPresenter presenter;
	/**
	 * Row whose accept button was tapped last; getTaskData(-1) hands it out and onTaskResult(2)
	 * removes it from the adapter.
	 */
	private HomeContactBean pendingContact;
	private EditText searchText;

	private FansAdapter adapter = null;
	private BounceFooterListView fansList;
	/**
	 * pageNum is the next search page to request. afterTextChanged sets it to 1, so a new keyword
	 * always starts at page 1.
	 */
	private int pageNum = 1, pageSize = 20;

	/**
	 * isLastPage decides whether the "more" footer shows; firstLoad limits the cache read and the
	 * delayed search-bar animation to the first LoadFansTask.
	 */
	private boolean isLastPage = true, firstLoad = true;
	/**
	 * Kept so reload can cancel the search still running before it starts a new one.
	 */
	private SearchFansTask searchTask;
	private Handler handler;

	/**
	 * Indexed by qinMi - 1, so levels 1 to 10 map to entries 0 to 9; any other level throws inside
	 * getView's try and leaves the icon unchanged.
	 */
	private int[] intimacyIcons = { R.drawable.ic_intimacy1_3x,
			R.drawable.ic_intimacy2_3x, R.drawable.ic_intimacy3_3x,
			R.drawable.ic_intimacy4_3x, R.drawable.ic_intimacy5_3x,
			R.drawable.ic_intimacy6_3x, R.drawable.ic_intimacy7_3x,
			R.drawable.ic_intimacy8_3x, R.drawable.ic_intimacy9_3x,
			R.drawable.ic_intimacy10_3x };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myfans);
		// initViews must run before initData, because the LoadFansTask constructor reads
		// searchText; initData creates the handler before the task can post to it.
		initViews();
		initData();
		initListeners();
	}

	private void initData() {
		this.handler = new Handler();
		presenter = new FansPresenter(this);
		new LoadFansTask().execute();
	}

	private void initViews() {
		searchText = (EditText) findViewById(R.id.myfans_search_text);
		searchText.addTextChangedListener(this);
		setTitleBar(R.string.title_my_friend, true);
		this.fansList = (BounceFooterListView) findViewById(R.id.myfans_list);
		adapter = new FansAdapter(this);
		adapter.setItems(fans);
		fansList.setAdapter(adapter);
		fansList.setOnItemClickListener(this);
	}

	private void initListeners() {
		fansList.setOnFooterClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The footer requests the next page, since reload builds a task from pageNum,
				// which showResults advanced after the last successful page.
				fansList.setFooterText(SApplication.getInstance().getString(
						R.string.tv_loading), false);
				reload();
			}
		});

		IntentFilter intentFilter = new IntentFilter("com.privivia.channel.fans");
		// Unregistered in onDestroy; the receiver reloads the full list on each matching
		// broadcast.
		registerReceiver(refreshReceiver, intentFilter);
	}

	/**
	 * Hides the list when the adapter is empty, resets the footer text, and shows the footer only
	 * while more search pages remain.
	 */
	private void updateList() {
		if (adapter.getCount() == 0) {
			fansList.setVisibility(View.GONE);
		} else {
			fansList.setVisibility(View.VISIBLE);
		}
		fansList.setFooterText(
				SApplication.getInstance().getString(
						R.string.text_show_list_more), true);
		if (isLastPage) {
			fansList.setFootVisiable(View.GONE);
		} else {
			fansList.setFootVisiable(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public Object getTaskData(int id) {
		Object data = null;
		switch (id) {
		case -1:
			data = pendingContact;
			break;

		default:
			break;
		}
		return data;
	}

	@Override
	public void onTaskResult(Object data, int id) {
		switch (id) {
		case 1:
			showLoading();
			break;

		case 2:
			adapter.removeItem(pendingContact);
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
	protected BasePresenter getPresenter() {
		return presenter;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.app_title_left_tv:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void afterTextChanged(Editable arg0) {
		// Reset so page 1 is requested for the new text.
		pageNum = 1;
		searchResults.clear();
		reload();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * A new task snapshots the current keyword and pageNum in its constructor, so the search must
	 * be rebuilt rather than re-executed; cancelling the old one stops its result from reaching
	 * the list.
	 */
	private void reload() {
		if (searchTask != null) {
			searchTask.cancelTask();
		}
		searchTask = new SearchFansTask();
		searchTask.execute();
	};

	class LoadFansTask extends AsyncTask<Void, Void, List<HomeContactBean>> {

		/**
		 * Read on the UI thread in the constructor, because doInBackground must not touch the
		 * EditText.
		 */
		String keyword;
		/**
		 * Early cache refresh posted on the first load; onFansLoaded removes it if the server
		 * result arrives before it runs.
		 */
		DelayedRefresh delayedRunnable = null;
		public LoadFansTask() {
			this.keyword = searchText.getText().toString().trim();
		}

		@Override
		protected List<HomeContactBean> doInBackground(Void... params) {
			return loadFans(params);
		}

		@Override
		protected void onPostExecute(List<HomeContactBean> fans) {
			onFansLoaded(fans);
		}

		protected List<HomeContactBean> loadFans(Void... params) {

			// The handler was created on the main thread, so these delayed runnables run on the UI
			// thread even though they are posted from doInBackground.
			if (firstLoad) {
				fans = MemberInfoStore.getInstance().queryFans(
						SApplication.getInstance().getAccount().getId());

				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.ll_search).setVisibility(View.VISIBLE);
						findViewById(R.id.ll_search)
								.setAnimation(AnimationUtils.loadAnimation(activityContext,
										R.anim.push_left_in_30));
					}
				}, 100);

				if (fans != null) {
					delayedRunnable = new DelayedRefresh();
					handler.postDelayed(delayedRunnable, 500);
				}
			}
			firstLoad = false;

			// Shadows the field: this list only collects the server rows before they are saved to
			// the store.
			List<HomeContactBean> fans = new ArrayList<HomeContactBean>();

			HashMap<String, String> params1 = new HashMap<>();
			params1.put("pageNum", "1");
			// Asks for everything in a single page, so the full list needs no paging.
			params1.put("pageSize", "100000");
			params1.put("keyword", keyword);

			String httpResult = HttpUtils.post(params1,
					"https://api.host.example/user/fans");
			try {
				JSONObject jsonObject = new JSONObject(httpResult);
				if (jsonObject.optBoolean("success")) {
					JSONObject dataObject = jsonObject.getJSONObject("data");
					if (dataObject != null) {
						SApplication.getInstance().setFansCount(
								dataObject.optInt("total", 0));
					}
					// A missing "list" throws, and so does any network or parse failure; the empty
					// catch skips the save, and the store's existing rows are returned instead.
					JSONArray fansArray = dataObject.getJSONArray("list");
					for (int i = 0; i < fansArray.length(); i++) {
						JSONObject itemJsonObject = fansArray.getJSONObject(i);
						HomeContactBean info = new HomeContactBean();
						info.setMemberAccount(SApplication.getInstance() // 当前登录
																			// id
								.getAccount().getId());
						info.setMemberName(itemJsonObject.optString("nickName")); // 昵称
						info.setMemberSex(itemJsonObject.optInt("sex")); // 性别
						info.setMemberDesc(itemJsonObject
								.optString("signature")); // 个性签名
						
						int status = itemJsonObject.optInt("attentionStatus") ;
						// Status 1 becomes 0, so both 0 and 1 give memberIsFocus 0, which makes
						// getView show the accept button; a status of 2 stays 2 and shows no
						// button.
						info.setMemberIsFocus(status == 1 ? 0: status); // 是否关注
						info.setMemberID(itemJsonObject.optString("userId"));// 关注人id
						info.setQinMi(itemJsonObject.optInt("qinMi",0)); // 亲密度等级
						info.setZhimaScore(itemJsonObject.optInt("zhimaScore"));
						String birthday = itemJsonObject.optString("birthday"); // 出生年月日
						if (!TextUtils.isEmpty(birthday)) {
							String[] split = birthday.split("-");
							// Age is the current year minus the number before the first '-',
							// ignoring month and day; getView shows this value plus one.
							info.setMemberAge(Calendar.getInstance().get(
									Calendar.YEAR) - Integer.parseInt(split[0]));
						}
						info.setMemberPhoto(itemJsonObject.optString("userIcon")); // 头像地址
						info.setSourceName(itemJsonObject
								.optString("sourceChannelName")); // 来源名称
						info.setSourceType(itemJsonObject.optInt("sourceType")); // 来源类型

						fans.add(info);
					}
					MemberInfoStore.getInstance().saveFans(fans);
					MemberInfoStore.getInstance().commit();
				}
			} catch (Exception e) {
			}
			// Re-reads the store after the save, so the caller gets what saveFans committed rather
			// than the local list.
			return MemberInfoStore.getInstance().queryFans(
					SApplication.getInstance().getAccount().getId());
		}

		protected void onFansLoaded(List<HomeContactBean> fans) {
			// Sent on every completed load, before the list is updated.
			sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_FANS_REFESH"));
			if (delayedRunnable != null){
				handler.removeCallbacks(delayedRunnable); 
			}
			
			if (fans != null) {
				MyFansActivity.this.fans = fans;
				// DelayedRefresh applies `fans` only when the search box is empty, so a running
				// search is not overwritten.
				handler.post(new DelayedRefresh());
			}
		}

	}

	class SearchFansTask extends AsyncTask<Void, Void, List<HomeContactBean>> {

		/**
		 * Checked inside the parse loop and in showResults, so a superseded task stops parsing
		 * early and never writes to the list.
		 */
		private boolean cancelled;
		String keyword;
		private int page;
		private boolean loaded, lastPage;

		public SearchFansTask() {
			this.keyword = searchText.getText().toString().trim();
			this.page = pageNum;
		}

		@Override
		protected List<HomeContactBean> doInBackground(Void... params) {
			return searchFans(params);
		}

		@Override
		protected void onPostExecute(List<HomeContactBean> result) {
			showResults(result);
		}

		protected List<HomeContactBean> searchFans(Void... params) {
			// An empty keyword makes no request: it returns the full list and turns the footer
			// off.
			if (CommonUtils.isEmpty(this.keyword)) {
				isLastPage = true;
				return fans;
			}

			HashMap<String, String> params1 = new HashMap<>();
			params1.put("pageNum", page + "");
			params1.put("pageSize", pageSize + "");
			params1.put("keyword", keyword);

			List<HomeContactBean> items = new ArrayList<HomeContactBean>();
			String httpResult = HttpUtils.post(params1,
					"https://api.host.example/user/searchFans");
			try {
				JSONObject jsonObject = new JSONObject(httpResult);
				if (jsonObject.optBoolean("success")) {
					JSONObject dataObject = jsonObject.getJSONObject("data");
					
					// If the server omits the flag, it defaults to false, which keeps the footer
					// visible.
					lastPage = dataObject.optBoolean("lastPage", false);
					JSONArray fansArray = dataObject.getJSONArray("list");
					for (int i = 0; i < fansArray.length(); i++) {
						if (cancelled) {
							return null;
						}
						JSONObject itemJsonObject = fansArray.getJSONObject(i);
						HomeContactBean info = new HomeContactBean();
						info.setMemberName(itemJsonObject.optString("nickName")); // 昵称
						info.setMemberSex(itemJsonObject.optInt("sex")); // 性别
						info.setMemberDesc(itemJsonObject
								.optString("signature")); // 个性签名
						
						int status = itemJsonObject.optInt("attentionStatus") ;
						info.setMemberIsFocus(status == 1 ? 0: status); // 是否关注
						info.setMemberID(itemJsonObject.optString("userId"));// 关注人id
						String birthday = itemJsonObject.optString("birthday"); // 出生年月日
						if (!TextUtils.isEmpty(birthday)) {
							String[] split = birthday.split("-");
							info.setMemberAge(Calendar.getInstance().get(
									Calendar.YEAR) - Integer.parseInt(split[0]));
						}
						info.setMemberPhoto(itemJsonObject.optString("userIcon")); // 头像地址
						info.setSourceName(itemJsonObject
								.optString("sourceChannelName")); // 来源名称
						info.setSourceType(itemJsonObject.optInt("sourceType")); // 来源类型

						items.add(info);
					}
					// Set only when the response parsed fully; showResults relies on it to advance
					// the page.
					loaded = true;
				}
			} catch (Exception e) {
			}
			// Returns only this page. showResults appends it to the list of all pages loaded so
			// far for this keyword.
			return items;
		}

		/**
		 * For keyword "a": page 1 returns 20 rows, so pageNum becomes 2 and searchResults holds
		 * 20; after a footer click, page 2 adds 20 more, making 40. A failed page leaves pageNum
		 * unchanged and shows the earlier pages again.
		 */
		protected void showResults(List<HomeContactBean> result) {
			if (cancelled) {
				return;
			}
			if (!CommonUtils.isEmpty(this.keyword)) {
				if (loaded) {
					pageNum = page + 1;
					isLastPage = lastPage;
					searchResults.addAll(result);
				}
				result = searchResults;
			}
			adapter.setItems(result);
			updateList();
		}

		private void cancelTask() {
			this.cancelled = true;
			// cancel(true) also makes AsyncTask skip onPostExecute if the task has not finished
			// yet.
			cancel(true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		HomeContactBean bean = (HomeContactBean) parent
				.getItemAtPosition(position);
		Intent intent = new Intent(MyFansActivity.this,
				PersonDetailActivity.class);
		// The member id, the whole bean and the source name go to the detail screen under request
		// code 1.
		intent.putExtra("id", bean.getMemberID());
		intent.putExtra("data", bean);
		intent.putExtra("channel_id", bean.getSourceName());
		startActivityForResult(intent, 1);
		overridePendingTransition(R.anim.push_bottom_in_400,
				R.anim.scale_center_out_400);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 监控/拦截/屏蔽返回键
			// Back always finishes here, skipping the default key handling.
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}

	// 广播刷新
	BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra defaults to 0, so broadcasts without "type" also trigger a full
			// reload.
			int intExtra = intent.getIntExtra("type", 0);
			switch (intExtra) {
			case 0:
				new LoadFansTask().execute();
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Holds its own copy of the rows: setItems clears and copies the given list, so later changes
	 * to that list show only after the next setItems.
	 */
	public class FansAdapter extends BaseListAdapter  {
		private Context context;
		private List<HomeContactBean> items = new ArrayList<HomeContactBean>();

		public FansAdapter(Context context) {
			super(context);
			this.context = context;
			setMode(1);
		}

		public void setItems(List<HomeContactBean> items) {
			this.items.clear();
			this.items.addAll(items);
			onDataReset();
			notifyDataSetChanged();
		}

		public void removeItem(HomeContactBean item) {
			// Scans from the end and removes only the last row with a matching member id; if no
			// row matches, the list is unchanged.
			for (int i = (items.size() - 1); i >= 0; i--) {
				if (items.get(i).getMemberID().equals(item.getMemberID())) {
					items.remove(i);
					break;
				}
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final HomeContactBean contact = items.get(position);

			FansViewHolder holder = null;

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
				holder.unreadMsg = (TextView) convertView
						.findViewById(R.id.tv_channel_unreadMsg);
				holder.gender = (ImageView) convertView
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

			// Displays the stored age plus one.
			holder.age.setText("" + (contact.getMemberAge() + 1));
			holder.userName.setText(contact.getShowMemberName());
			holder.signature.setText(contact.getShowSignature());

			switch (contact.getMemberSex()) {
			case 1:
				holder.gender.setImageResource(R.drawable.man);
				break;
			case 2:
				holder.gender.setImageResource(R.drawable.woman);

				break;
			default:
				holder.gender.setImageDrawable(null);
				break;
			}

			// Recycled rows may carry an old listener, so the else branch clears the background,
			// text and listener explicitly.
			if (contact.getMemberIsFocus() == 0) {
				holder.attentionButton
						.setBackgroundResource(R.drawable.bg_recd_yellow_fill);
				holder.attentionButton.setText("同意");
				holder.attentionButton
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								pendingContact = contact;
								presenter.acceptFan();
							}
						});

			} else {
				holder.attentionButton.setBackgroundDrawable(null);
				holder.attentionButton.setText("");
				holder.attentionButton.setOnClickListener(null);
			}

			ImageLoader.loadImage(MyFansActivity.this,
					contact.getMemberPhoto(), 200, 200, holder.headPhoto);

			// 消息未读数
			int unReadCount = contact.getUnreadCount();

			if (unReadCount > 0) {
				holder.unreadMsg.setVisibility(View.VISIBLE);
				// Counts above 99 are capped in the text, so 150 shows "99+".
				if (unReadCount > 99) {
					holder.unreadMsg.setText("99+");
				} else {
					holder.unreadMsg.setText(unReadCount + "");
				}
			} else {
				holder.unreadMsg.setVisibility(View.GONE);
			}

			try {
				// 芝麻
				int zhimaScore = contact.getZhimaScore();
				// The credit-score icon is hidden for scores 0, -1 and -2 and shown for any other
				// value.
				if (zhimaScore == 0 || zhimaScore == -1 || zhimaScore == -2) {
					holder.zhimaIcon.setVisibility(View.GONE);
				} else {
					holder.zhimaIcon.setVisibility(View.VISIBLE);
				}
				holder.qinMiIcon.setImageResource(intimacyIcons[contact.getQinMi() - 1]);
		    } catch(Exception e) { }
			decorateView(position, convertView);
			return convertView;
		}
	}

	public class FansViewHolder {
		public ImageView headPhoto;
		public TextView userName;
		public TextView age;
		public TextView signature;
		public TextView unreadMsg;
		public ImageView gender;
		Button attentionButton;
		public ImageView qinMiIcon;
		public ImageView zhimaIcon;
	}

	/**
	 * Applies `fans` to the adapter only while the search box is empty; otherwise it does nothing,
	 * leaving the search results shown.
	 */
	class DelayedRefresh implements Runnable {
		@Override
		public void run() {
			if (CommonUtils.isEmpty(searchText.getText().toString().trim())) {
				isLastPage = true;
				adapter.setItems(fans);
				updateList();
			}
		}
	}

}
