/*
 * Applies the same lifecycle pattern to screens that host fragments. onCreate registers with the
 * application and increments its count, onStart finishes the screen if the app is exiting, and
 * onDestroy destroys the presenter and decrements the count. Unlike the plain base activity it has
 * no other-login receiver, no gesture wrapper and no saved input. Its setContentView always
 * applies the translucent status bar and background. Title helpers address views by fixed IDs, so
 * they need a layout with those views and must run after setContentView.
 */
package com.privivia.channel.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.callback.ResultHandler;
import com.privivia.channel.callback.StateCallback;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.SystemUtils;
import com.privivia.channel.view.LoadingView;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseFragmentActivity extends FragmentActivity implements StateCallback, ResultHandler {

    private LoadingView loadingDialog;
    protected SApplication app = null;
    /**
     * Replaced in onCreate by the running subclass's full class name, which is also given to the
     * application as its tag.
     */
    private String className = "BaseFragmentActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        className = getComponentName().getClassName();
        app = (SApplication) getApplication();
        app.setTag(className);
        app.incrementRef();
    }


    public boolean isSwipeEnabled() {
        return true;
    }

    @Override
    public void setContentView(int layoutResId) {
        // super runs first so bindTitleClicks can find the buttons. The status bar and background
        // are then applied on every call, with no hook to turn them off.
        super.setContentView(layoutResId);
        bindTitleClicks();
        AppUtils.setStatusBarTranslucent(this);
        setContentBackground();
    }

    /**
     * Screens that handle the title bar buttons in their own onClick get them as click targets.
     */
    private void bindTitleClicks() {
        if (this instanceof View.OnClickListener) {
            // IDs missing from the layout are skipped, so title bars with fewer buttons still
            // work.
            for (int id : new int[]{R.id.app_title_left_tv, R.id.app_title_right_tv, R.id.app_title_right_tv_2}) {
                View button = findViewById(id);
                if (button != null) {
                    button.setOnClickListener((View.OnClickListener) this);
                }
            }
        }
    }

    private void setContentBackground() {
        final View root = getWindow().getDecorView().findViewById(android.R.id.content);
        if (root != null) {
            root.setBackgroundColor(getResources().getColor(R.color.activity_bg));
        }
    }

    /**
     * 查找控件
     */
    protected <T> T findView(int id) {
        return (T) findViewById(id);
    }

    protected void setTitleBarBackground(int id) {
        ((RelativeLayout) findViewById(R.id.app_title_rr)).setBackgroundResource(id);
    }

    protected void setTitleText(String title) {
        TextView text = (TextView) findViewById(R.id.app_title);
        text.setText(title);
    }


    protected void setTitleWithColor(String title, int color) {
        TextView text = (TextView) findViewById(R.id.app_title);
        text.setText(title);
        // color is not used directly: it goes through AppUtils.getColorById, and the result
        // becomes the text colour.
        text.setTextColor(AppUtils.getColorById(color));
    }

    protected void setLeftButtonImage(int resId) {
        ImageButton left = (ImageButton) findViewById(R.id.app_title_left_tv);
        left.setImageResource(resId);
        left.setVisibility(View.VISIBLE);
    }

    /**
     * 同setLeftButtonImage
     */
    protected void setTitleLeftIcon(int resId) {
        setLeftButtonImage(resId);
    }

    protected void setRightButtonText(int resId) {
        Button right = (Button) findViewById(R.id.app_title_right_tv);
        right.setText(resId);
        right.setVisibility(View.VISIBLE);
    }


    protected void setRightSecondBackground(int resId) {
        // Targets the second right button. Its text is cleared so only the drawable shows, and it
        // is made visible.
        Button right = (Button) findViewById(R.id.app_title_right_tv_2);
        right.setText(null);
        right.setBackgroundResource(resId);
        right.setVisibility(View.VISIBLE);
    }

    /**
     * 设置标题
     *
     * @param titleResId  标题信息，-1时清空标题
     * @param rightResId 右侧按钮文字，-1时不设置
     */
    protected void setTitleBarStyle(int titleResId, int rightResId) {
        // Resets the bar to its standard look: background colour, back icon, and title and
        // right-button text colours. For example, (R.string.x, -1) sets the title and leaves the
        // right button alone. (-1, R.string.save) blanks the title and shows a "save" text button.
        findViewById(R.id.rl_title).setBackgroundColor(getResources().getColor(R.color.activity_title));
        ((ImageButton) findViewById(R.id.app_title_left_tv)).setImageResource(R.drawable.back);

        final TextView textView = (TextView) findViewById(R.id.app_title);
        textView.setTextColor(getResources().getColor(R.color.activity_title_text));
        ((Button) findViewById(R.id.app_title_right_tv)).setTextColor(getResources().getColor(R.color.activity_title_text));

        if (titleResId != -1) {
            textView.setText(titleResId);
        } else {
            textView.setText("");
        }

        if (rightResId != -1) {
            // Clears v_right's background so an icon left by setRightViewBackground doesn't show
            // behind the new text.
            findViewById(R.id.v_right).setBackgroundDrawable(null);
            setRightButtonText(rightResId);
        }
    }


    /**
     * 标题栏右边的按钮，可以是图片也可以是文字
     *
     * @param resId
     */
    protected void setRightViewBackground(int resId) {
        // Clears the text in both branches. -1 hides the button and v_right and drops the
        // background; any other ID shows both with that drawable behind v_right.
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
     * The ResultHandler and StateCallback methods are no-ops by default, and getText returns null
     * unless a subclass overrides it.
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
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();

    }

    protected abstract ChannelPresenter getController();

    @Override
    public void finish() {
        // Hides the keyboard while the decor view is still attached. Unlike the plain base
        // activity, no input text is saved here.
        SystemUtils.hideKeyboard(this, getWindow().getDecorView());
        super.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A screen that starts again while the application reports exiting finishes at once.
        if (app.isExiting()) {
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The presenter is destroyed after the activity's own teardown, then the application's
        // count drops by one to match incrementRef.
        ChannelPresenter controller = getController();
        if (controller != null) {
            controller.destroy();
        }
        app.decrementRef();
    }

    /**
     * 显示加载
     */
    public void showLoading() {
        // Built on first use and reused after that. hideLoading does nothing until this has run
        // once.
        if (loadingDialog == null) {
            loadingDialog = new LoadingView(this);
        }
        loadingDialog.show();
    }

    /**
     * 隐藏加载
     */
    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }


}
