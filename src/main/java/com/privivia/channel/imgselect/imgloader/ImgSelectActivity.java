/*
 * onCreate first shows a grid holding only the camera cell. It then scans the media store on a
 * worker thread and posts the folder list back through handler, opening the fullest folder.
 * showDir builds a fresh ImageGridAdapter for every folder, so each folder switch starts the
 * selection from zero. The adapter reports selection counts to onSelectionChanged, which updates
 * the done button. The done button, the folder popup and the camera result all end in
 * finishWithResult.
 */
package com.privivia.channel.imgselect.imgloader;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.BaseActivity;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.imgselect.bean.ImageDirBean;
import com.privivia.channel.ui.channel.ChannelCameraActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Image picker: the device's pictures one folder at a time (the folder with most pictures first,
 * others through the folder list at the bottom), at most is_select_num of them. The first cell
 * takes a photo instead (ChannelCameraActivity, which answers with "path"). The chosen paths go
 * back as the select_Img_List extra.
 */
public class ImgSelectActivity extends BaseActivity implements View.OnClickListener,
        ImageGridAdapter.SelectCallback, DirListView.OnDirSelectListener {

    private GridView gridView;
    private TextView dirText;
    private Button doneButton;
    private ImageGridAdapter adapter;
    private DirListView dirListView;
    /**
     * Filled once, on the handler's thread, after the scan; until then it is empty and the folder
     * button does nothing.
     */
    private List<ImageDirBean> dirs = new ArrayList<ImageDirBean>();
    /**
     * Read from "is_select_num" with a default of 9; a value of 1 puts the adapter into its
     * single-pick mode.
     */
    private int maxCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.img_select_activity);
        initTitle(R.string.title_select_image, true);
        maxCount = getIntent().getIntExtra("is_select_num", 9);
        gridView = (GridView) findViewById(R.id.id_gridView);
        dirText = (TextView) findViewById(R.id.id_choose_dir);
        doneButton = (Button) findViewById(R.id.app_title_right_tv);
        dirText.setOnClickListener(this);
        findViewById(R.id.app_title_left_tv).setOnClickListener(this);
        doneButton.setOnClickListener(this);
        doneButton.setVisibility(View.VISIBLE);
        // Gives the done button its "0 of max" label before any adapter exists.
        onSelectionChanged(0);
        // Makes adapter non-null at once, so the done button and the camera result work even
        // before the scan finishes.
        showDir(null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The media store query and file checks run off the UI thread; only the finished
                // list crosses back through handler.
                final List<ImageDirBean> found = scanImageDirs();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dirs.addAll(found);
                        // With no picture folders the grid keeps only the camera cell.
                        if (!dirs.isEmpty()) {
                            showDir(dirs.get(0));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The folders holding pictures, by the media store, the fullest first.
     */
    private List<ImageDirBean> scanImageDirs() {
        // Keyed by absolute folder path; rows come newest first, so the first row seen for a
        // folder sets its firstImagePath to that folder's newest image.
        LinkedHashMap<String, ImageDirBean> found = new LinkedHashMap<String, ImageDirBean>();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    File parent = path == null ? null : new File(path).getParentFile();
                    // Rows with no path, no parent or a deleted folder are skipped, so counts
                    // cover only folders that still exist.
                    if (parent == null || !parent.exists()) {
                        continue;
                    }
                    ImageDirBean dir = found.get(parent.getAbsolutePath());
                    if (dir == null) {
                        dir = new ImageDirBean();
                        dir.setDir(parent.getAbsolutePath());
                        dir.setFirstImagePath(path);
                        found.put(parent.getAbsolutePath(), dir);
                    }
                    // Each row adds one, so three images under the same folder give a count of 3.
                    dir.setCount(dir.getCount() + 1);
                }
            } finally {
                cursor.close();
            }
        }
        List<ImageDirBean> result = new ArrayList<ImageDirBean>(found.values());
        java.util.Collections.sort(result, new Comparator<ImageDirBean>() {
            @Override
            public int compare(ImageDirBean a, ImageDirBean b) {
                // Descending by count; counts are small and non-negative, so the subtraction
                // cannot overflow, and Collections.sort is stable, so equal counts keep the
                // newest-first order.
                return b.getCount() - a.getCount();
            }
        });
        return result;
    }

    /**
     * The folder's pictures, newest first, behind the camera cell; null shows the camera cell
     * alone.
     */
    private void showDir(ImageDirBean dir) {
        List<String> items = new ArrayList<String>();
        // The empty string at index 0 stands for the camera cell, so picture i sits at grid
        // position i + 1.
        items.add("");
        if (dir != null) {
            final File folder = new File(dir.getDir());
            // Lists names, not paths, matching .jpg, .jpeg or .png in any letter case; list
            // returns null when the folder cannot be read, which leaves just the camera cell.
            String[] names = folder.list(new FilenameFilter() {
                @Override
                public boolean accept(File d, String name) {
                    String lower = name.toLowerCase();
                    return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png");
                }
            });
            if (names != null) {
                Arrays.sort(names, new Comparator<String>() {
                    @Override
                    public int compare(String a, String b) {
                        // b is compared with a, so the newest file comes first; a file that has
                        // vanished reads as 0 and sinks to the end.
                        return Long.valueOf(new File(folder, b).lastModified()).compareTo(new File(folder, a).lastModified());
                    }
                });
                items.addAll(Arrays.asList(names));
            }
            dirText.setText(dir.getName());
        }
        // The folder path is passed apart from the names so the adapter can join them; the null
        // folder passes an empty path.
        adapter = new ImageGridAdapter(this, items, R.layout.img_select_grid_item,
                dir == null ? "" : dir.getDir(), maxCount, maxCount == 1, gridView);
        adapter.setSelectCallback(this);
        gridView.setAdapter(adapter);
        // Resets the label, because the new adapter starts with nothing selected.
        onSelectionChanged(0);
    }

    @Override
    public void onSelectionChanged(int count) {
        // Formats the label from the string resource with the current count and the maximum, for
        // example 3 and 9.
        doneButton.setText(getString(R.string.btn_select_done, count, maxCount));
    }

    /**
     * The camera cell.
     */
    @Override
    public void onClick() {
        // Request code 5 is the one onActivityResult checks.
        startActivityForResult(new Intent(this, ChannelCameraActivity.class), 5);
    }

    @Override
    public void onDirSelected(ImageDirBean floder) {
        // Closes the popup before the grid is rebuilt, so it does not stay on screen over the new
        // folder.
        dirListView.dismiss();
        showDir(floder);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the camera that carries a "path" extra is acted on; a
        // cancel leaves the picker open.
        if (requestCode == 5 && resultCode == RESULT_OK && data != null && data.getStringExtra("path") != null) {
            ArrayList<String> selected = new ArrayList<String>(adapter.getSelectedPaths());
            // A full selection loses its last pick to make room for the photo; with maxCount 9 and
            // 9 chosen, the first 8 are kept plus the photo. The isEmpty check covers a maxCount
            // of 0.
            if (selected.size() >= maxCount && !selected.isEmpty()) {
                selected.remove(selected.size() - 1);
            }
            selected.add(data.getStringExtra("path"));
            // Taking a photo finishes the picker at once; the user does not return to the grid.
            finishWithResult(selected);
        }
    }

    private void finishWithResult(ArrayList<String> paths) {
        Intent data = new Intent();
        data.putStringArrayListExtra("select_Img_List", paths);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                finish();
                break;
            case R.id.app_title_right_tv:
                // Copies the adapter's paths into an ArrayList, because putStringArrayListExtra
                // requires one.
                finishWithResult(new ArrayList<String>(adapter.getSelectedPaths()));
                break;
            case R.id.id_choose_dir:
                // Before the scan completes there is no folder to list, so the tap is ignored.
                if (dirs.isEmpty()) {
                    break;
                }
                View contentView = LayoutInflater.from(this).inflate(R.layout.img_select_list_dir, null);
                // A new popup is made on every tap, spanning the full screen width and 7/10 of its
                // height.
                dirListView = new DirListView(SApplication.screenWidth, SApplication.screenHeight * 7 / 10, dirs, contentView);
                dirListView.setDirSelectListener(this);
                // Anchored at the bottom and lifted by dirText's height so the popup sits just
                // above the folder bar.
                dirListView.showAtLocation(dirText, Gravity.BOTTOM, 0, dirText.getHeight());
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
        return null;
    }
}
