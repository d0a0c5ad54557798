package com.example.myandroid;

import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the phone. It launches CellTracker, delivers one cell location, one
 * signal strength and one GPS fix, and prints the status lines and the cell CSV the app wrote.
 * Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartCellTracker {
    @Test
    public void start() throws Exception {
        CellTracker tracker = Host.launch().get();
        shadowOf(tracker.telephonyManager).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(tracker.telephonyManager).setSimOperator("31026");
        shadowOf(tracker.telephonyManager).setNetworkOperator("31026");
        tracker.readPhoneInfo();
        shadowOf(tracker.telephonyManager).setCellLocation(Host.gsmCell(1234, 5678));
        shadowOf(tracker.telephonyManager).setSignalStrength(Host.signal(-83, 0, -120, -160, -120, -1, -1));
        Host.fix(tracker, "gps", 47.6205, -122.3493, 8f);
        Host.settle(tracker);
        int[] lines = { R.id.txt_message_1, R.id.txt_message_2, R.id.txt_message_3, R.id.txt_message_4,
            R.id.txt_message_5, R.id.txt_message_6, R.id.txt_message_7, R.id.txt_message_8, R.id.txt_message_9,
            R.id.txt_message_10, R.id.txt_message_11 };
        for (int i = 0; i < lines.length; i++) {
            System.out.println("line " + (i + 1) + ": " + Host.text(tracker, lines[i]));
        }
        System.out.println();
        System.out.print(Host.cellCsv());
    }
}
