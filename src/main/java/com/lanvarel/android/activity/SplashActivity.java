/*
 * Shows the splash layout, copies the stored login state into the runtime cache and starts the
 * mobile init call to the server. A delayed task reveals the loading view if three seconds pass
 * first. When the init call finishes, its callback posts exitSplash through the activity's
 * handler, which tracks the splash and opens the landing screen. A failed call instead posts a
 * connection error. onPause finishes the activity, so a later callFinished sees isFinishing and
 * launches nothing.
 */
package com.lanvarel.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.lanvarel.android.R;
import com.lanvarel.android.adapter.LocalDataStore;
import com.lanvarel.android.controller.Controller;
import com.lanvarel.android.http.AsyncHttpConnectionHandler;
import com.lanvarel.android.http.MobileInitCallHandler;
import com.lanvarel.android.http.ServerCommunicationHandler;
import com.lanvarel.android.utils.RBLogger;
import com.lanvarel.android.utils.RBTracker;
import com.lanvarel.android.utils.RuntimeCache;

/**
 * This activity is intended to be used as the initial activity displayed by the UI when it is started
 *
 */

public class SplashActivity extends RBBaseActivity {
    protected int splashTime = 1000;
    /**
     * Pending exit callback and its handler; onPause removes the runnable only when both are set.
     */
    protected Handler exitHandler = null;
    protected Runnable exitRunnable = null;
    
    /**
     * Switches to the landing screen.
     */
    private void exitSplash() {
        // The application is handed to the shared tracker before the splash event is tracked.
        RBTracker.getInstance().setApplication(this.getApplication());
        RBTracker.getInstance().trackSplash(this);
        Intent intent = new Intent(SplashActivity.this, LandingActivity.class);
        // If a LandingActivity already exists in the task, the activities above it are cleared and
        // it is brought forward.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finishing keeps the back button from returning to the splash.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {   
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.splash);
        Controller.getController().setApplicationContext(this);
        // One log file name per launch, taken from the clock in milliseconds; a launch at 1000 ms
        // writes to "1000.log".
        RBLogger.filename = String.valueOf(System.currentTimeMillis()) + ".log";

        RBLogger.d(this, "Is logged in :" + LocalDataStore.getInstance(this).isLoggedIn());
        // LocalDataStore is read twice, once for the log line above and once for this static copy.
        RuntimeCache.LOGGED_IN = LocalDataStore.getInstance(this).isLoggedIn();
        RBLogger.d(this, "Cache login state :" + RuntimeCache.LOGGED_IN);

        Runnable run = new Runnable() {
            public void run() {
                // The null check covers a layout that has no loading view.
                View v = findViewById(R.id.loading);
                if(v != null)
                    v.setVisibility(View.VISIBLE);
            }
        };

        // The loading view appears only if the activity still exists after 3000 ms.
        new Handler().postDelayed(run, 3000);

        // Both callbacks post their view work through the activity's handler and do not touch
        // views directly.
        ServerCommunicationHandler.getInstance().mobileInitCall(
                new MobileInitCallHandler() {

                    @Override
                    public void callFailed() {
                        super.callFailed();
                        RBLogger.e(this,"MobileInitCallFailed"+": Splash");
                        SplashActivity.this.handler.post(new Runnable() {

                            @Override
                            public void run() {
                                // The no-content error code is shown for any failed init call.
                                SplashActivity.this.showConnectionError(AsyncHttpConnectionHandler.ERROR_NO_CONTENT);
                            }
                        });
                    }

                    @Override
                    public void callFinished() {
                        super.callFinished();
                        SplashActivity.this.handler.post(new Runnable() {

                            @Override
                            public void run() {
                                // A splash that has already ended launches nothing.
                                if(!isFinishing())
                                    SplashActivity.this.exitSplash();

                            }
                        });
                    }
                });
    }
    
    @Override
    protected void onPause(){
    	RBLogger.d(this, "Splash Paused");

    	super.onPause();
			// Both must be set before removal; either one alone leaves nothing pending to cancel.
			if(exitHandler != null && exitRunnable != null) {
					exitHandler.removeCallbacks(exitRunnable);
			}
    	// Finishing on pause means the splash is never resumed; a returning user starts again from
    	// a fresh launch.
    	finish();
    }
}
