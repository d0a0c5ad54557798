package com.example.myandroid;

/**
 * Posted by exitApp 10 s after its "Exiting" toast. The files are closed and the state saved by
 * then, so it ends the process as exitApp's immediate path does.
 */
final class ExitRunnable implements Runnable {
    final CellTracker tracker;

    ExitRunnable(CellTracker cellTracker) {
        tracker = cellTracker;
    }

    @Override
    public final void run() {
        System.runFinalization();
        Runtime.getRuntime().exit(0);
    }
}
