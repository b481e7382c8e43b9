/*
 * Clicks rows of a real SongListActivity filled from RSongServer with a two-song catalogue of 1 s
 * tracks, and follows each click through to its outcome. A successful download writes both files
 * at the catalogue's size, marks the song downloaded and opens MainActivity with the song id; each
 * failure (no tokens, offline, a missing or unreachable file, a cancel) opens no player, and the
 * later ones also reset the song's progress. openList must come first in each test, since it
 * starts the server, creates the user and fills the list. Files are checked in the app's external
 * files folder, where the download writes them.
 */
package com.ixlalor.rsong;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.ixlalor.rsong.stubs.RSongServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import static com.ixlalor.rsong.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A row's click downloads the song from the server or opens the player. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private File catalog;
    private SongListActivity list;

    @Before
    public void setUp() throws Exception {
        newApp();
        catalog = catalog(2, 1);
    }

    /**
     * tokens is the user's play count on the server; 0 makes a click show the token alert instead
     * of downloading.
     */
    private void openList(int tokens) throws Exception {
        serverUser(catalog, tokens);
        list = Robolectric.buildActivity(SongListActivity.class).setup().get();
        fetchSongs(list);
    }

    private void clickRow(int position) {
        ListView songListView = list.findViewById(R.id.songListView);
        // populateItems lays out the rows so getChildAt returns a view; position 0 is song "1",
        // position 1 song "2".
        shadowOf(songListView).populateItems();
        songListView.getChildAt(position).findViewById(R.id.overAllLayout).performClick();
    }

    private File file(String name) {
        return new File(app().getExternalFilesDir(null), name);
    }

    private void assertPlayerOpened(String songId) {
        Intent player = shadowOf(list).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(songId, player.getStringExtra("songId"));
    }

    private void assertReset(String songId) {
        Song song = Song.getSong(songId);
        assertFalse(song.isDownloaded());
        assertEquals(0, song.getCurrStereoSongDownloadProgress() + song.getCurr3DSongDownloadProgress()
                + song.getOverallDownloadProgress());
    }

    @Test
    public void downloadWritesStereoThen3DAndOpensThePlayer() throws Exception {
        openList(3);
        clickRow(1);
        // The download runs off the main thread; await idles the looper until the player start is
        // queued, and peek leaves it in place for assertPlayerOpened.
        await(() -> shadowOf(list).peekNextStartedActivity() != null);
        assertPlayerOpened("2");
        // Equal lengths show that the whole file was written, not just part of it.
        assertEquals(new File(catalog, "2_Stereo.izr").length(), file("2_Stereo.izr").length());
        assertEquals(new File(catalog, "2_3D.izr").length(), file("2_3D.izr").length());
        assertTrue(Song.getSong("2").isDownloaded());
        assertEquals(100, Song.getSong("2").getOverallDownloadProgress());
    }

    @Test
    public void staleFilesAreDownloadedAgainWithTheSizeChecksOffTheMainThread() throws Exception {
        openList(3);
        // Ten-byte files differ in size from the server's, so the click must fetch both again.
        Files.write(file("1_Stereo.izr").toPath(), new byte[10]);
        Files.write(file("1_3D.izr").toPath(), new byte[10]);
        // each connection asks the proxy selector on the thread that connects
        List<String> onMainThread = new CopyOnWriteArrayList<>();
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (Looper.getMainLooper().isCurrentThread()) {
                    onMainThread.add(uri.getPath());
                }
                return List.of(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            clickRow(0);
            await(() -> shadowOf(list).peekNextStartedActivity() != null);
        } finally {
            // Restored in finally so later tests do not run through the recording selector.
            ProxySelector.setDefault(system);
        }
        // An empty list means no connection, the size checks included, was made from the main
        // thread.
        assertEquals("network on the main thread", List.of(), onMainThread);
        assertPlayerOpened("1");
        assertEquals(new File(catalog, "1_Stereo.izr").length(), file("1_Stereo.izr").length());
        assertEquals(new File(catalog, "1_3D.izr").length(), file("1_3D.izr").length());
    }

    @Test
    public void failedSizeCheckOfA3DFileResetsTheSong() throws Exception {
        openList(3);
        // A wrong-sized local 3D file makes the click check the server's size for it.
        Files.write(file("1_3D.izr").toPath(), new byte[10]);
        // the 3D file is on a host that can't be reached
        JSONObject song = Song.getSong("1").getSongJsonObj();
        JSONArray audio = song.getJSONArray("audio");
        for (int i = 0; i < audio.length(); i++) {
            if (audio.getJSONObject(i).getString("effect").equals("3D")) {
                // The .invalid top-level domain never resolves, so the size check of this file
                // cannot connect.
                audio.getJSONObject(i).put("uri", "http://unreachable.invalid/1_3D.izr");
            }
        }
        // Stored back so that the click reads the changed uri.
        Song.getSong("1").setSongJsonObj(song);
        clickRow(0);
        // The progress dialog closes once the download gives up.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertReset("1");
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void noTokensShowsTheTokenAlertAndNoDownload() throws Exception {
        openList(0);
        clickRow(0);
        assertTrue(dialogTexts().contains(Constants.playCountOverToDownloadLine2));
        // No request was made, so no file was created.
        assertFalse(file("1_Stereo.izr").exists());
    }

    @Test
    public void offlineShowsTheInternetAlertAndNoDownload() throws Exception {
        openList(3);
        // Going offline after the list loaded leaves its rows in place while the click finds no
        // network.
        offline();
        clickRow(0);
        assertTrue(dialogTexts().contains(Constants.internetConnectionNotAvailableLine1));
        assertFalse(file("1_Stereo.izr").exists());
    }

    @Test
    public void fileTheServerLacksResetsTheSongAndShowsTheInternetAlert() throws Exception {
        openList(3);
        // With the server lacking song 1's 3D file, that download fails even though the stereo
        // file exists.
        assertTrue(new File(catalog, "1_3D.izr").delete());
        clickRow(0);
        await(() -> dialogTexts().contains(Constants.internetConnectionNotAvailableLine1));
        assertReset("1");
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    /** Cancels the download of a row at its first progress, as the back key does, once the file is half there. */
    private void cancelHalfway(int position, boolean in3D, Semaphore halfwayServer) throws Exception {
        // Position 0 is song "1", position 1 song "2".
        String songId = String.valueOf(position + 1);
        clickRow(position);
        // Waits until the chosen track's progress passes 0, which happens once the first half of
        // its body has arrived.
        await(() -> (in3D ? Song.getSong(songId).getCurr3DSongDownloadProgress() : Song.getSong(songId).getCurrStereoSongDownloadProgress()) > 0);
        // Cancelling the progress dialog is what the back key does.
        ShadowDialog.getLatestDialog().cancel();
        await(() -> ("Song " + songId + " song download has been cancelled.").equals(ShadowToast.getTextOfLatestToast()));
        // Lets the waiting server handler send the rest and close, so the connection ends.
        halfwayServer.release();
        // The wake lock taken for the download must be released after the cancel.
        await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(file(songId + "_Stereo.izr").exists());
        assertFalse(file(songId + "_3D.izr").exists());
        assertReset(songId);
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void cancellingDeletesThePartialFilesResetsTheSongAndReleasesTheWakeLock() throws Exception {
        openList(3);
        // a server that sends half of each file but song 2's stereo one, then waits for the cancel
        RSongServer.stop();
        Semaphore cancelled = new Semaphore(0);
        HttpServer halfway = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        halfway.createContext("/", exchange -> {
            // Announces 20000 bytes but sends 10000 first, so the client sees the file half there
            // and keeps waiting.
            exchange.sendResponseHeaders(200, 20000);
            exchange.getResponseBody().write(new byte[10000]);
            exchange.getResponseBody().flush();
            try {
                // Song 2's stereo file is sent whole at once, so its download moves on to the 3D
                // file, where that cancel happens.
                if (!exchange.getRequestURI().getPath().endsWith("2_Stereo.izr")) {
                    // Holds until cancelHalfway releases a permit, or for at most 10 s.
                    cancelled.tryAcquire(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseBody().write(new byte[10000]);
            exchange.close();
        });
        // A cached pool, so a handler waiting for a cancel does not hold up the next request.
        halfway.setExecutor(Executors.newCachedThreadPool());
        halfway.start();
        try {
            cancelHalfway(0, false, cancelled);
            cancelHalfway(1, true, cancelled);
        } finally {
            // Two spare permits free any handler still waiting, so stop(1), which waits at most 1
            // s, can end.
            cancelled.release(2);
            halfway.stop(1);
        }
    }

    @Test
    public void downloadedRowOpensThePlayerWhileTokensLast() throws Exception {
        openList(3);
        // With both files in place at 100 %, the click opens the player without downloading.
        downloaded(catalog, "1");
        clickRow(0);
        assertPlayerOpened("1");
        // At 0 tokens the same downloaded row shows the play-count alert and opens nothing.
        User.updateSongPlayCount(USER_ID, 0);
        clickRow(0);
        assertTrue(dialogTexts().contains(Constants.playCountOverLine2));
        assertNull(shadowOf(list).getNextStartedActivity());
    }
}
