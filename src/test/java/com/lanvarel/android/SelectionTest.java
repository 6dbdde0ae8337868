/*
 * Drives the landing screen through a kiosk selection made in the finder and checks the titles it
 * lists, read from the list's row views. Unlike Phone.launch, the landing screen is kept in an
 * ActivityController, so it can be paused while the finder runs and resumed afterwards, as on a
 * phone. Position fixes reach the finder through FinderTest helpers and the shadowed
 * LocationManager.
 */
package com.lanvarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.lanvarel.android.activity.FindRedboxActivity;
import com.lanvarel.android.activity.LandingActivity;
import com.lanvarel.android.activity.MovieDetailActivity;
import com.lanvarel.android.activity.SplashActivity;
import com.lanvarel.android.view.MovieTitleView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * A kiosk selected in the finder limits the landing screen to the titles it
 * has in stock, the selection bar's toggle switches that on and off, and the finder opened for a
 * title lets only the kiosks that have it be selected.
 */
public class SelectionTest extends Phone {

	/**
	 * Every title, in the order the landing list shows them when no kiosk filter applies.
	 */
	private static final String[] ALL = { "Harbor Lights", "Harbor Lights (Blu-ray)", "The Quiet Orchard",
			"Night Shift Nine", "Laugh Track", "Paper Comets", "Salt and Cedar", "Counting Tides" };

	/**
	 * The shadow of the app's location service, which FinderTest.fix uses to give the finder a
	 * Springfield fix.
	 */
	private final ShadowLocationManager location = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.LOCATION_SERVICE));
	private ActivityController<LandingActivity> landing;

	/** Splash, then the landing screen, which pauses and resumes around the finder as on a phone. */
	private void launchKept() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		// The splash's started intent builds the landing screen, so the landing screen gets the
		// same extras the splash gave it.
		landing = Robolectric.buildActivity(LandingActivity.class, started()).setup();
	}

	/** Opens the finder from the selection bar, selects the named kiosk near a fix, and returns. */
	private void select(String kiosk) throws Exception {
		click(landing.get(), R.id.btn_find);
		// Paused before the finder is built and resumed only after the finder finishes, so the
		// landing screen meets the new selection on resume, as it does on a phone.
		landing.pause();
		ActivityController<FindRedboxActivity> finder = Robolectric.buildActivity(FindRedboxActivity.class, started()).setup();
		FinderTest.fix(location, FinderTest.SPRINGFIELD);
		FinderTest.rows(finder.get(), 5);
		FinderTest.clickInRow(finder.get(), kiosk, R.id.select_kiosk);
		waitUntil(() -> finder.get().isFinishing());
		finder.pause();
		landing.resume();
	}

	private List<String> titles() {
		ListView list = (ListView) landing.get().findViewById(R.id.movieList);
		// The list has a header view, so its adapter wraps the titles' own adapter. Positions in
		// the wrapped adapter are plain title indexes, with no header offset.
		ListAdapter titles = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < titles.getCount(); i++)
			names.add(((MovieTitleView) titles.getView(i, null, list)).getMovieObject().getName());
		return names;
	}

	/** Waits for the landing screen to list these titles. */
	private void assertTitles(String... expected) throws Exception {
		try {
			// waitUntil throws AssertionError after 20 seconds. The catch repeats the comparison
			// with assertEquals, so a failure shows the expected and the actual lists.
			waitUntil(() -> titles().equals(Arrays.asList(expected)));
		} catch (AssertionError e) {
			assertEquals(Arrays.asList(expected), titles());
		}
	}

	private ToggleButton toggle() {
		return (ToggleButton) landing.get().findViewById(R.id.toggle_redbox_selection);
	}

	@Test
	public void selectingAKioskListsOnlyTheTitlesItHasInStock() throws Exception {
		launchKept();
		select("Corner Market");
		assertEquals("Corner Market, 120 Capitol Ave", text(landing.get().findViewById(R.id.location_address)));
		assertTrue(toggle().isChecked());
		// The inventory request names kiosk id 1, which is Corner Market's id.
		assertTrue(server.requests().stream().anyMatch(r -> r.contains("/api/Kiosks/Inventory?ids=1&")));
		assertTitles("Harbor Lights", "Harbor Lights (Blu-ray)", "The Quiet Orchard", "Laugh Track", "Paper Comets",
				"Salt and Cedar", "Old Reliable");
	}

	@Test
	public void theSelectionIsKeptAndItsToggleSwitchesBetweenItsTitlesAndAll() throws Exception {
		launchKept();
		select("Fresh Foods");
		// freshProcess drops the app's singletons and resets the server mid-test. The relaunch
		// shows that the selection survives a restart, but with its toggle off and every title
		// listed.
		freshProcess();
		launchKept();
		assertEquals("Fresh Foods, 2400 Dirksen Pkwy", text(landing.get().findViewById(R.id.location_address)));
		assertFalse(toggle().isChecked());
		assertTitles(ALL);
		// Each click of the toggle switches between Fresh Foods' four titles and ALL.
		toggle().performClick();
		assertTitles("Harbor Lights", "The Quiet Orchard", "Night Shift Nine", "Counting Tides");
		toggle().performClick();
		assertTitles(ALL);
	}

	@Test
	public void theFinderForATitleLetsOnlyKiosksThatHaveItBeSelected() throws Exception {
		launchKept();
		assertTitles(ALL);
		ListView list = (ListView) landing.get().findViewById(R.id.movieList);
		int row = titles().indexOf("Night Shift Nine");
		// Position row + 1 allows for the header view at position 0 of the list, while the row
		// view comes from the wrapped adapter.
		list.performItemClick(((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(row, null, list), row + 1, row);
		MovieDetailActivity detail = next();
		View findButton = detail.findViewById(R.id.reserveOrFindMovieBtn);
		// A click before the listener is set would do nothing, so the test waits for one.
		waitUntil(() -> findButton.hasOnClickListeners());
		findButton.performClick();
		FindRedboxActivity finder = Robolectric.buildActivity(FindRedboxActivity.class, started()).setup().get();
		assertEquals("Night Shift Nine", text(finder.findViewById(R.id.movie_title)));
		FinderTest.fix(location, FinderTest.SPRINGFIELD);
		FinderTest.rows(finder, 5);
		ListView kiosks = (ListView) finder.findViewById(R.id.nearByKioskListView);
		List<String> selectable = new ArrayList<String>();
		for (int i = 0; i < 5; i++) {
			View kiosk = kiosks.getAdapter().getView(i, null, kiosks);
			// A kiosk counts as selectable when its select button has a click listener. Of the
			// five rows, only two pass, and their names carry the distance.
			if (kiosk.findViewById(R.id.select_kiosk).hasOnClickListeners())
				selectable.add(text(kiosk.findViewById(R.id.KioskName)));
		}
		assertEquals(Arrays.asList("Fresh Foods (2.1 mi.)", "QuickStop Pharmacy (4.3 mi.)"), selectable);
	}
}
