/*
 * Checks SongListActivity under Robolectric. setUp resets the app, and each test first arranges
 * the server, the stored data or a static flag. Only then does it call openList, so the activity
 * is created against that state. Assertions read the shown dialogs, the ListView's adapter and
 * rows, and the songs stored for USER_ID.
 */
package com.ixlalor.rsong;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlalor.rsong.stubs.RSongServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.ixlalor.rsong.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The song list, behind its expiry check. */
@RunWith(RobolectricTestRunner.class)
public class SongListTest {

    private SongListActivity list;
    private ListView songListView;

    @Before
    public void setUp() throws Exception {
        newApp();
    }

    /**
     * Robolectric's setup() takes the activity through create, start and resume and makes it
     * visible, so what it does on opening has run before the list view is looked up.
     */
    private void openList() {
        list = Robolectric.buildActivity(SongListActivity.class).setup().get();
        songListView = list.findViewById(R.id.songListView);
    }

    @Test
    public void expiredDemoShowsTheCloseAppDialogAndNoSongs() throws Exception {
        serverUser(catalog(1, 1), 3);
        openList();
        assertTrue(dialogTexts().contains(Constants.appExpiredMsg2));
        // A null adapter, not an empty one, shows that the list was never filled once the expiry
        // dialog came up.
        assertNull(songListView.getAdapter());
    }

    @Test
    public void audioTrackFailureIsShownAfterThePlayerGaveUp() {
        // The flag is static on MainActivity and is set before openList, so the list sees it when
        // it is created. get(0) below needs this message to be in the first dialog shown.
        MainActivity.audioTrackFailed = true;
        openList();
        assertTrue(texts(ShadowDialog.getShownDialogs().get(0).getWindow().getDecorView())
                .contains(Constants.audioTrackUnitialized1));
    }

    @Test
    public void userSongsAreFetchedStoredAndShownWithTheTokensLeft() throws Exception {
        serverUser(catalog(2, 1), 4);
        openList();
        fetchSongs(list);
        assertEquals(2, Song.getAllSongs(USER_ID).size());
        // The 4 given to serverUser comes back as the label's number, followed by the fixed
        // suffix.
        assertEquals("4" + Constants.tokenLeftSuffixMsg,
                ((TextView) list.findViewById(R.id.tokenCountTextLabel)).getText().toString());
        // Robolectric's ListView makes no child rows until populateItems. Child 1 is the second
        // row, so rows follow catalogue order, and a song's artist names are joined with ", ".
        shadowOf(songListView).populateItems();
        View row = songListView.getChildAt(1);
        assertEquals("Song 2", ((TextView) row.findViewById(R.id.songNameTextLabel)).getText().toString());
        assertEquals("Artist 2, Band", ((TextView) row.findViewById(R.id.artistNameTextLabel)).getText().toString());
    }

    @Test
    public void offlineShowsTheStoredSongsAndTheInternetAlert() throws Exception {
        serverUser(catalog(2, 1), 4);
        openList();
        fetchSongs(list);
        // Going offline after a good fetch, a second loadSongs still shows both stored songs along
        // with the alert.
        offline();
        list.loadSongs();
        assertEquals(2, songListView.getCount());
        assertTrue(dialogTexts().contains(Constants.internetConnectionNotAvailableLine1));
    }

    @Test
    public void failedFetchShowsTheInternetAlert() throws Exception {
        serverUser(catalog(2, 1), 4);
        RSongServer.stop();
        openList();
        list.loadSongs();
        // Unlike the offline case, the alert is awaited rather than checked at once, because it
        // follows a call to the stopped server.
        await(() -> dialogTexts().contains(Constants.internetConnectionNotAvailableLine1));
        assertEquals(0, songListView.getCount());
    }

    @Test
    public void noStoredUserShowsTheInternetAlertAndAnEmptyList() {
        openList();
        list.loadSongs();
        assertTrue(dialogTexts().contains(Constants.internetConnectionNotAvailableLine1));
        assertEquals(0, songListView.getCount());
    }
}
