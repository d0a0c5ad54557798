package com.example.myandroid;

import android.view.WindowManager;

/**
 * Posted by keepScreenOn 60 s after the last touch or toast; dims the window until the next one.
 */
final class DimmerRunnable implements Runnable {
    final CellTracker tracker;

    DimmerRunnable(CellTracker cellTracker) {
        tracker = cellTracker;
    }

    @Override
    public final void run() {
        WindowManager.LayoutParams wmLayoutParams = tracker.getWindow().getAttributes();
        wmLayoutParams.screenBrightness = 0.05f;
        tracker.getWindow().setAttributes(wmLayoutParams);
    }
}
