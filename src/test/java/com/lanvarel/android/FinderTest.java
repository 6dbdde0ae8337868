/*
 * Exercises the kiosk finder with Robolectric's shadow location manager. The finder is opened from
 * the landing screen's find button, a GPS fix or a typed address is fed in, and the list's rows
 * are read back as text and compared. The helper fix waits for a registered location listener
 * before simulating a fix, and rows waits until the adapter holds the expected count before
 * reading it. Other cases cover disabled providers, the sixty-second fix timeout, a recent
 * last-known fix, favourites kept across a fresh process, and a favourites table with missing
 * columns.
 */
package com.lanvarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanvarel.android.activity.FindRedboxActivity;
import com.lanvarel.android.activity.LandingActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The kiosk finder from the landing screen's selection bar lists the kiosks
 * near a location fix or a typed address in 5- and 10-mile sections, with the favourites first.
 */
public class FinderTest extends Phone {

	/**
	 * The fix most tests use, written as "lat,lon"; the distances in the expected rows are
	 * measured from this point.
	 */
	static final String SPRINGFIELD = "39.799,-89.644";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shadow of the app's location manager, used to switch providers on or off, set a last known
	 * fix and deliver new fixes.
	 */
	private final ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	/**
	 * Set by openFinder; it stays null in tests that never open the finder.
	 */
	private ActivityController<FindRedboxActivity> controller;
	private FindRedboxActivity finder;

	/** Leaves the finder as a phone does, which ends its location wait. */
	@After
	public void leaveFinder() {
		// Tests that fail before openFinder leave controller null, so there is nothing to pause.
		if (controller != null)
			controller.pause();
	}

	/** The landing screen's find button in the selection bar opens the finder. */
	private void openFinder() throws Exception {
		LandingActivity landing = launch();
		click(landing, R.id.btn_find);
		// The finder is built from the intent returned by started(), so it gets the same extras
		// the find button sent. setup() then runs it through create, start and resume.
		controller = Robolectric.buildActivity(FindRedboxActivity.class, started()).setup();
		finder = controller.get();
	}

	/** Once the app listens for locations, a GPS fix arrives at "lat,lon". */
	static void fix(ShadowLocationManager location, String latLon) throws Exception {
		// The wait matters: a fix simulated before the finder registers a listener would reach no
		// one.
		waitUntil(() -> !location.getLocationUpdateListeners().isEmpty());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// For SPRINGFIELD the split gives "39.799" as latitude and "-89.644" as longitude.
		fix.setLatitude(Double.parseDouble(latLon.split(",")[0]));
		fix.setLongitude(Double.parseDouble(latLon.split(",")[1]));
		fix.setTime(System.currentTimeMillis());
		location.simulateLocation(fix);
	}

