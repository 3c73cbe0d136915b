/*
 * Lets the user pick a new head image from ten preset choices supplied by ChannelHeadPresenter,
 * with the current head shown in the first image view. The presenter reports back through
 * onResult, where the request code picks the step: code 101 fills the ten tiles and records which
 * HeadBean each tile stands for, code 1 shows the progress view, and code 102 moves on through
 * goToNextPage. initData starts the flow by feeding the intent's url and type extras into onResult
 * as if they were a result. The is_together extra decides whether a finished choice just closes
 * the screen or opens ChannelHotTogetherActivity first.
 */
package com.privivia.channel.ui.channel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.bean.HeadBean;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.presenter.ChannelHeadPresenter;
import com.privivia.channel.ui.channel.together.ChannelHotTogetherActivity;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.network.imgLoading.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 头像变更
 */
public class ChannelSelectHeadActivity extends SwipeBackActivity implements View.OnClickListener {
	/**
	 * headImage1 shows the current head; headImage2 to headImage11 are the ten choices collected
	 * in headViews.
	 */
	private ImageView headImage1, headImage2, headImage3, headImage4, headImage5, headImage6, headImage7, headImage8,
			headImage9, headImage10, headImage11;
	private View loadingView;
	private List<ImageView> headViews = new ArrayList<ImageView>();
	/**
	 * Maps a choice tile's view id to the HeadBean drawn in it; showHeads fills it and onClick
	 * reads it to tell the presenter which head was tapped.
	 */
	private HashMap<Integer, HeadBean> headBeans = new HashMap<Integer, HeadBean>();

	private ChannelHeadPresenter presenter;
	/**
	 * Set in onDestroy so that a head list arriving late stops filling tiles.
	 */
	private boolean destroyed;
	private String imageUrl;

