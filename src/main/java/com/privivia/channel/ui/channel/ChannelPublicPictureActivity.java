/*
 * Builds a post from text plus a list of picture or video paths, then hands it to the presenter.
 * The grid adapter shows paths and reports its add cell through getText. Pictures come back
 * through onActivityResult and are appended. A recorded video and deletions from the image pager
 * arrive by broadcast and replace the whole list, and a long press removes one path. The receiver
 * is registered in onCreate and unregistered in onDestroy. Publishing finishes the screen only
 * when the presenter reports that the post started.
 */
package com.privivia.channel.ui.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.DynamicCirclePresenter;
import com.privivia.channel.adapter.ImageGridAdapter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.bean.DynamicCircleBean;
import com.privivia.channel.imgselect.imgloader.ImgSelectActivity;
import com.privivia.channel.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Publishing a post: text with pictures (type 2, up to nine, chosen with ImgSelectActivity) or
 * with a video (type 4, recorded or chosen through ChannelVideoActivity, which broadcasts its
 * path). Extras: type, dynamicType (1 pictures, 2 video), channel_id (none for the life circle)
 * and extra_sourceFlag. The post goes to DynamicCirclePresenter.publishDynamic, which shows it in
 * the lists at once and uploads it in the background.
 */
public class ChannelPublicPictureActivity extends SwipeBackActivity implements View.OnClickListener {
    private EditText contentEdit;
    private ImageGridAdapter imageAdapter;
    /**
     * Shared by the adapter, the receiver, the long-press handler and publish. Every change is
     * followed by setImageUrls so the grid matches the list.
     */
    private ArrayList<String> paths = new ArrayList<String>();
    private DynamicCirclePresenter presenter;
    private int type;

