package com.privivia.channel.ui.webview;

/**
 * 邀请开通频道网页（url, type）
 */
public class DredgeChannelWebViewActivity extends WebviewActivity {
}
