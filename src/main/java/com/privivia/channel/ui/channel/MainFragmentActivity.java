/*
 * Builds the main screen: six fragments in a ViewPager, each with an equal-width text tab in a
 * bottom bar. addTab appends to four parallel lists, so a tab's position indexes its tag, title,
 * view and fragment alike. onTabSelected keeps the screen title and the camera preview in step
 * with the current page. A receiver registered in onCreate and removed in onDestroy handles the
 * push alias reset and logout. onCreate also starts location and the upload token fetch.
 */
package com.privivia.channel.ui.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.LoginUpdateHelper;
import com.privivia.channel.activity2.UploadTokenLoader;
import com.privivia.channel.adapter.SPagerAdapter;
import com.privivia.channel.base.BaseFragmentActivity;
import com.privivia.channel.fragment.CameraFragment;
import com.privivia.channel.fragment.ContactFragment;
import com.privivia.channel.fragment.FindFragment;
import com.privivia.channel.fragment.HomeChannelFragment;
import com.privivia.channel.fragment.HomeGameLobbyFragment;
import com.privivia.channel.fragment.MeFragment;
import com.privivia.channel.openfire.XmppConnectionManager;
import com.privivia.channel.unread.ChannelDatabase2;
import com.privivia.channel.utils.ActivityStackHelper;
import com.privivia.channel.utils.ViewpagerTopbarSetting;
import com.privivia.channel.utils.thread.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

/**
 * Main screen: the home tabs in a pager with a tab bar at the bottom. It starts the location that
 * the tabs wait for (ACTION_LOCATION), resets the push registration on action_jpush_tag and goes
 * back to the login page on ACTION_LOGOUT.
 */
public class MainFragmentActivity extends BaseFragmentActivity implements ViewpagerTopbarSetting.OnTabSelectListener {

    /**
     * Sequence of the push registration call; sent back as "id" of action_jpush_tag.
     */
    public static final int DEFAULT_PUSH_SEQUENCE = 1;

