/*
 * Runs the kiosk finder screen, which lists the user's favourite kiosks first and then kiosks near
 * a location taken from the device or geocoded from a typed address. Once a server key exists,
 * onCreate starts a 60-second timeout. In movie mode it fetches favourite-kiosk inventory before
 * calling getLocation; otherwise it calls getLocation directly. getLocation either uses a fresh
 * last-known fix or requests one update, and both routes end in loadNearbyKiosks, which rebuilds
 * allKiosks, nearbyKiosks and the inventory map and hands them to the list adapter. The location
 * listener, the timeout task and onPause share locTimer and locationUpdate, so location work stops
 * on whichever comes first: a fix, the timeout or a pause.
 */
package com.lanvarel.android.activity;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanvarel.android.R;
import com.lanvarel.android.adapter.DisableLocationUpdateListener;
import com.lanvarel.android.adapter.FavKioskDBAdapter;
import com.lanvarel.android.adapter.FavouriteKioskListener;
import com.lanvarel.android.adapter.KioskListAdapter;
import com.lanvarel.android.adapter.KioskSelectedListener;
import com.lanvarel.android.http.AndroidNetworkConnectivityListener;
import com.lanvarel.android.http.KioskInventoryCallHandler;
import com.lanvarel.android.http.MobileInitCallHandler;
import com.lanvarel.android.http.ServerCommunicationHandler;
import com.lanvarel.android.http.ServerCommunicationListener;
import com.lanvarel.android.model.Kiosk;
import com.lanvarel.android.model.MovieDetail;
import com.lanvarel.android.model.SelectedKioskManager;
import com.lanvarel.android.utils.RBLogger;
import com.lanvarel.android.utils.RBTracker;
import com.lanvarel.android.utils.RuntimeCache;
import com.lanvarel.android.view.HeaderView;
import com.lanvarel.android.view.SelectKioskImageButton;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity corresponding to  the redbox finder screen. 
 *
 */
public class FindRedboxActivity extends RBBaseActivity {

	ListView nearbyKioskList;
	/**
	 * Favourites first, then nearby kiosks, in display order; noOfFavs marks where the favourites
	 * end.
	 */
	List<Kiosk> allKiosks;
	KioskListAdapter nearbyListAdapter;
	
	EditText input;
	ImageView butSearch;

	RBLocationListener locListener;
	/**
	 * Nearby kiosks are kept apart from allKiosks so favModified can rebuild the combined list
	 * when favourites change.
	 */
	List<Kiosk> nearbyKiosks;
	/**
	 * Count of leading favourite entries in allKiosks, passed to the adapter with every update so
	 * it can split the list.
	 */
	int noOfFavs = 0;
	HeaderView headerView;

	/**
	 * Kiosk id to whether that kiosk is shown as having the movie. Favourites start true and
	 * nearby kiosks start false, until an inventory entry for movieId with Qty above zero sets
	 * them true.
	 */
	HashMap<Integer, Boolean> inventory;

	TextView activityTitle;
	ImageView btnLogin;

	MovieDetail movie;
	TextView movieTitle;

	/**
	 * True only when a MovieDetail extra was passed; it decides whether favourite inventory is
	 * fetched first and whether the progress dialog can be cancelled.
	 */
	boolean movieMode;
	String movieName;
	/**
	 * Read from the separate "MOVIE_ID" int extra, so it is 0 when that extra is absent, even in
	 * movie mode.
	 */
	int movieId;

	/**
	 * Intent extra key under which the calling screen passes a serializable MovieDetail.
	 */
	public static final String MOVIE_DETAIL_OBJECT = "moviedetail.obj";

