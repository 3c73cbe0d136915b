// Stand-in for jd-alexander's LikeButton OnLikeListener (JitPack only, not served by Maven Central): told when
// the button is turned on (liked) or off (unLiked) by a tap.
package com.like;

public interface OnLikeListener {

    void liked(LikeButton likeButton);

    void unLiked(LikeButton likeButton);
}
