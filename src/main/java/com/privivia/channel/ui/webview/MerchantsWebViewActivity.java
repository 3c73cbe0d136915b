package com.privivia.channel.ui.webview;

/**
 * 商家管理网页（url, channel_id）
 */
public class MerchantsWebViewActivity extends WebviewActivity {
}
