/*
 * Pages through five VideoPageView instances built once in onCreate and held in pageViews. The
 * adapter adds and removes these same instances rather than inflating new ones, and each page
 * selection loads the entry of videoUrls at that index into the selected page.
 */
package com.privivia.channel.ui.smalltownstory;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.BaseActivity;
import com.privivia.channel.view.VideoPageView;

import java.util.ArrayList;
import java.util.List;

public class XC_VideoViewPagerActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    ImagePagerAdapter adapter;
    List<VideoPageView> pageViews =new ArrayList<VideoPageView>();
    /**
     * Indexed by page position when a page is selected; with five pages only indices 0 to 4 are
     * read.
     */
    private String[] videoUrls={"http://media1.example/d8262f747341ca9726dd0811999882b1",
            "http://media2.example/a245267c1bb5b670f7d9c7ff589895f6",
            "http://media1.example/9cb03f4c1333e9680407375e4bcab886",
            "http://media1.example/d8262f747341ca9726dd0811999882b1",
            "http://media1.example/9cb03f4c1333e9680407375e4bcab886",
            "http://media2.example/a245267c1bb5b670f7d9c7ff589895f6"};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_pager);
        viewPager=(ViewPager)findViewById(R.id.viewpager);

        // All five pages exist up front, and the pager's page count comes from this list.
        for(int i=0;i<5;i++){
            VideoPageView pageView=new VideoPageView(this);
            pageViews.add(pageView);
        }
        adapter=new ImagePagerAdapter(this,pageViews);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);
        viewPager.setCurrentItem(0);
    }

    @Override
    public Object getParam(int key) {
        return null;
    }

    @Override
    public void onResult(Object result, int key) {

    }

    @Override
    protected ChannelPresenter getController() {
        return null;
    }
/*
* 当前页面滚动时调用
* */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }
    /*
    * 滚动之后调用
    * */
    @Override
    public void onPageSelected(int position) {
        // Each page plays the URL at its own position.
        pageViews.get(position).loadVideo(videoUrls[position]);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * instantiateItem returns the page view itself as the key object, which lets isViewFromObject
     * compare by identity.
     */
    class ImagePagerAdapter extends PagerAdapter{
        Context context;
        List<VideoPageView> pages;

        public ImagePagerAdapter(Context context,List<VideoPageView> pages){
            this.context=context;
            this.pages=pages;
        }

        @Override
        public int getCount() {
            // A null list counts as having no pages.
            return pages!=null?pages.size():0;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0==arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
             // Removes the view held in the list at this position, the same view instantiateItem adds.
             container.removeView(pages.get(position));

        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The stored view is used, not a copy; destroyItem removes it from the container when
            // the pager drops the page, so it has no parent when it is added again here.
            VideoPageView videoPageView=pages.get(position);
            container.addView(videoPageView);
            return videoPageView;
        }
    }
}
