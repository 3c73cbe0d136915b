package com.privivia.channel.ui.webview;

/**
 * 芝麻信用授权网页（url）
 */
public class ZhimaWebviewActivity extends WebviewActivity {
}
