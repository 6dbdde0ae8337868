/*
 * Shows store markers on a map and pops up a bubble with the tapped marker's title and snippet. A
 * tap on the bubble gets the device's current position and opens a directions URL from there to
 * the marker. onTap builds the bubble and stores the destination and LocationManager in fields.
 * getLocation then shows a cancelable dialog, starts a 40-second Timer and registers an
 * RBLocationListener. The request ends on a fix, a disabled provider, the timeout or a user
 * cancel.
 */
package com.lanvarel.android.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.lanvarel.android.activity.MapViewActivity;
import com.lanvarel.android.activity.R;
import com.lanvarel.android.adapter.DisableLocationUpdateListener;
import com.lanvarel.android.http.ConnectionManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class RedBoxOverlay extends ItemizedOverlay {
	
	/**
	 * This field is static, so one listener serves every overlay. getLocation and the callbacks
	 * call it directly, so it must be set before any directions request.
	 */
	static RBOverlayUiListener uiListener;
	public DisableLocationUpdateListener locationDisableListener;
    ArrayList <OverlayItem> mOverlays = new ArrayList<OverlayItem>(1);
    Context mContext;
    LocationManager mgr;
    Timer locTimer;
	String rblong;
	String rblat;
	RBLocationListener locListener;
	ProgressDialog progressDialog;
	boolean locationUpdate = false;
	Handler handler;
	MapViewActivity mapViewActivity = new MapViewActivity();
	GeoPoint destination;
	Uri uri;
	
	MapView map;
	int markerHeight;

    /**
     * The context must be a MapActivity whose layout holds R.id.mapview, because it is cast and
     * searched for the map that hosts bubbles.
     */
    public RedBoxOverlay(Drawable defaultMarker, Context context,OverlayItem overlay) {
          // boundCenterBottom puts the marker's bottom center on the item's point, which is why
          // onTap lifts the bubble by the marker height.
          super(boundCenterBottom(defaultMarker));
          this.mContext = context;
          locationDisableListener = new DisableLocationUpdateListener() {
  			
  			@Override
  			public void locationUpdateTimeOut() {
  				locationUpdate = false;
  				RBLogger.i(this, "-------Location Updates Timedout-------");
  				mgr.removeUpdates(locListener);
  				progressDialog.cancel();
                uiListener.locationTimeout();
     		
  			}
  			@Override
  			public void locationUpdatesDisable() {
  				RBLogger.i(this, "-------Location Updates Disabled-------");  	
  				mgr.removeUpdates(locListener);
  				locTimer.cancel();
  			}
  		};
          MapActivity mapActivity = (MapActivity) context;
          map = (MapView) mapActivity.findViewById(R.id.mapview);
          markerHeight = defaultMarker.getIntrinsicHeight();
    }

    public static void setOverlayListener(RBOverlayUiListener listener) {
    	uiListener = listener;	
	}
         
    public void addOverlayItem(OverlayItem overlay) {
          mOverlays.add(overlay);
          // populate must run after each change so the overlay re-reads size and createItem.
          // Without it the new marker is neither drawn nor tappable.
          populate();
    }
    
    @Override
    protected OverlayItem createItem(int i) {
          return mOverlays.get(i);
    }
    
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
          super.draw(canvas, mapView, shadow);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView)
    {
          // Any touch first removes all child views of the map, which closes an open bubble.
          mapView.removeAllViewsInLayout();
          return super.onTouchEvent(event, mapView);
    }

    
    @Override
    protected boolean onTap(int index) 
    {
       final OverlayItem item = mOverlays.get(index);
       
       // The same clearing is installed on the map itself. Returning false leaves the map's own
       // touch handling in place.
       View.OnTouchListener listener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			map.removeAllViewsInLayout();
			return false;
		}
	};
	
	map.setOnTouchListener(listener);
       
       MapController mc = map.getController();
       mc.setCenter(item.getPoint());
       
       Projection mapProjection = map.getProjection();
       Point point = mapProjection.toPixels(item.getPoint(), null);
       // These convert 17dp and 72dp to pixels. At density 2.0 they are 34 and 144, so a 40px
       // marker at pixel (300, 500) puts the bubble's origin at (266, 316).
       int x = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,17,mContext.getResources().getDisplayMetrics());
       int y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,72,mContext.getResources().getDisplayMetrics());
      
       LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       View popover = layoutInflater.inflate(R.layout.popover, null);
       ImageView getDirection = (ImageView) popover.findViewById(R.id.getdirection);
       TextView title = (TextView) popover.findViewById(R.id.mapBubbleTextName);
       TextView description = (TextView) popover.findViewById(R.id.mapBubbleTextAddress);
       
       title.setText(item.getTitle());
       description.setText(item.getSnippet());
       mgr=(LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
       RBLogger.i(this, "MANAGER"+mgr);
       // The destination is the tapped marker's point.
       destination = item.getPoint();
 	   
 	   // E6 values are millionths of a degree, so 12345678 becomes "12.345678". The click handler
 	   // and the directions URL read these fields.
 	   rblat = Double.toString(destination.getLatitudeE6()/1000000.0);
 	   rblong = Double.toString(destination.getLongitudeE6()/1000000.0);
       popover.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
        	 RBLogger.i(this, "User asked for directions" + rblat + rblong);
        	 getLocation(mgr, rblat,rblong,1);
         }
       });
       
       MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,MapView.LayoutParams.WRAP_CONTENT,point.x-x, point.y-markerHeight-y,0);
       popover.setLayoutParams(params);
       map.addView(popover);
       return true;
    }

      
    public int size() {
          return mOverlays.size();
    }

    /**
     * Only source 2 replaces rblat, rblong and mgr with the arguments. For other values the fields
     * from the last onTap are used.
     */
    public void getLocation(LocationManager locationManager, String lat, String lng, int source){
    	progressDialog = new ProgressDialog(mContext);
   	 	// A cancel, by the user or by a call to cancel, stops the pending timeout and location
   	 	// updates and shuts down the ConnectionManager.
   	 	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						RBLogger.d(this,"-----------------Aborted the progress-----------------");
						ConnectionManager.getInstance().shutDown();
						locationUpdate = false; 
						locTimer.cancel();
						mgr.removeUpdates(locListener);
					}
   	 	});
   	 	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		progressDialog.setMessage("Loading directions");
		progressDialog.show();
    	
    	if(source==2){
    		rblat = lat;
    		rblong = lng;
    		mgr = locationManager;
    	}
    	
    	RBLogger.i(this, "GETLOCATION"); 	
    	boolean locationsEnabled = false;
    	
    	// At least one of the GPS or network providers must be on; otherwise the request ends at
    	// once.
    	if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
    		RBLogger.i(this,"Locations disabled");
			locationsEnabled = false;
		}
		else {
			locationsEnabled = true;
		}
    	
    	if(locationsEnabled) {
    		
    		locTimer = new Timer();
	   	    // After 40000 ms TimeOut reports a timeout, unless a fix or cancel has cancelled the
	   	    // timer first.
	   	    locTimer.schedule(new TimeOut(),40000);
	   	    locListener = new RBLocationListener();
			RBLogger.i(this,"Requested Location Updates-----------------");
        	// GPS is preferred and network is used only when GPS is off. Zero minimum time and
        	// distance ask for every update.
        	if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locListener);
        		RBLogger.i(this, "GPS listener activated");
        	}
        	else if(mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        		mgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locListener);
        		RBLogger.i(this, "Network listener activated");
        	}
        	
    	}
    	else {
    		// Unlike cancel, dismiss does not fire the cancel listener, which matters because no
    		// timer or location listener exists on this path.
    		progressDialog.dismiss();
    		uiListener.locationsDisabled();
    	}
    }
  
    /**
     * Handles only the first fix: after starting directions it unregisters itself and cancels the
     * timer.
     */
    class RBLocationListener implements LocationListener {
    	
		@Override
		public void onLocationChanged(Location location) {
					progressDialog.cancel();
					locationUpdate = true;
					// locationUpdate is set true just before this test, so the route branch runs.
					if(locationUpdate){
		               	 RBLogger.i(this, "Showing Route");
		              	 String currentLatitude = String.valueOf(location.getLatitude());
		              	 String currentLong = String.valueOf(location.getLongitude());
		              	
		              	 // For a fix at 1.5, 2.5 the query ends
		              	 // "&daddr=12.345678,98.7654&saddr=1.5,2.5". ACTION_VIEW hands it to
		              	 // whichever app handles the URL.
		              	 uri = Uri.parse("http://maps.google.com/maps?"+ "&daddr=" + rblat + "," + rblong  + "&saddr=" + currentLatitude + "," + currentLong);
		                 Intent intent = new Intent(android.content.Intent.ACTION_VIEW,uri); 
		                 mContext.startActivity(intent);
		              	
		              	 }
					else{
						RBLogger.i(this, "Location call aborted");
					}
					mgr.removeUpdates(this);
					locTimer.cancel();	
		}

		@Override
		public void onProviderDisabled(String provider) {
			RBLogger.i(this, "GPS disabled");
			// Reports locations disabled; cancelling the dialog also stops the timer and updates.
			progressDialog.cancel();
			uiListener.locationsDisabled();
			mgr.removeUpdates(this);
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
    	
    }
    
    class TimeOut extends TimerTask {

		private DisableLocationUpdateListener listener;
		/**
		 * Binds to the overlay's listener at construction, so each getLocation call schedules a
		 * fresh task.
		 */
		TimeOut() {
			setDisableLocationUpdateListener(locationDisableListener);
		}
		@Override
		public void run() {
			if(listener != null)listener.locationUpdateTimeOut();
			RBLogger.i(this, "Location Update Timedout : listener : " + listener );
		}
		public void setDisableLocationUpdateListener(
				DisableLocationUpdateListener disableListener) {
			this.listener = disableListener;
		}
    }
}
