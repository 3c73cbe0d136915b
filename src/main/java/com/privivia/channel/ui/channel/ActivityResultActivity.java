/*
 * Shows three pages of ActiviteResultFragment, built with types 0, 1 and 2, in a ViewPager whose
 * tabs are three TextViews wired up by ViewpagerTopbarSetting. Tab selections come back through
 * onTabSelected and move the pager only when a click caused them. getParam returns the intent's
 * activity id for flag -4 and null for any other flag.
 */
package com.privivia.channel.ui.channel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.adapter.SPagerAdapter;
import com.privivia.channel.base.SwipeBackFragmentActivity;
import com.privivia.channel.fragment.ActiviteResultFragment;
import com.privivia.channel.utils.ViewpagerTopbarSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * 活动成果统计
 *
 */
public class ActivityResultActivity extends SwipeBackFragmentActivity implements
		View.OnClickListener, ViewpagerTopbarSetting.OnTabSelectListener {

	private ViewPager viewPager;
	private SPagerAdapter pagerAdapter;
	private FragmentManager fragmentManager;
	private ActiviteResultFragment joinedFragment, praisedFragment,readFragment;
	private List<Fragment> fragments = new ArrayList<Fragment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activite_result_activity);
		setTitleText(getResources().getString(R.string.tv_activite_detail_title));
		initViews();
		selectInitialTabs();
	}

	private void initViews() {
		viewPager = (ViewPager) findViewById(R.id.vp_activite_result);
		fragmentManager = getSupportFragmentManager();

		/**
		 * 参与
		 * 点赞
		 * 围观
		 */
		joinedFragment = new ActiviteResultFragment(this, 0);
		praisedFragment = new ActiviteResultFragment(this, 1);
		readFragment = new ActiviteResultFragment(this, 2);

		// With three pages, this keeps every fragment alive while any page is shown.
		viewPager.setOffscreenPageLimit(3);
		fragments.add(joinedFragment);
		fragments.add(praisedFragment);
		fragments.add(readFragment);

		// Titles are listed in the same order as the fragments, so title i labels
		// fragments.get(i).
		String[] titles = new String[]{"frag_have_joined","frag_HAVE_PARSED","frag_have_read"};


		pagerAdapter = new SPagerAdapter(fragmentManager,titles,fragments);

		viewPager.setAdapter(pagerAdapter);


		ViewpagerTopbarSetting viewpagerTopbarSetting = new ViewpagerTopbarSetting();
		viewpagerTopbarSetting.setup(this, this, viewPager, new TextView[] { (TextView) findViewById(R.id.tv_joined),
				(TextView) findViewById(R.id.tv_praised), (TextView) findViewById(R.id.tv_read) });
	}

	private void selectInitialTabs() {
		// Selects page 1 and then page 0, so the pager always ends on the first page after passing
		// through the second.
		selectTab(1, true);
		selectTab(0, true);
	}

	/**
	 * When b is false nothing happens, so a tab selection that no click caused leaves the pager
	 * where it is.
	 */
	private void selectTab(int index, boolean b) {

		if (b) {
			viewPager.setCurrentItem(index);
		}

	}

	@Override
	public Object getParam(int flag) {
		String param = null;

		switch (flag) {
			case -4:
				param = getIntent().getStringExtra("activite_id");
				break;
			default:
				break;
		}
		return param;
	}

	@Override
	public void onResult(Object requestFlag, int resultState) {

	}

	@Override
	protected ChannelPresenter getController() {
		return null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.app_title_left_tv:
				finish();
				break;
		}
	}

	@Override
	public void onTabSelected(int position, boolean isClick) {

		selectTab(position, isClick);

	}

}
