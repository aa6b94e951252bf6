/*
 * MainActivity reads only users; a null list shows no rows.
 */
package com.torbevel.instagram.unfollowforins.bean;

import java.util.List;

/**
 * One page of a follow list; next_max_id is null on the last page.
 */
public class AllUsers {
    public List<User> users;
    public String next_max_id;
}