	/* (non-Javadoc)
	  @see com.lanvarel.android.activity.RBBaseActivity#onCreate(android.os.Bundle)
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);

		// Keeps the soft keyboard hidden on entry, even though the address field can take focus.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );

		setContentView(R.layout.find_redbox_screen);

		movie = (MovieDetail) getIntent().getSerializableExtra(MOVIE_DETAIL_OBJECT);
		movieId = getIntent().getIntExtra("MOVIE_ID", 0);

		inventory = new HashMap<Integer, Boolean>();

		headerView = (HeaderView) findViewById(R.id.headerLayout);

		// Movie mode shows the movie title rows; otherwise the visit is tracked and the title rows
		// stay as the layout defines them.
		if(movie != null){
			movieMode = true;
			movieName = movie.getName();

			movieTitle = (TextView) findViewById(R.id.movie_title);
			movieTitle.setText(movieName);
			movieTitle.setVisibility(View.VISIBLE);
			findViewById(R.id.movie_title_header).setVisibility(View.VISIBLE);

			RBLogger.i(this, "Movie passed : "+movieName + ":"+ movieId);
		} else {
			RBLogger.i(this, "No Movie passed");
			
			RBTracker.getInstance().setApplication(getApplication());
			RBTracker.getInstance().trackFindRedbox(getApplication());
			
			movieMode = false;
		}

		activityTitle = (TextView)findViewById(R.id.headerLogoTitle);
		if(activityTitle == null){
			RBLogger.i(this, "Title View Null");
		}
		activityTitle.setText(getString(R.string.find_read_box_title));
		activityTitle.setVisibility(View.VISIBLE);

		findViewById(R.id.headerLogoImg).setVisibility(View.GONE);


		// Field initializers run before onCreate, so the favourites listener declared below is
		// already set here; onDestroy clears it again.
		FavKioskDBAdapter.getInstance().setDBupdateListener(listener);
		
		setDisableLocationUpdateListener(locationDisableListener);

		locListener = new RBLocationListener();

		RBLogger.i(this, "Started Find Kiosk Activity");

		nearbyKioskList = (ListView) findViewById(R.id.nearByKioskListView); 


		// A null result means the favourites store failed. The finishing error dialog is shown,
		// but an empty list is substituted so the rest of onCreate can still run.
		allKiosks = FavKioskDBAdapter.getInstance().getAllFavKiosks();
		if(allKiosks == null){
			alertBoxMsg = getString(R.string.error);
			showDialog(DIALOG_ALERT_FINISH);
			allKiosks = new ArrayList<Kiosk>();
		}
		int[] favKiosks = new int[allKiosks.size()];

		// Marks every favourite as available before any inventory call. Ids are parsed as
		// integers, so a non-numeric id throws NumberFormatException.
		for(int i=0; i<allKiosks.size(); i++){
			favKiosks[i] = Integer.parseInt(allKiosks.get(i).getId());
			inventory.put(favKiosks[i], true);
			
		}

		nearbyKiosks = new ArrayList<Kiosk>();

		noOfFavs = allKiosks.size();

		RBLogger.i(this, "No of Favs = "+ noOfFavs);

		nearbyListAdapter = new KioskListAdapter(this);
		nearbyListAdapter.setSelectKioskListener(new OnClickListener() {
			public void onClick(View v) {

				if(v instanceof SelectKioskImageButton){
					showDialog(DIALOG_PROGRESS_SPINNER);
					progressDialog.setMessage(getString(R.string.updating_kiosk_message));

					SelectKioskImageButton selectkioskImageButton = (SelectKioskImageButton)v;
					// The spinner goes up before the change; kioskSelectedListener, registered in
					// onResume, handles the outcome.
					SelectedKioskManager.getInstance().changeSelectedKiosk(selectkioskImageButton.getKiosk());

				}

			}
		});

		nearbyKioskList.setAdapter(nearbyListAdapter);

		RBLogger.i(this, "NearByKioskAdapter initalized");

		// Favourites are shown at once, without waiting for location; -1 as the split index means
		// no distance boundary yet.
		if(noOfFavs > 0){			
			nearbyListAdapter.update(allKiosks,noOfFavs, -1, inventory, movieMode);

		}

		butSearch = (ImageView) findViewById(R.id.findKioskBtn);
		input = (EditText) findViewById(R.id.address);		

		InputFilter[] filters = new InputFilter[1];

		// Under the InputFilter contract, returning null keeps the inserted text and returning ""
		// drops it. One character outside letters, digits, comma, space, hyphen and ampersand
		// rejects the whole inserted chunk: typing "." is refused, and pasting "Main St. 5"
		// inserts nothing.
		InputFilter addrFilter = new InputFilter() {

			public CharSequence filter(CharSequence src, int start,
					int end, Spanned dPrev, int dStart, int dEnd) {


				for (int i = start; i < end; i++) {

					if (src.charAt(i) == ',' || src.charAt(i) == ' ' ||
							src.charAt(i) == '-' ||  src.charAt(i) == '&' ||
							Character.isLetterOrDigit(src.charAt(i))) {
						continue;
					}
					else {
						return "";
					}
				}
				return null;
			}

		};

		filters[0] = addrFilter;
		input.setFilters(filters);

		butSearch.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {


				// Only an empty field is rejected; a field of spaces alone passes to the geocode
				// lookup.
				if(input.getText().length() == 0){

					alertBoxMsg = "Please enter an address";

					RBLogger.i(this, "No address entered , msg : "+ alertBoxMsg);
					showDialog(DIALOG_ALERT);
					return;
				}
				
				
				showDialog(DIALOG_PROGRESS_SPINNER);
				progressDialog.setMessage(getString(R.string.loading_locations));

				// findgeocode reads the address straight from the input field.
				findgeocode();

			}

		});

		showDialog(DIALOG_PROGRESS_SPINNER);
		progressDialog.setMessage(getString(R.string.loading_locations));

		// Allows the first location fix to load kiosks; the timeout sets it false so that later
		// fixes are ignored.
		locationUpdate = true;
		locTimer = new Timer();
		
		// Without a server key, mobileInitCall runs first, and both the timeout and the location
		// or inventory work start only in its callFinished. The 60-second window therefore begins
		// after the key call returns.
		if(RuntimeCache.KEY == null){
			RBLogger.d(this, "No Key. Get Key");
			ServerCommunicationHandler.getInstance().mobileInitCall(new MobileInitCallHandler(){
				@Override
				public void callFinished() {
					super.callFinished();
					// 60000 ms is 60 seconds; TimeOut then reports through
					// locationDisableListener.
					locTimer.schedule(new TimeOut(), 60000);
					if(movieMode){
						// In movie mode the spinner cannot be cancelled while favourite inventory
						// loads; getFavInventory makes it cancelable again before it calls
						// getLocation.
						progressDialog.setCancelable(false);
						getFavInventory();
					} else {
						progressDialog.setCancelable(true);
						getLocation();
					}
				}
			});
		} else {

			RBLogger.d(this, "Key exists");

			// Same sequence as the callback path above, run immediately because the key is already
			// cached.
			locTimer.schedule(new TimeOut(), 60000);
			if(movieMode){
				progressDialog.setCancelable(false);
				getFavInventory();

			}else {
				progressDialog.setCancelable(true);
				getLocation();
				
			}
		}


	}
	
	
	@Override
	protected void onPause() {
		super.onPause();

		// Stopping location work here removes locListener and cancels locTimer, so neither a late
		// fix nor the timeout acts on a paused screen.
		RuntimeCache.isRunning = false;
		
		AndroidNetworkConnectivityListener.getInstance().stopListening();	
		
		locationDisableListener.locationUpdatesDisable();

	}

	@Override
	protected void onResume() {
		super.onResume();

		if(headerView != null){
			headerView.updateButtons();
		}

		// The toggle may be absent from the layout, hence the null check; the listener is attached
		// again on every resume.
		ToggleButton toggleButton = (ToggleButton) findViewById(R.id.toggle_redbox_selection);
		if(toggleButton != null){
			toggleButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The spinner is posted to handler, while the select or deselect call below
					// runs immediately on this thread.
					handler.post(new Runnable() {

						public void run() {
							showDialog(DIALOG_PROGRESS_SPINNER);
							progressDialog.setMessage("Updating selected Kiosk Inventory");
						}
					});
					if(isChecked){

						SelectedKioskManager.getInstance().selectKiosk();
						RBLogger.i(this, "Kiosk Selected**");
					} else {
						SelectedKioskManager.getInstance().deSelectKiosk();
						RBLogger.i(this, "Kiosk deselected**");
					}
				}
			});

		}


		// Set on every resume; its callbacks post to handler to show errors or finish the screen.
		SelectedKioskManager.getInstance().setKioskSelectedListener(kioskSelectedListener);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The favourites store is a singleton, so it lets go of this screen's listener.
		FavKioskDBAdapter.getInstance().setDBupdateListener(null);
	}
	
	/**
	 * Loads the nearby kiosks for the given latitude and longitude into the kiosk list.
	 * @param lat the latitude of the location
	 * @param lon the longitude of the location
	 */
	private void loadNearbyKiosks(String lat, String lon){

		RBLogger.i(this, "Started Find Kiosk Activity");
		// The callback is an anonymous listener; its aborted flag only suppresses the
		// connection-error dialog.
		ServerCommunicationHandler.getInstance().getNearbyKiosks(new ServerCommunicationListener() {

			private boolean aborted;
			public void connectionAborted() {
				aborted = true;
			}
			public void connectionError(int type) {
				RBLogger.d(this, "connection error in get kiosks call.");
				if(aborted){
					return;
				}
				showConnectionError(type);
			}
			public void dataReceived(byte[] data) {

				String res;
				try {
					res = new String(data, "UTF-8");

					RBLogger.d(this, "Get kiosks call returned <String>: "+res);

					// Expected response: root "d" holding a "profiles" array of kiosks and, for
					// movie lookups, a "states" array whose entries carry "KioskID" and an "Inv"
					// list of "ID"/"Qty" pairs.
					JSONObject rootsObj = (new JSONObject(res)).getJSONObject("d");

					final JSONArray  kioskArray = rootsObj.getJSONArray("profiles");

					RBLogger.d(this, "# of Kiosks = "+kioskArray.length());

					Kiosk kiosk;
					allKiosks.clear();
					nearbyKiosks.clear();

					// The list is rebuilt from freshly read favourites, so favourites lead and
					// results from any earlier search are dropped.
					allKiosks = FavKioskDBAdapter.getInstance().getAllFavKiosks();

					// As in onCreate, a failed favourites read shows the finishing error dialog,
					// posted to handler, and stops parsing.
					if(allKiosks == null){
						
						handler.post(new Runnable() {
							
							public void run() {
								
								if(progressDialog != null && progressDialog.isShowing()){
									removeDialog(DIALOG_PROGRESS_SPINNER);
								}
								
								alertBoxMsg = getString(R.string.error);
								showDialog(DIALOG_ALERT_FINISH);
							}
						});
						
						return;
					}

					// Recounted because favourites may have changed since the last load.
					noOfFavs = allKiosks.size();
					boolean firstTimeTen = false;

					int posTen = -1;

					for(int i=0; i<kioskArray.length(); i++){

						JSONObject kioskObj = kioskArray.getJSONObject(i);
						kiosk = new Kiosk(kioskObj.toString());
						
						// position of the first kiosk farther than 5 miles
						if (!firstTimeTen && (Float.parseFloat(kiosk.getDist()) > 5)) {
							// The size before the add is this kiosk's index. With 2 favourites and
							// nearby distances 1.2, 3.4 and 6.0, the 6.0 kiosk lands at index 4,
							// so posTen is 4.
							posTen = allKiosks.size(); 
							firstTimeTen = true;

						}

						RBLogger.d(this, "Found Kiosk : "+kiosk.getName()+","+kiosk.getZip()+","+kiosk.getAddress());
						// Each nearby kiosk is marked false here, overwriting any earlier value
						// for the same id.
						inventory.put(Integer.parseInt(kiosk.getId()), false);
						allKiosks.add(kiosk);
						nearbyKiosks.add(kiosk);
						RBLogger.d(this, "Added Kiosk");

					}


					if(movie != null){
						JSONArray states = rootsObj.getJSONArray("states");
						for(int i =0; i<states.length(); i++){
							JSONArray invUnits = states.getJSONObject(i).getJSONArray("Inv");
							for(int j=0; j<invUnits.length(); j++){
								// Example: with movieId 42, an entry with ID 42 and Qty 3 sets
								// that kiosk true, while Qty 0 leaves it false.
								if(invUnits.getJSONObject(j).getInt("ID") == movieId && invUnits.getJSONObject(j).getInt("Qty") > 0){
									inventory.put(states.getJSONObject(i).getInt("KioskID"), true);
									RBLogger.d(this, "Kiosk : "+ states.getJSONObject(i).getString("KioskID") +" has movie" );
								}
							}
						}

					}

					// Copied to a final local so the posted Runnable can read it.
					final int posTenFinal = posTen;
					RBLogger.i(this, "Nearby Kiosk = "+String.valueOf(nearbyKiosks.size()));

					handler.post(new Runnable() {

						public void run() {

							// Both branches refresh the adapter, so favourites stay listed even
							// when no nearby kiosk came back; the empty case also shows the
							// no-kiosks alert.
							if(kioskArray.length() != 0){

								nearbyListAdapter.update(allKiosks,noOfFavs, posTenFinal, inventory, movieMode);
								nearbyListAdapter.notifyDataSetChanged();
								RBLogger.i(this, "Updated NearByList");

								removeDialog(DIALOG_PROGRESS_SPINNER);
								RBLogger.i(this, "Done!!");

							} else {
								removeDialog(DIALOG_PROGRESS_SPINNER);
								nearbyListAdapter.update(allKiosks,noOfFavs, posTenFinal, inventory, movieMode);
								nearbyListAdapter.notifyDataSetChanged();
								RBLogger.i(this, "No Redboxes found!!");

								alertBoxMsg = getString(R.string.no_kiosks_found);
								showDialog(DIALOG_ALERT);
							}
							// Dismisses the keyboard, which may still be open after an address
							// search.
							InputMethodManager imm = (InputMethodManager) getSystemService(
									Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(input.getApplicationWindowToken(), 0);

						}
					});

				} catch (UnsupportedEncodingException e) {

					// Encoding and JSON failures both dismiss the spinner and show the same
					// json_error alert, posted to handler.
					RBLogger.d(this, "Error encoding");
					
					handler.post(new Runnable() {
						
						public void run() {
							removeDialog(DIALOG_PROGRESS_SPINNER);
							alertBoxMsg = getString(R.string.json_error);
							showDialog(DIALOG_ALERT);
						}
					});

					
					e.printStackTrace();
				} catch (JSONException e) {
					
					RBLogger.d(this, "Error parsing JSON");
					handler.post(new Runnable() {
						
						public void run() {
							removeDialog(DIALOG_PROGRESS_SPINNER);
							alertBoxMsg = getString(R.string.json_error);
							showDialog(DIALOG_ALERT);
						}
					});
					e.printStackTrace();
				}


			}

			// Progress reports are ignored.
			public void status(int arg0, int arg1) {


			}

		}, lat, lon);
	}

	/**
	 * Implmentation of the listener to be notified when location updates are available or not
	 *
	 */
	class RBLocationListener implements LocationListener {

		/* (non-Javadoc)
		 * @see android.location.LocationListener#onLocationChanged(android.location.Location)
		 */
		public void onLocationChanged(Location arg0) {

			// After the timeout, locationUpdate is false, so a late fix is logged and dropped
			// instead of loading kiosks.
			if(locationUpdate){
				String lat = String.valueOf(arg0.getLatitude());
				String lon = String.valueOf(arg0.getLongitude());

				RBLogger.i(this, "Current location = "+lat+":"+lon);

				loadNearbyKiosks(lat,lon);
			}else {
				RBLogger.i(this, "Location call aborted");
			}

			// Removing updates after the first callback makes the request one-shot, and cancelling
			// locTimer stops the timeout from firing after a fix.
			mgr.removeUpdates(this);
			locTimer.cancel();
		}

		/* (non-Javadoc)
		 * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
		 */
		public void onProviderDisabled(String arg0) {
			RBLogger.i(this, "GPS disabled");
			// A provider switched off while waiting replaces the spinner with the
			// location-settings alert.
			removeDialog(DIALOG_PROGRESS_SPINNER);
			showDialog(LOCATION_ALERT_DIALOG);
		}

		/* (non-Javadoc)
		 * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
		 */
		public void onProviderEnabled(String arg0) {

		}

		/* (non-Javadoc)
		 * @see android.location.LocationListener#onStatusChanged(java.lang.String, int, android.os.Bundle)
		 */
		public void onStatusChanged(String arg0, int arg1, Bundle arg2) {

		}

	}
	
	/**
	 * Fetches the geocodes based on the address entered by the user
	 */
	void findgeocode(){

		// Sends the raw address text; the anonymous listener ignores responses that arrive after
		// connectionAborted.
		ServerCommunicationHandler.getInstance().lookup(new ServerCommunicationListener(
				){

			private boolean aborted = false;
			public void connectionAborted() {
				aborted = true;

			}

			public void connectionError(int arg0) {
				RBLogger.d(this, "connection error in method findgeocode in FindRedboxActivity.");
				if(aborted){
					return;
				}
				showConnectionError(arg0);
			}

			public void dataReceived(byte[] data) {

				if(aborted){
					return;
				}

				String result;
				try {
					result = new String(data,"UTF-8");
					RBLogger.i(this, "Geocode response "+result);

					// Only a "status" of exactly "OK" leads to kiosk loading; any other status
					// shows "Address Lookup Failed".
					final JSONObject json = new JSONObject(result);

					final String sucess = json.getString("status");

					RBLogger.i(this, "Geocode request status : "+sucess);

					handler.post(new Runnable() {
						public void run() {
							if (sucess.compareTo("OK") == 0) {
								
								RBLogger.i(this, "Geocoding Sucess");

								JSONObject locationObj = null;
								try {

									JSONArray jsonPlacemark = json.getJSONArray("results");

						            // Only the first result is used; "lat" and "lng" under
						            // geometry.location are read as strings and passed on
						            // unchanged.
						            locationObj = new JSONObject(jsonPlacemark.getString(0));
									String latString = locationObj.getJSONObject("geometry").getJSONObject("location").getString("lat");
									String lonString = locationObj.getJSONObject("geometry").getJSONObject("location").getString("lng");
									
									loadNearbyKiosks(latString, lonString);

								} catch (JSONException e) {

									e.printStackTrace();

									RBLogger.i(this, "Error parsing Geocode points");
									
									removeDialog(DIALOG_PROGRESS_SPINNER);
									alertBoxMsg = "Address Lookup Failed";
									showDialog(DIALOG_ALERT);
								}

							}

							else {
								RBLogger.i(this, "Geocoding Failed");
								
								removeDialog(DIALOG_PROGRESS_SPINNER);
								alertBoxMsg = "Address Lookup Failed";
								showDialog(DIALOG_ALERT);

							}

						}
					});

				} catch (UnsupportedEncodingException e1) {
					// An encoding failure is only logged here; no alert is posted.
					e1.printStackTrace();
					RBLogger.i(this, "Error with Geocode encoding");
				} catch (JSONException e2) {

					RBLogger.i(this, "Error parsing Geocode Json");
					handler.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_PROGRESS_SPINNER);
							alertBoxMsg = "Address Lookup Failed";
							showDialog(DIALOG_ALERT);
						}
					});
				} 

			}

