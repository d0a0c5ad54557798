package com.example.myandroid;

import android.view.View;

/**
 * Long click on the battery or LTE lines: runs the cell-info poll now, which refreshes the LTE
 * lines.
 */
final class InfoLongClickListener implements View.OnLongClickListener {
    final CellTracker tracker;

    InfoLongClickListener(CellTracker cellTracker) {
        tracker = cellTracker;
    }

    @Override
    public final boolean onLongClick(View view) {
        tracker.lastTouchTime = System.currentTimeMillis();
        tracker.handler.post(tracker.pollRunnable);
        return true;
    }
}
