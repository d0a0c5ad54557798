package com.example.myandroid;

import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mmap lookup and the IP lookup, against the stubs/ servers. */
@RunWith(RobolectricTestRunner.class)
public class LookupTest {
    CellTracker tracker;
    ShadowTelephonyManager phone;

    @Before
    public void setUp() throws Exception {
        tracker = Host.launch().get();
        // The shadow lets tests set phone type, operators and cell location directly.
        phone = shadowOf(tracker.telephonyManager);
    }

    /**
     * Operator strings are MCC then MNC, so "31026" is 310 and 26; the three calls make the
     * activity read the new type and operators before a cell location arrives.
     */
    void gsmPhone(String operator) {
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        phone.setSimOperator(operator);
        phone.setNetworkOperator(operator);
        tracker.updatePhoneType();
        tracker.readPhoneInfo();
        tracker.readNetworkInfo();
    }

    @Test
    public void gsmCellIsLookedUp() throws Exception {
        gsmPhone("31026");
        // Setting the cell location starts the lookup; Host.settle waits for it before the line is
        // read.
        phone.setCellLocation(Host.gsmCell(1234, 5678));
        Host.settle(tracker);
        assertTrue(Host.text(tracker, R.id.txt_message_7), Host.text(tracker, R.id.txt_message_7).startsWith("MMAP 47.62050 -122.34930 s 52"));
        // The marker title joins LAC and CID as 1234:5678.
        assertEquals("MMAP 1234:5678", tracker.mmapItem.getTitle());
        assertTrue(tracker.mapView.getOverlays().contains(tracker.mmapOverlay));
        // A touch (action 0, ACTION_DOWN, at 10,10) leads to a CSV row whose last two columns hold
        // the mmap position.
        tracker.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 10f, 10f, 0));
        assertTrue(Host.lastRow(), Host.lastRow().endsWith(",47.6205,-122.3493"));
    }

    @Test
    public void cdmaStationIsLookedUp() throws Exception {
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        phone.setNetworkOperator("310004");
        // For CDMA only the network operator is set and read.
        tracker.readNetworkInfo();
        phone.setCellLocation(Host.cdmaCell(4, 7, 1001, Integer.MAX_VALUE, Integer.MAX_VALUE));
        Host.settle(tracker);
        assertTrue(Host.text(tracker, R.id.txt_message_7), Host.text(tracker, R.id.txt_message_7).startsWith("MMAP 40.74840 -73.98570 s 17"));
        // The title joins the first three ids given to Host.cdmaCell, 4:7:1001.
        assertEquals("MMAP 4:7:1001", tracker.mmapItem.getTitle());
    }

    @Test
    public void cellTheServerDoesNotHoldIsNotFoundAndMncZeroIsAsked() throws Exception {
        // The MNC "00" in "31000" is sent as 0, as the NOT FOUND line's 0:1234:9999 shows.
        gsmPhone("31000");
        phone.setCellLocation(Host.gsmCell(1234, 9999));
        Host.settle(tracker);
        assertTrue(Host.text(tracker, R.id.txt_message_7), Host.text(tracker, R.id.txt_message_7).startsWith("MMAP NOT FOUND for 0:1234:9999"));
        // A cell that is not found leaves no mmap marker.
        assertNull(tracker.mmapItem);
    }

    @Test
    public void unreachableServerIsAnIoError() throws Exception {
        gsmPhone("31026");
        // Port 1 on loopback refuses the connection, so the lookup ends in I/O EXP for
        // 26:1234:5678.
        tracker.mmapUrl = "http://127.0.0.1:1/mmap";
        phone.setCellLocation(Host.gsmCell(1234, 5678));
        Host.settle(tracker);
        assertTrue(Host.text(tracker, R.id.txt_message_7), Host.text(tracker, R.id.txt_message_7).startsWith("MMAP I/O EXP for 26:1234:5678"));
        // A URL string without a scheme cannot be parsed, giving MALFORMED; a different CID is
        // used for this second lookup.
        tracker.mmapUrl = "no such scheme";
        phone.setCellLocation(Host.gsmCell(1234, 5679));
        Host.settle(tracker);
        assertTrue(Host.text(tracker, R.id.txt_message_7), Host.text(tracker, R.id.txt_message_7).startsWith("MMAP MALFORMED"));
    }

    @Test
    public void unknownIdsAreNotSent() throws Exception {
        gsmPhone("31026");
        // LAC -1 and CID 65535 give IDLE at once, with no settle, as no request is made.
        phone.setCellLocation(Host.gsmCell(-1, 65535));
        assertTrue(Host.text(tracker, R.id.txt_message_7), Host.text(tracker, R.id.txt_message_7).startsWith("MMAP IDLE for 26:-1:65535"));
    }

    @Test
    public void ipLineShowsTheLookedUpAddressOrTheOperators() throws Exception {
        Host.settle(tracker);
        assertTrue(Host.text(tracker, R.id.txt_message_8), Host.text(tracker, R.id.txt_message_8).matches("IP .* 127\\.0\\.0\\.1 .$"));

        // SIM 310260 and network 31026 differ, so with the lookup failing the line shows the
        // network pair 310:26 and the SIM pair 310:260 in parentheses.
        phone.setSimOperator("310260");
        phone.setNetworkOperator("31026");
        tracker.readPhoneInfo();
        tracker.readNetworkInfo();
        tracker.ipLookupUrl = "http://127.0.0.1:1/";
        tracker.startIpLookup();
        Host.settle(tracker);
        assertTrue(Host.text(tracker, R.id.txt_message_8), Host.text(tracker, R.id.txt_message_8).contains(" MCC:MNC 310:26 (310:260)"));
        // With equal operators only 310:26 remains, without parentheses.
        phone.setSimOperator("31026");
        tracker.readPhoneInfo();
        tracker.updateIpLine();
        assertTrue(Host.text(tracker, R.id.txt_message_8), Host.text(tracker, R.id.txt_message_8).matches(".* MCC:MNC 310:26 .$"));
        // Any IPv4 address is shown, however long; other text is not.
        tracker.ipLookupResult = "203.0.113.145\n";
        tracker.updateIpLine();
        assertTrue(Host.text(tracker, R.id.txt_message_8), Host.text(tracker, R.id.txt_message_8).matches("IP .* 203\\.0\\.113\\.145 .$"));
        // Text that is no IPv4 address is not shown; the operator pair takes its place.
        tracker.ipLookupResult = "<html>busy</html>";
        tracker.updateIpLine();
        assertTrue(Host.text(tracker, R.id.txt_message_8).contains(" MCC:MNC "));
    }
}