			public void status(int arg0, int arg1) {

			}

		}, input.getText().toString());

	}
	
	/**
	 * Fetches the inventory of all favourite kiosks 
	 */
	protected void getFavInventory() {
		
		// Null or empty ids skip the inventory call and go straight to location with a cancelable
		// spinner.
		int[] kiosks = FavKioskDBAdapter.getInstance().getAllKioskIds();
		
		if(kiosks == null || kiosks.length == 0){
			
			progressDialog.setCancelable(true);
			getLocation();
			return;
		}
		
		RBLogger.d(this, "Fav kiosk IDs : "+kiosks.length);
		ServerCommunicationHandler.getInstance().getKioskInventory(new KioskInventoryCallHandler() {
			
			private boolean aborted;

			public void connectionError(int arg0) {
				if(aborted){
					return;
				}
				
				showConnectionError(arg0);
			}

			public void dataReceived(byte[] arg0) {
				if(aborted){
					return;
				}
				try {
					String response = new String(arg0, "UTF-8");
					
					RBLogger.i(this, "Sever response on inventory request "+response);
					
					JSONObject invObj = new JSONObject(response);
					// Expected response: "d" is an array of kiosks, each with "KioskID" and an
					// "Inv" list of "ID"/"Qty" entries.
					JSONArray kioskArray = invObj.getJSONArray("d");
					
					RBLogger.i(this, "Kiosks : " + kioskArray.length());
					
					for(int i =0; i<kioskArray.length(); i++){
						
						JSONObject kioskObj = kioskArray.getJSONObject(i);
						RBLogger.i(this, "Kiosk "+kioskObj.getString("KioskID")+" : Inventory : " + kioskObj.getJSONArray("Inv").toString());
						JSONArray invUnits = kioskObj.getJSONArray("Inv");
						RBLogger.i(this, "Parsing Inventory : "+ invUnits.length()+ " ");
						// Each kiosk is reset to false first, so it is true only if one of its
						// entries matches movieId with Qty above zero.
						inventory.put(kioskObj.getInt("KioskID"), false);
						for(int j=0; j<invUnits.length(); j++){
							if(invUnits.getJSONObject(j).getInt("ID") == movieId && invUnits.getJSONObject(j).getInt("Qty") > 0){
								inventory.put(kioskObj.getInt("KioskID"), true);
								RBLogger.d(this, "Kiosk : "+ kioskObj.getString("KioskID") +" has movie" );
							}
						}
					}
					
					handler.post(new Runnable() {
						
						public void run() {
							
							RBLogger.d(this, "Num of Favs : "+allKiosks.size());

							// Split index -1 because nearby kiosks are not loaded yet; only
							// favourites and their inventory flags are refreshed.
							nearbyListAdapter.update(allKiosks, noOfFavs, -1, inventory, movieMode);
							nearbyListAdapter.notifyDataSetChanged();
							
							RBLogger.d(this, "Num of Favs : "+allKiosks.size());
						}
					});
					
				} catch (UnsupportedEncodingException e) {
					
					e.printStackTrace();
					RBLogger.i(this, "Encoding Error Parsing Kiosk Inventory");

				} catch (JSONException e) {
					RBLogger.i(this, "Error Parsing Kiosk Inventory");
					
				}
				
				// Runs whether parsing succeeded or failed, so a successful response is always
				// followed by a location lookup.
				progressDialog.setCancelable(true);
				getLocation();
			}

			public void status(int arg0, int arg1) {
				if(aborted){
					return;
				}
			}
		}, kiosks);
		
	}
	
	/**
	 * Fetches the location of the user. 
	 */
	void getLocation(){

		List<String> providers = mgr.getAllProviders();
		boolean gpsOkay = false;
		boolean networkOkay = false;
		boolean gpsEnabled = false;
		boolean networkEnabled = false;
		
		RBLogger.d(FindRedboxActivity.this, "Providers : "+providers.toString());


		for(int i=0;i< providers.size();i++){

			// Provider names are matched by substring; each match records both that the provider
			// exists and whether it is currently enabled.
			if(providers.get(i).contains("gps")){
				gpsOkay = true;
				gpsEnabled = mgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
			}

			if(providers.get(i).contains("network")){
				networkOkay = true;
				networkEnabled = mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			}

		}

		// With no GPS or network provider at all, the no-providers alert is posted.
		if(!gpsOkay && !networkOkay){

			handler.post(new Runnable(){

				public void run() {

					removeDialog(DIALOG_PROGRESS_SPINNER);
					alertBoxMsg = getString(R.string.no_providers);
					showDialog(DIALOG_ALERT);

				}

			});

		}
		
		// With both providers disabled, the location-settings alert replaces the spinner and no
		// fix is attempted.
		if(!gpsEnabled  && !networkEnabled){
			
			RBLogger.i(this,"Locations disabled");
			
			handler.post(new Runnable(){
				
				public void run() {
									
					showDialog(LOCATION_ALERT_DIALOG);
					removeDialog(DIALOG_PROGRESS_SPINNER);
				}
				
			});
			
		} else {
			
			Date currentTime = new Date();
			RBLogger.d(this, "current time "+currentTime.getTime());
			
			Location loc;
			
			// GPS is tried before network. A last-known fix counts as fresh when it is under
			// 1000*60*5 = 300000 ms (5 minutes) old: a fix 200000 ms old is used, while one 400000
			// ms old falls through.
			if (mgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				loc = mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				
				if(loc != null){
				
					RBLogger.d(this, "last location GPS : "+loc.getTime()+"current time: "+ (currentTime.getTime()-(1000*60*5)));

					if(loc.getTime() > currentTime.getTime()-(1000*60*5)){
						
						RBLogger.d(this, "GPS last location not too old , using it");
						
						// No update will be awaited, so the timeout is cancelled before kiosks
						// load.
						locTimer.cancel();
						loadNearbyKiosks(String.valueOf(loc.getLatitude()), String.valueOf(loc.getLongitude()));
						return;
					}
				} else {
					RBLogger.d(this, "Null last location");
				}
				
			}
			
			if (mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				loc = mgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if(loc != null){
					RBLogger.d(this, "last location Network provider : "+loc.getTime());
					if(loc.getTime() > currentTime.getTime()-(1000*60*5)){
						RBLogger.d(this, "Network provider last location not too old , using it");
						
						locTimer.cancel();
						loadNearbyKiosks(String.valueOf(loc.getLatitude()), String.valueOf(loc.getLongitude()));
						return;
					}
				} else {
					RBLogger.d(this, "Null last location");
				}
			}
			
			// Live updates are requested on handler, preferring network over GPS here, the reverse
			// of the order above. minTime and minDistance of 0 ask for the first available update,
			// which onLocationChanged then cancels.
			handler.post(new Runnable(){

				public void run() {
				RBLogger.i(this, "Requested Location Updates-----------------");

				
					if(mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
						mgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locListener);
						RBLogger.i(this,"Network listener activated");
					}
					else
						if(mgr.isProviderEnabled(LocationManager.GPS_PROVIDER)){
							mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locListener);
							RBLogger.i(this,"GPS listener activated");
						}
						else {
							
							showDialog(LOCATION_ALERT_DIALOG);
						}

				}
			});
			
			
		}
		
		
	}

	/**
	 * Runs once on the Timer's own thread after the scheduled delay and forwards to the listener
	 * set in its constructor.
	 */
	class TimeOut extends TimerTask {

		/**
		 * Inside TimeOut, listener means this field, not the activity's favourites listener of the
		 * same name.
		 */
		private DisableLocationUpdateListener listener;
		

		TimeOut() {
			super();

			// Every TimeOut built here reports to locationDisableListener.
			setDisableLocationUpdateListener(locationDisableListener);
		}

		@Override
		public void run() {
			
			if(listener != null){
				listener.locationUpdateTimeOut();
			}
			
			RBLogger.i(this, "Location Update Timedout : listener : "+listener);
		}

		public void setDisableLocationUpdateListener(DisableLocationUpdateListener listener) {
			this.listener = listener;
		}

	}



	/**
	 * Shared location cleanup: onPause calls locationUpdatesDisable, and TimeOut calls
	 * locationUpdateTimeOut.
	 */
	public DisableLocationUpdateListener locationDisableListener = new DisableLocationUpdateListener() {
		
		public void locationUpdatesDisable() {
			
			RBLogger.i(this, "-------Location Updates Disabled-------");
			// Removes the pending update request and cancels the timer, so no fix or timeout
			// arrives after this.
			mgr.removeUpdates(locListener);
			locTimer.cancel();
			
		}

		public void locationUpdateTimeOut() {
			
			// Set before anything is posted, so a fix that arrives while the posted work waits is
			// already ignored.
			locationUpdate = false;
			RBLogger.i(this, "-------Location Updates Timedout-------");

			// The timer thread hands the dialog change and the removeUpdates call to handler
			// instead of running them itself.
			handler.post(new Runnable() {
				
				public void run() {
					removeDialog(DIALOG_PROGRESS_SPINNER);
					showDialog(TIMEOUT_DIALOG);
					mgr.removeUpdates(locListener);
					
				}
			});
			
		}

	};
	
	public KioskSelectedListener kioskSelectedListener = new KioskSelectedListener() {

		// Connection errors from the selected-kiosk manager are shown through handler.
		public void selectedKioskConnectionError(final int type) {
			handler.post(new Runnable() {

				public void run() {
					showConnectionError(type);
				}
			});

		}

		public void selectedKioskChanged() {


		}

		// Any change in selection state closes this screen, posted to handler.
		public void kioskSelectionStateChanged() {

			handler.post(new Runnable() {

				public void run() {
					finish();
					RBLogger.i(this, "Selected Kiosk Changed");

				}
			});
		}

	};

	/**
	 * Called by the favourites store when favourites change; it rebuilds the list with the current
	 * nearby results without a new network call.
	 */
	public FavouriteKioskListener listener = new FavouriteKioskListener(){
		
		public void favModified() {
			allKiosks.clear();
			// Fresh favourites go first, and the previous nearbyKiosks are appended after them.
			allKiosks = FavKioskDBAdapter.getInstance().getAllFavKiosks();
			// If the favourites store returns null, the list is left empty.
			if(allKiosks == null){
				allKiosks = new ArrayList<Kiosk>();
				return;
			}
			noOfFavs = allKiosks.size();
			RBLogger.i(this, "TenPos -> FavKiosks modified, # = "+ allKiosks.size() + ", # nearby = " + nearbyKiosks.size());
			int posTen = -1;
			boolean firstTimeTen = false;
			for(int i=0; i<nearbyKiosks.size(); i++){
				
				allKiosks.add(nearbyKiosks.get(i));
				RBLogger.d(this, "TenPos -> "+ allKiosks.size()+" distance :"+nearbyKiosks.get(i).getDist());
				if (!firstTimeTen && (Float.parseFloat(nearbyKiosks.get(i).getDist()) > 5)) {
					// The size is taken after the add, so it is this kiosk's index plus one. With
					// 2 favourites and nearby distances 1.2, 3.4 and 6.0, posTen becomes 5.
					posTen = allKiosks.size();
					firstTimeTen = true;
					RBLogger.d(this, "TenPos = "+ allKiosks.size()+" distance :"+nearbyKiosks.get(i).getDist());

				}

			}

			// Hides the favourite and distance section labels.
			findViewById(R.id.favKioskLabel).setVisibility(View.GONE);
			findViewById(R.id.nearbyKioskLabel5).setVisibility(View.GONE);
			findViewById(R.id.nearbyKioskLabel10).setVisibility(View.GONE);

			// posTen-1 converts the post-add count back to an index, so the example above passes
			// 4, the same index loadNearbyKiosks computes.
			nearbyListAdapter.update(allKiosks, noOfFavs, posTen-1, inventory, movieMode);
			nearbyListAdapter.notifyDataSetChanged();
			RBLogger.i(this, "Notified data set changed");
			RBLogger.i(this, "Updated NearByList");
		}

	};

}
