package com.privivia.channel.ui.webview;

/**
 * 游戏网页（url, name, channel_id, ACTIVITE_game_id）
 */
public class GameWebViewActivity extends WebviewActivity {
}
