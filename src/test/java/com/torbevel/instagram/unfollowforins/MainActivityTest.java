/*
 * Runs MainActivity under Robolectric against a local InstagramServer whose URL is written into
 * Prefs as api_url, so each test drives the real activity, api calls and stored session end to
 * end. setUp builds a fixed follow graph and clears the stored session, so every test starts
 * logged out. Tests then press buttons or tap rows, and waitFor pumps the main looper until the
 * asynchronous callbacks have updated the list, the toast or the session.
 */
package com.torbevel.instagram.unfollowforins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.torbevel.instagram.unfollowforins.api.InstagramApi;
import com.torbevel.instagram.unfollowforins.api.Prefs;
import com.torbevel.instagram.unfollowforins.api.SessionStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import instagram.InstagramServer;

/**
 * Each job started from MainActivity, against the stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private InstagramServer server;
    private long me;
    private long dave;

    @Before
    public void setUp() throws Exception {
        server = new InstagramServer();
        me = server.addAccount("me", "secret");
        long alice = server.addAccount("alice", "a");
        long bob = server.addAccount("bob", "b");
        long carol = server.addAccount("carol", "c");
        dave = server.addAccount("dave", "d");
        long erin = server.addAccount("erin", "e");
        // Two pages of each list: carol follows back from the second page of followers.
        for (long followed : new long[]{carol, alice, dave, erin}) {
            // Two users make one page. Following, in insertion order, pages as [carol, alice],
            // [dave, erin], and followers, sorted by pk, as [alice, bob], [carol]. Reading only
            // the first followers page would wrongly list carol, so the expected dave and erin
            // prove that both pages of both lists were read.
            server.follow(me, followed);
        }
        for (long follower : new long[]{alice, bob, carol}) {
            server.follow(follower, me);
        }
        // Points the api calls made during the test at this server's URL.
        Prefs.putString(MyApplication.getInstance(), "api_url", server.url());
        // Clearing the stored session stops a session left in storage from letting the activity
        // skip its login views.
        new SessionStore().clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void logInListsTheAccountsThatDontFollowBack() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The wrong password gets a fail answer with a message, which onLoginResult shows as a
        // toast while no session is stored.
        logIn(activity, "wrong");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The password you entered is incorrect. Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(new SessionStore().isLoggedIn());

        logIn(activity, "secret");
        // Two rows appear only after every page of both lists has loaded.
        waitFor(() -> rows(activity).size() == 2);
        assertEquals(Arrays.asList("dave", "erin"), rows(activity));
        assertTrue(new SessionStore().isLoggedIn());
    }

    @Test
    public void logInWithoutTheServerShowsAFailure() {
        // With the server stopped the login request can't connect, so the callback gets null and
        // the generic login_failed string is shown rather than a server message.
        server.stop();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        logIn(activity, "secret");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingARowUnfollows() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        logIn(activity, "secret");
        waitFor(() -> rows(activity).size() == 2);

        ListView list = activity.findViewById(R.id.users);
        // Row 0 is dave; the row disappears only after an ok answer, and the server's own follow
        // set confirms the unfollow.
        shadowOf(list).performItemClick(0);
        waitFor(() -> rows(activity).size() == 1);
        assertEquals(Arrays.asList("erin"), rows(activity));
        assertFalse(server.follows(me, dave));
    }

    @Test
    public void unfollowAnsweredWithAnErrorPageStillCallsBack() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Outside /api/v1/ the server answers with its HTML 404 page, which isn't JSON.
        Prefs.putString(MyApplication.getInstance(), "api_url", server.url().replace("api/v1/", ""));
        AtomicBoolean called = new AtomicBoolean();
        // The flag is set only when the callback receives null, so the test proves that the
        // callback runs, with null, even when the body isn't JSON.
        new InstagramApi().unfollowAsync(activity, dave, result -> called.set(result == null));
        waitFor(called::get);
    }

    @Test
    public void logOutShowsTheLoginViews() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        logIn(activity, "secret");
        waitFor(() -> rows(activity).size() == 2);

        activity.findViewById(R.id.logout).performClick();
        // Logout is asynchronous, so the test waits on the stored session; the views already
        // switched at the click.
        waitFor(() -> !new SessionStore().isLoggedIn());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.users).getVisibility());
    }

    @Test
    public void restartListsWithTheStoredSession() {
        MainActivity first = Robolectric.setupActivity(MainActivity.class);
        logIn(first, "secret");
        waitFor(() -> rows(first).size() == 2);

        // A new activity reads the session the first one stored, hides the login views and lists
        // again without a login.
        MainActivity second = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.GONE, second.findViewById(R.id.login).getVisibility());
        waitFor(() -> rows(second).size() == 2);
        assertEquals(Arrays.asList("dave", "erin"), rows(second));

        // Ending the server's sessions leaves the stored cookie stale, so the third activity's
        // list request is refused and its failure callback shows the login views with login_again.
        server.endSessions();
        MainActivity third = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> third.findViewById(R.id.login).getVisibility() == View.VISIBLE);
        assertEquals(third.getString(R.string.login_again), ShadowToast.getTextOfLatestToast());
    }

    private static void logIn(MainActivity activity, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText("me");
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login).performClick();
    }

    /**
     * Reads the rows through the list's adapter, so it sees what the user sees, in row order.
     */
    private static List<String> rows(MainActivity activity) {
        ListView list = activity.findViewById(R.id.users);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add((String) list.getAdapter().getItem(i));
        }
        return rows;
    }

    /** Runs the main looper, where the api's callbacks land, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        // Allows ten seconds. Each round runs the queued main-thread work, then sleeps 20 ms so
        // that the network threads can answer.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
