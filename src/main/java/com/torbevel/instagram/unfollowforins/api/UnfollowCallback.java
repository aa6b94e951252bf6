package com.torbevel.instagram.unfollowforins.api;

import com.torbevel.instagram.unfollowforins.bean.BaseResponse;

/**
 * Called on the UI thread; the result is null if unfollow throws.
 */
public interface UnfollowCallback {
    void onUnfollowResult(BaseResponse result);
}