    private ViewPager viewPager;
    private LinearLayout tabLayout;
    /**
     * fragments, tabTags, tabTitles and tabViews always have the same length and order, because
     * addTab is the only place that appends to them.
     */
    private List<Fragment> fragments = new ArrayList<Fragment>();
    private List<String> tabTags = new ArrayList<String>();
    private List<String> tabTitles = new ArrayList<String>();
    private List<TextView> tabViews = new ArrayList<TextView>();
    /**
     * Holds the nickname set through setTitleText2; it stays null until then, and the tab title is
     * used in its place.
     */
    private String meTitle;
    private CameraFragment cameraFragment;
    /**
     * Records whether startCamera was the last call made, so the camera is started or stopped only
     * on a change.
     */
    private boolean cameraShowing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_fragment);
        viewPager = (ViewPager) findViewById(R.id.vPager);
        tabLayout = (LinearLayout) findViewById(R.id.ll_main_tabs);
        initTabs();
        // The adapter, the tab bar link and the first selection all index the tab lists, so they
        // run only when at least one tab was added.
        if (!fragments.isEmpty()) {
            viewPager.setAdapter(new SPagerAdapter(getSupportFragmentManager(),
                    tabTags.toArray(new String[0]), fragments));
            // The setup links the tab views to the pager and reports selections back through
            // onTabSelected on this activity.
            new ViewpagerTopbarSetting().setup(this, this, viewPager, tabViews.toArray(new TextView[0]));
            // Selecting position 0 without a click sets the first title without moving the pager;
            // tab 0 is the home tab, so the camera stays off.
            onTabSelected(0, false);
        }
        IntentFilter filter = new IntentFilter("action_jpush_tag");
        filter.addAction("com.privivia.channel.constant.ACTION_LOGOUT");
        // From Android 13 the export choice must be given at registration; not exported limits the
        // receiver to broadcasts sent from within the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mainReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mainReceiver, filter);
        }
        // Location starts here because the tabs wait for its result.
        ActivityStackHelper.getInstance(this).startLocation();
        // The Qiniu bucket names and tokens that uploads read from the preferences.
        UploadTokenLoader.fetchUploadTokens();
    }

    /**
     * The tabs in bar order, one addTab line each.
     */
    private void initTabs() {
        // The call order fixes each tab's position in the pager and the bar; currentTag reads
        // tabTags at the pager's current item.
        addTab("frag_home", R.string.tab_home_channel, HomeChannelFragment.newInstance(this));
        addTab("frag_contact", R.string.tab_contact, ContactFragment.newInstance(this));
        // Kept in a field so onTabSelected can start and stop its preview directly.
        cameraFragment = new CameraFragment();
        addTab("frag_camera", R.string.tab_camera, cameraFragment);
        addTab("frag_find", R.string.tab_find, FindFragment.newInstance(this));
        addTab("frag_game", R.string.tab_game_lobby, HomeGameLobbyFragment.newInstance(this));
        addTab("frag_me", R.string.tab_me, MeFragment.newInstance(this));
    }

    private void addTab(String tag, int titleResId, Fragment fragment) {
        TextView tab = new TextView(this);
        tab.setText(titleResId);
        tab.setGravity(Gravity.CENTER);
        // Width 0 with weight 1 gives every tab an equal share of the bar, so with six tabs each
        // takes one sixth.
        tabLayout.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        tabViews.add(tab);
        tabTags.add(tag);
        tabTitles.add(getString(titleResId));
        fragments.add(fragment);
    }

    private String currentTag() {
        // Returns null when there are no tabs, so callers comparing a tag to a constant simply get
        // false.
        return tabTags.isEmpty() ? null : tabTags.get(viewPager.getCurrentItem());
    }

    /**
     * The camera tab restarts its preview only while it is the tab showing.
     */
    public boolean isReady() {
        return "frag_camera".equals(currentTag());
    }

    /**
     * Title of the "me" tab (the user's nickname), shown while that tab is current.
     */
    public void setTitleText2(String title) {
        // The title is stored even when another tab is showing, so onTabSelected can show it once
        // the "me" tab is selected.
        meTitle = title;
        if ("frag_me".equals(currentTag())) {
            setTitleText(title);
        }
    }

    @Override
    public void onTabSelected(int position, boolean clickButton) {
        if (clickButton) {
            viewPager.setCurrentItem(position);
        }
        // The nickname wins over the fixed tab title only once setTitleText2 has set it.
        if ("frag_me".equals(tabTags.get(position)) && meTitle != null) {
            setTitleText(meTitle);
        } else {
            setTitleText(tabTitles.get(position));
        }
        // The scanner camera runs only while its tab shows; a click selects the page twice.
        boolean showCamera = "frag_camera".equals(tabTags.get(position));
        // While the camera fragment has no view yet, nothing is called and cameraShowing stays
        // unchanged, so the next selection tries again. The equality check turns the second
        // selection from a click into a no-op.
        if (showCamera != cameraShowing && cameraFragment != null && cameraFragment.getView() != null) {
            cameraShowing = showCamera;
            if (showCamera) {
                cameraFragment.startCamera();
            } else {
                cameraFragment.stopCamera();
            }
        }
    }

    BroadcastReceiver mainReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action_jpush_tag".equals(action)) {
                // Registers this device again under the user's id, so pushes follow the changed
                // channels.
                JPushInterface.setAlias(MainFragmentActivity.this,
                        intent.getIntExtra("id", DEFAULT_PUSH_SEQUENCE), app.getAccountId());
            } else if ("com.privivia.channel.constant.ACTION_LOGOUT".equals(action)) {
                logout();
            }
        }
    };

    /**
     * The account row keeps its name, but loses password and tokens; the chat connection closes.
     */
    private void logout() {
        ChannelDatabase2.getInstance().clearCredentials(app.getAccount());
        stopService(app.getReconnectIntent());
        // The disconnect runs on a background thread so the UI thread does not wait on it while
        // the login page opens.
        ThreadUtils.executeBackground(new Runnable() {
            @Override
            public void run() {
                XmppConnectionManager.getInstance().disconnect();
            }
        });
        // The login page is opened before this screen finishes, so the app has a screen to show as
        // this one closes.
        new LoginUpdateHelper(this).openLoginPage(this);
        finish();
    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

    @Override
    public Object getParam(int code) {
        return null;
    }

    @Override
    public void onResult(Object result, int requestType) {
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, matching the registration in onCreate.
        unregisterReceiver(mainReceiver);
        super.onDestroy();
    }
}
