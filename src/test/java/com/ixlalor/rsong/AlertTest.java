/*
 * Checks the two alert helpers of AppUtils on a bare Activity: for showCustomAlertDialog the
 * boolean decides whether dismissing leaves the screen as it is or opens SongListActivity and
 * finishes, while showCustomAlertDialogForCloseApp finishes without opening anything. dismiss
 * checks the latest dialog's title, taps its dismiss layout and checks the dialog is closed.
 */
package com.ixlalor.rsong;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.ixlalor.rsong.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The alerts and what their dismiss does. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {

    private Activity screen;

    @Before
    public void setUp() throws Exception {
        newApp();
        screen = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void dismiss() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first text in the dialog's view tree is the "RSong" title, whatever texts were
        // passed.
        assertEquals("RSong", texts(dialog.getWindow().getDecorView()).get(0));
        dialog.findViewById(R.id.dismissButtonLayout).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void dismissReturnsToTheSongList() {
        AppUtils.showCustomAlertDialog("first", "second", false, screen, screen);
        // texts walks the tree depth first; the second line passed in is the third text found.
        assertEquals("second", texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(2));
        dismiss();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SongListActivity.class.getName(), next.getComponent().getClassName());
        // isFinishing is true once finish() has been called on the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void dismissStaysWhenTold() {
        AppUtils.showCustomAlertDialog("first", "second", true, screen, screen);
        dismiss();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void closeAppDismissClosesTheApp() {
        AppUtils.showCustomAlertDialogForCloseApp("first", "second", false, screen, screen);
        dismiss();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(screen.isFinishing());
    }
}
