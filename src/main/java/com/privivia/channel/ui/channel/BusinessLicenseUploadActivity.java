/*
 * Shows a channel's business licence image and lets the user pick and upload a new one. The intent
 * supplies channel_id and a type that sets up the screen. Type 1 is view-only, and tapping the
 * image opens a preview. Types 2 and 3 show an upload button that stays disabled until an image is
 * picked. Uploading compresses the file, sends it to Qiniu with stored credentials, then submits
 * the returned key through updateBizLicenseInfo.
 */
package com.privivia.channel.ui.channel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackFragmentActivity;
import com.privivia.channel.imgselect.imgloader.ImgSelectActivity;
import com.privivia.channel.imgselect.imgscamper.ImgScamperPopup;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.network.upload.ImageCompressor;
import com.privivia.channel.network.upload.QiniuUploader;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.ToastUtils;
import com.qiniu.android.http.ResponseInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BusinessLicenseUploadActivity extends SwipeBackFragmentActivity implements View.OnClickListener {

    private TextView uploadStatement, statementText;
    private Button uploadButton;
    private ImageView licenseImage;

    private LinearLayout imageContainer;

    /**
     * Comes from the intent's "type" extra. Values 1, 2 and 3 each set up a different layout in
     * updateViewsByType, and any other value, including the default 0, leaves the layout as
     * inflated.
     */
    private int uploadType = 0;

    private String channelId;
    /**
     * Holds either the server's licence image URL from requestLicenseImage or a local path picked
     * in the selector, whichever arrived last.
     */
    private String imagePath;

    /**
     * Passed to the image selector as "is_select_num", limiting the pick to one image.
     */
    private int maxSelectCount = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_uploading_business_license_activity);
        initViews();
        loadLicenseInfo();
        bindListeners();
    }


    private void initViews() {
        setTitleText(getString(R.string.type_uploading_business_license_1));
        channelId = getIntent().getStringExtra("channel_id");
        // Read before updateViewsByType, which depends on it.
        uploadType = getIntent().getIntExtra("type", 0);
        licenseImage = (ImageView) findViewById(R.id.bl_business_license_img);
        uploadStatement = (TextView) findViewById(R.id.bl_upload_statement);
        statementText = (TextView) findViewById(R.id.business_license_statement);
        uploadButton = (Button) findViewById(R.id.bl_upload_btn);
        imageContainer = (LinearLayout) findViewById(R.id.r_container);
        updateViewsByType();
    }

    private void loadLicenseInfo() {
        requestLicenseImage();
    }

    private void bindListeners() {
        licenseImage.setOnClickListener(this);
        uploadButton.setOnClickListener(this);
    }

    private void updateViewsByType() {
        if (uploadType == 2) {
            uploadStatement.setVisibility(View.VISIBLE);
            uploadButton.setVisibility(View.VISIBLE);
            uploadButton.setBackgroundResource(R.drawable.bg_recd_c5c5c5_fill);
            setTitleText(getString(R.string.type_uploading_business_license_1));
            uploadStatement.setText(R.string.type_uploading_business_license_statement);
            uploadStatement.setTextColor(AppUtils.getColorById(R.color.color_999999));
            // Stays disabled until onActivityResult receives a picked image.
            uploadButton.setEnabled(false);
        } else if (uploadType == 3) {
            uploadStatement.setVisibility(View.VISIBLE);
            uploadButton.setVisibility(View.VISIBLE);
            setTitleText(getString(R.string.type_uploading_business_license_1));
            uploadStatement.setText(R.string.type_business_license_statement_fail);
            uploadStatement.setTextColor(AppUtils.getColorById(R.color.color_ff3b30));
            uploadButton.setBackgroundResource(R.drawable.bg_recd_c5c5c5_fill);
            uploadButton.setText("重新上传");
            uploadButton.setEnabled(false);
        } else if (uploadType == 1){//有营业执照的情况下
            setTitleText(getString(R.string.type_business_license));
            statementText.setText(R.string.type_current_business_license);
            uploadStatement.setVisibility(View.GONE);
            uploadButton.setVisibility(View.GONE);
            licenseImage.setEnabled(true);
        }
    }

    private void requestLicenseImage() {
        PindaoApi.queryBizLicenseInfo(channelId, new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(Object o) {
                System.out.println((String)o);
                try {
                    JSONObject object = new JSONObject((String) o);
                    // optString gives an empty string when the field is missing, so the image
                    // loads only when the response contains one.
                    imagePath = object.optString("entBizLicenseImg");
                    if (!AppUtils.isEmptyString(imagePath)) {
                        ImageLoader.loadImage(BusinessLicenseUploadActivity.this, imagePath, licenseImage);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Object o) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;
            case R.id.bl_business_license_img:
                // In type 1 a tap previews the current image in ImgScamperPopup as a one-item list
                // at index 0; in other types it opens the selector to pick a replacement.
                if (uploadType == 1){
                    ImgScamperPopup scamperPopup = new ImgScamperPopup(this);
                    List<String> list = new ArrayList<String>();
                    list.add(imagePath);
                    scamperPopup.show(imageContainer, list);
                    scamperPopup.setCurrentIndex(0);
                } else {
                    openImageSelector();
                }
                break;
            case R.id.bl_upload_btn:
                // An empty path means no image has been chosen yet, so the upload is refused with
                // a toast.
                if (!AppUtils.isEmptyString(imagePath)) {
                    uploadLicense();
                }else {
                    ToastUtils.show("请选择图片");
                }
                break;
        }
    }


    private void uploadLicense() {
        // Every later outcome calls hideLoading, either in submitLicense's success callback or in
        // onUploadFailed.
        setContentBackground();
        // The compressed copy is uploaded, while imagePath keeps the original path.
        String compressedFilePath = ImageCompressor.compressImagePath(imagePath);
        // The upload bucket and token are read from shared preferences under common_bucket and
        // common_token.
        String qikniuBucket = SApplication.prefs.getString("common_bucket", "");
        String qiniuToken = SApplication.prefs.getString("common_token", "");
        QiniuUploader.getInstance().upload(qiniuToken, qikniuBucket, compressedFilePath, new QiniuUploader.UploadCallback() {
            @Override
            public void onSuccess(String key) {
                // The key Qiniu returns for the stored file is what the server records, not the
                // local path.
                submitLicense(key);
            }

            @Override
            public void onError(ResponseInfo info) {
                onUploadFailed();
            }
        });
    }

    private void submitLicense(String key) {
        PindaoApi.updateBizLicenseInfo(channelId, key, new HttpCallbacks.ResponseListener() {

            @Override
            public void onSuccess(Object o) {
                hideLoading();
                ToastUtils.show("上传成功");
                // Listeners for "update_biz_license_info" are told that the licence changed before
                // this screen closes.
                sendBroadcast(new Intent("update_biz_license_info"));
                finish();
            }

            @Override
            public void onFailure(Object o) {
                onUploadFailed();
            }
        });
    }

    /**
     * Shared by both failure points, upload and submit. Clearing imagePath makes the upload button
     * refuse with a toast until a new image is chosen.
     */
    private void onUploadFailed() {
        hideLoading();
        imagePath = "";
        licenseImage.setImageResource(R.drawable.business_license_icon);
        ToastUtils.show("上传失败");
    }

    private void openImageSelector() {
        Intent intent = new Intent(this, ImgSelectActivity.class);
        intent.putExtra("is_select_num", maxSelectCount);
        startActivityForResult(intent, 10);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A selector closed without a result intent changes nothing.
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case 10:
                ArrayList<String> imgList = data.getStringArrayListExtra("select_Img_List");
                // Only the first path is used, which fits the one-image limit; a pick also
                // recolours and enables the upload button.
                if (imgList != null) {
                    imagePath = imgList.get(0);
                    ImageLoader.loadImage(this, imagePath, licenseImage);
                    uploadButton.setBackgroundResource(R.drawable.bg_recd_yellow_fill);
                    uploadButton.setEnabled(true);
                }
                break;
        }
    }

    @Override
    public Object getParam(int flag) {
        return null;
    }

    @Override
    public void onResult(Object requestFlag, int resultState) {

    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

}
