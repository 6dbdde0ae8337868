/*
 * Builds the header bar by inflating header_view, moving its logo, title and login button into
 * this layout, and wiring the login button to open the login screen or confirm a log-off. Login
 * state comes from the shared RuntimeCache.LOGGED_IN flag. The log-off path clears that flag along
 * with the local store and the cookie store, then resets the button image. Callers can swap the
 * login button for the done or terms button with setDoneButton or setTermsButton, and call
 * updateButtons to match the login image to the flag.
 */
package com.lanvarel.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.lanvarel.android.activity.LoginActivity;
import com.lanvarel.android.activity.R;
import com.lanvarel.android.activity.TermsActivity;
import com.lanvarel.android.adapter.LocalDataStore;
import com.lanvarel.android.controller.Controller;
import com.lanvarel.android.utils.RBHandler;
import com.lanvarel.android.utils.RBLogger;
import com.lanvarel.android.utils.RuntimeCache;

//Class for the top red header view
public class HeaderView extends RelativeLayout {
	View logo;
	View title;
	ImageButton btnLogin;
	ImageButton btnTerms;
	ImageButton btnDone = null;
	
	public HeaderView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with no parent, so this layout only supplies child views, which are moved into
		// this view below.
		final RelativeLayout layout = (RelativeLayout) inflater.inflate(
				R.layout.header_view, null);

		logo = layout.findViewById(R.id.headerLogoImg);
		title = layout.findViewById(R.id.headerLogoTitle);
		btnLogin = (ImageButton) layout.findViewById(R.id.login_button);
		btnTerms = (ImageButton) layout.findViewById(R.id.terms_button);
		// btnTerms and btnDone stay detached after removeAllViews, and only join this layout when
		// setTermsButton or setDoneButton runs.
		btnDone = (ImageButton) layout.findViewById(R.id.done_button);

		// Create log off alert dialog
		final AlertDialog.Builder confirmlogoff = new AlertDialog.Builder(context);
		confirmlogoff.setMessage(context.getString(R.string.log_off_message));
		// Not cancelable, so back does not dismiss it and the user must pick Yes or No.
		confirmlogoff.setCancelable(false);
		confirmlogoff.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Log off and reset the login button
						RuntimeCache.LOGGED_IN = false;
						
						// Log-off clears the in-memory flag, the persisted login state and the
						// cookie store, so the flag and the stored state agree afterwards.
						LocalDataStore.getInstance(context).setLogInState(false);
						
						Controller.getController().getCookieStore().logOff();
						
						// The image reset is posted through RBHandler's handler rather than set
						// directly in the dialog callback.
						RBHandler.getHandler().post(new Runnable(){
							public void run(){
								btnLogin.setImageResource(R.drawable.btn_login);
							}
						});
						
					}
				});

		confirmlogoff.setNegativeButton("No",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}

				});
		
		btnLogin.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Logging in or out depending on current login session.
				
				RBLogger.i(this, "CLICKED");
				
				// The same builder is reused, and each show() call creates a new dialog from it.
				if (RuntimeCache.LOGGED_IN) {
					// Show the confirmation dialog
					confirmlogoff.show();

				} else {
					Intent intent = new Intent(context, LoginActivity.class);
					context.startActivity(intent);
				}
			}
		});

		btnTerms.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				Intent intent = new Intent(context,
						TermsActivity.class);
				context.startActivity(intent);

			}
		});

		// Views must be detached from the inflated parent before addView, which throws if a child
		// already has a parent.
		layout.removeAllViews();
		this.addView(logo);
		this.addView(title);
		this.addView(btnLogin);
		
		// Sets the first login image from the current flag.
		updateButtons();

	}

	public void setDoneButton() {
		// Swaps the login button out for the done button, which is hidden-to-visible here because
		// it came from the detached inflated layout.
		this.removeView(btnLogin);
		this.addView(btnDone);

		btnDone.setVisibility(RelativeLayout.VISIBLE);
		btnLogin.setVisibility(RelativeLayout.GONE);

	}

	public void setTermsButton() {
		// Works like setDoneButton for the terms button, but also drops the logo so the title
		// shows on its own.
		this.removeView(btnLogin);
		this.addView(btnTerms);

		btnTerms.setVisibility(RelativeLayout.VISIBLE);
		btnLogin.setVisibility(RelativeLayout.GONE);

		this.removeView(logo);
		logo.setVisibility(RelativeLayout.GONE);
		title.setVisibility(RelativeLayout.VISIBLE);
	}

	public void updateButtons() {
		
		RBLogger.d(this, "Runtime cache login state when updating buttons" + RuntimeCache.LOGGED_IN);		
	
		// For example, with LOGGED_IN true the button shows btn_logoff, and a click then opens the
		// log-off confirmation.
		if (RuntimeCache.LOGGED_IN) {
			btnLogin.setImageResource(R.drawable.btn_logoff);
		}
		
		else {
			btnLogin.setImageResource(R.drawable.btn_login);
		}
	}

}
