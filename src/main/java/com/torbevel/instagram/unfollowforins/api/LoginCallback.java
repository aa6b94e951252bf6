/*
 * Receives the result of loginAsync, delivered on the UI thread.
 */
package com.torbevel.instagram.unfollowforins.api;

import com.torbevel.instagram.unfollowforins.bean.LoginResponse;

public interface LoginCallback{
    public void onLoginResult(LoginResponse result);
}
