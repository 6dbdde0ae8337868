// A plain stand-in for the Google Maps add-on's Projection, not the real library: converts between
// a GeoPoint and pixels of the MapView. MapView's implementation is a linear (equirectangular) one.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	/** Pixel of in on the view; written into out, or a new Point when out is null. */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
