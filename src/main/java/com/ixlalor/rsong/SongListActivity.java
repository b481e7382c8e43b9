/*
 * Builds the song list screen: after two startup checks it shows what Realm holds for the current
 * user, then refreshes that from the server. loadSongs draws the stored list first so the screen
 * is filled even offline, then fetchSongs asks for songs from Constants.currentOffSetCount. The
 * answer arrives on OkHttp's thread, where the body is read, and is then posted to the UI thread
 * to be stored with Song.updateSongList and drawn again. userObj is set by loadSongs and read
 * afterwards by fetchSongs, its callback and showSongs.
 */
package com.ixlalor.rsong;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Response;

/**
 * The song list: the user's songs from the server, kept in Realm, and the tokens left.
 */
public class SongListActivity extends AppCompatActivity {

    private Context mContext;
    private Activity mActivity;
    private User userObj;
    private ListView songListView;
    private TextView tokenCountTextLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_list);
        mContext = this;
        mActivity = this;
        songListView = findViewById(R.id.songListView);
        tokenCountTextLabel = findViewById(R.id.tokenCountTextLabel);
        tokenCountTextLabel.setTypeface(AppUtils.texGyreHerosRegularWebFont(mContext));

        // the player gave up on its audio tracks
        if (MainActivity.audioTrackFailed) {
            AppUtils.showCustomAlertDialog(Constants.audioTrackUnitialized1, Constants.audioTrackUnitialized2,
                    true, mContext, mActivity);
        }

        //if demo time expired
        if (AppUtils.checkAppValidity()) {
            AppUtils.showCustomAlertDialogForCloseApp(Constants.appExpiredMsg1, Constants.appExpiredMsg2,
                    false, mContext, mActivity);
            // Returning here sets no adapter and starts no server call behind the close-app
            // dialog.
            return;
        }

        loadSongs();
    }

    /**
     * Shows the stored songs of the user, then fetches them from the server when online.
     */
    public void loadSongs() {
        userObj = User.getUser();
        showSongs();
        // The stored list is already drawn by now; a missing user or a status of 0
        // (TYPE_NOT_CONNECTED) ends in the internet alert instead of a request.
        if (userObj == null || NetworkUtils.getConnectivityStatus(mContext) == 0) {
            showInternetAlert();
            return;
        }
        fetchSongs();
    }

    public void fetchSongs() {
        // userObj must be set before this is called; loadSongs only calls it after checking
        // userObj for null.
        new ImmersionService().getUserSongs(userObj.getPk(), Constants.currentOffSetCount, new ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showInternetAlert();
                    }
                });
            }

            @Override
            public void onResponse(Response response) {
                String json = null;
                try {
                    // The body is read here, on the network thread, because string() does blocking
                    // I/O. A code outside 200..299, such as 404, leaves json null, so it shows the
                    // same internet alert as a failed call.
                    if (NetworkOperation.IsHttpSuccess(response.code()))
                        json = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A final copy, so the Runnable below can capture it.
                final String songsJson = json;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (songsJson == null) {
                            showInternetAlert();
                            return;
                        }
                        // Runs on the UI thread: the songs are stored first, then showSongs reads
                        // them back from Realm to draw them.
                        Song.updateSongList(songsJson, userObj, mContext);
                        showSongs();
                    }
                });
            }
        });
    }

    public void showSongs() {
        // Starts from an empty list and 0 tokens, so without a user the label reads "0" plus the
        // suffix and an empty adapter is still set.
        ArrayList<Song> songs = new ArrayList<>();
        int playCount = 0;
        if (userObj != null) {
            songs.addAll(Song.getAllSongs(userObj.getPk()));
            playCount = userObj.getPlayCount();
        }
        tokenCountTextLabel.setText(playCount + Constants.tokenLeftSuffixMsg);
        songListView.setAdapter(new CustomPlayListAdapter(mContext, songs, mActivity));
    }

    private void showInternetAlert() {
        AppUtils.showCustomAlertDialog(Constants.internetConnectionNotAvailableLine1,
                Constants.internetConnectionNotAvailableLine2, true, mContext, mActivity);
    }
}
