/*
 * Callback interface with one method, done, which takes a Bitmap and an int id.
 */
package com.lanvarel.android.http;

import android.graphics.Bitmap;

public interface ImageDownloadListener {

	public void done(Bitmap bitmap, int id);
}
