/*
 * Single factory whose holder comes back as Object, so callers cast it.
 */
package com.privivia.channel.view.convenient_banner;

/**
 * Makes the holder (a BannerHolder) that builds and fills one page of a ConvenientBanner.
 */
public interface HolderCreator {
    Object createHolder();
}
