/*
 * Runs a channel search screen with a search-history panel. Typing filters saved keywords from
 * ChannelDatabase; the search action saves the keyword, clears the channel list and asks
 * ChannelTogetherPresenter to search. getParam supplies the selected channel id and the search
 * text on request, and onResult takes the presenter's answers. There the request code picks the
 * step: appending a page of results, showing a dialog or popup, joining or quitting a channel, or
 * opening ChannelDetailActivity. recentRecords holds keywords in stored order, and allRecords, the
 * list given to the history adapter, is rebuilt from it in reverse. onCreate must run initViews
 * before bindListeners, because resultList is only assigned inside initRecords.
 */
package com.privivia.channel.ui.channel;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.adapter.ChannelListAdapter;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.bean.ChannelBean;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.presenter.ChannelTogetherPresenter;
import com.privivia.channel.ui.channel.together.CreateSameChannelActivity;
import com.privivia.channel.ui.channel.together.SameChannelPopup;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.view.BounceFooterListView;

import java.util.ArrayList;
import java.util.List;

public class ChannelTogetherActivity extends SwipeBackActivity implements View.OnClickListener {
	/**
	 * Reset to true in initData each time this screen is created.
	 */
	public static boolean isFirstEntry = true;

	private LinearLayout channelContainer, recordsContainer, emptyView;
	private BounceFooterListView channelList;
	private EditText searchInput;
	private ListView resultList;
	private TextView clearAllButton;
	private ChannelListAdapter channelAdapter;
	private ChannelTogetherPresenter presenter;
	/**
	 * The channel most recently handed over with code 102 or -5; getParam(-1), openDetail and the
	 * join steps use its id.
	 */
	private ChannelBean selectedChannel;
	private ImageView deleteIcon;
	private Button searchButton;
	private ResultHandler listener;
	private boolean firstTouch = true;
	private RelativeLayout searchDefaultLayout, searchLayout;
	private View recordsView;
	/**
	 * Keywords from the database in stored order; keywords from new searches are appended at the
	 * end.
	 */
	private List<String> recentRecords;
	/**
	 * Reverse of recentRecords, so the latest keyword is listed first; this is the list handed to
	 * recordsAdapter, and it is refilled in place.
	 */
	private List<String> allRecords;
	private ChannelDatabase dataManager;
	private SearchRecordAdapter recordsAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channel_together);
		initViews();
		initData();
		bindListeners();
	}

	private void initViews() {
		initTitle(R.string.title_samechannel, true);
		setRightViewBackground(R.drawable.btn_avatar_selector);
		searchInput = (EditText) findViewById(R.id.et_search_content);
		channelList = (BounceFooterListView) findViewById(R.id.lv_channel);
		emptyView = (LinearLayout) findViewById(R.id.ll_null_data);
		deleteIcon = (ImageView) findViewById(R.id.iv_image_delete);
		searchDefaultLayout = (RelativeLayout) findViewById(R.id.rl_search_acquiesce);
		searchLayout = (RelativeLayout) findViewById(R.id.rl_search);
		searchButton = (Button) findViewById(R.id.et_search);
		channelContainer = (LinearLayout) findViewById(R.id.channel_together);
		// Must run before bindListeners, which sets the item listener on the resultList created
		// here.
		initRecords();
		channelList.setShowTime(false);
		channelAdapter = new ChannelListAdapter(this, new ArrayList<ChannelBean>(), R.layout.channel_togerther_item);
		channelAdapter.setListener(this);
		channelList.setAdapter(channelAdapter);

		showLoading();
	}

	private void initData() {
		presenter = new ChannelTogetherPresenter(this);
		listener = this;
		isFirstEntry = true;
		searchInput.clearFocus();
		hideLoading();
	}

	/**
	 * Swiping back is off on this screen.
	 */
	@Override
	protected boolean isSwipeBackEnabled() {
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The history panel starts hidden each time the screen returns to the foreground, until
		// the search box is touched or edited.
		recordsContainer.setVisibility(View.GONE);

	}

	private void bindListeners() {
		searchInput.addTextChangedListener(new TextWatcher() {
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

				// Any edit hides the channel results and narrows the history to what
				// dataManager.findSearchRecords returns for the trimmed text, listed newest first;
				// the panel hides when nothing comes back.
				channelList.setVisibility(View.GONE);
				String string = searchInput.getText().toString().trim();

				recentRecords.clear();
				recentRecords.addAll(dataManager.findSearchRecords(string));
				rebuildRecords();
				updateRecordsVisibility();

				recordsAdapter.notifyDataSetChanged();

			}
		});

		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {

					// The length check uses the untrimmed text, so input of only spaces gets past
					// it and trims to an empty keyword; the check further down then skips the
					// search.
					if (searchInput.getText().toString().length() > 0) {
						String string = searchInput.getText().toString().trim();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

						// The keyword enters recentRecords only if it is not already stored, so
						// repeating a search does not list it twice; it is saved to the database
						// either way.
						if (!dataManager.containsSearchRecord(string)) {
							recentRecords.add(string);
						}
						dataManager.saveSearchKeyword(string);
						rebuildRecords();
						updateRecordsVisibility();
						recordsAdapter.notifyDataSetChanged();

						if (!string.equals("")) {
							channelAdapter.setHighlight(string);
							// Old results are dropped before searching; refreshList then hides the
							// empty list, and the presenter's results arrive through onResult code
							// 101.
							channelAdapter.replaceItems(new ArrayList<ChannelBean>());
							refreshList();
							presenter.searchChannels();
						}

					} else {
						Toast.makeText(ChannelTogetherActivity.this, "请输入内容", Toast.LENGTH_SHORT).show();
					}

				}
				// Returning false leaves the editor's default handling of the action in place.
				return false;
			}

		});
		searchInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				// On release, the results and empty view are hidden and the history panel appears
				// if it holds any keyword; returning false lets the EditText still take focus and
				// place the cursor.
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					emptyView.setVisibility(View.GONE);
					channelList.setVisibility(View.GONE);
					updateRecordsVisibility();
					if (firstTouch) {
						firstTouch = false;
					}
					break;
				default:
					break;
				}
				return false;
			}
		});

		channelList.setOnFootClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The footer shows the loading text while presenter.loadMore fetches the next
				// page, which is appended through code 101.
				channelList.setFootText(SApplication.getInstance().getString(R.string.tv_loading), false);
				presenter.loadMore();
			}
		});

		deleteIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged, which refills the history for an empty
				// query.
				searchInput.setText("");
				channelList.setVisibility(View.GONE);
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchDefaultLayout.setVisibility(View.GONE);
				searchLayout.setVisibility(View.VISIBLE);
				searchInput.requestFocus();
			}
		});

		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Picking a history entry puts it in the box, which refilters the history through
				// the text watcher, and places the cursor after it; it does not start a search.
				String item = (String) recordsAdapter.getItem(position);
				searchInput.setText(item);
				searchInput.requestFocus();
				searchInput.setCursorVisible(true);
				searchInput.setSelection(item.length());
			}
		});

	}

	private void initRecords() {
		// The history view is added to search_content_show_ll, and updateRecordsVisibility shows
		// or hides that container as a whole.
		recordsView = LayoutInflater.from(this).inflate(R.layout.search_records_list_layout, null);
		resultList = (ListView) recordsView.findViewById(R.id.search_records_lv);
		clearAllButton = (TextView) recordsView.findViewById(R.id.clear_all_records_tv);

		recordsContainer = (LinearLayout) findViewById(R.id.search_content_show_ll);
		recordsContainer.addView(recordsView);

		dataManager = ChannelDatabase.getInstance();
		allRecords = new ArrayList<String>();
		recentRecords = new ArrayList<String>();
		recentRecords.addAll(dataManager.getSearchRecords());
		// allRecords is filled before the adapter is created with it.
		rebuildRecords();
		updateRecordsVisibility();
		recordsAdapter = new SearchRecordAdapter(this, allRecords);
		resultList.setAdapter(recordsAdapter);

	}

	/**
	 * my is sent as the isTourist extra, and every call in this class passes false. The channel id
	 * goes out under both id and channel_id, so selectedChannel must be set first.
	 */
	private void openDetail(boolean my) {
		Intent intent = new Intent(this, ChannelDetailActivity.class);
		intent.putExtra("id", selectedChannel.getId());
		intent.putExtra("name", selectedChannel.getName());
		intent.putExtra("num", selectedChannel.getPersonnum());
		intent.putExtra("chattype", 2);
		intent.putExtra("channel_id", selectedChannel.getId());
		intent.putExtra("isTourist", my);
		startActivity(intent);
	}

	/**
	 * Key -1 gives the selected channel's id, or null before one is chosen; key -2 gives the
	 * trimmed search text; other keys give null.
	 */
	@Override
	public Object getParam(int key) {
		Object param = null;
		switch (key) {
		case -1:
			if (selectedChannel != null) {
				param = selectedChannel.getId();
			}
			break;
		case -2:
			param = searchInput.getText().toString().trim();
			break;
		default:
			break;
		}
		return param;
	}

	private void refreshList() {
		if (channelAdapter.getCount() == 0) {
			channelList.setVisibility(View.GONE);
		} else {
			channelList.setVisibility(View.VISIBLE);
		}
		// The footer text is reset to the show-more string on each refresh, replacing the loading
		// text set when the footer was clicked. The footer is hidden once the presenter reports
		// the last page.
		channelList.setFootText(SApplication.getInstance().getString(R.string.text_show_list_more), true);
		if (presenter.isLastPage()) {
			channelList.setFootVisiable(View.GONE);
		} else {
			channelList.setFootVisiable(View.VISIBLE);
		}
		channelAdapter.notifyDataSetChanged();
	}

	@Override
	public void onResult(Object result, int requestCode) {
		switch (requestCode) {
		// 40 carries a channel id to quit before the selected channel is joined.
		case 40:
			String id = (String) result;
			presenter.quitChannel(id);
			presenter.joinChannel(selectedChannel.getId());
			break;
		// 104 brings a channel list compared against the selected one. An empty list means join
		// the selected channel; a first entry with the same id opens its detail; a different first
		// entry shows SameChannelPopup for that entry's id.
		case 104:
			ArrayList<ChannelBean> beans = (ArrayList<ChannelBean>) result;
			if (beans.size() == 0) {
				if (selectedChannel != null) {
					String id2 = selectedChannel.getId();
					presenter.joinChannel(id2);
				}
			} else if (selectedChannel.getId().equals(beans.get(0).getId())) {
				openDetail(false);
			} else {
				String id2 = beans.get(0).getId();
				new SameChannelPopup(this).show(channelContainer, this, id2);
			}
			break;
		case 108:
			hideLoading();
			openDetail(false);
			break;
		case 1:
			showLoading();
			break;
		case -4:
			searchInput.setText(result.toString());
			searchInput.setSelection(searchInput.length());
			break;
		case 101:
			channelList.setVisibility(View.VISIBLE);
			recordsContainer.setVisibility(View.GONE);
			// Results are added to the adapter's existing items, so a later page from loadMore
			// extends the list; the search action empties it first.
			ArrayList<ChannelBean> result1 = (ArrayList<ChannelBean>) result;
			channelAdapter.getItems().addAll(result1);
			refreshList();
			hideLoading();

			break;
		case 102:
			hideLoading();
			selectedChannel = (ChannelBean) result;
			// Only which == 1 opens the channel detail; any other value does nothing here.
			AppUtils.showDialogWithCancelText(this, R.string.dialog_title_create, R.string.dialog_btn_close, R.string.dialog_btn_employ,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 1:
								openDetail(false);
								break;
							default:
								break;
							}
						}
					}, R.string.dialog_msg_create_tip);
			break;
		case 110:
			presenter.joinChannel(selectedChannel.getId());
			break;
		case -9:
			openDetail(false);
			break;
		case 3:
		case 109:
			hideLoading();
			break;
		case -5:
			hideLoading();
			// The handed channel is stored as selectedChannel before loadJoinedChannel runs, so
			// later join or compare steps use it.
			selectedChannel = (ChannelBean) result;
			presenter.loadJoinedChannel();
			break;
		case -3:
			startActivity(new Intent(this, CreateSameChannelActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	protected ChannelPresenter getController() {
		return presenter;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.app_title_left_tv:
			finish();
			break;
		case R.id.app_title_right_tv:
			openSelectHead();
			break;
		default:
			break;
		}
	}

	private void openSelectHead() {
		Intent intent = new Intent(this, ChannelSelectHeadActivity.class);
		// is_together true makes ChannelSelectHeadActivity just close back here after a head is
		// chosen.
		intent.putExtra("is_together", true);
		startActivity(intent);
	}

	private void rebuildRecords() {
		allRecords.clear();
		// Copies recentRecords backwards, so [a, b, c] becomes [c, b, a] and the keyword appended
		// last is shown first.
		for (int i = recentRecords.size() - 1; i >= 0; i--) {
			allRecords.add(recentRecords.get(i));
		}
	}

	private void updateRecordsVisibility() {
		// The panel is shown only when at least one keyword is listed.
		if (allRecords.size() == 0) {
			recordsContainer.setVisibility(View.GONE);
		} else {
			recordsContainer.setVisibility(View.VISIBLE);
		}
	}
}
