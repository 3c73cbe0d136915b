/*
 * Shows a grid picker of images found in three fixed folders on external storage. loadImages scans
 * them on a worker thread, sorts them newest first and messages handler6. That handler hides the
 * loading view and calls clear, which adds a blank first entry and builds PictureGridAdapter with
 * the intent's preselected paths and "num" limit. The complete button returns the selected paths.
 * onResult(String) opens ChannelCameraActivity, and a picture taken there is appended to the
 * selection and returned at once.
 */
package com.privivia.channel.ui.channel;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.adapter.PictureGridAdapter;
import com.privivia.channel.base.BaseActivity;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.view.HackyViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class ChannelChooseImageActivity extends BaseActivity implements View.OnClickListener {
    private Button  completeButton;
    private GridView  gridView;
    private HackyViewPager expandedPager;
    /**
     * Filled on the worker thread and read on the main thread once handler6 runs. clear puts an
     * empty string at index 0, so afterwards the size is one more than the number of images.
     */
    private List<String> imagePaths = new ArrayList<>();
    private PictureGridAdapter imageAdapter;

    /**
     * Created during field setup on the main thread, so handleMessage runs there. Any message,
     * whatever its what value, ends loading and builds the grid.
     */
    private Handler handler6=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            hideLoading();
            clear();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_choose_image);
        getName();
        loadImages();
        overridePendingTransition(R.anim.push_bottom_in_400, R.anim.scale_center_out_400);
    }

    @Override
    public Object getParam(int key) {
        // Key 131 returns the grid; any other key returns null.
        GridView gridView = null;
        switch (key){
            case 131:
                gridView=this.gridView;
                break;
        }
        return gridView;
    }

    @Override
    public void onResult(Object obj, int cmd) {
    }

    @Override
    public void onResult(String path) {
        // Request code 5 routes the camera's result to the matching branch in onActivityResult.
        startActivityForResult(new Intent(this, ChannelCameraActivity.class),5);
        overridePendingTransition(R.anim.push_bottom_in_400, R.anim.scale_center_out_400);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                // Only the back button is debounced here; the complete button is not.
                if (!AppUtils.isRapidRepeat(400)) {
                    onBackPressed();
                }
                break;
            case R.id.btn_complete:
                getDescription();
                break;
        }
    }

    private void clear(){
        // With no images found, only a toast is shown and imageAdapter stays null, so
        // getDescription later reports nothing selected.
        if(imagePaths.isEmpty()) {
            SApplication.showToast(R.string.toast_no_image);
        }else{

            // Shows 0 of the found total for a moment; onStateChanged below replaces the text once
            // the preselection size is known.
            completeButton.setText(getString(R.string.btn_finish, 0, imagePaths.size()));
            // An empty placeholder goes to index 0, ahead of the sorted images, and the adapter
            // receives it as the first path.
            imagePaths.add(0, "");
            ArrayList<String> selected=getIntent().getStringArrayListExtra("path_list");
            if(selected==null){
                selected=new ArrayList<>();
            }
            onStateChanged(selected.size());
            // -1 when the intent carries no "num" limit.
            int num=getIntent().getIntExtra("num", -1);
            imageAdapter = new PictureGridAdapter(ChannelChooseImageActivity.this, num);
            imageAdapter.setSelectedPaths(selected);
            imageAdapter.setPaths(imagePaths);
            imageAdapter.setSelectionListener(this);
            imageAdapter.setViewFinder(this);
            gridView.setAdapter(imageAdapter);
        }
    }

    @Override
    public void onStateChanged(int currentNum) {
        // imageNum includes the placeholder, so the shown total is imageNum-1. With 12 images
        // (size 13): num 5 gives 13>5 and shows current of 5; num -1 or num 20 falls through and
        // shows current of 12; num 0 always shows 0 of 0.
        int maxNum = getIntent().getIntExtra("num", -1);
        int imageNum = imagePaths.size();
        if(maxNum==0){
            completeButton.setText(getString(R.string.btn_finish, 0, 0));
        }else if(maxNum>0&&imageNum>maxNum){
            completeButton.setText(getString(R.string.btn_finish, currentNum, maxNum));
        }else{
            completeButton.setText(getString(R.string.btn_finish, currentNum, imageNum-1));
        }
    }

    /**
     * Only files directly inside the folder are checked, matched by lower-cased path ending in
     * .png, .jpg, .bmp or .jpeg. The contains check skips a path already added from an earlier
     * folder. A missing folder or a null listing adds nothing.
     */
    private void scanDirectory(File directory){
        if(directory.exists()) {
            File[] files = directory.listFiles();
            if (files != null) {
                String temp;
                String path;
                for (File file : files) {
                    path = file.getAbsolutePath();
                    if (AppUtils.isEmptyString(path)) {
                        continue;
                    }
                    temp = path.toLowerCase();
                    if ((temp.endsWith(".png") || temp.endsWith(".jpg") || temp.endsWith(".bmp") || temp.endsWith(".jpeg"))) {
                        if (!imagePaths.contains(path)) {
                            imagePaths.add(path);
                        }
                    }
                }
            }
        }
    }

    private void loadImages() {
        // Without mounted external storage only a toast is shown, no scan starts and handler6
        // never builds the grid.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            SApplication.showToast(R.string.toast_no_sdcard);
        } else {
            showLoadingFlag(true);
            showLoadingDefault();
            // Starts from an empty list so each scan rebuilds it fully.
            imagePaths.clear();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File dcim1=new File(Environment.getExternalStorageDirectory()+  "/DCIM/Camera/");
                    scanDirectory(dcim1);

                    File dcim2=new File(Environment.getExternalStorageDirectory()+  "/Pictures/Screenshots/");
                    scanDirectory(dcim2);

                    File dcim3=new File(Environment.getExternalStorageDirectory()+  "/DCIM/Screenshots/");
                    scanDirectory(dcim3);

                    if(imagePaths.size()>1){
                        Collections.sort(imagePaths, new Comparator() {
                            @Override
                            public int compare(Object obj1, Object obj2) {
                                return compareByLastModified((String)obj1,(String)obj2);
                            }

                            public int compareByLastModified(String path1, String path2) {
                                // Empty paths compare as equal to anything. The scan skips empty
                                // paths and the placeholder is added later in clear, so this list
                                // has none here. Example: A modified at 2000 and B at 1000 gives
                                // Long.compare(1000, 2000) = -1, so A sorts first.
                                if(AppUtils.isEmptyString(path1)||AppUtils.isEmptyString(path2)){
                                    return 0;
                                }
                                File file1=new File(path1);
                                File file2=new File(path2);
                                // newest first; equal times must compare as equal
                                return Long.compare(file2.lastModified(), file1.lastModified());
                            }
                        });
                    }
                    // Posts back to the main thread only after all three scans and the sort are
                    // done.
                    handler6.sendEmptyMessage(272);
                }
            }).start();
        }
    }

    private void getName() {
        completeButton = (Button) findViewById(R.id.btn_complete);
        completeButton.setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        gridView = (GridView) findViewById(R.id.id_gridView);
        expandedPager=(HackyViewPager)findViewById(R.id.expanded_image);
    }

    private void getDescription() {
        // A null adapter means the grid was never built and is treated the same as an empty
        // selection.
        if (imageAdapter == null || imageAdapter.getSelectedPaths().isEmpty()) {
            SApplication.showToast(R.string.toast_no_select);
        } else {
            Intent data = new Intent();
            data.putStringArrayListExtra("path", imageAdapter.getSelectedPaths());
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // The camera's picture path is appended after a copy of the current selection, and the
        // screen returns at once without going back to the grid.
        if(resultCode==RESULT_OK) {
            switch (requestCode) {
                case 5:
                    Intent intent = new Intent();
                    ArrayList<String> list = new ArrayList<>();
                    list.addAll(imageAdapter.getSelectedPaths());
                    list.add(data.getStringExtra("path"));
                    intent.putStringArrayListExtra("path", list);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When the intent's isPublic flag is set, back asks for confirmation and finishes only
        // when the dialog reports which == 1.
        if(getIntent().getBooleanExtra("isPublic", false)){
            AppUtils.showConfirmDialog(this,R.string.dialog_msg_exit_public,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case 1:
                            finish();
                            break;
                    }
                }
            });
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while the expanded pager is visible closes that preview instead of leaving. The
        // PhotoView is looked up by using the current page index as a view id.
        if (keyCode == KeyEvent.KEYCODE_BACK && expandedPager.getVisibility()== View.VISIBLE) {
            PhotoView expandedImageView = (PhotoView) expandedPager.findViewById(expandedPager.getCurrentItem());
            imageAdapter.closePreview(expandedImageView);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish leaves with the slide-down exit animation.
        overridePendingTransition(0, R.anim.push_bottom_out);
    }
}
