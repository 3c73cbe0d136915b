/*
 * Gives every screen that extends it a shared lifecycle. In onCreate it registers with the
 * application object, listens for the other-login broadcast and records the screen size. In
 * onDestroy it reverses each of those steps and tears down the presenter and the loading views.
 * setContentView is the hook that, once the layout exists, adds the gesture wrapper, binds
 * title-bar clicks and applies the theme. Title helpers find views by fixed IDs, so they need a
 * layout that has those views and must run after setContentView. finish hides the keyboard and
 * stores the chosen input field's text in the application.
 */
package com.privivia.channel.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talletra.rebound.ui.ChannelGestureLayout;
import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.callback.StateCallback;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.SystemUtils;
import com.privivia.channel.utils.dialog.LoadingDialog;
import com.privivia.channel.view.LoadingView;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends Activity implements StateCallback, ResultHandler {

    /**
     * Holds a placeholder until onCreate replaces it with the full class name of the running
     * subclass, which is also passed to the application as its tag.
     */
    private String className = "BaseActivity";

    public TextView titleName;
    public TextView titleLeft;
    public TextView titleRight;
    public WindowManager windowManager;
    /**
     * Set only in onCreate, in pixels from the default display, so the values are not refreshed
     * here if the display size changes later.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * Created in onCreate, which runs on the main thread, so work posted to it runs on the UI
     * thread.
     */
    protected Handler handler;
    /**
     * Built lazily by showLoading or by either loading setter, then reused. hideLoading and
     * onDestroy dismiss it but keep the instance.
     */
    private LoadingView loadingDialog;// 加载滚轮
    private LoadingDialog progressDialog;
    /**
     * Null until onCreate assigns it, so no method that uses it may run before onCreate.
     */
    protected SApplication app = null;

    /**
     * If the layout has a horizontalScrollView view, binds it and this screen to a new gesture
     * layout, and finishes the screen when that layout reports it has closed. Layouts without that
     * view are left as they are.
     */
    private void clear() {

        View content = findViewById(R.id.horizontalScrollView);
        if (content != null) {
            ChannelGestureLayout layout = new ChannelGestureLayout(this);
            layout.bindActivity(this);
            layout.bindView(content);
            layout.setLayoutCloseListener(new ChannelGestureLayout.OnLayoutCloseListener() {
                @Override
                public void onLayoutClose() {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        className = getComponentName().getClassName();
        app = (SApplication) getApplication();
        // incrementRef here is paired with decrementRef in onDestroy, so each screen adds one to
        // the application's count on creation and removes one on destruction.
        app.setTag(className);
        app.incrementRef();
        // The receiver is registered here and unregistered at the start of onDestroy. Keeping both
        // calls in these callbacks removes each registration exactly once.
        IntentFilter intentFilter = new IntentFilter("com.privivia.channel.constant.ACTION_OTHER_LOGIN");
        registerReceiver(logoutReceiver, intentFilter);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        screenHeight = windowManager.getDefaultDisplay().getHeight();
    }

    /**
     * Looks the three title views up inside the given activity's root layout, so it must run after
     * that activity's setContentView. Any ID missing from the layout leaves its field null.
     */
    public void initTitleViews(Activity act) {

        View view = getContentView(act);
        titleName = (TextView) view.findViewById(R.id.app_title_name);
        titleLeft = (TextView) view.findViewById(R.id.app_title_left);
        titleRight = (TextView) view.findViewById(R.id.app_title_right);
    }


    /**
     * Returns the first child of the window's content frame, which is the root view inflated by
     * setContentView. Before any layout is set the frame has no child, and the result is null.
     */
    public static View getContentView(Activity activity) {
        ViewGroup view = (ViewGroup) activity.getWindow().getDecorView();
        FrameLayout content = (FrameLayout) view.findViewById(android.R.id.content);

        return content.getChildAt(0);
    }

    @Override
    public void setContentView(int layoutResId) {
        // super runs first so the views exist when the gesture wrapper and the title clicks look
        // them up.
        super.setContentView(layoutResId);
        clear();
        bindTitleClicks();
        // A subclass that overrides isThemeEnabled to return false skips both the translucent
        // status bar and the background colour.
        if (isThemeEnabled()) {
            AppUtils.setStatusBarTranslucent(this);
            setContentBackground();
        }
    }

    /**
     * Screens that handle the title bar buttons in their own onClick get them as click targets.
     */
    private void bindTitleClicks() {
        if (this instanceof View.OnClickListener) {
            // IDs missing from the layout are skipped, so title bars that have only some of these
            // three buttons still get their clicks bound.
            for (int id : new int[]{R.id.app_title_left_tv, R.id.app_title_right_tv, R.id.app_title_right_tv_2}) {
                View button = findViewById(id);
                if (button != null) {
                    button.setOnClickListener((View.OnClickListener) this);
                }
            }
        }
    }

    protected boolean isThemeEnabled() {
        return true;
    }

    private void setContentBackground() {
        // Colours android.R.id.content, the frame that holds the inflated layout, so the colour
        // shows through any transparent part of the layout.
        View root = getWindow().getDecorView().findViewById(android.R.id.content);
        if (root != null) {
            root.setBackgroundColor(getResources().getColor(R.color.activity_bg));
        }
    }

    public boolean isTitleEnabled() {
        return true;
    }

    /**
     * 处理TouchEvent的方法
     *
     * @param ev
     * @return 默认返回true
     */
    public boolean handleTouch(MotionEvent ev) {
        return true;
    }


    protected int getBackgroundResId() {
        return -1;
    }

    /**
     * 查找控件
     */
    protected <T> T findView(int id) {
        // The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
        // assignment, not inside this method.
        return (T) findViewById(id);
    }

    protected void setTitleText(String title) {
        // Needs an app_title TextView in the layout; without one, findViewById returns null and
        // setText throws.
        TextView text = (TextView) findViewById(R.id.app_title);
        text.setText(title);
    }

    /**
     * 设置标题
     *
     * @param titleResId 标题信息
     * @param isBErLeft  未使用
     */
    protected void setTitleWithBack(int titleResId, boolean isBErLeft) {
        // Expects app_title_left_tv to be an ImageButton and swaps its icon for the back arrow.
        // The title text comes from a string resource.
        final ImageButton left = (ImageButton) findViewById(R.id.app_title_left_tv);
        left.setImageResource(R.drawable.back);
        final TextView textView = (TextView) findViewById(R.id.app_title);
        textView.setText(titleResId);
    }

    /**
     * 同setTitleWithBack
     */
    protected void initTitle(int titleResId, boolean isBErLeft) {
        setTitleWithBack(titleResId, isBErLeft);
    }

    /**
     * 同setTitleWithBack
     */
    protected void initTitleBar(int titleResId, boolean isBErLeft) {
        setTitleWithBack(titleResId, isBErLeft);
    }

    /**
     * 同setTitleWithBack
     */
    protected void setTitleBar(int titleResId, boolean isBErLeft) {
        setTitleWithBack(titleResId, isBErLeft);
    }

    /**
     * 设置标题
     *
     * @param title     标题信息
     * @param isBBerLeft 未使用
     */
    protected void setTitleTextWithBack(String title, boolean isBBerLeft) {
        // Does the same as setTitleWithBack but takes the title as a string instead of a resource
        // ID.
        final ImageButton left = (ImageButton) findViewById(R.id.app_title_left_tv);
        final TextView textView = (TextView) findViewById(R.id.app_title);
        textView.setText(title);
        left.setImageResource(R.drawable.back);
    }

    /**
     * 设置透明标题栏
     */
    protected void setTransparentTitleBar() {
        // getName first sets a solid bar colour and white title and right-button text. The next
        // line replaces that colour with the gradient drawable, so only the white text colours
        // remain from getName.
        getName();
        findViewById(R.id.rl_title).setBackgroundResource(R.drawable.bg_gradient_transparent_head);
        findViewById(R.id.title_line).setVisibility(View.GONE);
        ((ImageButton) findViewById(R.id.app_title_left_tv)).setImageResource(R.drawable.back_white);
    }

    /**
     * Paints rl_title with the activity_title_text colour and turns the title and right-button
     * text white. app_title_right_tv must be a Button for the cast to succeed.
     */
    private void getName() {
        findViewById(R.id.rl_title).setBackgroundColor(
                getResources().getColor(R.color.activity_title_text));
        ((TextView) findViewById(R.id.app_title)).setTextColor(Color.WHITE);
        ((Button) findViewById(R.id.app_title_right_tv)).setTextColor(Color.WHITE);
    }

    protected void setLeftButtonImage(int resId) {
        ImageButton left = (ImageButton) findViewById(R.id.app_title_left_tv);
        left.setImageResource(resId);
        // Also makes the button visible, so this works on layouts where the button starts hidden.
        left.setVisibility(View.VISIBLE);
    }

    protected void setRightButtonText(int resId) {
        Button right = (Button) findViewById(R.id.app_title_right_tv);
        right.setText(resId);
        right.setVisibility(View.VISIBLE);
    }

    /**
     * 同setRightButtonText
     */
    protected void setRightText(int resId) {
        setRightButtonText(resId);
    }

    protected void setRightButtonTextColor(int resId, int color) {
        Button right = (Button) findViewById(R.id.app_title_right_tv);
        right.setText(resId);
        // color is an actual colour value, not a resource ID, because it goes straight to
        // setTextColor.
        right.setTextColor(color);
        right.setVisibility(View.VISIBLE);
    }

    /**
     * 标题栏右边的按钮，可以是图片也可以是文字
     *
     * @param resId
     */
    protected void setRightViewBackground(int resId) {
        // Clears the button text in both branches. Passing -1 hides the button and v_right and
        // drops v_right's background. Any other ID shows both and puts that drawable behind
        // v_right. For example, setRightViewBackground(-1) after an icon was set leaves no
        // right-side control visible.
        Button right = (Button) findViewById(R.id.app_title_right_tv);
        right.setText(null);
        final View view = findViewById(R.id.v_right);
        if (resId == -1) {
            right.setVisibility(View.GONE);
            view.setVisibility(View.GONE);
            view.setBackgroundDrawable(null);
        } else {
            right.setVisibility(View.VISIBLE);
            view.setBackgroundResource(resId);
            view.setVisibility(View.VISIBLE);

        }
    }

    /**
     * The ResultHandler and StateCallback methods are no-ops by default, and getText returns null.
     * Subclasses override only the ones they need.
     */
    @Override
    public void onResult(String result) {

    }

    @Override
    public void onStateChanged(int stateCode) {

    }

    @Override
    public String getText() {
        return null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Umeng analytics session pause, paired with the onResume call below so each visible
        // period is recorded.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
    }

    /**
     * Each subclass supplies its presenter here, and onDestroy destroys it. Returning null means
     * there is nothing to destroy.
     */
    protected abstract ChannelPresenter getController();

    @Override
    public void finish() {
        // The keyboard is hidden and input is saved before super.finish, while the window and the
        // field still exist. The finish calls from onStart, the gesture layout and the other-login
        // receiver all pass through this method.
        SystemUtils.hideKeyboard(this, getWindow().getDecorView());
        saveInputText();
        super.finish();
    }

    protected void putCache(String key, String value) {
        SApplication.getInstance().saveInputText(key, value);
    }

    /**
     * Hook that names the field whose text finish keeps. The default null means nothing is saved.
     */
    protected EditText getSaveInputView() {
        return null;
    }

    /**
     * The key is the EditText's tag as a string, or "tag" when it has no tag. For example, a field
     * tagged "comment" that holds "hello" is saved as ("comment", "hello").
     */
    private void saveInputText() {
        EditText editText = getSaveInputView();
        if (editText != null) {
            SApplication.getInstance().saveInputText(editText.getTag() == null ? "tag" : editText.getTag().toString(), editText.getText().toString());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // While the application reports it is exiting, a screen that starts again finishes at once
        // instead of showing.
        if (app.isExiting()) {
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy to match the registration in onCreate.
        unregisterReceiver(logoutReceiver);// 解除注册
        super.onDestroy();
        // The presenter is destroyed after the activity's own teardown. Then the application's
        // count drops by one to match incrementRef.
        ChannelPresenter controller = getController();
        if (controller != null) {
            controller.destroy();
        }
        app.decrementRef();
        // Closes any loading view or progress dialog still showing, so neither outlives this
        // screen.
        hideLoading();
        dismissProgressDialog();
    }

    /**
     * Every screen alive when the other-login action is broadcast finishes itself. The action
     * check ignores any other intent that reaches the receiver.
     */
    BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privivia.channel.constant.ACTION_OTHER_LOGIN".equals(action)) {
                finish();
            }
        }
    };

    /**
     * 显示加载
     */
    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingView(this);
        }
        loadingDialog.show();
    }

    /**
     * Called when the user cancels the loading view with the back key.
     */
    public void setOnLoadingCancelListener(android.content.DialogInterface.OnCancelListener listener) {
        // Creating the view here means a listener set before the first showLoading applies to the
        // same instance that showLoading later reuses.
        if (loadingDialog == null) {
            loadingDialog = new LoadingView(this);
        }
        loadingDialog.setOnCancelListener(listener);
    }

    public void setLoadingCancelable(boolean cancelable) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingView(this);
        }
        loadingDialog.setCancelable(cancelable);
    }

    /**
     * 隐藏加载
     */
    public void hideLoading() {
        // Does nothing when no loading view was ever created, because the view only exists once it
        // has been used.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 同hideLoading()
     */
    public void dismissLoading() {
        hideLoading();
    }

    /**
     * 显示进度对话框
     */
    public void showProgressDialog() {
        // Kept separate from loadingDialog, so both can be showing at once and each needs its own
        // dismiss call.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
        }
        progressDialog.show();
    }

    /**
     * 同showProgressDialog()
     */
    public void showLoadingDialog() {
        showProgressDialog();
    }

    /**
     * 隐藏进度对话框
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * showLoading()加载
     *
     * @param canBack 未使用
     */
    public void showLoadingFlag(boolean canBack) {
        showLoading();
    }

    /**
     * showLoading()加载(默认)
     */
    public void showLoadingDefault() {
        showLoading();

    }

    /**
     * showLoading()加载
     *
     * @param canBack 未使用
     */
    public void showLoadingMessage(String canBack) {
        showLoading();
    }

    /**
     * showLoading()加载
     *
     * @param canBack 未使用
     */
    public void showLoadingCode(int canBack) {
        showLoading();
    }

    /**
     * Toast提示
     */
    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Toast提示
     */
    public void showToastRes(int msgId) {
        Toast.makeText(this, getResources().getString(msgId), Toast.LENGTH_SHORT)
                .show();
    }

    protected boolean shouldAnimateTransition() {
        return true;
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // overridePendingTransition must come right after startActivity to affect that launch.
        // Subclasses return false from shouldAnimateTransition to keep the system default
        // animation.
        if (shouldAnimateTransition()) {
            this.overridePendingTransition(R.anim.base_slide_right_in, R.anim.base_slide_remain);
        }
    }

}
