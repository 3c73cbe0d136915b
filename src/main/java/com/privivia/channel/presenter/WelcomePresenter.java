/*
 * Decides at startup whether the stored account can log in again silently. With no account or no
 * refresh token it reports 3 at once; otherwise it asks the server for a new token and reports
 * through the inherited callback. Both asynchronous outcomes are dropped once the presenter is
 * destroyed, so a closed splash screen gets no result.
 */
package com.privivia.channel.presenter;

import android.content.Context;

import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.LoginUpdateHelper;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.AccountBean;
import com.privivia.channel.network.http.HttpCallbacks.ResponseListener;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.utils.AppUtils;

/**
 * Splash-screen login: refreshes the stored account's token, saves the account and opens the chat
 * connection. Reports 2 on success and 3 when there is no logged-in account or the refresh fails.
 */
public class WelcomePresenter extends ChannelPresenter {

    public WelcomePresenter(Context context) {
        super(context);
    }

    public void execute() {
        final AccountBean account = SApplication.getInstance().getAccount();
        // A logged-out account keeps its row but loses its refresh token.
        if (account == null || AppUtils.isEmptyString(account.getRefreshToken())) {
            callback.onResult(null, 3);
            return;
        }
        PindaoApi.refreshUserToken(new ResponseListener() {

            @Override
            public void onSuccess(Object data) {
                // The reply can arrive after the screen has closed, and then the account is
                // neither saved nor connected.
                if (destroyed) {
                    return;
                }
                AccountBean accountBean = (AccountBean) data;
                // The refresh answer carries no password; the stored one is kept.
                accountBean.setPassword(account.getPassword());
                // The type comes from the stored account, not from the reply, and result 2 is
                // reported only after the save-and-connect call returns.
                LoginUpdateHelper.saveAccountAndConnect(account.getType(), accountBean);
                callback.onResult(accountBean, 2);
            }

            @Override
            public void onFailure(Object data) {
                if (!destroyed) {
                    callback.onResult(data, 3);
                }
            }
        });
    }

    /**
     * The main screen then opens as a visitor's.
     */
    public void handleLoadFailure() {
        SApplication.getInstance().setAutoLogin(false);
    }
}
