/*
 * Checks the landing screen's title list against the shared server: the first download, later
 * launches that get a 304 or new titles, the genre spinner in the list header, and the search bar.
 * The static helpers read rows from the adapter that the header adapter wraps, so index 0 is the
 * first title. DetailTest reuses ALL and names to wait for a loaded list.
 */
package com.lanvarel.android;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.lanvarel.android.activity.LandingActivity;
import com.lanvarel.android.view.MovieTitleView;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The title list on the landing screen, its cache, genre filter and search. */
public class LandingTest extends Phone {

	/**
	 * The expected titles in list order, newest first. Its size is the count the tests wait for
	 * before touching the list.
	 */
	static final List<String> ALL = asList("Harbor Lights", "Harbor Lights (Blu-ray)",
			"The Quiet Orchard", "Night Shift Nine", "Laugh Track", "Paper Comets", "Salt and Cedar",
			"Counting Tides");

	/** The list's rows, as the list view gets them from its adapter. */
	static List<MovieTitleView> rows(Activity landing) {
		ListView list = (ListView) landing.findViewById(R.id.movieList);
		// The list holds one header view, so its adapter is a HeaderViewListAdapter; unwrapping it
		// leaves only the title rows.
		ListAdapter titles = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<MovieTitleView> rows = new ArrayList<MovieTitleView>();
		for (int i = 0; i < titles.getCount(); i++)
			rows.add((MovieTitleView) titles.getView(i, null, list));
		return rows;
	}

	static List<String> names(Activity landing) {
		List<String> names = new ArrayList<String>();
		for (MovieTitleView row : rows(landing))
			names.add(row.getMovieObject().getName());
		return names;
	}

	static View listHeader(Activity landing) {
		ListView list = (ListView) landing.findViewById(R.id.movieList);
		// Position 0 of the outer adapter is the header view, which holds the genre spinner and
		// the search button.
		return list.getAdapter().getView(0, null, list);
	}

