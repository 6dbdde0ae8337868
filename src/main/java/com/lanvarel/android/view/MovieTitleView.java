/*
 * Shows a movie's name and thumbnail. The thumbnail is read from a file in the cache dir when one
 * exists; otherwise a download is queued with ImageDownloader. The view keeps at most one pending
 * task, and setting a new movie removes the previous task before queuing the next. A finished
 * download is applied and written to the cache file only if the view still holds a movie with the
 * same id, so a view that has moved on to another movie keeps its own image.
 */
package com.lanvarel.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvarel.android.activity.R;
import com.lanvarel.android.adapter.LocalDataStore;
import com.lanvarel.android.http.ImageDownloadListener;
import com.lanvarel.android.http.ImageDownloader;
import com.lanvarel.android.model.ImageDownloadTask;
import com.lanvarel.android.model.Movie;
import com.lanvarel.android.utils.RBHandler;
import com.lanvarel.android.utils.RBLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MovieTitleView extends LinearLayout{
	Movie movie;
	/**
	 * The download queued for the current movie, kept so it can be removed when another movie is
	 * set.
	 */
	ImageDownloadTask task;
	Thread imageDownloaderThread;
	Handler handler;

	public MovieTitleView(final Context context) {
		super(context);

		handler = new Handler();
	}
	
	public MovieTitleView(final Context context, AttributeSet attrs){
		super(context, attrs);
	}	
	
	public Movie getMovieObject(){
		return movie;
	}
	
	
	public void setMovieObject(final Movie movie){
		this.movie = movie;

		// The view must already contain title_text and movie_thumbnail_image, and movie must be
		// non-null, since both are used without checks.
		TextView titleText = (TextView)findViewById(R.id.title_text);
		titleText.setText(movie.getName());
		
		final ImageView img = (ImageView)findViewById(R.id.movie_thumbnail_image);
		// Cache file name is "thumb_" plus getImg(). For example, "abc.jpg" maps to
		// cacheDir/thumb_abc.jpg, the same file the download callback later writes.
		final File f = new File(getContext().getCacheDir(), "thumb_"+movie.getImg());
		if(f.exists()){
			img.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));
			RBLogger.d(this, "getting from cache: "+movie.getImg());
		}
		else{
			// Placeholder stays until a matching download arrives.
			img.setImageResource(R.drawable.video_icon);
			if(task != null){
				ImageDownloader.getInstance().removeTask(task);
			}
			task = new ImageDownloadTask("http://images.example/Images/Thumbnails/"+movie.getImg(), 
																	new ImageDownloadListener(){
				public void done(final Bitmap bitmap, int id) {
					// Only apply the image if this view still shows the same movie
					if(MovieTitleView.this.movie.getId() == id){
						RBHandler.getHandler().post(new Runnable(){
							public void run(){
								// A null bitmap leaves the placeholder and writes no cache file.
								if(bitmap == null) return;
								
								img.setImageBitmap(bitmap);
								try {
									FileOutputStream out = new FileOutputStream(f);
									// Saved as JPEG at quality 100, and the written file's length
									// is added to the tracked image cache size.
									bitmap.compress(CompressFormat.JPEG, 100, out);
									out.close();
									LocalDataStore.getInstance(MovieTitleView.this.getContext()).updateImageCacheSize(f.length());
								} catch (IOException e) {
									// The image is already shown before the write, so a write
									// failure only skips caching.
									e.printStackTrace();
								}
							}
						});
					}
				}
			} , this.movie.getId());
			ImageDownloader.getInstance().push(task);
		}
	}
	
}
