/*
 * The status and message every answer carries; MainActivity treats status "ok" as success.
 */
package com.torbevel.instagram.unfollowforins.bean;

public class BaseResponse {
    public String status;
    public String message;
}
