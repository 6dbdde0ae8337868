/*
 * Sends app analytics events through one shared AppMeasurement object: each track method labels
 * that object with an event code, sends it and logs the code.
 */
package com.lanvarel.android.utils;

import android.app.Application;

import com.dorrivan.android.AppMeasurement;

public class RBTracker {
	
	private static final String TAG = "----------------------Analytics : logged ";
	private static RBTracker instance = null;
	/**
	 * This field is static and is replaced on each setApplication call, so every track method
	 * writes to the latest object.
	 */
	private static AppMeasurement dorrivan;
	private RBTracker(){}
	/**
	 * Creates the instance on the first call and returns that same one afterward.
	 */
	public static RBTracker getInstance(){
		if(instance == null){
			instance = new RBTracker();
		}
		return instance;
	}

	/**
	 * Must run before any track method, because dorrivan stays null until then and tracking would
	 * throw NullPointerException.
	 */
	public void setApplication(Application application) {
		dorrivan = new AppMeasurement(application);
		dorrivan.debugTracking = true;
		dorrivan.account = "DORRIVAN_ACCOUNT_ID";
		dorrivan.ssl = true;
		dorrivan.dc = "122";
	}
	
	public void trackCartAddition(Object o){
		// The events field is overwritten before each track call, so only the current code is
		// sent.
		dorrivan.events = "event34";
		dorrivan.track();
		RBLogger.i(o, TAG + dorrivan.events);
	}
	public void trackCreateAccount(Object o){
		dorrivan.events = "event32";
		dorrivan.track();
		RBLogger.i(o, TAG + dorrivan.events);
	}
	public void trackFindRedbox(Object o){
		dorrivan.events = "event33";
		dorrivan.track();
		RBLogger.i(o, TAG + dorrivan.events);
	}
	public void trackMovieDetail(Object o){
		dorrivan.events = "event36";
		dorrivan.track();
		RBLogger.i(o, TAG + dorrivan.events);
	}
	public void trackReservationConfirmation(Object o){
		dorrivan.events = "event35";
		dorrivan.track();
		RBLogger.i(o, TAG + dorrivan.events);
	}
	public void trackSplash(Object o){
		dorrivan.events = "event31";
		dorrivan.track();
		RBLogger.i(o, TAG + dorrivan.events);
	}
	
}
