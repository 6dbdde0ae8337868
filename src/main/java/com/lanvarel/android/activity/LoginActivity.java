/*
 * Runs the login screen: the login button checks the typed email and password, then sends them
 * through ServerCommunicationHandler with this activity as the listener for the reply.
 * dataReceived parses the reply and posts every UI change through the inherited handler, where a
 * success records the logged-in state and a failure or bad JSON shows an alert. After a successful
 * login, or when account creation returns result code 11, the screen finishes and opens the
 * activity named by the NEXT_ACTIVITY extra, copying in the extras from the NEXT_ACTIVITY_PARAMS
 * map. The aborted flag is shared between the callbacks and the login button.
 */
package com.lanvarel.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanvarel.android.R;
import com.lanvarel.android.adapter.LocalDataStore;
import com.lanvarel.android.http.ServerCommunicationHandler;
import com.lanvarel.android.http.ServerCommunicationListener;
import com.lanvarel.android.utils.RBLogger;
import com.lanvarel.android.utils.RuntimeCache;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the Login screen of the application. It prompts the user for the
 * registered email address and password and sends to server for authentication
 * 
 */
public class LoginActivity extends RBBaseActivity implements ServerCommunicationListener {
	ImageButton btnCreateAccount;
	TextView txtEmailAddress;
	TextView txtPassword;
	/**
	 * Set to 11 in onCreate and passed to startActivityForResult when CreateAccountActivity is
	 * opened.
	 */
	int requestCode;
	View btnLogin;
	View forgotpassword;
	/**
	 * Intent extra key whose value is the Class to open after a successful login or account
	 * creation; if it is absent the screen just finishes.
	 */
	public final static String NEXT_ACTIVITY = "nextactivity.class";
	/**
	 * Intent extra key for a HashMap<String, Serializable> whose entries are copied one by one as
	 * extras into the intent for the NEXT_ACTIVITY class.
	 */
	public final static String NEXT_ACTIVITY_PARAMS = "nextactivity.params";
	/**
	 * Set once the connection is aborted, and cleared when the login button sends a new request.
	 * Until then, errors and late responses are dropped, so no dialog or navigation follows an abort.
	 */
	private boolean aborted = false;

	@Override
	public void connectionAborted() {
		aborted = true;
	}

	@Override
	public void connectionError(final int errorId) {
		if (aborted) {
			return;
		}
		showConnectionError(errorId);
	}

	@Override
	public void status(final int total, final int percent) {
		// Progress is only logged; the spinner shows a fixed message rather than a percentage.
		RBLogger.d(this, "Percent :" + percent);
	}

