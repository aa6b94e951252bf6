/*
 * Receives the non-followers result, or a failure when the session needs login again.
 */
package com.torbevel.instagram.unfollowforins.api;

import com.torbevel.instagram.unfollowforins.bean.AllUsers;

public interface UsersCallback{
    public void onUsersLoaded(AllUsers response);
    public void onFailure();
}
