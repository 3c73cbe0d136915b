/*
 * Shows the images passed in through the launching intent as a swipeable full-screen pager, one
 * fragment per URL, with a page counter and an optional delete button in the title bar. The URL,
 * id, thumbnail and icon lists are shared by the adapter and the deletion code and must stay
 * aligned by index. Each deletion removes the current index from all of them and sets a fresh
 * adapter. Leaving through back, a photo tap or the left title button returns the remaining paths
 * and ids plus the collected deleted icon paths as an OK result. For type 1, a deletion is first
 * confirmed by the server in a background task.
 */
package com.privivia.channel.ui.channel;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.MemberProfilePresenter;
import com.privivia.channel.base.BaseFragmentActivity;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.ImageIconBean;
import com.privivia.channel.fragment.ImageDetailFragment;
import com.privivia.channel.network.http.FileLogger;
import com.privivia.channel.network.http.JsonHttpClient;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.view.LazyViewpager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImagePagerActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Bundle key for the current page index, saved in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String STATE_POSITION = "STATE_POSITION";

    /**
     * Image URLs shown by the pager. Index i of imageIds, thumbnailPaths and channelIcons
     * describes the same image, so any removal must hit every non-null list at the same index.
     */
    private ArrayList<String> imageUrls;
    private ArrayList<String> imageIds;

    /**
     * Set from the "type" extra. With -1, a delete happens at once. With 0 or 1, at least one
     * image must remain and a confirm dialog is shown first. Type 1 also deletes on the server.
     */
    private int                    type          = -1;
    private LazyViewpager          viewPager;
    private TextView               indicatorView;
    private MemberProfilePresenter helper;
    /**
     * Icon paths taken from channelIcons as images are removed. They are returned and broadcast
     * under the "url" extra.
     */
    private ArrayList<String>      deletedUrls;
    /**
     * Page to open first; a saved instance state overrides the "image_index" extra.
     */
    private int                    imageIndex;
    private ArrayList<String>      thumbnailPaths;
    private ArrayList<ImageIconBean> channelIcons;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_detail_pager);
        helper = new MemberProfilePresenter(this);
        imageIndex = getIntent().getIntExtra("image_index", 0);
        channelIcons = (ArrayList<ImageIconBean>) getIntent().getSerializableExtra("channelIconList");
        imageUrls = getIntent().getStringArrayListExtra("image_urls");
        imageIds = getIntent().getStringArrayListExtra("image_urls_id");
        thumbnailPaths = getIntent().getStringArrayListExtra("extra_thumbnailpaths");
        deletedUrls = new ArrayList<>();

        indicatorView = (TextView) findViewById(R.id.indicator);

        // In delete mode the title bar carries the counter, such as 1 of N, and the separate
        // indicator view is hidden.
        if (getIntent().getBooleanExtra("is_delete", false)) {
            indicatorView.setVisibility(View.GONE);
            setTitleBarStyle(R.string.title_preview, R.string.title_delete);
            setTitleText(getString(R.string.vp_indicator, 1, imageUrls == null ? 0 : imageUrls.size()));
        } else {
            setTitle(R.string.title_preview);
            setTitleBarStyle(R.string.title_preview, -1);
        }
        type = getIntent().getIntExtra("type", -1);
        viewPager = (LazyViewpager) findViewById(R.id.pager);
        ImageDetailPagerAdapter adapter = new ImageDetailPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        // The counter starts at page 1 of the adapter count; later values come only from
        // onPageSelected.
        String text = getString(R.string.vp_indicator, 1, viewPager.getAdapter().getCount());
        indicatorView.setText(text);

        viewPager.setOnPageChangeListener(new LazyViewpager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                // Position is zero-based, so the label shows position + 1; for example, position 2
                // of 5 images reads as 3 of 5.
                String text = getString(R.string.vp_indicator, position + 1, viewPager.getAdapter().getCount());
                indicatorView.setText(text);
                if (getIntent().getBooleanExtra("is_delete", false)) {
                    setTitleText(text);
                }
                // For every attached child page that holds an image view, a new PhotoViewAttacher
                // resets the display matrix so zoom does not carry over between pages. A tap on
                // the photo closes the screen with the result. Exceptions while attaching are
                // printed and that page is skipped.
                for (int i = 0, j = viewPager.getChildCount(); i < j; i++) {
                    ImageView photoView = (ImageView) viewPager.getChildAt(i).findViewById(R.id.image);
                    if (photoView != null)
                        try {
                            PhotoViewAttacher mAttacher = new PhotoViewAttacher(photoView);
                            mAttacher.getDisplayMatrix().reset();
                            mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                                @Override
                                public void onPhotoTap(View view, float x, float y) {
                                    finishWithResult(deletedUrls);
                                }
                            });
                            mAttacher.setScaleType(ImageView.ScaleType.MATRIX);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                }
            }
        });
        // After recreation, the restored index replaces the intent's starting page before the
        // pager is positioned.
        if (savedInstanceState != null) {
            imageIndex = savedInstanceState.getInt(STATE_POSITION);
        }

        viewPager.setCurrentItem(imageIndex);
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);
        // Optional screen coordinates of the tapped thumbnail, divided by the display size to get
        // pivot fractions. For example, x 540 on a 1080-pixel-wide display gives 0.5.
        int[] location = getIntent().getIntArrayExtra("location");
        if (null != location) {
            float startX = (float)location[0] / getWindowManager().getDefaultDisplay().getWidth();
            float startY = (float)location[1] / getWindowManager().getDefaultDisplay().getHeight();
            playOpenAnimation(findViewById(R.id.fl_image), startX, startY);
        }
    }

    /**
     * Scales the view from zero to full size over 500 ms around the given pivot fractions of its
     * own size. Once scaling ends, the title view is made visible and faded in.
     */
    private void playOpenAnimation(View openView, float startX, float startY) {
        ScaleAnimation scale = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
                Animation.RELATIVE_TO_SELF, startX, Animation.RELATIVE_TO_SELF, startY);
        scale.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}

            @Override public void onAnimationEnd(Animation animation) {
                View mBackRecommend =  findViewById(R.id.login_app_title);
                mBackRecommend.setVisibility(View.VISIBLE);
                mBackRecommend.startAnimation(AnimationUtils.loadAnimation(ImagePagerActivity.this, R.anim.alpha_in));
            }

            @Override public void onAnimationRepeat(Animation animation) {}

        });
        scale.setDuration(500);
        openView.startAnimation(scale);
    }

    /**
     * Removes the current image from every list and records its icon path when icon beans exist.
     * If no image is left, the screen closes with the result. Otherwise a new adapter is set and
     * the pager steps back one page: deleting index 3 lands on index 2, and deleting index 0 stays
     * at 0. imageUrls and thumbnailPaths must be non-null here.
     */
    private void setContentBackground() {
        int currentItem = viewPager.getCurrentItem();
        imageUrls.remove(currentItem);
        if (imageIds != null)
            imageIds.remove(currentItem);
        if(channelIcons != null)    deletedUrls.add(channelIcons.remove(currentItem).getIconPath());
        thumbnailPaths.remove(currentItem);
        if (imageUrls.isEmpty()) {
            finishWithResult(deletedUrls);
        } else {
            ImageDetailPagerAdapter adapter = new ImageDetailPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(adapter);
            indicatorView = (TextView) findViewById(R.id.indicator);

            String text = getString(R.string.vp_indicator, currentItem > 1 ? currentItem - 1
                                                                           : 1,
                viewPager.getAdapter().getCount());

            indicatorView.setText(text);
            setTitleText(text);
            viewPager.setCurrentItem(currentItem > 0 ? currentItem - 1 : 0);
        }
    }

    /**
     * Returns the remaining URL list under "path", the ids under "msgid" and the deleted icon
     * paths under "url" as RESULT_OK, then finishes.
     */
    private void finishWithResult(ArrayList<String> deletedUrls) {
        Intent intent = new Intent();
        intent.putStringArrayListExtra("path", imageUrls);
        intent.putStringArrayListExtra("msgid", imageIds);
        intent.putStringArrayListExtra("url", deletedUrls);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithResult(deletedUrls);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the current page index is kept across recreation.
        outState.putInt(STATE_POSITION, viewPager.getCurrentItem());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Asks the runtime to run pending finalizers and a collection once the screen is
        // destroyed.
        System.runFinalization();
        System.gc();
    }

    @Override
    public void finish() {
        super.finish();
        // Swaps the default exit transition for a scale-out animation, so every path that finishes
        // this screen, finishWithResult included, shrinks it away.
        overridePendingTransition(0, R.anim.scale_center_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_title_left_tv:
                finishWithResult(deletedUrls);
                break;
            // With type -1 the current image is removed at once. For other types, a single
            // remaining image is never deleted and a type-specific toast is shown instead, with an
            // empty message for types other than 0 and 1. With two or more images, a confirm
            // dialog appears.
            case R.id.app_title_right_tv: {
                String msg = "";
                if (type == -1) {
                    deleteAndBroadcast();
                } else {
                    if (type == 1)
                        msg = "请保留至少一张图片作为头像";
                    else if (type == 0)
                        msg = "请保留至少一张图片作为频道封面";

                    if (imageUrls.size() <= 1) {
                        SApplication.showToastText(msg);
                    } else {
                        showDeleteConfirm();
                    }
                }
                break;
            }
        }
    }

    private void showDeleteConfirm() {
        // On confirmation, type 1 sends the current image's id to the server and removes the page
        // only after success, so imageIds must be non-null for that type. Other types remove the
        // page locally and broadcast.
        AppUtils.showConfirmDialog(this, R.string.dialog_msg_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if (type == 1)
                    new DeleteIconTask().execute(imageIds.get(viewPager.getCurrentItem()));
                else
                    deleteAndBroadcast();
            }
        }, new int[0]);
    }

    /**
     * Removes the current image, then broadcasts the updated lists with the same extras as the
     * activity result so other screens can follow the change. If that was the last image,
     * finishWithResult has already run before the broadcast.
     */
    private void deleteAndBroadcast() {
        setContentBackground();
        Intent intent = new Intent("action_delete_channel_icon");
        intent.putStringArrayListExtra("path", imageUrls);
        intent.putStringArrayListExtra("msgid", imageIds);
        intent.putStringArrayListExtra("url", deletedUrls);
        sendBroadcast(intent);
    }

    /**
     * Builds pages directly from the shared lists, so any change to those lists needs a new
     * adapter, as setContentBackground does.
     */
    private class ImageDetailPagerAdapter extends FragmentStatePagerAdapter {
        public ImageDetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return imageUrls == null ? 0 : imageUrls.size();
        }

        @Override
        public Fragment getItem(int position) {
            String url = imageUrls.get(position);
            // Each page gets the URL and thumbnail at its own index, plus two local path strings
            // from the intent that are the same for every page.
            return ImageDetailFragment.newInstance(ImagePagerActivity.this, imageUrls.get(position),
                thumbnailPaths.get(position), getIntent().getStringExtra("extra_thumbnailpaths_local"),
                getIntent().getStringExtra("extra_paths_local"));
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and recreate existing fragments when the data
            // changes, instead of keeping pages for removed images.
            return PagerAdapter.POSITION_NONE;
        }

    }

    @Override
    public Object getParam(int nSubscibId) {
        return null;
    }

    @Override
    public void onResult(Object objResult, int nSubscibId) {

    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

    /**
     * Posts the icon id to the delete endpoint off the main thread. On success, it removes the
     * page that was current when the task was created and asks other screens to refresh.
     */
    class DeleteIconTask extends AsyncTask<String, Void, Integer> {
        /**
         * Captured when the task is constructed, so a swipe during the request does not change
         * which image is removed.
         */
        private final int position = viewPager.getCurrentItem();

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(String... params) {
            return deleteIcon(params);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            onDeleteResult(integer);
        }

        /**
         * Returns 0 only when the JSON reply has success set to true. A false flag shows a
         * delete-failure toast. A parse error or other exception shows a server toast and is
         * written to the file log with the endpoint. Both cases return 1.
         */
        protected Integer deleteIcon(String... params) {
            HashMap<String, String> keyValuePair = new HashMap<>();
            keyValuePair.put("userIconId", params[0]);
            String  url    = "https://api.service.example/user/icon/del";
            String result = JsonHttpClient.postStringMap(keyValuePair, url);
            try {
                JSONObject obj    = new JSONObject(result);
                if(obj.getBoolean("success"))   return 0;
                else    SApplication.showToast(Integer.valueOf(R.string.toast_delete_failure));
            } catch (Exception e) {
                e.printStackTrace();
                SApplication.showToast(Integer.valueOf(R.string.toast_server_exception));
                FileLogger.getInstance().logException(e, "服务忙，请稍后再连接" + url);
            }
            return 1;
        }

        protected void onDeleteResult(Integer integer) {
            super.onPostExecute(integer);
            if (integer == 0) {
                // Moves back to the captured page first, because setContentBackground deletes
                // whatever page is current.
                viewPager.setCurrentItem(position);
                setContentBackground();
                // Broadcasts a profile-change action with type 5 in the extra.
                Intent broadcast = new Intent("com.privivia.channel.constant.ACTION_MODIFY_MYINFO");
                broadcast.putExtra("type", 5);
                sendBroadcast(broadcast);
            }
        }
    }
}
