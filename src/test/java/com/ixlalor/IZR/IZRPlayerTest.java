/*
 * Exercises IZRPlayer directly on streams made of the 8-byte header followed by zeroed PCM,
 * checking duration, seeking, elapsed time, refusal of streams that hold no sound, and the volume
 * set by focus. Each test starts from a player initialized in setUp on a 3 s temporary file and
 * released in tearDown. Playback time moves only when clock idles Robolectric's main looper, and
 * reflection reaches private fields to wait for decoding and to reach the track's shadow.
 */
package com.ixlalor.IZR;

import android.media.AudioTrack;
import android.os.Looper;

import com.ixlalor.rsong.stubs.ShadowAudioTrack;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The player library over the decoder stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IZRPlayerTest {

    /**
     * JUnit 4 makes a new test-class instance for each test method, so each test gets its own
     * player.
     */
    private final IZRPlayer player = new IZRPlayer();

    @Before
    public void setUp() throws Exception {
        File file = File.createTempFile("song", ".izr");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("IZRPCM16".getBytes());
            // 3 s of 16-bit stereo at 44100 Hz: 3 × 44100 frames × 4 bytes = 529200 bytes.
            out.write(new byte[3 * 44100 * 4]);
        }
        assertTrue(player.Initialize());
        assertTrue(player.SetStream(new FileInputStream(file)));
        // the decoding thread goes on writing after the first chunk: the clock runs once all is written
        Field buffered = IZRPlayer.class.getDeclaredField("bufferedLocation");
        buffered.setAccessible(true);
        // Polls up to 1000 × 10 ms = 10 s for bufferedLocation to reach 3 × 44100 = 132300, the
        // file's frame count; if it never does, the loop just ends and the test runs anyway.
        for (int i = 0; i < 1000 && buffered.getInt(player) < 3 * 44100; i++) {
            Thread.sleep(10);
        }
    }

    @After
    public void tearDown() {
        player.Deinitialize();
    }

    private static void clock(long millis) {
        // idleFor advances the paused main looper's clock by the given time and runs the tasks due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** An IZR stream: the 8 header bytes, then the given number of PCM bytes. */
    private static InputStream stream(int pcmBytes) {
        byte[] bytes = new byte[8 + pcmBytes];
        System.arraycopy("IZRPCM16".getBytes(), 0, bytes, 0, 8);
        return new ByteArrayInputStream(bytes);
    }

    /** Runs a player call on a thread of its own, so that a call that never returns fails the test. */
    private static boolean within5Seconds(Callable<Boolean> call) throws Exception {
        // A daemon thread, so a call that never returns does not keep the JVM alive; shutdown lets
        // the thread finish but does not interrupt it.
        ExecutorService caller = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });
        try {
            // get throws TimeoutException after 5 s, which fails the test instead of hanging it.
            return caller.submit(call).get(5, TimeUnit.SECONDS);
        } finally {
            caller.shutdown();
        }
    }

    @Test
    public void setStreamTakesTheWholeStreamWhateverItsReadsGive() throws Exception {
        // 8 × 50000 = 400000 bytes = 100000 frames, about 2.27 s, which the player reports as 2
        // whole seconds.
        assertTrue("a whole number of read chunks", player.SetStream(stream(8 * 50000)));
        assertEquals(2, player.GetDurationSeconds());
        // Each read returns at most 1000 bytes, so SetStream must keep reading to the end; 529200
        // bytes give 3 s.
        InputStream shortReads = new FilterInputStream(stream(3 * 44100 * 4)) {
            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return super.read(buffer, offset, Math.min(length, 1000));
            }
        };
        assertTrue(player.SetStream(shortReads));
        assertEquals(3, player.GetDurationSeconds());
    }

    @Test
    public void aStreamOrSeekThatGivesNoSoundIsRefusedWithoutHanging() throws Exception {
        IZRPlayer silent = new IZRPlayer();
        assertTrue(silent.Initialize());
        // 2 bytes are half of a 4-byte frame, so there is no sound to play and the call must
        // return false within 5 s.
        assertFalse("less than a frame", within5Seconds(() -> silent.SetStream(stream(2))));
        assertTrue(within5Seconds(() -> silent.SetStream(stream(3 * 44100 * 4 + 2))));
        // 3 s reaches past the whole frames into the trailing 2 bytes, so there is nothing left to
        // play there.
        assertFalse("into the last part frame", within5Seconds(() -> silent.SeekToTimeSeconds(3)));
        silent.Deinitialize();
    }

    @Test
    public void durationComesFromTheFileAndSeekMovesTheElapsedTime() {
        assertEquals(3, player.GetDurationSeconds());
        assertTrue(player.IsPaused());
        // A freshly set stream starts paused, and the seek alone moves the elapsed time.
        assertTrue(player.SeekToTimeSeconds(2));
        assertEquals(2.0f, player.GetElapsedTimeSeconds(), 0.001f);
        // 3 s equals the duration, so no frame remains after it.
        assertFalse("past the end", player.SeekToTimeSeconds(3));
    }

    @Test
    public void elapsedTimeMovesWhilePlayingAndHoldsWhilePaused() {
        assertTrue(player.Play());
        clock(1000);
        assertEquals(1.0f, player.GetElapsedTimeSeconds(), 0.001f);
        assertTrue(player.Pause());
        clock(500);
        assertEquals(1.0f, player.GetElapsedTimeSeconds(), 0.001f);
        // 1 s before the pause plus 5 s more would be 6 s, but elapsed time stops at the 3 s
        // duration.
        assertTrue(player.Unpause());
        clock(5000);
        assertEquals("not past the end", 3.0f, player.GetElapsedTimeSeconds(), 0.001f);
        assertTrue(player.Stop());
        assertTrue(player.IsStopped());
        // Stop puts the elapsed time back to 0.
        assertEquals(0.0f, player.GetElapsedTimeSeconds(), 0.001f);
    }

    @Test
    public void focusSetsTheVolume() throws Exception {
        Field field = IZRPlayer.class.getDeclaredField("audioTrack");
        field.setAccessible(true);
        // The track is private, so it is read by reflection and its ShadowAudioTrack is extracted
        // to read the volume set on it.
        ShadowAudioTrack track = Shadow.extract((AudioTrack) field.get(player));
        player.SetFocus(false);
        assertEquals(0.0f, track.getVolume(), 0.0f);
        player.SetFocus(true);
        assertEquals(1.0f, track.getVolume(), 0.0f);
    }
}
