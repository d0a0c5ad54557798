package com.example.myandroid;

import android.view.View;

/**
 * Long click on the cell line: brings back the action bar that Flush hid, or, when it shows,
 * opens the options menu.
 */
final class MessageLongClickListener implements View.OnLongClickListener {
    final CellTracker tracker;

    MessageLongClickListener(CellTracker cellTracker) {
        tracker = cellTracker;
    }

    @Override
    public final boolean onLongClick(View view) {
        tracker.lastTouchTime = System.currentTimeMillis();
        if (tracker.actionBar != null && !tracker.actionBar.isShowing()) {
            tracker.actionBar.show();
        } else {
            tracker.openOptionsMenu();
        }
        return true;
    }
}
