/*
 * Feeds an Android list of kiosks, binding each row's section headers, address text, select button
 * and favourite buttons from the kiosk at that position. A caller fills the adapter through the
 * five-argument update(). That call replaces the list, the row count, fivePos and tenPos, the inv
 * map and movie mode, and it clears favIds. getView() then reads all of that state each time the
 * list draws a row. The select button uses one listener given through setSelectKioskListener().
 * The map and favourite buttons get per-row listeners that look the kiosk up again by position
 * when clicked.
 */
package com.lanvarel.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanvarel.android.activity.MapViewActivity;
import com.lanvarel.android.activity.R;
import com.lanvarel.android.model.Kiosk;
import com.lanvarel.android.utils.RBLogger;
import com.lanvarel.android.view.SelectKioskImageButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Binds kiosk rows in sections. Rows before fivePos take the favourites header, the row at
 * fivePos the five-mile header and the row at tenPos the ten-mile header. All of these are
 * set only through update().
 */
public class KioskListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * The click listeners read this list by index when they are clicked, so they see whatever
	 * update() last put into it.
	 */
	List<Kiosk> kiosks;
	/**
	 * Row count reported to the list; update() keeps it equal to kiosks.size(), and it starts at 0
	 * so a new adapter shows no rows.
	 */
	private int count;
	/**
	 * Keyed by the kiosk id parsed as an int; in movie mode its flag decides between the enabled
	 * and disabled select button.
	 */
	HashMap<Integer, Boolean> inv;
	/**
	 * update() resets these flags; getView() sets favLabel and nearby5Label when it shows those
	 * headers.
	 */
	boolean favLabel = false;
	boolean nearby5Label = false;
	boolean nearby10Label = false;
	int fivePos;
	int tenPos;
	boolean movieMode;
	
	/**
	 * Underscore-joined ids of favourite rows bound so far, e.g. "_12_40" after binding favourites
	 * with ids 12 and 40; update() resets it to empty.
	 */
	String favIds;
	// widgets in a row
	TextView name,address,city,machineName,favLabelText;
	TextView fiveLabelText, tenLabelText;

	ImageButton btnMap,addFav,remFav;

	/**
	 * Starts with count 0 and an empty inv map; rows appear only after update(list, ...).
	 */
	public KioskListAdapter(Context context) {
		RBLogger.i(this, "NearByKiosk adapter initiating");
		this.context = context;
		kiosks = new ArrayList<Kiosk>();
		count = 0;
		favIds = "";
		inv = new HashMap<Integer, Boolean>();
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return kiosks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position itself serves as the row id.
		RBLogger.i(this,"List requested position , current : "+position);
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		RBLogger.i(this,"Current getview position : "+position+" , Favs : "+fivePos);
		final Kiosk kiosk = this.kiosks.get(position);
		View row = null;
		LayoutInflater inflater;

		// A recycled row may have shown another kiosk, so every header, text and button below is
		// set explicitly in both branches.
		row = convertView;

		if (row == null) {

			RBLogger.d(this,"Convert is null");
			inflater = LayoutInflater.from(context);
			row = inflater.inflate(R.layout.listitemkiosk, null);

		}
		
		RBLogger.i(this," current : "+kiosk.isFav()+" : "+favLabel);
		
		// Fav Label
		favLabelText = (TextView)row.findViewById(R.id.favKioskLabel);
		
		// The favourites header goes only on row 0, and only when that kiosk's isFav() is 1.
		if(kiosk.isFav() == 1 && position == 0) {
			
			favLabel = true;
			favLabelText.setVisibility(View.VISIBLE);
			row.findViewById(R.id.favlableheader).setVisibility(View.VISIBLE);
			RBLogger.i(this,"Seting FavLabel");
		}
		else {
			favLabelText.setVisibility(View.GONE);
			row.findViewById(R.id.favlableheader).setVisibility(View.GONE);
		}
		
		// With fivePos 0 no rows come before the five-mile section, so the favourites
		// header stays hidden even if row 0 is a favourite.
		if (fivePos == 0) {

			favLabelText.setVisibility(View.GONE);
			row.findViewById(R.id.favlableheader).setVisibility(View.GONE);
		}
		
		//Within 5 Miles Label
		fiveLabelText = (TextView)row.findViewById(R.id.nearbyKioskLabel5);

		// When the five-mile section is empty, fivePos equals tenPos. For example, with
		// both at 2, row 2 shows only the ten-mile header.
		if(position == fivePos && fivePos != tenPos) {
			nearby5Label = true;
			fiveLabelText.setVisibility(View.VISIBLE);
			row.findViewById(R.id.fivelableheader).setVisibility(View.VISIBLE);
			RBLogger.i(this,"Seting 5Label");
		}
		else {
			fiveLabelText.setVisibility(View.GONE);
			row.findViewById(R.id.fivelableheader).setVisibility(View.GONE);
		}
		//Within 10 Miles Label
		tenLabelText = (TextView)row.findViewById(R.id.nearbyKioskLabel10);

		// tenPos is checked on its own, so row tenPos shows the ten-mile header even when it also
		// equals fivePos.
		if(position == tenPos) {
			tenLabelText.setVisibility(View.VISIBLE);
			row.findViewById(R.id.tenlableheader).setVisibility(View.VISIBLE);
			RBLogger.i(this,"Seting 10Label");
		}
		else {
			tenLabelText.setVisibility(View.GONE);
			row.findViewById(R.id.tenlableheader).setVisibility(View.GONE);
		}
		
		// Widgets
		name = (TextView)row.findViewById(R.id.KioskName);
		address= (TextView)row.findViewById(R.id.KioskAddress);
		city = (TextView)row.findViewById(R.id.KioskStateZip);
		machineName = (TextView)row.findViewById(R.id.machine_name);
		SelectKioskImageButton selectButton = (SelectKioskImageButton)row.findViewById(R.id.select_kiosk);
		RBLogger.i(this,">>>>>>>>>>>>>>>"+inv.get(Integer.parseInt(kiosk.getId())));
		// start movie mode code
		if (movieMode) {
			// A false entry shows the disabled image and clears the click listener, so a recycled
			// button cannot keep a listener from an earlier row.
			if(!inv.get(Integer.parseInt(kiosk.getId()))) {
				RBLogger.i(this,"Movie mode, setting search button diabled");
				selectButton.setImageResource(R.drawable.btn_select_disabled);
				selectButton.setOnClickListener(null);
			}
			else {
				selectButton.setImageResource(R.drawable.button_select);
				// With no selection listener set, setOnClickListener is skipped and the button
				// keeps its existing listener.
				if (null != listenerForKioskSelection) {
					selectButton.setOnClickListener(listenerForKioskSelection);
				}
			}
		} else {
			if (null != listenerForKioskSelection) {
				selectButton.setOnClickListener(listenerForKioskSelection);
			}
			selectButton.setImageResource(R.drawable.button_select);
			RBLogger.i(this,"Not in movie mode");
		}
		// end movie mode code
		selectButton.setKiosk(kiosk);

		// Each listener captures this row's position rather than the kiosk, and it reads kiosks
		// again when clicked.
		btnMap = (ImageButton)row.findViewById(R.id.mapKiosk);
		btnMap.setOnClickListener(new MapClickListener(position));

		addFav = (ImageButton)row.findViewById(R.id.addFav);
		remFav = (ImageButton)row.findViewById(R.id.remFav);

		// Name of Kiosk
		
		if(kiosk.isFav() == 1) {
			
			// Favourites show the bare name; other kiosks get their distance appended, e.g. "Main
			// St" with distance 2.5 becomes "Main St (2.5 mi.)".
			name.setText(kiosk.getName());
		}
		else {
		
			name.setText(kiosk.getName() + " (" + kiosk.getDist() + " mi.)");
		}
		
		// Address of Kiosk
		
		address.setText(kiosk.getAddress());
		// For example, a kiosk with city Austin, state TX and zip 78701 shows "Austin, TX, 78701".
		city.setText(kiosk.getCity() + ", " + kiosk.getState() + ", " + kiosk.getZip());
		
		// The machine name line is hidden when the name is empty, so rows without one take no
		// extra space.
		if (kiosk.getMachineName().length() > 0) {
			machineName.setText(kiosk.getMachineName());
			machineName.setVisibility(View.VISIBLE);
		} else {
			machineName.setVisibility(View.GONE);
		}

		// A favourite row offers remove and records its id in favIds. A later non-favourite row
		// with the same id then shows the off image with no listener instead of an add button.
		if(kiosk.isFav() == 1) {
			remFav.setVisibility(View.VISIBLE);
			remFav.setImageResource(R.drawable.button_remove_favourite);
			addFav.setVisibility(View.GONE);
			remFav.setOnClickListener(new RemFavClickListener(position));
			favIds = favIds+"_"+kiosk.getId();
		}
		else {
			
			// favIds is "_id1_id2..."; match whole ids only
			if((favIds + "_").contains("_" + kiosk.getId().toString() + "_")) {
				RBLogger.i(this,"Alread Set Fav");
				remFav.setVisibility(View.VISIBLE);
				remFav.setImageResource(R.drawable.btn_favorite_off);
				remFav.setOnClickListener(null);
				addFav.setVisibility(View.GONE);
			}
			else {
				
				// The kiosk is neither a favourite nor already seen as one, so the add button is
				// offered for this position.
				addFav.setVisibility(View.VISIBLE);
				remFav.setVisibility(View.GONE);
				addFav.setOnClickListener(new AddFavClickListener(position));

			}
		}
		RBLogger.i(this,"Added list item : "+kiosk.getName()+":"+kiosk.getId()+" @ position :"+position);

		return row;
	}

	/**
	 * Opens MapViewActivity, passing the kiosk's name, address, latitude and longitude as the
	 * NAME, ADDRESS, LATITUDE and LONGITUDE extras.
	 */
	private class MapClickListener implements View.OnClickListener {

		/**
		 * Holds a row position, not a kiosk id.
		 */
		private int id;

		public MapClickListener(int id) {
			this.id = id;			
		}

		@Override
		public void onClick(View v) {

			Kiosk k = kiosks.get(id);
			RBLogger.i(this," Id of view = "+id+" Name : "+k.getName());
			RBLogger.i(this," Current List "+kiosks.toString());

			Intent intent = new Intent(context,MapViewActivity.class);
			intent.putExtra("NAME", k.getName());
			intent.putExtra("ADDRESS", k.getAddress());
			intent.putExtra("LATITUDE", k.getLat());
			intent.putExtra("LONGITUDE", k.getLon());
			context.startActivity(intent);
		}

	}

	/**
	 * Deletes the kiosk from FavKioskDBAdapter using its id parsed as an int; the adapter's own
	 * list and favIds stay as they are until the next update().
	 */
	private class RemFavClickListener implements View.OnClickListener {

		private int id;

		public RemFavClickListener(int id) {
			this.id = id;
		}

		@Override
		public void onClick(View v) {

			RBLogger.i(this,"Kiosk Delete");
			Kiosk k = kiosks.get(id);
			FavKioskDBAdapter.getInstance().deleteKiosk(Integer.parseInt(k.getId()));

		}

	}
	
	/**
	 * Inserts the kiosk found at the captured position through FavKioskDBAdapter.
	 */
	private class AddFavClickListener implements View.OnClickListener {

		private int id;

		public AddFavClickListener(int id) {
			this.id = id;
		}

		@Override
		public void onClick(View v) {

			Kiosk k = kiosks.get(id);
			RBLogger.i(this," Id of view = "+id+" Name : "+k.getName());
			FavKioskDBAdapter.getInstance().insertKiosk(k);
			RBLogger.i(this," Added Kiosk : "+k.getName()+": zip : "+k.getZip());

		}

	}
	
	/**
	 * Every row's select button shares this listener; it stays null until setSelectKioskListener()
	 * is called.
	 */
	View.OnClickListener listenerForKioskSelection;
	
	/**
	 * Sets the listener for the select button of each row.
	 * 
	 * @param listener the listener to be triggered when kiosk is selected.
	 */
	public void setSelectKioskListener(View.OnClickListener listener) {
		listenerForKioskSelection = listener;
	}
	
	/**
	 * Changes only inv and movie mode, keeping the list, positions and favIds; the new values
	 * apply to rows bound after this call.
	 */
	public void update( HashMap inventory, boolean movieMode) {
		inv = inventory;
		this.movieMode = movieMode;
		RBLogger.i(this,"Inv : "+inv.toString());
	}
	
	/**
	 * posFiveMiles is the index of the first five-mile row, which is also the number of rows before
	 * it. posTenMiles is the index of the first ten-mile row.
	 */
	public void update(List<Kiosk> list,int posFiveMiles,int posTenMiles, HashMap inventory, boolean movieMode) {

		// Elements are copied into the adapter's own list, so later changes to the caller's list
		// do not show up here.
		kiosks.clear();
		kiosks.addAll(list);
		RBLogger.d(this,"K = "+kiosks.size()+" : "+list.size());
		count = kiosks.size();
		
		favLabel = false;
		nearby5Label = false;
		nearby10Label = false;
		// Example: two favourites followed by three five-mile kiosks and then the ten-mile ones
		// gives fivePos 2 and tenPos 5.
		fivePos = posFiveMiles;
		tenPos = posTenMiles;
		RBLogger.i(this,"ten pos: "+posTenMiles);
		// favIds starts empty again so ids from the previous list cannot mark rows of the new one.
		favIds = "";
		inv = inventory;
		this.movieMode = movieMode;
		RBLogger.i(this,"Inv : "+inv.toString()+" ; 5pos :"+posFiveMiles+" , tenPos :"+posTenMiles+": size = "+count);
	}

}
