/*
 * Shows a list of movie titles that can be narrowed by genre and search text. The list reloads
 * when the kiosk selection changes, the genre changes, the search text changes, search is
 * cancelled, or the activity resumes. Every one of these triggers ends in updateMoviesByKisok,
 * which reads the selected kiosk's inventory, reads all cached movies, or starts a full server
 * download, then fills the shared MovieListAdapter. Work started from callbacks is posted to
 * handler, and the progress dialogs are shown before a reload and removed when it finishes.
 * HandleServerResponse receives the downloaded JSON, saves the titles through MovieService and
 * passes them to the adapter.
 */
package com.lanvarel.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.lanvarel.android.R;
import com.lanvarel.android.adapter.KioskSelectedListener;
import com.lanvarel.android.adapter.LocalDataStore;
import com.lanvarel.android.adapter.MovieListAdapter;
import com.lanvarel.android.adapter.MovieService;
import com.lanvarel.android.http.AsyncHttpConnectionHandler;
import com.lanvarel.android.http.ServerCommunicationHandler;
import com.lanvarel.android.http.ServerCommunicationListener;
import com.lanvarel.android.model.SelectedKioskManager;
import com.lanvarel.android.utils.Configuration;
import com.lanvarel.android.utils.RBLogger;
import com.lanvarel.android.utils.RuntimeCache;
import com.lanvarel.android.utils.Utils;
import com.lanvarel.android.view.HeaderView;
import com.lanvarel.android.view.MovieTitleView;
import com.lanvarel.android.view.RBSelectionView;
import com.lanvarel.android.view.SearchView;

import java.util.ArrayList;
import java.util.List;

public class LandingActivity extends RBBaseActivity
{
	
	
	/**
	 * onResume registers this listener with SelectedKioskManager. Each callback posts its work to
	 * handler, so the reload and the error dialog run on the handler's thread rather than the
	 * caller's.
	 */
	public KioskSelectedListener kioskSelectedListener	= new KioskSelectedListener()
		{
			
			@Override
			public void kioskSelectionStateChanged()
			{
				RBLogger.i(this, "Kiosk slection changed *");
				handler.post(new Runnable() {
					
					public void run()
					{
						updateMoviesByKisok();
					}
				});
				
			}

			

			// Left empty: the list reloads only through kioskSelectionStateChanged.
			@Override
			public void selectedKioskChanged()
			{
			
				
			}
			
			@Override
			public void selectedKioskConnectionError(final int responseCode)
			{
				// responseCode is final so the posted Runnable can capture it.
				handler.post(new Runnable() {
					
					public void run() {
						showConnectionError(responseCode);
						
					}
				});
				
			}
		};
	
	/**
	 * One adapter instance is shared by every reload path; setNormalMode and setSearchMode switch
	 * its display mode before data is handed over.
	 */
	MovieListAdapter					movieListAdapter	= new MovieListAdapter();
	InputMethodManager					inputMgr;
	ListView							moviesList;
	private RBSelectionView				selectionView;
	View								listHeaderView;
	HeaderView							headerView;
	ImageButton							btnLogin;
	SearchView							serch;
	View                                                                                                     searchheader;
	private EditText                                                                                              searchedit;
	/**
	 * Genre id passed to every MovieService query; it starts as "0" and is then replaced by
	 * Utils.getGenreId for the chosen spinner position.
	 */
	String								selectedGenre="0";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		RBLogger.d(this, "Activity created");
		
