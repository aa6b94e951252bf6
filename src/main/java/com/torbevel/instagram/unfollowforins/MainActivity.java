/*
 * Drives the app from one screen. The login button passes the typed credentials to InstagramApi,
 * and the login callback switches to the list and requests the non-followers of the returned pk.
 * The users callback refills nonFollowers and the adapter together, so a row's position indexes
 * the same User in both. A tapped row is unfollowed and dropped from both once the answer's status
 * is ok. On create, a session already stored skips the login views and loads the list at once, and
 * the failure callback returns to the login views.
 */
package com.torbevel.instagram.unfollowforins;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.torbevel.instagram.unfollowforins.api.InstagramApi;
import com.torbevel.instagram.unfollowforins.api.LoginCallback;
import com.torbevel.instagram.unfollowforins.api.UsersCallback;
import com.torbevel.instagram.unfollowforins.bean.AllUsers;
import com.torbevel.instagram.unfollowforins.bean.LoginResponse;
import com.torbevel.instagram.unfollowforins.bean.User;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: logs in, lists the accounts that don't follow back, unfollows a tapped one, logs
 * out.
 */
public class MainActivity extends Activity implements LoginCallback, UsersCallback {

    private InstagramApi api;
    private EditText username;
    private EditText password;
    private Button login;
    private Button logout;
    private ListView users;
    /**
     * Kept parallel to the adapter's rows: entry i is the User whose username is row i, which lets
     * the click listener map a position back to a pk.
     */
    private final List<User> nonFollowers = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        login = findViewById(R.id.login);
        logout = findViewById(R.id.logout);
        users = findViewById(R.id.users);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        users.setAdapter(adapter);

        api = new InstagramApi();
        login.setOnClickListener(v -> api.loginAsync(this, username.getText().toString(), password.getText().toString(), this));
        logout.setOnClickListener(v -> {
            // The views switch back at once, without waiting for the logout request to finish.
            api.logoutAsync();
            showLoggedIn(false);
        });
        users.setOnItemClickListener((parent, view, position, id) -> {
            User user = nonFollowers.get(position);
            api.unfollowAsync(this, user.getPk(), result -> {
                // A null result or any status other than ok leaves the row in place. Removing the
                // User matches on pk through User.equals, and the adapter drops its first row with
                // that username.
                if (result != null && "ok".equals(result.status)) {
                    nonFollowers.remove(user);
                    adapter.remove(user.username);
                }
            });
        });

        boolean loggedIn = api.getSession().isLoggedIn();
        showLoggedIn(loggedIn);
        if (loggedIn) {
            api.loadNonFollowersAsync(this, api.getSession().getUserId(), this);
        }
    }

    private void showLoggedIn(boolean loggedIn) {
        int loginViews = loggedIn ? View.GONE : View.VISIBLE;
        int listViews = loggedIn ? View.VISIBLE : View.GONE;
        username.setVisibility(loginViews);
        password.setVisibility(loginViews);
        login.setVisibility(loginViews);
        logout.setVisibility(listViews);
        users.setVisibility(listViews);
    }

    @Override
    public void onLoginResult(LoginResponse result) {
        if (result != null && result.logged_in_user != null) {
            showLoggedIn(true);
            api.loadNonFollowersAsync(this, result.logged_in_user.getPk(), this);
        } else {
            // A response without a user shows the server's own message, for example the
            // incorrect-password text. A null result means the request itself failed, so the
            // generic string is shown instead.
            Toast.makeText(this, result == null ? getString(R.string.login_failed) : result.message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onUsersLoaded(AllUsers response) {
        // Clearing first makes a reload replace the list rather than add to it. A null response or
        // null users leaves the list empty.
        nonFollowers.clear();
        adapter.clear();
        if (response != null && response.users != null) {
            for (User user : response.users) {
                nonFollowers.add(user);
                adapter.add(user.username);
            }
        }
    }

    @Override
    public void onFailure() {
        Toast.makeText(this, R.string.login_again, Toast.LENGTH_LONG).show();
        showLoggedIn(false);
    }
}
