/*
 * Hosts the life-circle feed: it adds a LifeCircleFragment under a full-screen image pager, which
 * this activity's image-click callbacks open. On creation it registers a receiver for the circle
 * refresh action, sends a refresh broadcast, then adds the fragment; onDestroy unregisters the
 * receiver. The camera button in the title opens a popup whose image or video choice starts
 * publishing through DynamicCirclePresenter. Back closes the pager first when it is showing.
 */
package com.privivia.channel.ui.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.mapapi.BMapManager;
import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.DynamicCirclePresenter;
import com.privivia.channel.base.SwipeBackFragmentActivity;
import com.privivia.channel.fragment.LifeCircleFragment;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.share.DynamicPopup;
import com.privivia.channel.view.HackyViewPagerView;
import com.privivia.channel.view.NineGridImageView;

import java.util.List;

/** 生活圈动态页面 */
public class ChannelLifeCircleActivity extends SwipeBackFragmentActivity implements View.OnClickListener
, HackyViewPagerView.PagerCallback, NineGridImageView.OnImageClickListener {
    private RelativeLayout container;	
    private HackyViewPagerView viewPager;
    private DynamicCirclePresenter refreshPresenter;
    BroadcastReceiver circleRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction();
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.view_circle_new);
	initViews();	
	sendRefreshBroadcast();
	
	showLifeCircleFragment();
    }

    @Override
    public boolean isSwipeEnabled() {
    return false;
    }
    private void initViews() {
	setTitleText(getString(R.string.title_circle));
	setRightViewBackground(R.drawable.btn_camera_selector);
	container = (RelativeLayout) findViewById(R.id.r_container);
	refreshPresenter = new DynamicCirclePresenter(this, this);
	
	IntentFilter intentFilter = new IntentFilter("com.privivia.channel.constant.ACTION_CIRCLE_REFRESH");
	// On API 33 and up the receiver is registered as not exported, so only this app's broadcasts
	// reach it; older versions use the two-argument form.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
	    registerReceiver(circleRefreshReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
	} else {
	    registerReceiver(circleRefreshReceiver, intentFilter);
	}
	viewPager = (HackyViewPagerView) findViewById(R.id.hacky_viewpager_view);
	viewPager.setPagerCallback(this);
    }

    private void sendRefreshBroadcast() {
	// 发广播通知刷新生活圈动态列表
	Intent intent = new Intent("action_modify_life_circle_home");
	sendBroadcast(intent);
    }
    
    private void showLifeCircleFragment() {
    	// The fragment gets this activity for both arguments and flag 2, and is added into the
    	// life_circle_fragmeng container.
    	LifeCircleFragment circleFragment = LifeCircleFragment.newInstance(this,
    			this, 2);
    	getSupportFragmentManager().beginTransaction().add(R.id.life_circle_fragmeng, circleFragment).commit();
    }

    @Override
    public void onBackPressed() {
	// A press that AppUtils.isRapidRepeat(400) reports as a repeat is ignored. Otherwise the pager
	// consumes Back while it shows an image, and the activity closes only when it does not.
	if (AppUtils.isRapidRepeat(400)) return;
	boolean handled = viewPager.closeIfShowing();
	if (!handled) {
	    super.onBackPressed();
	}
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.app_title_left_tv:
	    finish();
	    break;
	case R.id.app_title_right_tv:// 发布动态
	    // The popup is anchored to the root container. The image choice calls openPublicPicture(2,
	    // 1, 2) and the video choice openPublicPicture(4, 2, 2).
	    DynamicPopup.getInstance().show( BMapManager.getContext(),container, 1, new DynamicPopup.SendChoiceListener() {
		@Override
		public void onImageChosen() {
		    refreshPresenter.openPublicPicture(2,
			    1, 2);
		}

		@Override
		public void onVideoChosen() {

		    refreshPresenter.openPublicPicture(4,
			    2, 2);
		}
	    });
	    break;
	default:
	    break;
	}
    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

    @Override
    public Object getParam(int key) {
        return null;
    }

    @Override
    public void onResult(Object result, int action) {
    }

    @Override
    public void onDestroy() {
        // The receiver registered in initViews is released before the base teardown, pairing each
        // register with one unregister.
        unregisterReceiver(circleRefreshReceiver);
        super.onDestroy();
    }

    @Override
    public void onImageClick(int clickPosition,
	    ImageView targetView, List<String> urls) {
	// The URL list is set before showing, so clickPosition indexes into the same list the pager
	// displays.
	viewPager.setList(urls);// 设置图片源
	viewPager.showImage(clickPosition, targetView);
    }

    @Override
    public void onImageClick(int position, ImageView[] imageViews, List<String> urls) {
	viewPager.setList(urls);// 设置图片源
	// The array overload gets every thumbnail view, so the pager can start from whichever image
	// sits at position.
	viewPager.showImages(position, imageViews);
    }
}
