/*
 * Drives the account screens against the fake server from Phone: creating an account with a
 * captcha, resetting a forgotten password, and replacing a temporary password. Each test launches
 * the app, opens login through LoginTest helpers, and checks the alert text of each validation
 * step before the request that succeeds. server.answer overrides a path's reply. The tests rely on
 * that override reaching only the next matching request, because the click after it gets the
 * server's usual answer.
 */
package com.lanvarel.android;

import static com.lanvarel.android.LoginTest.logIn;
import static com.lanvarel.android.LoginTest.openLogin;
import static com.lanvarel.android.LoginTest.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.lanvarel.android.activity.ChangePasswordActivity;
import com.lanvarel.android.activity.CreateAccountActivity;
import com.lanvarel.android.activity.ForgotPasswordActivity;
import com.lanvarel.android.activity.LoginActivity;
import com.lanvarel.android.utils.RuntimeCache;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Creating an account, a forgotten password, changing a temporary password. */
public class AccountTest extends Phone {

	/** The Hc of the captcha image fetched last. */
	private String lastHc() {
		// Scans from newest to oldest, so a refreshed captcha wins over the first one; a request
		// ending in /Account/Captcha/abc.png yields abc, and null comes back when no captcha image
		// was requested.
		List<String> requests = server.requests();
		for (int i = requests.size() - 1; i >= 0; i--)
			if (requests.get(i).contains(" /Account/Captcha/"))
				return requests.get(i).replaceAll(".*/Account/Captcha/(.*)\\.png$", "$1");
		return null;
	}

	private static Bitmap bitmap(ImageView image) {
		// Stays null until a BitmapDrawable is set, which lets waitUntil poll for the captcha
		// image to arrive.
		return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
	}

	private static ForgotPasswordActivity forgotPassword(LoginActivity login, String email) throws Exception {
		click(login, R.id.forgotpassword);
		ForgotPasswordActivity forgot = next();
		type(forgot, R.id.email_address, email);
		click(forgot, R.id.resetbutton);
		return forgot;
	}

	@Test
	public void createAccountShowsACaptchaChecksTheFieldsAndLogsIn() throws Exception {
		LoginActivity login = openLogin(launch());
		click(login, R.id.createAccountBtnImg);
		// Taken as a for-result start so the creation screen's result code can be fed back to
		// login at the end.
		IntentForResult sent = shadowOf(login).getNextStartedActivityForResult();
		CreateAccountActivity create = start(sent.intent);
		ImageView image = (ImageView) create.findViewById(R.id.captchaimage);
		waitUntil(() -> bitmap(image) != null);
		// The first bitmap is kept so a later identity comparison can tell that a new captcha has
		// replaced it.
		Bitmap first = bitmap(image);
		type(create, R.id.txt_box_email_address, "new.renter@example.com");
		type(create, R.id.txt_box_password, "matinee1");
		type(create, R.id.txt_box_password2, "matinee2");
		click(create, R.id.create_account_button);
		// Password mismatch is reported before the empty captcha is, so the fields are checked in
		// this order.
		assertEquals(string(R.string.diffPassMessage), alertMessage());
		closeAlert();
		type(create, R.id.txt_box_password2, "matinee1");
		click(create, R.id.create_account_button);
		assertEquals(string(R.string.entercode), alertMessage());
		closeAlert();
		type(create, R.id.txt_box_captcha, "abcde");
		click(create, R.id.create_account_button);
		// This text comes back from the server for a wrong code, not from a local check.
		assertEquals("The characters you entered did not match the picture. Please try again.", alertMessage());
		closeAlert();
		// A rejected code makes the screen load a new captcha, and its code belongs to the newest
		// Hc.
		waitUntil(() -> bitmap(image) != first);
		// The fake server maps each Hc to its code, so the right answer is typed without reading
		// the image.
		type(create, R.id.txt_box_captcha, server.captchaCode(lastHc()));
		click(create, R.id.create_account_button);
		waitUntil(create::isFinishing);
		assertTrue(RuntimeCache.LOGGED_IN);
		// Returning the creation result shows that login closes itself after an account is made.
		shadowOf(login).receiveResult(sent.intent, shadowOf(create).getResultCode(), null);
		assertTrue(login.isFinishing());
	}

	@Test
	public void forgotPasswordConfirmsOnlyAKnownEmail() throws Exception {
		LoginActivity login = openLogin(launch());
		// An empty d object answers the reset just once, so the first click below sees it.
		server.answer("POST /api/Account/ResetPassword", "{\"d\":{}}");
		ForgotPasswordActivity forgot = forgotPassword(login, "nobody@example.com");
		// The empty reply is shown as a JSON error, not as a confirmation.
		assertEquals(string(R.string.json_error), alertMessage());
		closeAlert();
		// The same unknown email again, now answered by the server's own rule.
		click(forgot, R.id.resetbutton);
		assertEquals("Email not found", alertMessage());
		closeAlert();
		// Neither failure closes the screen, so the user can correct the email.
		assertFalse(forgot.isFinishing());
		forgot.connectionAborted(); // as a request cancelled from the spinner reports it
		type(forgot, R.id.email_address, "renter@example.com");
		click(forgot, R.id.resetbutton);
		assertEquals(string(R.string.alert_message_reset_password_confirm), alertMessage());
		// A reset confirms by email only; it does not log the user in.
		assertFalse(RuntimeCache.LOGGED_IN);
		// The server now holds a temporary password for the known email.
		assertNotNull(server.temporaryPassword("renter@example.com"));
		closeAlert();
		assertTrue(forgot.isFinishing());
	}

	@Test
	public void aTemporaryPasswordMustBeChangedAndTheNewOneLogsIn() throws Exception {
		LoginActivity login = openLogin(launch());
		forgotPassword(login, "renter@example.com");
		alertMessage();
		closeAlert();
		// Logging in with the temporary password opens the change screen, and the user is still
		// not logged in.
		logIn(login, "renter@example.com", server.temporaryPassword("renter@example.com"));
		ChangePasswordActivity change = next();
		assertFalse(RuntimeCache.LOGGED_IN);
		type(change, R.id.password, "matinee1");
		// Passwords that differ only in letter case still count as different.
		type(change, R.id.repassword, "Matinee1");
		click(change, R.id.resetbutton);
		assertEquals(string(R.string.diffPassMessage), alertMessage());
		closeAlert();
		// Matching but too short, so the length rule is checked after the match.
		type(change, R.id.password, "mati");
		type(change, R.id.repassword, "mati");
		click(change, R.id.resetbutton);
		assertEquals(string(R.string.invalidPassMessage), alertMessage());
		closeAlert();
		type(change, R.id.password, "matinee1");
		type(change, R.id.repassword, "matinee1");
		// Forces one JSON error before the real change is sent.
		server.answer("POST /api/Account/ChangePassword", "{\"d\":{}}");
		click(change, R.id.resetbutton);
		assertEquals(string(R.string.json_error), alertMessage());
		closeAlert();
		change.connectionAborted(); // as a request cancelled from the spinner reports it
		click(change, R.id.resetbutton);
		assertEquals("Password Changed", alertMessage());
		closeAlert();
		assertTrue(change.isFinishing());
		// After the change, the temporary password no longer exists on the server.
		assertNull(server.temporaryPassword("renter@example.com"));
		// A fresh login screen accepts the new password, and finishing it shows that the login
		// succeeded.
		LoginActivity again = start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		logIn(again, "renter@example.com", "matinee1");
		waitUntil(again::isFinishing);
	}
}
