/*
 * Lets the user choose one cover image and then create a same channel through
 * ChannelTogetherPresenter. The chooser result fills selectedPaths and shows the first path in
 * coverImage. When create is tapped, the presenter pulls the paths with getParam(-10) and the name
 * from the opening intent with getParam(-2). A flag -9 result carries the new channel id, which is
 * returned with RESULT_OK before the screen closes.
 */
package com.privivia.channel.ui.channel.together;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.privivia.channel.R;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.presenter.ChannelTogetherPresenter;
import com.privivia.channel.ui.channel.ChannelChooseImageActivity;
import com.privivia.channel.utils.ImageLoader3;

import java.util.ArrayList;

/**
 * 创建同频页
 *
 */
public class CreateSameChannelActivity extends SwipeBackActivity implements View.OnClickListener {

    private ChannelTogetherPresenter presenter;
    private ImageView coverImage;
    private Button selectImageButton, createButton;

    /**
     * The presenter reads this list through getParam(-10). The instance is kept and only its
     * contents are replaced, so the presenter always sees the latest pick.
     */
    private ArrayList<String> selectedPaths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_same_channel);
        initViews();
        initPresenter();
        initListeners();
    }

    private void initViews() {
        coverImage = (ImageView) findViewById(R.id.create_same_channel_img);
        selectImageButton = (Button) findViewById(R.id.create_same_channel_select_img);
        createButton = (Button) findViewById(R.id.create_same_channel_create);
    }

    private void initPresenter() {
        presenter = new ChannelTogetherPresenter(this);
    }

    private void initListeners() {
        selectImageButton.setOnClickListener(this);
        createButton.setOnClickListener(this);
    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

    @Override
    public Object getParam(int type) {
        // Type -10 returns the selected paths, -2 the name the search screen passed; any other
        // type returns null.
        Object object = null;
        switch (type) {
            case -10:
                object = selectedPaths;
                break;
            case -2:
                object = getIntent().getStringExtra("name");
                break;
            default:
                break;
        }
        return object;
    }

    @Override
    public void onResult(Object object, int flag) {
        switch (flag) {
            case 146:
                // Flag 146 carries a file id, which is passed as a string to the one-argument
                // onResult.
                String fileId = object.toString();
                onResult(fileId);
                break;
            case -9:
                // The created channel: the search screen enters it.
                setResult(RESULT_OK, new Intent().putExtra("channel_id", (String) object));
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.create_same_channel_select_img:
                openImageChooser();
                break;
            case R.id.create_same_channel_create:
                // The presenter gathers its inputs through getParam, so an image should be chosen
                // before this.
                presenter.createSameChannel();
                break;
            default:
                break;
        }
    }

    private void openImageChooser() {
        Intent intent = new Intent(this, ChannelChooseImageActivity.class);
        intent.putExtra("isPublic", true);
        intent.putExtra("num", 1); //选择图片的个数
        // The current selection is sent under path_list, and num limits the pick to one image.
        intent.putExtra("path_list", selectedPaths);
        // Request code 1 is matched in onActivityResult.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick leaves the previous selection and cover unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                // Requests 1 and 23 are handled alike; only request 1 is started in this class.
                case 23:
                    if (data != null) {
                        ArrayList<String> selectedFiles = data.getStringArrayListExtra("path");
                        selectedPaths.clear();
                        selectedPaths.addAll(selectedFiles);
                        // The first returned path becomes the cover, so get(0) expects the chooser
                        // to return at least one path; pictures_no is passed to the loader with
                        // it.
                        String imgUrl = selectedFiles.get(0);
                        ImageLoader3.getInstance().display(coverImage, R.drawable.pictures_no, imgUrl);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
