package com.example.myandroid;

import android.location.GpsStatus;

/**
 * Writes each NMEA sentence to the GPS/NMEA file and takes the satellite counts from the sentences
 * that carry them: GGA gives the satellites used in the fix, GSV the satellites in view, and the
 * GSV satellites with a signal are counted over each group of GSV sentences.
 */
final class GpsNmeaListener implements GpsStatus.NmeaListener {
    final CellTracker tracker;

    GpsNmeaListener(CellTracker cellTracker) {
        tracker = cellTracker;
    }

    @Override
    public final void onNmeaReceived(long timestamp, String nmea) {
        if (CellTracker.nmeaWrite && tracker.gpsStream != null) {
            tracker.writeGpsRow(nmea.endsWith("\n") ? nmea : nmea + "\n");
        }
        // The checksum after '*' is not part of the last field.
        int star = nmea.indexOf('*');
        String[] fields = (star >= 0 ? nmea.substring(0, star) : nmea.trim()).split(",", -1);
        if (fields[0].length() < 6) {
            return;
        }
        String type = fields[0].substring(3);
        try {
            if (type.equals("GGA") && fields.length > 7 && !fields[7].isEmpty()) {
                tracker.satsWithFix = Integer.parseInt(fields[7]);
            } else if (type.equals("GSV") && fields.length > 3) {
                // $GPGSV,total,number,inView,then prn,elevation,azimuth,snr for up to 4 satellites.
                if (fields[2].equals("1")) {
                    tracker.gsvCounter = 0;
                    tracker.gsvUsedSats = 0;
                }
                tracker.gsvCounter++;
                tracker.satsInView = Integer.parseInt(fields[3]);
                for (int snr = 7; snr < fields.length; snr += 4) {
                    if (!fields[snr].isEmpty() && Integer.parseInt(fields[snr]) > 0) {
                        tracker.gsvUsedSats++;
                    }
                }
            }
        } catch (NumberFormatException e) {
            // A damaged sentence leaves the counts as they were.
        }
    }
}
