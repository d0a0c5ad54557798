/*
 * Tests a launched CellTracker with Robolectric, driving it with system broadcasts, touches, menu
 * actions and long clicks. Each test then checks the toasts, screen lines, CSV rows, location
 * listeners and queued handler callbacks that these leave behind. Broadcasts go through the
 * application and then the main looper is idled, so the registered receiver has run before any
 * assertion. Private state is read by reflection (exitRunnable) or through the location manager's
 * shadow, and Host supplies the launch, view-text and CSV helpers.
 */
package com.example.myandroid;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Broadcasts, touch and dimmer, long clicks, crash report. */
@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest {
    /**
     * Set anew in setUp for every test; the crash test replaces it with a tracker launched after
     * its own default handler is installed.
     */
    CellTracker tracker;

    @Before
    public void setUp() throws Exception {
        tracker = Host.launch().get();
    }

    /**
     * sendBroadcast only queues delivery; idling the main looper runs the receiver before this
     * returns, so callers can assert its effects at once.
     */
    static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Voltage is fixed at 4150 mV, shown as 4.15 V; temperature is in tenths of a degree, so 312
     * is shown as 31.2 C and 420 as 42.0 C; level over scale gives the percentage, e.g. 150 of 200
     * is 75%.
     */
    static Intent battery(int level, int scale, int health, int temperature, int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", scale)
                .putExtra("health", health).putExtra("voltage", 4150).putExtra("temperature", temperature)
                .putExtra("technology", "Li-ion").putExtra("plugged", plugged);
    }

    /**
     * True while the private exitRunnable is queued on the tracker's handler, which the
     * low-battery, overheat and too-hot paths post.
     */
    boolean exitPosted() {
        return tracker.handler.hasCallbacks((Runnable) ReflectionHelpers.getField(tracker, "exitRunnable"));
    }

    @Test
    public void batteryLineShowsLevelVoltsTemperatureAndPlugType() {
        broadcast(battery(150, 200, 2, 312, 0));
        assertTrue(Host.text(tracker, R.id.txt_message_9), Host.text(tracker, R.id.txt_message_9).startsWith("BAT 75% 4.15 V 31.2 C Li-ion"));
        // Indexed by the plugged extra: 0 BAT (checked above with plugged 0), 1 PWR, 2 USB, 3 ???,
        // 4 WiF; the loop covers 1 to 4.
        String[] plugs = { "BAT", "PWR", "USB", "???", "WiF" };
        for (int plugged = 1; plugged <= 4; plugged++) {
            broadcast(battery(80, 100, 2, 300, plugged));
            assertTrue(Host.text(tracker, R.id.txt_message_9), Host.text(tracker, R.id.txt_message_9).startsWith(plugs[plugged] + " 80% 4.15 V 30 C"));
        }
        // A normal level, health and temperature must leave the exit unqueued.
        assertFalse(exitPosted());
    }

    @Test
    public void lowBatteryStopsListenersAndPostsTheExit() throws Exception {
        PhoneLocationManagerShadow host = Shadow.extract(tracker.locationManager);
        // Level 9 of 100 is 9%, which appears in both toasts; the tracker is expected to drop its
        // GPS status listeners, log a BLOW row and clear cellStream.
        broadcast(battery(9, 100, 2, 300, 0));
        assertTrue(ShadowToast.showedToast("Battery low (9% 4.15 V)"));
        assertEquals("Exiting: Battery low (9% 4.15 V)", ShadowToast.getTextOfLatestToast());
        assertTrue(host.gpsStatusListeners().isEmpty());
        assertTrue(exitPosted());
        assertEquals("BLOW", Host.column(Host.lastRow(), "source"));
        assertEquals(null, tracker.cellStream);
    }

    @Test
    public void overheatAndTooHotExit() throws Exception {
        // Health 3 with 42.0 C is expected to toast an overheat and append a CSV row holding
        // THIGH.
        broadcast(battery(80, 100, 3, 420, 0));
        assertTrue(ShadowToast.showedToast("Battery overheat (42.0 C)"));
        assertTrue(Host.cellCsv().endsWith("\n") && Host.cellCsv().contains(",THIGH,"));
        assertTrue(exitPosted());
        // Clearing the queue first means the next exitPosted can only be true if 55.0 C alone,
        // with health 2, posts the exit again.
        tracker.handler.removeCallbacksAndMessages(null);
        broadcast(battery(80, 100, 2, 550, 0));
        assertTrue(ShadowToast.showedToast("Battery too hot (55.0 C)"));
        assertTrue(exitPosted());
    }

    @Test
    public void batteryLowAndOkay() {
        // ACTION_BATTERY_LOW carries no extras, so its toast has no figures, yet it still queues
        // the exit.
        broadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        assertTrue(ShadowToast.showedToast("Battery low"));
        assertTrue(exitPosted());
        broadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        assertEquals("Battery OKAY", ShadowToast.getTextOfLatestToast());
        PhoneLocationManagerShadow host = Shadow.extract(tracker.locationManager);
        // After BATTERY_OKAY, exactly one GPS status listener is expected to be registered again.
        assertEquals(1, host.gpsStatusListeners().size());
    }

    @Test
    public void airplaneModeShowsAToastAndReadsThePhoneAgain() {
        // The first three digits of the operator are the MCC, so "23415" gives simMcc 234 once the
        // airplane-mode broadcast makes the tracker read the phone again.
        shadowOf(tracker.telephonyManager).setSimOperator("23415");
        broadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        assertTrue(tracker.airplaneMode);
        assertEquals("AIRPLANE_MODE ON", ShadowToast.getTextOfLatestToast());
        assertEquals(234, tracker.simMcc);
        broadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
        assertFalse(tracker.airplaneMode);
        assertEquals("AIRPLANE_MODE OFF", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectivityChangeStartsBothLookups() throws Exception {
        shadowOf(tracker.telephonyManager).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        tracker.simMcc = 310;
        tracker.simMnc = 26;
        tracker.lac = 1234;
        tracker.cid = 5678;
        // Cleared so that the later value can only come from the lookup that this broadcast
        // starts.
        tracker.ipLookupResult = null;
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.settle(tracker);
        // The address service answers with the caller's address and a newline; the mmap line shows
        // the latitude and longitude with five decimals, then the s value.
        assertEquals("127.0.0.1\n", tracker.ipLookupResult);
        assertTrue(Host.text(tracker, R.id.txt_message_7), Host.text(tracker, R.id.txt_message_7).startsWith("MMAP 47.62050 -122.34930 s 52"));
    }

    @Test
    public void unknownActionIsOnlyLogged() throws Exception {
        String before = Host.cellCsv();
        // Called directly rather than broadcast; POWER_CONNECTED must leave the CSV unchanged as
        // well, although only the unknown action's log line is checked.
        tracker.broadcastReceiver.onReceive(tracker, new Intent("com.example.UNKNOWN"));
        tracker.broadcastReceiver.onReceive(tracker, new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals(before, Host.cellCsv());
        assertTrue(ShadowLog.getLogsForTag("onReceive").stream()
                .anyMatch(log -> log.msg.equals("Unknown broadcast action com.example.UNKNOWN")));
    }

    @Test
    public void crashIsWrittenToTheCrashFileAndHandedOn() throws Exception {
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // Installed before the relaunch, so the tracker launched next finds this recorder as the
        // handler to pass crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.set(throwable));
        try {
            tracker = Host.launch().get();
            RuntimeException crash = null;
            try {
                tracker.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menuCrash, 0);
            } catch (RuntimeException e) {
                crash = e;
            }
            assertNotNull(crash);
            // The runtime hands an uncaught exception to the default handler.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // Exactly one crash file is expected, beginning with the thread name and the
            // exception's toString, each on its own line.
            File[] files = CellTracker.crashDir.listFiles();
            assertEquals(1, files.length);
            String text = Host.read(files[0]);
            assertTrue(text, text.startsWith("Thread: " + Thread.currentThread().getName() + "\nException: "
                    + crash + "\n"));
            assertTrue(text, text.contains("Caused by: java.lang.RuntimeException: Crash requested from the menu"));
            assertTrue(text, text.contains("at com.example.myandroid.CellTracker.onMenuCrash"));
            assertSame(crash, handedOn.get());
        } finally {
            // Reset in finally so that later tests never run with the recorder installed.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    @Test
    public void touchWritesOneRowAndPostsThePoll() throws Exception {
        // Removing the poll first means the hasCallbacks check can only pass if the touch posted
        // it again.
        tracker.handler.removeCallbacks(tracker.pollRunnable);
        long now = SystemClock.uptimeMillis();
        tracker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0));
        tracker.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, 5f, 5f, 0));
        // A down and an up together give one TOUCH row, directly after the RESUME row from the
        // launch.
        String[] rows = Host.cellCsv().split("\n");
        assertEquals("TOUCH", Host.column(rows[rows.length - 1], "source"));
        assertEquals("RESUME", Host.column(rows[rows.length - 2], "source"));
        assertTrue(tracker.handler.hasCallbacks(tracker.pollRunnable));
    }

    @Test
    public void screenDimsAfterAMinuteAndATouchRestoresIt() {
        // Idling 61 seconds passes the one-minute dimmer; -1 is the window's no-override
        // brightness, which the touch restores.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals(0.05f, tracker.getWindow().getAttributes().screenBrightness, 0f);
        long now = SystemClock.uptimeMillis();
        tracker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0));
        assertEquals(-1f, tracker.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void longClicksBringBackTheActionBarAndRefreshTheLteLines() {
        tracker.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menuFlush, 0);
        assertFalse(tracker.actionBar.isShowing());
        assertTrue(tracker.findViewById(R.id.txt_message_1).performLongClick());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(tracker.actionBar.isShowing());

        // One registered LTE cell with TAC 7001 and CI 77 is served as the phone's cell info.
        shadowOf(tracker.telephonyManager).setAllCellInfo(Arrays.asList(CellInfoLteBuilder.newBuilder()
                .setRegistered(true).setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310")
                        .setMnc("410").setTac(7001).setCi(77).setPci(42).build()).build()));
        for (int id : new int[] { R.id.txt_message_9, R.id.txt_message_10, R.id.txt_message_11 }) {
            tracker.lteCi = 0;
            tracker.updateLteLine();
            View line = tracker.findViewById(id);
            assertTrue(line.performLongClick());
            ShadowLooper.idleMainLooper();
            assertTrue(Host.text(tracker, R.id.txt_message_10), Host.text(tracker, R.id.txt_message_10).startsWith("LTE 7001:77"));
        }
    }
}
