/*
 * Shows one movie's detail screen. It loads the movie's MovieDetail from a serialized file in the
 * cache directory, or requests it from the server and writes the response to that file, then fills
 * the text views and the poster. The poster is read from a cached JPEG, or queued for download and
 * saved once shown. The action button leads to reserving, directly or through login, when the
 * selected kiosk stocks the movie, and to the find screen otherwise; its image follows kiosk
 * selection changes. Cancelling the progress spinner shuts down connections and finishes the
 * activity.
 */
package com.lanvarel.android.activity;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanvarel.android.adapter.KioskSelectedListener;
import com.lanvarel.android.adapter.LocalDataStore;
import com.lanvarel.android.http.AsyncHttpConnectionHandler;
import com.lanvarel.android.http.ConnectionManager;
import com.lanvarel.android.http.ImageDownloadListener;
import com.lanvarel.android.http.ImageDownloader;
import com.lanvarel.android.http.ServerCommunicationHandler;
import com.lanvarel.android.http.ServerCommunicationListener;
import com.lanvarel.android.model.ImageDownloadTask;
import com.lanvarel.android.model.MovieDetail;
import com.lanvarel.android.model.SelectedKioskManager;
import com.lanvarel.android.utils.RBHandler;
import com.lanvarel.android.utils.RBLogger;
import com.lanvarel.android.utils.RBTracker;
import com.lanvarel.android.utils.RuntimeCache;
import com.lanvarel.android.view.HeaderView;
import com.lanvarel.android.view.RBSelectionView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MovieDetailActivity extends RBBaseActivity {
	RBSelectionView selectionView;
	HeaderView headerView;
	/**
	 * Read from the launching intent; it also names the cache file, filters poster downloads and
	 * is the key for kiosk stock checks.
	 */
	int movieId;
	// serialized MovieDetail cached in the app cache directory
	File movieFile;
	/**
	 * Null until the cached file or a server response has been read; it is passed on to the
	 * reserve, login and find screens.
	 */
	MovieDetail currentMovie;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		RBLogger.d(this, "Result :" + resultCode); 

		// MOVIE_RESERVED from a started activity closes this screen too; other codes leave it open.
		switch (resultCode) {
		case MOVIE_RESERVED:
			finish();
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.movie_detail_screen);
		headerView = (HeaderView) findViewById(R.id.header_layout);
		selectionView = (RBSelectionView) findViewById(R.id.redbox_selection_Layout);
		// Defaults to 0 when the extra is absent, which would give a cache file named "0.obj".
		movieId = getIntent().getIntExtra("movie_id", 0);

		// The spinner stays up until updateView or the kiosk listener removes it.
		showDialog(DIALOG_PROGRESS_SPINNER);
		progressDialog.setMessage(getString(R.string.getting_movie_detail));

		// Backing out of the spinner while loading stops all connections of the shared
		// ConnectionManager and closes the screen.
		progressDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				ConnectionManager.getInstance().shutDown();
				finish();
			}
		});
		
		// For movie id 42 this is 42.obj in the app cache directory.
		movieFile = new File(getCacheDir(), movieId + ".obj");

		// Every read failure is logged and deletes the file, so the existence check below then
		// falls through to a server request.
		if (movieFile.exists()) {
			try {
				ObjectInputStream is = new ObjectInputStream(new FileInputStream(movieFile));
				Object obj = is.readObject();
				is.close();
				if (obj instanceof MovieDetail) {
					updateView(currentMovie = (MovieDetail) obj);
				}
			} catch (StreamCorruptedException e) {
				RBLogger.e(this, "error reading object for movie: " + movieId);
				e.printStackTrace();
				movieFile.delete();
			} catch (OptionalDataException e) {
				RBLogger.e(this, "error reading object for movie: " + movieId);
				e.printStackTrace();
				movieFile.delete();
			} catch (FileNotFoundException e) {
				RBLogger.e(this, "error reading object for movie: " + movieId);
				e.printStackTrace();
				movieFile.delete();
			} catch (IOException e) {
				RBLogger.e(this, "error reading object for movie: " + movieId);
				e.printStackTrace();
				movieFile.delete();
			} catch (ClassNotFoundException e) {
				RBLogger.e(this, "error reading object for movie: " + movieId);
				e.printStackTrace();
				movieFile.delete();
			}
		}

		// Checked again rather than with an else, because a failed read above has just deleted the
		// file.
		if (!movieFile.exists()) {
			RBLogger.d(this, "Getting movie detail");
			getMovieDetail();
		}
		
		RBTracker.getInstance().setApplication(getApplication());
		RBTracker.getInstance().trackMovieDetail(getApplication());
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (selectionView != null) {
			// The selection view is cleared before refreshSelectedKiosk so its contents are
			// rebuilt on each resume.
			selectionView.removeAllViews();
			selectionView.refreshSelectedKiosk();
		}
		if (headerView != null) {
			headerView.updateButtons();
		}
		ToggleButton selectionToggle = (ToggleButton) this.findViewById(R.id.toggle_redbox_selection);
		if(selectionToggle != null){
			// Reinstalled on each resume. Toggling shows the spinner on the handler thread, then
			// selects or deselects the kiosk; kioskSelectionStateChanged later removes the
			// spinner.
			selectionToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							showDialog(DIALOG_PROGRESS_SPINNER);
							progressDialog.setMessage("Updating selected Kiosk Inventory");
						}
					});
					
					if (isChecked) {
						RBLogger.i(this, "Kiosk Selected**");	
						SelectedKioskManager.getInstance().selectKiosk();
					} else {
						RBLogger.i(this, "Kiosk deselected**");						
						SelectedKioskManager.getInstance().deSelectKiosk();
					}
				}
			});
		}
		// Registers this screen's listener with the singleton so selection changes reach the
		// button and spinner code below.
		SelectedKioskManager.getInstance().setKioskSelectedListener(kioskSelectedListener);
		modifyReserveFindButton();
		
		// If no cached detail exists at resume time, the spinner, its cancel behaviour and the
		// request are set up again as in onCreate.
		if(!movieFile.exists()){
			showDialog(DIALOG_PROGRESS_SPINNER);
			progressDialog.setMessage(getString(R.string.getting_movie_detail));
			progressDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					ConnectionManager.getInstance().shutDown();
					finish();
				}
			});
			RBLogger.d(this, "Getting movie detail");
			getMovieDetail();
		}
	}

	/**
	 * Asynchronous request for movieId. On data, the parsed detail is written to the cache file
	 * first, then the view update is posted to the handler; errors show the connection error
	 * dialog.
	 */
	public void getMovieDetail() {
		ServerCommunicationHandler.getInstance().getMovieDetail(new ServerCommunicationListener() {
			
			// Once connectionAborted sets this, later error and data callbacks are ignored.
			private boolean aborted = false;
			
			@Override
			public void status(int status, int error) {
				
			}

			@Override
			public void connectionError(final int error) {
				if(aborted){
					return;
				}
				showConnectionError(error);
			}

			@Override
			public void dataReceived(byte[] data) {
				if(aborted){
					return;
				}
				try {
					// The detail object sits under the key "d" of a UTF-8 JSON body. A parse
					// failure shows the server error dialog.
					final MovieDetail res = new MovieDetail(new JSONObject(new String(data, "UTF-8")).getJSONObject("d"));
					// A failed cache write is only logged; the view is still updated from the
					// parsed object in memory.
					try {
						ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(movieFile));
						try {
							os.writeObject(res);
						} finally {
							os.close();
						}
					} catch (FileNotFoundException e) {
						RBLogger.e(this, "Error storing movie detail object to cache. FileNotfound");
						e.printStackTrace();
					} catch (IOException e) {
						RBLogger.e(this, "Error storing movie detail object to cache. IOException");
						e.printStackTrace();
					}
					// The UI update and the currentMovie assignment run on the handler's thread,
					// not the callback thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							currentMovie = res;
							updateView(res);
						}
					});
					
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
					showConnectionError(AsyncHttpConnectionHandler.ERROR_NO_CONTENT);
				}
			}

			@Override
			public void connectionAborted() {
				RBLogger.d(this, "<<<<<<<<<<<<<<<<<<<Connection aborted>>>>>>>>>>>>>>>>");
				aborted = true;
			}

		}, movieId);
	}

	/**
	 * Last poster download queued by this screen; it is removed from the downloader before a new
	 * one is pushed.
	 */
	ImageDownloadTask task;

	/**
	 * Touches views directly, so it is called from onCreate or through the handler. It binds the
	 * action button, sets the texts, starts the poster load and then removes the spinner.
	 */
	public void updateView(MovieDetail result) {
		final ImageView movieImage = (ImageView) findViewById(R.id.movieImage);
		TextView movieName = (TextView) findViewById(R.id.movieName);
		TextView rating = (TextView) findViewById(R.id.mpaaRating);
		TextView runTime = (TextView) findViewById(R.id.runningTime);
		TextView genre = (TextView) findViewById(R.id.genre);
		TextView actors = (TextView) findViewById(R.id.starring);
		TextView plot = (TextView) findViewById(R.id.plot);

		ImageButton reserveRentFindButton = (ImageButton) findViewById(R.id.reserveOrFindMovieBtn);

		reserveRentFindButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reserve paths need a selected kiosk that stocks movieId; every other case falls
				// through to the find screen. For example, a selected kiosk with a logged-out user
				// but the movie not in stock opens FindRedboxActivity.
				if (SelectedKioskManager.getInstance().isSelected()) {
					if (RuntimeCache.LOGGED_IN) {
						if (SelectedKioskManager.getInstance().movieExistsInSelectedKiosk(movieId)) {
							RBLogger.i(this, "Used logged in , reserving");
							Intent nextIntent = new Intent(MovieDetailActivity.this, ReserveActivity.class);
							nextIntent.putExtra("moviedetail.obj", currentMovie);
							// Started for a result so that a MOVIE_RESERVED result code closes
							// this screen in onActivityResult.
							MovieDetailActivity.this.startActivityForResult(nextIntent, 0);
							return;
						} 
					} else {
						if (SelectedKioskManager.getInstance().movieExistsInSelectedKiosk(movieId)) {
							RBLogger.i(this, "Used logged out , logging in");
							Intent nextIntent = new Intent(MovieDetailActivity.this, LoginActivity.class);
							// LoginActivity receives the target class and a map holding the detail
							// under the same key ReserveActivity gets directly.
							nextIntent.putExtra("nextactivity.class", ReserveActivity.class);
							HashMap<String, Object> nextActivityParams = new HashMap<String, Object>();
							nextActivityParams.put("moviedetail.obj", currentMovie);
							nextIntent.putExtra("nextactivity.params", nextActivityParams);
							MovieDetailActivity.this.startActivityForResult(nextIntent, 0);
							return;
						} 
					}
				}
				
				Intent findIntent = new Intent(MovieDetailActivity.this, FindRedboxActivity.class);
				findIntent.putExtra("moviedetail.obj", currentMovie);
				findIntent.putExtra("MOVIE_ID", movieId);
				startActivity(findIntent);

			}
		});

		movieName.setText(result.getName());
		rating.setText(result.getRating());
		runTime.setText(result.getRunningTime());
		genre.setText(result.getGenre());
		actors.setText(result.getActors());
		plot.setText(result.getDesc());
		
		// An image name such as abc.jpg is cached as full_abc.jpg; the same name is appended to
		// the download URL below.
		final File imageFile = new File(getCacheDir(), "full_" + result.getImg());
		
		if (imageFile.exists()) {
			movieImage.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
			RBLogger.d(this, "getting from cache: " + result.getImg());
		} else {
			// Drops any earlier pending download from this screen so only one is queued at a time.
			if (task != null)
				ImageDownloader.getInstance().removeTask(task);
			task = new ImageDownloadTask("http://images.example/Images/Full/" + result.getImg(), new ImageDownloadListener() {
				@Override
				public void done(final Bitmap bitmap, final int imgId) {
					// The downloader reports which id it fetched; a bitmap for another id is
					// ignored.
					if (movieId == imgId) {
						RBHandler.getHandler().post(new Runnable() {
							@Override
							public void run() {
								// A failed download leaves the image view unchanged and writes no
								// cache file.
								if (bitmap == null)
									return;
								movieImage.setImageBitmap(bitmap);
								try {
									FileOutputStream out = new FileOutputStream(imageFile);
									// Saved as JPEG at quality 100, and the file's length is added
									// to the image cache size kept by LocalDataStore.
									bitmap.compress(CompressFormat.JPEG, 100, out);
									out.close();
									LocalDataStore.getInstance(MovieDetailActivity.this).updateImageCacheSize(imageFile.length());
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						});
					}
				}
			}, movieId);
			ImageDownloader.getInstance().push(task);
		}
		// The spinner goes away once text is bound, even while the poster is still downloading.
		removeDialog(DIALOG_PROGRESS_SPINNER);
	}

	/**
	 * Same key as the literal "movie_id" read in onCreate.
	 */
	protected static final String MOVIE_ID_KEY = "movie_id";

	/**
	 * Resets the button to the find image, then switches it to reserve when a kiosk is selected
	 * and stocks the movie. It is posted to the handler so listener threads can call it.
	 */
	private void modifyReserveFindButton() {
		final ImageButton btnRentFind = (ImageButton) findViewById(R.id.reserveOrFindMovieBtn);
		handler.post(new Runnable() {

			@Override
			public void run() {
				btnRentFind.setImageResource(R.drawable.button_find_movie);
				if(SelectedKioskManager.getInstance().isSelected() && SelectedKioskManager.getInstance().movieExistsInSelectedKiosk(movieId)){
					btnRentFind.setImageResource(R.drawable.button_reserve);
				}
			}
		});
	}

	/**
	 * Selection changes refresh the button and close the toggle's spinner; connection errors are
	 * shown on the handler thread.
	 */
	public KioskSelectedListener kioskSelectedListener = new KioskSelectedListener() {
		@Override
		public void kioskSelectionStateChanged() {
			RBLogger.i(this, "Kiosk slection changed");
			modifyReserveFindButton();
			handler.post(new Runnable() {

				@Override
				public void run() {
					// The spinner may already be gone, for example when the change did not come
					// from the toggle.
					if(progressDialog != null && progressDialog.isShowing()){
						removeDialog(DIALOG_PROGRESS_SPINNER);
					}
				}
			});
		}

		@Override
		public void selectedKioskChanged() {
		}

		@Override
		public void selectedKioskConnectionError(final int error) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					showConnectionError(error);
				}
			});
		}
	};
}