    private BroadcastReceiver videoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The delete broadcast carries the full remaining list in its path extra, so paths is
            // replaced as a whole rather than one entry being removed.
            if ("action_delete_channel_icon".equals(intent.getAction())) {
                // the image pager deleted one of the chosen pictures: the rest stay
                paths.clear();
                paths.addAll(intent.getStringArrayListExtra("path"));
                imageAdapter.setImageUrls(paths);
                return;
            }
            // Any other action is the video path broadcast. A non-empty path replaces whatever was
            // chosen, since a video post holds one file. An empty or missing path is ignored.
            String path = intent.getStringExtra("path");
            if (!AppUtils.isEmptyString(path)) {
                paths.clear();
                paths.add(path);
                imageAdapter.setImageUrls(paths);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_channel_public_picture);
        initTitle(R.string.title_public_dynamic, true);
        setRightButtonText(R.string.btn_public);
        findViewById(R.id.app_title_left_tv).setOnClickListener(this);
        findViewById(R.id.app_title_right_tv).setOnClickListener(this);
        // Type 2 is the default when the extra is missing. Type 4 means a video post, and it
        // changes the grid limit, the add-cell target and the default dynamicType.
        type = getIntent().getIntExtra("type", 2);
        contentEdit = (EditText) findViewById(R.id.et_content);
        GridView imageGrid = (GridView) findViewById(R.id.gv_image);
        imageAdapter = new ImageGridAdapter(this);
        // one video, or up to nine pictures
        imageAdapter.setMaxCount(type == 4 ? 1 : 9);
        imageAdapter.setAddListener(this);
        imageAdapter.setOnImageLongClickListener(new ImageGridAdapter.OnImageLongClickListener() {
            @Override
            public void onClick(int position, String data) {
                // The position is the pressed cell's index, which matches its index in paths
                // because the adapter is always given this same list.
                paths.remove(position);
                imageAdapter.setImageUrls(paths);
            }
        });
        imageGrid.setAdapter(imageAdapter);
        presenter = new DynamicCirclePresenter(this, this);
        IntentFilter filter = new IntentFilter("com.privivia.channel.constant.ACTION_VIDEO_PATH");
        filter.addAction("action_delete_channel_icon");
        // Android 13 and later take the not-exported flag. Older versions limit senders to those
        // holding the app's internal broadcast permission instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(videoReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(videoReceiver, filter, getPackageName() + ".permission.INTERNAL_BROADCAST", null);
        }
    }

    /**
     * The grid's add cell: opens the video recorder or the picture picker.
     */
    @Override
    public String getText() {
        // The video recorder is started without a request code: its path comes back through
        // videoReceiver, not through onActivityResult.
        if (type == 4) {
            Intent intent = new Intent(this, ChannelVideoActivity.class);
            intent.putExtra("isPublic", true);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, ImgSelectActivity.class);
            // The picker may add only what is left of nine. For example, with 4 pictures chosen it
            // allows 5 more.
            intent.putExtra("is_select_num", 9 - paths.size());
            startActivityForResult(intent, 10);
        }
        return super.getText();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10 && resultCode == RESULT_OK && data != null) {
            ArrayList<String> selected = data.getStringArrayListExtra("select_Img_List");
            if (selected != null) {
                // Picked paths are appended to the list, so earlier choices stay.
                paths.addAll(selected);
                imageAdapter.setImageUrls(paths);
            }
        }
    }

    private void publish() {
        DynamicCircleBean bean = new DynamicCircleBean();
        bean.setMessageId(UUID.randomUUID().toString());
        // The channel_id extra may be absent, which leaves the post's channel id null.
        bean.setChannelId(getIntent().getStringExtra("channel_id"));
        bean.setUserId(SApplication.getInstance().getAccount().getId());
        // Unless dynamicType is given, a type 4 post gets dynamic type 2 and any other type gets
        // 1.
        bean.setDynamicType(getIntent().getIntExtra("dynamicType", type == 4 ? 2 : 1));
        // The source flag defaults to 1 and is passed to publishDynamic a second time as its own
        // argument.
        bean.setSourceFlag(getIntent().getIntExtra("extra_sourceFlag", 1));
        bean.setContent(contentEdit.getText().toString().trim());
        bean.setCreateTime(System.currentTimeMillis());
        bean.setDelFlag(1);
        List<DynamicCircleBean.FilesBean> files = new ArrayList<DynamicCircleBean.FilesBean>();
        // Each chosen path serves as both thumbnail path and file path. An empty list gives a post
        // with no files.
        for (String path : paths) {
            DynamicCircleBean.FilesBean file = new DynamicCircleBean.FilesBean();
            file.setThumbnailPath(path);
            file.setFilePath(path);
            files.add(file);
        }
        bean.setFiles(files);
        bean.setPraiseList(new ArrayList<DynamicCircleBean.UserInfo>());
        bean.setCommentList(new ArrayList<DynamicCircleBean.CommentListBean>());
        // The post is shown as sending right away; its outcome reaches the lists by broadcast.
        boolean started = presenter.publishDynamic(bean, bean.getSourceFlag(), new DynamicCirclePresenter.ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
            }

            @Override
            public void onFailure(Object obj) {
            }
        });
        // If the presenter reports that the post did not start, the screen stays open with the
        // text and files kept.
        if (started) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Taps that AppUtils.isRapidRepeat(400) reports as repeats are dropped. This keeps a
        // double tap on publish from building two posts, each with its own UUID.
        if (AppUtils.isRapidRepeat(400)) {
            return;
        }
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;
            case R.id.app_title_right_tv:
                publish();
                break;
            default:
                break;
        }
    }

    @Override
    public Object getParam(int code) {
        return null;
    }

    @Override
    public void onResult(Object result, int code) {
    }

    @Override
    protected ChannelPresenter getController() {
        // Unlike getParam and onResult, which answer nothing, the controller is the presenter made
        // in onCreate.
        return presenter;
    }

    @Override
    protected void onDestroy() {
        // This pairs with the registration at the end of onCreate and runs before super.onDestroy.
        unregisterReceiver(videoReceiver);
        super.onDestroy();
    }
}
