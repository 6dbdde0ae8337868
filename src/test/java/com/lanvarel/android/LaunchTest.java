/*
 * Checks the splash path. With the server up, launch reaches the landing screen with a non-empty
 * key in RuntimeCache and a list that has more than its header row. With the server stopped,
 * building the splash activity shows the server error alert.
 */
package com.lanvarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.lanvarel.android.activity.LandingActivity;
import com.lanvarel.android.utils.RuntimeCache;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.RentalServer;

/** The launcher activity gets the key and opens the landing screen. */
public class LaunchTest extends Phone {

	@Test
	public void splashOpensTheLandingScreenWithTheIssuedKey() throws Exception {
		LandingActivity landing = launch();
		assertTrue(RuntimeCache.KEY != null && !RuntimeCache.KEY.isEmpty());
		// More than one item is needed, since the outer adapter counts the header row as well.
		waitUntil(() -> ((ListView) landing.findViewById(R.id.movieList)).getAdapter().getCount() > 1);
	}

	@Test
	public void withNoServerTheSplashShowsTheServerError() throws Exception {
		RentalServer.stop();
		org.robolectric.Robolectric.buildActivity(com.lanvarel.android.activity.SplashActivity.class).setup();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.server_error_msg), alertMessage());
	}
}
