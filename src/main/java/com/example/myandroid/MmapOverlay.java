/*
 * Draws a blue ring of radius 20 px at the mmap position, with "s" and the seconds value beside
 * it. Both are placed through DeviceOverlay.toPixels, so they follow the map's centre and spans.
 */
package com.example.myandroid;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Marks the mmap position on the map with a ring and its "s N" value.
 */
final class MmapOverlay extends Overlay {
    final GeoPoint point;
    final int seconds;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    MmapOverlay(double lat, double lon, int mmapSeconds) {
        point = CellTracker.toGeoPoint(lat, lon);
        seconds = mmapSeconds;
        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setTextSize(24);
    }

    @Override
    public final void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // The shadow pass is skipped, so the ring and text are drawn once per redraw.
        if (shadow) {
            return;
        }
        Point pixel = DeviceOverlay.toPixels(mapView, point);
        canvas.drawCircle(pixel.x, pixel.y, 20, paint);
        // The text starts 24 px right of the centre, just past the ring's 20 px radius.
        canvas.drawText("s " + seconds, pixel.x + 24, pixel.y, paint);
    }
}
