package com.lanvarel.android.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Logs under the source's class name. In debug mode each line is also appended to the file
 * filename in the log folder that CustomExceptionHandler was given.
 */
public class RBLogger {

	public static boolean DEBUG_MODE = true;

	/**
	 * Set by SplashActivity to a new name on each launch; nothing is written to a file while null.
	 */
	public static String filename = null;

	static String folder = null;

	public static void d(Object source, String msg) {
		Log.d(tag(source), msg);
		write("D", source, msg);
	}

	public static void e(Object source, String msg) {
		Log.e(tag(source), msg);
		write("E", source, msg);
	}

	public static void i(Object source, String msg) {
		Log.i(tag(source), msg);
		write("I", source, msg);
	}

	public static void w(Object source, String msg) {
		Log.w(tag(source), msg);
		write("W", source, msg);
	}

	private static String tag(Object source) {
		if (source instanceof String)
			return (String) source;
		if (source instanceof Class)
			return ((Class<?>) source).getSimpleName();
		return source == null ? "RBLogger" : source.getClass().getSimpleName();
	}

	private static synchronized void write(String level, Object source, String msg) {
		if (!DEBUG_MODE || folder == null || filename == null)
			return;
		try {
			FileWriter writer = new FileWriter(new File(folder, filename), true);
			writer.write(level + "/" + tag(source) + ": " + msg + "\n");
			writer.close();
		} catch (IOException e) {
			Log.e("RBLogger", "Cannot write the log file: " + e.getMessage());
		}
	}
}
