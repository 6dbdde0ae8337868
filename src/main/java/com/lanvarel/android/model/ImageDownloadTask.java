/*
 * A Runnable that fetches one image through the shared ImageDownloader, passes the bitmap and the
 * caller-chosen id to the listener, then reports itself finished to the downloader.
 */
package com.lanvarel.android.model;

import android.graphics.Bitmap;

import com.lanvarel.android.http.ImageDownloadListener;
import com.lanvarel.android.http.ImageDownloader;

public class ImageDownloadTask implements Runnable {

    ImageDownloadListener listener;
    String src;
    int id;

    public ImageDownloadTask(String source, ImageDownloadListener listener, int id) {
	this.listener = listener;
	src = source;
	this.id = id;
    }

    @Override
    public void run() {
	Bitmap bitmap = ImageDownloader.getInstance().loadImageFromWebOperations(src);
	listener.done(bitmap, id);
	ImageDownloader.getInstance().didComplete(this);
    }

}
