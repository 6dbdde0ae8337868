/*
 * Keeps one shared broadcast receiver registered on at most one context at a time. startListening
 * unregisters it from the previous context before registering it on the new one, and stopListening
 * unregisters it and forgets that context. A broadcast that reports no connectivity makes the
 * current context show its connection error, but only when that context is an RBBaseActivity.
 */
package com.lanvarel.android.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.lanvarel.android.activity.RBBaseActivity;

/**
 * While an activity listens, losing the network shows that activity's no-network dialog.
 */
public class AndroidNetworkConnectivityListener {

	private static AndroidNetworkConnectivityListener instance = null;

	private Context context = null;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
					&& context instanceof RBBaseActivity)
				((RBBaseActivity) context)
						.showConnectionError(AsyncHttpConnectionHandler.ERROR_CONNECTION_ERROR);
		}
	};

	public static AndroidNetworkConnectivityListener getInstance() {
		if (instance == null)
			instance = new AndroidNetworkConnectivityListener();
		return instance;
	}

	public void startListening(Context context) {
		// Unregistering first means the receiver is never left registered on a context that is no
		// longer held.
		stopListening();
		this.context = context;
		context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void stopListening() {
		if (context != null) {
			context.unregisterReceiver(receiver);
			context = null;
		}
	}
}
