/*
 * Shows a read-only or locally editable pager of image URLs with an optional intro animation and
 * returns the remaining URLs to the caller. onCreate builds PreviewPagerAdapter over imageUrls and
 * thumbnailPaths and restores the page. If the Intent has "extra_rect" and an existing file at
 * "path", it decodes that file into previewImage, slides it down from half a screen above while
 * rotating it, then fades it out and reveals the pager and title bar through showContentWithFade.
 * Otherwise showContentWithFade runs at once. The delete button removes the current entry without
 * confirmation. Back, the left button and removing the last image return the remaining URLs under
 * "path".
 */
package com.privivia.channel.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.privivia.channel.base.BaseFragmentActivity;
import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.fragment.ImageDetailFragment;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.Rotate3dAnimation;
import com.privivia.channel.view.LazyViewpager;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImagePagerActivity2 extends BaseFragmentActivity implements View.OnClickListener {
    private ArrayList<String> imageUrls;
    private ArrayList<String> thumbnailPaths;
    private LazyViewpager viewPager;
    private TextView indicatorText;
    private int currentIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_detail_pager2);
        backgroundView=findViewById(R.id.fl_image);
        previewImage= (ImageView) findViewById(R.id.iv_create);
        setTitleText(getString(R.string.title_preview));
        setTitleBarStyle(R.string.title_preview, -1);
        // Only the button's text and colour change in delete mode; onClick handles the right
        // button whether or not the flag is set.
        if (getIntent().getBooleanExtra("is_delete",false)){
            Button button= (Button) findViewById(R.id.app_title_right_tv);
            button.setTextColor(Color.WHITE);
            button.setText(R.string.title_delete);
        }
        currentIndex = getIntent().getIntExtra("image_index", 0);
        imageUrls = getIntent().getStringArrayListExtra("image_urls");
        thumbnailPaths = getIntent().getStringArrayListExtra("extra_thumbnailpaths");
        viewPager = (LazyViewpager) findViewById(R.id.pager);
        PreviewPagerAdapter pagerAdapter = new PreviewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        indicatorText = (TextView) findViewById(R.id.indicator);
        // Indicator text is "n of total" with n starting at 1.
        String text = getString(R.string.vp_indicator, 1, viewPager.getAdapter().getCount());
        indicatorText.setText(text);
        viewPager.setOnPageChangeListener(new LazyViewpager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                String text = getString(R.string.vp_indicator, arg0 + 1, viewPager.getAdapter().getCount());
                indicatorText.setText(text);
                // Resets zoom on every loaded page view except the child whose index equals the
                // selected position, and makes a tap on it close the viewer.
                int childCount = viewPager.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    if (i != arg0) {
                        ImageView imageView = (ImageView) viewPager.getChildAt(i).findViewById(R.id.image);
                        if (imageView != null) {
                            try {
                                PhotoViewAttacher photoViewAttacher = new PhotoViewAttacher(imageView);
                                photoViewAttacher.getDisplayMatrix().reset();
                                photoViewAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                                    @Override
                                    public void onPhotoTap(View view, float x, float y) {
                                        // finish() is called directly here, so closing by a tap
                                        // sets no result, unlike back or the left button.
                                        finish();
                                    }
                                });
                                photoViewAttacher.setScaleType(ImageView.ScaleType.MATRIX);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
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
        // A saved position from a recreated activity overrides the Intent's index.
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("STATE_POSITION");
        }
        viewPager.setCurrentItem(currentIndex);
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);
        int[] loc = getIntent().getIntArrayExtra("location");
        int[] rect = getIntent().getIntArrayExtra("extra_rect");
        if (rect!=null){
            // rect[0] later serves as the decode width and, halved, as the rotation centre x;
            // rect[1] is the preview's height.
            rectLeft=rect[0];
            rectHeight=rect[1];
            ViewGroup.LayoutParams layoutParams=previewImage.getLayoutParams();
            // The preview is made as tall as the source rect so the intro starts at the
            // thumbnail's height.
            if (layoutParams!=null){
                layoutParams.height=rectHeight;
                previewImage.setLayoutParams(layoutParams);
            }
            String path=getIntent().getStringExtra("path");
            // The intro runs only when the full-size file exists on disk; otherwise the content is
            // shown directly.
            if (new File(path).exists()){
                findViewById(R.id.v_bg).startAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha_in));
                // The bitmap is decoded with the rect's two values as size hints rather than at
                // full resolution.
                previewImage.setImageDrawable(new BitmapDrawable(getResources(), AppUtils.decodeBitmapScaled(path,rectLeft,rectHeight)));
                // true makes the set's animations share its interpolator.
                AnimationSet alphaSet = new AnimationSet(true);
                ScaleAnimation scaleAnimation = new ScaleAnimation(1, 1,(float)0.5,1,
                        Animation.RELATIVE_TO_SELF, (float)0.5,
                        Animation.RELATIVE_TO_SELF, 0);
                // Offset from the screen centre to the thumbnail's top; it needs location. It is
                // built only when location is present and is never added to the set.
                TranslateAnimation translateAnimation = loc == null ? null : new TranslateAnimation(0, 0,-(SApplication.screenHeight/2-rectHeight/2 - loc[1]),0);
                // Starts the preview half a screen above its final place and slides it down. For
                // example, screenHeight 1920 gives a start offset of -960 pixels.
                TranslateAnimation translateAnimation2 = new TranslateAnimation(0, 0,-SApplication.screenHeight/2,0);
                translateAnimation2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {

                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        Animation animEnd=AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha_out);
                        animEnd.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation arg0) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation arg0) {

                            }

                            @Override
                            public void onAnimationEnd(Animation arg0) {
                                previewImage.setVisibility(View.GONE);
                            }
                        });
                        previewImage.startAnimation(animEnd);
                        showContentWithFade();
                    }
                });
                // Tilts the preview from 15 to 0 around half the rect's width and height while it
                // slides.
                Rotate3dAnimation rotate = new Rotate3dAnimation(15, 0,rectLeft/2,rectHeight/2
                 ,1.0f,
                        true);
                // Duration set on the set applies to both animations added after it, so slide and
                // tilt finish together.
                alphaSet.setDuration(500);
                alphaSet.addAnimation(translateAnimation2);
                alphaSet.addAnimation(rotate);
                previewImage.startAnimation(alphaSet);
            } else {
                showContentWithFade();
            }
        } else {
            showContentWithFade();
        }

    }
    /**
     * Declared after onCreate but assigned at its start; showContentWithFade and the intro depend
     * on them.
     */
    private View backgroundView;
    private ImageView previewImage;
    private int rectLeft;
    private int rectHeight;
    /**
     * Runs at the end of the intro or immediately when there is no intro. It hides the preview,
     * fades in the pager's container and then fades in the title bar.
     */
    private void showContentWithFade() {
        previewImage.setVisibility(View.GONE);
        backgroundView.setVisibility(View.VISIBLE);
        Animation animation=AnimationUtils.loadAnimation(this,R.anim.alpha_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // Hides the preview again after the fade, in case the intro's own fade-out has not
                // finished yet.
                previewImage.setVisibility(View.GONE);
            }
        });
        backgroundView.startAnimation(animation);
        View view = findViewById(R.id.login_app_title);
        view.setVisibility(View.VISIBLE);
        Animation alphaInAni = AnimationUtils.loadAnimation(this,R.anim.alpha_in);
        view.startAnimation(alphaInAni);
    }
    private class PreviewPagerAdapter extends FragmentStatePagerAdapter {
        public PreviewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // A missing URL list gives an empty pager rather than a crash.
            return imageUrls == null ? 0 : imageUrls.size();
        }

        @Override
        public Fragment getItem(int position) {
            // thumbnailPaths must be at least as long as imageUrls; every page receives the same
            // two local-path extras.
            return ImageDetailFragment.newInstance(ImagePagerActivity2.this, imageUrls.get(position), thumbnailPaths
                    .get(position), getIntent().getStringExtra("extra_thumbnailpaths_local"), getIntent().getStringExtra("extra_paths_local"));
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes a data change rebuild every page instead of reusing fragments at
            // shifted positions.
            return POSITION_NONE;
        }
    }

    /**
     * Removes the same index from both lists so they stay aligned; removing the last image closes
     * the activity with the result.
     */
    private void removeCurrentImage() {
        int index=viewPager.getCurrentItem();
        imageUrls.remove(index);
        thumbnailPaths.remove(index);
        if (imageUrls.isEmpty()) {
            finishWithResult();
        } else {
            // A fresh adapter forces all pages to be rebuilt from the shortened lists.
            PreviewPagerAdapter pagerAdapter = new PreviewPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            indicatorText = (TextView) findViewById(R.id.indicator);
            String text = getString(R.string.vp_indicator,
                    index>1 ? index - 1 : 1 ,
                    viewPager.getAdapter().getCount());
            indicatorText.setText(text);
            // Lands on the page before the removed one, or on 0 if the first was removed. For
            // example, removing index 3 of 4 leaves 3 pages and shows index 2.
            viewPager.setCurrentItem(index>0 ? index-1:0);
        }
    }

    /**
     * Only the remaining URLs are returned, always as RESULT_OK.
     */
    private void finishWithResult() {
        Intent data = new Intent();
        data.putStringArrayListExtra("path", imageUrls);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back returns the current list instead of cancelling.
        finishWithResult();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the page index that onCreate restores under the same key.
        outState.putInt("STATE_POSITION", viewPager.getCurrentItem());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Asks the VM to run pending finalizers and a garbage collection after teardown.
        System.runFinalization();
        System.gc();
    }

    @Override
    public void finish() {
        super.finish();
        // Applies no enter animation and scale_center_out as the exit transition for every way of
        // closing.
        overridePendingTransition(0, R.anim.scale_center_out);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.app_title_left_tv:
                finishWithResult();
                break;
            case R.id.app_title_right_tv:
                // Removes the current image immediately, with no confirmation and no minimum
                // count.
                removeCurrentImage();
                break;
        }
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
}
