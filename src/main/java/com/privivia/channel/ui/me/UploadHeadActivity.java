/*
 * Shows the user's avatar images in a grid, lets them add more and lets them move one to the
 * front. Image URLs and their server ids come in as the "imageList" and "imageidList" extras. They
 * are kept as two parallel lists, where index i in each describes the same image. getText opens an
 * image picker for the free slots. Each picked file is compressed, uploaded to Qiniu, then
 * registered with the server, and a batch counter hides the loading view once every file has
 * finished. A long press opens a menu whose selection runs SetIconSortTask, which sets the chosen
 * image first on the server and then in the local lists.
 */
package com.privivia.channel.ui.me;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.adapter.ImageGridAdapter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.imgselect.imgloader.ImgSelectActivity;
import com.privivia.channel.network.http.FileLogger;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.JsonHttpClient;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.network.upload.ImageCompressor;
import com.privivia.channel.network.upload.QiniuUploader;
import com.privivia.channel.popup.AvatarPopup;
import com.qiniu.android.http.ResponseInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadHeadActivity extends SwipeBackActivity implements View.OnClickListener {

    private GridView imageGrid;
    private ImageGridAdapter adapter;
    private List<String> imagePaths = new ArrayList<String>();
    private List<String> imageIds = new ArrayList<String>();
    private LinearLayout mainView;
    /**
     * The grid holds at most 24 images. The picker is offered the slots that are left: with 20
     * images it may select 4.
     */
    private int maxCount = 24;
    /**
     * Counts files of the current batch that have finished, whether they succeeded or failed.
     * uploadImages resets it to 0.
     */
    private int uploadedCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_head);
        setTitleTextWithBack("我的头像", true);
        imageGrid = (GridView) findViewById(R.id.my_info_image_list);
        mainView = (LinearLayout) findViewById(R.id.main_view);
        imageGrid.setFocusable(false);
        // These replace the empty starting lists. The two extras must be index-aligned, because
        // later code looks up an id by an image's position.
        imagePaths = getIntent().getStringArrayListExtra("imageList");
        imageIds = getIntent().getStringArrayListExtra("imageidList");
        setupAdapter();
    }

    private void setupAdapter() {
        adapter = new ImageGridAdapter(this);
        adapter.setSourceType(1);
        adapter.setMaxCount(maxCount);
        adapter.setAddListener(this);
        adapter.setImageUrls(imagePaths);
        adapter.setImageIds(imageIds);
        imageGrid.setAdapter(adapter);
        setupItemClick();
    }

    private void setupItemClick() {
        adapter.setOnImageLongClickListener(new ImageGridAdapter.OnImageLongClickListener() {
            @Override
            public void onClick(int position, String data) {
                AvatarPopup.showAvatarMenu(UploadHeadActivity.this, mainView, position, data,
                        new AvatarPopup.AvatarSelectListener() {
                            @Override
                            public void onAvatarSelected(int position, String data) {
                                // The position from the menu is used by the task as an index into
                                // imageIds.
                                new SetIconSortTask().execute(position);
                            }
                        });
            }
        });
    }

    @Override
    public Object getParam(int id) {
        return null;
    }

    @Override
    public void onResult(Object obj, int what) {

    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;
        }
    }

    @Override
    public String getText() {
        Intent intent = new Intent(this, ImgSelectActivity.class);
        intent.putExtra("is_select_num", maxCount - imagePaths.size());
        // The picker's selection comes back in onActivityResult under request code 10.
        startActivityForResult(intent, 10);
        // Opening the picker is a side effect. The value returned is whatever the superclass
        // gives.
        return super.getText();
    }

    private void uploadImages(ArrayList<String> data) {
        showLoading();
        // Resetting here lets onUploadFinished compare against this batch's size only.
        uploadedCount = 0;
        // Both values come from saved preferences and fall back to an empty string when not set.
        String bucket = SApplication.prefs.getString("user_bucket", "");
        String token = SApplication.prefs.getString("user_token", "");
        for (String filePath : data) {
            String compressedFilePath = ImageCompressor.compressImagePath(filePath);
            QiniuUploader.getInstance().upload(token, bucket, compressedFilePath, new QiniuUploader.UploadCallback() {
                @Override
                public void onSuccess(final String url) {
                    // The Qiniu URL is then registered with the server. The response is expected
                    // to hold a "userIconId" for the new image.
                    PindaoApi.uploadUserIcon(url, new HttpCallbacks.ResponseListener() {
                        @Override
                        public void onSuccess(Object obj) {
                            try {
                                JSONObject jb = new JSONObject(obj.toString());
                                // The new image is appended to the end of both lists.
                                imagePaths.add(url);
                                imageIds.add(jb.getString("userIconId").toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The adapter gets the updated lists so the grid shows the new image.
                            adapter.setImageIds(imageIds);
                            adapter.setImageUrls(imagePaths);
                            // Counted even if parsing failed. A failed register or upload is also
                            // counted, so loading is hidden once the whole batch has finished.
                            onUploadFinished(data);
                        }

                        @Override
                        public void onFailure(Object obj) {
                            SApplication.showToastText("上传失败");
                            onUploadFinished(data);
                        }
                    });
                }

                @Override
                public void onError(ResponseInfo errorInfo) {
                    SApplication.showToastText("上传失败");
                    onUploadFinished(data);
                }
            });

        }
    }

    private void onUploadFinished(ArrayList<String> data) {
        uploadedCount += 1;
        // Completion is reached when the count equals the batch size. For example, with 3 picked
        // files the third callback, success or failure, sends broadcast type 6 and hides the
        // loading view.
        if (data.size() == uploadedCount) {
            Intent intent = new Intent("com.privivia.channel.constant.ACTION_MODIFY_MYINFO");
            intent.putExtra("type", 6);
            sendBroadcast(intent);
            hideLoading();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 10:// 图库
                // data is null when the picker returns no result, for example when the user backs
                // out.
                if (data != null) {
                    uploadImages(data.getStringArrayListExtra("select_Img_List"));
                }
                break;

            // Replaces both lists with the "path" and "msgid" results, but only the image list is
            // passed back to the adapter.
            case 23:
                if (data != null) {
                    ArrayList<String> array = data.getStringArrayListExtra("path");
                    ArrayList<String> imageId = data.getStringArrayListExtra("msgid");
                    data.getStringArrayListExtra("url");
                    imagePaths.clear();
                    imagePaths.addAll(array);
                    imageIds.clear();
                    imageIds.addAll(imageId);
                    adapter.setImageUrls(imagePaths);
                }
                break;
        }
    }

    /**
     * Runs the sort request in the background. It returns the chosen index on success or -1
     * otherwise, and onSorted applies the move on the UI thread.
     */
    class SetIconSortTask extends AsyncTask<Integer, Void, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
            return sortIcon(params);
        }

        @Override
        protected void onPostExecute(Integer s) {
            onSorted(s);
        }

        @Override
        protected void onPreExecute() {
            showLoading();
        }

        protected Integer sortIcon(Integer... params) {
            HashMap<String, String> postParams = new HashMap<>();
            if (params != null && params.length > 0) {
                // The selected image's id is sent with sortNo "1", which places it first on the
                // server.
                postParams.put("userIconId", imageIds.get(params[0]));
            }
            postParams.put("sortNo", "1");
            String result = JsonHttpClient.postStringMap(postParams, "https://api.service.example/user/icon/sort/modify");
            try {
                JSONObject jsonObject = new JSONObject(result);
                // optBoolean treats a missing or non-boolean "success" as failure instead of
                // throwing.
                boolean success = jsonObject.optBoolean("success", false);
                if (success) {
                    return params[0];
                } else {
                    showToast(getResources().getString(R.string.toast_setting_failure));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                SApplication.showToast(R.string.toast_server_exception);
                FileLogger.getInstance().logException(e,
                        "服务忙，请稍后再连接" + "https://api.service.example/user/icon/sort/modify");
            }
            // -1 tells onSorted to leave the lists unchanged.
            return -1;
        }

        protected void onSorted(Integer params) {
            hideLoading();
            if (params != -1) {
                // Moves the chosen entry to index 0 in both lists: paths [a, b, c] with index 2
                // become [c, a, b], and the ids follow the same way. remove(Object) deletes the
                // first equal entry.
                String s = imagePaths.get(params);
                String id = imageIds.get(params);
                imagePaths.remove(imagePaths.get(params));
                imageIds.remove(imageIds.get(params));
                imagePaths.add(0, s);
                imageIds.add(0, id);
                // The new first image becomes the account's icon, and broadcast type 7 reports the
                // change.
                SApplication.getInstance().getAccount().setUserIcon(s);
                adapter.setImageIds(imageIds);
                adapter.setImageUrls(imagePaths);
                Intent intent1 = new Intent("com.privivia.channel.constant.ACTION_MODIFY_MYINFO");
                intent1.putExtra("type", 7);
                sendBroadcast(intent1);
            }
        }
    }
}
