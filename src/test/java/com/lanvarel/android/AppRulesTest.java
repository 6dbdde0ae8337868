/*
 * Checks rules that span the app: the init key added to keyed calls, the production/QA switch and
 * its survival across a restart, tracking events and their time offset, the no-network dialog, and
 * the debug log and crash files. The tests launch the app through Phone and then read the fake
 * server's request list, the captured log, or files on disk.
 */
package com.lanvarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.lanvarel.android.activity.FindRedboxActivity;
import com.lanvarel.android.activity.LandingActivity;
import com.lanvarel.android.activity.MovieDetailActivity;
import com.lanvarel.android.http.ServerCommunicationHandler;
import com.lanvarel.android.http.ServerCommunicationListener;
import com.lanvarel.android.utils.RBLogger;
import com.lanvarel.android.utils.RuntimeCache;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The init key, QA switch, usage tracking, connectivity, debug logs. */
public class AppRulesTest extends Phone {

	/** A listener that notes what it heard. */
	static class Heard implements ServerCommunicationListener {
		/**
		 * Listener methods may run on a request thread while the test thread reads, hence the
		 * synchronized list.
		 */
		final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

		public void connectionAborted() {
			heard.add("aborted");
		}

		public void connectionError(int errorCode) {
			heard.add("error " + errorCode);
		}

		public void dataReceived(byte[] data) {
			heard.add(new String(data));
		}

		public void status(int event, int percent) {
		}
	}

	@Test
	public void callsThatNeedTheKeyCarryTheOneTheInitCallGot() throws Exception {
		launch();
		Heard inventory = new Heard();
		ServerCommunicationHandler.getInstance().getKioskInventory(inventory, new int[] { 1, 2 });
		waitUntil(() -> !inventory.heard.isEmpty());
		assertTrue(inventory.heard.get(0), inventory.heard.get(0).contains("\"KioskID\":2"));
		// Request lines read as method, host, then path and query; the key must match the one the
		// init call stored.
		assertTrue(server.requests().contains("GET www.rental-service.example /api/Kiosks/Inventory?ids=1,2&key="
				+ RuntimeCache.KEY));
	}

	@Test
	public void qaSwitchSendsRequestsToTheOtherHostAlsoAfterARestart() throws Exception {
		LandingActivity landing = launch();
		assertEquals("Switch to QA url", shadowOf(landing).getOptionsMenu().getItem(0).getTitle().toString());
		// The first menu item toggles between hosts.
		shadowOf(landing).clickMenuItem(0);
		// A fresh process resets the static state, so the QA choice has to come back from storage.
		freshProcess();
		LandingActivity restarted = launch();
		// The first request after the restart is the init call, and it already goes to the QA
		// host.
		assertEquals("POST qa.rental-service.example /api/Init", server.requests().get(0));
		assertEquals("Switch to Production url",
				shadowOf(restarted).getOptionsMenu().getItem(0).getTitle().toString());
	}

	private static boolean tracked(String event) {
		// The & on each side keeps event3 from matching event31.
		return ShadowLog.getLogsForTag("Dorrivan App Measurement Debug").stream()
				.anyMatch(l -> l.msg.contains("&events=" + event + "&"));
	}

	@Test
	public void splashFinderAndDetailsQueueTheirTrackingRequests() throws Exception {
		LandingActivity landing = launch();
		assertTrue(tracked("event31"));
		click(landing, R.id.btn_find);
		assertTrue(next() instanceof FindRedboxActivity);
		assertTrue(tracked("event33"));
		start(new Intent(landing, MovieDetailActivity.class).putExtra("movie_id", 103));
		assertTrue(tracked("event36"));
	}

	@Test
	public void trackingTimestampsCarryTheZonesOffsetWithDaylightSaving() throws Exception {
		TimeZone before = TimeZone.getDefault();
		TimeZone zone = TimeZone.getTimeZone("Australia/Sydney");
		// A zone that is in daylight saving right now is wanted, so the offset includes the extra
		// hour.
		if (!zone.inDaylightTime(new Date()))
			zone = TimeZone.getTimeZone("Europe/Berlin");
		TimeZone.setDefault(zone);
		try {
			launch();
		} finally {
			// Restored in finally so later tests run in the usual zone even if launch throws.
			TimeZone.setDefault(before);
		}
		// The expected value is the zone offset negated and in minutes: an offset of +120 minutes
		// gives " -120" at the end of the t= line.
		String offset = " " + -zone.getOffset(System.currentTimeMillis()) / 60000 + "\n";
		assertTrue(ShadowLog.getLogsForTag("Dorrivan App Measurement Debug").stream()
				.anyMatch(l -> l.msg.matches("(?s).*\n\tt=[^\n]*" + offset + ".*")));
	}

	@Test
	public void losingTheNetworkShowsTheNoNetworkDialogOnlyWhileResumed() throws Exception {
		LandingActivity landing = launch();
		ActivityController<MovieDetailActivity> detail = Robolectric.buildActivity(MovieDetailActivity.class,
				new Intent(landing, MovieDetailActivity.class).putExtra("movie_id", 103)).setup();
		waitUntil(() -> text(detail.get().findViewById(R.id.movieName)).length() > 0);
		Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
		RuntimeEnvironment.getApplication().sendBroadcast(lost);
		assertEquals(landing.getString(R.string.no_network_msg), alertMessage());
		latestDialog().dismiss();
		// Pausing the screen stops it listening, so the second broadcast must not show a dialog.
		detail.pause();
		RuntimeEnvironment.getApplication().sendBroadcast(lost);
		waitUntil(() -> true);
		assertFalse(latestDialog().isShowing());
	}

	@Test
	public void debugLogLinesAndCrashTracesAreWrittenToTheLogFolder() throws Exception {
		File folder = new File("/sdcard/redboxlogs");
		// Remembered so the folder is deleted afterwards only if this test created it.
		boolean existed = folder.exists();
		List<File> made = new ArrayList<File>();
		try {
			launch();
			File log = new File(folder, RBLogger.filename);
			made.add(log);
			assertTrue(Files.readString(log.toPath()).contains("D/SplashActivity: Cache login state :false"));
			String crash = "test crash " + System.nanoTime();
			// The splash and landing screens have both installed a handler. Writing this trace takes
			// a few milliseconds, so a second write of it would get a file of its own.
			Thread thread = new Thread(() -> {
				// Overriding printStackTrace slows the trace write; a second write would then land
				// in a file with a different name.
				throw new IllegalStateException(crash) {
					@Override
					public void printStackTrace(PrintWriter writer) {
						super.printStackTrace(writer);
						LockSupport.parkNanos(5000000);
					}
				};
			});
			thread.start();
			thread.join();
			for (File file : folder.listFiles())
				if (file.getName().endsWith(".stacktrace") && Files.readString(file.toPath()).contains(crash))
					made.add(file);
			// One log file plus one trace file. Because a CustomExceptionHandler passes over an
			// earlier CustomExceptionHandler when it picks the handler to chain to, the second
			// handler never calls the first, and only one trace is written.
			assertEquals(2, made.size());
		} finally {
			for (File file : made)
				file.delete();
			// The folder is removed only when this test made it and nothing else is left in it.
			if (!existed && folder.list() != null && folder.list().length == 0)
				folder.delete();
		}
	}
}