		setContentView(R.layout.landing_screen);
		serch = (SearchView)findViewById(R.id.searchlayout);
		serch.setVisibility(View.INVISIBLE);
		// Initialize
		headerView = (HeaderView) findViewById(R.id.header_view);
		selectionView = (RBSelectionView) findViewById(R.id.redbox_selection_Layout);
		moviesList = (ListView) findViewById(R.id.movieList);
		listHeaderView=LayoutInflater.from(this).inflate(R.layout.search_movies_view, null);
		// The header is added as non-selectable and takes list position 0, so row positions are
		// offset by one and the click handler relies on the view type instead.
		moviesList.addHeaderView(listHeaderView, null, false);
		inputMgr= (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Listeners
		moviesList.setAdapter(movieListAdapter);
		moviesList.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The instanceof check skips the header row and any row that is not a
				// MovieTitleView.
				if (view instanceof MovieTitleView) {
					MovieTitleView movieTitleView = (MovieTitleView) view;
					Intent movieDetailActivity = new Intent(LandingActivity.this, MovieDetailActivity.class);
					RBLogger.d(this, "Clicked on" + movieTitleView.getMovieObject().getName());
					// Only the movie id is passed to MovieDetailActivity, under the key
					// "movie_id".
					movieDetailActivity.putExtra("movie_id", movieTitleView.getMovieObject().getId());
					
					startActivity(movieDetailActivity);
				}
			}
		});

	
		searchedit = (EditText) findViewById(R.id.searchedittext);
		ImageButton btnsearch = (ImageButton) findViewById(R.id.searchButton);
		ImageButton btncancel = (ImageButton) findViewById(R.id.searchcancel);
		btnsearch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Entering search removes the list header, hides the app header, shows the search
				// bar and toggles the keyboard before the list is laid out again.
				moviesList.removeHeaderView(listHeaderView);
				headerView.setVisibility(View.INVISIBLE);
				inputMgr.toggleSoftInput(0, 0);
				serch.setVisibility(View.VISIBLE);
				searchedit.requestFocus();
				// These params replace the list's previous layout rules, placing it below the
				// search bar and above the selection view; both views need ids for the rules to
				// resolve.
				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params1.addRule(RelativeLayout.BELOW, serch.getId());
				params1.addRule(RelativeLayout.ABOVE, selectionView.getId());
				moviesList.setLayoutParams(params1);
			}
		});
		
		moviesList.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(searchedit.getWindowToken(), 0);
				// Returning false lets the list still scroll and handle clicks after the keyboard
				// is hidden.
				return false;
			}
		});
		
		btncancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				headerView.setVisibility(View.VISIBLE);
				serch.setVisibility(View.INVISIBLE);
				// The adapter is detached before addHeaderView and attached again afterwards,
				// because ListView on older platforms rejects addHeaderView while an adapter is
				// set.
				moviesList.setAdapter(null);
				moviesList.addHeaderView(listHeaderView, null, false);
				moviesList.setAdapter(movieListAdapter);
				searchedit.setText("");
				inputMgr.hideSoftInputFromInputMethod(searchedit.getWindowToken(), 0);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(searchedit.getWindowToken(), 0);
				movieListAdapter.setNormalMode();
				// The spinner is shown before the reload, and updateMoviesByKisok removes it. In
				// the download branch it is swapped for the progress bar instead.
				showDialog(DIALOG_PROGRESS_SPINNER);
				updateMoviesByKisok();

			}
		});
		
		
		searchedit.addTextChangedListener(new TextWatcher() {
			
			// Each text change reloads the list right away, so typing "ab" runs two queries, with
			// "a" and then "ab". An empty field picks normal mode and any other text picks search
			// mode; the text itself is read inside updateMoviesByKisok.
			public void onTextChanged(CharSequence s, int start, int before, int count){
				
					if(searchedit.getText().length() == 0 || searchedit.getText().toString() == null) {
						
						movieListAdapter.setNormalMode();
						 
					}else
					{
						movieListAdapter.setSearchMode();
							
					}
					
					updateMoviesByKisok();	
					
				
				
								
			
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){
				
			}
			public void afterTextChanged(Editable s){
				
				
			}
	 	});

		

		Spinner genreFilterSpinner = (Spinner) findViewById(R.id.movieFilterSpinner);
		// Spinner labels come from R.array.genre_array, and a selected position becomes a genre id
		// only through Utils.getGenreId.
		ArrayAdapter adapter = ArrayAdapter.createFromResource(
		        this, R.array.genre_array, R.layout.default_spinner_view);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 genreFilterSpinner.setAdapter(adapter);
		genreFilterSpinner.setSelection(0);
		genreFilterSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int selectedPos, long id)
			{
				// When the new id compares equal to selectedGenre with ==, nothing reloads.
				if(selectedGenre==Utils.getGenreId(selectedPos))
				{
					// same selection so no need to change
					return;
				}
				else
				{
					d("spinner item select ---------");
					// A genre change drops search mode, but the current search text is still
					// passed to the query.
					movieListAdapter.setNormalMode();
					selectedGenre=Utils.getGenreId(selectedPos);
					updateMoviesByKisok();
				}

			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		if (LocalDataStore.getInstance(this).cacheExists())
		{
			// With a cache present, a background fetch runs with backgroundSync true, so download
			// progress is ignored and the refresh spinner appears only when data arrives.
			ServerCommunicationHandler.getInstance().conditionalGetAllMovies(new HandleServerResponse(true));
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The URL switch item is added only in RBLogger.DEBUG_MODE; its title names the mode it
		// will switch to.
		if(RBLogger.DEBUG_MODE)
		{
			if(Configuration.useProductionURL)
			{
			menu.add(0, 0, 0, "Switch to QA url");
			}
			else
			{
				menu.add(0, 0, 0, "Switch to Production url");
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Selecting any item flips Configuration.useProductionURL and stores the new value under
		// "PREFERENCES_URL_MODE"; the item title then names the opposite switch.
		Configuration.useProductionURL = !Configuration.useProductionURL;
		 LocalDataStore.getInstance(this).setBoolean("PREFERENCES_URL_MODE",
		 Configuration.useProductionURL);
		 if(Configuration.useProductionURL)
		 {
			 item.setTitle("Switch to QA url");
		 }else
		 {
			 item.setTitle("Switch to Production url");
		 }
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		d("onResume--------------");
		// Registration happens on every resume, and the selection view is rebuilt from the current
		// kiosk state.
		SelectedKioskManager.getInstance().setKioskSelectedListener(kioskSelectedListener);
		selectionView.removeAllViews();
		selectionView.refreshSelectedKiosk();
		if(headerView!=null)
		{
			headerView.updateButtons();
		}
		ToggleButton tg = (ToggleButton) findViewById(R.id.toggle_redbox_selection);
		if(tg!=null)
		{
			// A fresh listener is set on each resume, replacing the previous one on the same
			// toggle.
			tg.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean selected)
				{
					// The dialog is shown through handler, but the kiosk call runs right away.
					// The spinner is closed later by the reload.
					handler.post(new Runnable() {
						
						public void run()
						{
							showDialog(DIALOG_PROGRESS_SPINNER);
							progressDialog.setMessage("Updating selected Kiosk Inventory");
							progressDialog.setCancelable(false);
					}
					});
					
					if(selected)
					{
						SelectedKioskManager.getInstance().selectKiosk();
						RBLogger.i(this, "Kiosk Selected**");
					}
					else
					{
						SelectedKioskManager.getInstance().deSelectKiosk();
						 RBLogger.i(this, "Kiosk deselected**");
					}
				}
			});
		}
		
		i("Loading via onResume");
		// progressDialog is read right after showDialog, so the code relies on it pointing to the
		// spinner once showDialog returns.
		showDialog(DIALOG_PROGRESS_SPINNER);
		 progressDialog.setMessage("Updating selected Kiosk Inventory");
		 updateMoviesByKisok();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
		 imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}
	
	
	/**
	 * Reloads the list for the current kiosk state, filtered by selectedGenre and the search text.
	 * It takes a new selected kiosk, a previously loaded selected kiosk, or no selection (all
	 * movies, from cache or a full download). A null result from MovieService posts
	 * DIALOG_ALERT_FINISH. Each branch removes DIALOG_PROGRESS_SPINNER except the download
	 * branch, which replaces it with DIALOG_PROGRESS_BAR.
	 */
	private void updateMoviesByKisok()
	{
		// The first branch (new and selected) calls notifyDataSetChanged on the current thread.
		// The second branch (kiosk already loaded and selected) posts it to handler.
		if(SelectedKioskManager.getInstance().isNew()&&SelectedKioskManager.getInstance().isSelected()){
			RBLogger.d(this, "new Kisok , updating inventory");
			 
			 ArrayList inventoryMovies = SelectedKioskManager.getInstance().getInventoryMovies();
			 List moviesList =
			 MovieService.getInstance().getMoviesByID(inventoryMovies, selectedGenre,searchedit.getText().toString());
			 // A null result posts the database error alert, which closes the spinner first if it
			 // is showing.
			 if(moviesList==null)  
			 {
				 handler.post(new Runnable() {
					
					public void run() {
						if(progressDialog!=null&&progressDialog.isShowing())
						{
							removeDialog(DIALOG_PROGRESS_SPINNER);
						}
						alertBoxMsg=getString(R.string.movies_db_error);
						showDialog(DIALOG_ALERT_FINISH);	
						
					}
				});
			 }
			movieListAdapter.updateData(moviesList);
			movieListAdapter.notifyDataSetChanged();
			if(progressDialog!=null&&progressDialog.isShowing())
			{
				removeDialog(DIALOG_PROGRESS_SPINNER);
			}
		}else if(!SelectedKioskManager.getInstance().isNew()&&SelectedKioskManager.getInstance().isSelected())
		{
			RBLogger.d(this, "Old Kisok , refreshing inventory");
			ArrayList inventoryMovies = SelectedKioskManager.getInstance().getInventoryMovies();
			 List moviesList =
			 MovieService.getInstance().getMoviesByID(inventoryMovies, selectedGenre,searchedit.getText().toString());
			 if(moviesList==null)  
			 {
				 handler.post(new Runnable() {
					
					public void run() {
						if(progressDialog!=null&&progressDialog.isShowing())
						{
							removeDialog(DIALOG_PROGRESS_SPINNER);
						}
						alertBoxMsg=getString(R.string.movies_db_error);
						showDialog(DIALOG_ALERT_FINISH);	
						
					}
				});
			 }
			movieListAdapter.updateData(moviesList);
			handler.post(new Runnable() {
				
				public void run() {
					movieListAdapter.notifyDataSetChanged();
					if(progressDialog!=null&&progressDialog.isShowing())
					{
						removeDialog(DIALOG_PROGRESS_SPINNER);
					}
				}
			});
			
		}else
		{
			
			// if it is not new or selected present all movies
			if(LocalDataStore.getInstance(this).cacheExists())
			{
				RBLogger.d(this, "Showing All Movies");
				// Loads from the local cache, passing the arguments 1 and -1 as they stand
				// together with the genre id and search text.
				List moviesList = MovieService.getInstance().getMoviesFromTo(1, -1, selectedGenre, searchedit.getText().toString());
				
				if(moviesList==null)  
				 {
					handler.post(new Runnable() {
						
						public void run() {
							if(progressDialog!=null&&progressDialog.isShowing())
							{
								removeDialog(DIALOG_PROGRESS_SPINNER);
							}
							alertBoxMsg=getString(R.string.movies_db_error);
							showDialog(DIALOG_ALERT_FINISH);	
							
						}
					});
				 }
				movieListAdapter.updateData(moviesList);
				handler.post(new Runnable() {
					
					public void run() {
						movieListAdapter.notifyDataSetChanged();
						if(progressDialog!=null&&progressDialog.isShowing())
						{
							removeDialog(DIALOG_PROGRESS_SPINNER);
						}
					}
				});
			}else
			{
				// no local cache yet: download all movies from the server
				if(progressDialog!=null&&progressDialog.isShowing())
				{
					removeDialog(DIALOG_PROGRESS_SPINNER);
				}
				// The download replaces the spinner with a non-cancelable progress bar, which
				// status() advances while the data arrives.
				showDialog(DIALOG_PROGRESS_BAR);
				progressDialog.setCancelable(false);
				progressDialog.setOnCancelListener(null);

				// backgroundSync false means status() updates the bar and dataReceived shows no
				// refresh spinner.
				ServerCommunicationHandler.getInstance().getAllMovies(new HandleServerResponse(false));
			}

		}
	
	}

	// handle responses from the server using this 
	private class HandleServerResponse implements ServerCommunicationListener
	{
		/**
		 * Set by connectionAborted; connectionError, dataReceived and status then return early.
		 */
		private boolean aborted;
		/**
		 * True for the background fetch started in onCreate, false for the download started by
		 * updateMoviesByKisok.
		 */
		private	boolean backgroundSync=false;

		public HandleServerResponse(boolean backgroundSync)
		{
			aborted = false;
			this.backgroundSync = backgroundSync;
		}

		public void connectionAborted()
		{
				this.aborted=true;	
			
		}

		public void connectionError(final int errorCode)
		{
			if (aborted)
			{
				return;
			}
			RBLogger.e(this, "error: " + AsyncHttpConnectionHandler.getMessage(errorCode));
			// Unlike the kiosk listener, this calls showConnectionError directly on the callback
			// thread without posting it to handler.
			showConnectionError(errorCode);
		}

		public void dataReceived(byte[] data)
		{
			if (aborted)
			{
				RBLogger.i(this, "No data from server");
				return;
			}
			// Decodes the bytes with the platform default charset.
			final String movies = new String(data);
			try
			{
				// To remove the starting junk character from server's json
				// response
				String movieResponse = movies.substring(movies.indexOf("[{"));
				if (backgroundSync)
				{
					// The refresh spinner appears only for a background fetch and only while
					// RuntimeCache.isRunning.
					if(data!=null&&RuntimeCache.isRunning)
					{
						handler.post(new Runnable() {
							
							public void run()
							{
								showDialog(DIALOG_PROGRESS_SPINNER);
								progressDialog.setMessage(getString(R.string.refresh_cache));
							}
						});
					}
				}
				
				// titles is final so the posted Runnable can hand it to the adapter.
				final List titles = MovieService.getInstance().saveAllMoviesTitles(movieResponse);
				// Handed to the adapter on the handler's thread: the list throws if it lays out
				// between a change made on this thread and the notify below. Titles are saved and
				// handed to the adapter even when RuntimeCache.isRunning is false; only the view
				// refresh is skipped.
				handler.post(new Runnable() {
					
					public void run() {
						movieListAdapter.updateData(titles);
					}
				});
				// With RuntimeCache.isRunning false, the posted notify and spinner removal below
				// are skipped.
				if(!RuntimeCache.isRunning)
				{
					return;
				}
			
				handler.post(new Runnable() {
					
					public void run() {
						movieListAdapter.notifyDataSetChanged();
						if(progressDialog!=null&&progressDialog.isShowing())
						{
							removeDialog(DIALOG_PROGRESS_SPINNER);
						}
					}
				});
			}catch(IndexOutOfBoundsException e)
			{
				// A parse failure shows the server error dialog.
				e("exception while parsing");
				// Any parse failure is reported as ERROR_NO_CONTENT.
				showConnectionError(AsyncHttpConnectionHandler.ERROR_NO_CONTENT);
				return;
			}

		}

		public void status(int progress,final int percent)
		{
			// only download progress (type 0) of a foreground sync is shown
			if(aborted||progress!=0)
			{
				return;
			}
			if(backgroundSync)
			{
				return;
			}
			// progressDialog here is the progress bar from the download branch. At 100 it is
			// swapped for the spinner with the building_cache message, which dataReceived removes
			// once the titles are saved.
			progressDialog.setProgress(percent);
			if(percent==100)
			{
				// The bar is removed right away on the callback thread, while the replacement
				// spinner is shown through handler.
				removeDialog(DIALOG_PROGRESS_BAR);
				handler.post(new Runnable() {
					
					public void run() {
						showDialog(DIALOG_PROGRESS_SPINNER);
						progressDialog.setMessage(getString(R.string.building_cache));
						
					}
				});
			}

		}
	}
	
}
