/*
 * Robolectric tests that feed telephony events to the launched CellTracker through the shadow
 * telephony manager and check what it shows and writes. Each test sets the phone type, operator,
 * cell location, signal strengths, cell-info list or data state. It then reads the display lines
 * by id, tracker fields, and the last row of the newest cell CSV by header column. The CDMA cases
 * use SID 4 and NID 7 with raw coordinates in quarter arc-seconds, where 586777 / 14400 gives
 * 40.74840 and -1065394 / 14400 gives -73.98569.
 */
package com.example.myandroid;

import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cell location, signal strengths, cell info, data state, base station table. */
@RunWith(RobolectricTestRunner.class)
public class CellJobsTest {
    /**
     * A fresh activity for each test, from setUp, with its lookups aimed at the local stub
     * servers.
     */
    CellTracker tracker;
    /**
     * Shadow of the tracker's own telephony manager; each value set on it is checked in the
     * tracker right after, with no further call.
     */
    ShadowTelephonyManager phone;

    @Before
    public void setUp() throws Exception {
        tracker = Host.launch().get();
        phone = shadowOf(tracker.telephonyManager);
    }

    /**
     * readNetworkInfo is called so the tracker takes up the CDMA type and operator 310004 before
     * any cell arrives.
     */
    void cdmaPhone() {
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        phone.setNetworkOperator("310004");
        phone.setNetworkOperatorName("Verizon Wireless");
        tracker.readNetworkInfo();
    }

    @Test
    public void gsmCellLocationShowsCellAndOperatorAndWritesBaseRow() throws Exception {
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        phone.setNetworkOperator("31026");
        phone.setNetworkOperatorName("T-Mobile");
        // LAC 1234 and CID 5678; the cell line also shows the CID in hex, 5678 = 0x162E, and
        // operator "31026" is split into MCC 310 and MNC 26.
        phone.setCellLocation(Host.gsmCell(1234, 5678));
        assertTrue(Host.text(tracker, R.id.txt_message_1), Host.text(tracker, R.id.txt_message_1).startsWith("GSM  1234:5678 (0x162E)"));
        assertTrue(Host.text(tracker, R.id.txt_message_6).startsWith("MCC:MNC 310:26 T-Mobile"));
        String row = Host.lastRow();
        assertEquals("BASE", Host.column(row, "source"));
        assertEquals("1234", Host.column(row, "LAC"));
        assertEquals("5678", Host.column(row, "CID"));
    }

    @Test
    public void cdmaCellWithCoordinatesShowsBaseAndMarker() throws Exception {
        cdmaPhone();
        phone.setCellLocation(Host.cdmaCell(4, 7, 1001, 586777, -1065394));
        assertTrue(Host.text(tracker, R.id.txt_message_1).startsWith("CDMA 4:7:1001"));
        assertTrue(Host.text(tracker, R.id.txt_message_6), Host.text(tracker, R.id.txt_message_6).startsWith("BASE 40.74840 -73.98569"));
        assertTrue(tracker.bsLocated);
        assertEquals("BASE 4:7:1001", tracker.deviceItem.getTitle());
        assertTrue(tracker.deviceOverlay.items.contains(tracker.deviceItem));
        String row = Host.lastRow();
        assertEquals("BASE", Host.column(row, "source"));
        assertEquals("1001", Host.column(row, "BID"));
        assertEquals(40.7484, Double.parseDouble(Host.column(row, "Cdma_Lat")), 1e-4);

        // A GSM cell that follows carries no CDMA station over.
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        phone.setCellLocation(Host.gsmCell(1234, 5678));
        // After the switch to GSM, bsLocated, the device marker, the BASE line and the Cdma_Lat
        // column are all cleared.
        assertFalse(tracker.bsLocated);
        assertNull(tracker.deviceItem);
        assertFalse(Host.text(tracker, R.id.txt_message_6).startsWith("BASE"));
        assertEquals("", Host.column(Host.lastRow(), "Cdma_Lat"));
    }

    @Test
    public void overflowedCoordinatesAreRebuiltFromThePhonePosition() throws Exception {
        cdmaPhone();
        // The GPS fix at 40.75, -73.99 is the phone position around which the truncated station
        // coordinates are rebuilt.
        Host.fix(tracker, "gps", 40.75, -73.99, 5f);
        // Low 16 bits of the latitude in the low half, of the longitude in the high half.
        int raw = ((-1065394 & 0xFFFF) << 16) | (586777 & 0xFFFF);
        // Only the packed latitude word is passed and the longitude is Integer.MAX_VALUE; the
        // expected line still matches the full coordinates, followed by a distance after "d" and
        // the (FXD) tag.
        phone.setCellLocation(Host.cdmaCell(4, 7, 1001, raw, Integer.MAX_VALUE));
        String line = Host.text(tracker, R.id.txt_message_6);
        assertTrue(line, line.startsWith("BASE 40.74840 -73.98569 d "));
        assertTrue(line, line.contains(" (FXD)"));
    }

