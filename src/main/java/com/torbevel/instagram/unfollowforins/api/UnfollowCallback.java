package com.torbevel.instagram.unfollowforins.api;

import com.torbevel.instagram.unfollowforins.bean.BaseResponse;

/**
 * Called on the UI thread, only when unfollow completes without an exception.
 */
public interface UnfollowCallback {
    void onUnfollowResult(BaseResponse result);
}
