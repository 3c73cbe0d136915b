/*
 * Presents two payment popups, a method chooser and a balance confirmation, each a full-screen
 * window whose dimming backdrop and bottom panel animate in. Each show method inflates and shows
 * its layout, then calls bindBase to store the backdrop and panel views. The bind methods and
 * dismiss read those views, so bindBase must run first. Selection state lives in PayActivity's
 * static selectedMode and isPaying, which the chooser reads and writes. Results go to a
 * ResultHandler with a code: 3 for option one, 2 for option two and 4 for a confirmed payment.
 */
package com.privivia.channel.utils.share;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.callback.AnimationEndListener;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.pay.PayActivity;
import com.privivia.channel.utils.AppUtils;

public class PayPopup {

	/**
	 * Used to inflate layouts and load animations; supplied once through the constructor.
	 */
	private Context context;
	/**
	 * Backdrop and bottom panel of the most recent show, set by bindBase and replaced on every
	 * show.
	 */
	private View rlDialog;
	private View rlBottom;
	private PopupWindow popupWindow;

	public PayPopup(Context context) {
		super();
		this.context = context;
	}

	public void showFashion(View rootView, ResultHandler callback, String overage, int showFashion, boolean enough) {
		View contentView = LayoutInflater.from(context).inflate(R.layout.layout_pay_fashion, null);
		popupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		popupWindow.setAnimationStyle(R.style.popWindowAnim);

		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// A background drawable lets PopupWindow handle outside touches and the back key.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		popupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);

		// bindbase
		bindBase(contentView);

		rlDialog.setVisibility(View.VISIBLE);

		bindFashion(contentView, callback, overage, showFashion, enough);
	}