    @Test
    public void stationWithoutCoordinatesIsFoundInTheTable() throws Exception {
        // The running activity is finished and a new one launched once the table file is written,
        // so the table is read by the new instance; the file's SID,NID,BID order matches the
        // 4:7:1002 cell.
        tracker.finish();
        File table = new File(CellTracker.makeAppDir(), "base_station_coordinates.csv");
        Files.write(table.toPath(), "4,7,1002,40.7500,-73.9900\n".getBytes(StandardCharsets.UTF_8));
        tracker = Host.launch().get();
        phone = shadowOf(tracker.telephonyManager);
        cdmaPhone();
        // Both coordinates are Integer.MAX_VALUE, so the position has to come from the table,
        // which the line marks (TBL).
        phone.setCellLocation(Host.cdmaCell(4, 7, 1002, Integer.MAX_VALUE, Integer.MAX_VALUE));
        String line = Host.text(tracker, R.id.txt_message_6);
        assertTrue(line, line.startsWith("BASE 40.75000 -73.99000") && line.contains("(TBL)"));

        // A station the table does not hold stays unlocated.
        phone.setCellLocation(Host.cdmaCell(4, 7, 1003, Integer.MAX_VALUE, Integer.MAX_VALUE));
        assertFalse(tracker.bsLocated);
    }

    @Test
    public void signalStrengthsFillSignalAndEvdoLinesAndWriteSsiRow() throws Exception {
        cdmaPhone();
        phone.setCellLocation(Host.cdmaCell(4, 7, 1001, 586777, -1065394));
        // Host.signal order: GSM RSSI and BER left at Integer.MAX_VALUE, CDMA -75 dBm and Ec/Io
        // -85, EV-DO -80 dBm, Ec/Io -70 and SNR 6.
        phone.setSignalStrength(Host.signal(Integer.MAX_VALUE, Integer.MAX_VALUE, -75, -85, -80, -70, 6));
        // The CDMA Ec/Io is shown from tenths of a dB, -85 becoming -8.5, while the EV-DO Ec/Io
        // -70 is shown as given.
        assertTrue(Host.text(tracker, R.id.txt_message_2), Host.text(tracker, R.id.txt_message_2).startsWith("CDMA dBm  -75 EcIo -8.5"));
        assertTrue(Host.text(tracker, R.id.txt_message_3), Host.text(tracker, R.id.txt_message_3).startsWith("EvDo dBm  -80 EcIo -70 SNR  6"));
        String row = Host.lastRow();
        assertEquals("SSI", Host.column(row, "source"));
        assertEquals("-75", Host.column(row, "CDMA_dBm"));
        assertEquals("-70", Host.column(row, "EvDo_Ecio"));
    }

    @Test
    public void registeredCellInfosAreTakenAndBadIdsAreNot() throws Exception {
        // The LTE arguments are RSSI -60, RSRP -100, RSRQ -10, RSSNR 20, CQI 15 and timing advance
        // 2; every entry in these lists is marked registered.
        CellInfo lte = CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("410").setTac(7001)
                        .setCi(0x1A2B3C).setPci(42).build())
                .setCellSignalStrength(new CellSignalStrengthLte(-60, -100, -10, 20, 15, 2)).build();
        phone.setAllCellInfo(Arrays.asList(lte));
        // TAC 7001 and CI 0x1A2B3C appear as 7001:1715004, followed by the hex CI and PCI 42.
        assertTrue(Host.text(tracker, R.id.txt_message_10), Host.text(tracker, R.id.txt_message_10).startsWith("LTE 7001:1715004 (0x1A2B3C) 42"));
        String lteLine = Host.text(tracker, R.id.txt_message_11);
        // Only the text after "LTE SS " is checked exactly, not the strength figure itself.
        assertTrue(lteLine, lteLine.startsWith("LTE SS ") && lteLine.contains(" RP -100 RQ -10 SNR 20 CQI 15 TA 2"));
        assertEquals("CELLINFO", Host.column(Host.lastRow(), "source"));

