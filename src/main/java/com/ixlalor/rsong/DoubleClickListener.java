package com.ixlalor.rsong;

import android.os.SystemClock;
import android.view.View;

/**
 * Tells a single click from a double click: a click within DOUBLE_CLICK_TIME_MS of the previous one
 * is a double click.
 */

public abstract class DoubleClickListener implements View.OnClickListener {

    /**
     * A click less than 300 ms after the previous one is a double click; at exactly 300 ms it is a
     * single click.
     */
    private static final long DOUBLE_CLICK_TIME_MS = 300;
    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long clickTime = SystemClock.elapsedRealtime();
        // lastClickTime 0 means no click yet, so the first click is always single. elapsedRealtime
        // is monotonic, so a change of the wall clock cannot fake a double click.
        if (lastClickTime != 0 && clickTime - lastClickTime < DOUBLE_CLICK_TIME_MS) {
            onDoubleClick(v);
        } else {
            onSingleClick(v);
        }
        // Updated after a double click too, so three clicks 100 ms apart give single, double,
        // double.
        lastClickTime = clickTime;
    }

    public abstract void onSingleClick(View v);

    public abstract void onDoubleClick(View v);
}
