/*
 * Presents a bottom-anchored, full-screen menu of eight image actions plus a cancel area, and
 * reports the chosen action to a caller's listener as a number from 1 to 8. The shared instance is
 * created lazily, but each show call inflates fresh views and replaces the stored PopupWindow, so
 * dismiss closes only the most recently shown one. Each action handler drops a tap when
 * AppUtils.isRapidRepeat(400) reports true. Otherwise it notifies the listener if there is one and
 * then closes the popup. A one-time hint image is driven by a stored boolean preference.
 */
package com.privivia.channel.utils.share;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.utils.AppUtils;

public class CommercialPopup {
	/**
	 * Created on the first getInstance call and returned on every later call.
	 */
	private static CommercialPopup instance;

	private PopupWindow popupWindow;

	public static CommercialPopup getInstance() {
		if (instance == null) {
			instance = new CommercialPopup();
		}
		return instance;
	}

	public void show(Context context, View rootView, final CommercialClickListener listener) {
		View contentView = LayoutInflater.from(context).inflate(R.layout.layout_commercial_popuwindow, null);
		popupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		popupWindow.setAnimationStyle(R.style.popWindowAnim);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);

		// The semi-transparent color drawable dims the screen behind the menu. It also gives
		// PopupWindow the background it uses to handle outside touches and the back key.
		ColorDrawable dw = new ColorDrawable(AppUtils.getColorById(R.color.color_7f000000));
		popupWindow.setBackgroundDrawable(dw);

		// The window is shown before its children are wired, so the listeners below attach to an
		// already visible popup. All views are looked up in contentView, not in rootView.
		popupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);

		ImageView gameConfiguration = (ImageView) contentView.findViewById(R.id.Commercial_popu_game_configuration);
		ImageView  gameConfigurationHistory= (ImageView) contentView.findViewById(R.id.Commercial_popu_game_configuration_history);
	    ImageView signIn = (ImageView) contentView.findViewById(R.id.Commercial_popu_sign_in);
		ImageView operationManual = (ImageView) contentView.findViewById(R.id.Commercial_popu_operation_manual);
		ImageView vote = (ImageView) contentView.findViewById(R.id.Commercial_popu_vote);
		ImageView activite = (ImageView) contentView.findViewById(R.id.Commercial_popu_activite);
		ImageView clear = (ImageView) contentView.findViewById(R.id.Commercial_popu_clear);
		ImageView other= (ImageView) contentView.findViewById(R.id.Commercial_popu_other);

		RelativeLayout cancel = (RelativeLayout) contentView.findViewById(R.id.Commercial_popu_cancel);
		final ImageView chatCommercial =(ImageView) contentView.findViewById(R.id.chat_commercial);
		// The preference defaults to true when absent, so the hint image is made visible on the
		// first show. The flag is then stored as false, and later shows leave the hint at the
		// layout's own visibility.
		boolean is = SApplication.prefs.getBoolean("chat_commercial", true);
		if (is) {
			chatCommercial.setVisibility(View.VISIBLE);
			SApplication.putBoolean("chat_commercial", false);
		}
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isRapidRepeat = AppUtils.isRapidRepeat(400);
				if (!isRapidRepeat) {
					dismiss();
				}
			}
		});
		chatCommercial.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the hint only hides it; the popup stays open.
				chatCommercial.setVisibility(View.GONE);
			}
		});

		// Positions sent to the listener are 1 game configuration, 2 its history, 3 sign-in, 4
		// operation manual, 5 vote, 6 activite, 7 clear and 8 other. The listener runs before
		// dismiss.
		gameConfiguration.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isRapidRepeat = AppUtils.isRapidRepeat(400);
				if (!isRapidRepeat) {
					if (listener != null) {
						listener.onClick(1);
					}
					dismiss();
				}
			}
		});
		gameConfigurationHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isRapidRepeat = AppUtils.isRapidRepeat(400);
				if (!isRapidRepeat) {
					if (listener != null) {
						listener.onClick(2);
					}
					dismiss();
				}
			}
		});
		signIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isRapidRepeat = AppUtils.isRapidRepeat(400);
				if (!isRapidRepeat) {
					if (listener != null) {
						listener.onClick(3);
					}
					dismiss();
				}
			}
		});
		operationManual.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isRapidRepeat = AppUtils.isRapidRepeat(400);
				if (!isRapidRepeat) {
					if (listener != null) {
						listener.onClick(4);
					}
					dismiss();
				}
			}
		});
		vote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isRapidRepeat = AppUtils.isRapidRepeat(400);
				if (!isRapidRepeat) {
					if (listener != null) {
						listener.onClick(5);
					}
					dismiss();
				}
			}
		});
		activite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isRapidRepeat = AppUtils.isRapidRepeat(400);
				if (!isRapidRepeat) {
					if (listener != null) {
						listener.onClick(6);
					}
					dismiss();
				}
			}
		});
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isRapidRepeat = AppUtils.isRapidRepeat(400);
				if (!isRapidRepeat) {
					if (listener != null) {
						listener.onClick(7);
					}
					dismiss();
				}
			}
		});
		other.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isRapidRepeat = AppUtils.isRapidRepeat(400);
				if (!isRapidRepeat) {
					if (listener != null) {
						listener.onClick(8);
					}
					dismiss();
				}
			}
		});
	}

	/**
	 * The null check covers a call before the first show; after that, this closes the window from
	 * the latest show call.
	 */
	private void dismiss() {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
	}

	public interface CommercialClickListener {
		void onClick(int position);
	}
}
