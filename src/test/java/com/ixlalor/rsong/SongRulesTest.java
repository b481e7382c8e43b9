/*
 * Tests the Song, User and AppUtils rules directly against Realm, with no activity involved. setUp
 * resets the app and stores user USER_ID through the same JSON path the server answer takes. Each
 * test then feeds entries built by bundle to Song.updateSongList, records track progress with
 * progress, and checks names, URLs, what survives a resync, playback order and the single token
 * holder.
 */
package com.ixlalor.rsong;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;

import static com.ixlalor.rsong.AppFixture.*;
import static org.junit.Assert.*;

/** The Song, User and AppUtils rules that the list, the downloads and the player rest on. */
@RunWith(RobolectricTestRunner.class)
public class SongRulesTest {

    /**
     * The stored user read back in setUp; updateSongList and the order lookups take it as the
     * songs' owner.
     */
    private User user;

    @Before
    public void setUp() throws Exception {
        newApp();
        // metadata is a string that holds a JSON object. The metadata test shows that a user whose
        // metadata is "none" is not stored, so "{}" is what lets this user in.
        User.updateUserDataInRealm("{\"id\":\"" + USER_ID + "\",\"name\":\"n\",\"active\":true,\"lastLogin\":1,"
                + "\"playCount\":3,\"metadata\":\"{}\"}");
        user = User.getUser();
    }

    private static JSONObject bundle(String id, boolean threeDFirst) throws Exception {
        JSONObject threeD = new JSONObject().put("effect", "3D").put("uri", "http://s/" + id + "_3D.izr");
        JSONObject stereo = new JSONObject().put("effect", "Stereo").put("uri", "http://s/" + id + "_Stereo.izr");
        return new JSONObject()
                .put("song", new JSONObject().put("id", id)
                        .put("audio", threeDFirst ? new JSONArray().put(threeD).put(stereo) : new JSONArray().put(stereo).put(threeD)))
                .put("artists", new JSONArray().put(new JSONObject().put("name", "A")).put(new JSONObject().put("name", "B")))
                .put("artwork", new JSONArray().put(new JSONObject().put("uri", "http://s/" + id + ".png")))
                .put("album", new JSONObject().put("name", "Song " + id));
    }

    private void sync(String... ids) throws Exception {
        JSONArray bundles = new JSONArray();
        for (String id : ids) {
            bundles.put(bundle(id, true));
        }
        Song.updateSongList(bundles.toString(), user, app());
    }

    /**
     * Track files live in the app's external files folder, named <id>_<effect>.izr. This is the
     * name the sync test expects to be deleted for a partial download.
     */
    private File file(String name) {
        return new File(app().getExternalFilesDir(null), name);
    }

    /**
     * Progress is per track in percent, Stereo then 3D. The result of
     * getCurrentSongDownloadProgress is discarded; the tests only rely on the stored song
     * afterwards.
     */
    private void progress(String id, int stereo, int threeD) {
        Song.updateCurrentSongDownloadProgress(app(), id, stereo, "Stereo");
        Song.updateCurrentSongDownloadProgress(app(), id, threeD, "3D");
        AppUtils.getCurrentSongDownloadProgress(Song.getSong(id));
    }

    @Test
    public void syncStoresNewSongsAndKeepsOnlyFinishedDownloads() throws Exception {
        sync("1", "2", "3");
        Song first = Song.getSong("1");
        assertEquals("Song 1", AppUtils.songName(first));
        assertEquals("A, B", AppUtils.artistName(first));
        assertEquals("http://s/1.png", AppUtils.getSongImageUrl(first));
        assertEquals(USER_ID, first.getUserId());
        assertFalse(first.isDownloaded());

        // Song 1 gets both track files and full progress. Song 2 gets full progress but no files.
        // Song 3 gets only a Stereo file at 40 %. The second sync then decides what each keeps.
        izr(file("1_Stereo.izr"), 0);
        izr(file("1_3D.izr"), 0);
        progress("1", 100, 100);
        progress("2", 100, 100);
        izr(file("3_Stereo.izr"), 0);
        progress("3", 40, 0);
        sync("1", "2", "3");

        // After the resync, only song 1 stays downloaded. Song 2's progress is reset because its
        // files are gone. Song 3 is reset and its partial file removed. The count stays at 3, so a
        // resync does not add duplicates.
        assertTrue(Song.getSong("1").isDownloaded());
        assertEquals(100, Song.getSong("1").getOverallDownloadProgress());
        assertFalse("files missing", Song.getSong("2").isDownloaded());
        assertEquals(0, Song.getSong("2").getCurrStereoSongDownloadProgress());
        assertEquals(0, Song.getSong("3").getCurrStereoSongDownloadProgress());
        assertFalse("partial file deleted", file("3_Stereo.izr").exists());
        assertEquals(3, Song.getAllSongs(USER_ID).size());
    }

