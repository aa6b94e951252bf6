/*
 * Equality and hashCode use only pk, so List.remove in MainActivity finds a user by pk even if the
 * username differs.
 */
package com.torbevel.instagram.unfollowforins.bean;

/**
 * One account of a follow list; two users are the same account when their pk is.
 */
public class User {
    public long pk;
    public String username;

    public long getPk() {
        return pk;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof User && ((User) o).pk == pk;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(pk);
    }
}
