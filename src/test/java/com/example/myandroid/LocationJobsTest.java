/*
 * Robolectric tests that drive a launched CellTracker with location fixes, GNSS status, NMEA
 * sentences and marker calls, then check the status lines, the CSV rows and GPS file that Host
 * reads back, and the map view. Each test gets a fresh activity from setUp. Fixes go through
 * Host.fix, satellite status through PhoneLocationManagerShadow, and NMEA straight into the
 * activity's own listener field. Several checks read or set static fields of CellTracker such as
 * phoneLatitude and nmeaWrite, so their values live on the class rather than on the activity.
 */
package com.example.myandroid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.maps.GeoPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Location fixes, GPS status and NMEA, map overlays and the first fix. */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {
    CellTracker tracker;

    @Before
    public void setUp() throws Exception {
        // Host.launch returns the ActivityController; every test here works only on the activity
        // it holds.
        tracker = Host.launch().get();
    }

    @Test
    public void gpsFixFillsPositionAndGpsLinesAndBothFiles() throws Exception {
        // Latitude 47.6205, longitude -122.3493, accuracy 8 m; the altitude 312.0 seen in the GPS
        // file is not passed here, so it comes from the location Host.fix builds.
        Host.fix(tracker, "gps", 47.6205, -122.3493, 8f);
        assertTrue(Host.text(tracker, R.id.txt_message_4).startsWith("GPS  47.62050 -122.34930 h 8"));
        // The message argument prints the actual line when the prefix check fails, a pattern used
        // throughout; "R   8" carries the accuracy, with speed 0.00 and azimuth 0 since the fix
        // sets neither.
        assertTrue(Host.text(tracker, R.id.txt_message_5), Host.text(tracker, R.id.txt_message_5).startsWith("R   8 vel 0.00 azi   0"));
        assertTrue(Host.gpsFile().contains(" lat 47.6205 lon -122.3493 alt 312.0 acc 8.0 "));
        assertTrue(Host.gpsFile().startsWith("GPS LL "));
        assertEquals("GPS", Host.column(Host.lastRow(), "source"));
        // The target is kept in microdegrees: 47.6205 × 1,000,000 = 47620500.
        assertEquals(47620500, tracker.mapCenterTarget.getLatitudeE6());
        // Auto-centre follows the target.
        assertEquals(-122349300, tracker.mapView.getMapCenter().getLongitudeE6());
    }

    @Test
    public void networkFixSoonAfterGpsIsDroppedAndWifiFixIsLogged() throws Exception {
        Host.fix(tracker, "gps", 47.6205, -122.3493, 8f);
        // A network fix right after the GPS fix leaves phoneLatitude at the GPS value, so it is
        // not taken as the position.
        Host.fix(tracker, "network", 47.7, -122.4, 40f);
        assertEquals(47.6205, CellTracker.phoneLatitude, 1e-9);

        tracker.showBearing = false;
        // Running the main looper 3 seconds ahead moves the clock past the GPS fix, after which
        // the network fix below is accepted.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Location wifi = new Location("network");
        wifi.setLatitude(47.71);
        wifi.setLongitude(-122.41);
        wifi.setAccuracy(40f);
        // Both timestamps are read after the idle, so this fix is newer than the GPS one.
        wifi.setTime(System.currentTimeMillis());
        wifi.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // networkLocationType "wifi" makes the activity treat this as a Wi-Fi fix (wifiFix, the
        // WIFI prefix and source column); networkLocationSource is copied as given.
        Bundle extras = new Bundle();
        extras.putString("networkLocationType", "wifi");
        extras.putString("networkLocationSource", "cached");
        wifi.setExtras(extras);
        shadowOf(tracker.locationManager).simulateLocation(wifi);
        // Simulated locations reach the listener through the main looper, so it must run before
        // the assertions.
        ShadowLooper.idleMainLooper();
        assertTrue(tracker.wifiFix);
        assertEquals("cached", tracker.networkLocationSource);
        assertTrue(Host.text(tracker, R.id.txt_message_4), Host.text(tracker, R.id.txt_message_4).startsWith("WIFI 47.71000 -122.41000"));
        assertEquals("WIFI", Host.column(Host.lastRow(), "source"));
    }

    @Test
    public void disabledProviderClearsThePosition() throws Exception {
        Host.fix(tracker, "gps", 47.6205, -122.3493, 8f);
        shadowOf(tracker.locationManager).setProviderEnabled("gps", false);
        // The provider-disabled callback is delivered on the main looper as well.
        ShadowLooper.idleMainLooper();
        // With the provider off the position is reset to 0 and the lines fall back to NONE with
        // accuracy 0.
        assertEquals(0.0, CellTracker.phoneLatitude, 0.0);
        assertTrue(Host.text(tracker, R.id.txt_message_4), Host.text(tracker, R.id.txt_message_4).startsWith("NONE  0.00000 0.00000"));
        assertTrue(Host.text(tracker, R.id.txt_message_5), Host.text(tracker, R.id.txt_message_5).startsWith("R   0"));
    }

    @Test
    public void satelliteStatusCountsShowOnTheGpsLine() throws Exception {
        // Shadow.extract yields the test shadow for LocationManager; launching has already
        // registered exactly one GpsStatus listener with it.
        PhoneLocationManagerShadow host = Shadow.extract(tracker.locationManager);
        assertEquals(1, host.gpsStatusListeners().size());
        // Three GPS satellites; the eighth argument, usedInFix, is true for svid 3 and 7 only, so
        // 2 of 3 are in the fix.
        GnssStatus status = new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 3, 30f, 45f, 90f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 25f, 30f, 180f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 9, 10f, 10f, 270f, false, false, false, false, 0f, false, 0f)
                .build();
        host.deliverSatellites(status);
        // "Sat 2/3" reads satellites used over satellites seen.
        assertTrue(Host.text(tracker, R.id.txt_message_5), Host.text(tracker, R.id.txt_message_5).contains(" Sat 2/3"));
        Host.fix(tracker, "gps", 47.6205, -122.3493, 8f);
        // The next CSV row carries the same two counts, used then seen, followed by three empty
        // columns.
        assertTrue(Host.lastRow(), Host.lastRow().endsWith(",2,3,,,"));
    }

    @Test
    public void nmeaSentencesGoToTheGpsFileAndGiveTheCounts() throws Exception {
        // NMEA logging on, so the sentences are written to the GPS file too.
        CellTracker.nmeaWrite = true;
        // The listener sits in a private field and is called directly, without the location
        // manager.
        GpsStatus.NmeaListener nmea = ReflectionHelpers.getField(tracker, "nmeaListener");
        // In GGA the seventh field, 08, is the number of satellites in the fix, giving satsWithFix
        // 8.
        nmea.onNmeaReceived(1L, "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n");
        nmea.onNmeaReceived(2L, "$GPGSV,2,1,08,01,40,083,46,02,17,308,41,12,07,344,,14,22,228,45*75\r\n");
        nmea.onNmeaReceived(3L, "$GPGSV,2,2,08,15,10,100,30,17,05,200,,20,60,050,38,22,12,300,*7A\r\n");
        assertEquals(8, tracker.satsWithFix);
        // GSV's third field, 08, is satellites in view; two GSV sentences arrive, giving
        // gsvCounter 2.
        assertEquals(8, tracker.satsInView);
        assertEquals(2, tracker.gsvCounter);
        // Five of the eight GSV satellite entries carry a signal-to-noise value (46, 41, 45, then
        // 30, 38); the other three have that field empty.
        assertEquals(5, tracker.gsvUsedSats);
        String file = Host.gpsFile();
        // The file starts with the GGA sentence and holds the second GSV sentence on a later line.
        assertTrue(file, file.startsWith("$GPGGA,123519,") && file.contains("\n$GPGSV,2,2,08,"));
    }

    @Test
    public void baseAndMmapMarkersAreAddedAndRemoved() throws Exception {
        tracker.bsLat = 40.7484;
        tracker.bsLon = -73.9857;
        // Index 2 selects cellDrawables[2] as the base-station marker, at bsLat/bsLon set above.
        tracker.showBaseOverlay(true, 2);
        assertSame(tracker.cellDrawables[2], tracker.deviceItem.getMarker(0));
        tracker.mmapLat = 40.75;
        tracker.mmapLon = -73.99;
        // Passing 7 still yields mmapDrawables[0] for the mmap marker.
        tracker.showMmapOverlay(true, 7);
        assertSame(tracker.mmapDrawables[0], tracker.mmapItem.getMarker(0));
        // Both markers live in deviceOverlay, so it holds two items.
        assertEquals(2, tracker.deviceOverlay.items.size());
        assertTrue(tracker.mapView.getOverlays().contains(tracker.mmapOverlay));
        // Drawing the map into a 320×240 bitmap runs the overlays' draw code with both markers
        // present.
        tracker.mapView.draw(new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)));
        tracker.showBaseOverlay(false, 0);
        tracker.showMmapOverlay(false, 0);
        // Hiding both leaves deviceOverlay empty and drops deviceItem to null.
        assertTrue(tracker.deviceOverlay.items.isEmpty());
        assertNull(tracker.deviceItem);
    }

    @Test
    public void firstFixCentresAndZoomsTheMap() throws Exception {
        // Auto-centre off, zoom 3 and map view chosen beforehand, so the centring, zoom 14 and
        // view checked after the fix come from first-fix handling.
        tracker.autoCenter = false;
        tracker.mapController.setZoom(3);
        tracker.satelliteView = false;
        Host.fix(tracker, "gps", 47.6205, -122.3493, 8f);
        GeoPoint centre = tracker.mapView.getMapCenter();
        assertEquals(47620500, centre.getLatitudeE6());
        // The first fix sets zoom 14 despite the earlier 3, and leaves the map view as it was.
        assertEquals(14, tracker.mapView.getZoomLevel());
        assertFalse(tracker.mapView.isSatellite());
    }
}
