/*
 * logged_in_user stays null on a failed login, which MainActivity tests for.
 */
package com.torbevel.instagram.unfollowforins.bean;

public class LoginResponse extends BaseResponse {
    public User logged_in_user;
}