	private void bindFashion(View popu, ResultHandler callback, String overage, int showFoution, boolean enough) {
		// The panel scales in while the backdrop alpha climbs from 0 to 200 over 500 ms using
		// value*200/50; for example, an animated value of 40 gives alpha 160.
		rlBottom.startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale_center_in5));
		// 渐变动画 /Color.argb(200, 0, 0, 0) 0~200
		ValueAnimator alphaAnimator = ValueAnimator.ofFloat(0, 50);
		alphaAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				float value = (float) valueAnimator.getAnimatedValue();
				int bg = (int) (value * 200 / 50);
				rlDialog.setBackgroundColor(Color.argb(bg, 0, 0, 0));
			}
		});
		alphaAnimator.setDuration(500);

		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(alphaAnimator);
		animatorSet.start();

		View pay_fashion_1 = popu.findViewById(R.id.pay_fashion_1);
		View pay_fashion_2 = popu.findViewById(R.id.pay_fashion_2);
		View pay_fashion_3 = popu.findViewById(R.id.pay_fashion_3);
		View pay_fashion_4 = popu.findViewById(R.id.pay_fashion_4);
		View pay_fashion_delete = popu.findViewById(R.id.pay_fashion_delete);
		TextView overageTv = (TextView) popu.findViewById(R.id.pay_fashion_overage_tv);
		final ImageView selectImage = (ImageView) popu.findViewById(R.id.pay_fashion_select_img);
		final ImageView pay_fashion_weixin_select = (ImageView) popu.findViewById(R.id.pay_fashion_weixin_select);
		// Restores the previous choice. Mode 1 marks option two and clears isPaying, and mode 3
		// marks the option-one image and sets isPaying. Any other mode leaves both images and
		// isPaying as they were.
		if (PayActivity.selectedMode == 1) {
			selectImage.setBackgroundResource(R.drawable.btn_select_no3x);
			pay_fashion_weixin_select.setBackgroundResource(R.drawable.btn_select_ok3x);
			PayActivity.isPaying = false;
			PayActivity.selectedMode = 1;
		} else if (PayActivity.selectedMode == 3) {
			selectImage.setBackgroundResource(R.drawable.btn_select_ok3x);
			PayActivity.isPaying = true;
			PayActivity.selectedMode = 3;
		}

		// A showFoution of 1 hides option one. A value of 2 shows its image, and when enough is
		// false it prints overage in brackets (for example "12.50" becomes "(12.50)") and makes
		// option one clickable. When enough is true it shows the fixed notice, hides the image and
		// attaches no listener. Other values leave option one as laid out.
		if (showFoution == 1) {
			pay_fashion_1.setVisibility(View.GONE);
		} else if (showFoution == 2) {
			selectImage.setVisibility(View.VISIBLE);
			if (enough) {
				overageTv.setText("(余额不足)");
				selectImage.setVisibility(View.GONE);
			} else {
				overageTv.setText("(" + overage + ")");
				if (PayActivity.isPaying) {
					selectImage.setBackgroundResource(R.drawable.btn_select_ok3x);
				} else {
					selectImage.setBackgroundResource(R.drawable.btn_select_no3x);
				}
				pay_fashion_1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean isRapidRepeat = AppUtils.isRapidRepeat(400);
						if (!isRapidRepeat) {
							selectImage.setBackgroundResource(R.drawable.btn_select_ok3x);
							PayActivity.isPaying = true;
							PayActivity.selectedMode = 3;
							// dismiss only starts the closing animation, so the callback runs
							// while the popup is still on screen.
							dismiss();
							callback.onResult(1, 3);
						}
					}
				});
			}
		}

		// Option two's mark follows isPaying as it stands after the mode and option-one steps
		// above.
		if (!PayActivity.isPaying) {
			pay_fashion_weixin_select.setBackgroundResource(R.drawable.btn_select_ok3x);
		} else {
			pay_fashion_weixin_select.setBackgroundResource(R.drawable.btn_select_no3x);
		}

		pay_fashion_2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isRapidRepeat = AppUtils.isRapidRepeat(400);
				if (!isRapidRepeat) {
					selectImage.setBackgroundResource(R.drawable.btn_select_no3x);
					pay_fashion_weixin_select.setBackgroundResource(R.drawable.btn_select_ok3x);
					PayActivity.isPaying = false;
					PayActivity.selectedMode = 1;
					dismiss();
					// Option two stores mode 1 and reports the overage string with code 2.
					callback.onResult(overage, 2);
				}
			}
		});
		pay_fashion_3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isRapidRepeat = AppUtils.isRapidRepeat(400);
				if (!isRapidRepeat) {
				}
			}
		});
		pay_fashion_4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isRapidRepeat = AppUtils.isRapidRepeat(400);
				if (!isRapidRepeat) {

				}
			}
		});
		pay_fashion_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isRapidRepeat = AppUtils.isRapidRepeat(400);
				if (!isRapidRepeat) {
					dismiss();
				}
			}
		});

	}

	private void bindBase(View content) {
		// Both views must exist in every layout passed here, because dismiss reads them later.
		rlDialog = content.findViewById(R.id.rl_dialog);
		rlBottom = content.findViewById(R.id.rl_bottom);

		// Returning true consumes every touch on the backdrop, so tapping the dimmed area neither
		// reaches views beneath nor closes the popup.
		rlDialog.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	public void showAffirm(View rootView, ResultHandler callback, boolean is) {
		View contentView = LayoutInflater.from(context).inflate(R.layout.layout_pay_affirm, null);
		popupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		popupWindow.setAnimationStyle(R.style.popWindowAnim);

		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		popupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);

		// bindbase
		bindBase(contentView);

		rlDialog.setVisibility(View.VISIBLE);

		bindAffirm(contentView, callback, is);

	}

	private void bindAffirm(View popu, ResultHandler callback, boolean is) {
		rlBottom.startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale_center_in5));

		// 渐变动画 /Color.argb(200, 0, 0, 0) 0~200
		ValueAnimator alphaAnimator = ValueAnimator.ofFloat(0, 50);
		alphaAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				float value = (float) valueAnimator.getAnimatedValue();
				int bg = (int) (value * 200 / 50);
				rlDialog.setBackgroundColor(Color.argb(bg, 0, 0, 0));
			}
		});
		alphaAnimator.setDuration(500);

		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(alphaAnimator);
		animatorSet.start();

		TextView pay_affirm_tv = (TextView) popu.findViewById(R.id.pay_affirm_tv);
		View pay_affirm_btn_no = popu.findViewById(R.id.pay_affirm_btn_no);
		Button pay_affirm_btn_ok = (Button) popu.findViewById(R.id.pay_affirm_btn_ok);

		// When is is false, the dialog becomes a single acknowledge button, and pressing it closes
		// without a callback. When is is true, both buttons show and confirming calls
		// onResult(true, 4).
		if (!is) {
			pay_affirm_btn_no.setVisibility(View.GONE);
			pay_affirm_tv.setText("余额不足，请选择其他支付方式");
			pay_affirm_btn_ok.setText("知道了");
		} else {
			pay_affirm_btn_no.setVisibility(View.VISIBLE);
			pay_affirm_tv.setText("余额充足，是否继续支付？");
		}
		// Tapping the message text also closes the popup, just as the No button does.
		pay_affirm_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isRapidRepeat = AppUtils.isRapidRepeat(400);
				if (!isRapidRepeat) {
					dismiss();
				}
			}
		});
		pay_affirm_btn_no.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isRapidRepeat = AppUtils.isRapidRepeat(400);
				if (!isRapidRepeat) {
					dismiss();
				}
			}
		});
		pay_affirm_btn_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isRapidRepeat = AppUtils.isRapidRepeat(400);
				if (!isRapidRepeat) {
					dismiss();
					if (is) {
						callback.onResult(is, 4);
					}
				}
			}
		});
	}

	/**
	 * Closes with an animation rather than at once, and relies on rlDialog, rlBottom and
	 * popupWindow from the latest show.
	 */
	private void dismiss() {
		ValueAnimator alphaAnimator = ValueAnimator.ofFloat(0, 50);
		alphaAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				float value = 50 - (float) valueAnimator.getAnimatedValue();
				int bg = (int) (value * 200 / 50);
				rlDialog.setBackgroundColor(Color.argb(bg, 0, 0, 0));
			}
		});
		alphaAnimator.setTarget(rlDialog);
		alphaAnimator.setDuration(300);

		// The panel slides out first. Only when that animation ends is the backdrop hidden and the
		// window dismissed, so the window stays up for the animation's full length.
		Animation ani = AnimationUtils.loadAnimation(context, R.anim.push_bottom_out);
		ani.setAnimationListener(new AnimationEndListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				rlDialog.setVisibility(View.INVISIBLE);
				popupWindow.dismiss();
			}
		});

		rlBottom.startAnimation(ani);
	}

}
