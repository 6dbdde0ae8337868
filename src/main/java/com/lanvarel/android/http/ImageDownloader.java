package com.lanvarel.android.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanvarel.android.model.ImageDownloadTask;
import com.lanvarel.android.utils.RBLogger;

import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;

/**
 * Downloads images off the UI thread, one task at a time in the order pushed.
 */
public class ImageDownloader {

	private static ImageDownloader instance = null;

	private LinkedList<ImageDownloadTask> waiting = new LinkedList<ImageDownloadTask>();

	private ImageDownloadTask running = null;

	public static synchronized ImageDownloader getInstance() {
		if (instance == null)
			instance = new ImageDownloader();
		return instance;
	}

	public synchronized void push(ImageDownloadTask task) {
		waiting.addLast(task);
		runNext();
	}

	/**
	 * Drops a task that has not started yet.
	 */
	public synchronized void removeTask(ImageDownloadTask task) {
		waiting.remove(task);
	}

	public synchronized void didComplete(ImageDownloadTask task) {
		if (running == task) {
			running = null;
			runNext();
		}
	}

	/**
	 * Returns null when the download fails.
	 */
	public Bitmap loadImageFromWebOperations(String url) {
		try {
			InputStream is = new URL(url).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (Exception e) {
			RBLogger.e(this, "Image download failed: " + url);
			return null;
		}
	}

	private void runNext() {
		if (running == null && !waiting.isEmpty()) {
			running = waiting.removeFirst();
			new Thread(running).start();
		}
	}
}
