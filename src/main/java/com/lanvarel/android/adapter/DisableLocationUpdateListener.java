/*
 * Declares two callbacks: location updates disabled, and location update timed out.
 */
package com.lanvarel.android.adapter;

public interface DisableLocationUpdateListener {

    public void locationUpdatesDisable();

    public void locationUpdateTimeOut();
}
