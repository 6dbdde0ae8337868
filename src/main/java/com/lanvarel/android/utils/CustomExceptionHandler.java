package com.lanvarel.android.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.Thread.UncaughtExceptionHandler;

/**
 * Writes an uncaught exception's stack trace to a file in the log folder, then hands the crash
 * on to the handler that was installed before the app's first one.
 */
public class CustomExceptionHandler implements UncaughtExceptionHandler {

	private UncaughtExceptionHandler previous;

	private String folder;

	public CustomExceptionHandler(String folder) {
		this.folder = folder;
		previous = Thread.getDefaultUncaughtExceptionHandler();
		if (previous instanceof CustomExceptionHandler)
			previous = ((CustomExceptionHandler) previous).previous;
		new File(folder).mkdirs();
		RBLogger.folder = folder;
	}

	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			PrintWriter writer = new PrintWriter(new FileWriter(new File(folder,
					System.currentTimeMillis() + ".stacktrace")));
			ex.printStackTrace(writer);
			writer.close();
		} catch (IOException e) {
			RBLogger.e(this, "Cannot write the stack trace: " + e.getMessage());
		}
		if (previous != null)
			previous.uncaughtException(thread, ex);
	}
}
