/*
 * Expandable-list base adapter that gives each position an entry animation once, after
 * startAnimations is called, using either a bottom slide-in or a center scale, with scale as the
 * default.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;

import com.privivia.channel.R;

import java.util.HashMap;

public abstract class AnimatedExpandableAdapter extends BaseExpandableListAdapter {

	private Animation inAnimation;
	private Animation scaleAnimation;
	private boolean animationEnabled;
	/**
	 * A missing or true entry lets a position animate; after it animates the entry becomes false.
	 * The key is whatever position subclasses pass in.
	 */
	private HashMap<Integer, Boolean> animatedPositions = new HashMap<Integer, Boolean>();
	/**
	 * 0 slides in from the bottom, 1 scales from the center; other values set no animation but
	 * still mark the position as done.
	 */
	private int animationStyle = 1;

	public AnimatedExpandableAdapter(Context context) {

	}

	/**
	 * Start animations if needed.
	 */
	public void startAnimations() {
		// Only the first call refreshes the list.
		if (!animationEnabled) {
			animationEnabled = true;
			notifyDataSetChanged();
		}
	}

	/**
	 * Animate a list item
	 */
	protected void animateItem(int position, View view) {
		if (animationEnabled && (animatedPositions.get(position) == null || animatedPositions.get(position))) {

			// Load animations
			Context context = view.getContext();
			inAnimation = AnimationUtils.loadAnimation(context, R.anim.push_bottom_in_400);
			
			scaleAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_center_in);

			switch (animationStyle) {

			case 0:
				view.setAnimation(inAnimation);
				break;
				
			case 1:
				view.setAnimation(scaleAnimation);
				break;

			}

			animatedPositions.put(position, false);
		}
	}

}
