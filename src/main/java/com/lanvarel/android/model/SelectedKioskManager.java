/*
 * Keeps the one kiosk the user has chosen, its stock list, and whether it is currently selected,
 * as a lazily created singleton. The choice is restored from SelectedKioskDBAdapter at creation
 * and written back there when it changes. changeSelectedKiosk always ends in selectKiosk, which
 * fetches the stock from the server when none is held and then notifies the registered
 * KioskSelectedListener; updateInventory fills the stock from a JSON array. doesExist means a
 * kiosk has been chosen at some point, while isSelected tracks the current select and deselect
 * state.
 */
package com.lanvarel.android.model;

import com.lanvarel.android.adapter.KioskSelectedListener;
import com.lanvarel.android.adapter.SelectedKioskDBAdapter;
import com.lanvarel.android.http.KioskInventoryCallHandler;
import com.lanvarel.android.http.ServerCommunicationHandler;
import com.lanvarel.android.utils.RBLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectedKioskManager {

	private static SelectedKioskManager instance;
	private Kiosk selected;
	private Inventory selectedInv;
	/**
	 * deSelectKiosk clears this and selectKiosk sets it; it is independent of doesExist, which
	 * stays true once any kiosk has been chosen.
	 */
	boolean isSelected = false;
	boolean doesExist;
	private KioskSelectedListener selectedKioskListener;

	private SelectedKioskManager() {
		Kiosk selectedFromDB = getSelectedFromDB();
		selected = selectedFromDB;
		if (selectedFromDB == null) {
			doesExist = false;
		} else {
			doesExist = true;
			int[] selectedId = {Integer.parseInt(selected.getId())};
		}
		selectedInv = new Inventory();
	}

	public static SelectedKioskManager getInstance() {
		if (instance == null) {
			instance = new SelectedKioskManager();
		}
		return instance;
	}

	/**
	 * Any exception from the database read is logged and treated as no stored kiosk, so a failed
	 * read leaves the manager with no selection rather than throwing.
	 */
	private Kiosk getSelectedFromDB() {

		Kiosk sel = null;
		try {
			sel = SelectedKioskDBAdapter.getInstance().getSelectedKiosk();
		} catch (Exception e) {
			e.printStackTrace();
			RBLogger.e(this, "Error while reading kisk db");
		}
		if (sel == null) {
			RBLogger.i(this, "No selected Kiosk exists");
			return null;
		}

		return sel;
	}

	public void changeSelectedKiosk(Kiosk sel) {

		// Persists and reports a change only when there was no selection or the id differs;
		// choosing the same kiosk again skips the database write and selectedKioskChanged.
		if (!doesExist || !selected.getId().equals(sel.getId())) {
			SelectedKioskDBAdapter.getInstance().selectKiosk(sel);
			selected = sel;

			RBLogger.i(this, "Selected Kiosk : " + selected.getId());
			int[] selectedId = {Integer.parseInt(selected.getId())};

			if (selectedKioskListener != null) {
				selectedKioskListener.selectedKioskChanged();
			}

		}

		selected = sel;
		doesExist = true;
		// Dropping the stock list here makes isNew true, so the selectKiosk call below always
		// requests fresh stock, even for the same kiosk.
		selectedInv = new Inventory();
		selectKiosk();
	}

	public void deSelectKiosk() {
		isSelected = false;
		RBLogger.i(this, "Calling selectedKioskListener");
		if (selectedKioskListener != null) {
			selectedKioskListener.kioskSelectionStateChanged();
		} else {
			RBLogger.i(this, "selectedKioskListener Null");
		}
	}

	public boolean doesExist() {
		return doesExist;
	}

	public ArrayList<Integer> getInventoryMovies() {
		return selectedInv.getSelectedInvMovieIDs();
	}

	public Kiosk getSelected() {
		return selected;
	}

	public Inventory getSelectedInv() {
		return selectedInv;
	}

	public boolean isNew() {

		if (selectedInv.size() == 0) {
			return true;
		}
		return false;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setKioskSelectedListener(KioskSelectedListener listener) {
		selectedKioskListener = listener;
	}

	public boolean movieExistsInSelectedKiosk(int movieId) {
		return selectedInv.movieExists(movieId);
	}

	/**
	 * Sets kiosk state as selected and requests the kiosk inventory if none is loaded yet, then notifies the listener.
	 */
	public void selectKiosk() {
		isSelected = true;
		// isSelected() is already true at this point, so the branch depends only on whether the
		// stock list is empty.
		if (isNew() && isSelected()) {
			int[] selectedIds = {Integer.parseInt(getSelected().getId())};
			ServerCommunicationHandler.getInstance().getKioskInventory(new KioskInventoryCallHandler() {

				@Override
				public void callFailed(int errorCode) {
					if (selectedKioskListener != null) {
						selectedKioskListener.selectedKioskConnectionError(errorCode);
					} else {
						RBLogger.i(this, "selectedKioskListener Null");
					}
					super.callFailed(errorCode);
				}

				@Override
				public void callFinished() {
					// The base handler runs first here, so the listener sees whatever that handler
					// did before kioskSelectionStateChanged fires; in callFailed above the order
					// is reversed.
					super.callFinished();
					RBLogger.i(this, "Calling selectedKioskListener after getting inventory from server");
					if (selectedKioskListener != null) {
						selectedKioskListener.kioskSelectionStateChanged();
					} else {
						RBLogger.i(this, "selectedKioskListener Null");
					}
				}
			}, selectedIds);

		} else {
			RBLogger.i(this, "Calling selectedKioskListener");
			if (selectedKioskListener != null) {
				selectedKioskListener.kioskSelectionStateChanged();
			} else {
				RBLogger.i(this, "selectedKioskListener Null");
			}

		}

	}

	public boolean selectionExists() {
		return doesExist;
	}

	public void updateInventory(JSONArray movies) {
		selectedInv.update(movies);
	}

	class Inventory {
		List<InvObject> inventory = new ArrayList<Inventory.InvObject>();

		public Inventory() {

		}

		/**
		 * Collects the movie ids whose quantity is above zero; for example, entries (5, 2) and (9,
		 * 0) give [5].
		 */
		public ArrayList<Integer> getSelectedInvMovieIDs() {
			ArrayList<Integer> movieIds = new ArrayList<Integer>();
			for (int i = 0; i < selectedInv.size(); i++) {
				if (inventory.get(i).getQuantity() > 0) {
					movieIds.add(inventory.get(i).getMovieID());
				}
			}
			return movieIds;
		}

		public boolean movieExists(int id) {
			for (int i = 0; i < selectedInv.size(); i++) {
				if (inventory.get(i).getMovieID() == id && inventory.get(i).getQuantity() > 0) {
					return true;
				}
			}
			return false;
		}

		public int size() {

			return inventory.size();
		}

		/**
		 * Appends one entry per element without merging, so a repeated call or a repeated id adds
		 * duplicates. An element missing "ID" or "Qty" is logged and skipped while the rest are
		 * still added. Non-numeric values throw NumberFormatException from InvObject, which is not
		 * caught here.
		 */
		public void update(JSONArray movies) {
			for (int i = 0; i < movies.length(); i++) {
				try {
					JSONObject invObj = movies.getJSONObject(i);
					InvObject obj = new InvObject(invObj.getString("ID"), invObj.getString("Qty"));
					inventory.add(obj);
					RBLogger.i(this, "Added to inventory : " + invObj.getString("ID") + "," + invObj.getString("Qty"));

				} catch (JSONException e) {
					e.printStackTrace();
					RBLogger.i(this, "Error Parsing Kiosk Inventory disk");
				}
			}
		}

		class InvObject {
			int movieID;
			int quantity;

			public InvObject(String movieId, String qty) {
				movieID = Integer.parseInt(movieId);
				quantity = Integer.parseInt(qty);
			}

			public int getMovieID() {
				return movieID;
			}

			public int getQuantity() {
				return quantity;
			}
		}
	}

}