	@Test
	public void firstRunDownloadsRecentNonGameTitlesNewestFirstUnderDateHeaders() throws Exception {
		LandingActivity landing = launch();
		waitUntil(() -> names(landing).size() == ALL.size());
		assertEquals(ALL, names(landing));
		List<MovieTitleView> rows = rows(landing);
		// Only the first row of each date group shows its date. Rows 0 and 1 share a date, so row
		// 1 hides it, and row 2 starts a new group.
		assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.date_layout).getVisibility());
		assertEquals(View.GONE, rows.get(1).findViewById(R.id.date_layout).getVisibility());
		assertEquals(View.VISIBLE, rows.get(2).findViewById(R.id.date_layout).getVisibility());
		// The newest date shown is three days before today, formatted with a US month
		// abbreviation, the day and the year.
		assertEquals(LocalDate.now().minusDays(3).format(DateTimeFormatter.ofPattern("MMM d, yyyy",
				Locale.US)), text(rows.get(0).findViewById(R.id.date_text)));
		// A progress dialog titled with downloading_titles must have been shown at some point; it
		// need not still be showing.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog
				&& landing.getString(R.string.downloading_titles).equals(String.valueOf(shadowOf(d).getTitle()))));
		// The thumbnail is cached under a "thumb_" prefix and the image name, and the request log
		// must contain its fetch.
		File thumb = new File(landing.getCacheDir(), "thumb_QuietOrchard.jpg");
		waitUntil(thumb::exists);
		assertTrue(server.requests().contains("GET images.example /Images/Thumbnails/QuietOrchard.jpg"));
	}

	@Test
	public void laterRunsKeepTheListOnNotModifiedAndAddChangedTitles() throws Exception {
		LandingActivity first = launch();
		waitUntil(() -> names(first).size() == ALL.size());

		// After freshProcess, the next launch must log a 304 under the handler's tag and keep the
		// cached list. The short sleep and the always-true wait give the reply time to be handled
		// before the list is read.
		freshProcess();
		ShadowLog.clear();
		LandingActivity unchanged = launch();
		waitUntil(() -> ShadowLog.getLogsForTag("AsyncHttpConnectionHandler").stream()
				.anyMatch(l -> l.msg.equals("Response code: 304")));
		Thread.sleep(300);
		waitUntil(() -> true);
		assertEquals(ALL, names(unchanged));
		// ProgressDialog extends AlertDialog, so the check excludes it and fails only if a plain
		// alert is still showing.
		assertFalse(latestDialog() instanceof AlertDialog && !(latestDialog() instanceof ProgressDialog)
				&& latestDialog().isShowing());

		freshProcess();
		// Two titles are added: one dated a day ago, and one with no date and no genres. The list
		// grows by only one and the dated title sorts first, so the undated one is left out.
		server.addTitle("{\"ID\":111,\"Name\":\"Moon Ledger\",\"SortName\":\"Moon Ledger\",\"Img\":\"MoonLedger.jpg\","
				+ "\"DaysAgo\":1,\"GenreIDs\":[1012],\"FormatID\":1,\"ProductType\":\"1\",\"Def\":\"SD\","
				+ "\"Limited\":\"0\",\"Cst\":\"0\"}");
		server.addTitle("{\"ID\":112,\"Name\":\"Undated\",\"SortName\":\"Undated\",\"Img\":\"Undated.jpg\",\"GenreIDs\":[],"
				+ "\"FormatID\":1,\"ProductType\":\"1\",\"Def\":\"SD\",\"Limited\":\"0\",\"Cst\":\"0\"}");
		LandingActivity changed = launch();
		waitUntil(() -> names(changed).size() == ALL.size() + 1);
		assertEquals("Moon Ledger", names(changed).get(0));
	}

	@Test
	public void genreSpinnerShowsOnlyTitlesOfThatGenre() throws Exception {
		LandingActivity landing = launch();
		waitUntil(() -> names(landing).size() == ALL.size());
		Spinner genres = (Spinner) listHeader(landing).findViewById(R.id.movieFilterSpinner);
		JSONArray catalogue = new JSONArray(new String(
				getClass().getResourceAsStream("/stubs/titles.json").readAllBytes(), "UTF-8"));
		// For each genre, the spinner position is found by its label. The expected names come from
		// the stub catalogue, filtered by genre and kept in ALL's order; Drama, for instance,
		// includes The Quiet Orchard.
		for (String genre : asList("Drama", "Comedy")) {
			int position = 0;
			while (!genre.equals(genres.getItemAtPosition(position)))
				position++;
			List<String> ofGenre = new ArrayList<String>();
			for (int i = 0; i < catalogue.length(); i++)
				if (catalogue.getJSONObject(i).getString("Genre").equals(genre))
					ofGenre.add(catalogue.getJSONObject(i).getString("Name"));
			List<String> expected = new ArrayList<String>(ALL);
			expected.retainAll(ofGenre);
			genres.setSelection(position);
			waitUntil(() -> names(landing).equals(expected));
		}
		// Position 0 brings back the full list.
		genres.setSelection(0);
		waitUntil(() -> names(landing).size() == ALL.size());
	}

	@Test
	public void searchShowsMatchingTitlesAndCancelRestoresTheList() throws Exception {
		LandingActivity landing = launch();
		waitUntil(() -> names(landing).size() == ALL.size());
		listHeader(landing).findViewById(R.id.searchButton).performClick();
		assertEquals(View.VISIBLE, landing.findViewById(R.id.searchlayout).getVisibility());
		EditText search = (EditText) landing.findViewById(R.id.searchedittext);
		// A term with an apostrophe matches nothing and empties the list. "harbor" then matches
		// both Harbor Lights titles despite the capital H.
		search.setText("harbor's");
		waitUntil(() -> names(landing).isEmpty());
		search.setText("harbor");
		waitUntil(() -> names(landing).size() == 2);
		assertEquals(asList("Harbor Lights", "Harbor Lights (Blu-ray)"), names(landing));

		click(landing, R.id.searchcancel);
		waitUntil(() -> names(landing).size() == ALL.size());
		assertEquals(View.INVISIBLE, landing.findViewById(R.id.searchlayout).getVisibility());
		// After the search is cancelled, the search bar is hidden and the list still has exactly
		// one header view.
		assertEquals(1, ((ListView) landing.findViewById(R.id.movieList)).getHeaderViewsCount());
	}
}
