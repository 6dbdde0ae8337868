package com.dorrivan.android;

/**
 * Implemented by the object set as AppMeasurement.delegate; track calls doPlugins before each
 * request is built.
 */
public interface AppMeasurementDelegate {

	public void doPlugins(AppMeasurement s);
}
