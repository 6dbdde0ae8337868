/*
 * Drives the detail screen's reserve-or-find button through its outcomes and the reserve screen
 * through its checks, reaching that screen by the Reserving steps. Results are read on screen and
 * in the server's stock count. The checks run in order: rating or Blu-ray confirmation first, then
 * the CVV. A CVV the server rejects leaves the screen open.
 */
package com.lanvarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.lanvarel.android.activity.FindRedboxActivity;
import com.lanvarel.android.activity.LandingActivity;
import com.lanvarel.android.activity.LoginActivity;
import com.lanvarel.android.activity.MovieDetailActivity;
import com.lanvarel.android.activity.ReserveActivity;
import com.lanvarel.android.model.MovieDetail;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** The detail screen's reserve-or-find button, and reserving a title. */
public class ReserveTest extends Reserving {

	/**
	 * With no kiosk chosen, or a kiosk without the title, the button leads to the finder. With the
	 * title in stock but no login, it leads to the login screen, which carries ReserveActivity and
	 * the detail on to the screen after login. Once logged in, the button goes straight to the
	 * reserve screen.
	 */
	@Test
	public void detailButtonReservesWhereTheKioskHasTheTitleAfterLoginElseFindsAKiosk() throws Exception {
		LandingActivity landing = launch();
		assertFinderFor(106, "Salt and Cedar", reserveOrFind(details(106)));
		pickKiosk(landing, "Springfield", 0);
		// Corner Market has no copy of Night Shift Nine
		assertFinderFor(104, "Night Shift Nine", reserveOrFind(details(104)));

		MovieDetailActivity detail = details(106);
		Intent toLogin = reserveOrFind(detail);
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		assertEquals(ReserveActivity.class, toLogin.getSerializableExtra("nextactivity.class"));
		Map<?, ?> params = (Map<?, ?>) toLogin.getSerializableExtra("nextactivity.params");
		assertEquals("Salt and Cedar", ((MovieDetail) params.get("moviedetail.obj")).getName());
		LoginActivity login = start(toLogin);
		logIn(login);
		ReserveActivity reserve = next();
		assertEquals("Salt and Cedar", ((MovieDetail) reserve.getIntent().getSerializableExtra("moviedetail.obj")).getName());

		Intent direct = reserveOrFind(detail);
		assertEquals(ReserveActivity.class.getName(), direct.getComponent().getClassName());
		assertEquals("Salt and Cedar", ((MovieDetail) direct.getSerializableExtra("moviedetail.obj")).getName());
	}

	/**
	 * getIntExtra falls back to 0, so an intent without MOVIE_ID fails this check for any nonzero
	 * id.
	 */
	private static void assertFinderFor(int id, String name, Intent intent) {
		assertEquals(FindRedboxActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(id, intent.getIntExtra("MOVIE_ID", 0));
		assertEquals(name, ((MovieDetail) intent.getSerializableExtra("moviedetail.obj")).getName());
	}

	/**
	 * Salt and Cedar at Corner Market costs 1.00 plus 0.08 tax, which makes 1.08.
	 */
	@Test
	public void reservesAnRRatedTitleOnceConfirmedWithTheCvv() throws Exception {
		ReserveActivity reserve = reserveScreen(106);
		assertEquals("Salt and Cedar", text(reserve.findViewById(R.id.movie_name)));
		assertEquals("1.00 0.08 1.08", text(reserve.findViewById(R.id.price)) + " "
				+ text(reserve.findViewById(R.id.tax)) + " " + text(reserve.findViewById(R.id.total)));
		assertEquals("Corner Market", text(reserve.findViewById(R.id.kiosk_vendor)));
		assertEquals("My Visa", text(reserve.findViewById(R.id.card_alias)));
		// Read before confirming, because the success message must end with this same pick-up
		// time.
		String pickUp = text(reserve.findViewById(R.id.reservation_period));

		click(reserve, R.id.confirm_reservation);
		assertEquals(reserve.getString(R.string.rating_confirm_error), alertMessage());
		closeAlert();
		click(reserve, R.id.rRated);
		click(reserve, R.id.confirm_reservation);
		assertEquals(reserve.getString(R.string.cvv_confirm_error), alertMessage());
		closeAlert();
		type(reserve, R.id.card_cvv, "123");
		click(reserve, R.id.confirm_reservation);

		String message = alertMessage();
		assertTrue(message, message.startsWith("Salt and Cedar is reserved for you at:")
				&& message.contains("Corner Market") && message.contains("120 Capitol Ave")
				&& message.endsWith("Please pick it up by " + pickUp + "."));
		// Kiosk 1 is Corner Market, and its count of title 106 is 0 once the reservation is made.
		assertEquals(0, server.stock(1, 106));
		closeAlert();
		// Closing the success alert ends the reserve screen.
		assertTrue(reserve.isFinishing());
	}

	/**
	 * The params map swaps in a detail holding only ID and Name, and the reserve screen built from
	 * it hides the rating row.
	 */
	@Test
	public void aTitleWhoseDetailsLackAFieldNeedsNoRatingConfirmation() throws Exception {
		pickKiosk(launch(), "Springfield", 0);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("moviedetail.obj", new MovieDetail(new JSONObject("{\"ID\":106,\"Name\":\"Salt and Cedar\"}")));
		LoginActivity login = start(reserveOrFind(details(106)).putExtra("nextactivity.params", params));
		logIn(login);
		ReserveActivity reserve = next();
		// A filled total shows that the screen has loaded, so the rating row's visibility is read
		// after loading.
		waitUntil(() -> text(reserve.findViewById(R.id.total)).length() > 0);
		assertEquals(View.GONE, reserve.findViewById(R.id.rRatedCheck).getVisibility());
	}

	/**
	 * Title 102 totals 1.62 until the credit sets price, tax and total to 0.00. The server then
	 * refuses CVV 999 with its own message, so the stock stays at 1 and the screen stays open.
	 */
	@Test
	public void bluRayNeedsItsConfirmationCreditsZeroTheTotalAndAWrongCvvIsRefused() throws Exception {
		ReserveActivity reserve = reserveScreen(102);
		assertEquals("1.62", text(reserve.findViewById(R.id.total)));
		assertEquals(View.VISIBLE, reserve.findViewById(R.id.applyCreditCheck).getVisibility());
		click(reserve, R.id.applyCredit);
		// The total is waited for rather than read at once, since it may change only after the
		// main looper has run.
		waitUntil(() -> text(reserve.findViewById(R.id.total)).equals("0.00"));
		assertEquals("0.00 0.00", text(reserve.findViewById(R.id.price)) + " " + text(reserve.findViewById(R.id.tax)));

		type(reserve, R.id.card_cvv, "999");
		click(reserve, R.id.confirm_reservation);
		assertEquals(reserve.getString(R.string.bluray_confirm_error), alertMessage());
		closeAlert();
		click(reserve, R.id.blueray);
		click(reserve, R.id.confirm_reservation);
		assertEquals("The security code (CVV) does not match the card.\nPlease check it and try again.", alertMessage());
		assertEquals(1, server.stock(1, 102));
		closeAlert();
		assertFalse(reserve.isFinishing());
	}
}
