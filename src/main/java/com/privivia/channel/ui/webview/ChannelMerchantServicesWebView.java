package com.privivia.channel.ui.webview;

/**
 * 频道商家服务网页
 */
public class ChannelMerchantServicesWebView extends WebviewActivity {
}
