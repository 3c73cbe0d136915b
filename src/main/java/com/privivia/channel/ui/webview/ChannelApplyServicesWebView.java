package com.privivia.channel.ui.webview;

/**
 * 商家入驻申请网页（url, is_apply）
 */
public class ChannelApplyServicesWebView extends WebviewActivity {
}
