package com.example.myandroid;

import android.location.Location;
import android.os.SystemClock;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import servers.IpAddressServer;
import servers.MmapServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests and the start example: the stubs/ servers on this machine, the
 * activity launched as the phone does, and reads of what the app wrote.
 */
final class Host {
    static HttpServer mmapServer;
    static HttpServer ipServer;

    private Host() {
    }

    static synchronized void startServers() throws IOException {
        if (mmapServer == null) {
            mmapServer = MmapServer.start(0, "stubs/servers/cells.csv");
            ipServer = IpAddressServer.start(0);
        }
    }

    static String mmapUrl() {
        return "http://127.0.0.1:" + mmapServer.getAddress().getPort() + "/mmap";
    }

    /**
     * Launches CellTracker as the host does, with its lookups pointed at the stubs/ servers on
     * this machine. Statics from an earlier launch in the same JVM are cleared first.
     */
    static ActivityController<CellTracker> launch() throws IOException {
        startServers();
        CellTracker.sdCardDir = CellTracker.appDir = null;
        CellTracker.cellDir = CellTracker.gpsDir = CellTracker.crashDir = null;
        CellTracker.phoneLatitude = CellTracker.phoneLongitude = 0;
        ActivityController<CellTracker> controller = Robolectric.buildActivity(CellTracker.class).create();
        CellTracker tracker = controller.get();
        tracker.mmapUrl = mmapUrl();
        tracker.ipLookupUrl = "http://127.0.0.1:" + ipServer.getAddress().getPort() + "/";
        return controller.start().postCreate(null).resume().visible();
    }

    /** A signal report as the radio gives it: GSM RSSI and BER, CDMA and EV-DO dBm, Ec/Io, SNR. */
    static SignalStrength signal(int gsmRssi, int gsmBer, int cdmaDbm, int cdmaEcio, int evdoDbm, int evdoEcio,
                                 int evdoSnr) {
        return new SignalStrength(new CellSignalStrengthCdma(cdmaDbm, cdmaEcio, evdoDbm, evdoEcio, evdoSnr),
                new CellSignalStrengthGsm(gsmRssi, gsmBer, Integer.MAX_VALUE), new CellSignalStrengthWcdma(),
                new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr());
    }

    static GsmCellLocation gsmCell(int lac, int cid) {
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(lac, cid);
        return cell;
    }

    static CdmaCellLocation cdmaCell(int sid, int nid, int bid, int latRaw, int lonRaw) {
        CdmaCellLocation cell = new CdmaCellLocation();
        cell.setCellLocationData(bid, latRaw, lonRaw, sid, nid);
        return cell;
    }

    static void fix(CellTracker tracker, String provider, double lat, double lon, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setAltitude(312);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(tracker.locationManager).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    static String text(CellTracker tracker, int id) {
        return ((android.widget.TextView) tracker.findViewById(id)).getText().toString();
    }

    /** Waits for the lookup threads to post their results, then runs them. */
    static void settle(CellTracker tracker) throws InterruptedException {
        for (int i = 0; i < 500 && (i < 50 || text(tracker, R.id.txt_message_7).contains("SEARCHING")); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    static File newest(File dir) {
        File[] files = dir.listFiles();
        return Arrays.stream(files).max(Comparator.comparing(File::getName)).get();
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static String cellCsv() throws IOException {
        return read(newest(CellTracker.cellDir));
    }

    static String lastRow() throws IOException {
        String[] rows = cellCsv().split("\n");
        return rows[rows.length - 1];
    }

    /** The value that a cell row holds under the header's column name. */
    static String column(String row, String name) throws IOException {
        List<String> header = Arrays.asList(cellCsv().split("\n")[0].split(",", -1));
        return row.split(",", -1)[header.indexOf(name)];
    }

    static String gpsFile() throws IOException {
        return read(newest(CellTracker.gpsDir));
    }
}
