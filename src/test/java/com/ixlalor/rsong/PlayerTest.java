/*
 * Drives MainActivity on three downloaded 3 s songs of a server user holding 5 tokens. The screen
 * opens behind the expiry dialog, so open calls setPlayerStreams itself and reads the stereo and
 * 3D IZRPlayer fields by reflection; tests then click views or call the screen's handlers and idle
 * the main looper with clock to move playback. The checks cover both players' elapsed time,
 * labels, button images, track volumes, the user's token count and the progress stored on the
 * Song. tearDown releases both players so their decoding threads stop.
 */
package com.ixlalor.rsong;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlalor.IZR.IZRPlayer;
import com.ixlalor.rsong.stubs.RSongServer;
import com.ixlalor.rsong.stubs.ShadowAudioTrack;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import me.tankery.lib.circularseekbar.CircularSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import static com.ixlalor.rsong.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The player screen, behind its expiry check, over three downloaded 3 s songs. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private File catalog;
    private User user;
    private MainActivity player;
    private IZRPlayer stereo;
    private IZRPlayer threeD;

    @Before
    public void setUp() throws Exception {
        newApp();
        catalog = catalog(3, 3);
        // user is read again after each step; its play count shows the tokens the server charged.
        user = serverUser(catalog, 5);
        // The song list stores the user's songs in Realm, which downloaded needs before marking
        // them.
        fetchSongs(Robolectric.buildActivity(SongListActivity.class).setup().get());
        for (String id : new String[]{"1", "2", "3"}) {
            downloaded(catalog, id);
        }
    }

    /** Players left set would keep their decoding threads spinning through the later tests. */
    @After
    public void tearDown() {
        // open sets both players together, so one null check covers both.
        if (stereo != null) {
            stereo.Deinitialize();
            threeD.Deinitialize();
        }
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Creates the screen, which shows the expiry dialog, then sets up the players behind it. */
    private void open(String songId) throws Exception {
        player = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra("songId", songId)).setup().get();
        // The expiry dialog is up from creation, which is why setPlayerStreams is called by hand.
        assertTrue(dialogTexts().contains(Constants.appExpiredForPlayerMsg2));
        player.setPlayerStreams();
        stereo = (IZRPlayer) field(player, MainActivity.class, "playerStereo");
        threeD = (IZRPlayer) field(player, MainActivity.class, "player3D");
    }

    private void click(int id) {
        player.onPlayerClick(player.findViewById(id));
    }

    private void play() throws Exception {
        click(R.id.playButton);
        await(() -> !stereo.IsPaused() && !threeD.IsPaused());
    }

    private static void clock(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private int image(int id) {
        return shadowOf(((ImageView) player.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static float volume(IZRPlayer track) throws Exception {
        return ((ShadowAudioTrack) Shadow.extract((AudioTrack) field(track, IZRPlayer.class, "audioTrack"))).getVolume();
    }

    private void assertElapsed(float seconds) {
        assertEquals(seconds, stereo.GetElapsedTimeSeconds(), 0.001f);
        assertEquals(seconds, threeD.GetElapsedTimeSeconds(), 0.001f);
    }

    @Test
    public void expiredDemoRefusesPlayAndSetupResumesTheStoredPosition() throws Exception {
        // Stores 50 % at 1.5 s for song 1 before the screen opens.
        Song.updateCurrentSongProgress("1", 50, 1.5f);
        open("1");
        // performClick goes through the expiry check and does nothing: the player stays paused and
        // no token is spent, unlike click(), which calls onPlayerClick directly.
        player.findViewById(R.id.playButton).performClick();
        assertTrue(stereo.IsPaused());
        assertEquals(5, user.getPlayCount());

        // The stored position comes back as 1.0 s of 3 s, so 2 s remain.
        assertElapsed(1.0f);
        assertEquals("00:03", text(R.id.totalSongDurationTextLabel));
        assertEquals("-00:02", text(R.id.remainingSongDurationTextLabel));
        assertEquals("Song 1", text(R.id.songNameText));
        clock(100);
        // 1.0 s of 3.0 s = 33.3 % on the seek bar.
        assertEquals(33.3f, ((CircularSeekBar) player.findViewById(R.id.songSeekBar)).getProgress(), 0.1f);
        assertEquals(1.0f, Song.getSong("1").getCurrElapsedTime(), 0.001f);
    }

    @Test
    public void playIsPaidPauseHoldsAndResumeKeepsTheToken() throws Exception {
        open("1");
        play();
        // The first play costs one token: 5 becomes 4, shown as "04".
        assertEquals(4, user.getPlayCount());
        assertEquals("04", text(R.id.totalCountLeftTextLabel));
        assertEquals(R.drawable.iconpause, image(R.id.playButton));
        assertTrue(Song.getSong("1").HasToken());
        float start = stereo.GetElapsedTimeSeconds();
        // The expected time follows how far the looper clock really moved, not a fixed 1000 ms.
        long since = SystemClock.uptimeMillis();
        clock(1000);
        float played = start + (SystemClock.uptimeMillis() - since) / 1000f;
        assertTrue(played >= start + 1.0f);
        assertElapsed(played);

        click(R.id.playButton);
        assertTrue(stereo.IsPaused() && threeD.IsPaused());
        assertEquals(R.drawable.iconplay, image(R.id.playButton));
        clock(500);
        // While paused, 500 ms of clock leave both tracks where they stopped.
        assertElapsed(played);

        since = SystemClock.uptimeMillis();
        // centerPlay1 resumes at once, with no server call and no token spent.
        click(R.id.centerPlay1);
        assertFalse("resumed at once, without the server", stereo.IsPaused() || threeD.IsPaused());
        clock(500);
        // Resumed time adds the clock advance since the resume to the paused position.
        assertElapsed(played + (SystemClock.uptimeMillis() - since) / 1000f);
        assertEquals(4, user.getPlayCount());
    }

    @Test
    public void offlineWithoutATokenShowsTheOfflineAlert() throws Exception {
        open("1");
        // Offline before any play, so the song holds no token to resume with.
        offline();
        click(R.id.playButton);
        assertTrue(dialogTexts().contains(Constants.resumeSongPlayingInOfflineErrorMsg1));
        assertTrue(stereo.IsPaused());
    }

    @Test
    public void noServerShowsTheOfflineAlert() throws Exception {
        open("1");
        // With the server gone the play request fails and shows the same offline alert.
        RSongServer.stop();
        click(R.id.playButton);
        await(() -> dialogTexts().contains(Constants.resumeSongPlayingInOfflineErrorMsg1));
        assertTrue(stereo.IsPaused());
    }

    @Test
    public void refusedPlayShowsTheTokenFailureAndReleasesThePlayers() throws Exception {
        // Recreating the user with 0 tokens makes the server refuse the play.
        serverUser(catalog, 0);
        open("1");
        click(R.id.playButton);
        await(() -> dialogTexts().contains(Constants.errorWhileUpdatingTokenLine1));
        // Play returns false on both, which shows the players were released.
        assertFalse("released", stereo.Play() || threeD.Play());
    }

    @Test
    public void seekMovesBothTracksAndTheEndGoesBackToZero() throws Exception {
        open("1");
        play();
        CircularSeekBar seekBar = player.findViewById(R.id.songSeekBar);
        // The private listener is called as if the user had dragged the bar, fromUser true.
        CircularSeekBar.OnCircularSeekBarChangeListener listener = (CircularSeekBar.OnCircularSeekBarChangeListener)
                field(seekBar, CircularSeekBar.class, "mOnCircularSeekBarChangeListener");

        listener.onProgressChanged(seekBar, 50f, true);
        assertElapsed(1.0f);
        assertEquals(1.0f, Song.getSong("1").getCurrElapsedTime(), 0.001f);
        // The stored progress keeps the percentage, 50, not a time.
        assertEquals("a percentage", 50, Song.getSong("1").getCurrSongProgress());
        assertFalse("still playing", stereo.IsPaused() || threeD.IsPaused());

        // 100 % acts as the end of the song: both tracks go back to 0 and pause, and the song's
        // token is spent.
        listener.onProgressChanged(seekBar, 100f, true);
        assertElapsed(0.0f);
        assertTrue(stereo.IsPaused() && threeD.IsPaused());
        assertFalse(Song.getSong("1").HasToken());
        assertEquals(R.drawable.iconplay, image(R.id.playButton));
    }

    @Test
    public void nextAndPreviousWrapAroundTheDownloadedSongs() throws Exception {
        open("3");
        // From song 3, next wraps to song 1; previous from song 1 wraps to song 3, then goes to
        // song 2, spending no token and starting each at 0.
        click(R.id.nextFastForwardButton);
        assertEquals("Song 1", text(R.id.songNameText));
        View previous = player.findViewById(R.id.previousFastForwardButton);
        player.goToPreviousSong(previous);
        assertEquals("Song 3", text(R.id.songNameText));
        player.goToPreviousSong(previous);
        assertEquals("Song 2", text(R.id.songNameText));
        assertEquals(5, user.getPlayCount());
        assertElapsed(0.0f);
    }

    @Test
    public void previousRestartsAPlayingSongOrInItsFirstSecondGoesBack() throws Exception {
        open("2");
        play();
        clock(1500);
        View previous = player.findViewById(R.id.previousFastForwardButton);
        // After 1.5 s of play, previous restarts song 2 and a new play is charged, 4 becomes 3.
        player.restartCurrentSong(previous);
        assertEquals("Song 2", text(R.id.songNameText));
        await(() -> user.getPlayCount() == 3 && !stereo.IsPaused());
        assertTrue(stereo.GetElapsedTimeSeconds() < 1);

        // Now within its first second, previous goes back to song 1 and charges again, 3 becomes
        // 2.
        player.restartCurrentSong(previous);
        assertEquals("Song 1", text(R.id.songNameText));
        await(() -> user.getPlayCount() == 2 && !stereo.IsPaused());
    }

    @Test
    public void aClickSoonAfterAnotherIsADoubleClick() {
        List<String> clicks = new ArrayList<>();
        DoubleClickListener listener = new DoubleClickListener() {
            public void onSingleClick(View v) {
                clicks.add("single");
            }

            public void onDoubleClick(View v) {
                clicks.add("double");
            }
        };
        // The view is only passed on, so null does; 100 ms later is under the 300 ms limit
        // (double), 1000 ms later is not (single).
        listener.onClick(null);
        clock(100);
        listener.onClick(null);
        clock(1000);
        listener.onClick(null);
        assertEquals(List.of("single", "double", "single"), clicks);
    }

    @Test
    public void shuffleIsKeptOnTheUserAndPicksAnotherSong() throws Exception {
        open("1");
        click(R.id.shuffleButton);
        assertTrue(User.getUser().isShuffleOn());
        assertEquals(R.drawable.iconshuffleglow, image(R.id.shuffleButton));
        click(R.id.nextFastForwardButton);
        // With shuffle on, next picks a song other than the current one.
        assertNotEquals("Song 1", text(R.id.songNameText));
        click(R.id.shuffleButton);
        assertFalse(User.getUser().isShuffleOn());
        assertEquals(R.drawable.iconshuffle, image(R.id.shuffleButton));
    }

    @Test
    public void theEndGoesBackToZeroAndWithRepeatChargesANewPlay() throws Exception {
        open("1");
        play();
        // 3200 ms passes the 3 s end: both tracks go back to 0 and pause, and no further token is
        // charged.
        clock(3200);
        assertElapsed(0.0f);
        assertTrue(stereo.IsPaused());
        assertEquals(R.drawable.iconplay, image(R.id.playButton));
        assertEquals(4, user.getPlayCount());

        click(R.id.repeatButton);
        assertTrue(User.getUser().isRepeatSongOn());
        assertEquals(R.drawable.iconrepeatglow, image(R.id.repeatButton));
        play();
        clock(3200);
        // With repeat on, the second play costs a token (4 to 3) and the end starts a new paid
        // play (3 to 2) that keeps playing.
        await(() -> user.getPlayCount() == 2 && !stereo.IsPaused() && !threeD.IsPaused());
    }

    @Test
    public void stereoOrImmersiveChoosesTheTrackHeard() throws Exception {
        open("1");
        click(R.id.inLayout);
        // Immersive mutes the stereo track and plays the 3D one at full volume; stereo does the
        // reverse.
        assertEquals(0.0f, volume(stereo), 0.0f);
        assertEquals(1.0f, volume(threeD), 0.0f);
        assertFalse(User.getUser().isStereoSelected());
        assertEquals(0xff294647, ((ColorDrawable) player.findViewById(R.id.inLayout).getBackground()).getColor());

        click(R.id.stereoLayout);
        assertEquals(1.0f, volume(stereo), 0.0f);
        assertEquals(0.0f, volume(threeD), 0.0f);
        assertTrue(User.getUser().isStereoSelected());
    }

    @Test
    public void backKeyReleasesThePlayersAndOpensTheList() throws Exception {
        open("1");
        // The back key is consumed, opens the list and releases both players, so Play then returns
        // false.
        assertTrue(player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(SongListActivity.class.getName(),
                shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        assertFalse("released", stereo.Play() || threeD.Play());
    }
}
