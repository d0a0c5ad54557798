/*
 * Runs one cell lookup against the mmap server on its own thread. It reports SEARCHING first,
 * sends the cell identity as a binary POST body built by writeMmapData, and turns the reply into a
 * status through readMmapData. Each kind of failure maps to its own negative status. Every change
 * reaches the tracker only through show, which posts to the main thread.
 */
package com.example.myandroid;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Asks the mmap server at mmapUrl for the position of one cell, on its own thread. The status
 * follows errorNames[status + 6]: SEARCHING (-1) while waiting, then 0 with a position, NOT FOUND
 * (1), or TIMEOUT (-2), MALFORMED (-3), PROTOCOL (-4) or I/O EXP (-5) on failure. The mmap line
 * and marker are updated back on the main thread.
 */
final class MmapRequestTask implements Runnable {
    final CellTracker tracker;
    /**
     * Fixed at construction, so the worker thread sends the same cell that was asked for.
     */
    final int mcc, mnc, lac, cid;
    final boolean gsm;

    MmapRequestTask(CellTracker cellTracker, int mcc, int mnc, int lac, int cid, boolean gsm) {
        tracker = cellTracker;
        this.mcc = mcc;
        this.mnc = mnc;
        this.lac = lac;
        this.cid = cid;
        this.gsm = gsm;
    }

    @Override
    public final void run() {
        // Posted before any network work, so the mmap line shows SEARCHING while the request is
        // pending; no marker is drawn for -1.
        show(-1);
        int status;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(tracker.mmapUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/binary");
            try (OutputStream out = connection.getOutputStream()) {
                tracker.writeMmapData(out, mcc, mnc, lac, cid, gsm);
            }
            // A reply other than 200 is turned into a ProtocolException, so it ends as status -4.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new ProtocolException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                status = tracker.readMmapData(in);
            }
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException, MalformedURLException and ProtocolException are all
            // IOExceptions, so their catches have to come before the IOException one to get their
            // own status; timeouts on both connect and read land here as -2.
            status = -2;
        } catch (MalformedURLException e) {
            status = -3;
        } catch (ProtocolException e) {
            status = -4;
        } catch (IOException e) {
            status = -5;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (status != 0 && CellTracker.debugEnabled) {
            Log.w("MmapRequestTask", "status " + status + " for " + mcc + ":" + mnc + ":" + lac + ":" + cid);
        }
        show(status);
    }

    private void show(final int status) {
        tracker.handler.post(new Runnable() {
            @Override
            public void run() {
                tracker.mmapStatus = status;
                tracker.updateMmapLine(status, gsm);
                // For every final status the marker is shown, placed as found only for status 0;
                // wrapValue is read when the post runs, not when the request started.
                if (status != -1) {
                    tracker.showMmapOverlay(status == 0, tracker.wrapValue);
                }
            }
        });
    }
}
