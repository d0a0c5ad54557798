/*
 * Robolectric tests that click option items and step the activity through its lifecycle with the
 * ActivityController, then check CSV rows, the files in cellDir and gpsDir, saved preferences,
 * toasts, broadcasts and location requests. click sends an id through the window's options panel,
 * and checked builds a fresh menu to read an item's check state. New log files take their names
 * from the clock second, so tests that reopen a file first wait with nextSecond. Static flags such
 * as gpsWrite, nmeaWrite and soundEnabled are held on CellTracker itself, and several tests set or
 * read them directly.
 */
package com.example.myandroid;

import android.content.Intent;
import android.location.LocationRequest;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The menus, the lifecycle and the log files. */
@RunWith(RobolectricTestRunner.class)
public class MenuLifecycleTest {
    ActivityController<CellTracker> controller;
    CellTracker tracker;

    @Before
    public void setUp() throws Exception {
        // The controller is kept so tests can pause, resume, stop, destroy or save state.
        controller = Host.launch();
        tracker = controller.get();
    }

    void click(int id) {
        // performPanelIdentifierAction sends the id as an options-menu selection and reports
        // whether it was handled; the assertion fails for an unhandled id.
        assertTrue(tracker.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0));
    }

    boolean checked(int id) {
        // A new menu on each call; onCreateOptionsMenu fills it and onPrepareOptionsMenu sets the
        // check marks from the current state.
        RoboMenu menu = new RoboMenu(tracker);
        tracker.onCreateOptionsMenu(menu);
        tracker.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    static List<String> lines(File file) throws Exception {
        // split drops trailing empty strings, so a final newline adds no line.
        return Arrays.asList(Host.read(file).split("\n"));
    }

    /** Waits for the next second of the clock, so files opened now get new names. */
    static void nextSecond() throws InterruptedException {
        // At 12.300 s the remainder is 300, so it sleeps 750 ms and wakes at 13.050 s, 50 ms into
        // the next second.
        Thread.sleep(1050 - System.currentTimeMillis() % 1000);
    }

    @Test
    public void saveClosesReportsAndReopensTheFiles() throws Exception {
        // The newest file in cellDir is the one opened at launch.
        File cellFile = Host.newest(CellTracker.cellDir);
        nextSecond();
        click(R.id.menuSave);
        List<String> saved = lines(cellFile);
        // The second column is the row source; the last row of the saved file is the SAVE row.
        assertEquals("SAVE", saved.get(saved.size() - 1).split(",")[1]);
        // The toast counts lines without the header: a file of 5 lines reports "with 4 lines".
        assertTrue(ShadowToast.showedToast("Saved: " + cellFile.getPath() + " with " + (saved.size() - 1) + " lines"));
        // Each directory now holds the closed file and the newly opened one.
        assertEquals(2, CellTracker.cellDir.listFiles().length);
        assertEquals(2, CellTracker.gpsDir.listFiles().length);
        assertNotNull(tracker.cellStream);
        assertNotNull(tracker.gpsStream);
        // The saved file is announced to the media scanner by a broadcast carrying its path.
        List<Intent> scans = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertTrue(scans.stream().anyMatch(intent -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())
                && cellFile.getPath().equals(intent.getData().getPath())));
    }

    @Test
    public void exitWritesClosesSavesAndEndsTheApp() throws Exception {
        File cellFile = Host.newest(CellTracker.cellDir);
        // Long time is turned on so the preference written at exit can be checked.
        click(R.id.menuLongTime);
        SecurityManager none = System.getSecurityManager();
        // Permits every permission check but turns System.exit into a SecurityException carrying
        // the status, so the test survives the exit.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            click(R.id.menuExit);
            fail("the app did not end");
        } catch (RuntimeException e) {
            // The exception may arrive wrapped by the menu dispatch, so the cause chain is walked
            // to the SecurityException.
            Throwable cause = e;
            while (!(cause instanceof SecurityException)) {
                cause = cause.getCause();
            }
            assertEquals("exit 0", cause.getMessage());
        } finally {
            // The earlier security manager is restored whether or not the exit happened.
            System.setSecurityManager(none);
        }
        List<String> rows = lines(cellFile);
        assertEquals("EXIT", rows.get(rows.size() - 1).split(",")[1]);
        assertNull(tracker.cellStream);
        assertNull(tracker.gpsStream);
        // LongTime, turned on before exit, was saved to the activity preferences.
        assertTrue(tracker.getPreferences(0).getBoolean("LongTime", false));
        assertTrue(((PhoneLocationManagerShadow) org.robolectric.shadow.api.Shadow.extract(tracker.locationManager))
                .gpsStatusListeners().isEmpty());
    }

    @Test
    public void versionAndAirplaneItems() {
        click(R.id.menuVersion);
        // The version toast shows name, code and build type.
        assertEquals("Version 1.0  (1) release", ShadowToast.getTextOfLatestToast());
        click(R.id.menuAirplane);
        // The airplane item starts the airplane-mode settings screen.
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(tracker).getNextStartedActivity().getAction());
    }

    @Test
    public void mapItemsToggleSatelliteAndCentre() {
        // Satellite view is checked at start; one click turns it and the check mark off.
        assertTrue(checked(R.id.menuSatellite));
        click(R.id.menuSatellite);
        assertFalse(tracker.mapView.isSatellite());
        assertFalse(checked(R.id.menuSatellite));

        // Auto-centre starts on, so this click turns it off; the next one turns it on and moves
        // the map to mapCenterTarget.
        click(R.id.menuCenter);
        assertFalse(tracker.autoCenter);
        // toGeoPoint stores microdegrees, so 47.6205 becomes 47620500.
        tracker.mapCenterTarget = CellTracker.toGeoPoint(47.6205, -122.3493);
        click(R.id.menuCenter);
        assertTrue(tracker.autoCenter);
        assertEquals(47620500, tracker.mapView.getMapCenter().getLatitudeE6());
    }

    /**
     * Returns interval and minimum distance of the first GPS request whose interval is not 1000
     * ms, so a 1000 ms request is passed over; null when there is none.
     */
    float[] gpsRequest() {
        List<LocationRequest> requests = shadowOf(tracker.locationManager).getLocationRequests("gps");
        for (LocationRequest request : requests) {
            if (request.getIntervalMillis() != 1000) {
                return new float[] { request.getIntervalMillis(), request.getMinUpdateDistanceMeters() };
            }
        }
        return null;
    }

    @Test
    public void stepAndTimeItemsRegisterTheUpdatesAgain() {
        // Defaults are 2000 ms and 20 m.
        assertEquals(2000f, gpsRequest()[0], 0f);
        assertEquals(20f, gpsRequest()[1], 0f);
        click(R.id.menuLargeStep);
        click(R.id.menuLongTime);
        // With both items on, the GPS request becomes 10000 ms and 100 m.
        assertEquals(10000f, gpsRequest()[0], 0f);
        assertEquals(100f, gpsRequest()[1], 0f);
        assertTrue(checked(R.id.menuLargeStep) && checked(R.id.menuLongTime));
        click(R.id.menuLargeStep);
        // Large step off brings the distance back to 20 m.
        assertEquals(20f, gpsRequest()[1], 0f);
    }

    @Test
    public void logItemsCloseAndOpenTheirFiles() throws Exception {
        click(R.id.menuCell);
        // Turning cell logging off closes the cell file and clears its stream.
        assertNull(tracker.cellStream);
        assertFalse(checked(R.id.menuCell));
        // The wait before reopening makes the new cell file's name differ from the closed one.
        nextSecond();
        click(R.id.menuCell);
        assertNotNull(tracker.cellStream);

        // GPS and NMEA share one file, closed only when both are off.
        assertFalse(checked(R.id.menuNmea));
        // NMEA on, then GPS off: the shared stream stays open; NMEA off then closes it, and GPS on
        // opens it again.
        click(R.id.menuNmea);
        click(R.id.menuGps);
        assertNotNull(tracker.gpsStream);
        click(R.id.menuNmea);
        assertNull(tracker.gpsStream);
        click(R.id.menuGps);
        assertNotNull(tracker.gpsStream);
    }

    @Test
    public void soundItemMakesTheToneGenerator() {
        // No tone generator exists until sound is first enabled.
        assertNull(ReflectionHelpers.getField(tracker, "toneGenerator"));
        click(R.id.menuSound);
        assertTrue(CellTracker.soundEnabled);
        assertNotNull(ReflectionHelpers.getField(tracker, "toneGenerator"));
        assertTrue(checked(R.id.menuSound));
        // The second click clears the static soundEnabled flag.
        click(R.id.menuSound);
        assertFalse(CellTracker.soundEnabled);
    }

    @Test
    public void codeBuiltMenuIsServedByItemIds() {
        Menu menu = new RoboMenu(tracker);
        // fillMenu is private and is called by reflection with a menu built in code.
        ReflectionHelpers.callInstanceMethod(tracker, "fillMenu", ClassParameter.from(Menu.class, menu));
        assertEquals(12, menu.size());
        // Items built in code use MenuItemId ordinals as ids.
        assertEquals("Satellite *", menu.findItem(MenuItemId.ISATELLITE.ordinal()).getTitle().toString());
        assertTrue(tracker.onOptionsItemSelected(menu.findItem(MenuItemId.IMAPVIEW.ordinal())));
        assertFalse(tracker.mapView.isSatellite());
        assertTrue(tracker.onOptionsItemSelected(menu.findItem(MenuItemId.ILONGTIME.ordinal())));
        // ILONGTIME sets the 10000 ms interval as menuLongTime does.
        assertEquals(10000f, gpsRequest()[0], 0f);
        assertTrue(tracker.onOptionsItemSelected(menu.findItem(MenuItemId.IDONTCENTER.ordinal())));
        assertFalse(tracker.autoCenter);
        // An id that is no item reaches the default branch.
        assertFalse(tracker.onOptionsItemSelected(new RoboMenuItem(999)));
    }

    @Test
    public void pauseAndResumeKeepAFlagTurnedOff() throws Exception {
        // GPS logging off before pausing, so pause can be seen saving false.
        click(R.id.menuGps);
        // Pausing writes a PAUSE row and drops the location listeners, GPS status listeners and
        // broadcast receiver.
        controller.pause();
        List<String> rows = lines(Host.newest(CellTracker.cellDir));
        assertEquals("PAUSE", rows.get(rows.size() - 1).split(",")[1]);
        assertTrue(shadowOf(tracker.locationManager).getLocationUpdateListeners().isEmpty());
        assertTrue(((PhoneLocationManagerShadow) org.robolectric.shadow.api.Shadow.extract(tracker.locationManager))
                .gpsStatusListeners().isEmpty());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.broadcastReceiver == tracker.broadcastReceiver));
        assertFalse(tracker.getPreferences(0).getBoolean("GpsWrite", true));
        // The static flag is forced on so resume can be seen restoring it from the preference.
        CellTracker.gpsWrite = true;
        controller.resume();
        assertFalse(CellTracker.gpsWrite);
        assertFalse(checked(R.id.menuGps));
        // rows ends with the PAUSE row at index rows.size() - 1, so index rows.size() is the row
        // resume wrote.
        assertEquals("RESUME", Host.cellCsv().split("\n")[rows.size()].split(",")[1]);
    }

    @Test
    public void destroyWritesAndCloses() throws Exception {
        File cellFile = Host.newest(CellTracker.cellDir);
        // Destroy is reached through pause and stop, as on a device.
        controller.pause().stop().destroy();
        List<String> rows = lines(cellFile);
        assertEquals("DESTROY", rows.get(rows.size() - 1).split(",")[1]);
        assertNull(tracker.cellStream);
        assertNull(tracker.gpsStream);
    }

    @Test
    public void savedInstanceStateKeepsGpsAndNmeaOff() {
        // GPS logging off before the state is saved.
        click(R.id.menuGps);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // Both flags forced on; creating a new activity from the bundle turns both off again.
        CellTracker.gpsWrite = CellTracker.nmeaWrite = true;
        Robolectric.buildActivity(CellTracker.class).create(state);
        assertFalse(CellTracker.gpsWrite);
        assertFalse(CellTracker.nmeaWrite);
    }

    @Test
    public void rowValuesStandUnderTheirHeaderNames() throws Exception {
        // evdoEcio is set so its column can be found in the row.
        tracker.evdoEcio = -70;
        Host.fix(tracker, "gps", 47.6205, -122.3493, 8f);
        List<String> rows = lines(Host.newest(CellTracker.cellDir));
        // A limit of -1 keeps trailing empty fields, so header and row have the same count.
        List<String> header = Arrays.asList(rows.get(0).split(",", -1));
        String[] row = rows.get(rows.size() - 1).split(",", -1);
        assertEquals(header.size(), row.length);
        // Altitude and accuracy are written as whole numbers: 312 and 8.
        assertEquals("312", row[header.indexOf("Phone_Alt")]);
        assertEquals("8", row[header.indexOf("Accuracy")]);
        assertEquals("-70", row[header.indexOf("EvDo_Ecio")]);
    }

    @Test
    public void filesRotateWithANewHeader() throws Exception {
        File first = Host.newest(CellTracker.cellDir);
        // Launch leaves two lines (header and RESUME), so 3332 rows bring the first file to 3334
        // lines.
        for (int i = 0; i < 3332; i++) {
            tracker.writeCellRow(UpdateTrigger.SSI);
        }
        nextSecond();
        // This row is the first file's 3335th line, after which a new file is opened holding only
        // its header.
        tracker.writeCellRow(UpdateTrigger.SSI);
        assertEquals(3335, lines(first).size());
        File second = Host.newest(CellTracker.cellDir);
        assertEquals(1, lines(second).size());
        assertTrue(lines(second).get(0).startsWith("id,source,"));

        File gps = Host.newest(CellTracker.gpsDir);
        // 6666 rows and then one more leave 6667 lines in the first GPS file and a second file
        // beside it.
        for (int i = 0; i < 6666; i++) {
            tracker.writeGpsRow("$GPGGA,1\n");
        }
        nextSecond();
        tracker.writeGpsRow("$GPGGA,2\n");
        assertEquals(6667, lines(gps).size());
        assertEquals(2, CellTracker.gpsDir.listFiles().length);
        // Closing the full GPS file sends a media-scanner broadcast with its path.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> gps.getPath().equals(intent.getData().getPath())));
    }

    @Test
    public void failedWritesEndTheFilesAndTheNextFilesTakeRows() throws Exception {
        // Closing the streams underneath makes the next writes fail.
        tracker.cellStream.close();
        tracker.gpsStream.close();
        // A failed write returns false and leaves the stream null.
        assertFalse(tracker.writeCellRow(UpdateTrigger.SSI));
        assertFalse(tracker.writeGpsRow("$GPGGA,1\n"));
        assertNull(tracker.cellStream);
        assertNull(tracker.gpsStream);
        // Waiting a second lets pause and resume open files with new names; the RESUME row goes to
        // the new cell file and GPS rows can be written again.
        nextSecond();
        controller.pause().resume();
        assertEquals("RESUME", Host.lastRow().split(",")[1]);
        assertTrue(tracker.writeGpsRow("$GPGGA,2\n"));
    }
}
