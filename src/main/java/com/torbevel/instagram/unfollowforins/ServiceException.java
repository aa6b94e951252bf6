package com.torbevel.instagram.unfollowforins;

/**
 * Thrown by InstagramApi.get when the server answers login_required.
 */
public class ServiceException extends Exception {
}
