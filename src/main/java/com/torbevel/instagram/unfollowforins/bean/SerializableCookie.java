/*
 * Copies every attribute of an okhttp3.Cookie into final fields so that Java serialization can
 * store it, and getCookie rebuilds an equal Cookie from those fields.
 */
package com.torbevel.instagram.unfollowforins.bean;

import java.io.Serializable;

import okhttp3.Cookie;

/**
 * Serializable copy of an okhttp3.Cookie, so that SessionStore can keep cookies in Prefs.
 */
public class SerializableCookie implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String value;
    private final long expiresAt;
    private final String domain;
    private final String path;
    private final boolean secure;
    private final boolean httpOnly;
    private final boolean hostOnly;
    private final boolean persistent;

    public SerializableCookie(Cookie cookie) {
        name = cookie.name();
        value = cookie.value();
        expiresAt = cookie.expiresAt();
        domain = cookie.domain();
        path = cookie.path();
        secure = cookie.secure();
        httpOnly = cookie.httpOnly();
        hostOnly = cookie.hostOnly();
        persistent = cookie.persistent();
    }

    public Cookie getCookie() {
        Cookie.Builder builder = new Cookie.Builder().name(name).value(value).path(path);
        // A host-only cookie must go through hostOnlyDomain; using domain would make it match
        // subdomains and differ from the original.
        if (hostOnly) {
            builder.hostOnlyDomain(domain);
        } else {
            builder.domain(domain);
        }
        // Setting expiresAt on the builder makes the cookie persistent, so it is set only for
        // persistent cookies, and a session cookie stays a session cookie.
        if (persistent) {
            builder.expiresAt(expiresAt);
        }
        if (secure) {
            builder.secure();
        }
        if (httpOnly) {
            builder.httpOnly();
        }
        return builder.build();
    }
}
