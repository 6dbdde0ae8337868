package com.lanvarel.android.http;

import java.util.LinkedList;

/**
 * Runs the pushed requests off the UI thread, one at a time in the order pushed.
 */
public class ConnectionManager {

	private static ConnectionManager instance = null;

	private LinkedList<AsyncHttpConnectionHandler> waiting = new LinkedList<AsyncHttpConnectionHandler>();

	private AsyncHttpConnectionHandler running = null;

	public static synchronized ConnectionManager getInstance() {
		if (instance == null)
			instance = new ConnectionManager();
		return instance;
	}

	public synchronized void push(AsyncHttpConnectionHandler handler) {
		waiting.addLast(handler);
		runNext();
	}

	public synchronized void didComplete(AsyncHttpConnectionHandler handler) {
		if (running == handler) {
			running = null;
			runNext();
		}
	}

	/**
	 * Aborts the running request and drops the waiting ones; the next push starts at once.
	 */
	public synchronized void shutDown() {
		if (running != null)
			running.abortConnection();
		for (AsyncHttpConnectionHandler handler : waiting)
			handler.abortConnection();
		waiting.clear();
		running = null;
	}

	private void runNext() {
		if (running == null && !waiting.isEmpty()) {
			running = waiting.removeFirst();
			new Thread(running).start();
		}
	}
}
