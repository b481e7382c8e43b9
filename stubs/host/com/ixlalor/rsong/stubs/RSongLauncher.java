/*
 * Stand-in for the Android launcher: Robolectric hosts the app. It brings up the server stand-in
 * (catalogue folder from -Dcatalog, new users' tokens from -Dtokens), sets up Picasso's provider,
 * starts the manifest's launcher activity, runs the main looper on, follows each activity that is
 * started and prints what each screen shows. Run: mvn -q test -Dtest=RSongLauncher [-Dcatalog=DIR]
 */
package com.ixlalor.rsong.stubs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlalor.rsong.SplashScreenActivity;
import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RSongLauncher {

    @Test
    public void start() throws Exception {
        String catalog = System.getProperty("catalog", "");
        RSongServer.start(catalog.isEmpty() ? null : new File(catalog), Integer.getInteger("tokens", 10));
        Robolectric.setupContentProvider(PicassoProvider.class, "com.ixlalor.rsong.com.squareup.picasso");

        Intent next = new Intent().setClassName("com.ixlalor.rsong", SplashScreenActivity.class.getName());
        // Unlike a device, where the app keeps running, the run ends at the first screen that
        // starts no other within its 100 steps.
        while (next != null) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            next = null;
            // the main looper runs on, with time for the server's answers, until a screen is started
            for (int step = 0; step < 100 && next == null; step++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                next = shadowOf(activity).getNextStartedActivity();
            }
            print(activity);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        System.out.println("   texts: " + texts(activity.getWindow().getDecorView()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   dialog: " + texts(dialog.getWindow().getDecorView()));
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
