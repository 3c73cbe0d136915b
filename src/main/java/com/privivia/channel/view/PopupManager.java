/*
 * Builds full-screen popup menus anchored to the bottom of the screen and reports the user's
 * choice to a ResultHandler as a numeric code plus an optional payload. Each public show method
 * inflates a layout, wraps it in a new PopupWindow and shows it. It then calls bindViews to
 * capture the shared dialogView and bottomView fields, and hands off to a private method that
 * plays the entrance animation and wires the buttons. The three view fields are overwritten on
 * every show call, so only the most recently shown popup is tracked and closed by dismiss. Every
 * action button first dismisses, then reports.
 */
package com.privivia.channel.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.PopupWindow;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.ActiviteListBean;
import com.privivia.channel.bean.MemberInfoBean;
import com.privivia.channel.bean.TP_MemberInfoBean;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.SystemUtils;

/**
 * One instance can show many popups in sequence. It keeps no list, so showing a second popup
 * before the first is closed loses the only reference to the first window.
 */
public class PopupManager {
    /**
     * Used by every show method to inflate its layout and by every animation method to load
     * scale_center_in5.
     */
    private Context context;
    /**
     * Null until the first show call, then replaced by each later show call and never cleared.
     * dismiss therefore always targets the latest window.
     */
    private PopupWindow popupWindow;

    /**
     * The rl_dialog view of the latest popup. The background animators repaint its color to dim
     * the screen. It is only valid after bindViews has run for that popup.
     */
    private View dialogView;
    /**
     * The rl_bottom view of the latest popup. It receives the scale_center_in5 view animation at
     * the start of each animation method.
     */
    private View bottomView;

    /**
     * Stores the context only. Nothing is inflated or shown until a show method is called.
     */
    public PopupManager(Context context) {
        this.context = context;
    }

    /**
     * Shows a two-button sheet. Delete reports code -5 with a null payload, and cancel closes the
     * sheet without calling the handler.
     */
    public void showDeletePopup(View parent, final ResultHandler handler) {
        View popupView = LayoutInflater.from(context).inflate(R.layout.delete_popup, null);

        // Both dimensions fill the parent, so the window covers the whole screen. This lets
        // rl_dialog act as a dim layer over the content beneath it.
        popupWindow = new PopupWindow(popupView, LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        popupWindow.setAnimationStyle(R.style.popWindowAnim); //add animation
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A background drawable together with focusable and outside-touchable lets the PopupWindow
        // close on the back key. Because the window fills the screen there is no outside area, so
        // back and the buttons are the practical ways out.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Gravity.BOTTOM with zero offsets pins the window to the bottom edge. The parent view is
        // only used to reach the window it is attached to.
        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);

        // Must run after inflation and before the animation method, which reads dialogView and
        // bottomView. Swapping the order would animate the previous popup's views, or hit null on
        // the first call.
        bindViews(popupView);
        // Forced visible so the animated background color of the dim layer actually shows.
        dialogView.setVisibility(View.VISIBLE);

        startDeleteAnimation(popupView, handler);
    }

    /**
     * params[0] must be an ActiviteListBean, since it is cast here. params[4] must be a Boolean,
     * which is read when praise is clicked. The whole array is passed on when delete is clicked.
     * chooseMode picks a reduced layout, and loge_id together with the bean's delFlag decides
     * whether delete is offered.
     */
    public void showCirclePopup(View parent, final Object[] params, final ResultHandler handler, final int loge_id, final boolean isTopic, final int chooseMode, final String praiseStr) {
        View popupView = LayoutInflater.from(context).inflate(R.layout.layout_circle_view1, null);

        popupWindow = new PopupWindow(popupView, LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        popupWindow.setAnimationStyle(R.style.popWindowAnim); //add animation
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);

        bindViews(popupView);
        dialogView.setVisibility(View.VISIBLE);

        // The delete button changes visibility only in the branches below. In every other case it
        // keeps whatever visibility the layout gives it.
        final Button button = (Button) popupView.findViewById(R.id.btn_delete);
        // The cast runs before the mode switch, so a wrong type in params[0] throws
        // ClassCastException even for modes that never read the bean.
        ActiviteListBean data = (ActiviteListBean) params[0];

        // Modes 2 and 3 hide the spacer and the comment button and skip the delete check entirely.
        // For example, chooseMode 3 with loge_id 1 and delFlag 1 leaves the delete button as the
        // layout defines it.
        switch (chooseMode) {
            case 2:
            case 3:
                popupView.findViewById(R.id.v_space).setVisibility(View.GONE);
                popupView.findViewById(R.id.btn_comment).setVisibility(View.GONE);

                break;

            default:
                // Each loge_id from 1 to 4 applies the same rule: a delFlag of 1 reveals the
                // delete button and its spacer.
                switch (loge_id) {
                    case 1:
                    case 2:
                    case 3:
                        if (data.getDelFlag() == 1) {
                            button.setVisibility(View.VISIBLE);
                            popupView.findViewById(R.id.v_space).setVisibility(View.VISIBLE);
                        }
                        break;
                    case 4:
                        if (data.getDelFlag() == 1) {
                            button.setVisibility(View.VISIBLE);
                            popupView.findViewById(R.id.v_space).setVisibility(View.VISIBLE);
                        }

                        break;

                    // Any other loge_id, such as 0 or 5, leaves the delete button and spacer
                    // untouched.
                    default:
                        break;
                }

                break;
        }

        // The praise label and the params array travel on so the click listeners can read them
        // later.
        startCircleAnimation(praiseStr, popupView, params, handler);
    }

