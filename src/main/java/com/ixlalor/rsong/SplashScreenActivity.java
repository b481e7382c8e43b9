/*
 * On launch this screen sets up Realm and shared preferences, reads the first stored user and the
 * saved user id, then opens the song list after a 3 second delay. With a connectivity status of 0
 * it goes straight to that delayed redirect. Otherwise it reuses the stored user when both a saved
 * id and a stored user exist, or makes a new id and asks the server to create that user, saving
 * the reply before redirecting. Failures and non-success replies also lead to the song list. The
 * shared handler lets onDestroy cancel a redirect that is still pending.
 */
package com.ixlalor.rsong;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.Response;

public class SplashScreenActivity extends AppCompatActivity {

    private Context mContext;
    private Activity mActivity;
    private Handler handler;
    private User userObj;
    private String userId;

    private static final String TAG = "SplashScreenActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        AppUtils.initRealm(this);
        AppSharedPref.init(getApplicationContext());
        mContext = this;
        mActivity = this;

        userObj = User.getUser();
        userId = AppSharedPref.read(AppSharedPref.CURRENT_USERID, "");

        // A status of 0 skips the server entirely, so no user is created on this launch.
        if (NetworkUtils.getConnectivityStatus(mContext) == 0) {
            redirectToSongListingScreen();
        } else {
            checkAndRedirectUser();
        }
    }

    private void checkAndRedirectUser() {
        // Both a non-empty saved id and a stored user are needed; if either is missing a fresh id
        // is made, even when a user record still exists. The saved id itself is not compared with
        // the stored pk.
        if (!userId.equalsIgnoreCase("") && userObj != null) {
            // The stored user's pk replaces the saved id.
            userId = userObj.getPk();
            redirectToSongListingScreen();
        } else {
            userId = AppUtils.getGuidString();
            createUserProfileOnServer();
        }
    }

    private void redirectToSongListingScreen() {

        // The Handler binds to the current thread's looper, which is why the server callbacks
        // switch to the UI thread before calling this method.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getBaseContext(), SongListActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_enter, R.anim.slide_in_exit);
                // Finishing the splash screen keeps it off the back stack, so Back from the song
                // list does not return here.
                finishAfterTransition();
            }
        }, 3000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Passing null removes every pending post, so the delayed redirect cannot start
            // another screen after this one is gone.
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void createUserProfileOnServer() {
        ImmersionService imService = new ImmersionService();
        // The callbacks may run off the UI thread, so each branch posts its work through
        // runOnUiThread.
        imService.createUser(userId, new ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        redirectToSongListingScreen();
                    }
                });
            }

            @Override
            public void onResponse(final Response response) {
                try {
                    if (NetworkOperation.IsHttpSuccess(response.code())) {
                        // The body is read here, off the UI thread, and only once; the string is
                        // then handed to the UI-thread runnable.
                        final String json = response.body().string();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                User.updateUserDataInRealm(json);
                                // The id is written only after the reply is stored, so a failed
                                // parse still leaves the saved id set even though nothing was
                                // stored.
                                AppSharedPref.write(AppSharedPref.CURRENT_USERID, userId);
                                userObj = User.getUser();
                                redirectToSongListingScreen();
                            }
                        });
                    } else {
                        // Any other reply still leads to the song list, but no id is saved, so the
                        // next launch tries to create a user again.
                        response.close();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                redirectToSongListingScreen();
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A body that cannot be read is handled like a network failure and still
                    // redirects.
                    onFailure(e);
                }
            }
        });
    }
}
