/*
 * Runnable that applies the satellite setting, animates the map to the overlay's current location,
 * and sets the tracker's zoom level only when the map's current zoom differs, recording the result
 * in savedZoom, then calls preLoad on the map view.
 */
package com.example.myandroid;

import android.util.Log;

final class FirstFixRunnable implements Runnable {
    final CellTracker tracker;

    FirstFixRunnable(CellTracker cellTracker) {
        tracker = cellTracker;
    }

    @Override
    public final void run() {
        tracker.mapView.setSatellite(tracker.satelliteView);
        tracker.mapController.animateTo(tracker.myLocationOverlay.getMyLocation());
        tracker.savedZoom = tracker.mapView.getZoomLevel();
        if (CellTracker.debugEnabled) {
            Log.i("onFirstFix", "mZoomOld " + tracker.savedZoom + " mZoom " + tracker.zoomLevel);
        }
        // savedZoom is set to zoomLevel after the change so it matches the map again.
        if (tracker.savedZoom != tracker.zoomLevel) {
            tracker.mapController.setZoom(tracker.zoomLevel);
            if (CellTracker.debugEnabled) {
                Log.i("onFirstFix", "adjusting zoom " + tracker.savedZoom + " -> " + tracker.zoomLevel);
            }
            tracker.savedZoom = tracker.zoomLevel;
        }
        tracker.mapView.preLoad();
    }
}
