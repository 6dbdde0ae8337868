package com.lanvarel.android.http;

import com.lanvarel.android.model.SelectedKioskManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listener of an inventory call: hands the selected kiosk's inventory to SelectedKioskManager,
 * then calls callFinished; an error calls callFailed with its code.
 */
public class KioskInventoryCallHandler implements ServerCommunicationListener {

	public void callFinished() {
	}

	public void callFailed(int errorCode) {
	}

	public void connectionAborted() {
	}

	public void connectionError(int errorCode) {
		callFailed(errorCode);
	}

	public void dataReceived(byte[] data) {
		try {
			JSONArray kiosks = new JSONObject(new String(data, "UTF-8")).getJSONArray("d");
			String selectedId = SelectedKioskManager.getInstance().getSelected().getId();
			for (int i = 0; i < kiosks.length(); i++) {
				if (kiosks.getJSONObject(i).getString("KioskID").equals(selectedId))
					SelectedKioskManager.getInstance().updateInventory(
							kiosks.getJSONObject(i).getJSONArray("Inv"));
			}
		} catch (Exception e) {
			callFailed(AsyncHttpConnectionHandler.ERROR_JSON_ERROR);
			return;
		}
		callFinished();
	}

	public void status(int event, int percent) {
	}
}
