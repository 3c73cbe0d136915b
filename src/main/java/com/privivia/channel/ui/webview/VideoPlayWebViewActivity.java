package com.privivia.channel.ui.webview;

/**
 * 操作视频网页（url, channel_id）
 */
public class VideoPlayWebViewActivity extends WebviewActivity {
}
