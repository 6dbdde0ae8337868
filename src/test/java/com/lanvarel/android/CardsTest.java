/*
 * Starts each test on the reserve screen that Reserving sets up for a title, then opens
 * AddCreditCardActivity from the card row. The tests check the loaded card fields and the
 * validation alerts, then feed the activity's result back to the reserve screen and check the card
 * alias it shows. server.answer replaces the card list where a test needs other data.
 */
package com.lanvarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;

import com.lanvarel.android.activity.AddCreditCardActivity;
import com.lanvarel.android.activity.ReserveActivity;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The saved cards, opened from the card row of the reserve screen. */
public class CardsTest extends Reserving {

	@Test
	public void showsTheSavedCardAndAnEditGoesBackToTheReserveScreen() throws Exception {
		ReserveActivity reserve = reserveScreen(103);
		click(reserve, R.id.select_card);
		Intent intent = shadowOf(reserve).getNextStartedActivity();
		AddCreditCardActivity cards = start(intent);
		// The fields are read only after the screen has set result code 5.
		waitUntil(() -> shadowOf(cards).getResultCode() == 5);
		assertEquals("************1111", text(cards.findViewById(R.id.txt_box_card_number)));
		assertEquals("Pat Renter", text(cards.findViewById(R.id.txt_box_card_name_on_card)));
		assertEquals("My Visa", text(cards.findViewById(R.id.txt_box_card_name)));
		assertEquals("62701", text(cards.findViewById(R.id.txt_box_billing_zip_code)));
		assertEquals("08 August", ((Spinner) cards.findViewById(R.id.month_spinner)).getSelectedItem());
		// Only the last two digits of the year are kept, so the spinner items are two-digit years.
		assertEquals((Calendar.getInstance().get(Calendar.YEAR) + 3) % 100,
				((Spinner) cards.findViewById(R.id.year_spinner)).getSelectedItem());

		click(cards, R.id.edit_card_button);
		type(cards, R.id.txt_box_card_name, "Travel Visa");
		// A three-digit zip triggers the invalid zip alert before any request is sent.
		type(cards, R.id.txt_box_billing_zip_code, "627");
		click(cards, R.id.edit_card_button);
		assertEquals(cards.getString(R.string.invalid_zip), alertMessage());
		closeAlert();
		type(cards, R.id.txt_box_billing_zip_code, "62704");
		// Logs are cleared so the check below looks only at what the save produced.
		ShadowLog.clear();
		click(cards, R.id.edit_card_button);
		waitUntil(() -> cards.isFinishing());
		// The last four digits, sent under CardNo4, never reach the log.
		assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("CardNo4")));

		// The activity's result carries the edited card, so the reserve screen shows the new
		// alias.
		shadowOf(reserve).receiveResult(intent, shadowOf(cards).getResultCode(), shadowOf(cards).getResultIntent());
		assertEquals("Travel Visa", text(reserve.findViewById(R.id.card_alias)));
	}

	@Test
	public void anUnreadableCardBeforeThePreferredOneAndAFourDigitYearAreShownRight() throws Exception {
		int year = Calendar.getInstance().get(Calendar.YEAR) + 3;
		// The first entry has only an ID, and the preferred card after it has a four-digit year.
		server.answer("GET /api/Cards", "{\"d\":[{\"ID\":1002},{\"ID\":1001,\"CardType\":\"Visa\","
				+ "\"CardNumber\":\"************1111\",\"CardNo4\":\"1111\",\"ExpMonth\":\"08\",\"ExpYear\":\""
				+ year + "\",\"Name\":\"Pat Renter\",\"Zip\":\"62701\",\"CVV\":\"\",\"Alias\":\"My Visa\","
				+ "\"IsPreferred\":true,\"StoreCard\":true}]}");
		ReserveActivity reserve = reserveScreen(103);
		// The reserve screen skips the unreadable entry and shows the preferred card.
		assertEquals("My Visa", text(reserve.findViewById(R.id.card_alias)));
		click(reserve, R.id.select_card);
		AddCreditCardActivity cards = start(shadowOf(reserve).getNextStartedActivity());
		waitUntil(() -> shadowOf(cards).getResultCode() == 5);
		// A four-digit year is cut to two digits to match the spinner items.
		assertEquals(year % 100, ((Spinner) cards.findViewById(R.id.year_spinner)).getSelectedItem());
	}

	@Test
	public void addsACardOnceComplete() throws Exception {
		ReserveActivity reserve = reserveScreen(103);
		// Tapping the alias opens the cards screen just as the card row does.
		click(reserve, R.id.card_alias);
		Intent intent = shadowOf(reserve).getNextStartedActivity();
		AddCreditCardActivity cards = start(intent);
		// Adding a card starts from an empty number field.
		click(cards, R.id.btn_add_credit_card);
		assertEquals("", text(cards.findViewById(R.id.txt_box_card_number)));
		type(cards, R.id.txt_box_card_number, "5555555555554441");
		type(cards, R.id.txt_box_card_name_on_card, "Pat Renter");
		type(cards, R.id.txt_box_billing_zip_code, "62701");
		((Spinner) cards.findViewById(R.id.year_spinner)).setSelection(2);
		click(cards, R.id.edit_card_button);
		// The alias is still empty at this point, so the fill-all alert is shown before the number
		// is checked.
		assertEquals("Please fill all the card details.", alertMessage());
		closeAlert();
		type(cards, R.id.txt_box_card_name, "Work card");
		click(cards, R.id.edit_card_button);
		// This number differs from the accepted one only in its last digit, so the check is about
		// the digits, not just the length.
		assertEquals("The card number is not valid.", alertMessage());
		closeAlert();
		type(cards, R.id.txt_box_card_number, "5555555555554444");
		click(cards, R.id.edit_card_button);
		waitUntil(() -> cards.isFinishing());

		// A new card's alias shows on the reserve screen once the result is returned.
		shadowOf(reserve).receiveResult(intent, shadowOf(cards).getResultCode(), shadowOf(cards).getResultIntent());
		assertEquals("Work card", text(reserve.findViewById(R.id.card_alias)));
	}
}
