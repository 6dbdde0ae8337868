package com.lanvarel.android.http;

import com.lanvarel.android.utils.RuntimeCache;

import org.json.JSONObject;

/**
 * Listener of the init call: keeps the key the service issues in RuntimeCache.KEY, then calls
 * callFinished; any failure calls callFailed. Callers override the two and call super.
 */
public class MobileInitCallHandler implements ServerCommunicationListener {

	public void callFinished() {
	}

	public void callFailed() {
	}

	public void connectionAborted() {
	}

	public void connectionError(int errorCode) {
		callFailed();
	}

	public void dataReceived(byte[] data) {
		try {
			RuntimeCache.KEY = new JSONObject(new String(data, "UTF-8")).getJSONObject("d")
					.getString("Key");
		} catch (Exception e) {
			callFailed();
			return;
		}
		callFinished();
	}

	public void status(int event, int percent) {
	}
}
