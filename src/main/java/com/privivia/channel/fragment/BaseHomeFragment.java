/*
 * Base for fragments that inflate their layout once and reuse it whenever the view is re-created.
 * On the first onCreateView it inflates getLayoutId(), restores savedBundle and channelId, binds
 * the optional login and no-info views, and then runs onBeforeInit and initData. Later calls
 * detach the kept view from its old parent and return it unchanged. initListener runs on every
 * call. Subclasses fill in the abstract hooks and may override getNoInfoTextId, getHeaderAdapter
 * and getFooterAdapter. onSaveInstanceState writes back the two keys that onCreateView reads.
 */
package com.privivia.channel.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.adapter.AnimatedBaseAdapter;
import com.privivia.channel.adapter.AnimatedExpandableAdapter;
import com.privivia.channel.base.BaseFragment;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.view.LoadingView;
import com.privivia.channel.view.ProgressbarView;

import jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout;

public abstract class BaseHomeFragment extends BaseFragment {
    private LoadingView loadingView;
    /**
     * Comes from saved state or, failing that, from the hosting activity's intent extras, and may
     * still be null.
     */
    protected Bundle savedBundle;
    protected View placeholderView;
    protected Button loginButton;
    protected Button registerButton;
    private TextView noInfoView;
    protected View contentView;
    protected String channelId;
    private LinearLayout loginLayout;
    protected int state;


    // 添加布局ID;
    protected abstract int getLayoutId();

    protected abstract void initData();

    /**
     * Runs after the common views are bound and before initData.
     */
    protected void onBeforeInit() {
    }

    protected abstract void initListener();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A non-null contentView means the layout was already built, so the init steps are skipped
        // and earlier state is kept.
        if (contentView == null) {
            contentView = inflater.inflate(getLayoutId(), null);
            // channelId is restored only when a "Bundle" entry also exists.
            if (savedInstanceState != null
                    && savedInstanceState.getBundle("Bundle") != null) {
                savedBundle = savedInstanceState.getBundle("Bundle");
                channelId = savedInstanceState.getString("channelId");
            }
            if (savedBundle == null) {
                savedBundle = getActivity().getIntent().getExtras();
            }
            noInfoView = (TextView) contentView.findViewById(R.id.tv_no_info);
            loginButton = (Button) contentView
                    .findViewById(R.id.btn_login);
            registerButton = (Button) contentView
                    .findViewById(R.id.btn_register);
            loginLayout = (LinearLayout) contentView
                    .findViewById(R.id.ll_login);
            // Each of these views is optional, and layouts without them get null here.
            if (noInfoView != null) {
                int id = getNoInfoTextId();
                // -1 is the default meaning the layout's own text is kept.
                if (id != -1) {
                    noInfoView.setText(id);
                }
            }
            showLoginLayout();
            onBeforeInit();
            initData();
        } else {
            // A view can have only one parent, so the kept view must be detached before reuse;
            // removeAllViews clears every child of that parent, not just this view.
            ViewParent parent = contentView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeAllViews();
            }
        }
        // Listeners are set again each time, including when the view is reused.
        initListener();
        return contentView;
    }

    protected int getNoInfoTextId() {
        return -1;
    }

    protected void setMetaballVisible(int visible) {

        // Does nothing unless the layout has a metaball view that is a ProgressbarView.
        View metaball = findView(R.id.metaball);
        if (metaball != null) {
            if (metaball instanceof ProgressbarView) {
                ((ProgressbarView) metaball).setProgressbarVisible(visible);
            }

        }
    }

    /**
     * 显示登录包含内容
     *
     */
    public void showLoginLayout() {
        if (loginLayout != null) {
            loginLayout.setVisibility(View.VISIBLE);
        }
    }

    public void prepareLoading(boolean nights) {
        // Created lazily once, so showLoading and hideLoading do nothing until this has run.
        if (loadingView == null) {
            loadingView = new LoadingView(getActivity());
        }
    }

    public void showLoading() {
        if (loadingView != null) {
            loadingView.show();
        }
    }

    public void hideLoading() {
        if (loadingView != null) {
            loadingView.dismiss();
        }
    }

    public void clearHeaderAdapter() {
        // Restarts the header adapter's animations; the default null adapter makes this a no-op.
        AnimatedBaseAdapter headerAdapter = getHeaderAdapter();
        if (headerAdapter != null) {
            headerAdapter.startAnimations();
        }
    }

    protected AnimatedBaseAdapter getHeaderAdapter() {
        return null;
    }

    public void clearFooterAdapter() {
        AnimatedExpandableAdapter footerAdapter = getFooterAdapter();
        if (footerAdapter != null) {
            footerAdapter.startAnimations();
        }
    }

    public void styleRefreshLayout(WaveSwipeRefreshLayout mWaveSwipeRefreshLayout) {
        int color = getResources().getColor(R.color.color_757575);
        mWaveSwipeRefreshLayout.setColorSchemeColors(color, color);

        mWaveSwipeRefreshLayout.setWaveColor(
                getResources().getColor(R.color.color_f0f0f0));

        // The drop height is capped at a third of the screen height, for example 640 pixels on a
        // 1920-pixel-tall screen.
        mWaveSwipeRefreshLayout.setMaxDropHeight(SApplication.screenHeight/3);
    }

    protected AnimatedExpandableAdapter getFooterAdapter() {
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T> T findView(int id) {
        // Calling this before onCreateView has inflated the layout fails fast.
        if (contentView == null) {
            throw new NullPointerException("Content View is null");
        }
        return (T) contentView.findViewById(id);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same keys that onCreateView reads back.
        if (savedBundle != null) {
            outState.putBundle("Bundle", savedBundle);
        }
        if (channelId != null) {
            outState.putString("channelId", channelId);
        }
        super.onSaveInstanceState(outState);
    }
}
