/*
 * Tests login and logoff against the shared server, checking three markers together: the
 * RuntimeCache flag, LocalDataStore's login state and a session cookie in the controller's cookie
 * store. The login screen is reached from the landing header, or started with intent extras that
 * name the screen to open next. Helpers type the credentials, count login requests in the server
 * log, and read which drawable the header button shows. Validation cases check that bad input
 * never produces a request, and logoff is checked by asking for cards afterwards and expecting an
 * error.
 */
package com.lanvarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageButton;

import com.lanvarel.android.activity.LandingActivity;
import com.lanvarel.android.activity.LoginActivity;
import com.lanvarel.android.activity.ReserveActivity;
import com.lanvarel.android.adapter.LocalDataStore;
import com.lanvarel.android.controller.Controller;
import com.lanvarel.android.http.ServerCommunicationHandler;
import com.lanvarel.android.http.ServerCommunicationListener;
import com.lanvarel.android.model.MovieDetail;
import com.lanvarel.android.utils.RuntimeCache;

import java.util.HashMap;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

/** Logging in from the header (or for the screen asked for), and logging off. */
public class LoginTest extends Phone {

	/**
	 * Returns the login activity that the header button starts.
	 */
	static LoginActivity openLogin(LandingActivity landing) throws Exception {
		click(landing, R.id.login_button);
		return next();
	}

	static void logIn(Activity login, String email, String password) {
		type(login, R.id.txt_box_email_address, email);
		type(login, R.id.txt_box_password, password);
		click(login, R.id.btn_login);
	}

	/**
	 * Runs the main looper's pending tasks after the click, so the click's effects are done before
	 * the test checks them.
	 */
	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private long loginRequests() {
		return server.requests().stream().filter(r -> r.endsWith("/api/Account/Login")).count();
	}

