/*
 * Shows a searchable, letter-indexed list of members and returns the one the user taps to the
 * calling screen. onCreate builds the views, attaches the adapter and starts MemberManager
 * loading; the result comes back through onResult with tag 101 as groups of members, which are
 * flattened into one list for the adapter, whose section titles then feed the letter bar. Typing
 * filters the adapter and hides the letter bar while a query is present, and touching a letter
 * jumps the list to that section. Tapping a member whose type is not 1 ends the screen with
 * RESULT_OK and the member in the "data" extra.
 */
package com.privivia.channel.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.privivia.channel.base.BaseActivity;
import com.privivia.channel.R;
import com.privivia.channel.adapter.MemberPinyinAdapter;
import com.privivia.channel.bean.MemberInfoBean;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.MemberManager;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.SystemUtils;
import com.privivia.channel.view.MyLetterListView;

import java.util.ArrayList;

/*
 * 类名：PinnedSectionListActivity.java
 * 功能描述：通讯录activity
 */
public class PinnedSectionListActivity extends BaseActivity implements
		OnClickListener, OnItemClickListener {

	private EditText searchEdit;
	private TextView indexText;
	private ListView memberList;
	private MyLetterListView letterListView;
	private MemberManager presenter;
	private View loadingLayout;
	private MemberPinyinAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_pinnedsectionlist);
		// initViews must run first, because initAdapter and initListeners use the fields it
		// assigns.
		initViews();
		initAdapter();
		initListeners();
	}

	/**
	 * 功能描述：初始化控件
	 */
	private void initViews() {
		searchEdit = (EditText) findViewById(R.id.et_search_content);
		loadingLayout=findViewById(R.id.ll_progressbar);
		indexText = (TextView) findView(R.id.index_tv);
		memberList = (ListView) findViewById(R.id.lv_member);
		letterListView = (MyLetterListView) findView(R.id.myletterlistview);
	}

	private void initAdapter() {
		adapter = new MemberPinyinAdapter(this);
		// The adapter is attached before loading starts, so onResult always finds it set.
		memberList.setAdapter(adapter);
		presenter = new MemberManager(this);
		// The loading layout shown here is hidden again in onResult whatever tag arrives.
		loadingLayout.setVisibility(View.VISIBLE);
		presenter.loadUserList();
	}

	private void initListeners() {
		memberList.setOnItemClickListener(this);
		memberList.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:{
					// Any touch-down on the list hides the keyboard; returning false still lets
					// the list scroll and handle item clicks.
					SystemUtils.hideKeyboard(v.getContext(),memberList);
					return false;
				}
				}
				return false;
			}
		});
		letterListView
				.setOnTouchingLetterChangedListener(new LetterSelectionListener());
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear icon depends on the untrimmed length, so input of only spaces shows
				// the icon while the trimmed query stays empty and the letter bar stays visible.
				searchEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						s.toString().length() > 0 ? R.drawable.edit_delete : 0,
						0);
				String str = s.toString().trim();
				// 搜索时隐藏字母索引
				letterListView.setVisibility(AppUtils.isEmptyString(str) ? View.VISIBLE
						: View.GONE);
				// The adapter always filters on the trimmed text; an empty string is passed
				// through as well.
				adapter.filter(str);
			}
		});
		searchEdit.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Index 2 of the compound drawables is the right-hand one; it is null while the
				// box is empty, so touches then pass straight through.
				Drawable drawable = searchEdit.getCompoundDrawables()[2];
				if (drawable == null) {
					return false;
				}
				if (event.getAction() != MotionEvent.ACTION_UP) {
					return false;
				}
				// 点击右侧清除图标时清空输入
				if (event.getX() > searchEdit.getWidth()
						- searchEdit.getPaddingRight()
						- drawable.getIntrinsicWidth()) {
					// A touch counts as a hit when x lies past width minus right padding minus
					// icon width, e.g. 600 - 20 - 40 = 540. Clearing fires afterTextChanged, which
					// resets the filter and shows the letter bar again; returning false keeps
					// normal cursor handling.
					searchEdit.setText("");
				}
				return false;
			
			}});
	}

	@Override
	public Object getParam(int tag) {
		// Tag -1 yields the "channel_id" intent extra; every other tag yields null.
		Object param = null;
		switch (tag) {
		case -1:
			param = getIntent().getStringExtra("channel_id");
			break;
		}
		return param;
	}

	@Override
	public void onResult(Object result, int tag) {
		loadingLayout.setVisibility(View.GONE);
		switch (tag) {
		case 101:
			// Tag 101 carries a list of groups that are joined in order, e.g. [A1, A2] and [B1]
			// become [A1, A2, B1]. A null or empty result leaves the adapter and the letter bar as
			// they were.
			ArrayList<ArrayList<MemberInfoBean>> memberamount = (ArrayList<ArrayList<MemberInfoBean>>) result;
			if (memberamount != null && !memberamount.isEmpty()) {
				ArrayList<MemberInfoBean> listValue = new ArrayList<MemberInfoBean>();
				for (ArrayList<MemberInfoBean> arrayList : memberamount) {
					listValue.addAll(arrayList);
				}
				adapter.setMembers(listValue);
				letterListView.setLetterList(adapter.getSectionTitles());
				// The letter bar is made visible only when the adapter reports at least one
				// section title.
				if (!adapter.getSectionTitles().isEmpty()) {
					letterListView.setVisibility(View.VISIBLE);
				}
			}

			break;
		default:
			break;
		}
	}

	@Override
	protected ChannelPresenter getController() {
		return presenter;
	}

	/**
	 * While a finger moves over the letter bar, the chosen letter is shown enlarged and the list
	 * jumps; releasing hides the enlarged letter again.
	 */
	private class LetterSelectionListener implements
			MyLetterListView.OnTouchingLetterChangedListener {

		@Override
		public void onLetterChanged(final String letter) {
			indexText.setVisibility(View.VISIBLE);
			indexText.setText(letter);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// getSectionIndexes maps a letter to its first list position; a letter with no
					// entry gives -1, and the list does not move.
					int position = adapter.getSectionIndexes().get(letter) == null ? -1
							: adapter.getSectionIndexes().get(letter);
					if (position != -1) {
						memberList.setSelection(0); // 滚动到第一行
						memberList.setSelection(position);
					}
				}
			});
		}

		@Override
		public void onTouchReleased(String letter) {
			indexText.setVisibility(View.GONE);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		MemberInfoBean memberBean = adapter.getMember(position);
		// Entries of type 1 are ignored, so the screen stays open and nothing is returned.
		if (memberBean.getType() == 1) {
			return;
		}
		intent.putExtra("data", memberBean);
		setResult(RESULT_OK, intent);
		finish();
		// No enter animation and a bottom-out exit; onBackPressed uses the same pair, so both ways
		// out look alike.
		overridePendingTransition(0, R.anim.push_bottom_out_alpha);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.app_title_right_tv:
			onBackPressed();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, R.anim.push_bottom_out_alpha);
	}

}
