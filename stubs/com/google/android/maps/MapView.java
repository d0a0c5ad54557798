/*
 * Stand-in for the maps add-on's MapView. No tiles are fetched or drawn: it keeps the map state that
 * the app reads back (centre, zoom, spans, satellite flag, overlays) and draws a plain background
 * (green for the map, grey for satellite) with the overlays over it.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    private final MapController controller = new MapController(this);
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoomLevel = 1;
    private boolean satellite = false;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public void setBuiltInZoomControls(boolean on) {
    }

    public void setSatellite(boolean on) {
        satellite = on;
        invalidate();
    }

    public boolean isSatellite() {
        return satellite;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    /**
     * Micro-degrees across the view: at zoom z the world's 360 degrees are 256 * 2^z pixels wide.
     */
    public int getLongitudeSpan() {
        return (int) (360e6 * getWidth() / (256.0 * (1 << zoomLevel)));
    }

    public int getLatitudeSpan() {
        return (int) (360e6 * getHeight() / (256.0 * (1 << zoomLevel))
                * Math.cos(Math.toRadians(center.getLatitudeE6() / 1e6)));
    }

    public void preLoad() {
    }

    void moveTo(GeoPoint point) {
        if (point != null) {
            center = point;
            invalidate();
        }
    }

    int zoomTo(int level) {
        zoomLevel = Math.max(1, Math.min(21, level));
        invalidate();
        return zoomLevel;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(satellite ? Color.DKGRAY : Color.rgb(200, 230, 200));
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, false);
        }
    }
}