	/**
	 * The resource ID the header button's image was created from, which tells the login image from
	 * the logoff one.
	 */
	private static int headerImage(LandingActivity landing) {
		return shadowOf(((ImageButton) landing.findViewById(R.id.login_button)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * The session cookie is the one with this name. Its value is what LocalDataStore keeps as the
	 * auth token, as the stale-token test checks.
	 */
	private static boolean hasSessionCookie() {
		for (Cookie cookie : Controller.getController().getCookieStore().getCookies())
			if (cookie.getName().equals(".Redbox"))
				return true;
		return false;
	}

	/** Logs in from the landing screen's header and comes back to the landing screen. */
	private static void logInFromHeader(LandingActivity landing) throws Exception {
		LoginActivity login = openLogin(landing);
		logIn(login, "renter@example.com", "popcorn1");
		waitUntil(login::isFinishing);
		// Resuming the landing screen by hand is what brings the header image up to date for the
		// checks that follow.
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(landing);
	}

	@Test
	public void headerLoginChecksTheFieldsThenLogsIn() throws Exception {
		LandingActivity landing = launch();
		LoginActivity login = openLogin(landing);
		// An address with no domain ending and an empty password each get their alert. The third
		// try, with spaces around the email, is accepted, so the email is trimmed.
		logIn(login, "renter@example", "popcorn1");
		assertEquals(string(R.string.invalidEmailMessage), alertMessage());
		closeAlert();
		logIn(login, "renter@example.com", "");
		assertEquals(string(R.string.noPasswordMessage), alertMessage());
		closeAlert();
		logIn(login, " renter@example.com ", "popcorn1");
		waitUntil(login::isFinishing);
		assertTrue(RuntimeCache.LOGGED_IN && LocalDataStore.getInstance(login).isLoggedIn() && hasSessionCookie());
		// Exactly one login request went out across the three tries, and a plain header login
		// starts no further screen.
		assertEquals(1, loginRequests());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(landing);
		assertEquals(R.drawable.btn_logoff, headerImage(landing));
	}

	@Test
	public void loginAskedForByTheDetailScreenOpensTheReserveScreen() throws Exception {
		launch();
		// the extras MovieDetailActivity sends when a logged-out user reserves
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
		// NEXT_ACTIVITY names the screen to open after login, and NEXT_ACTIVITY_PARAMS the extras
		// passed on to it. The MovieDetail built from ID 103 must arrive in the reserve screen's
		// intent.
		intent.putExtra(LoginActivity.NEXT_ACTIVITY, ReserveActivity.class);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("moviedetail.obj", new MovieDetail(new JSONObject("{\"ID\":103}")));
		intent.putExtra(LoginActivity.NEXT_ACTIVITY_PARAMS, params);
		LoginActivity login = start(intent);
		logIn(login, "renter@example.com", "popcorn1");
		Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the one-element array keeps it
		// from the poll that found it.
		waitUntil(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
		assertEquals(ReserveActivity.class.getName(), started[0].getComponent().getClassName());
		assertEquals(103, ((MovieDetail) started[0].getSerializableExtra("moviedetail.obj")).getId());
		assertTrue(login.isFinishing() && RuntimeCache.LOGGED_IN);
	}

	@Test
	public void aNewSessionCookieReplacesTheOneSavedByAnEarlierRun() throws Exception {
		// A stale token and a logged-in state are saved before launch. After a new login the store
		// must hold exactly one session cookie, whose value equals the stored token, so the new
		// cookie replaced the old one rather than sitting beside it.
		LocalDataStore saved = LocalDataStore.getInstance(RuntimeEnvironment.getApplication());
		saved.setAuthToken("stale");
		saved.setLogInState(true);
		launch();
		LoginActivity login = start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		logIn(login, "renter@example.com", "popcorn1");
		waitUntil(login::isFinishing);
		// Joins every session cookie's value with ";". One cookie gives its value followed by ";",
		// while two would give two parts and fail the comparison.
		String sessions = "";
		for (Cookie cookie : Controller.getController().getCookieStore().getCookies())
			sessions += cookie.getName().equals(".Redbox") ? cookie.getValue() + ";" : "";
		assertEquals(saved.getAuthToken() + ";", sessions);
	}

	@Test
	public void aWrongPasswordOrAnUnreadableAnswerShowsItsDialogAndALoginAfterACancelIsAnswered() throws Exception {
		LoginActivity login = openLogin(launch());
		// A wrong password leaves every login marker unset and the screen open.
		logIn(login, "renter@example.com", "popcorn2");
		assertEquals(string(R.string.login_failed_msg), alertMessage());
		assertFalse(RuntimeCache.LOGGED_IN || login.isFinishing() || hasSessionCookie());
		closeAlert();
		// The server is set to answer the login POST with an object whose d member is empty, which
		// the screen must report with the json_error alert.
		server.answer("POST /api/Account/Login", "{\"d\":{}}");
		logIn(login, "renter@example.com", "popcorn1");
		assertEquals(string(R.string.json_error), alertMessage());
		closeAlert();
		login.connectionAborted(); // as a request cancelled from the spinner reports it
		// After connectionAborted is called directly, a further login must still complete and
		// finish the screen.
		logIn(login, "renter@example.com", "popcorn1");
		waitUntil(login::isFinishing);
	}

	@Test
	public void anEmptyEmailAndPasswordsOutsideSixToTwelveAreNotSent() throws Exception {
		LoginActivity login = openLogin(launch());
		// A blank email counts as empty. Passwords of 5 and 13 characters are refused before
		// sending, while one of 12 characters is sent and fails only at the server.
		logIn(login, "  ", "popcorn1");
		assertEquals(string(R.string.noEmailMessage), alertMessage());
		closeAlert();
		logIn(login, "renter@example.com", "corn5");
		assertEquals(string(R.string.invalidPassMessage), alertMessage());
		closeAlert();
		logIn(login, "renter@example.com", "popcornpopc13");
		assertEquals(string(R.string.invalidPassMessage), alertMessage());
		closeAlert();
		assertEquals(0, loginRequests());
		logIn(login, "renter@example.com", "popcornpop12");
		assertEquals(string(R.string.login_failed_msg), alertMessage());
		assertEquals(1, loginRequests());
	}

	@Test
	public void headerLogOffAsksThenDropsTheSession() throws Exception {
		LandingActivity landing = launch();
		logInFromHeader(landing);
		click(landing, R.id.login_button);
		assertEquals(string(R.string.log_off_message), alertMessage());
		// The negative button keeps the session. The positive one clears the flag, the stored
		// state and the cookie, and switches the header back to the login image.
		click((AlertDialog) latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(RuntimeCache.LOGGED_IN && hasSessionCookie());
		click(landing, R.id.login_button);
		alertMessage();
		click((AlertDialog) latestDialog(), DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> headerImage(landing) == R.drawable.btn_login);
		assertFalse(RuntimeCache.LOGGED_IN || LocalDataStore.getInstance(landing).isLoggedIn() || hasSessionCookie());
		final String[] answer = new String[1];
		// A cards request after logoff must end in connectionError rather than data; the array
		// lets the anonymous listener record which callback ran.
		ServerCommunicationHandler.getInstance().getCards(new ServerCommunicationListener() {
			public void connectionAborted() {
			}

			public void connectionError(int errorCode) {
				answer[0] = "error";
			}

			public void dataReceived(byte[] data) {
				answer[0] = "data";
			}

			public void status(int event, int percent) {
			}
		});
		waitUntil(() -> answer[0] != null);
		assertEquals("error", answer[0]);
	}
}
