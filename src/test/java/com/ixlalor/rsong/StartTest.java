package com.ixlalor.rsong;

import android.content.Intent;
import android.os.Looper;

import com.ixlalor.rsong.stubs.RSongServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.ixlalor.rsong.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The start, from the splash screen to the song list. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        newApp();
    }

    /** Starts the splash screen and waits for the screen it opens after its 3 s. */
    private Intent startAndWaitForNextScreen(boolean serverCall) throws Exception {
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        if (serverCall) {
            // For a server call, the code first waits until the main looper holds a scheduled
            // task, so the 3 s idle below does not pass before the splash has acted on the answer.
            await(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
        }
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        // The paused main looper's clock moves on 3000 ms, running every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(SongListActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void newUserIsCreatedOnTheServerStoredAndSaved() throws Exception {
        // With no catalogue and 7 tokens for new users, a play count of 7 shows that the stored
        // user came from this server's answer.
        RSongServer.start(null, 7);
        startAndWaitForNextScreen(true);
        User user = User.getUser();
        assertEquals(7, user.getPlayCount());
        assertTrue(user.isStereoSelected());
        assertEquals(user.getPk(), AppSharedPref.read(AppSharedPref.CURRENT_USERID, ""));
    }

    @Test
    public void knownUserGoesToTheListWithoutACall() throws Exception {
        serverUser(null, 5);
        // The server is stopped after the user is arranged and no wait is made for a call.
        // Reaching the list shows that a stored user needs no call, and its id is still saved.
        RSongServer.stop();
        startAndWaitForNextScreen(false);
        assertEquals(USER_ID, AppSharedPref.read(AppSharedPref.CURRENT_USERID, ""));
    }

    @Test
    public void offlineGoesToTheListWithoutAUser() throws Exception {
        offline();
        startAndWaitForNextScreen(false);
        assertNull(User.getUser());
    }

    @Test
    public void noServerStillGoesToTheList() throws Exception {
        // The call fails, so nothing is stored and the read falls back to its default "".
        RSongServer.stop();
        startAndWaitForNextScreen(true);
        assertNull(User.getUser());
        assertEquals("", AppSharedPref.read(AppSharedPref.CURRENT_USERID, ""));
    }

    @Test
    public void refusedOrBrokenAnswersGoToTheListWithoutSaving() throws Exception {
        RSongServer.stop();
        // a refusal, a server error, and a user cut short: {status, bytes announced, bytes sent}
        for (int[] answer : new int[][]{{409, -1, 0}, {503, -1, 0}, {200, 100, 10}}) {
            // Each round starts from a fresh app, so a user saved in one round cannot hide a
            // failure in the next.
            newApp();
            // This binds the same address as RSongServer, which is why RSongServer is stopped
            // before the loop; a second bind on port 80 would fail.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            server.createContext("/", exchange -> {
                // In the JDK's HttpServer, a length of -1 sends no body. The third answer promises
                // 100 bytes but writes only the first 10 of the user JSON, leaving it cut short.
                exchange.sendResponseHeaders(answer[0], answer[1]);
                exchange.getResponseBody().write("{\"id\":\"u\",".getBytes(), 0, answer[2]);
                exchange.getResponseBody().flush();
                exchange.close();
            });
            server.start();
            try {
                startAndWaitForNextScreen(true);
            } finally {
                // Stopping in finally frees port 80 for the next round even when an assertion
                // fails.
                server.stop(0);
            }
            assertNull(User.getUser());
            assertEquals("", AppSharedPref.read(AppSharedPref.CURRENT_USERID, ""));
        }
    }
}
