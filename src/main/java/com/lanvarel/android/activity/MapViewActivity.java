/*
 * Shows one store on a map from the NAME, ADDRESS, LATITUDE and LONGITUDE string extras, centred
 * at a fixed zoom with a single RedBoxOverlay marker. onCreate builds the map and overlay and
 * creates the handler. Each onResume registers a static listener on RedBoxOverlay and places a
 * bubble view holding the name and address. Tapping the bubble asks the overlay to get the user
 * location with the store coordinates, and the overlay reports a timeout or disabled location
 * services back through the listener, which posts alert dialogs through the handler. onDestroy
 * clears the listener.
 */
package com.lanvarel.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.lanvarel.android.R;
import com.lanvarel.android.utils.RBLogger;
import com.lanvarel.android.utils.RBOverlayUiListener;
import com.lanvarel.android.utils.RedBoxOverlay;

import java.util.List;

/**
 * This class displays the store location in the map, with a bubble showing
 * the store's name and address. Clicking the bubble requests directions from
 * the user location to the store.
 */
public class MapViewActivity extends MapActivity {
	MapView mapView;
	MapController mc;
	Handler handler;
	RedBoxOverlay itemizedOverlay;
	List<Overlay> mapOverlays;
	Drawable drawable;
	int markerHeight;
	GeoPoint geoPoint;
	ImageView directions;
	LocationManager mangr;
	/**
	 * Name, Address, Latitude and Longitude are read once from the intent in onCreate and reused
	 * by onResume and the bubble click.
	 */
	private String Name;
	private String Address;
	private String Latitude;
	private String Longitude;
	/**
	 * Called by RedBoxOverlay; each callback posts its dialog to the handler made in onCreate, so
	 * the dialog is built on the main thread.
	 */
	RBOverlayUiListener overlayListener = new RBOverlayUiListener() {
		@Override
		public void locationTimeout() {

			handler.post(new Runnable() {

				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(MapViewActivity.this);
					// The timeout dialog cannot be cancelled by back or outside taps; only its
					// exit button dismisses it.
					builder.setMessage(getString(R.string.location_find_problem)).setCancelable(false)
						.setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
					builder.create();
					builder.show();
				}
			});
		}

		@Override
		public void locationsDisabled() {

			handler.post(new Runnable() {

				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(MapViewActivity.this);
					builder.setMessage(getString(R.string.loc_disabled_directions_message)).setCancelable(false)
						.setPositiveButton("Enable Locations", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Opens the system location settings; request code 0 has no
								// matching onActivityResult here.
								startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
							}
						}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
			});
		}

	};

	/**
	 * Required by MapActivity; this screen reports that no route is displayed.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapview);

		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);

		// All four extras must be present, and LATITUDE and LONGITUDE must parse as decimal
		// numbers, or onCreate throws.
		Name = this.getIntent().getExtras().getString("NAME");
		Address = this.getIntent().getExtras().getString("ADDRESS");
		Latitude = this.getIntent().getExtras().getString("LATITUDE");
		Longitude = this.getIntent().getExtras().getString("LONGITUDE");
		mc = mapView.getController();
		RBLogger.i(this, "Showing Map");
		mapOverlays = mapView.getOverlays();
		drawable = this.getResources().getDrawable(R.drawable.overlay);
		markerHeight = drawable.getIntrinsicHeight();
		mangr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// GeoPoint takes microdegrees, so latitude "12.345678" becomes 12345678 after multiplying
		// by 1E6 and truncating.
		geoPoint = new GeoPoint((int) (Double.parseDouble(Latitude) * 1E6), (int) (Double.parseDouble(Longitude) * 1E6));
		mc.setCenter(geoPoint);
		mc.setZoom(20); // Fixed Zoom Level

		OverlayItem overlayItem = new OverlayItem(geoPoint, Name, Address);

		itemizedOverlay = new RedBoxOverlay(drawable, this, overlayItem);

		// Add the OverlayItem to the ItemizedOverLay
		itemizedOverlay.addOverlayItem(overlayItem);
		// Adding the ItemizedOverLay to the map
		mapOverlays.add(itemizedOverlay);
		handler = new Handler();
	}

	@Override
	protected void onResume() {
		// Registered on every resume because the listener is static and is cleared in onDestroy.
		RedBoxOverlay.setOverlayListener(overlayListener);

		DisplayMetrics outMetrics = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

		int h = outMetrics.heightPixels;
		int w = outMetrics.widthPixels;

		// convert the dp offsets of the bubble to pixels

		int newW = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17, this.getResources().getDisplayMetrics());
		// On a density-1.5 screen, 17dp gives 25px and 53dp gives 79px.
		int newH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 53, this.getResources().getDisplayMetrics());

		RBLogger.d("MapOverlay", "The screen width and height are:" + w + "::" + h + "::" + newW + "::" + newH);

		// The map is recentred on the store each time the screen resumes.
		mc.setCenter(geoPoint);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		View mapBubbleView = inflater.inflate(R.layout.popover, null);

		TextView textHeadder = (TextView) mapBubbleView.findViewById(R.id.mapBubbleTextName);
		TextView textDesc = (TextView) mapBubbleView.findViewById(R.id.mapBubbleTextAddress);

		textHeadder.setText(Name);
		textDesc.setText(Address);

		ImageView directionsIcon = (ImageView) mapBubbleView.findViewById(R.id.getdirection);

		mapBubbleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the store coordinates so the overlay can request a route from the user
				// location.
				itemizedOverlay.getLocation(mangr, Latitude, Longitude, 2);

			}
		});

		// The bubble sits at screen pixel x = w/2 - newW, y = h/3 - newH; e.g. 480x800 at density
		// 1.5 gives x = 240 - 25 = 215 and y = 266 - 79 = 187.
		MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, w / 2 - newW, h / 3 - newH,
			0);
		mapBubbleView.setLayoutParams(params);
		// Removing earlier child views keeps repeated resumes from stacking several bubbles.
		mapView.removeAllViews();
		mapView.addView(mapBubbleView);

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The static reference would otherwise keep this finished screen.
		RedBoxOverlay.setOverlayListener(null);
		super.onDestroy();
	}

}