	@Override
	public void dataReceived(byte[] data) {
		if (aborted) {
			return;
		}
		RBLogger.d(this, "Data received :" + new String(data));
		JSONObject json;
		try {
			// The reply is a UTF-8 JSON object with the result under "d", e.g.
			// {"d":{"success":true,"mustChange":false}}. If "d" or "success" is missing, the
			// JSONException replaces the progress dialog with the json_error alert.
			json = new JSONObject(new String(data, "UTF-8"));
			json = json.getJSONObject("d");
			boolean success = json.getBoolean("success");
			// mustChange is optional and defaults to false, so {"d":{"success":true}} takes the
			// normal logged-in path.
			boolean mustChange = json.has("mustChange") ? json.getBoolean("mustChange") : false;
			if (success) {
				RBLogger.d(this, "Login scuessful");
				final boolean mustChangeFinal = mustChange;
				// The dialog and navigation work is posted to the handler rather than run inside
				// this callback.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_PROGRESS_SPINNER);
						// A forced password change opens ChangePasswordActivity without setting
						// RuntimeCache.LOGGED_IN or the stored log-in state, and it skips the
						// NEXT_ACTIVITY forwarding.
						if (mustChangeFinal) {
							Intent i = new Intent(LoginActivity.this, ChangePasswordActivity.class);
							startActivity(i);
							finish();
							return;
						}
						// Both the in-memory flag and the LocalDataStore state are set, so later
						// checks see the same login.
						RuntimeCache.LOGGED_IN = true;
						LocalDataStore.getInstance(LoginActivity.this).setLogInState(true);
						// finish() only marks the activity to close, so getIntent() below still
						// returns the extras used for forwarding.
						finish();
						Class cls = (Class) getIntent().getSerializableExtra(LoginActivity.NEXT_ACTIVITY);
						if (cls != null) {
							Intent i = new Intent(LoginActivity.this, cls);
							HashMap<String, Serializable> map = (HashMap<String, Serializable>) getIntent().getSerializableExtra(
								LoginActivity.NEXT_ACTIVITY_PARAMS);
							// Each map entry becomes an extra with the same key, e.g. {"storeId":
							// 5} gives the next intent an extra "storeId" of 5.
							Iterator<String> keys = map.keySet().iterator();
							while (keys.hasNext()) {
								String key = keys.next();
								i.putExtra(key, map.get(key));
							}
							startActivity(i);
						}
					}
				});
			}
			else {
				handler.post(new Runnable() {
					@Override
					public void run() {
						RBLogger.d(this, "Login failed");
						removeDialog(DIALOG_PROGRESS_SPINNER);
						// A rejected login clears both login flags and leaves this screen open so
						// the user can try again after dismissing the alert.
						RuntimeCache.LOGGED_IN = false;
						LocalDataStore.getInstance(LoginActivity.this).setLogInState(false);
						AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
						builder.setMessage(getString(R.string.login_failed_msg));
						builder.setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				});
			}

		}
		catch (UnsupportedEncodingException e) {
			// An encoding failure is only logged and makes no dialog change.
			e.printStackTrace();
			RBLogger.d(this, "Exception : " + e.getMessage());
		}
		catch (JSONException e) {
			e.printStackTrace();
			RBLogger.d(this, "Exception : " + e.getMessage());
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity_layout);
		requestCode = 11;

		txtEmailAddress = (TextView) findViewById(R.id.txt_box_email_address);
		txtPassword = (TextView) findViewById(R.id.txt_box_password);

		btnCreateAccount = (ImageButton) findViewById(R.id.createAccountBtnImg);
		btnCreateAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(LoginActivity.this, CreateAccountActivity.class);
				startActivityForResult(intent, requestCode);

			}
		});

		btnLogin = findViewById(R.id.btn_login);

		// set on click listener on this button
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The email is trimmed but the password is not, so leading or trailing spaces
				// count as part of the password.
				String emailStr = txtEmailAddress.getText().toString().trim();
				String passwordStr = txtPassword.getText().toString();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txtEmailAddress.getWindowToken(), 0);
				// The checks run in order (email present, email valid, password present, password
				// valid); the first one that fails shows its own message, and a request is sent
				// only when all four pass.
				if (emailStr.length() > 0) {
					if (isEmailValid(emailStr)) {
						RBLogger.d(this, "Valid Email");

						if (passwordStr.length() > 0) {
							if (isPasswordValid(passwordStr)) {

								RBLogger.d(this, "Valid password");
								// Cleared before the new request so that its reply and errors are
								// handled again after an earlier abort.
								aborted = false;
								ServerCommunicationHandler.getInstance().makeLoginRequest(LoginActivity.this, emailStr, passwordStr);
								showDialog(DIALOG_PROGRESS_SPINNER);
								// This relies on progressDialog having been created by
								// showDialog(DIALOG_PROGRESS_SPINNER) just above.
								progressDialog.setMessage(getText(R.string.loading_login_message));

							}
							else {

								RBLogger.d(this, "Invalid password");
								// alertBoxMsg must be set before showDialog(DIALOG_ALERT), because that
								// dialog displays it.
								alertBoxMsg = getString(R.string.invalidPassMessage);
								showDialog(DIALOG_ALERT);
							}
						}
						else {
							RBLogger.d(this, "No password entered");
							alertBoxMsg = getString(R.string.noPasswordMessage);
							showDialog(DIALOG_ALERT);
						}
					}
					else {
						RBLogger.d(this, "Invalid Email");
						alertBoxMsg = getString(R.string.invalidEmailMessage);
						showDialog(DIALOG_ALERT);
					}
				}
				else {

					RBLogger.d(this, "No Email");
					alertBoxMsg = getString(R.string.noEmailMessage);
					showDialog(DIALOG_ALERT);
				}

			}
		}); // onClick end

		forgotpassword = findViewById(R.id.forgotpassword);
		forgotpassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
				startActivity(intent);
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The switch is on resultCode, not requestCode; only result 11 from account creation
		// forwards and closes the screen, and any other result leaves it open.
		switch (resultCode) {

			// account created
			case 11:
				Class cls = (Class) getIntent().getSerializableExtra(LoginActivity.NEXT_ACTIVITY);
				if (cls != null) {
					Intent i = new Intent(LoginActivity.this, cls);
					HashMap<String, Serializable> map = (HashMap<String, Serializable>) getIntent().getSerializableExtra(LoginActivity.NEXT_ACTIVITY_PARAMS);
					Iterator<String> keys = map.keySet().iterator();
					while (keys.hasNext()) {
						String key = keys.next();
						i.putExtra(key, map.get(key));
					}
					startActivity(i);
				}
				// The screen closes after account creation whether or not a next activity was
				// given.
				finish();
				break;

		}

	}

	/**
	 * This method is used to toggle the soft keyboard when the device
	 * orientation changed
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED toggling switches the keyboard state on each configuration change.
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * This method is used to toggle the soft keyboard when app is in background
	 * and again comes to foreground
	 */
	@Override
	protected void onResume() {
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The same forced toggle runs every time the screen returns to the foreground.
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		super.onResume();
	}

}
