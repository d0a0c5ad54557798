package com.example.myandroid;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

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
        if (shadow) {
            return;
        }
        GeoPoint center = mapView.getMapCenter();
        int lonSpan = Math.max(1, mapView.getLongitudeSpan());
        int latSpan = Math.max(1, mapView.getLatitudeSpan());
        float x = mapView.getWidth() / 2f
                + (float) (point.getLongitudeE6() - center.getLongitudeE6()) * mapView.getWidth() / lonSpan;
        float y = mapView.getHeight() / 2f
                - (float) (point.getLatitudeE6() - center.getLatitudeE6()) * mapView.getHeight() / latSpan;
        canvas.drawCircle(x, y, 20, paint);
        canvas.drawText("s " + seconds, x + 24, y, paint);
    }
}
