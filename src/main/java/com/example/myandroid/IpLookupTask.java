/*
 * Fetches the body of the address service on a worker thread, with a 10 s limit on connecting and
 * another on reading, keeps it as text in ipLookupResult, and then asks the main thread to redraw
 * the IP line. A failed lookup leaves the earlier result in place, and the line is redrawn either
 * way.
 */
package com.example.myandroid;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the what-is-my-address service at ipLookupUrl, on its own thread, stores the answer in
 * ipLookupResult and refreshes the IP line on the main thread.
 */
final class IpLookupTask implements Runnable {
    final CellTracker tracker;

    IpLookupTask(CellTracker cellTracker) {
        tracker = cellTracker;
    }

    @Override
    public final void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(tracker.ipLookupUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[256];
                int count;
                // read returns -1 at end of stream; every chunk of up to 256 bytes is gathered
                // first, so the whole answer is decoded as UTF-8 at once and a character split
                // across two chunks still decodes.
                while ((count = in.read(buffer)) > 0) {
                    answer.write(buffer, 0, count);
                }
            }
            tracker.ipLookupResult = answer.toString("UTF-8");
        } catch (IOException e) {
            Log.e("IpLookupTask", "Lookup at " + tracker.ipLookupUrl + " failed " + e);
        } finally {
            // Runs in finally, so the connection is released even when opening or reading threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // updateIpLine goes through the handler because this run method executes off the main
        // thread.
        tracker.handler.post(new Runnable() {
            @Override
            public void run() {
                tracker.updateIpLine();
            }
        });
    }
}
