/*
 * Shared base for the app's screens. On create it registers an uncaught-exception logger in debug
 * mode, creates a UI-thread Handler, and passes this activity as context to the movie service and
 * the kiosk database adapters. onCreateDialog builds each managed dialog from its integer id,
 * reading alertBoxMsg, alertBoxTitle and connectionErrorMessage, so these fields must be set
 * before showDialog is called. onResume and onPause keep the activityShowing flag current, and
 * showConnectionError uses it so that error dialogs appear only while the screen is in the
 * foreground.
 */
package com.lanvarel.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.lanvarel.android.adapter.DisableLocationUpdateListener;
import com.lanvarel.android.adapter.FavKioskDBAdapter;
import com.lanvarel.android.adapter.MovieService;
import com.lanvarel.android.adapter.SelectedKioskDBAdapter;
import com.lanvarel.android.http.AndroidNetworkConnectivityListener;
import com.lanvarel.android.http.AsyncHttpConnectionHandler;
import com.lanvarel.android.http.ConnectionManager;
import com.lanvarel.android.utils.CustomExceptionHandler;
import com.lanvarel.android.utils.RBHandler;
import com.lanvarel.android.utils.RBLogger;
import com.lanvarel.android.utils.RuntimeCache;

import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The base activity of the RedBox app
 * 
 */
public class RBBaseActivity extends Activity{
	
	/**
	 * To show progress dialog notifying progress status
	 */
	public static final int DIALOG_PROGRESS_BAR = 1;
	
	/**
	 * To show progress dialog without progress status
	 */
	public static final int DIALOG_PROGRESS_SPINNER = 3;
	
	/**
	 * To show no network connection dialog which user can only exit
	 */
	public static final int DIALOG_CONNECTION_ERROR = 4;
	
	/**
	 * Movie successfully reserved 
	 */
	public static final int MOVIE_RESERVED = 5;
	
	/**
	 * Displays movie reservation failed with time out error or some error
	 */
	public static final int MOVIE_RESERVATION_FAILED = 7;
	
	/**
	 * Error messages from server is shown with this dialog. On dismissing the dialog user will continue with other operations
	 */
	public static final int DIALOG_ALERT = 11;
	
	/**
	 * Asks the user to turn on location sources; Enable opens the system location settings and
	 * closes this activity.
	 */
	public static final int LOCATION_ALERT_DIALOG = 13;
	
	/**
	 * Reports that the location could not be determined; its only button removes the dialog.
	 */
	public static final int TIMEOUT_DIALOG = 17;
	
	/**
	 * Error messages from server is shown with this dialog. On dismissing the dialog user leaves current activity
	 */
	public static final int DIALOG_ALERT_FINISH = 27;
	
	/**
	 * Handler instance for the time
	 */
	Handler handler;
	
    /**
     * Dialog for showing previous operations and for displaying discription of current operations
     */
	ProgressDialog progressDialog;
	
	/**
	 * Dialog for showing error messages from server
	 */
	AlertDialog alertBox;
	
	
	/**
	 * Not read or written anywhere in this class.
	 */
	AlertDialog gpsAlertBox;
	/**
	 * Message to be shown in alert box dialog
	 */
	String alertBoxMsg;
	
	/**
	 * Title of alert box dialog
	 */
	String alertBoxTitle;
	
	/**
	 * Message to be shown in connection error dialog
	 */
	String connectionErrorMessage;
	
	/**
	 * Set in onResume and cleared in onPause, so it is true only while the activity is in the
	 * foreground; showConnectionError checks it before showing a dialog.
	 */
	boolean activityShowing = false;
	
	/**
	 * Cleared when the user cancels the spinner dialog.
	 */
	boolean locationUpdate = false;
	
	/**
	 * Cancelled when the spinner dialog is cancelled, if it has been set.
	 */
	Timer locTimer;
	
	/**
	 * Set through setDisableLocationUpdateListener; told to stop location updates when the spinner
	 * dialog is cancelled.
	 */
	private DisableLocationUpdateListener listener;
	
