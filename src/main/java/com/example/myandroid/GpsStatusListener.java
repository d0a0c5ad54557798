package com.example.myandroid;

import android.location.GpsSatellite;
import android.location.GpsStatus;

/**
 * Counts the satellites tracked and those used in the fix on each satellite status, and redraws
 * the counts on the GPS line.
 */
final class GpsStatusListener implements GpsStatus.Listener {
    final CellTracker tracker;

    GpsStatusListener(CellTracker cellTracker) {
        tracker = cellTracker;
    }

    @Override
    public final void onGpsStatusChanged(int event) {
        if (event != GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
            return;
        }
        GpsStatus status = tracker.locationManager.getGpsStatus(null);
        int tracked = 0;
        int used = 0;
        for (GpsSatellite satellite : status.getSatellites()) {
            tracked++;
            if (satellite.usedInFix()) {
                used++;
            }
        }
        tracker.satsTracked = tracked;
        tracker.satsUsed = used;
        tracker.updateGpsLine(false);
    }
}