    @Test
    public void entryWithoutArtistsArtworkOrAlbumIsStoredWholeAndShownBlank() throws Exception {
        JSONObject bare = bundle("1", true);
        bare.remove("artists");
        bare.remove("artwork");
        bare.remove("album");
        Song.updateSongList(new JSONArray().put(bare).put(bundle("2", true)).toString(), user, app());
        // A Realm write transaction left open on this thread would make the next beginTransaction
        // throw. So the bare entry must be handled fully, and song 2 after it must still be
        // stored.
        assertFalse(Realm.getDefaultInstance().isInTransaction());
        Song song = Song.getSong("1");
        assertEquals(USER_ID, song.getUserId());
        assertEquals("", AppUtils.songName(song));
        assertEquals("", AppUtils.artistName(song));
        assertNull("Picasso's placeholder", AppUtils.getSongImageUrl(song));
        assertEquals("Song 2", AppUtils.songName(Song.getSong("2")));
    }

    @Test
    public void userWhoseMetadataIsNoObjectChangesNothing() throws Exception {
        // Metadata "none" is not a JSON object. A new id stays unstored, and the known id keeps
        // its name "n" rather than "other", with no transaction left open either time.
        for (String id : new String[]{"new-user", USER_ID}) {
            User.updateUserDataInRealm("{\"id\":\"" + id + "\",\"name\":\"other\",\"active\":true,\"lastLogin\":1,"
                    + "\"playCount\":3,\"metadata\":\"none\"}");
            assertFalse(Realm.getDefaultInstance().isInTransaction());
        }
        assertNull(User.getUser("new-user"));
        assertEquals("n", User.getUser(USER_ID).getName());
    }

    @Test
    public void downloadProgressIsTheMeanOfBothTracksAndDownloadedAt100() throws Exception {
        sync("1");
        // Overall progress is the mean of the two tracks: (100 + 50) / 2 = 75. The song counts as
        // downloaded only when both reach 100.
        progress("1", 100, 50);
        assertEquals(75, Song.getSong("1").getOverallDownloadProgress());
        assertFalse(Song.getSong("1").isDownloaded());
        progress("1", 100, 100);
        assertTrue(Song.getSong("1").isDownloaded());
    }

    @Test
    public void trackUrlsFollowTheEffectNotThePosition() throws Exception {
        Song.updateSongList(new JSONArray().put(bundle("1", true)).put(bundle("2", false)).toString(), user, app());
        for (String id : new String[]{"1", "2"}) {
            assertEquals("http://s/" + id + "_3D.izr", AppUtils.get3DSongUrl(Song.getSong(id)));
            assertEquals("http://s/" + id + "_Stereo.izr", AppUtils.getStereoSongUrl(Song.getSong(id)));
        }
    }

    @Test
    public void linearOrderGoesOverDownloadedSongsOnly() throws Exception {
        // Song 3 is never downloaded, so next from 2 skips to 4 and previous from 4 goes back to
        // 2. At either end, the current song is returned.
        sync("1", "2", "3", "4");
        for (String id : new String[]{"1", "2", "4"}) {
            progress(id, 100, 100);
        }
        assertEquals("2", Song.getNextSongInLinearManner(Song.getSong("1"), user).getPk());
        assertEquals("4", Song.getNextSongInLinearManner(Song.getSong("2"), user).getPk());
        assertEquals("last gives itself", "4", Song.getNextSongInLinearManner(Song.getSong("4"), user).getPk());
        assertEquals("2", Song.getPreviousSongInLinearManner(Song.getSong("4"), user).getPk());
        assertEquals("1", Song.getPreviousSongInLinearManner(Song.getSong("2"), user).getPk());
        assertEquals("first gives itself", "1", Song.getPreviousSongInLinearManner(Song.getSong("1"), user).getPk());
        assertEquals("1", Song.getFirstDownloadedSong(USER_ID).getPk());
        assertEquals(3, Song.getLastDownloadedSongRealmIndex(USER_ID));
    }

    @Test
    public void shufflePicksAnotherDownloadedSong() throws Exception {
        sync("1", "2", "3");
        progress("1", 100, 100);
        // With only song 1 downloaded, shuffle returns the song itself while linear next returns
        // null. That differs from the end-of-list case above, where other downloaded songs exist.
        assertEquals("alone", "1", Song.getSongInShuffledManner(Song.getSong("1"), user).getPk());
        assertNull(Song.getNextSongInLinearManner(Song.getSong("1"), user));
        progress("2", 100, 100);
        // With two downloaded songs, twenty tries all give the other song, so shuffle never
        // repeats the current one while another is available.
        for (int i = 0; i < 20; i++) {
            assertEquals("2", Song.getSongInShuffledManner(Song.getSong("1"), user).getPk());
        }
    }

    @Test
    public void tokenIsHeldByOneSongAtATime() throws Exception {
        sync("1", "2");
        progress("1", 100, 100);
        progress("2", 100, 100);
        // Setting the token on song 2 takes it from song 1, and ClearToken leaves no holder.
        Song.getSong("1").SetToken();
        Song.getSong("2").SetToken();
        assertFalse(Song.getSong("1").HasToken());
        assertTrue(Song.getSong("2").HasToken());
        Song.getSong("2").ClearToken();
        assertFalse(Song.getSong("2").HasToken());
    }
}
