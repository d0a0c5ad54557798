/*
 * Receives location updates and publishes them into the tracker: reads provider extras (travel
 * state, satellite count, network location type and source), rounds position, speed and bearing,
 * and redraws position, GPS, cell and base lines. GPS fixes take priority, so a non-GPS fix
 * arriving within 100 s of the last GPS fix time is dropped. For GPS fixes it logs a GPS line,
 * skips small movements and calls sendLocationUpdate. Disabling a provider zeroes the stored
 * position and clears the shown location.
 */
package com.example.myandroid;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import java.util.Locale;

final class LocationUpdateListener implements LocationListener {
    final CellTracker tracker;

    LocationUpdateListener(CellTracker cellTracker) {
        tracker = cellTracker;
    }

    @Override
    public final void onLocationChanged(Location location) {
        String provider = location.getProvider();
        boolean isGpsProvider = provider.compareTo("gps") == 0;
        Bundle extras = location.getExtras();
        // Cleared first, so a fix without extras never keeps the previous fix's wifi flag or
        // network source.
        tracker.networkLocationSource = null;
        tracker.networkLocationType = null;
        tracker.wifiFix = false;
        if (extras != null) {
            int extraCount = extras.size();
            if (extraCount > 0) {
                if (CellTracker.extraLogging) {
                    Log.i("onLocationChanged", "EXTRA BUNDLE for " + provider + " " + extras + " size " + extraCount + " keySet " + extras.keySet());
                }
                tracker.travelState = extras.getString("travelState");
                if (tracker.travelState != null) {
                    Log.i("onLocationChanged", "travelState " + tracker.travelState + " (Location Listener)");
                }
                // A missing satellites key yields 0.
                tracker.satsUsed = extras.getInt("satellites");
                tracker.networkLocationType = extras.getString("networkLocationType");
                tracker.networkLocationSource = extras.getString("networkLocationSource");
                // wifiFix is true only when networkLocationType equals "wifi" exactly.
                tracker.wifiFix = tracker.networkLocationType != null && tracker.networkLocationType.compareTo("wifi") == 0;
                if (CellTracker.extraLogging) {
                    Log.i("onLocationChanged", "bWiFi " + tracker.wifiFix + " networkLocationType " + tracker.networkLocationType + " networkLocationSource " + tracker.networkLocationSource);
                }
            }
        } else if (CellTracker.debugEnabled) {
            Log.w("onLocationChanged", "EXTRA BUNDLE for Provider " + provider + " is NULL");
        }
        tracker.lastFixTime = System.currentTimeMillis();
        // Drops a non-GPS fix while the last accepted fix was GPS and under 100000 ms have passed
        // since that fix's timestamp, e.g. GPS fix at T, network fix at T+60 s is ignored, at
        // T+120 s accepted; lastFixTime is still updated before the return.
        if (!isGpsProvider && tracker.showBearing && tracker.lastFixTime < tracker.gpsTimeBase + 100000L) {
            if (CellTracker.debugEnabled) {
                Log.v("onLocationChanged", "Got fallback update soon after preferred update, ignoring");
            }
            return;
        }
        tracker.locationProvider = provider;
        // showBearing records whether the accepted fix came from GPS; later checks use it as the
        // last-fix-was-GPS flag.
        tracker.showBearing = isGpsProvider;
        tracker.gpsTimeBase = location.getTime();
        CellTracker.phoneLatitude = location.getLatitude();
        CellTracker.phoneLongitude = location.getLongitude();
        // Rounds to six decimals by scaling to an int, e.g. 37.4219999 becomes 37422000 and then
        // 37.422.
        int latScaled = (int) Math.round(CellTracker.phoneLatitude * 1E06);
        int lonScaled = (int) Math.round(CellTracker.phoneLongitude * 1E06);
        CellTracker.phoneLatitude = latScaled / 1E06;
        CellTracker.phoneLongitude = lonScaled / 1E06;
        // The map target follows GPS fixes; a non-GPS fix sets it only when none exists yet.
        if (tracker.showBearing || tracker.mapCenterTarget == null) {
            tracker.mapCenterTarget = CellTracker.toGeoPoint(CellTracker.phoneLatitude, CellTracker.phoneLongitude);
        }
        tracker.altitude = location.getAltitude();
        tracker.accuracy = location.getAccuracy();
        tracker.speed = location.getSpeed();
        tracker.bearing = location.getBearing();
        // Speed is rounded to 0.001 and bearing to 0.1, e.g. bearing 187.46 gives 1874.6, rounded
        // to 1875, so 187.5.
        tracker.speed = (float) (Math.round(tracker.speed * 1000.0f) / 1000.0d);
        tracker.bearing = (float) (Math.round(tracker.bearing * 10.0f) / 10.0d);
        if (tracker.showBearing) {
            if (CellTracker.gpsWrite && tracker.gpsStream != null) {
                tracker.writeGpsString("GPS LL " + tracker.gpsTimeBase + " lat " + CellTracker.phoneLatitude + " lon " + CellTracker.phoneLongitude
                        + " alt " + tracker.altitude + " acc " + tracker.accuracy + " vel " + tracker.speed + " bea " + tracker.bearing + "\n");
            }
            // A prior coordinate of exactly 0.0, as left by onProviderDisabled, reseeds the prior
            // position from this fix instead of measuring a distance.
            if (tracker.priorLatitude == 0.0d || tracker.priorLongitude == 0.0d) {
                tracker.priorLatitude = CellTracker.phoneLatitude;
                tracker.priorLongitude = CellTracker.phoneLongitude;
            } else {
                tracker.gpsDistance = CellTracker.distanceMeters(tracker.priorLatitude, tracker.priorLongitude, CellTracker.phoneLatitude, CellTracker.phoneLongitude);
                // Movement smaller than the accuracy is skipped. smallMoveCount counts only small
                // moves and is not reset here but by sendLocationUpdate, so at most 8 in a row are
                // skipped. An early return also skips the prevShowBearing update and the display
                // refresh.
                if (tracker.gpsDistance < tracker.accuracy && tracker.smallMoveCount++ < 8 && tracker.prevShowBearing && !tracker.bsLocated) {
                    return;
                }
                tracker.priorLatitude = CellTracker.phoneLatitude;
                tracker.priorLongitude = CellTracker.phoneLongitude;
            }
            tracker.sendLocationUpdate();
        } else if (CellTracker.debugEnabled) {
            // Non-GPS fixes are only logged, with dT as the fix time minus wall-clock time.
            String providerName = tracker.networkLocationType == null ? "NETWORK" : tracker.networkLocationType.toUpperCase(Locale.US);
            String text = providerName + " " + CellTracker.phoneLatitude + " " + CellTracker.phoneLongitude + " R " + tracker.accuracy + " dT " + (tracker.gpsTimeBase - tracker.lastFixTime);
            Log.i("onLocationChanged", text + " (Location Listener)");
        }
        // This is the value the small-move check reads on the next GPS fix.
        tracker.prevShowBearing = tracker.showBearing;
        if (CellTracker.extraLogging) {
            Log.d("onLocationChanged", "mTime " + tracker.lastFixTime + " gTime " + tracker.gpsTimeBase + " for " + provider + " (" + (tracker.gpsTimeBase - tracker.lastFixTime) + ")");
        }
        tracker.updatePositionLine();
        tracker.updateGpsLine(true);
        tracker.updateCellLine(false, tracker.cellType);
        if (tracker.bsLocated && CellTracker.debugEnabled) {
            Log.i("onLocationChanged", "bsLat/bsLon " + tracker.bsLat + " " + tracker.bsLon);
        }
        if (tracker.bsLocated) {
            tracker.updateOperatorLine(2);
        }
        tracker.showBaseOverlay(tracker.bsLocated, tracker.wrapValue);
        if (CellTracker.cellWrite && tracker.cellStream != null) {
            // The row is tagged GPS, else WIFI, else NETWORK, by the kind of fix.
            tracker.writeCellRow(tracker.showBearing ? UpdateTrigger.GPS : tracker.wifiFix ? UpdateTrigger.WIFI : UpdateTrigger.NETWORK);
        }
        if (tracker.autoCenter) {
            tracker.centerMap(false);
        }
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle statusBundle) {
        if (CellTracker.debugEnabled) {
            Log.i("onStatusChanged", provider + " status: " + CellTracker.providerStatusName(status) + " " + status);
        }
    }

    @Override
    public final void onProviderEnabled(String provider) {
        if (CellTracker.debugEnabled) {
            Log.i("onProviderEnabled", provider + " enabled");
        }
    }

    @Override
    public final void onProviderDisabled(String provider) {
        if (CellTracker.debugEnabled) {
            Log.i("onProviderDisabled", provider + " disabled");
        }
        // Resets every position and motion field to zero and the provider name to "none" before
        // clearLocation.
        tracker.locationProvider = "none";
        CellTracker.phoneLatitude = CellTracker.phoneLongitude = tracker.altitude = 0.0d;
        tracker.priorLatitude = tracker.priorLongitude = 0.0d;
        tracker.gpsTimeBase = 0L;
        tracker.accuracy = tracker.speed = tracker.bearing = 0.0f;
        tracker.clearLocation();
    }
}
