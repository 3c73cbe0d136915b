/*
 * Gets the application object and a main-thread handler in onCreate. In onDestroy it destroys the
 * subclass's main presenter and then an optional second one, skipping either when it is null.
 */
package com.privivia.channel.base;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.callback.ResultHandler;

public abstract class BaseFragment extends Fragment implements ResultHandler {
    private String tag = "BaseFragment";
    protected Handler handler;
    protected SApplication app = null;

    /**
     * Returns null by default. Fragments that drive two presenters override it so that onDestroy
     * tears down both.
     */
    protected ChannelPresenter getSecondaryController() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        // getActivity is non-null here because a fragment is attached to its activity before
        // onCreate runs.
        app = (SApplication) getActivity().getApplication();
    }

    protected void putCache(String key, String value) {
        SApplication.getInstance().saveInputText(key, value);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ChannelPresenter controller = getController();
        if (controller != null) {
            controller.destroy();
        }
        ChannelPresenter controller2 = getSecondaryController();
        if (controller2 != null) {
            controller2.destroy();
        }
    }

    protected abstract ChannelPresenter getController();


}
