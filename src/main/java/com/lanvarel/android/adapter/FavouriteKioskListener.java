package com.lanvarel.android.adapter;

/**
 * Database update listener
 *
 */
public interface FavouriteKioskListener {
	/**
	 * Called after every insert or delete, whether or not it succeeded.
	 */
	public void favModified();
}
