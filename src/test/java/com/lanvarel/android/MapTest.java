/*
 * Drives the map screen from the finder. A fix in Springfield lists the kiosks, a row's map button
 * opens the map, and touching the marker or clicking the bubble or popover starts a directions
 * request. Directions need a new fix, delivered through the shadow location manager only after a
 * listener is registered. The started ACTION_VIEW intent carries the fix as saddr and the kiosk as
 * daddr, compared to within 1E-5 degrees. The location-off and timeout cases check their alerts
 * instead.
 */
package com.lanvarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.lanvarel.android.activity.FindRedboxActivity;
import com.lanvarel.android.activity.MapViewActivity;
import com.lanvarel.android.utils.RedBoxOverlay;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The map button of a kiosk row shows the kiosk on a map; its bubble, or its
 * marker and then the popover, asks for a fix and opens directions from there to the kiosk.
 */
public class MapTest extends Phone {

	private final Context app = RuntimeEnvironment.getApplication();
	private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

	/** The finder lists the kiosks near a fix in Springfield; the map button of the given row. */
	private MapView mapOfRow(int row) throws Exception {
		// GPS is on and network is off, so the fixes this test sends through the GPS provider are
		// the only ones available.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		FindRedboxActivity finder = start(new Intent(app, FindRedboxActivity.class));
		fix(39.7990, -89.6440);
		ListView list = (ListView) finder.findViewById(R.id.nearByKioskListView);
		// getChildAt reads laid-out child views rather than the adapter, so the list must first
		// have more children than the row index.
		waitUntil(() -> list.getChildCount() > row);
		list.getChildAt(row).findViewById(R.id.mapKiosk).performClick();
		MapViewActivity map = next();
		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		// A zero width means the map has not been laid out yet, and the touch positions computed
		// from its size would be wrong.
		waitUntil(() -> mapView.getWidth() > 0);
		return mapView;
	}

	/** Once the app listens for locations, a GPS fix at lat, lon arrives. */
	private void fix(double lat, double lon) throws Exception {
		waitUntil(() -> !shadowOf(locations).getLocationUpdateListeners().isEmpty());
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(location);
	}

	private Intent startedIntent() throws Exception {
		final Intent[] intent = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the array keeps it from the
		// poll that found it.
		waitUntil(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return intent[0];
	}

	private static void assertPoint(double lat, double lon, String point) {
		String[] parts = point.split(",");
		// Points arrive as "lat,lon" text, and 1E-5 degrees allows for rounding in that text.
		assertEquals(lat, Double.parseDouble(parts[0]), 1E-5);
		assertEquals(lon, Double.parseDouble(parts[1]), 1E-5);
	}

	@Test
	public void mapButtonShowsTheRowsKioskWithMarkerAndBubble() throws Exception {
		MapView mapView = mapOfRow(1);
		// Child 0 is the bubble shown for the kiosk when the map opens. The overlay's one marker
		// stores its point in microdegrees, so 39820000 / 1E6 gives 39.82.
		View bubble = mapView.getChildAt(0);
		assertEquals("Fresh Foods", text(bubble.findViewById(R.id.mapBubbleTextName)));
		assertEquals("2400 Dirksen Pkwy", text(bubble.findViewById(R.id.mapBubbleTextAddress)));
		ItemizedOverlay<?> markers = (ItemizedOverlay<?>) mapView.getOverlays().get(0);
		assertEquals(1, markers.size());
		GeoPoint kiosk = markers.getItem(0).getPoint();
		assertEquals(39.8200, kiosk.getLatitudeE6() / 1E6, 1E-5);
		assertEquals(-89.6150, kiosk.getLongitudeE6() / 1E6, 1E-5);
	}

	@Test
	public void markerThenPopoverOpensDirectionsFromTheFixToTheKiosk() throws Exception {
		MapView mapView = mapOfRow(1);
		View bubble = mapView.getChildAt(0);
		// the marker's bottom centre is the kiosk's point, at the middle of the map
		int x = mapView.getWidth() / 2;
		// One pixel above the centre, so the touch falls inside the marker's image rather than
		// just below it.
		int y = mapView.getHeight() / 2 - 1;
		long now = SystemClock.uptimeMillis();
		mapView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		mapView.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// The tap replaces child 0 with a new popover view for the same kiosk.
		View popover = mapView.getChildAt(0);
		assertNotSame(bubble, popover);
		assertEquals("Fresh Foods", text(popover.findViewById(R.id.mapBubbleTextName)));
		popover.performClick();
		// The popover click waits for a fix, and this one, different from the finder's, must come
		// back as saddr.
		fix(39.7817, -89.6501);
		Intent directions = startedIntent();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		Uri link = directions.getData();
		assertPoint(39.8200, -89.6150, link.getQueryParameter("daddr"));
		assertPoint(39.7817, -89.6501, link.getQueryParameter("saddr"));
	}

	@Test
	public void popoverOfASecondMarkerOpensDirectionsToThatMarker() throws Exception {
		MapView mapView = mapOfRow(1);
		// A second marker at 39.8201, -89.6149 in microdegrees is added to the same overlay. Its
		// pixel point comes from the map's projection, and a tap one pixel above it must open a
		// popover naming it and route to it.
		GeoPoint other = new GeoPoint(39820100, -89614900);
		((RedBoxOverlay) mapView.getOverlays().get(0)).addOverlayItem(new OverlayItem(other, "Other", ""));
		Point at = mapView.getProjection().toPixels(other, null);
		long now = SystemClock.uptimeMillis();
		mapView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y - 1, 0));
		mapView.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y - 1, 0));
		View popover = mapView.getChildAt(0);
		assertEquals("Other", text(popover.findViewById(R.id.mapBubbleTextName)));
		popover.performClick();
		fix(39.7817, -89.6501);
		assertPoint(39.8201, -89.6149, startedIntent().getData().getQueryParameter("daddr"));
	}

	@Test
	public void bubbleWithLocationsOffShowsTheDisabledDialog() throws Exception {
		MapView mapView = mapOfRow(0);
		// GPS is switched off only after the map opens, so the bubble's request for a fix is what
		// finds it disabled.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		mapView.getChildAt(0).performClick();
		assertEquals(app.getString(R.string.loc_disabled_directions_message), alertMessage());
		((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, startedIntent().getAction());
	}

	@Test
	public void bubbleWithNoFixIn40SecondsShowsTheTimeoutDialog() throws Exception {
		MapView mapView = mapOfRow(0);
		// The bubble's fix wait has a 40-second limit; sleeping 41 seconds with no fix lets it run
		// out.
		mapView.getChildAt(0).performClick();
		// the app's timer is a java.util.Timer: it runs in real time
		Thread.sleep(41000);
		assertEquals(app.getString(R.string.location_find_problem), alertMessage());
	}
}
