/*
 * Wraps an HTTP client that talks to Instagram's private v1 API while presenting itself as the
 * Android app. Each request is built from a TreeMap of fields, passed through RequestSigner and
 * signBody, then sent by post or get against baseUrl. Cookies and the CSRF token from the login
 * response are persisted through SessionStore and Prefs, and every later request reuses them. The
 * *Async methods run the blocking calls on a new thread and hand results back through the
 * Activity's UI thread. login should run first, because logout, unfollow and the friendship lists
 * read the user id and token that it stores.
 */
package com.torbevel.instagram.unfollowforins.api;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.Gson;
import com.torbevel.instagram.unfollowforins.MyApplication;
import com.torbevel.instagram.unfollowforins.ServiceException;
import com.torbevel.instagram.unfollowforins.bean.AllUsers;
import com.torbevel.instagram.unfollowforins.bean.BaseResponse;
import com.torbevel.instagram.unfollowforins.bean.LoginResponse;
import com.torbevel.instagram.unfollowforins.bean.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class InstagramApi {

    /**
     * Sent as User-Agent on every request; the device maker and model come from the running phone,
     * and the rest is fixed text.
     */
    private static final String userAgent = "Instagram 7.16.0 Android (18/4.3; 360dpi; 1080x1920; " + Build.MANUFACTURER + "; " + Build.MODEL + "; armani; qcom; en_US)";

    private Gson gson = new Gson();

    private OkHttpClient httpClient;

    /**
     * Constructed with the API object, so a uuid is generated and stored on first use if Prefs has
     * none.
     */
    private SessionStore session = new SessionStore();

    /**
     * If building the client throws, the exception is swallowed and httpClient stays null, so
     * later calls to execute would fail.
     */
    public InstagramApi() {
        try {
            httpClient = new OkHttpClient().newBuilder().connectTimeout(10L, TimeUnit.SECONDS)
                    .readTimeout(10L, TimeUnit.SECONDS)
                    .cookieJar(new CookieJar() {
                        @Override
                        public void saveFromResponse(HttpUrl httpUrl, List<Cookie> cookies) {
                            String url = httpUrl.url().toString();
                            // Only responses to the login endpoint update the stored cookies and
                            // token. Cookies from any other response are dropped.
                            if (url.contains("accounts/login/")) {
                                session.saveCookies(cookies);
                                saveCsrfToken(cookies);
                            }
                        }

                        @Override
                        public List<Cookie> loadForRequest(HttpUrl httpUrl) {
                            // Returns a fresh list on every request, and an empty list when
                            // nothing is stored or the stored cookies cannot be read.
                            List<Cookie> cookies = session.loadCookies();
                            if (cookies != null) {
                                List<Cookie> copy = new ArrayList<>();
                                for (int i = 0; i < cookies.size(); i++) {
                                    copy.add(cookies.get(i));
                                }
                                return copy;
                            } else return new ArrayList<Cookie>();
                        }
                    }).build();

        } catch (Exception ignored) {
        }
    }

    /**
     * Runs login off the UI thread, then calls the callback on the UI thread. If login throws, the
     * callback receives whatever response holds, which is null when the throw happened inside
     * login.
     */
    public void loginAsync(final Activity activity, final String username, final String password, final LoginCallback callback) {
        new Thread(new Runnable() {
            LoginResponse response;

            @Override
            public void run() {
                try {
                    response = login(username, password);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onLoginResult(response);
                        }
                    });
                } catch (Exception e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onLoginResult(response);
                        }
                    });
                }
            }
        }).start();
    }

    public SessionStore getSession() {
        return this.session;
    }

    /**
     * login
     *
     * @param username
     * @param password
     * @return LoginResponse
     */
    public LoginResponse login(String username, String password) {
        // TreeMap keeps the fields sorted by key, so the payload passed to RequestSigner has the
        // same field order on every call.
        Map<String, String> data = new TreeMap<>();
        data.put("device_id", this.deviceId());
        data.put("guid", this.session.getUuid());
        // A new random phone id is generated on each call rather than stored.
        data.put("phone_id", SessionStore.generateUuid(true));
        data.put("username", username);
        data.put("password", password);
        data.put("login_attempt_count", "0");
        String body = RequestSigner.buildPayload(data);
        String resp = this.post("accounts/login/", InstagramApi.signBody(body));
        Logger.logError(resp);
        LoginResponse response = gson.fromJson(resp, LoginResponse.class);
        // The user id is stored only when the response carries a logged-in user. Later calls read
        // it back through session.getUserId().
        if (response.logged_in_user != null) {
            long userId = response.logged_in_user.getPk();
            session.setUserId(userId);
        }
        return response;
    }

    /**
     * Fire-and-forget: the finally block clears the local session even when the logout request
     * fails or throws.
     */
    public void logoutAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    logout();
                } catch (Exception ignored) {
                } finally {
                    getSession().clear();
                }
            }
        }).start();
    }

    public BaseResponse logout() {
        Map<String, String> data = new TreeMap<>();
        data.put("_uuid", session.getUuid());
        data.put("_uid", String.valueOf(session.getUserId()));
        // The CSRF token saved by saveCsrfToken during login; it defaults to an empty string when
        // no login has stored one.
        data.put("_csrftoken", Prefs.getString(MyApplication.getInstance(), "token", ""));
        data.put("device_id", deviceId());
        data.put("guid", session.getUuid());
        data.put("phone_id", SessionStore.generateUuid(true));
        String body = RequestSigner.buildPayload(data);

        String resp = post("accounts/logout/", signBody(body));
        return gson.fromJson(resp, BaseResponse.class);
    }

    /**
     * Always reports back on the UI thread. If unfollow throws, the callback receives null.
     */
    public void unfollowAsync(final Activity activity, final long userId, final UnfollowCallback callback) {
        new Thread(new Runnable() {
            BaseResponse response;

            @Override
            public void run() {
                try {
                    response = unfollow(userId);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onUnfollowResult(response);
                        }
                    });
                } catch (Exception e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onUnfollowResult(response);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * unFollow  by  userId
     *
     * @param userId
     * @return response
     */
    public BaseResponse unfollow(long userId) {
        // Reads the uuid, user id and token that login stored, so it assumes a prior successful
        // login.
        Map<String, String> data = new TreeMap<>();
        data.put("_uuid", session.getUuid());
        data.put("_uid", String.valueOf(session.getUserId()));
        data.put("_csrftoken", Prefs.getString(MyApplication.getInstance(), "token", ""));
        data.put("user_id", String.valueOf(userId));
        String body = RequestSigner.buildPayload(data);
        // The target id goes both in the URL path and in the signed body.
        String resp = post("friendships/destroy/" + userId + "/", signBody(body));
        return gson.fromJson(resp, BaseResponse.class);

    }

    /**
     * load fans not follow you
     *
     * @param activity
     * @param userId
     * @param callback
     */
    public void loadNonFollowersAsync(final Activity activity, final long userId, final UsersCallback callback) {
        // Fetches every follower page, then every following page, and keeps each followed user
        // absent from the followers list. For example, following {A,B,C} and followers {B} yield
        // {A,C}.
        new Thread(new Runnable() {
            AllUsers result;
            List<User> followers;
            List<User> following;

            @Override
            public void run() {
                try {
                    followers = fetchFollowers(userId);
                    following = fetchFollowing(userId);
                    result = new AllUsers();
                    // When both lists are present, result.users holds the difference computed
                    // below, even if that difference is empty.
                    if (followers != null && following != null) {
                        result.users = new ArrayList<>();
                        for (User user : following) {
                            // contains relies on User's equals to match the same account across
                            // the two lists.
                            if (!followers.contains(user)) {
                                result.users.add(user);
                            }
                        }
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onUsersLoaded(result);
                        }
                    });
                } catch (ServiceException e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure();
                        }
                    });
                } catch (Exception e) {
                    Logger.log("exception", e.getLocalizedMessage());
                    followers = null;
                    following = null;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onUsersLoaded(result);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Follows next_max_id cursors until a page returns none. For example, pages with 200, 200 and
     * 50 users, where only the last lacks next_max_id, give 450 users in three requests.
     */
    private List<User> fetchFollowers(Long userId) throws ServiceException, IOException {
        List<User> fullUsers = new ArrayList<>();
        String nextId = null;
        do {
            AllUsers response = fetchFollowersPage(userId, nextId);
            fullUsers.addAll(response.users);
            nextId = response.next_max_id;
        } while (nextId != null);


        return fullUsers;
    }

    private AllUsers fetchFollowersPage(Long userId, String maxId) throws ServiceException, IOException {
        // The stored CSRF token is sent as rank_token; max_id is appended only for pages after the
        // first.
        String url = "friendships/" + userId + "/followers/?ig_sig_key_version=4&rank_token=" + Prefs.getString(MyApplication.getInstance(), "token", "");
        if (maxId != null) {
            url += "&max_id=" + maxId;
        }
        String resp = get(url);
        return gson.fromJson(resp, AllUsers.class);
    }

    private List<User> fetchFollowing(Long userId) throws ServiceException, IOException {
        List<User> fullUsers = new ArrayList<>();
        String nextId = null;
        do {
            AllUsers response = fetchFollowingPage(userId, nextId);
            fullUsers.addAll(response.users);
            nextId = response.next_max_id;
        } while (nextId != null);
        return fullUsers;
    }

    private AllUsers fetchFollowingPage(Long userId, String maxId) throws ServiceException, IOException {
        String url = "friendships/" + userId + "/following/?ig_sig_key_version=4&rank_token=" + Prefs.getString(MyApplication.getInstance(), "token", "");
        if (maxId != null) {
            url += "&max_id=" + maxId;
        }

        String resp = get(url);
        return gson.fromJson(resp, AllUsers.class);
    }

    public static String signBody(String payload) {
        // The signed body is RequestSigner.sign of the payload with a fixed key, then a dot, then
        // RequestSigner.encode of the same payload.
        return "ig_sig_key_version=4&signed_body=" + RequestSigner.sign(payload, "YOUR_SIGNATURE_KEY") + "." + RequestSigner.encode(payload);
    }

    public String deviceId() {
        // The Android secure ANDROID_ID prefixed with "android-", so it stays the same across
        // calls on one device install.
        String android_id = Settings.Secure.getString(MyApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        return "android-" + android_id;
    }


    /**
     * The base of every request: the Prefs key "api_url", or the Instagram v1 API by default.
     */
    private String baseUrl() {
        return Prefs.getString(MyApplication.getInstance(), "api_url", "https://i.instagram.com/api/v1/");
    }

    /**
     * Throws ServiceException when the reply text contains login_required, which lets callers tell
     * an expired session apart from I/O errors.
     */
    public String get(String what) throws ServiceException, IOException {
        Request request = new Request.Builder().header("Connection", "close").header("Accept", "*/*").header("Content-type", "application/x-www-form-urlencoded; charset=UTF-8").header("Cookie2", "$Version=1").header("Accept-Language", "en-US").header("User-Agent", userAgent).url(baseUrl() + what).build();

        Response response = execute(request);
        String data = response.body().string();
        if (data != null && data.contains("login_required")) {
            throw new ServiceException();
        }

        return data;
    }


    /**
     * Any failure while sending or reading is caught, and null is returned to the caller instead
     * of an exception.
     */
    public String post(String what, String payload) {
        RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=UTF-8"), payload);

        Request request = new Request.Builder().url(baseUrl() + what).header("Connection", "close").header("Accept", "*/*").header("Content-type", "application/x-www-form-urlencoded; charset=UTF-8").header("Cookie2", "$Version=1").header("Accept-Language", "en-US").header("User-Agent", userAgent).post(body).build();

        try {
            return execute(request).body().string();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stores the value of the first cookie named csrftoken under the Prefs key "token", but only
     * when it is non-empty. The loop stops at that cookie either way.
     */
    private void saveCsrfToken(List<Cookie> cookies) {

        for (Cookie cookie : cookies) {
            if (cookie.name().equals("csrftoken")) {
                try {
                    String token = cookie.value();
                    if (token != null && token.length() > 0) {
                        Prefs.putString(MyApplication.getInstance(), "token", token);
                    }
                } catch (Exception ignored) {
                }
                break;
            }
        }
    }

    /**
     * Blocking call, so it must not run on the UI thread; the *Async methods move it onto a worker
     * thread.
     */
    private Response execute(Request request) throws IOException {

        return httpClient.newCall(request).execute();
    }

}
