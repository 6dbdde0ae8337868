/*
 * Shows movies as MovieTitleView rows and reformats each release date. In normal mode, a row shows
 * a date header only where its release value differs from the row before it. updateData() swaps in
 * the list and takes its size. setNormalMode() and setSearchMode() switch header display on or
 * off, and the change applies to rows drawn after the call.
 */
package com.lanvarel.android.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvarel.android.activity.R;
import com.lanvarel.android.model.Movie;
import com.lanvarel.android.utils.RBLogger;
import com.lanvarel.android.view.MovieTitleView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MovieListAdapter extends BaseAdapter {

	 public final static int SEARCH_MODE = 1;
	 public final static int NORMAL_MODE = 2;
	int mode = NORMAL_MODE;
	private boolean isInNormalMode() {
		
		return mode == NORMAL_MODE;
	}
	private boolean isInSearchMode() {
		
		return mode == SEARCH_MODE;
	}
	List<Movie> allMovies = null; 
	Context ctx = null;
	
	/**
	 * Stays 0 until updateData() is called, so the list shows no rows before data arrives.
	 */
	int movieCount = 0;
	@Override
	public int getCount() {
	
		
		
		return movieCount;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if(movieCount > 0){
			Movie movie = allMovies.get(position);
				
				MovieTitleView mtv = null;
				// A recycled view is reused only when it is a MovieTitleView; anything else is
				// replaced by a fresh inflation.
				if(convertView==null||!(convertView instanceof MovieTitleView)){
					
					LayoutInflater movie_title_inflater = LayoutInflater.from(parent.getContext());
					mtv = (MovieTitleView) movie_title_inflater.inflate(R.layout.movie_title_view, null);
					
				}else{
					mtv = (MovieTitleView) convertView;
				}

				View v = mtv.findViewById(R.id.date_layout);
				// The header is hidden first so a recycled row never keeps one from its previous
				// position.
				v.setVisibility(View.GONE);
				// Release text in yyyyMMdd form is reformatted to abbreviated month, day and
				// four-digit year; if parsing fails, the raw string is shown instead.
				SimpleDateFormat input = new SimpleDateFormat("yyyyMMdd");
				try {
					Date show_date = input.parse(movie.getRelease());
					TextView tv = ((TextView)mtv.findViewById(R.id.date_text));
					tv.setText(DateFormat.format("MMM d, yyyy", show_date));
				} catch (ParseException e) {
					RBLogger.e(this, "Problem parsing date");
					((TextView)mtv.findViewById(R.id.date_text)).setText(movie.getRelease());
				}
				mtv.setMovieObject(movie);
				if(isInNormalMode()){
					if(position == 0){
						v.setVisibility(View.VISIBLE);	
						
					}
					if(position>0  ){
						// Raw release strings are compared case-insensitively, so consecutive
						// movies with the same release share one header on the first of them.
						if(!allMovies.get(position-1).getRelease().equalsIgnoreCase(movie.getRelease())){
							v.setVisibility(View.VISIBLE);
						}	
					}
				}
				
				return mtv;
			
			
		}
		return null;
		
	}
	
	
	public void setNormalMode() {
		mode = NORMAL_MODE;
	}
	public void setSearchMode(){
		mode = SEARCH_MODE;
	}
	
	public void updateData(List<Movie> movies){
		allMovies = movies;
		// The caller's list object itself is kept, but the count is fixed at this call.
		movieCount = allMovies.size();
		
	
	}




}
