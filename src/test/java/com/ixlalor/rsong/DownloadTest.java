package com.ixlalor.rsong;

import android.content.Intent;
import android.widget.ListView;

import com.ixlalor.rsong.stubs.RSongServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.ixlalor.rsong.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 and 4: a row's click downloads the song from the server or opens the player. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private File catalog;
    private SongListActivity list;

    @Before
    public void setUp() throws Exception {
        newApp();
        catalog = catalog(2, 1);
    }

    private void openList(int tokens) throws Exception {
        serverUser(catalog, tokens);
        list = Robolectric.buildActivity(SongListActivity.class).setup().get();
        fetchSongs(list);
    }

    private void clickRow(int position) {
        ListView songListView = list.findViewById(R.id.songListView);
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
        await(() -> shadowOf(list).peekNextStartedActivity() != null);
        assertPlayerOpened("2");
        assertEquals(new File(catalog, "2_Stereo.izr").length(), file("2_Stereo.izr").length());
        assertEquals(new File(catalog, "2_3D.izr").length(), file("2_3D.izr").length());
        assertTrue(Song.getSong("2").isDownloaded());
        assertEquals(100, Song.getSong("2").getOverallDownloadProgress());
    }

    @Test
    public void staleStereoFileIsDownloadedAgain() throws Exception {
        openList(3);
        Files.write(file("1_Stereo.izr").toPath(), new byte[10]);
        clickRow(0);
        await(() -> shadowOf(list).peekNextStartedActivity() != null);
        assertPlayerOpened("1");
        assertEquals(new File(catalog, "1_Stereo.izr").length(), file("1_Stereo.izr").length());
    }

    @Test
    public void noTokensShowsTheTokenAlertAndNoDownload() throws Exception {
        openList(0);
        clickRow(0);
        assertTrue(dialogTexts().contains(Constants.playCountOverToDownloadLine2));
        assertFalse(file("1_Stereo.izr").exists());
    }

    @Test
    public void offlineShowsTheInternetAlertAndNoDownload() throws Exception {
        openList(3);
        offline();
        clickRow(0);
        assertTrue(dialogTexts().contains(Constants.internetConnectionNotAvailableLine1));
        assertFalse(file("1_Stereo.izr").exists());
    }

    @Test
    public void fileTheServerLacksResetsTheSongAndShowsTheInternetAlert() throws Exception {
        openList(3);
        assertTrue(new File(catalog, "1_3D.izr").delete());
        clickRow(0);
        await(() -> dialogTexts().contains(Constants.internetConnectionNotAvailableLine1));
        assertReset("1");
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void cancellingDeletesThePartialFileAndResetsTheSong() throws Exception {
        openList(3);
        // a server that sends half of each file, then waits until the download is cancelled
        RSongServer.stop();
        CountDownLatch cancelled = new CountDownLatch(1);
        HttpServer halfway = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        halfway.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 20000);
            exchange.getResponseBody().write(new byte[10000]);
            exchange.getResponseBody().flush();
            try {
                cancelled.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseBody().write(new byte[10000]);
            exchange.close();
        });
        halfway.setExecutor(Executors.newCachedThreadPool());
        halfway.start();
        try {
            clickRow(0);
            await(() -> Song.getSong("1").getCurrStereoSongDownloadProgress() > 0);
            assertTrue(file("1_Stereo.izr").exists());
            ShadowDialog.getLatestDialog().cancel();
            await(() -> ShadowToast.getLatestToast() != null);
        } finally {
            cancelled.countDown();
            halfway.stop(1);
        }
        assertEquals("Song 1 song download has been cancelled.", ShadowToast.getTextOfLatestToast());
        assertFalse(file("1_Stereo.izr").exists());
        assertReset("1");
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void downloadedRowOpensThePlayerWhileTokensLast() throws Exception {
        openList(3);
        downloaded(catalog, "1");
        clickRow(0);
        assertPlayerOpened("1");
        User.updateSongPlayCount(USER_ID, 0);
        clickRow(0);
        assertTrue(dialogTexts().contains(Constants.playCountOverLine2));
        assertNull(shadowOf(list).getNextStartedActivity());
    }
}
