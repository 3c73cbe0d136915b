package com.privivia.channel.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

public abstract class RecyclingPagerAdapter extends PagerAdapter {
	
    private final ScrapViewCache pageRecycler;
    
    public RecyclingPagerAdapter() {
        this(new ScrapViewCache());
    }

    RecyclingPagerAdapter(ScrapViewCache viewRecycler) {
        pageRecycler = viewRecycler;
        // The count is read here, during construction, so a subclass override must not depend on
        // its own fields, which are not yet assigned.
        pageRecycler.setViewTypeCount(getViewTypeCount());
    }


    /**
     * Notify that the data set has changed and force reset.
     */
    @Override
	public void notifyDataSetChanged() {
		// Active views are moved to scrap before the pager asks for new pages, so they can be
		// reused by the rebuilt items.
		pageRecycler.scrapActiveViews();
    	super.notifyDataSetChanged();
    }

    @Override
	public final Object instantiateItem(ViewGroup container, int position) {
        int viewType = getItemViewType(position);
        View view = null;
        if (viewType != AdapterView.ITEM_VIEW_TYPE_IGNORE) {
            // The scrap view may be null; getView2 must then create a fresh view.
            View recycleView = pageRecycler.getScrapView(position, viewType);
            view = getView2(position, recycleView, container);
        } else {
            view = getView2(position, null, container);
        }
        // The returned view is also the page key, which isViewFromObject compares by identity.
        container.addView(view);
        return view;
    }

    @Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        // The type is recomputed from the position, so it must still match the type the view was
        // created with or it lands in the wrong scrap pool.
        int viewType = getItemViewType(position);
        if (viewType != AdapterView.ITEM_VIEW_TYPE_IGNORE) {
            pageRecycler.addScrapView(view, position, viewType);
        }
    }


    /**
     * @see android.support.v4.view.PagerAdapter#isViewFromObject(View, Object)
     */
    @Override
	public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


    /**
     * Returns the view for the page at the given position.
     * 
     * @param position
     *            The position of the page.
     * @param convertView
     *            A recycled view of the same view type, or null if there is none.
     * @param parent
     *            The container the view will be added to.
     * @return A View corresponding to the data at the specified position.
     */
    public abstract View getView2(int position, View convertView, ViewGroup parent);


    /**
     * Returns the view type of the page at the given position, or
     * {@link AdapterView#ITEM_VIEW_TYPE_IGNORE} to skip recycling for it.
     */
    public int getItemViewType(int position) {
        return 0;
    }


    /**
     * Returns the number of view types; read once when the adapter is created.
     */
    public int getViewTypeCount() {
        return 1;
    }
	
}
