/*
 * Caches an inflated list-item view and the child views found in it, for adapter getView methods.
 * get inflates a new item when no recycled view is given; otherwise it returns the holder stored
 * in that view's tag. Child lookups run findViewById once per id and are then served from a
 * SparseArray, and the setters return the holder so calls can be chained on one item.
 */
package com.privivia.channel.utils;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privivia.channel.network.imgLoading.ImageLoader;

public class ViewHolder {
	  private final SparseArray<View> views;
	    private View convertView;
	    private int position;
	 
	    private ViewHolder(Context context, ViewGroup parent, int layoutId, int position) {
	        this.position = position;
	        this.views = new SparseArray<View>();
	        // Inflated against parent so the layout params fit it, but not attached, because the
	        // adapter returns the view itself.
	        convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
	        // The holder is stored in the view's tag; get relies on this to recover it from a
	        // recycled view.
	        convertView.setTag(this);
	    }
	    /**
	     * 换成缓存的VIew 或用ViewHolder 代替
	     */
	    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
	        if (convertView == null) {
	            return new ViewHolder(context, parent, layoutId, position);
	        }
	        // A recycled view must carry a ViewHolder tag or this cast throws; the position is
	        // updated to the item now being bound.
	        ViewHolder hodler = (ViewHolder) convertView.getTag();
	        hodler.position = position;
	        return hodler;
	    }
	    /** 
	     * 返回convertView
	     */
	    public View getConvertView() {
	        return convertView;
	    }
	 
	    /**
	     * 通过控件的Id获取对于的控件，如果没有则加入views
	     *
	     * @param viewId
	     * @return
	     */
	    @SuppressWarnings("unchecked")
	    public <T extends View> T getView(int viewId) {
	        View view = views.get(viewId);
	        if (view == null) {
	            // A missing id gives null, which is stored but not treated as cached, so it is
	            // looked up again on every call.
	            view = convertView.findViewById(viewId);
	            views.put(viewId, view);
	        }
	 
	        // Unchecked cast: the caller's target type must match the view, or a
	        // ClassCastException appears where the result is used.
	        return (T) view;
	    }
	      /**
	    * 
	    * ViewHolder 内部使用 view 设置了一个tag ： key ,value 是一个SparseArray<View>() , 由于它的查找和插入速度都是晕的
	    * @param view
	    * @param rId 资源ID
	    * @return
	    */
	   @SuppressWarnings("unchecked")
	public static <T extends View> T getChildView(View view, int rId) {
	   	// The view's tag must be null or a SparseArray<View>, so a view whose tag holds a
	   	// ViewHolder can't be passed here.
	   	SparseArray<View> holder = (SparseArray<View>) view.getTag();
	   	if (holder == null) {
	   		holder = new SparseArray<View>();
	   		view.setTag(holder);
	   	}
	   	View childView = holder.get(rId);
	   	if (childView == null) {
	   		childView = view.findViewById(rId);
	   		holder.put(rId, childView);
	   	}
	   	return (T) childView;
	   }
	    /**
	     * 设置TextView的值
	     * @param viewId
	     * @param text
	     * @return
	     */
	    public ViewHolder setText2(int viewId, CharSequence text) {
	        TextView view = getView(viewId);
	        view.setText(text);
	        return this;
	    }
	    /**
	     * 设置TextView的可见性
	     * @param viewId
	     * @param visible
	     * @return
	     */
	    public ViewHolder setVisibility2(int viewId, int visible) {
	        // The view is cast to TextView, so it must be one.
	        TextView view = getView(viewId);
	        view.setVisibility(visible);
	        return this;
	    }
	    public ViewHolder setTextAndColor(int viewId,CharSequence text , int color){
	    	TextView tv = getView(viewId);
	    	tv.setTextColor(color);
	    	tv.setText(text);
	    	return this;
	    }
	    public ViewHolder setTextRes(int viewId , int text){
	    	TextView tv = getView(viewId);
	    	tv.setText(text);
	    	return this;
	    }
	    public ViewHolder setImageRes(int viewId,int res){
	    	ImageView iv = getView(viewId);
	    	iv.setImageResource(res);
	    	return this;
	    }
	    public ViewHolder setBackgroundRes(int viewId,int res){
	    	// The view is cast to ImageView, so it must be an ImageView.
	    	ImageView iv = getView(viewId);
	    	iv.setBackgroundResource(res);
	    	return this;
	    }
	    public int getPosition() {
	        return position;
	    }
	    /**
	     * The url is a path on the device.
	     */
	    public ViewHolder setImageByUrl(int viewId, String url) {
	        ImageView view = getView(viewId);
	        // Loading is handed to ImageLoader with the item's context.
	        ImageLoader.displayLocalImage(convertView.getContext(), url, view);
	        return this;
	    }
}
