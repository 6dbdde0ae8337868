package com.lanvarel.android;

import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanvarel.android.activity.LandingActivity;
import com.lanvarel.android.view.MovieTitleView;

import org.junit.Test;

/**
 * The start command (mvn -q test -Dtest=Launcher): the stand-in comes up, the launcher activity
 * starts as a phone starts it, the app's own intents lead to the landing screen, and the titles
 * it lists are printed.
 */
public class Launcher extends Phone {

	@Test
	public void run() throws Exception {
		LandingActivity landing = launch();
		ListView list = (ListView) landing.findViewById(R.id.movieList);
		ListAdapter titles = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		waitUntil(() -> titles.getCount() > 0);
		for (int i = 0; i < titles.getCount(); i++) {
			MovieTitleView row = (MovieTitleView) titles.getView(i, null, list);
			System.out.println(text(row.findViewById(R.id.date_text)) + "  " + row.getMovieObject().getName());
		}
	}
}
