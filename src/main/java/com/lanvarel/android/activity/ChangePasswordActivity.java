/*
 * Lets the user set a new password. The button checks the two fields, then sends the password
 * through ServerCommunicationHandler.changePassword with this activity as the listener, and shows
 * a spinner. dataReceived reads d.success from the reply and posts its dialog work to handler. On
 * true, the login state is set and an alert's button closes the screen. On false, an alert only
 * dismisses itself, so the user can try again. The aborted flag links connectionAborted, the two
 * reply callbacks and the click handler that clears it.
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
import android.widget.TextView;

import com.lanvarel.android.adapter.LocalDataStore;
import com.lanvarel.android.http.AsyncHttpConnectionHandler;
import com.lanvarel.android.http.ServerCommunicationHandler;
import com.lanvarel.android.http.ServerCommunicationListener;
import com.lanvarel.android.utils.RBLogger;
import com.lanvarel.android.utils.RuntimeCache;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that sends a new password to the server once both fields match and pass isPasswordValid. The
 * server's reply comes back through the listener methods below.
 */
public class ChangePasswordActivity extends RBBaseActivity implements  ServerCommunicationListener {
	
	TextView password;
	TextView repassword;
	View changePasswordButton;
	InputMethodManager inputMgr;
	/**
	 * Set by connectionAborted and cleared when the button sends a new request. Until then, error
	 * and data callbacks for this screen do nothing.
	 */
	private boolean aborted = false;
	
	@Override
	public void connectionAborted() {
		// Only sets the flag. The spinner shown by the click handler is not dismissed here.
		aborted = true;
	}

	@Override
	public void connectionError(int err) {
		if(aborted)
			return;
		// showConnectionError reports the error on screen. The log line adds the text that
		// AsyncHttpConnectionHandler.getMessage gives for the same code.
		showConnectionError(err);

		RBLogger.e(this, "error: "
				+ AsyncHttpConnectionHandler.getMessage(err));
	}

	@Override
	public void dataReceived(final byte[] data) {
		if(aborted)
			return;
		// The log uses the platform's default charset. Parsing, on the next line, decodes the
		// bytes as UTF-8.
		RBLogger.d(this, "Data received :" + new String (data));
		try {
			// Every Java platform must support UTF-8, so the UnsupportedEncodingException branch
			// below is not expected to run.
			final String response = new String(data, "UTF-8");
			JSONObject reader = new JSONObject(response);
			RBLogger.d(this, "Post data :" + response);
			// If "d" or "success" is missing, a JSONException is thrown and caught below. Neither
			// branch then runs; the catch replaces the spinner with the json_error alert.
			final boolean result =  reader.getJSONObject("d").getBoolean("success");
			if(result)
			{
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// result is true on this path, so the in-memory flag and the stored login
						// state both end up true.
						RuntimeCache.LOGGED_IN = true;
						LocalDataStore.getInstance(ChangePasswordActivity.this).setLogInState(result);
						dismissDialog(DIALOG_PROGRESS_SPINNER);
						AlertDialog.Builder builder = new AlertDialog.Builder(ChangePasswordActivity.this);
						builder.setMessage("Password Changed");
						builder.setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								arg0.dismiss();
								// The screen closes only after the user confirms the alert.
								finish();
								
							}
						});
						builder.create().show();
					}
				});
			}else
			{
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						dismissDialog(DIALOG_PROGRESS_SPINNER);
						AlertDialog.Builder builder = new AlertDialog.Builder(ChangePasswordActivity.this);
						builder.setMessage("Error Changing Password");
						builder.setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// Only the alert closes. The screen and both typed fields stay, so
								// the user can change them and press the button again.
								arg0.dismiss();
								
							}
						});
						builder.create().show();
						
					}
				});
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			RBLogger.d(this, "Exception : " + e.getMessage());
		} catch (JSONException e) {
			e.printStackTrace();
			RBLogger.d(this, "Exception : " + e.getMessage());
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					dismissDialog(DIALOG_PROGRESS_SPINNER);
					alertBoxMsg = getString(R.string.json_error);
					showDialog(DIALOG_ALERT);
				}
			});
		}
	}


	@Override
	public void onConfigurationChanged(Configuration arg0) {
		InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		// Asks the input method to toggle the soft keyboard with SHOW_FORCED after each
		// configuration change handled here.
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		super.onConfigurationChanged(arg0);
	}
	

	@Override
	protected void onResume() {
		// onResume checks the manager for null before toggling the keyboard.
		InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		if(mgr != null)
			mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password);
		password = (TextView)findViewById(R.id.password);
		repassword = (TextView)findViewById(R.id.repassword);
		changePasswordButton  = findViewById(R.id.resetbutton);
		inputMgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		password.requestFocus();
		
		changePasswordButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// compareTo() == 0 is exact, case-sensitive equality. Two empty fields pass this
				// check and are left to isPasswordValid.
				if(password.getText().toString().compareTo(repassword.getText().toString()) == 0)
				{
					//Passwords match
					if(isPasswordValid(password.getText().toString()))
					{
						// The request goes out before the spinner is shown. Its message is set right
						// after it is shown.
						aborted = false;
						ServerCommunicationHandler.getInstance().changePassword(ChangePasswordActivity.this, password.getText().toString());
						showDialog(DIALOG_PROGRESS_SPINNER);
						progressDialog.setMessage("Validating");
					}else
					{
						RBLogger.d(this, "Passwords invalid");
						alertBoxMsg = getText(R.string.invalidPassMessage).toString();
						showDialog(DIALOG_ALERT);
						
					}
				}else
				{
					RBLogger.d(this, "Passwords do not match");
					alertBoxMsg = getText(R.string.diffPassMessage).toString();
					showDialog(DIALOG_ALERT);
				}
				
			}

			
		});
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// The back key finishes the screen, and the event is still passed on to
				// super.onKeyDown.
				finish();
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Progress updates from the connection are ignored.
	 */
	@Override
	public void status(int event, int percent) {
		
	}
}
