/*
 * Shows the image URLs passed in the launching Intent as a swipeable full-screen gallery and
 * reports the remaining and removed entries back to the caller. onCreate reads several
 * index-aligned lists from the extras (URLs, ids, thumbnails, icon beans), puts DetailPagerAdapter
 * over imageUrls and opens at the requested or saved page. A delete tap goes through onClick, then
 * confirmDelete or deleteChannelIcon, then deleteCurrentImage. For pageType 1 a DeleteIconTask
 * asks the server first and removes the image locally only after it succeeds. Back, the left title
 * button, a photo tap and removing the last image all leave through finishWithResult.
 */
package com.privivia.channel.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.privivia.channel.base.BaseFragmentActivity;
import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.ImageIconBean;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.activity2.MemberProfilePresenter;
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
    private ArrayList<String> imageUrls;
    private ArrayList<String> imageUrlIds;
    private ArrayList<String> thumbnailPaths;
    private LazyViewpager viewPager;
    private TextView indicatorView;
    private int currentIndex;
    /**
     * Defaults to -1 when the "type" extra is absent; -1 deletes at once with no confirmation,
     * while 0 and 1 need more than one image and a confirm dialog.
     */
    private int pageType=-1;
    private MemberProfilePresenter iconHelper;
    /**
     * Holds the channel icon ids of removed entries, taken from channelIcons, not URLs; it stays
     * empty when no "channelIconList" extra was given.
     */
    private ArrayList<String> deletedUrls;
    private ArrayList<ImageIconBean> channelIcons;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_detail_pager);
        iconHelper=new MemberProfilePresenter(this);
        currentIndex = getIntent().getIntExtra("image_index", 0);
        // Unchecked cast of the serialized extra; the result is null when the caller did not
        // supply the list.
        channelIcons= (ArrayList<ImageIconBean>) getIntent().getSerializableExtra("channelIconList");
        imageUrls = getIntent().getStringArrayListExtra("image_urls");
        imageUrlIds = getIntent().getStringArrayListExtra("image_urls_id");
        thumbnailPaths = getIntent().getStringArrayListExtra("extra_thumbnailpaths");
        deletedUrls=new ArrayList<String>();
        indicatorView = (TextView) findViewById(R.id.indicator);
        // In delete mode the title bar takes over the "n of total" text and the separate indicator
        // is hidden.
        if (getIntent().getBooleanExtra("is_delete",false)){
            indicatorView.setVisibility(View.GONE);
            setTitleBarStyle(R.string.title_preview,R.string.title_delete);
            // Guards against a missing URL list so the title reads 1 of 0 instead of throwing.
            setTitleText(getString(R.string.vp_indicator, 1, imageUrls == null ? 0:imageUrls.size()));
        }else{
            setTitle(R.string.title_preview);
            setTitleBarStyle(R.string.title_preview, -1);
        }
        pageType=getIntent().getIntExtra("type",-1);
        viewPager = (LazyViewpager) findViewById(R.id.pager);
        DetailPagerAdapter pagerAdapter = new DetailPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        String text = getString(R.string.vp_indicator, 1, viewPager.getAdapter().getCount());
        indicatorView.setText(text);
        viewPager.setOnPageChangeListener(new LazyViewpager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                // The pager position is zero-based, so it is shifted by one for display: page 0 of
                // 5 shows as 1 of 5.
                String text = getString(R.string.vp_indicator, arg0 + 1, viewPager.getAdapter().getCount());
                indicatorView.setText(text);
                if (getIntent().getBooleanExtra("is_delete", false)) {
                    setTitleText(text);
                }
                // Each loaded page view gets a fresh PhotoViewAttacher with its display matrix
                // reset, so pages left behind drop their zoom. Its tap listener closes the viewer
                // with the result.
                int childCount = viewPager.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    ImageView imageView = (ImageView) viewPager.getChildAt(i).findViewById(R.id.image);
                    if (imageView != null) {
                        try {
                            PhotoViewAttacher photoViewAttacher = new PhotoViewAttacher(imageView);
                            photoViewAttacher.getDisplayMatrix().reset();
                            photoViewAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                                @Override
                                public void onPhotoTap(View view, float x, float y) {
                                    finishWithResult(deletedUrls);
                                }
                            });
                            photoViewAttacher.setScaleType(ImageView.ScaleType.MATRIX);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // A saved position from a recreated activity overrides the index from the Intent.
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("STATE_POSITION");
        }
        viewPager.setCurrentItem(currentIndex);
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);
        // The tapped position is turned into a fraction of the screen to serve as the scale pivot.
        // For example, loc {540, 960} on a 1080x1920 display gives pivots 0.5 and 0.5, so the
        // content grows from the centre.
        int[] loc = getIntent().getIntArrayExtra("location");
        if (loc != null) {
            playEnterAnimation(findViewById(R.id.fl_image), (float) loc[0] / getWindowManager().getDefaultDisplay().getWidth(), (float) loc[1] / getWindowManager().getDefaultDisplay().getHeight());
        }
    }

    // Scales the content in from the tapped position, then fades in the title bar
    private void playEnterAnimation(View fl_RootView, float scaleXOrigin, float scaleYOrigin) {
        // Both axes grow from 0 to full size around the pivot, given as fractions of the view's
        // own size.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, scaleXOrigin, Animation.RELATIVE_TO_SELF, scaleYOrigin);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // The title bar is only revealed once the scale-in ends, so it does not scale with
                // the content.
                View view = findViewById(R.id.login_app_title);
                view.setVisibility(View.VISIBLE);
                Animation alphaInAni = AnimationUtils.loadAnimation(ImagePagerActivity.this,R.anim.alpha_in);
                view.startAnimation(alphaInAni);
            }
        });
        scaleAnimation.setDuration(500);
        fl_RootView.startAnimation(scaleAnimation);
    }
    /**
     * Builds one ImageDetailFragment per URL. It reads the activity's lists live, so it must be
     * replaced after a removal.
     */
    private  class DetailPagerAdapter extends FragmentStatePagerAdapter {
        public DetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return imageUrls == null ? 0 : imageUrls.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every existing fragment as gone on a data
            // change, so pages are rebuilt instead of reused at shifted positions.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            String to=imageUrls.get(position);
            // thumbnailPaths must hold at least as many entries as imageUrls. The two local-path
            // extras are the same for every page.
            return ImageDetailFragment.newInstance(ImagePagerActivity.this, imageUrls.get(position), thumbnailPaths
                    .get(position), getIntent().getStringExtra("extra_thumbnailpaths_local"), getIntent().getStringExtra("extra_paths_local"));
        }
    }

    /**
     * Removes the current index from every list that is present so they stay aligned. imageUrls
     * and thumbnailPaths must be non-null here, while ids and icon beans are optional.
     */
    private void deleteCurrentImage() {
        int index=viewPager.getCurrentItem();
        imageUrls.remove(index);
        if (imageUrlIds!=null)
            imageUrlIds.remove(index);
        if (channelIcons!=null)
            deletedUrls.add(channelIcons.remove(index).getChannelIconId());
        thumbnailPaths.remove(index);
        if (imageUrls.isEmpty()) {
            // Removing the last image ends the activity at once with the result.
            finishWithResult(deletedUrls);
        } else {
            // A new adapter is set instead of notifying the old one, which forces every page to be
            // recreated from the shortened lists.
            DetailPagerAdapter pagerAdapter = new DetailPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            indicatorView = (TextView) findViewById(R.id.indicator);
            String text = getString(R.string.vp_indicator,
                    index>1 ? index - 1 : 1 ,
                    viewPager.getAdapter().getCount());
            indicatorView.setText(text);
            setTitleText(text);
            // Moves to the page before the removed one, or stays at 0 when the first was removed.
            // For example, removing index 2 of 5 leaves 4 pages and shows index 1.
            viewPager.setCurrentItem(index>0 ? index-1:0);
        }
    }

    /**
     * Result extras are the remaining URLs ("path"), the remaining ids ("msgid", possibly null)
     * and the removed icon ids ("url"). The result is always RESULT_OK.
     */
    private void finishWithResult(ArrayList<String> deletedUrls) {
        Intent data = new Intent();
        data.putStringArrayListExtra("path", imageUrls);
        data.putStringArrayListExtra("msgid", imageUrlIds);
        data.putStringArrayListExtra("url", deletedUrls);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back returns the current lists as an OK result instead of the default cancel.
        finishWithResult(deletedUrls);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the page index that onCreate reads back under the same key.
        outState.putInt("STATE_POSITION", viewPager.getCurrentItem());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Asks the VM to run pending finalizers and a garbage collection once the activity is torn
        // down.
        System.runFinalization();
        System.gc();
    }

    @Override
    public void finish() {
        super.finish();
        // Replaces the default exit transition with no enter animation and scale_center_out for
        // this activity.
        overridePendingTransition(0, R.anim.scale_center_out);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.app_title_left_tv:
                finishWithResult(deletedUrls);
                break;
            // The right title button is the delete action.
            case R.id.app_title_right_tv:
                String msg="";
                // For pageType -1, deleteChannelIcon runs right away, even on the last image.
                if (pageType == -1) {
                    deleteChannelIcon();
                    break;
                }
                if (pageType == 1) {
                    msg="请保留至少一张图片作为头像";
                }else if (pageType == 0) {
                    msg="请保留至少一张图片作为频道封面";
                }
                // For the other types one image must remain. With one left, a toast explains this
                // instead of opening the dialog, using the avatar message for type 1 and the cover
                // message for type 0.
                if (imageUrls.size()>1) {
                    confirmDelete();
                } else {
                   SApplication.showToastText(msg);
                }
                break;
        }
    }

    /**
     * On confirm, type 1 starts a server delete for the id of the current page, so imageUrlIds
     * must be present. Any other type removes the image locally and broadcasts.
     */
    private void confirmDelete() {
        AppUtils.showConfirmDialog(this, R.string.dialog_msg_delete,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (pageType == 1) {
                    new DeleteIconTask().execute(imageUrlIds.get(viewPager.getCurrentItem()));
                }else {
                    deleteChannelIcon();
                }
            }
        });
    }

    /**
     * Removes the current image, then broadcasts the updated lists under the same keys as the
     * activity result. If that removal emptied the list, finish has already been called but the
     * broadcast is still sent.
     */
    private void deleteChannelIcon() {
        deleteCurrentImage();
        Intent intent = new Intent("action_delete_channel_icon");
        intent.putStringArrayListExtra("path", imageUrls);
        intent.putStringArrayListExtra("msgid", imageUrlIds);
        intent.putStringArrayListExtra("url", deletedUrls);
        sendBroadcast(intent);
    }

    @Override
    public Object getParam(int page) {
        return null;
    }

    @Override
    public void onResult(Object view, int page) {

    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }

    /**
     * Posts the icon delete off the main thread and applies it locally in onPostExecute.
     */
    class DeleteIconTask extends AsyncTask<String, Integer, Integer> {
        /**
         * Captured when the task is constructed, on the main thread, so the result applies to the
         * page that was current at confirm time even if the user swipes meanwhile.
         */
        private final int position = viewPager.getCurrentItem();

        @Override
        protected Integer doInBackground(String... values) {
            return requestDelete(values);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onDeleteResult(result);
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Returns 0 only when the JSON reply has success true; a false flag, an unparseable or
         * null reply, or any thrown exception yields 1 after a toast.
         */
        protected Integer requestDelete(String values[]) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("userIconId", values[0]);
            String urlString = "https://api.channel-app.example/user/icon/del";
            String data = JsonHttpClient.postStringMap(map,urlString);
            try {
                JSONObject ret = new JSONObject(data);
                if (ret.getBoolean("success")) {
                    return 0;
                } else {
                    SApplication.showToast(R.string.toast_delete_failure);
                }
            } catch (Exception e) {
                e.printStackTrace();
                SApplication.showToast(R.string.toast_server_exception);
                // The logged message carries the request URL so the failing endpoint can be
                // identified.
                FileLogger.getInstance().logException(e, "服务忙，请稍后再连接" + urlString);
            }
            return 1;
        }

        protected void onDeleteResult(Integer result) {
            super.onPostExecute(result);
            if (result == 0) {
               // Goes back to the captured page first, because deleteCurrentImage removes whatever
               // index is current.
               viewPager.setCurrentItem(position);
               deleteCurrentImage();
                // Tells other screens the user's info changed, with type 5 in the extras.
                Intent intent = new Intent("com.privivia.channel.constant.ACTION_MODIFY_MYINFO");
                intent.putExtra("type",5);
                sendBroadcast(intent);
            }
        }
    }
}
