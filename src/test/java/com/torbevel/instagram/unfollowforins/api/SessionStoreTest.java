/*
 * Checks that cookies saved through SessionStore come back equal. One is a domain cookie that is
 * persistent and secure, the other a host-only session cookie with HttpOnly, so both branches of
 * each SerializableCookie flag are covered.
 */
package com.torbevel.instagram.unfollowforins.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

@RunWith(RobolectricTestRunner.class)
public class SessionStoreTest {

    @Test
    public void storedCookiesComeBackWithAllTheirAttributes() {
        HttpUrl url = HttpUrl.get("https://i.example.com/api/v1/accounts/login/");
        List<Cookie> cookies = Arrays.asList(
                Cookie.parse(url, "csrftoken=abc; Domain=example.com; Path=/; Expires=Wed, 01 Jan 2031 00:00:00 GMT; Secure"),
                Cookie.parse(url, "sessionid=xyz; Path=/api; HttpOnly"));
        SessionStore session = new SessionStore();
        session.saveCookies(cookies);
        // Cookie equality compares every attribute, so a lost flag or a changed expiry fails here.
        assertEquals(cookies, session.loadCookies());
    }
}
