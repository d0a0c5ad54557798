package com.example.myandroid;

import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * CDMA base station coordinates from a CSV file in the app's folder, one station a line:
 * SID,NID,BID,latitude,longitude (degrees). Lines that do not parse are skipped.
 */
final class CellTable {
    final String fileName;
    final Map<String, Pair<Double, Double>> stations = new HashMap<String, Pair<Double, Double>>();

    CellTable(String baseStationFileName) {
        fileName = baseStationFileName;
    }

    /**
     * Returns the number of stations loaded, 0 when the file is missing or empty.
     */
    final int loadTable() {
        stations.clear();
        File file = new File(CellTracker.makeAppDir(), fileName);
        if (!file.isFile()) {
            return 0;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(",");
                if (fields.length < 5) {
                    continue;
                }
                try {
                    stations.put(key(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                                     Integer.parseInt(fields[2].trim())),
                                 Pair.create(Double.parseDouble(fields[3].trim()), Double.parseDouble(fields[4].trim())));
                } catch (NumberFormatException e) {
                    Log.w("loadTable", "Skipped line " + line);
                }
            }
        } catch (IOException e) {
            Log.e("loadTable", "Reading " + file + " failed " + e);
        }
        return stations.size();
    }

    /**
     * Returns the station's latitude and longitude, or (0.0, 0.0) for a station not in the table.
     */
    final Pair<Double, Double> lookup(int sid, int nid, int bid) {
        Pair<Double, Double> position = stations.get(key(sid, nid, bid));
        return position != null ? position : Pair.create(0.0, 0.0);
    }

    private static String key(int sid, int nid, int bid) {
        return sid + ":" + nid + ":" + bid;
    }
}
