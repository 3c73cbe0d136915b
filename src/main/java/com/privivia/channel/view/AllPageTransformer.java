/*
 * Applies one of several page animations to ViewPager pages, chosen by the transformType field.
 * The pager calls transformPage for each page with its offset from the current page: 0 when
 * centred, -1 one page to the left, 1 one page to the right. Each case sets scale, pivot,
 * rotation, translation or alpha from that offset, mostly through ViewHelper. Types without a case
 * here, such as DEPTH, leave the page unchanged.
 */
package com.privivia.channel.view;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.nineoldandroids.view.ViewHelper;

public class AllPageTransformer implements ViewPager.PageTransformer {

    public enum TransformType {
        ACCORD,
        DEPTH,
        FLOW,
        ZOOM,
        ZOOM_SMALL,
        ZOOM_OUT,
        ROTATE_DOWN,
        ROTATE_UP
    }

    /**
     * Scratch value written by ROTATE_DOWN on each call; nothing from it carries over between
     * pages.
     */
    private float rotation;
    private TransformType transformType;

    public AllPageTransformer() {
    }

    @Override
    public void transformPage(View view, float position) {
        float translationX = 0.0F;
        // With no type chosen, every page is left untouched.
        if (this.transformType == null) {
            return;
        }
        switch (this.transformType) {
            case ACCORD:
                // ACCORD squeezes pages horizontally like a folding fan; pages more than one step
                // away get a centred pivot and their full width back.
                if (position < -1.0F) {
                    ViewHelper.setPivotX(view, (float) view.getMeasuredWidth() * 0.5F);
                    ViewHelper.setPivotY(view, (float) view.getMeasuredHeight() * 0.5F);
                    ViewHelper.setScaleX(view, 1.0F);
                } else if (position <= 0.0F) {
                    // The left page is hinged on its right edge and shrinks as it leaves: at -0.5
                    // its width is halved.
                    ViewHelper.setPivotX(view, (float) view.getMeasuredWidth());
                    ViewHelper.setPivotY(view, 0.0F);
                    ViewHelper.setScaleX(view, 1.0F + position);
                } else if (position <= 1.0F) {
                    // The right page mirrors it, hinged on its left edge.
                    ViewHelper.setPivotX(view, 0.0F);
                    ViewHelper.setPivotY(view, 0.0F);
                    ViewHelper.setScaleX(view, 1.0F - position);
                } else {
                    ViewHelper.setPivotX(view, (float) view.getMeasuredWidth() * 0.5F);
                    ViewHelper.setPivotY(view, (float) view.getMeasuredHeight() * 0.5F);
                    ViewHelper.setScaleX(view, 1.0F);
                }
                break;
            case FLOW:
                // Turns the page around its vertical axis: -30 degrees at offset 1 and 30 degrees
                // at -1.
                view.setRotationY(-30.0F * position);
                break;
            case ZOOM_SMALL: {
                float scale;
                float alpha = 1.0F;
                if (position >= -1.0F && position <= 1.0F) {
                    // Scale falls with distance but stops at 0.25, and alpha maps scale 0.25..1
                    // onto 0.5..1; at offset 0.5, scale is 0.5 and alpha is (0.25 / 0.75) * 0.5 +
                    // 0.5 ≈ 0.67.
                    scale = Math.max(0.25F, 1.0F - Math.abs(position));
                    alpha = (scale - 0.25F) / 0.75F * 0.5F + 0.5F;
                    float vertMargin = view.getHeight() * (1.0F - scale) / 2.0F;
                    float horzMargin = view.getWidth() * (1.0F - scale) / 2.0F;
                    // The shift pulls the shrunken page back toward the centre: to the right for a
                    // left page and to the left for a right page.
                    if (position < 0.0F) {
                        translationX = horzMargin - vertMargin / 2.0F;
                    } else {
                        translationX = -horzMargin + vertMargin / 2.0F;
                    }
                } else {
                    // Pages more than one step away are reset to full size, full opacity and no
                    // shift, so values from an earlier pass do not stay.
                    scale = 1.0F;
                }
                view.setAlpha(alpha);
                view.setTranslationX(translationX);
                view.setScaleX(scale);
                view.setScaleY(scale);
                break;
            }
            case ROTATE_UP:
                ViewHelper.setPivotX(view, view.getWidth() * 0.5F);
                ViewHelper.setPivotY(view, 0.0F);
                ViewHelper.setTranslationX(view, 0.0F);
                // Pivot at the top centre, turning -15 degrees per page of offset.
                ViewHelper.setRotation(view, -15.0F * position);
                break;
            case ROTATE_DOWN:
                // Pivot at the bottom centre with 20 degrees per page of offset inside the range
                // -1 to 1; pages farther away are set upright.
                if (position < -1.0F) {
                    ViewHelper.setRotation(view, 0.0F);
                } else if (position <= 1.0F) {
                    if (position < 0.0F) {
                        this.rotation = 20.0F * position;
                        ViewHelper.setPivotX(view, (float) view.getMeasuredWidth() * 0.5F);
                        ViewHelper.setPivotY(view, (float) view.getMeasuredHeight());
                        ViewHelper.setRotation(view, this.rotation);
                    } else {
                        this.rotation = 20.0F * position;
                        ViewHelper.setPivotX(view, (float) view.getMeasuredWidth() * 0.5F);
                        ViewHelper.setPivotY(view, (float) view.getMeasuredHeight());
                        ViewHelper.setRotation(view, this.rotation);
                    }
                } else {
                    ViewHelper.setRotation(view, 0.0F);
                }
                break;
            case ZOOM_OUT: {
                // The page grows as it moves away, and alpha 1 - (scale - 1) equals 1 - |offset|:
                // at 0.3, scale is 1.3 and alpha is 0.7. Beyond one page the page is hidden.
                float scale = 1.0F + Math.abs(position);
                ViewHelper.setScaleX(view, scale);
                ViewHelper.setScaleY(view, scale);
                ViewHelper.setPivotX(view, view.getWidth() * 0.5F);
                ViewHelper.setPivotY(view, view.getWidth() * 0.5F);

                float alpha;
                if (!(position < -1.0F) && !(position > 1.0F)) {
                    alpha = 1.0F - (scale - 1.0F);
                } else {
                    alpha = 0.0F;
                }

                ViewHelper.setAlpha(view, alpha);
                break;
            }
            case ZOOM: {
                float scale = 1.0F;
                float alpha;
                if (position >= -1.0F && position <= 1.0F) {
                    // Works like ZOOM_SMALL with a floor of 0.85. The divisor is the span from
                    // 0.85 to 1, so at offset 0.1 scale is 0.9 and alpha is about 0.67.
                    scale = Math.max(0.85F, 1.0F - Math.abs(position));
                    alpha = (scale - 0.85F) / 0.14999998F * 0.5F + 0.5F;
                    float vertMargin = view.getHeight() * (1.0F - scale) / 2.0F;
                    float horzMargin = view.getWidth() * (1.0F - scale) / 2.0F;
                    if (position < 0.0F) {
                        translationX = horzMargin - vertMargin / 2.0F;
                    } else {
                        translationX = -horzMargin + vertMargin / 2.0F;
                    }
                } else {
                    // Outside the range, scale stays 1 and translation stays 0, which resets the
                    // page.
                    alpha = 1.0F;
                }
                view.setAlpha(alpha);
                view.setTranslationX(translationX);
                view.setScaleX(scale);
                view.setScaleY(scale);
                break;
            }
            default:
                break;
        }

    }

}
