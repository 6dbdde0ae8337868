/*
 * Shows the terms screen: a header titled with the terms string, a done button that closes the
 * activity, and two image buttons that switch between a web view and a separate terms view. The
 * web view starts loading the remote terms page at creation. The reservation button is drawn
 * highlighted at first. Each button sets both backgrounds so that just one shows its hover image,
 * and toggles which of the two views is visible. TermsWebViewClient keeps followed links inside
 * the same web view.
 */
package com.lanvarel.android.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanvarel.android.R;
import com.lanvarel.android.utils.RBLogger;
import com.lanvarel.android.view.HeaderView;

public class TermsActivity extends RBBaseActivity {
	
	TextView activityTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.terms_screen);
	    HeaderView headerView = (HeaderView)findViewById(R.id.header_layout);
		headerView.setDoneButton();
		activityTitle = (TextView)findViewById(R.id.headerLogoTitle);
		if(activityTitle == null) {
			RBLogger.i(this, "Title View Null");
		}
		
		activityTitle.setText(getString(R.string.terms_screen_title));
		activityTitle.setVisibility(View.VISIBLE);
		
		View titleImage = findViewById(R.id.headerLogoImg);
		// The logo image is hidden so the text title takes its place in the header.
		titleImage.setVisibility(View.GONE);
		
		ImageButton doneButton = (ImageButton)findViewById(R.id.done_button);
    	doneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
    	// Declared final so the click listeners below can change both buttons' backgrounds.
    	final ImageButton resTermsBtn = (ImageButton)findViewById(R.id.reservation_terms);
    	final ImageButton rbTermsBtn = (ImageButton)findViewById(R.id.redbox_terms);
    	WebView termsView = (WebView)findViewById(R.id.webview);
    	termsView.setWebViewClient(new TermsWebViewClient());
    	// Loading starts at creation, so the page may already be ready when the web view is first
    	// made visible.
    	termsView.loadUrl("http://www.lanvarel.com/m/Terms.mvc");
    	rbTermsBtn.setBackgroundResource(R.drawable.btn_redbox_terms);
    	// Initial state matches the reservation button's click: reservation highlighted, the other
    	// button plain.
    	resTermsBtn.setBackgroundResource(R.drawable.btn_reservation_terms_hover);
    	resTermsBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rbTermsBtn.setBackgroundResource(R.drawable.btn_redbox_terms); 
				resTermsBtn.setBackgroundResource(R.drawable.btn_reservation_terms_hover);
				// The reservation button hides the web view and shows the local terms view.
				findViewById(R.id.webview).setVisibility(View.GONE);
				findViewById(R.id.terms).setVisibility(View.VISIBLE);
			}
		});
    	rbTermsBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rbTermsBtn.setBackgroundResource(R.drawable.btn_redbox_terms_hover);
				resTermsBtn.setBackgroundResource(R.drawable.btn_reservation_terms);
				// The other button does the reverse, showing the web page and hiding the local
				// terms.
				findViewById(R.id.webview).setVisibility(View.VISIBLE);
				findViewById(R.id.terms).setVisibility(View.GONE);
			}
		});
	}
	
	
	/**
	 * Keeps link navigation inside this screen.
	 */
	private class TermsWebViewClient extends WebViewClient {
 		
 		@Override
     	public boolean shouldOverrideUrlLoading(WebView view, String url) {
             view.loadUrl(url);
             // Returning true after loadUrl tells the WebView the URL is handled here, so it is
             // not passed to another app.
             return true;
      	}
     }

}