	/**
	 * Obtained in onCreate from the system location service.
	 */
	LocationManager mgr;
	
	/**
	 * These four helpers forward to RBLogger at debug, error, warning and info level, with this
	 * activity as the tag source.
	 */
	protected void d(String msg){
		RBLogger.d(this, msg);
	}
	
	protected void e(String msg){
		RBLogger.e(this, msg);
	}
	
	protected void w(String msg){
		RBLogger.w(this, msg);
	}
	
	protected void i(String msg){
		RBLogger.i(this, msg);
	}
	
	public boolean isEmailValid(String eMail) {
		RBLogger.d(this, "checking validy of email : "+eMail);
        Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(eMail);
        if (matcher.matches()) {
                return true;
        } else {
                return false;
        }
	}
	
	/**
	 * Accepts 6 to 12 characters: "abc123" (length 6) passes and "abcde" (length 5) fails. A null
	 * password throws NullPointerException.
	 */
	public boolean isPasswordValid(String password){
		if((password.length()>5)&&(password.length()<13)){
			return true;
		} else {
			return false;
		}
	}
	 
	/**
	 * Only logs the change before delegating to the default handling.
	 */
	public void onConfigurationChanged(Configuration newConfig){
		RBLogger.d(this, "Device Configuration Changed");
	    super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	if(RBLogger.DEBUG_MODE){
    		// Uncaught exceptions on any thread now go to CustomExceptionHandler, which is given a
    		// directory on external storage.
    		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler("/sdcard/redboxlogs"));
    	}
		// Created in onCreate on the main thread, so runnables posted to it run on the UI thread.
		// It is also handed to RBHandler.
		handler = new Handler();
		RBHandler.setHandler(handler);
		MovieService.setContext(this);
		FavKioskDBAdapter.setContext(this);
		SelectedKioskDBAdapter.setContext(this);
		mgr = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch(id) {
		case DIALOG_PROGRESS_BAR :
			// Managed dialogs are built only the first time an id is shown, until removeDialog(id)
			// is called. Each case therefore creates a new instance and stores it in the shared
			// field.
			progressDialog = new ProgressDialog(RBBaseActivity.this);
			// Not cancelable, so the back key cannot dismiss it.
			progressDialog.setProgress(1);
			progressDialog.setTitle(getString(R.string.downloading_titles));
			progressDialog .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;
		case DIALOG_PROGRESS_SPINNER:
			progressDialog = new ProgressDialog(RBBaseActivity.this);
			// Cancelling the spinner, for example with the back key, removes the dialog, shuts
			// down ConnectionManager and stops location work: it clears locationUpdate, cancels
			// locTimer and notifies the listener if either is set.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
	        	public void onCancel(DialogInterface dialog){
	        		RBLogger.d(this, "-----------------Aborted the progress-----------------");
	        		removeDialog(DIALOG_PROGRESS_SPINNER);
	        		ConnectionManager.getInstance().shutDown();
	        		locationUpdate = false;
	        		if(locTimer != null){
	        			locTimer.cancel();
	        		}
	        		if(listener != null){
	        			listener.locationUpdatesDisable();
	        		}
	        	}
	        });
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			dialog = progressDialog;
			break;
		case TIMEOUT_DIALOG:
			AlertDialog.Builder timeOutBuilder = new AlertDialog.Builder(this);
			timeOutBuilder.setMessage(getString(R.string.location_find_problem))
	       		 .setCancelable(false)
	       	     .setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
	       	           public void onClick(DialogInterface dialog, int id) {
	       	        	  removeDialog(TIMEOUT_DIALOG);
	       	           }
	       	   });
			dialog = timeOutBuilder.create();			
			break;
		case LOCATION_ALERT_DIALOG:
			AlertDialog.Builder locBuilder = new AlertDialog.Builder(this);
			locBuilder.setMessage(getString(R.string.loc_disabled_message))
	       		 .setCancelable(false)
	       		.setPositiveButton(getString(R.string.enable_locations), new DialogInterface.OnClickListener() {
	       	           public void onClick(DialogInterface dialog, int id) {
	       	        	  // The activity finishes right after launching the settings screen, so it
	       	        	  // will not receive the result of startActivityForResult.
	       	        	  Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	       	        	  startActivityForResult(intent,0);
	       	        	RBBaseActivity.this.finish();
	       	           }
	       })
	       .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	       	           public void onClick(DialogInterface dialog, int id) {
	       	        	  removeDialog(LOCATION_ALERT_DIALOG);
	       	           }
	       	   });
			dialog = locBuilder.create();
			break;
		case DIALOG_CONNECTION_ERROR:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Uses connectionErrorMessage as it is when the dialog is first built;
			// showConnectionError sets it before showing the dialog.
			builder.setMessage(connectionErrorMessage)
			       .setCancelable(false)
			       .setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   RBBaseActivity.this.finish();
				           }
				       });
			dialog = builder.create();
			break;
		case DIALOG_ALERT :
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setMessage(alertBoxMsg)
			       .setCancelable(false).setTitle(alertBoxTitle)
			       .setNeutralButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	  // Removing the dialog instead of only dismissing it means the next
				        	  // showDialog rebuilds it with the current alertBoxMsg and
				        	  // alertBoxTitle.
				        	  removeDialog(DIALOG_ALERT);
				           }
				       });
			// The same alertBox field is assigned in both alert cases, so it refers to whichever
			// alert dialog was created last.
			dialog = alertBox = builder1.create();
			break;
			
		case DIALOG_ALERT_FINISH :
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setMessage(alertBoxMsg)
			       .setCancelable(false).setTitle(alertBoxTitle)
			       .setNeutralButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   removeDialog(DIALOG_ALERT);
				        	   RBBaseActivity.this.finish();
				           }
				       });
			dialog = alertBox = builder2.create();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		activityShowing = false;
		d("Activity Paused");
		// RuntimeCache.isRunning is shared across screens: it is true while any activity based on
		// this class is resumed.
		RuntimeCache.isRunning =  false;
		// Network connectivity listening happens only while the activity is in the foreground, and
		// it restarts in onResume.
		AndroidNetworkConnectivityListener.getInstance().stopListening();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		activityShowing = true;
		RuntimeCache.isRunning =  true;
		AndroidNetworkConnectivityListener.getInstance().startListening(this);
	}
	
	/**
	 * The listener is called only from the spinner's cancel path; passing null turns off that
	 * notification.
	 */
	public void setDisableLocationUpdateListener(DisableLocationUpdateListener listener) {
		this.listener = listener;
	}
	
	/**
	 * This method can be called from any thread, because the UI work is posted to the handler,
	 * which belongs to the main thread. For example, ERROR_NO_CONTENT selects the server error
	 * message and then shows DIALOG_CONNECTION_ERROR.
	 */
	public void showConnectionError(int connectionError){
		switch(connectionError){
			case AsyncHttpConnectionHandler.ERROR_CONNECTION_ERROR:
				connectionErrorMessage = getString(R.string.no_network_msg);
				break;
			case AsyncHttpConnectionHandler.ERROR_NO_CONTENT:
				connectionErrorMessage = getString(R.string.server_error_msg);
				break;
		}
		// The spinner removal is posted first and the error dialog is posted from inside it, so
		// the error dialog is queued behind the removal. The dialog is shown only if the activity
		// is between onResume and onPause. Codes other than ERROR_CONNECTION_ERROR and
		// ERROR_NO_CONTENT keep whatever message was set before.
		handler.post(new Runnable(){
			@Override
			public void run() {
				if(progressDialog != null){
					RBBaseActivity.this.removeDialog(DIALOG_PROGRESS_SPINNER);
				}
				handler.post(new Runnable(){
					@Override
					public void run() {
						if(activityShowing){
							RBBaseActivity.this.showDialog(DIALOG_CONNECTION_ERROR);
						}
					}
				});
			}
		});
	}
}
