/*
 * Lazily created singleton that holds the application context and a cookie store built from it;
 * getCookieStore returns null until setApplicationContext has been called.
 */
package com.lanvarel.android.controller;

import android.content.Context;

import com.lanvarel.android.adapter.RBCookieStore;

public class Controller
{

	private static Controller instance = null;

	private Context context;

	private RBCookieStore store;

	public static Controller getController() {
		if (instance == null)
			instance = new Controller();

		return instance;
	}

	public void setApplicationContext(Context context) {
		this.context = context;
		store = new RBCookieStore(context);
	}

	public RBCookieStore getCookieStore() {
		return store;
	}

}