        CellInfo gsm = CellInfoGsmBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("310").setMnc("260").setLac(1234)
                        .setCid(5678).build())
                .setCellSignalStrength(new CellSignalStrengthGsm(-83, 0, Integer.MAX_VALUE)).build();
        phone.setAllCellInfo(Arrays.asList(gsm));
        assertTrue(Host.text(tracker, R.id.txt_message_1).startsWith("GSM  1234:5678"));
        // A CID of 5678 fits in 16 bits, so gsmRoundCid is the whole CID.
        assertEquals(5678, tracker.gsmRoundCid);

        // A 28-bit WCDMA CID splits into its low 16 bits and the bits above.
        CellInfo wcdma = CellInfoWcdmaBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setMcc("310").setMnc("260").setLac(1234)
                        .setCid(0x0ABC1234).setPsc(300).build()).build();
        phone.setAllCellInfo(Arrays.asList(wcdma));
        // 0x0ABC1234 is shown whole as 180097588 followed by PSC 300, while gsmRoundCid takes
        // 0x1234 and gsmRoundLac takes the 0xABC above it.
        assertTrue(Host.text(tracker, R.id.txt_message_1), Host.text(tracker, R.id.txt_message_1).startsWith("GSM  1234:180097588:300"));
        assertEquals(0x1234, tracker.gsmRoundCid);
        assertEquals(0xABC, tracker.gsmRoundLac);

        // CellIdentityCdma takes NID before SID and longitude before latitude, so (7, 4, 1001,
        // -1065394, 586777) is the same 4:7:1001 station at the same position as in the other CDMA
        // tests.
        CellInfoCdma cdma = new CellInfoCdma(0, true, 0L, new CellIdentityCdma(7, 4, 1001, -1065394, 586777, null, null),
                new CellSignalStrengthCdma(-75, -85, -80, -70, 6));
        phone.setAllCellInfo(Arrays.asList((CellInfo) cdma));
        assertTrue(Host.text(tracker, R.id.txt_message_1), Host.text(tracker, R.id.txt_message_1).startsWith("CDMA 4:7:1001"));
        assertTrue(Host.text(tracker, R.id.txt_message_6).startsWith("BASE 40.74840 -73.98569"));

        // A registered GSM entry with a 17-bit CID is a bad id: the CDMA identity stays.
        CellInfo badGsm = CellInfoGsmBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("310").setMnc("260").setLac(1234)
                        .setCid(70000).build()).build();
        phone.setAllCellInfo(Arrays.asList(badGsm));
        assertTrue(Host.text(tracker, R.id.txt_message_1).startsWith("CDMA 4:7:1001"));
        // basestationId keeps the 1001 taken from the CDMA entry.
        assertEquals(1001, tracker.basestationId);
    }

    @Test
    public void dataConnectionChangeWritesDataRowAndLteLines() throws Exception {
        // The listener the tracker registered is called directly here with a data state and a
        // network type.
        PhoneStateListener listener = phone.getListener();
        listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        // DATA_CONNECTED is 2, so the toast shows the state name, its value and the network type
        // name.
        assertEquals("DATA connected (2) LTE", ShadowToast.getTextOfLatestToast());
        assertEquals("DATA", Host.column(Host.lastRow(), "source"));
        assertEquals("LTE", Host.column(Host.lastRow(), "NetworkType"));
        assertTrue(Host.text(tracker, R.id.txt_message_10), Host.text(tracker, R.id.txt_message_10).startsWith("4G MCC:MNC"));
        assertTrue(Host.text(tracker, R.id.txt_message_11), Host.text(tracker, R.id.txt_message_11).startsWith("4G LTE"));

        // Leaving LTE resets the LTE signal values to unknown.
        tracker.lteRsrp = -100;
        listener.onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED, TelephonyManager.NETWORK_TYPE_UMTS);
        // -1 is the unknown value for lteRsrp, and dataState follows the last call.
        assertEquals(-1, tracker.lteRsrp);
        assertEquals(TelephonyManager.DATA_DISCONNECTED, tracker.dataState);
    }

    @Test
    public void sectorWrapIsTrackedAcrossTheWrap() throws Exception {
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // CIDs above 16 bits take the sector from the low nybble; sectors repeat in threes.
        phone.setCellLocation(Host.gsmCell(100, 0x12341));
        // The low nybble of the first CID, 1, sets the starting sector with no wrap.
        assertEquals(0, tracker.wrapOffset);
        phone.setCellLocation(Host.gsmCell(100, 0x12343));
        // Going from sector 1 to 3 is counted as a backward wrap, and the cell line then shows the
        // E and R marks.
        assertEquals(-1, tracker.wrapOffset);
        assertTrue(Host.text(tracker, R.id.txt_message_1), Host.text(tracker, R.id.txt_message_1).contains(") E  R"));
        phone.setCellLocation(Host.gsmCell(100, 0x12341));
        // The test expects an offset of 1 after going from 3 back to 1, and the step from 1 to 2
        // leaves it unchanged.
        assertEquals(1, tracker.wrapOffset);
        phone.setCellLocation(Host.gsmCell(100, 0x12342));
        assertEquals(1, tracker.wrapOffset);
        // Another LAC starts again.
        phone.setCellLocation(Host.gsmCell(101, 0x12343));
        assertEquals(0, tracker.wrapOffset);
    }
}
