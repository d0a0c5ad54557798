/*
 * Launching CellTracker leaves a cell CSV whose first line is the column header and whose second
 * is a RESUME row, and a map at zoom 14.
 */
package com.example.myandroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startWritesHeaderAndResumeRow() throws Exception {
        CellTracker tracker = Host.launch().get();
        String[] lines = Host.cellCsv().split("\n");
        assertTrue(lines[0], lines[0].startsWith("id,source,mUTC,connection,c_dt,MCC,MNC,LAC,CID"));
        assertTrue(lines[0], lines[0].endsWith(",mmap_Lat,mmap_Lon,1.0"));
        // Column 1 of each row is its source, here RESUME.
        assertEquals("RESUME", lines[1].split(",")[1]);
        assertEquals(14, tracker.mapView.getZoomLevel());
    }
}
