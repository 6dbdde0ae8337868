/*
 * Opens the terms screen from the reserve screen for title 103. It checks that the screen starts
 * on the local terms, that its two buttons swap which of the web view and the local text is shown,
 * and that Done finishes it.
 */
package com.lanvarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lanvarel.android.activity.ReserveActivity;
import com.lanvarel.android.activity.TermsActivity;

import org.junit.Test;

/** The terms, from the terms button in the reserve screen's header. */
public class TermsTest extends Reserving {

	@Test
	public void twoButtonsSwitchBetweenTheLocalAndTheWebTerms() throws Exception {
		ReserveActivity reserve = reserveScreen(103);
		click(reserve, R.id.terms_button);
		TermsActivity terms = next();
		View web = terms.findViewById(R.id.webview);
		View local = terms.findViewById(R.id.terms);
		// The local text shows first, with the web view hidden.
		assertEquals(View.GONE, web.getVisibility());
		assertEquals(View.VISIBLE, local.getVisibility());

		click(terms, R.id.redbox_terms);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, local.getVisibility());
		click(terms, R.id.reservation_terms);
		assertEquals(View.GONE, web.getVisibility());
		assertEquals(View.VISIBLE, local.getVisibility());

		click(terms, R.id.done_button);
		assertTrue(terms.isFinishing());
	}
}
