package com.example.myandroid;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Map overlay holding the base-station and mmap markers, each drawn with its own drawable centred
 * on its point. An item added without a drawable uses the default marker.
 */
final class DeviceOverlay extends Overlay {
    final CellTracker tracker;
    final Drawable defaultMarker;
    final List<OverlayItem> items = new ArrayList<OverlayItem>();

    DeviceOverlay(Drawable marker, CellTracker cellTracker) {
        defaultMarker = marker;
        tracker = cellTracker;
    }

    final void addItem(OverlayItem item, Drawable marker) {
        item.setMarker(marker == null ? defaultMarker : marker);
        items.add(item);
        tracker.mapView.invalidate();
    }

    final void removeItem(OverlayItem item) {
        items.remove(item);
        tracker.mapView.invalidate();
    }

    @Override
    public final void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        for (OverlayItem item : items) {
            Point pixel = toPixels(mapView, item.getPoint());
            Drawable marker = item.getMarker(0);
            int halfWidth = marker.getIntrinsicWidth() / 2;
            int halfHeight = marker.getIntrinsicHeight() / 2;
            marker.setBounds(pixel.x - halfWidth, pixel.y - halfHeight, pixel.x + halfWidth, pixel.y + halfHeight);
            marker.draw(canvas);
        }
    }

    /**
     * Where a point lies on the map view, from the centre and spans that the view reports.
     */
    static Point toPixels(MapView mapView, GeoPoint point) {
        GeoPoint center = mapView.getMapCenter();
        int lonSpan = Math.max(1, mapView.getLongitudeSpan());
        int latSpan = Math.max(1, mapView.getLatitudeSpan());
        return new Point(
                mapView.getWidth() / 2
                + (int) ((long) (point.getLongitudeE6() - center.getLongitudeE6()) * mapView.getWidth() / lonSpan),
                mapView.getHeight() / 2
                - (int) ((long) (point.getLatitudeE6() - center.getLatitudeE6()) * mapView.getHeight() / latSpan));
    }
}
