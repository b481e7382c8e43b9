package com.ixlalor.rsong;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.ixlalor.rsong.stubs.RSongServer;
import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What each test starts from: a new app with Realm and the preferences set up as the splash screen
 * does, Picasso's provider, and helpers for the catalogue, the server and the main looper.
 */
final class AppFixture {

    static final String USER_ID = "user-1";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void newApp() throws Exception {
        // Robolectric gives each test a new Application, so the preferences held statically from
        // an earlier test are dropped before init.
        Field prefs = AppSharedPref.class.getDeclaredField("mSharedPref");
        prefs.setAccessible(true);
        prefs.set(null, null);
        AppUtils.initRealm(app());
        AppSharedPref.init(app());
        // Static fields outlive a test within the same JVM, so these are reset too.
        MainActivity.audioTrackFailed = false;
        DownloadTaskForStereo.lastOpenedSongPk = null;
        // The authority is the application id followed by Picasso's suffix.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.ixlalor.rsong.com.squareup.picasso");
    }

    static void offline() {
        // A null active network makes getConnectivityStatus return TYPE_NOT_CONNECTED.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** A catalogue folder with songs "1".."n", each with both tracks of the given seconds. */
    static File catalog(int songs, int seconds) throws IOException {
        File folder = Files.createTempDirectory("catalog").toFile();
        StringBuilder json = new StringBuilder("[");
        for (int i = 1; i <= songs; i++) {
            // For one song this gives [{"id":"1","name":"Song 1","artists":["Artist 1","Band"]}].
            json.append(i > 1 ? "," : "").append("{\"id\":\"").append(i).append("\",\"name\":\"Song ").append(i)
                    .append("\",\"artists\":[\"Artist ").append(i).append("\",\"Band\"]}");
            // Files are named id + "_Stereo.izr" and id + "_3D.izr", the names the downloads write
            // and the tests compare.
            izr(new File(folder, i + "_Stereo.izr"), seconds);
            izr(new File(folder, i + "_3D.izr"), seconds);
        }
        Files.write(new File(folder, "songs.json").toPath(), json.append("]").toString().getBytes());
        return folder;
    }

    /** An IZR stand-in file: 8 header bytes, then 16-bit stereo PCM at 44.1 kHz. */
    static void izr(File file, int seconds) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("IZRPCM16".getBytes());
            // seconds * 44100 frames * 4 bytes; 1 s is 176400 bytes.
            byte[] pcm = new byte[seconds * 44100 * 4];
            for (int i = 0; i < pcm.length; i += 2) {
                // The second byte of each 2-byte sample goes through a ramp from -100 to 98, so
                // the tracks are not silent.
                pcm[i + 1] = (byte) (i % 200 - 100);
            }
            out.write(pcm);
        }
    }

    /** The server with this catalogue, a user on it created by the app's own call, stored and saved. */
    static User serverUser(File catalog, int tokens) throws Exception {
        RSongServer.start(catalog, tokens);
        // Filled on okhttp's thread and polled by await on the test thread.
        List<okhttp3.Response> answers = new ArrayList<>();
        new ImmersionService().createUser(USER_ID, new ResponseCallback() {
            // A failure leaves answers empty, so the await below times out.
            public void onFailure(IOException e) {
            }

            public void onResponse(okhttp3.Response response) {
                try {
                    // The user is stored before the response is added, so await returns only after
                    // the user is in Realm.
                    User.updateUserDataInRealm(response.body().string());
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                answers.add(response);
            }
        });
        await(() -> !answers.isEmpty());
        AppSharedPref.write(AppSharedPref.CURRENT_USERID, USER_ID);
        return User.getUser();
    }

    /** The songs of the user from the server, stored as the song list stores them. */
    static void fetchSongs(SongListActivity list) throws InterruptedException {
        list.loadSongs();
        // At least one row means the server's songs were stored and drawn.
        await(() -> ((android.widget.ListView) list.findViewById(R.id.songListView)).getCount() > 0);
    }

    /** A stored song whose two files are in place and whose download reached 100 %. */
    static Song downloaded(File catalog, String id) throws IOException {
        for (String track : new String[]{"_Stereo.izr", "_3D.izr"}) {
            // Copied into the app's external files folder. REPLACE_EXISTING lets a test call this
            // more than once.
            Files.copy(new File(catalog, id + track).toPath(), new File(app().getExternalFilesDir(null), id + track).toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        // Both tracks are set to 100 before the app's own progress check runs on the stored song.
        Song.updateCurrentSongDownloadProgress(app(), id, 100, "Stereo");
        Song.updateCurrentSongDownloadProgress(app(), id, 100, "3D");
        AppUtils.getCurrentSongDownloadProgress(Song.getSong(id));
        // Read again after the writes.
        return Song.getSong(id);
    }

    /** Runs the main looper, with time for other threads, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 10 ms. The sleep lets okhttp and decoder threads run, and idle runs
        // what they posted to the main looper.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A timeout fails as an assertion instead of hanging.
        assertTrue("timed out", condition.getAsBoolean());
    }

    static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Empty when there is no dialog or when the latest one was dismissed.
        return dialog == null || !dialog.isShowing() ? new ArrayList<>() : texts(dialog.getWindow().getDecorView());
    }

    /**
     * Depth first, parent before children, so texts follow the layout order.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
