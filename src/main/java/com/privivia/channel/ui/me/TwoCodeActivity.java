/*
 * Shows the signed-in user's QR code card with nickname, sex icon and avatar. onCreate fills in
 * the nickname and asks MemberProfilePresenter for the member detail. The presenter answers
 * through onResult: command -7 hides the progress view and calls showProfile, and command 3 only
 * hides it. showProfile builds the QR bitmap with a logo, fades it in, and then loads the avatar.
 */
package com.privivia.channel.ui.me;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.MemberProfilePresenter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.bean.MemberInfoBean;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.QrCodeUtils;

public class TwoCodeActivity extends SwipeBackActivity implements View.OnClickListener {
    private TextView nicknameText;
    private TextView sexText;
    private ImageView headImage;
    private ImageView qrCodeImage;
    private View progressBar;
    private MemberProfilePresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twocode);
        initViews();
        initData();
    }

    private void initViews() {
        initTitleBar(R.string.title_my_twocode, true);
        nicknameText = (TextView) findViewById(R.id.tv_nickname);
        sexText = (TextView) findViewById(R.id.tv_sex);
        headImage = (ImageView) findViewById(R.id.iv_head);
        qrCodeImage = (ImageView) findViewById(R.id.iv_code);
        progressBar = findViewById(R.id.ll_progressbar);
    }

    private void initData() {
        // Requires SApplication to hold an account, since getNickName is called on it directly.
        nicknameText.setText(SApplication.getInstance().getAccount().getNickName());
        presenter = new MemberProfilePresenter(this);
        // The result arrives later through onResult, and the progress view stays visible until
        // then.
        presenter.loadMemberDetail();
    }

    private void showProfile(MemberInfoBean profile) {
        if (profile != null) {
            // Sex value 2 shows the woman icon; every other value shows the man icon. When the
            // profile is null, no icon is set, but the QR code is still built.
            switch (profile.getSex()) {
                case 2 :
                    sexText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.woman, 0, 0, 0);
                    break;
                default :
                    sexText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.man, 0, 0, 0);
                    break;
            }
        }
        // Stays null if creating the code or adding the logo throws, and then the image view is
        // left unchanged.
        Bitmap qrCodeBitmap = null;
        try {
            // The code content comes from SApplication.getTwoCode, with its size given in pixels
            // by the space_300 dimension.
            final Bitmap qrBitmap = QrCodeUtils.createQrCode(SApplication.getInstance().getTwoCode(),
                getResources().getDimensionPixelSize(R.dimen.space_300));
            final Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_icon);
            qrCodeBitmap = QrCodeUtils.addLogo(qrBitmap, logo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (qrCodeBitmap != null) {
            TransitionDrawable transitionDrawable = new TransitionDrawable(
                new Drawable[] {
                        new ColorDrawable(AppUtils.getColorById(android.R.color.transparent)),
                        new BitmapDrawable(qrCodeImage.getResources(), qrCodeBitmap) });
            transitionDrawable.setCrossFadeEnabled(true);
            qrCodeImage.setImageDrawable(transitionDrawable);
            // Cross-fades from a transparent layer to the QR bitmap over 300 ms.
            transitionDrawable.startTransition(300);
        }
        loadUserIcon();
    }

    private void loadUserIcon() {
        String userIcon = SApplication.getInstance().getAccount().getUserIcon();
        // The avatar URL is read from the current account and loaded into headImage with 200 by
        // 200 passed as the size.
        ImageLoader.loadImage(this, userIcon, 200, 200, headImage);
    }

    @Override
    public Object getParam(int dataId) {
        return null;
    }

    @Override
    public void onResult(Object event, int command) {
        switch (command) {
            // The event must be a MemberInfoBean, or null, which showProfile accepts.
            case -7 :
                progressBar.setVisibility(View.GONE);
                showProfile((MemberInfoBean) event);
                break;
            // Hides the progress view without showing a profile, so the QR code and avatar stay
            // empty.
            case 3 :
                progressBar.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.app_title_left_tv:
                finish();
                break;
        }
    }

    @Override
    protected ChannelPresenter getController() {
        return presenter;
    }
}
