/*
 * Shows a full-screen, bottom-anchored popup for sharing a ShareBean to other apps and for delete,
 * report and pin actions. getInstance keeps one manager per Activity. showMenuWithListener
 * inflates a new popup on every call, picks which rows to show from the bean's type, and hands the
 * views to bindClicks. Action buttons dismiss the popup and pass codes 1, 2 and 3 to
 * ShareListener. Platform buttons dismiss it and call shareTo with a platform code. Every button
 * ignores rapid repeated taps through AppUtils.
 */
package com.privivia.channel.utils.share;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.bean.ShareBean;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.view.PressButton;
import com.umeng.soexample.activity.ShareThree;

public class SharePopupManager {
	private Activity activity;
	private ShareThree shareThree;
	/**
	 * Holds only the most recently shown popup, and dismiss acts on that one.
	 */
	private PopupWindow popupWindow;
	private static SharePopupManager getInstance;

	private SharePopupManager(Activity activity) {
		this.activity = activity;
		shareThree = new ShareThree(activity);
	}

	/**
	 * Lazy singleton, not thread-safe. A call with a different Activity replaces the instance
	 * with one bound to that Activity.
	 */
	public static SharePopupManager getInstance(Activity activity) {
		if (getInstance == null || getInstance.activity != activity) {
			getInstance = new SharePopupManager(activity);
		}
		return getInstance;
	}

	public void showMenu(View view, ShareBean shareBean) {
		// This sets type 0 on the caller's bean, which hides share_view and share_more. With a
		// null listener, the action buttons dismiss the popup without reporting anything.
		shareBean.setType(0);
		showMenuWithListener(view, shareBean, null);
	}

	public void showMenuWithListener(View parent, final ShareBean bean, final ShareListener listener) {
		View more = View.inflate(activity, R.layout.pop_more_layout, null);
		// Sized MATCH_PARENT on both axes with a translucent background, so it covers and dims the
		// whole screen. With the focusable and outside-touchable settings and a background
		// drawable set, Back and outside taps dismiss it.
		popupWindow = new PopupWindow(more, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		popupWindow.setAnimationStyle(R.style.popWindowAnim);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		ColorDrawable cd = new ColorDrawable(AppUtils.getColorById(R.color.color_a6000000));
		popupWindow.setBackgroundDrawable(cd);
		// The popup is shown before its rows are configured, and the visibility changes below
		// still apply to the visible window.
		popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);

		View share_view = more.findViewById(R.id.share_view);
		View share_more = more.findViewById(R.id.share_more);
		LinearLayout deleteLayout = (LinearLayout) more.findViewById(R.id.ll_delete);
		LinearLayout reportLayout = (LinearLayout) more.findViewById(R.id.ll_report);
		LinearLayout topLayout = (LinearLayout) more.findViewById(R.id.ll_top);

		TextView shareText = (TextView) more.findViewById(R.id.btn_share);
		PressButton topImage = (PressButton) more.findViewById(R.id.btn_top_img);
		TextView topText = (TextView) more.findViewById(R.id.btn_top_text);
		shareText.setText(bean.getShareTitle());
		// -1 shows delete, pin and report. 1 shows only delete, 2 only report, and 3 only pin,
		// with an icon and label chosen from isTop. 0 and any unlisted type hide share_view and
		// share_more. Rows a case does not touch keep their visibility from the layout.
		switch (bean.getType()) {
		case -1:
			deleteLayout.setVisibility(View.VISIBLE);
			topLayout.setVisibility(View.VISIBLE);
			reportLayout.setVisibility(View.VISIBLE);
			break;
		case 0:
			share_view.setVisibility(View.GONE);
			share_more.setVisibility(View.GONE);
			break;
		case 1:
			deleteLayout.setVisibility(View.VISIBLE);
			reportLayout.setVisibility(View.GONE);
			topLayout.setVisibility(View.GONE);
			break;
		case 2:
			deleteLayout.setVisibility(View.GONE);
			topLayout.setVisibility(View.GONE);
			reportLayout.setVisibility(View.VISIBLE);
			break;
		case 3:
			deleteLayout.setVisibility(View.GONE);
			topLayout.setVisibility(View.VISIBLE);
			reportLayout.setVisibility(View.GONE);
			if (bean.isTop()) {
				topImage.setBackgroundResource(R.drawable.share_back_out_is_top);
				topText.setText("取消置顶");
			} else {
				topImage.setBackgroundResource(R.drawable.share_ic_top);
				topText.setText("置顶");
			}
			break;

		default:
			share_view.setVisibility(View.GONE);
			share_more.setVisibility(View.GONE);
			break;
		}
		bindClicks(more, bean, listener);
	}

	private void bindClicks(View more, final ShareBean bean, final ShareListener listener) {
		more.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A repeat within 400 ms is ignored, so a double tap does not dismiss twice or
				// report twice.
				if (!AppUtils.isRapidRepeat(400L)) {
					dismiss();
				}
			}
		});

		more.findViewById(R.id.btn_delete).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!AppUtils.isRapidRepeat(400L)) {
					dismiss();
					if (listener != null) {
						listener.onShare(1, bean);
					}
				}
			}
		});
		more.findViewById(R.id.btn_report).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!AppUtils.isRapidRepeat(400L)) {
					dismiss();
					if (listener != null) {
						listener.onShare(2, bean);
					}
				}
			}
		});
		more.findViewById(R.id.btn_top_img).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!AppUtils.isRapidRepeat(400L)) {
					dismiss();
					if (listener != null) {
						listener.onShare(3, bean);
					}
				}
			}
		});
		more.findViewById(R.id.btn_sina).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!AppUtils.isRapidRepeat(400L)) {
					dismiss();
					shareTo(2, bean);
				}
			}
		});
		more.findViewById(R.id.btn_weixin).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// These buttons use isRapidClick instead of the 400 ms check. The popup closes
				// only when the availability check passes, and otherwise it stays open and nothing
				// is shared.
				if (!AppUtils.isRapidClick()) {
					if (AppUtils.isWeChatAvailable()) {
						dismiss();
						shareTo(1, bean);
					}
				}
			}
		});
		more.findViewById(R.id.btn_friend).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!AppUtils.isRapidClick()) {
					if (AppUtils.isWeChatAvailable()) {
						dismiss();
						shareTo(4, bean);
					}
				}
			}
		});
		more.findViewById(R.id.btn_qq).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!AppUtils.isRapidClick()) {
					if (AppUtils.isQQAvailable()) {
						dismiss();
						shareTo(0, bean);
					}
				}
			}
		});
	}

	/**
	 * The buttons map to these codes: btn_qq 0, btn_weixin 1, btn_sina 2, btn_friend 4. The method
	 * is public, so it can share without showing the popup.
	 */
	public void shareTo(int type, ShareBean bean) {
		shareThree.share(type, bean.getImgUrl(), bean.getContent(), bean.getTitle(), bean.getUrl(),bean.isVideo());
	}

	/**
	 * The null check covers calls made before any popup has been shown.
	 */
	private void dismiss() {
		if (popupWindow != null)
			popupWindow.dismiss();
	}

	/******************************************** Inner Class ******************************************/
	public interface ShareListener {
		void onShare(int type, ShareBean bean);
	}

}