    /**
     * Plays the entrance in two phases and then wires cancel and delete. The first set snaps the
     * buttons to zero width and starts the dim fade. The second set, 100 ms later, slides and
     * widens them into place.
     */
    private void startDeleteAnimation(final View popupView, final ResultHandler handler) {
        // A view animation on the sheet container. It runs alongside the property animators below
        // without being part of either AnimatorSet.
        bottomView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale_center_in5));

        //渐变背景整体的透明度
        ValueAnimator bgAnimator = ValueAnimator.ofFloat(0, 50);
        bgAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                //设置背景阴影-值越大，阴影越深
                int temp = (int) (200 * value / 50);
                dialogView.setBackgroundColor(Color.argb(temp, 0, 0, 0));
            }
        });
        bgAnimator.setDuration(500);

        // This set has no duration of its own, so each child keeps its own length: 500 ms for the
        // fade and 1 ms for the collapses.
        AnimatorSet animSet0 = new AnimatorSet();
        // A scaleX of 0 to 0 holds the button at zero width. It stays hidden during the 100 ms
        // before the reveal set starts instead of flashing at full size.
        ObjectAnimator scaleDelete = ObjectAnimator.ofFloat(popupView.findViewById(R.id.btn_delete), "scaleX", new float[] {0.f, 0.f});
        scaleDelete.setDuration(1);
        ObjectAnimator scaleCancel = ObjectAnimator.ofFloat(popupView.findViewById(R.id.btn_cancel), "scaleX", new float[] {0.f, 0.f});
        scaleCancel.setDuration(1);

        animSet0.playTogether(bgAnimator, scaleDelete, scaleCancel);
        animSet0.start();

        // translationY is in pixels, so the button starts 260 px below its laid-out position and
        // rises to 0.
        ObjectAnimator slideUpDelete = ObjectAnimator.ofFloat(popupView.findViewById(R.id.btn_delete), "translationY", new float[] {260.f, 0.f});
        ObjectAnimator scaleDelete1 = ObjectAnimator.ofFloat(popupView.findViewById(R.id.btn_delete), "scaleX", new float[] {0.f, 1.f});
        scaleDelete1.setStartDelay(10L);
        // Cancel starts at 0.2 rather than 0, so it grows from a sliver while the delete button
        // grows from nothing.
        ObjectAnimator scaleCancel1 = ObjectAnimator.ofFloat(popupView.findViewById(R.id.btn_cancel), "scaleX", new float[] {.2f, 1.f});
        scaleCancel1.setStartDelay(200L);

        AnimatorSet as1 = new AnimatorSet();
        as1.playTogether(slideUpDelete, scaleDelete1, scaleCancel1);

        // An AnimatorSet duration overrides each child's duration, so all three run for 450 ms.
        // With the set delay of 100 ms, delete slides from 100 to 550 ms and widens from 110 to
        // 560 ms, while cancel widens from 300 to 750 ms.
        as1.setDuration(450);
        as1.setStartDelay(100L);
        // The interpolator set on the AnimatorSet is applied to every child animator.
        as1.setInterpolator(new AccelerateDecelerateInterpolator());
        as1.start();

        final View cancelBtn = popupView.findViewById(R.id.btn_cancel);
        final View deleteBtn = popupView.findViewById(R.id.btn_delete);

        // Cancel only closes the window. The handler is never told, so callers get no result when
        // the user backs out.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a false return from AppUtils.isRapidRepeat(400) lets the click act.
                // Otherwise the tap is ignored and the popup stays open.
                if (!AppUtils.isRapidRepeat(400))
                    dismiss();
            }
        });

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isRapidRepeat(400)) {
                    // The window is dismissed before the handler runs. If the handler opens
                    // another popup through this manager, a later dismiss would close that new
                    // window, because popupWindow would already point at it.
                    dismiss();
                    handler.onResult(null, -5);
                }
            }
        });
    }

    /**
     * Same two-phase entrance as the delete sheet, with a praise button and the ll_set group
     * added. It then wires four buttons whose codes are 140 for praise, 141 for comment and 142
     * for delete.
     */
    private void startCircleAnimation(final String priseStr,
                                      final View popupView, final Object[] params,
                                      final ResultHandler handler) {
        // Sheet container view animation, started in parallel with the property animators.
        bottomView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale_center_in5));

        //渐变背景整体的透明度
        ValueAnimator bgAnimator = ValueAnimator.ofFloat(0, 50);
        bgAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Same mapping as the other fades: alpha = 200 * value / 50, rising from 0 to 200
                // over 500 ms.
                float value = (Float) animation.getAnimatedValue();
                //设置背景阴影-值越大，阴影越深
                int temp = (int) (200 * value / 50);
                dialogView.setBackgroundColor(Color.argb(temp, 0, 0, 0));
            }
        });
        bgAnimator.setDuration(500);

        AnimatorSet animSet0 = new AnimatorSet();
        ObjectAnimator scalePraise = ObjectAnimator.ofFloat(popupView.findViewById(R.id.btn_parise), "scaleX", new float[] {0.f, 0.f});
        scalePraise.setDuration(1);
        // This collapse keeps the default animator duration because setDuration(1) is not applied.
        // Its value stays 0 throughout, so the length does not change what is shown.
        ObjectAnimator scaleComment = createHideScaleAnimator(popupView);
        ObjectAnimator scaleCancel = ObjectAnimator.ofFloat(popupView.findViewById(R.id.btn_cancel), "scaleX", new float[] {0.f, 0.f});
        scaleCancel.setDuration(1);

        animSet0.playTogether(bgAnimator, scalePraise, scaleComment, scaleCancel);
        animSet0.start();

        // Praise rises 260 px into place, in step with the other slides once the set starts.
        ObjectAnimator slideUpPraise = ObjectAnimator.ofFloat(popupView.findViewById(R.id.btn_parise), "translationY", new float[] {260.f, 0.f});
        ObjectAnimator scalePraise1 = ObjectAnimator.ofFloat(popupView.findViewById(R.id.btn_parise), "scaleX", new float[] {0.f, 1.f});
        scalePraise1.setStartDelay(10L);
        ObjectAnimator slideUpComment = createSlideUpAnimator(popupView);
        ObjectAnimator scaleComment1 = createShowScaleAnimator(popupView);
        scaleComment1.setStartDelay(10L);
        ObjectAnimator scaleCancel1 = ObjectAnimator.ofFloat(popupView.findViewById(R.id.btn_cancel), "scaleX", new float[] {.2f, 1.f});
        scaleCancel1.setStartDelay(200L);

        // The ll_set group starts rising 50 ms after the praise button, so the two rows arrive
        // staggered.
        slideUpComment.setStartDelay(50L);
        AnimatorSet as1 = new AnimatorSet();
        // All five children share the 450 ms duration and interpolator set on the group. Only
        // their individual start delays differ.
        as1.playTogether(slideUpPraise, slideUpComment, scaleComment1, scalePraise1, scaleCancel1);

        as1.setDuration(450);
        as1.setStartDelay(100L);
        as1.setInterpolator(new AccelerateDecelerateInterpolator());
        as1.start();

        final View cancelBtn = popupView.findViewById(R.id.btn_cancel);
        // In chooseMode 2 or 3 this button is GONE. The listener below is still attached but
        // cannot be reached by a tap.
        View commentBtn = popupView.findViewById(R.id.btn_comment);
        final View deleteBtn = popupView.findViewById(R.id.btn_delete);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isRapidRepeat(400))
                    dismiss();
            }
        });

        commentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isRapidRepeat(400)) {
                    dismiss();
                    // Comment passes only the bean from params[0].
                    handler.onResult(params[0], 141);
                }
            }
        });

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isRapidRepeat(400)) {
                    dismiss();
                    // Delete passes the entire params array rather than params[0]. The receiver
                    // must cast the payload differently for 142 than for 140 and 141.
                    handler.onResult(params, 142);
                }
            }
        });

        Button btnPraise = (Button) popupView.findViewById(R.id.btn_parise);
        // The layout's default praise label stays whenever AppUtils.isEmptyString reports the
        // supplied text as empty.
        if (!AppUtils.isEmptyString(priseStr))
            btnPraise.setText(priseStr);

        btnPraise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isRapidRepeat(400)) {
                    dismiss();
                    // Unboxing params[4] throws NullPointerException if that slot is null. When it
                    // is true, only a toast appears and the handler is not called, although the
                    // window has already been dismissed.
                    if ((Boolean) params[4])
                        SApplication.showToast((Object) Integer.valueOf(R.string.toast_praise));
                    else
                        handler.onResult(params[0], 140);
                }
            }
        });
    }

    /**
     * Shows member actions: admin toggle, two silence options, cancel silence and delete. Which
     * buttons are visible depends on the caller's from value and on the bean's role and silence
     * flags.
     */
    public void showMemberPopup(View parent, final MemberInfoBean memberInfo, final ResultHandler handler, int from) {
        View popupView = LayoutInflater.from(context).inflate(R.layout.layout_member_view, null);

        popupWindow = new PopupWindow(popupView, LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        popupWindow.setAnimationStyle(R.style.popWindowAnim); //add animation
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);

        bindViews(popupView);
        dialogView.setVisibility(View.VISIBLE);

        Button btnSetAdmin = (Button) popupView.findViewById(R.id.btn_admin);
        Button slient10mBtn = (Button) popupView.findViewById(R.id.btn_slient_10m);
        Button slient7Btn = (Button) popupView.findViewById(R.id.btn_slient7);
        Button cancelSlientBtn = (Button) popupView.findViewById(R.id.btn_cancel_silent);
        // Only from 1 can show the admin button. Any other from value hides it.
        switch (from) {
            case 1:
                // Worked cases: roleType 1 hides the button, roleType 4 shows the set-admin label,
                // and any other role such as 2 shows the cancel-admin label.
                if (memberInfo.getRoleType() == 1)
                    btnSetAdmin.setVisibility(View.GONE);
                else {
                    if (memberInfo.getRoleType() == 4)
                        btnSetAdmin.setText(R.string.btn_slient_set_admin);
                    else
                        btnSetAdmin.setText(R.string.btn_slient_cancel_admin);
                }
                break;
            default:
                btnSetAdmin.setVisibility(View.GONE);
                break;
        }
        // A silentFlag of 2 shows only cancel-silence. Any other value, including 0, shows both
        // silence options and hides cancel-silence.
        if (memberInfo.getSilentFlag() == 2) {
            slient10mBtn.setVisibility(View.GONE);
            slient7Btn.setVisibility(View.GONE);
            cancelSlientBtn.setVisibility(View.VISIBLE);
        } else {
            slient10mBtn.setVisibility(View.VISIBLE);
            slient7Btn.setVisibility(View.VISIBLE);
            cancelSlientBtn.setVisibility(View.GONE);
        }

        // The bean is carried to the listeners, and the admin listener reads its role again at
        // click time.
        startMemberAnimation(popupView, memberInfo, handler);
    }

    /**
     * A reduced member sheet: it only toggles between the 10-minute silence button and
     * cancel-silence, and leaves admin and the second silence option out of its logic.
     */
    public void showTpMemberPopup(View parent, final TP_MemberInfoBean memberInfo, final ResultHandler handler, int from) {
        View popupView = LayoutInflater.from(context).inflate(R.layout.tp_layout_member_view, null);

        popupWindow = new PopupWindow(popupView, LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        popupWindow.setAnimationStyle(R.style.popWindowAnim); //add animation
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);

        bindViews(popupView);
        dialogView.setVisibility(View.VISIBLE);

        Button slient10mBtn = (Button) popupView.findViewById(R.id.btn_slient_10m);
        Button cancelSlientBtn = (Button) popupView.findViewById(R.id.btn_cancel_silent);
        // The same rule as the full member sheet: a silentFlag of 2 shows only cancel-silence.
        if (memberInfo.getSilentFlag() == 2) {
            slient10mBtn.setVisibility(View.GONE);
            cancelSlientBtn.setVisibility(View.VISIBLE);
        } else {
            slient10mBtn.setVisibility(View.VISIBLE);
            cancelSlientBtn.setVisibility(View.GONE);
        }

        startTpMemberAnimation(popupView, memberInfo, handler);
    }

    /**
     * Two-phase entrance for the ll_set group and cancel, then wires silence, cancel-silence and
     * delete.
     */
    private void startTpMemberAnimation(final View popupView, final TP_MemberInfoBean memberInfo, final ResultHandler handler) {
        bottomView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale_center_in5));

        //渐变背景整体的透明度
        ValueAnimator bgAnimator = ValueAnimator.ofFloat(0, 50);
        bgAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                //设置背景阴影-值越大，阴影越深
                int temp = (int) (200 * value / 50);
                dialogView.setBackgroundColor(Color.argb(temp, 0, 0, 0));
            }
        });
        bgAnimator.setDuration(500);

        AnimatorSet animSet0 = new AnimatorSet();
        // Collapses the ll_set group to zero width. The 1 ms duration makes the snap immediate.
        ObjectAnimator scaleSlient = createHideScaleAnimator(popupView);
        scaleSlient.setDuration(1);
        ObjectAnimator scaleCancel = ObjectAnimator.ofFloat(popupView.findViewById(R.id.btn_cancel), "scaleX", new float[]{0.f, 0.f});
        scaleCancel.setDuration(1);

        animSet0.playTogether(bgAnimator, scaleSlient, scaleCancel);
        animSet0.start();

        ObjectAnimator slideUpSlient = createSlideUpAnimator(popupView);
        ObjectAnimator scaleSlient1 = createShowScaleAnimator(popupView);
        scaleSlient1.setStartDelay(10L);
        ObjectAnimator scaleCancel1 = ObjectAnimator.ofFloat(popupView.findViewById(R.id.btn_cancel), "scaleX", new float[]{.2f, 1.f});
        scaleCancel1.setStartDelay(200L);

        // The ll_set group rises 50 ms after the set starts, which is 150 ms after start() when
        // the set delay is added.
        slideUpSlient.setStartDelay(50L);
        AnimatorSet as1 = new AnimatorSet();
        as1.playTogether(slideUpSlient, scaleSlient1, scaleCancel1);

        as1.setDuration(450);
        as1.setStartDelay(100L);
        as1.setInterpolator(new AccelerateDecelerateInterpolator());
        as1.start();

        final View cancelBtn = popupView.findViewById(R.id.btn_cancel);
        final View slient10mBtn = popupView.findViewById(R.id.btn_slient_10m);
        final View cancelSlientBtn = popupView.findViewById(R.id.btn_cancel_silent);
        final View deleteBtn = popupView.findViewById(R.id.btn_delete);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isRapidRepeat(400))
                    dismiss();
            }
        });

        slient10mBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isRapidRepeat(400)) {
                    dismiss();
                    // These codes match the full member sheet, -7, -9 and -10, so one handler can
                    // serve both. The payload here is a TP_MemberInfoBean, not a MemberInfoBean.
                    handler.onResult(memberInfo, -7);
                }
            }
        });

        cancelSlientBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isRapidRepeat(400)) {
                    dismiss();
                    handler.onResult(memberInfo, -9);
                }
            }
        });

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isRapidRepeat(400)) {
                    dismiss();
                    handler.onResult(memberInfo, -10);
                }
            }
        });
    }

    /**
     * Two-phase entrance for the admin button, the ll_set group and cancel, then wires five action
     * buttons to codes -6, -7, -9, -10 and -11 or -12.
     */
    private void startMemberAnimation(final View popupView, final MemberInfoBean memberInfo, final ResultHandler handler) {
        bottomView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale_center_in5));

        //渐变背景整体的透明度
        ValueAnimator bgAnimator = ValueAnimator.ofFloat(0, 50);
        bgAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                //设置背景阴影-值越大，阴影越深
                int temp = (int) (200 * value / 50);
                dialogView.setBackgroundColor(Color.argb(temp, 0, 0, 0));
            }
        });
        bgAnimator.setDuration(500);

        AnimatorSet animSet0 = new AnimatorSet();
        // Collapses the admin button even when it is GONE. The animator still runs but has no
        // visible effect.
        ObjectAnimator scaleAdmin = ObjectAnimator.ofFloat(popupView.findViewById(R.id.btn_admin), "scaleX", new float[] {0.f, 0.f});
        scaleAdmin.setDuration(1);
        ObjectAnimator scaleSlient = createHideScaleAnimator(popupView);
        scaleSlient.setDuration(1);
        ObjectAnimator scaleCancel = ObjectAnimator.ofFloat(popupView.findViewById(R.id.btn_cancel), "scaleX", new float[] {0.f, 0.f});
        scaleCancel.setDuration(1);

        animSet0.playTogether(bgAnimator, scaleAdmin, scaleSlient, scaleCancel);
        animSet0.start();

        ObjectAnimator slideUpAdmin = ObjectAnimator.ofFloat(popupView.findViewById(R.id.btn_admin), "translationY", new float[] {260.f, 0.f});
        ObjectAnimator scaleAdmin1 = ObjectAnimator.ofFloat(popupView.findViewById(R.id.btn_admin), "scaleX", new float[] {0.f, 1.f});
        scaleAdmin1.setStartDelay(10L);
        ObjectAnimator slideUpSlient = createSlideUpAnimator(popupView);
        ObjectAnimator scaleSlient1 = createShowScaleAnimator(popupView);
        scaleSlient1.setStartDelay(10L);
        ObjectAnimator scaleCancel1 = ObjectAnimator.ofFloat(popupView.findViewById(R.id.btn_cancel), "scaleX", new float[] {.2f, 1.f});
        scaleCancel1.setStartDelay(200L);

        slideUpSlient.setStartDelay(50L);
        AnimatorSet as1 = new AnimatorSet();
        // Five animators run together. The admin button and ll_set widen 10 ms after the set
        // starts, and cancel widens 200 ms after.
        as1.playTogether(slideUpAdmin, slideUpSlient, scaleSlient1, scaleAdmin1, scaleCancel1);

        as1.setDuration(450);
        as1.setStartDelay(100L);
        as1.setInterpolator(new AccelerateDecelerateInterpolator());
        as1.start();

        final View cancelBtn = popupView.findViewById(R.id.btn_cancel);
        final View slient10mBtn = popupView.findViewById(R.id.btn_slient_10m);
        final View slient7dBtn = popupView.findViewById(R.id.btn_slient7);
        final View cancelSlientBtn = popupView.findViewById(R.id.btn_cancel_silent);
        final View deleteBtn = popupView.findViewById(R.id.btn_delete);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isRapidRepeat(400))
                    dismiss();
            }
        });

        slient10mBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isRapidRepeat(400)) {
                    dismiss();
                    handler.onResult(memberInfo, -7);
                }
            }
        });

        slient7dBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isRapidRepeat(400)) {
                    dismiss();
                    // The second silence option reports -6, while the 10-minute option reports -7.
                    handler.onResult(memberInfo, -6);
                }
            }
        });

        cancelSlientBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isRapidRepeat(400)) {
                    dismiss();
                    handler.onResult(memberInfo, -9);
                }
            }
        });

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isRapidRepeat(400)) {
                    dismiss();
                    handler.onResult(memberInfo, -10);
                }
            }
        });

        // The listener is attached even when the button was hidden for from values other than 1,
        // where it cannot be tapped.
        Button btnSetAdmin = (Button) popupView.findViewById(R.id.btn_admin);

        btnSetAdmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isRapidRepeat(400)) {
                    dismiss();
                    // The role is read at click time. For example, roleType 4 reports -11,
                    // matching the set-admin label, and any other role reports -12, matching
                    // cancel-admin.
                    handler.onResult(memberInfo,
                            memberInfo.getRoleType() == 4 ? -11 : -12);
                }
            }
        });
    }

    /**
     * Shows a picture-or-video chooser that reports 149 or 150 with a null payload.
     */
    public void showPublicPopup(View parent, final ResultHandler handler) {
        View popupView = LayoutInflater.from(context).inflate(R.layout.layout_public_view, null);

        popupWindow = new PopupWindow(popupView, LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        popupWindow.setAnimationStyle(R.style.popWindowAnim); //add animation
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);

        bindViews(popupView);
        dialogView.setVisibility(View.VISIBLE);
        startPublicAnimation(popupView, handler);
    }

    private void startPublicAnimation(final View popupView, final ResultHandler handler) {
        bottomView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale_center_in5));

        //渐变背景整体的透明度
        ValueAnimator bgAnimator = ValueAnimator.ofFloat(0, 50);
        bgAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                //设置背景阴影-值越大，阴影越深
                int temp = (int) (200 * value / 50);
                dialogView.setBackgroundColor(Color.argb(temp, 0, 0, 0));
            }
        });
        bgAnimator.setDuration(500);

        AnimatorSet animSet0 = new AnimatorSet();
        // Despite its name, this animator targets btn_public. It collapses that view before the
        // reveal set widens it.
        ObjectAnimator scaleAdmin = ObjectAnimator.ofFloat(popupView.findViewById(R.id.btn_public), "scaleX", new float[] {0.f, 0.f});
        scaleAdmin.setDuration(1);
        ObjectAnimator scaleSlient = createHideScaleAnimator(popupView);
        scaleSlient.setDuration(1);
        ObjectAnimator scaleCancel = ObjectAnimator.ofFloat(popupView.findViewById(R.id.btn_cancel), "scaleX", new float[] {0.f, 0.f});
        scaleCancel.setDuration(1);

        animSet0.playTogether(bgAnimator, scaleAdmin, scaleSlient, scaleCancel);
        animSet0.start();

        ObjectAnimator slideUpAdmin = ObjectAnimator.ofFloat(popupView.findViewById(R.id.btn_public), "translationY", new float[] {260.f, 0.f});
        ObjectAnimator scaleAdmin1 = ObjectAnimator.ofFloat(popupView.findViewById(R.id.btn_public), "scaleX", new float[] {0.f, 1.f});
        scaleAdmin1.setStartDelay(10L);
        ObjectAnimator slideUpSlient = createSlideUpAnimator(popupView);
        ObjectAnimator scaleSlient1 = createShowScaleAnimator(popupView);
        scaleSlient1.setStartDelay(10L);
        ObjectAnimator scaleCancel1 = ObjectAnimator.ofFloat(popupView.findViewById(R.id.btn_cancel), "scaleX", new float[] {.2f, 1.f});
        scaleCancel1.setStartDelay(200L);

        slideUpSlient.setStartDelay(50L);
        AnimatorSet as1 = new AnimatorSet();
        as1.playTogether(slideUpAdmin, slideUpSlient, scaleSlient1, scaleAdmin1, scaleCancel1);

        as1.setDuration(450);
        as1.setStartDelay(100L);
        as1.setInterpolator(new AccelerateDecelerateInterpolator());
        as1.start();

        final View cancelBtn = popupView.findViewById(R.id.btn_cancel);
        // The image icons themselves are the tap targets, not separate buttons.
        final View funPictureBtn = popupView.findViewById(R.id.icon_fun_picture);
        final View funVideoBtn = popupView.findViewById(R.id.icon_fun_video);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isRapidRepeat(400))
                    dismiss();
            }
        });

        funPictureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isRapidRepeat(400)) {
                    dismiss();
                    // Picture reports 149, and video reports 150 below. Neither carries a payload.
                    handler.onResult(null, 149);
                }
            }
        });

        funVideoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isRapidRepeat(400)) {
                    dismiss();
                    handler.onResult(null, 150);
                }
            }
        });
    }

    /**
     * Shows a logout confirmation. Logout reports 151, and cancel only closes the sheet.
     */
    public void showLogoutPopup(View parent, ResultHandler handler) {
        View popupView = LayoutInflater.from(context).inflate(R.layout.layout_logout_view, null);

        popupWindow = new PopupWindow(popupView, LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        popupWindow.setAnimationStyle(R.style.popWindowAnim); //add animation
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);

        bindViews(popupView);
        dialogView.setVisibility(View.VISIBLE);
        startLogoutAnimation(popupView, handler);
    }

    private void startLogoutAnimation(final View popupView, final ResultHandler handler) {
        bottomView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale_center_in5));

        //渐变背景整体的透明度
        ValueAnimator bgAnimator = ValueAnimator.ofFloat(0, 50);
        bgAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                //设置背景阴影-值越大，阴影越深
                int temp = (int) (200 * value / 50);
                dialogView.setBackgroundColor(Color.argb(temp, 0, 0, 0));
            }
        });
        bgAnimator.setDuration(500);

        AnimatorSet animSet0 = new AnimatorSet();
        ObjectAnimator scaleLogout = ObjectAnimator.ofFloat(popupView.findViewById(R.id.btn_logout), "scaleX", new float[] {0.f, 0.f});
        scaleLogout.setDuration(1);
        ObjectAnimator scaleHide = createHideScaleAnimator(popupView);
        scaleHide.setDuration(1);
        ObjectAnimator scaleCancel = ObjectAnimator.ofFloat(popupView.findViewById(R.id.btn_cancel), "scaleX", new float[] {0.f, 0.f});
        scaleCancel.setDuration(1);

        animSet0.playTogether(bgAnimator, scaleLogout, scaleHide, scaleCancel);
        animSet0.start();

        // Despite its name, this slides btn_logout up from 260 px.
        ObjectAnimator slideUpAdmin = ObjectAnimator.ofFloat(popupView.findViewById(R.id.btn_logout), "translationY", new float[] {260.f, 0.f});
        ObjectAnimator scaleLogout1 = ObjectAnimator.ofFloat(popupView.findViewById(R.id.btn_logout), "scaleX", new float[] {0.f, 1.f});
        scaleLogout1.setStartDelay(10L);
        ObjectAnimator slideUpHide = createSlideUpAnimator(popupView);
        ObjectAnimator scaleHide1 = createShowScaleAnimator(popupView);
        scaleHide1.setStartDelay(10L);
        ObjectAnimator scaleCancel1 = ObjectAnimator.ofFloat(popupView.findViewById(R.id.btn_cancel), "scaleX", new float[] {.2f, 1.f});
        scaleCancel1.setStartDelay(200L);

        slideUpHide.setStartDelay(50L);
        AnimatorSet as1 = new AnimatorSet();
        as1.playTogether(slideUpAdmin, slideUpHide, scaleHide1, scaleLogout1, scaleCancel1);

        as1.setDuration(450);
        as1.setStartDelay(100L);
        as1.setInterpolator(new AccelerateDecelerateInterpolator());
        as1.start();

        final View cancelBtn = popupView.findViewById(R.id.btn_cancel);
        final View logoutBtn = popupView.findViewById(R.id.btn_logout);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isRapidRepeat(400))
                    dismiss();
            }
        });

        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isRapidRepeat(400)) {
                    dismiss();
                    // Null payload. The code alone tells the handler that logout was confirmed.
                    handler.onResult(null, 151);
                }
            }
        });
    }

    /**
     * Closes the soft keyboard first, using the application instance rather than the stored
     * context, and then shows a two-choice sheet reporting code 159.
     */
    public void showArPopup(View parent, ResultHandler handler) {
        SystemUtils.hideKeyboard(SApplication.getInstance(), parent);

        View popupView = LayoutInflater.from(context).inflate(R.layout.layout_ar_view, null);

        popupWindow = new PopupWindow(popupView, LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        popupWindow.setAnimationStyle(R.style.popWindowAnim); //add animation
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);

        bindViews(popupView);
        dialogView.setVisibility(View.VISIBLE);

        startArAnimation(popupView, handler);
    }

    private void startArAnimation(final View popupView, final ResultHandler handler) {
        // Same two-phase entrance, here for btn_select_ar, the ll_set group and cancel.
        bottomView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale_center_in5));

        //渐变背景整体的透明度
        ValueAnimator bgAnimator = ValueAnimator.ofFloat(0, 50);
        bgAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                //设置背景阴影-值越大，阴影越深
                int temp = (int) (200 * value / 50);
                dialogView.setBackgroundColor(Color.argb(temp, 0, 0, 0));
            }
        });
        bgAnimator.setDuration(500);

        AnimatorSet animSet0 = new AnimatorSet();
        ObjectAnimator scaleSelectAr = ObjectAnimator.ofFloat(popupView.findViewById(R.id.btn_select_ar), "scaleX", new float[] {0.f, 0.f});
        scaleSelectAr.setDuration(1);
        ObjectAnimator scaleHide = createHideScaleAnimator(popupView);
        scaleHide.setDuration(1);
        ObjectAnimator scaleCancel = ObjectAnimator.ofFloat(popupView.findViewById(R.id.btn_cancel), "scaleX", new float[] {0.f, 0.f});
        scaleCancel.setDuration(1);

        animSet0.playTogether(bgAnimator, scaleSelectAr, scaleHide, scaleCancel);
        animSet0.start();

        ObjectAnimator slideUpSelectAr = ObjectAnimator.ofFloat(popupView.findViewById(R.id.btn_select_ar), "translationY", new float[] {260.f, 0.f});
        ObjectAnimator scaleSelectAr1 = ObjectAnimator.ofFloat(popupView.findViewById(R.id.btn_select_ar), "scaleX", new float[] {0.f, 1.f});
        scaleSelectAr1.setStartDelay(10L);
        ObjectAnimator slideUpHide = createSlideUpAnimator(popupView);
        ObjectAnimator scaleHide1 = createShowScaleAnimator(popupView);
        scaleHide1.setStartDelay(10L);
        ObjectAnimator scaleCancel1 = ObjectAnimator.ofFloat(popupView.findViewById(R.id.btn_cancel), "scaleX", new float[] {.2f, 1.f});
        scaleCancel1.setStartDelay(200L);

        slideUpHide.setStartDelay(50L);
        AnimatorSet as1 = new AnimatorSet();
        as1.playTogether(slideUpSelectAr, slideUpHide, scaleHide1, scaleSelectAr1, scaleCancel1);

        as1.setDuration(450);
        as1.setStartDelay(100L);
        as1.setInterpolator(new AccelerateDecelerateInterpolator());
        as1.start();

        final View cancelBtn = popupView.findViewById(R.id.btn_cancel);
        final View ar1Btn = popupView.findViewById(R.id.iv_ar1);
        final View ar2Btn = popupView.findViewById(R.id.iv_ar2);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isRapidRepeat(400))
                    dismiss();
            }
        });

        ar1Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isRapidRepeat(400)) {
                    dismiss();
                    // Both choices share code 159. The boxed payload, 1 here and 2 below, tells
                    // the handler which image was tapped.
                    handler.onResult(Integer.valueOf(1), 159);
                }
            }
        });

        ar2Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isRapidRepeat(400)) {
                    dismiss();
                    handler.onResult(Integer.valueOf(2), 159);
                }
            }
        });
    }

    /**
     * Captures rl_dialog and rl_bottom of the given root into the shared fields. Every animation
     * method depends on this having run for the current popup.
     */
    private void bindViews(View rootView) {
        dialogView = rootView.findViewById(R.id.rl_dialog);
        bottomView = rootView.findViewById(R.id.rl_bottom);

        // swallow touches on the dimmed background
        dialogView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Safe to call before any show call because of the null check. It only ever closes the most
     * recently created window.
     */
    private void dismiss() {
        if (popupWindow != null)
            popupWindow.dismiss();
    }

    /**
     * Shows the share sheet. Unlike the other sheets it has no dim fade and no button animations.
     */
    public void showSharePopup(View parent, ResultHandler handler) {
        View popupView = LayoutInflater.from(context).inflate(R.layout.layout_share_view, null);
        popupWindow = new PopupWindow(popupView, LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        popupWindow.setAnimationStyle(R.style.popWindowAnim); //add animation
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        bindViews(popupView);
        dialogView.setVisibility(View.VISIBLE);
        bindShareButtons(popupView, handler);
    }

    /**
     * Starts only the container view animation, so dialogView keeps whatever background the layout
     * gives it. All targets report code 160 and differ by payload: 2, 1, 4 or 0.
     */
    private void bindShareButtons(View rootView, final ResultHandler handler) {
        bottomView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale_center_in5));

        rootView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppUtils.isRapidRepeat(400))
                    dismiss();
            }
        });

        // This target uses the 400 ms repeat guard. The three below use AppUtils.isRapidClick
        // instead.
        rootView.findViewById(R.id.btn_sina).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppUtils.isRapidRepeat(400)) {
                    dismiss();
                    // Only the share sheet null-checks the handler, so null is accepted here but
                    // not in the other sheets.
                    if (handler != null)
                        handler.onResult(Integer.valueOf(2), 160);
                }
            }
        });

        rootView.findViewById(R.id.btn_weixin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppUtils.isRapidClick()) {
                    // If the availability check fails, the popup stays open and nothing is
                    // reported, so the user can pick another target.
                    if (AppUtils.isWeChatAvailable()) {
                        dismiss();
                        if (handler != null)
                            handler.onResult(Integer.valueOf(1), 160);
                    }
                }
            }
        });

        rootView.findViewById(R.id.btn_friend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppUtils.isRapidClick()) {
                    if (AppUtils.isWeChatAvailable()) {
                        dismiss();
                        if (handler != null)
                            handler.onResult(Integer.valueOf(4), 160);
                    }
                }
            }
        });

        // The QQ target reports payload 0, and it is also skipped silently when
        // AppUtils.isQQAvailable returns false.
        rootView.findViewById(R.id.btn_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppUtils.isRapidClick()) {
                    if (AppUtils.isQQAvailable()) {
                        dismiss();
                        if (handler != null)
                            handler.onResult(Integer.valueOf(0), 160);
                    }
                }
            }
        });
    }

    /**
     * Every layout whose popup uses these three helpers must contain an ll_set view, because the
     * helpers look it up by id on the given root.
     */
    private ObjectAnimator createShowScaleAnimator(View rootView) {
        return ObjectAnimator.ofFloat(rootView.findViewById(R.id.ll_set), "scaleX", new float[] {0.f, 1.f});
    }

    private ObjectAnimator createHideScaleAnimator(View rootView) {
        // Both ends are 0, so this pins ll_set at zero width for as long as it runs rather than
        // animating anything.
        return ObjectAnimator.ofFloat(rootView.findViewById(R.id.ll_set), "scaleX", new float[] {0.f, 0.f});
    }

    private ObjectAnimator createSlideUpAnimator(View rootView) {
        // The pixel distance of 260 matches the slides built inline for single buttons, so ll_set
        // rises the same distance as its sibling buttons.
        return ObjectAnimator.ofFloat(rootView.findViewById(R.id.ll_set), "translationY", new float[] {260.f, 0.f});
    }
}
