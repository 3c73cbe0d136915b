/*
 * Displays a channel's QR code and shares it. getParam answers -1 with the channel_id extra and -2
 * with the is_sign flag, and QrCodePresenter, returned by getController, reports back through
 * onResult. Code 2 delivers the QR content and validity seconds, which draws the code and creates
 * the share helper. Code 3 only hides the progress bar. Code 160 starts a share for the platform
 * index it carries. Each share builds a new, smaller QR bitmap, using the launcher icon as its
 * logo, and hands it to ShareThree.
 */
package com.privivia.channel.ui.channel;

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
import com.privivia.channel.activity2.QrCodePresenter;
import com.privivia.channel.base.BaseActivity;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.QrCodeUtils;
import com.privivia.channel.view.PopupManager;
import com.umeng.soexample.activity.ShareThree;

public class ChannelCodeActivity   extends BaseActivity implements View.OnClickListener{
    /**
     * Created in getName only after QR content arrives; shareCode reaches it only when qrContent
     * is non-empty.
     */
    private ShareThree shareHelper;
    /**
     * Validity in seconds, kept as text and shown in whole minutes.
     */
    private String validTimeSeconds;
    private String qrContent;
    private TextView validTimeView;
    private View progressBar;
    private QrCodePresenter  presenter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_code);
        clear();
        initPresenter();
    }

    private void clear() {
        // A missing name becomes empty and is trimmed before display.
        String name=getIntent().getStringExtra("name");
        if(name==null){
            name="";
        }
        name=name.trim();
        ((TextView)findViewById(R.id.tv_name)).setText(name);
        if(name.length()>10) {
            name=name.substring(0, 10) + "... ";
        }
        setTitleTextWithBack("\u9891\u9053\u4e8c\u7ef4\u7801", true);
        progressBar=findViewById(R.id.ll_progressbar);
        validTimeView = (TextView)this.findViewById(R.id.valid_time);
    }

    private void initPresenter() {
        // Created after the views are found, because its results write to progressBar and
        // validTimeView.
        presenter=new QrCodePresenter(this);
    }

    /**
     * Draws the code at the space_300 size with the launcher icon as logo, then cross-fades it in
     * from transparent over 300 ms. If building the bitmap throws, the image view is left
     * unchanged, but shareHelper is still created.
     */
    private void getName() {
        ImageView imgView=(ImageView)this.findViewById(R.id.iv_code);
        Bitmap bitmap=null;
        try {
            bitmap = QrCodeUtils.addLogo(QrCodeUtils.createQrCode(qrContent, this.getResources().getDimensionPixelSize(R.dimen.space_300))
                    , BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_icon));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bitmap != null) {
            Drawable[] array = new Drawable[2];
            array[0] = new ColorDrawable(AppUtils.getColorById(R.color.transparent));
            array[1] = new BitmapDrawable(imgView.getResources(), bitmap);
            TransitionDrawable drawable=new TransitionDrawable(array);
            drawable.setCrossFadeEnabled(true);
            imgView.setImageDrawable(drawable);
            drawable.startTransition(300);
        }
        shareHelper=new ShareThree(this);
    }

    private void shareCode(int platform){
        // Without content, a visible progress bar means loading is still running (wait toast),
        // while a hidden one means loading ended without a code (error toast).
        if(AppUtils.isEmptyString(qrContent)){
            if(progressBar.getVisibility()==View.VISIBLE){
                SApplication.showToast(R.string.toast_two_code_wait);
            }else{
                SApplication.showToast(R.string.toast_two_code_error);
            }
            return;
        }
        // Indices 0, 1, 2 and 4 need an installed app, and 1 and 4 both check WeChat; a missing
        // app returns without sharing. Other indices skip the check.
        switch (platform){
            case 0:
                if(!AppUtils.isQQAvailable()){
                    return;
                }
                break;
            case 1:
                if(!AppUtils.isWeChatAvailable()){
                    return;
                }
                break;
            case 2:
                if(!AppUtils.isWeiboAvailable(this)){
                    return;
                }
                break;
            case 4:
                if(!AppUtils.isWeChatAvailable()){
                    return;
                }
                break;
        }
        // A new bitmap at the smaller space_200 size is built for each share instead of reusing
        // the displayed one.
        Bitmap bitmap=null;
        try {
            bitmap = QrCodeUtils.addLogo(QrCodeUtils.createQrCode(qrContent, this.getResources().getDimensionPixelSize(R.dimen.space_200))
                    , BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_icon));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(bitmap==null){
            SApplication.showToast(R.string.toast_two_code_fail);
        }else{
            // Shares the raw name extra, not the trimmed text shown on screen.
            shareHelper.share2Code(platform, getIntent().getStringExtra("name"), getString(R.string.title_from_channel_twocode), bitmap);
        }
    }

    @Override
    public Object getParam(int key) {
        Object result=null;
        switch (key){
            // -1 gives the channel id extra, -2 the is_sign flag defaulting to false, and any
            // other key gives null.
            case -1:
                result =getIntent().getStringExtra("channel_id");
                break;
            case -2:
                result =getIntent().getBooleanExtra("is_sign", false);
                break;
        }
        return result;
    }

    @Override
    public void onResult(Object obj, int cmd) {
        switch (cmd){
            case 3:
                progressBar.setVisibility(View.GONE);
                break;
            case 2:
                String[] array=(String[])obj;
                // obj is a String array: [0] is the QR content and [1] the validity in seconds.
                // Integer division sets the minutes, so "600" shows 10 and "90" shows 1.
                qrContent=array[0];
                validTimeSeconds=array[1];
                validTimeView.setText(getResources().getString(R.string.tv_scan_code_time,""+(Integer.parseInt(validTimeSeconds)/60)));
                getName();
                progressBar.setVisibility(View.GONE);
                break;
            case 160:
                shareCode((Integer)obj);
                break;
        }
    }

    @Override
    protected ChannelPresenter getController() {
        return presenter;
    }

    @Override
    public void onClick(View v) {
        // When AppUtils.isRapidRepeat(400) reports a repeat, the tap is ignored.
        if(AppUtils.isRapidRepeat(400)){
            return;
        }
        switch (v.getId()){
            case R.id.app_title_left_tv:
                onBackPressed();
                break;
            case R.id.app_title_right_tv:
                PopupManager popupManager=new PopupManager(this);
                // The share popup is anchored to the progress bar view and receives this activity.
                popupManager.showSharePopup(progressBar, this);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The slide-down exit animation is applied after the default back handling.
        super.onBackPressed();
        overridePendingTransition(0, R.anim.push_bottom_out);
    }
}
