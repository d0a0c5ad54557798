/*
 * Runnable that fetches the current cell info list from the tracker's TelephonyManager and passes
 * it to processCellInfos with the flag true.
 */
package com.example.myandroid;

import android.telephony.CellInfo;

import java.util.List;

final class CellInfoPollTask implements Runnable {
    final CellTracker tracker;

    CellInfoPollTask(CellTracker cellTracker) {
        tracker = cellTracker;
    }

    @Override
    public final void run() {
        List<CellInfo> cellInfos = tracker.telephonyManager.getAllCellInfo();
        tracker.processCellInfos(cellInfos, true);
    }
}
