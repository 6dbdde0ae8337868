// A plain stand-in for the Google Maps add-on's Overlay, not the real library: something MapView
// draws over the map and hands touches and taps to.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Every touch event on the map; true consumes it. */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}

	/** A tap on the map at p; true handles it. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
