/*
 * Holds one static Handler that any class can set and read.
 */
package com.lanvarel.android.utils;

import android.os.Handler;

public class RBHandler {
	static Handler handler;
	public static Handler getHandler() {
		return handler;
	}
	public static void setHandler(Handler handler) {
		RBHandler.handler = handler;
	}
}
