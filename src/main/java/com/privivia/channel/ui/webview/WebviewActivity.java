/*
 * Shows one web page in a screen with a title bar. onCreate reads the "url" and "name" extras
 * once: the page loads if a url is given, and the title bar shows the name or, when there is none,
 * each title the page reports. Back, from the key or the title bar's left view, walks the page
 * history and closes the screen only from the first page. The subclasses in this package declare
 * nothing of their own and behave the same way.
 */
package com.privivia.channel.ui.webview;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.BaseActivity;
import com.privivia.channel.utils.AppUtils;

/**
 * 网页界面：加载extra "url"，标题取extra "name"，没有时取网页自己的标题
 */
public class WebviewActivity extends BaseActivity implements View.OnClickListener {

    protected WebView webView;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        // The field keeps the extra for the chrome client below, which decides later whether a
        // page title may overwrite it; a missing extra shows as an empty title until a page
        // reports one.
        title = getIntent().getStringExtra("name");
        setTitleTextWithBack(title == null ? "" : title, true);
        findViewById(R.id.app_title_left_tv).setOnClickListener(this);
        webView = (WebView) findViewById(R.id.webview);
        AppUtils.initWebView(webView, true, false);
        // Links open inside this screen instead of the system browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                // A given name is never replaced; with no name or an empty one, every page loaded,
                // including ones reached by links, sets the title again.
                if (AppUtils.isEmptyString(title)) {
                    setTitleText(pageTitle);
                }
            }
        });
        String url = getIntent().getStringExtra("url");
        // Without a url nothing is loaded and the screen stays blank.
        if (!AppUtils.isEmptyString(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and closes the screen at its first page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                // The left title view goes through the same history walk as the system back key.
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The web view is passed to AppUtils.clearWebView before the activity's own teardown runs.
        AppUtils.clearWebView(webView);
        super.onDestroy();
    }

    /**
     * The screen has no presenter, so these three BaseActivity hooks answer null or do nothing.
     */
    @Override
    public Object getParam(int code) {
        return null;
    }

    @Override
    public void onResult(Object result, int requestType) {

    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }
}
