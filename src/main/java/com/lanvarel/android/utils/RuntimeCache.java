/*
 * Holds app-wide mutable static flags and a key shared across classes.
 */
package com.lanvarel.android.utils;

public class RuntimeCache {
	public static String KEY = null;
	public static boolean LOGGED_IN = false;
	public static boolean isRunning = false;
}
