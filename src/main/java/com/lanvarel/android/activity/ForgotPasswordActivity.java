/*
 * Asks the server to start a password reset for an entered email. The button checks that the
 * address is not empty and matches a local pattern. It then clears aborted, calls resetPassword
 * with this activity as the listener and shows a spinner. dataReceived reads d.success. On true, a
 * confirmation alert's button closes the screen. On false, an "Email not found" alert only
 * dismisses itself. Any exception while reading the reply shows the json_error alert.
 */
package com.lanvarel.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvarel.android.http.ServerCommunicationHandler;
import com.lanvarel.android.http.ServerCommunicationListener;
import com.lanvarel.android.utils.RBLogger;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class ForgotPasswordActivity extends RBBaseActivity implements
		ServerCommunicationListener {
	ImageView reset;
	TextView email;
	String getemail;
	/**
	 * Set by connectionAborted and cleared when the reset button sends a new request. Only
	 * dataReceived checks it.
	 */
	private boolean aborted = false;
	boolean validEmail;

	@Override
	public void connectionAborted() {
		aborted = true;

	}

	@Override
	public void connectionError(int err) {
		// Shows the error for any code, even after connectionAborted.
		showConnectionError(err);

	}

	@Override
	public void dataReceived(final byte[] data) {
		if (aborted)
			return;

		// This log decodes with the platform default charset. The parse below uses UTF-8.
		RBLogger.d(this, "Data received :" + new String(data));
		try {
			final String response = new String(data, "UTF-8");
			JSONObject reader = new JSONObject(response);
			RBLogger.d(this, "Post data :" + response);
			final boolean result = reader.getJSONObject("d").getBoolean(
					"success");
			if (result) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						// removeDialog discards the spinner, so the next showDialog builds it again.
						removeDialog(DIALOG_PROGRESS_SPINNER);
						AlertDialog.Builder builder = new AlertDialog.Builder(
								ForgotPasswordActivity.this);
						builder.setMessage(getString(R.string.alert_message_reset_password_confirm));
						builder.setPositiveButton(getString(R.string.exit),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										arg0.dismiss();
										finish();

									}
								});
						builder.create().show();

					}
				});
			} else {
				handler.post(new Runnable() {

					@Override
					public void run() {
						// The spinner is discarded here too, so the next showDialog builds a new
						// one.
						removeDialog(DIALOG_PROGRESS_SPINNER);
						AlertDialog.Builder builder = new AlertDialog.Builder(
								ForgotPasswordActivity.this);
						builder.setMessage("Email not found");
						builder.setPositiveButton(getString(R.string.exit),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										arg0.dismiss();

									}
								});
						builder.create().show();

					}
				});
			}
		} catch (Exception e) {
			// Catching Exception routes encoding errors, JSON errors and any other failure while
			// reading the reply to the same json_error alert.
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS_SPINNER);
					alertBoxMsg = getString(R.string.json_error);
					showDialog(DIALOG_ALERT);
				}
			});
		}
	}

	@Override
	public void onConfigurationChanged(Configuration arg0) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		super.onConfigurationChanged(arg0);
	}

	@Override
	protected void onResume() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgotpassword);

		reset = (ImageView) findViewById(R.id.resetbutton);
		email = (TextView) findViewById(R.id.email_address);

		email.requestFocus();

		reset.setOnClickListener(new OnClickListener() {

			// Declared on the listener, so onClick resolves isEmailValid to this method. The
			// pattern is compiled on every call.
			private boolean isEmailValid(String address) {
				return Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$",
						Pattern.CASE_INSENSITIVE).matcher(address).matches();
			}

			@Override
			public void onClick(View v) {
				String email_address = email.getText().toString();
				// TextView.length() is the length of the field's text, so this is the same test as
				// email_address.length() > 0.
				if (email.length() > 0) {
					if (isEmailValid(email_address)) {
						RBLogger.d(this, "Valid Email");
						// The flag is cleared before the request is sent, so the reply to this
						// request is handled.
						aborted = false;
						ServerCommunicationHandler.getInstance()
								.resetPassword(ForgotPasswordActivity.this,
										email.getText().toString());
						showDialog(DIALOG_PROGRESS_SPINNER);
						progressDialog.setMessage("Validating");
					} else {
						RBLogger.d(this, "Invalid Email");
						alertBoxMsg = getString(R.string.invalidEmailMessage);
						showDialog(DIALOG_ALERT);
					}
				} else {
					RBLogger.d(this, "No Email");
					alertBoxMsg = getString(R.string.noEmailMessage);
					showDialog(DIALOG_ALERT);
				}

			}

		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The back key finishes the screen, and the event is still passed on to
			// super.onKeyDown.
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void status(int event, int percent) {

	}

}