	/** The finder's rows once it lists count of them: section header if shown, name | city line. */
	static List<String> rows(FindRedboxActivity finder, int count) throws Exception {
		ListView list = (ListView) finder.findViewById(R.id.nearByKioskListView);
		ListAdapter adapter = list.getAdapter();
		// Rows are read only once the adapter holds exactly count entries, so a finder that lists
		// more or fewer kiosks never passes.
		waitUntil(() -> adapter.getCount() == count);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			View row = adapter.getView(i, null, list);
			String header = "";
			// A row may show up to three section labels, and each visible one is prefixed in
			// brackets. The first nearby row thus reads "[Within 5 miles] Corner Market (0.4 mi.)
			// | Springfield, IL, 62701".
			for (int id : new int[] { R.id.favKioskLabel, R.id.nearbyKioskLabel5, R.id.nearbyKioskLabel10 })
				if (row.findViewById(id).getVisibility() == View.VISIBLE)
					header += "[" + text(row.findViewById(id)) + "] ";
			rows.add(header + text(row.findViewById(R.id.KioskName)) + " | " + text(row.findViewById(R.id.KioskStateZip)));
		}
		return rows;
	}

	/** Clicks a button in the row whose name starts with the given text. */
	static void clickInRow(FindRedboxActivity finder, String name, int button) {
		ListView list = (ListView) finder.findViewById(R.id.nearByKioskListView);
		// Rows are built fresh from the adapter. A row counts only if its name starts with the
		// given text and the wanted button is visible, and the first such row in list order is
		// clicked.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text(row.findViewById(R.id.KioskName)).startsWith(name) && row.findViewById(button).getVisibility() == View.VISIBLE) {
				row.findViewById(button).performClick();
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	@Test
	public void nearMeListsTheKiosksWithinTenMilesNearestFirstInTwoSections() throws Exception {
		openFinder();
		// Five kiosks lie within ten miles: three under 5 miles and two between 5 and 10. Each
		// section label shows only on its section's first row.
		fix(location, SPRINGFIELD);
		assertEquals(Arrays.asList(
				"[Within 5 miles] Corner Market (0.4 mi.) | Springfield, IL, 62701",
				"Fresh Foods (2.1 mi.) | Springfield, IL, 62702",
				"QuickStop Pharmacy (4.3 mi.) | Springfield, IL, 62703",
				"[Within 10 miles] Lakeside Grocery (6.7 mi.) | Springfield, IL, 62712",
				"Chatham Mart (9.1 mi.) | Chatham, IL, 62629"), rows(finder, 5));
	}

	@Test
	public void withLocationOffItsDialogLeadsToTheLocationSettings() throws Exception {
		// With both providers off, the finder shows the location-disabled alert as it opens. Its
		// positive button must start the location source settings and finish the finder.
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		openFinder();
		assertEquals(app.getString(R.string.loc_disabled_message), alertMessage());
		((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started().getAction());
		assertTrue(finder.isFinishing());
	}

	@Test
	public void withNoFixInSixtySecondsTheTimeoutDialogShows() throws Exception {
		openFinder();
		// The timeout is waited out in real time, so this test takes a full minute.
		Thread.sleep(60000);
		assertEquals(app.getString(R.string.location_find_problem), alertMessage());
	}

	@Test
	public void aRecentFixOnRecordListsTheKiosksWithNoTimeoutAfter() throws Exception {
		Location recent = new Location(LocationManager.GPS_PROVIDER);
		recent.setLatitude(39.799);
		recent.setLongitude(-89.644);
		recent.setTime(System.currentTimeMillis());
		// A current last-known GPS fix at the same point lets the finder list the five kiosks
		// without any new fix.
		location.setLastKnownLocation(LocationManager.GPS_PROVIDER, recent);
		openFinder();
		rows(finder, 5);
		// Sleeping past the sixty seconds and idling the main looper lets any pending timeout run.
		// The latest dialog must still be the progress dialog, so no timeout alert was shown.
		Thread.sleep(61000);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(latestDialog() instanceof ProgressDialog); // and no timeout dialog after it
	}

	@Test
	public void byAddressChecksTheFieldThenListsTheKiosksNearTheAddress() throws Exception {
		openFinder();
		latestDialog().cancel(); // the user backs out of the wait for a fix
		EditText address = (EditText) finder.findViewById(R.id.address);
		click(finder, R.id.findKioskBtn);
		// An empty field is rejected before any lookup, and an address that cannot be resolved
		// gives the lookup-failed alert.
		assertEquals("Please enter an address", alertMessage());
		closeAlert();
		address.setText("Nowhere");
		click(finder, R.id.findKioskBtn);
		assertEquals("Address Lookup Failed", alertMessage());
		closeAlert();
		address.setText("Chatham");
		click(finder, R.id.findKioskBtn);
		// With "Chatham" the distances are measured from that town, so Chatham Mart is at 0 mi.
		// and Fresh Foods is not listed.
		assertEquals(Arrays.asList(
				"[Within 5 miles] Chatham Mart (0 mi.) | Chatham, IL, 62629",
				"[Within 10 miles] QuickStop Pharmacy (5.3 mi.) | Springfield, IL, 62703",
				"Lakeside Grocery (7.5 mi.) | Springfield, IL, 62712",
				"Corner Market (9.5 mi.) | Springfield, IL, 62701"), rows(finder, 4));
	}

	@Test
	public void favouritesAreKeptAndListedFirstAlsoAfterARestart() throws Exception {
		openFinder();
		fix(location, SPRINGFIELD);
		rows(finder, 5);
		// Three favourites are added and Lakeside Grocery is removed again. This leaves Corner
		// Market and Fresh Foods in a favourites section, without distances, ahead of the
		// unchanged nearby sections: 2 + 5 = 7 rows.
		clickInRow(finder, "Lakeside Grocery", R.id.addFav);
		clickInRow(finder, "Fresh Foods", R.id.addFav);
		clickInRow(finder, "Corner Market", R.id.addFav);
		clickInRow(finder, "Lakeside Grocery", R.id.remFav);
		List<String> expected = Arrays.asList(
				"[Favorite kiosks] Corner Market | Springfield, IL, 62701",
				"Fresh Foods | Springfield, IL, 62702",
				"[Within 5 miles] Corner Market (0.4 mi.) | Springfield, IL, 62701",
				"Fresh Foods (2.1 mi.) | Springfield, IL, 62702",
				"QuickStop Pharmacy (4.3 mi.) | Springfield, IL, 62703",
				"[Within 10 miles] Lakeside Grocery (6.7 mi.) | Springfield, IL, 62712",
				"Chatham Mart (9.1 mi.) | Chatham, IL, 62629");
		assertEquals(expected, rows(finder, 7));
		// After freshProcess the same seven rows must come back, so the favourites are stored
		// outside the process.
		freshProcess();
		openFinder();
		assertEquals(expected, rows(finder, 7));
	}

	@Test
	public void anUnreadableFavouritesStoreShowsTheErrorDialog() throws Exception {
		openFinder();
		fix(location, SPRINGFIELD);
		rows(finder, 5);
		// the favourites store stops answering: its table lacks the columns it reads
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("redbox.db").getPath(), null, 0);
		db.execSQL("DROP TABLE kiosk_table");
		db.execSQL("CREATE TABLE kiosk_table (Id INTEGER PRIMARY KEY)");
		db.close();
		// Adding a favourite and then searching by address must end in the generic error alert,
		// after which the finder finishes. Opening the finder again shows the same alert, because
		// the table is still broken.
		clickInRow(finder, "Fresh Foods", R.id.addFav);
		type(finder, R.id.address, "Chatham");
		click(finder, R.id.findKioskBtn);
		assertEquals(app.getString(R.string.error), alertMessage());
		closeAlert();
		assertTrue(finder.isFinishing());
		openFinder(); // the app still reaches the server, and the finder opens
		assertEquals(app.getString(R.string.error), alertMessage());
	}
}
