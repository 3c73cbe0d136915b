/*
 * Shows short messages in one shared Toast with a custom layout near the top of the screen. The
 * Toast and its TextView are built once, on first use, from the application context and then
 * reused, so each show call swaps the text and shows the same Toast again.
 */
package com.privivia.channel.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;

@SuppressLint("ResourceAsColor")
public class ToastUtils {

	private static ToastUtils instance;
	private TextView messageView;
	private Toast toast;

	private ToastUtils() {
		LayoutInflater inflater = LayoutInflater.from(SApplication.getInstance());
		View layoutView = inflater.inflate(R.layout.toast_xml, null);
		messageView = (TextView) layoutView.findViewById(R.id.tv_toast);

		WindowManager wm = (WindowManager) SApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
		@SuppressWarnings("deprecation")
		int height = wm.getDefaultDisplay().getHeight();// 得到屏幕高度

		toast = new Toast(SApplication.getInstance());
		// 设置toast的显示位置（距离顶部1/3屏幕高度）
		toast.setGravity(Gravity.TOP, 0, height / 3);
		toast.setDuration(300);
		toast.setView(layoutView);

	}

	static ToastUtils getInstance() {
		// Created lazily on the first show call; later calls reuse it.
		if (instance == null) {
			instance = new ToastUtils();
		}
		return instance;
	}

	public static void show(String msg) {
		ToastUtils toast = getInstance();
		toast.messageView.setText(msg);
		toast.toast.show();
	}

	public static void show(int i) {
		ToastUtils toast = getInstance();
		// The int overload treats i as a string resource id, which setText resolves.
		toast.messageView.setText(i);
		toast.toast.show();
	}
}