	private RelativeLayout headLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_select_head);
		initViews();
		initData();
	}

	private void initViews() {
		initTitle(R.string.title_select_head, true);
		headImage1 = (ImageView) findViewById(R.id.iv1);
		headImage2 = (ImageView) findViewById(R.id.iv2);
		headImage3 = (ImageView) findViewById(R.id.iv3);
		headImage4 = (ImageView) findViewById(R.id.iv4);
		headImage5 = (ImageView) findViewById(R.id.iv5);
		headImage6 = (ImageView) findViewById(R.id.iv6);
		headImage7 = (ImageView) findViewById(R.id.iv7);
		headImage8 = (ImageView) findViewById(R.id.iv8);
		headImage9 = (ImageView) findViewById(R.id.iv9);
		headImage10 = (ImageView) findViewById(R.id.iv10);
		headImage11 = (ImageView) findViewById(R.id.iv11);
		headLayout = (RelativeLayout) findViewById(R.id.rl_head);
		loadingView = findViewById(R.id.ll_progressbar);
		initCommonViews();

	}

	/**
	 * The back button, the current head, the ten choices and the refresh button all report to
	 * onClick.
	 */
	private void initCommonViews() {
		findViewById(R.id.app_title_left_tv).setOnClickListener(this);
		headImage1.setOnClickListener(this);
		for (int id : new int[] { R.id.iv2, R.id.iv3, R.id.iv4, R.id.iv5, R.id.iv6, R.id.iv7, R.id.iv8, R.id.iv9,
				R.id.iv10, R.id.iv11, R.id.btn_refresh }) {
			findViewById(id).setOnClickListener(this);
		}
	}

	private void initData() {
		// Order matters here: the i-th HeadBean from the presenter is drawn into the i-th view, so
		// iv2 gets the first head.
		headViews.add(headImage2);
		headViews.add(headImage3);
		headViews.add(headImage4);
		headViews.add(headImage5);
		headViews.add(headImage6);
		headViews.add(headImage7);
		headViews.add(headImage8);
		headViews.add(headImage9);
		headViews.add(headImage10);
		headViews.add(headImage11);
		presenter = new ChannelHeadPresenter(this);
		// the passed head url and type are handled like a result
		onResult(getIntent().getStringExtra("url"), getIntent().getIntExtra("type", -2));

	}

	/**
	 * Answers -2 with the intent's type extra, defaulting to 3 when it is absent, and -3 with its
	 * id extra; any other key gives null. The type default here differs from the -2 default used
	 * in initData.
	 */
	@Override
	public Object getParam(int key) {
		Object param = null;
		switch (key) {
		case -2:
			param = getIntent().getIntExtra("type", 3);
			break;
		case -3:
			param = getIntent().getStringExtra("id");
			break;
		default:
			break;
		}
		return param;
	}

	@Override
	public void onResult(Object result, int requestCode) {
		// Codes -2 and -1 come from initData via the type extra. With no type extra, the default
		// -2 clears imageUrl and shows the default head. With type -1, the url extra is shown as
		// the current head, or the default head when it is empty. Both paths then ask the
		// presenter for the choices.
		switch (requestCode) {
		case -2:
			imageUrl = null;
			headImage1.setImageResource(R.drawable.icon_default_head);
			loadingView.setVisibility(View.GONE);
			presenter.loadHeads();
			break;
		case -1:
			imageUrl = (String) result;
			loadingView.setVisibility(View.GONE);
			presenter.loadHeads();
			if (AppUtils.isEmptyString(imageUrl)) {
				headImage1.setImageResource(R.drawable.icon_default_head);
			} else {
				ImageLoader.displayHeadImage(this, "http://image.appsite.example" + imageUrl, headImage1);
			}
			break;
		// 101 delivers the list of choices to draw into the tiles.
		case 101:
			loadingView.setVisibility(View.GONE);
			showHeads((ArrayList<HeadBean>) result);
			break;
		case 1:
			loadingView.setVisibility(View.VISIBLE);
			break;
		// 102 follows a completed selection and leaves this screen.
		case 102:
			loadingView.setVisibility(View.GONE);
			goToNextPage();
			break;
		case 3:
			loadingView.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	private void showHeads(ArrayList<HeadBean> beans) {
		// Stops early once the activity is destroyed, since onDestroy also empties headViews.
		for (int i = 0; i < beans.size() && !destroyed; i++) {
			// Views are keyed by id so that onClick can find the bean from the tapped view alone.
			headBeans.put(headViews.get(i).getId(), beans.get(i));
			ImageLoader.displayHeadImage(this, "http://image.appsite.example" + beans.get(i).getHeadUrl(), headViews.get(i));
		}
	}

	private void goToNextPage() {
		// When opened from ChannelTogetherActivity with is_together true, the screen simply closes
		// back to it; otherwise it opens ChannelHotTogetherActivity and closes itself.
		boolean isTogether = getIntent().getBooleanExtra("is_together", false);
		if (isTogether) {
			finish();
		} else {
			startActivity(new Intent(this, ChannelHotTogetherActivity.class));
			finish();
			// The animation is applied after startActivity and finish so that it replaces the
			// default transition for this switch.
			overridePendingTransition(R.anim.push_left_in, R.anim.scale_center_out_400);
		}
	}

	@Override
	protected ChannelPresenter getController() {
		return presenter;
	}

	@Override
	public void onClick(View v) {
		// Clicks that AppUtils.isRapidRepeat(400) reports as repeats are dropped before any branch
		// runs.
		if (AppUtils.isRapidRepeat(400)) {
			return;
		}
		switch (v.getId()) {
		case R.id.app_title_left_tv:
			finish();
			break;
		// Tapping the current head skips choosing and moves straight on.
		case R.id.iv1:
			goToNextPage();
			break;
		case R.id.btn_refresh:
			presenter.loadHeads();
			break;
		default:
			// Any other registered view is a choice tile; before the heads arrive its id has no
			// entry, so selectHead receives null.
			presenter.selectHead(headBeans.get(v.getId()));
			break;
		}
	}

	@Override
	protected void onDestroy() {
		destroyed = true;
		headViews.clear();
		super.onDestroy();
	}
}
