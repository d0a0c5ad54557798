/*
 * Stand-in for the maps add-on's Overlay: something drawn over the map by the MapView stand-in.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }
}
