/*
 * Keeps the session state in Prefs: a device uuid, the logged-in user id, and the cookie list from
 * login, stored as Java-serialized SerializableCookie objects encoded in Base64. Nothing is held
 * in fields, so separate instances see the same stored session. The constructor makes sure a uuid
 * exists, and clear resets all three values for logout.
 */
package com.torbevel.instagram.unfollowforins.api;

import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import com.torbevel.instagram.unfollowforins.MyApplication;
import com.torbevel.instagram.unfollowforins.bean.SerializableCookie;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.Cookie;

/**
 * SessionStore
 */
public class SessionStore {
    /**
     * Returns a random UUID string, with its hyphens removed when withHyphens is false.
     */
    public static String generateUuid(boolean withHyphens) {
        String uuid = UUID.randomUUID().toString();
        return withHyphens ? uuid : uuid.replaceAll("-", "");
    }

    /**
     * Wraps each cookie in SerializableCookie, serializes the array, encodes the bytes as Base64,
     * and stores the text under "cookies". If an IOException occurs, nothing is written.
     */
    public void saveCookies(List<Cookie> cookieslist) {
        SerializableCookie[] myCookies = new SerializableCookie[cookieslist.size()];
        for (int i = 0; i < cookieslist.size(); i++) {
            myCookies[i] = new SerializableCookie(cookieslist.get(i));
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos;
        try {
            oos = new ObjectOutputStream(bos);
            oos.writeObject(myCookies);
            // The byte array is taken before close; ObjectOutputStream.writeObject has already
            // pushed the object data through to bos.
            byte[] cookies = bos.toByteArray();
            oos.close();
            bos.close();
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            Base64OutputStream b64 = new Base64OutputStream(bao, Base64.DEFAULT);
            b64.write(cookies);
            b64.close();
            bao.close();
            String result = new String(bao.toByteArray());

            Prefs.putString(MyApplication.getInstance(), "cookies", result);
        } catch (IOException e) {
            Logger.log("1122","1122");
            Logger.log("1122",e.getLocalizedMessage());
            return;
        }
    }

    public boolean isLoggedIn() {
        // Both the stored token and a non-zero user id are required. clear resets the user id to
        // 0, so it ends a login state even if a token remains.
        boolean ready = Prefs.getString(MyApplication.getInstance(), "token", null) != null;
        return ready && this.getUserId() != 0L;
    }

    public void setUuid(String uuid) {
        Prefs.putString(MyApplication.getInstance(), "uuid", uuid);
    }

    public Long getUserId() {
        return Prefs.getLong(MyApplication.getInstance(), "userId", 0L);
    }

    public String getUuid() {
        return Prefs.getString(MyApplication.getInstance(), "uuid", null);
    }

    /**
     * The uuid is set to null and not regenerated here. A new uuid appears only when a later
     * SessionStore is constructed.
     */
    public void clear() {
        this.setUuid(null);
        this.setUserId(0L);
        this.clearCookies();
    }

    /**
     * Creates and saves a uuid only when none is stored, so the same uuid survives restarts until
     * clear runs.
     */
    public SessionStore() {
        if (this.getUuid() == null) {
            this.setUuid(SessionStore.generateUuid(true));
        }
    }

    public void setUserId(Long userId) {
        Prefs.putLong(MyApplication.getInstance(), "userId", userId);
    }

    public void clearCookies() {
        // Storing null through SharedPreferences removes the key, so loadCookies then falls back
        // to its default.
        Prefs.putString(MyApplication.getInstance(), "cookies", null);
    }

    /**
     * Reverses saveCookies: Base64-decodes the stored text, deserializes the array, and unwraps
     * each cookie. It returns null if nothing is stored or decoding fails.
     */
    public List<Cookie> loadCookies() {
        String cookiesString = Prefs.getString(MyApplication.getInstance(), "cookies", "{}");
        byte[] bytes = cookiesString.getBytes();
        // A length of 2 matches the "{}" default returned when no cookies are stored. A length of
        // 0 covers an empty stored value.
        if (bytes.length == 0 || bytes.length == 2) {
            return null;
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        InputStream stream = new Base64InputStream(bis, Base64.DEFAULT);
        ObjectInputStream ois;
        List<Cookie> cookies = new ArrayList<>();
        try {
            ois = new ObjectInputStream(stream);
            SerializableCookie[] cl = (SerializableCookie[]) ois.readObject();
            for (int i = 0; i < cl.length; i++) {
                cookies.add(cl[i].getCookie());
            }
            return cookies;
        } catch (IOException e) {
            Logger.logError("getcookies");
            return null;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

}
