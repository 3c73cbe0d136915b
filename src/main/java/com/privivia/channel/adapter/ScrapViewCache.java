/*
 * Keeps recycled item views in one SparseArray per view type, keyed by the position each view last
 * showed, and hands them back preferring a view from the same position. setViewTypeCount must run
 * first, because it creates the piles that the other methods index. scrapActiveViews moves active
 * views into their piles and then prunes each pile to the number of active slots.
 */
package com.privivia.channel.adapter;

import android.os.Build;
import android.util.SparseArray;
import android.view.View;

public class ScrapViewCache {
    @SuppressWarnings("unchecked")
    private SparseArray<View>[] mScrapViews;
    private int mViewTypeCount;
    /**
     * The pile for type 0, used directly when there is only one type.
     */
    private SparseArray<View> mCurrentScrap;
    /**
     * Parallel to mActiveViewTypes: slot i holds a view and its type. A type of -1 marks a slot
     * whose view has already been scrapped.
     */
    private View[] mActiveViews = new View[0];
    private int[] mActiveViewTypes = new int[0];

    public void setViewTypeCount(int viewTypeCount) {
        if (viewTypeCount < 1) {
            throw new IllegalArgumentException("Can't have a viewTypeCount < 1");
        }
        SparseArray<View>[] scrapViews = new SparseArray[viewTypeCount];
        for (int i = 0; i < viewTypeCount; i++) {
            scrapViews[i] = new SparseArray<View>();
        }
        mViewTypeCount = viewTypeCount;
        mCurrentScrap = scrapViews[0];
        mScrapViews = scrapViews;
    }

    /**
     * Checks a slot's type before its view is scrapped. Only negative values are rejected, and
     * subclasses can override this check.
     */
    protected boolean isValidPosition(int position) {
        return position >= 0;
    }

    /**
     * With more than one type, a type outside 0 to count - 1 yields null instead of throwing.
     */
    View getScrapView(int position, int type) {
        if (mViewTypeCount == 1) {
            return retrieveFromScrap(mCurrentScrap, position);
        } else if (type >= 0 && type < mScrapViews.length) {
            return retrieveFromScrap(mScrapViews[type], position);
        }
        return null;
    }

    void addScrapView(View scrap, int position, int type) {

        if (mViewTypeCount == 1) {
            mCurrentScrap.put(position, scrap);
        } else {
            mScrapViews[type].put(position, scrap);
        }

        // The call is guarded because setAccessibilityDelegate exists only from API 14. Clearing
        // the delegate keeps a scrapped view from carrying its previous item's delegate.
        if (Build.VERSION.SDK_INT >= 14) {
            scrap.setAccessibilityDelegate(null);
        }
    }

    void scrapActiveViews() {
        final View[] activeViews = mActiveViews;
        final int[] activeViewTypes = mActiveViewTypes;
        final boolean multipleScraps = mViewTypeCount > 1;

        SparseArray<View> scrapViews = mCurrentScrap;

        // Walks the slots from last to first and clears each slot as it goes, so each view is
        // scrapped only once.
        for (int i = activeViews.length - 1; i >= 0; i--) {
            final View victim = activeViews[i];
            if (victim != null) {
                int whichScrap = activeViewTypes[i];

                activeViews[i] = null;
                activeViewTypes[i] = -1;

                if (isValidPosition(whichScrap)) {

                    if (multipleScraps) {
                        // With several types the pile is chosen per view; with one type every view
                        // goes into the current pile.
                        scrapViews = mScrapViews[whichScrap];
                    }
                    // The key is the slot index i, which retrieveFromScrap later matches against
                    // the requested position.
                    scrapViews.put(i, victim);

                    if (Build.VERSION.SDK_INT >= 14) {
                        victim.setAccessibilityDelegate(null);
                    }
                }
            }
        }

        pruneScrapViews();
    }

    private void pruneScrapViews() {
        final int maxViews = mActiveViews.length;
        final int viewTypeCount = mViewTypeCount;
        final SparseArray<View>[] scrapViews = mScrapViews;

        for (int i = 0; i < viewTypeCount; ++i) {
            final SparseArray<View> scrapPile = scrapViews[i];
            int size = scrapPile.size();

            // SparseArray keeps its keys sorted, so removing from the end drops the highest
            // positions. Example: a pile of 5 with 3 active slots gives extras of 2 and removes
            // the entries at indexes 4 and 3. If the pile is no larger than maxViews, extras is
            // zero or negative and nothing is removed.
            final int extras = size - maxViews;
            size--;
            for (int j = 0; j < extras; j++) {
                scrapPile.remove(scrapPile.keyAt(size--));
            }
        }
    }

    static View retrieveFromScrap(SparseArray<View> scrapViews, int position) {
        int size = scrapViews.size();
        if (size > 0) { // Prefer the view scrapped at the same position, else take the last one
            View result;
            for (int i = 0; i < size; i++) {
                final int key = scrapViews.keyAt(i);
                result = scrapViews.get(key);
                if (key == position) {
                    scrapViews.remove(key);
                    return result;
                }
            }
            // When no key matches, the entry at the last index, which holds the highest position,
            // is taken and removed. An empty pile returns null.
            int index = size - 1;
            result = scrapViews.valueAt(index);
            scrapViews.remove(scrapViews.keyAt(index));
            return result;
        }
        return null;
    }
}
