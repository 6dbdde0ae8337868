/*
 * Lets the user view, edit or add a payment card. The caller passes a list of cards and the index
 * to show, or -1 to start adding, and the screen switches between view, edit and add modes through
 * setScreenMode. The edit/done button drives the flow. In view mode it enters edit mode; in edit
 * or add mode it checks the fields and sends them to the server through
 * ServerCommunicationHandler. When the JSON reply reports success, it returns the resulting card
 * to the caller and finishes. A spinner of card aliases picks which card updateUI copies into the
 * fields, and the month and year spinners carry the expiry date.
 */
package com.lanvarel.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvarel.android.http.ServerCommunicationHandler;
import com.lanvarel.android.http.ServerCommunicationListener;
import com.lanvarel.android.model.Card;
import com.lanvarel.android.utils.RBLogger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCreditCardActivity extends RBBaseActivity {

	/**
	 * Result code set, together with CARD_TO_SHOW, each time the alias spinner selection changes.
	 */
	public static final int CREDIT_CARD_REQUEST_CODE = 5;

	/**
	 * Intent extra keys: CARD_TO_SHOW and CARD_ARRAYLIST are read from the starting intent, while
	 * CARD_TO_SHOW, CARD_CHANGED, CARD_ID and NEW_CARD are written into result intents.
	 */
	public static final String CARD_ID = "card.index";
	public static final String CARD_TO_SHOW = "cards.index";
	public static final String CARD_ARRAYLIST = "cards.arraylist";
	public static final String CARD_CHANGED = "card.changed";
	public static final String NEW_CARD = "new.card";

	// Layout Elements
	private EditText txtCardNumber;
	private EditText txtNameOnCard;
	private EditText txtCardAlias;
	private EditText txtBillingZip;
	Spinner monthSpinner, yearSpinner, cardAliasSpinner;
	private ImageButton btnAddCard, btnEditCard;
	/**
	 * Modes applied by setScreenMode; screenMode holds the current one and starts in view mode
	 * unless the intent index is -1.
	 */
	private final int VIEW_MODE = 1;
	private final int EDIT_MODE = 2;
	private final int ADD_MODE = 3;

	private int screenMode = VIEW_MODE;

	/**
	 * Cards read from the intent under CARD_ARRAYLIST; stays null when the activity starts with
	 * index -1, because the list is only read otherwise.
	 */
	private ArrayList<Card> cardsList;

	/**
	 * Position in cardsList of the card shown and edited, set first from the intent and then from
	 * the alias spinner.
	 */
	private int selectedIndex = 0;

	private boolean isInAddMode() {
		if (screenMode == ADD_MODE)
			return true;
		return false;
	}

	private boolean isInEditMode() {
		if (screenMode == EDIT_MODE)
			return true;
		return false;
	}

	private boolean isInViewMode() {
		if (screenMode == VIEW_MODE)
			return true;
		return false;
	}

	/**
	 * Works in two passes. First every control is disabled, greyed and given TYPE_NULL input so no
	 * keyboard opens; then the chosen mode re-enables only what it allows. View mode leaves just
	 * the two buttons active. Edit mode unlocks everything except the card number, which stays
	 * disabled. Add mode also unlocks the card number and clears every field. An unknown mode
	 * leaves all controls disabled.
	 */
	private void setScreenMode(int mode) {

		// initial settings of fields
		btnEditCard.setEnabled(false);
		cardAliasSpinner.setEnabled(false);
		btnAddCard.setEnabled(false);
		txtCardNumber.setEnabled(false);
		txtCardNumber.setInputType(InputType.TYPE_NULL);
		txtCardNumber.setCursorVisible(false);
		txtNameOnCard.setEnabled(false);
		txtNameOnCard.setTextColor(Color.parseColor("#8b8378"));
		txtNameOnCard.setInputType(InputType.TYPE_NULL);
		txtNameOnCard.setCursorVisible(false);
		txtCardAlias.setEnabled(false);
		txtCardAlias.setTextColor(Color.parseColor("#8b8378"));
		txtCardAlias.setInputType(InputType.TYPE_NULL);
		txtCardAlias.setCursorVisible(false);
		txtBillingZip.setEnabled(false);
		txtBillingZip.setTextColor(Color.parseColor("#8b8378"));
		txtBillingZip.setInputType(InputType.TYPE_NULL);
		txtBillingZip.setCursorVisible(false);
		monthSpinner.setEnabled(false);
		yearSpinner.setEnabled(false);

		switch (mode) {
		case VIEW_MODE:

			btnEditCard.setEnabled(true);
			btnAddCard.setEnabled(true);
			txtCardNumber.setTextColor(Color.BLACK);
			break;

		case EDIT_MODE:

			btnEditCard.setEnabled(true);
			// Edit mode shows the alias spinner so another card can be picked; add mode hides it.
			cardAliasSpinner.setVisibility(View.VISIBLE);
			cardAliasSpinner.setEnabled(true);
			btnEditCard.setImageResource(R.drawable.btn_done);
			cardAliasSpinner.setEnabled(true);
			txtCardNumber.setTextColor(Color.parseColor("#8b8378"));
			txtNameOnCard.setEnabled(true);
			txtNameOnCard.setTextColor(Color.BLACK);
			txtNameOnCard.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
			txtNameOnCard.setCursorVisible(true);
			txtCardAlias.setEnabled(true);
			txtCardAlias.setTextColor(Color.BLACK);
			txtCardAlias.setInputType(InputType.TYPE_CLASS_TEXT);
			txtCardAlias.setCursorVisible(true);
			txtBillingZip.setEnabled(true);
			txtBillingZip.setTextColor(Color.BLACK);
			txtBillingZip.setInputType(InputType.TYPE_CLASS_NUMBER);
			txtBillingZip.setCursorVisible(true);
			monthSpinner.setEnabled(true);
			yearSpinner.setEnabled(true);
			break;

		case ADD_MODE:
			cardAliasSpinner.setVisibility(View.GONE);
			btnEditCard.setEnabled(true);
			btnEditCard.setImageResource(R.drawable.btn_done);
			txtCardNumber.setEnabled(true);
			txtCardNumber.setTextColor(Color.BLACK);
			txtCardNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
			txtCardNumber.setCursorVisible(true);
			txtNameOnCard.setEnabled(true);
			txtNameOnCard.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
			txtNameOnCard.setCursorVisible(true);
			txtCardAlias.setEnabled(true);
			txtCardAlias.setInputType(InputType.TYPE_CLASS_TEXT);
			txtCardAlias.setCursorVisible(true);
			txtBillingZip.setEnabled(true);
			txtBillingZip.setInputType(InputType.TYPE_CLASS_NUMBER);
			txtBillingZip.setCursorVisible(true);
			monthSpinner.setEnabled(true);
			yearSpinner.setEnabled(true);
			// Clearing the text and moving both spinners to position 0 (the first month and the
			// current year) starts the new card blank instead of prefilled from the card shown.
			txtCardNumber.setText(null);
			txtNameOnCard.setText(null);
			txtCardAlias.setText(null);
			txtBillingZip.setText(null);
			monthSpinner.setSelection(0);
			yearSpinner.setSelection(0);
			break;
		}
	}

	// Fill the fields from the currently selected card.
	private void updateUI() {

		Card card;
		// Any failure to fetch the card leaves the fields as they are. This covers a null
		// cardsList when started in add mode and an index out of range such as -1.
		try {
			card = cardsList.get(selectedIndex);
		} catch (Exception e) {
			return;
		}

		if (txtCardNumber != null) {
			txtCardNumber.setText(card.getCardNumber());
		}
		if (txtCardAlias != null) {
			txtCardAlias.setText(card.getAlias());
		}
		if (txtNameOnCard != null) {
			txtNameOnCard.setText(card.getName());
		}
		if (txtBillingZip != null) {
			txtBillingZip.setText(card.getZip());
		}
		if (monthSpinner != null) {
			RBLogger.d(this, "Expiry month" + card.getExpMonth());
			// Stored months count from 1 and spinner positions from 0, so "03" trims to 3 and
			// selects position 2.
			monthSpinner
					.setSelection(Integer.parseInt(card.getExpMonth().trim()) - 1);
		}
		if (yearSpinner != null) {
			// The first year entry is the base for the offset below, so the year adapter must
			// already be set when this runs.
			Integer currentYear = (Integer) yearSpinner.getItemAtPosition(0);
			RBLogger.d(this, "Current year :" + currentYear);
			String y = card.getExpYear();
			RBLogger.d(this, "Card expiry :" + y);
			// The offset from the first listed year gives the position, e.g. 27 - 24 = 3 (a year
			// of four digits counts by its last two); a year outside the listed range shows the
			// nearest end of it.
			int index = Integer.parseInt(y.trim()) % 100 - currentYear.intValue();
			RBLogger.d(this, "Index :" + index);
			if (yearSpinner != null)
				yearSpinner.setSelection(Math.max(0, Math.min(index, yearSpinner.getCount() - 1)));
		}
	}

	/**
	 * Finds every view before installing listeners and adapters, since setScreenMode and updateUI
	 * use them without checks. The month and year adapters are filled before the final updateUI,
	 * which positions both spinners from the card.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_credit_card_layout);

		txtCardNumber = (EditText) findViewById(R.id.txt_box_card_number);
		txtNameOnCard = (EditText) findViewById(R.id.txt_box_card_name_on_card);
		txtCardAlias = (EditText) findViewById(R.id.txt_box_card_name);
		txtBillingZip = (EditText) findViewById(R.id.txt_box_billing_zip_code);
		btnAddCard = (ImageButton) findViewById(R.id.btn_add_credit_card);
		btnEditCard = (ImageButton) findViewById(R.id.edit_card_button);
		cardAliasSpinner = (Spinner) findViewById(R.id.creditcardspinner);

		monthSpinner = (Spinner) findViewById(R.id.month_spinner);
		yearSpinner = (Spinner) findViewById(R.id.year_spinner);
		// Configure the UI.

		btnEditCard.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// From view mode the button only switches to edit; in edit or add mode it submits.
				if (isInViewMode()) {
					screenMode = EDIT_MODE;
					setScreenMode(screenMode);
				} else if (isInEditMode()) {
					RBLogger.d(this, "Text :" + txtCardAlias.getText());
					// All four text fields must be non-blank after trimming; otherwise the
					// missing-details alert is shown and nothing is sent.
					if (!txtCardAlias.getText().toString().trim().equals("")
							&& !txtCardNumber.getText().toString().trim()
									.equals("")
							&& !txtNameOnCard.getText().toString().trim()
									.equals("")
							&& !txtBillingZip.getText().toString().trim()
									.equals("")) {

						/***** Show alert dialog for Invalid Zipcode **********/
						if (txtBillingZip.getText().toString().length() != 5) {
							// The zip test uses the untrimmed text length, so exactly five
							// characters pass: 12345 goes on, while 1234 shows the invalid zip
							// alert.
							alertBoxMsg = getString(R.string.invalid_zip);
							showDialog(DIALOG_ALERT);
							return;
						} else {

							RBLogger.d(this, "changing card");

							// Removing a progress dialog created earlier makes the next showDialog
							// build it again instead of reusing the old one.
							if (progressDialog != null) {
								removeDialog(DIALOG_PROGRESS_SPINNER);
							}
							showDialog(DIALOG_PROGRESS_SPINNER);
							progressDialog.setMessage("Loading ... ");

							// The edit is sent under the selected card's id and keeps that card's
							// preferred flag.
							final Card card = cardsList.get(selectedIndex);

							// The year spinner holds Integers, so %02d pads them, e.g. 7 becomes
							// "07". The month is the spinner position plus one, so position 0
							// gives "01" and position 11 gives "12".
							String expyear = String.format("%02d",
									yearSpinner.getSelectedItem());
							String expmonth = String.format("%02d",
									1 + monthSpinner.getSelectedItemPosition());
							RBLogger.d(this, "Expiry date : " + expyear
									+ expmonth);

							// Handles the server reply. dataReceived decodes the bytes as UTF-8
							// and reads a JSON object whose "d" member carries success, message
							// and, on success, card. Each outcome is posted through handler, so
							// dialog changes and finish() run there rather than inside the
							// callback.
							ServerCommunicationListener scl = new ServerCommunicationListener() {

								// Set by connectionAborted so that a later connectionError is
								// ignored instead of shown.
								private boolean aborted = false;

								public void status(int bytesTransferred,
										int totalSize) {
								}

								public void dataReceived(byte[] data) {
									try {

										String receivedData = new String(data,
												"UTF-8");
										RBLogger.d(this, "Data received :"
												+ data.length);
										JSONObject jsonData = new JSONObject(
												receivedData).getJSONObject("d");
										boolean success = jsonData
												.getBoolean("success");
										final String message = jsonData
												.getString("message");
										// "card" is read only on success, so a refusal without
										// it still shows its "message".
										final Card changedCard = success ? new Card(
												jsonData.getJSONObject("card")) : null;

										if (success) {
											RBLogger.d(this, "Card accepted");
											handler.post(new Runnable() {
												public void run() {

													removeDialog(DIALOG_PROGRESS_SPINNER);
													RBLogger.d(this,"Changed Saved card");
													// On success the changed card and its id go back
													// under CARD_CHANGED and CARD_ID, with
													// ReserveActivity's changed-card code as the result
													// code, and the activity closes.
													Intent data = new Intent();
													data.putExtra(CARD_CHANGED,changedCard);
													RBLogger.d(this,"Card number : "+ changedCard.getId());
													data.putExtra(CARD_ID,changedCard.getId());
													setResult(ReserveActivity.CHANGED_CREDIT_CARD_REQUEST_CODE,data);
													finish();
												}

											});
										} else {

											// A refusal keeps the screen open and shows the
											// server's own message.
											handler.post(new Runnable() {
												public void run() {
													removeDialog(DIALOG_PROGRESS_SPINNER);
													RBLogger.d(this,"Card not accepted");
													alertBoxMsg = message;
													showDialog(DIALOG_ALERT);
												}
											});
										}
									} catch (UnsupportedEncodingException e) {
										// A decoding failure only dismisses the progress dialog;
										// no alert follows.
										e.printStackTrace();

										handler.post(new Runnable() {
											public void run() {
												removeDialog(DIALOG_PROGRESS_SPINNER);
												RBLogger.d(this,"Error Encoding");
											}
										});

									} catch (JSONException e) {
										// Malformed JSON ends here and shows the generic JSON
										// error alert. So does a missing d, success or message
										// member, or a missing card on success.
										e.printStackTrace();

										handler.post(new Runnable() {
											public void run() {
												removeDialog(DIALOG_PROGRESS_SPINNER);
												RBLogger.d(this,"Error Parsing Json");
												alertBoxMsg = getString(R.string.json_error);
												showDialog(DIALOG_ALERT);
											}
										});
									}

								}

								public void connectionError(int errorCode) {
									if (aborted)
										return;
									showConnectionError(errorCode);
								}

								public void connectionAborted() {
									aborted = true;
								}
							};

							// Sends the request through the shared ServerCommunicationHandler
							// instance; the reply arrives in scl.
							ServerCommunicationHandler.getInstance().addCreditCard(
									scl,
									"" + card.getId(),
									txtCardNumber.getText().toString().trim(),
									txtNameOnCard.getText().toString().trim(),
									txtCardAlias.getText().toString().trim(),
									txtBillingZip.getText().toString().trim(),
									expyear, expmonth,
									true, card.isPreferred());

							// The keyboard is hidden and the screen returns to view mode right
							// after sending, before any reply. The typed values stay in the now
							// read-only fields until the reply finishes the activity or shows an
							// alert.
							InputMethodManager imm = (InputMethodManager) getSystemService(
									INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									txtCardAlias.getWindowToken(), 0);

							RBLogger.d(this, "card changed");
							screenMode = VIEW_MODE;
							setScreenMode(screenMode);
						}
					} else {
						alertBoxMsg = getString(R.string.missing_details_add_card);
						showDialog(DIALOG_ALERT);
						return;
					}

				} else if (isInAddMode()) {
					RBLogger.d(this, "Text :" + txtCardAlias.getText());
					if (!txtCardAlias.getText().toString().trim().equals("")
							&& !txtCardNumber.getText().toString().trim()
									.equals("")
							&& !txtNameOnCard.getText().toString().trim()
									.equals("")
							&& !txtBillingZip.getText().toString().trim()
									.equals("")) {
						/***** Show alert dialog for Invalid Zipcode **********/
						if (txtBillingZip.getText().toString().length() != 5) {
							alertBoxMsg = getString(R.string.invalid_zip);
							showDialog(DIALOG_ALERT);
							return;
						} else {

							// The screen stays in add mode while the request runs; only a
							// successful reply leaves it, by finishing.
							showDialog(DIALOG_PROGRESS_SPINNER);
							progressDialog.setMessage("Loading ... ");

							String expyear = String.format("%02d",
									yearSpinner.getSelectedItem());
							String expmonth = String.format("%02d",
									1 + monthSpinner.getSelectedItemPosition());
							RBLogger.d(this, "Expiry date : " + expyear
									+ expmonth);

							ServerCommunicationListener scl = new ServerCommunicationListener() {

								private boolean aborted = false;

								public void status(int bytesTransferred,
										int totalSize) {
								}

								public void dataReceived(byte[] data) {
									try {

										String receivedData = new String(data,
												"UTF-8");
										RBLogger.d(this, "Data received :"
												+ data.length);
										JSONObject jsonData = new JSONObject(
												receivedData).getJSONObject("d");
										boolean success = jsonData
												.getBoolean("success");
										final String message = jsonData
												.getString("message");
										final Card newCard = success ? new Card(
												jsonData.getJSONObject("card")) : null;

										if (success) {
											RBLogger.d(this, "Card accepted");
											handler.post(new Runnable() {
												public void run() {

													removeDialog(DIALOG_PROGRESS_SPINNER);
													// With a starting index of -1 no list was read, so
													// the new card is appended only when a list exists.
													// Either way the caller receives it under NEW_CARD
													// with ReserveActivity's new-card code.
													if (selectedIndex != -1) {
														cardsList.add(newCard);
													}
													RBLogger.d(this,"Saved card");
													InputMethodManager imm = (InputMethodManager) getSystemService(
															INPUT_METHOD_SERVICE);
													imm.hideSoftInputFromWindow(
															txtCardAlias.getWindowToken(),
															0);
													Intent data = new Intent();
													data.putExtra(NEW_CARD,newCard);
													setResult(ReserveActivity.NEW_CREDIT_CARD_REQUEST_CODE,data);
													finish();
												}

											});
										} else {

											handler.post(new Runnable() {
												public void run() {
													removeDialog(DIALOG_PROGRESS_SPINNER);
													RBLogger.d(this,"Card not accepted");
													alertBoxMsg = message;
													showDialog(DIALOG_ALERT);
												}
											});
										}
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();

										handler.post(new Runnable() {
											public void run() {
												removeDialog(DIALOG_PROGRESS_SPINNER);
												RBLogger.d(this,"Error Encoding");
											}
										});

									} catch (JSONException e) {
										e.printStackTrace();

										handler.post(new Runnable() {
											public void run() {
												removeDialog(DIALOG_PROGRESS_SPINNER);
												RBLogger.d(this,"Error Parsing Json");
												alertBoxMsg = getString(R.string.json_error);
												showDialog(DIALOG_ALERT);
											}
										});
									}

								}

								public void connectionError(int errorCode) {
									if (aborted)
										return;
									showConnectionError(errorCode);
								}

								public void connectionAborted() {
									aborted = true;
								}
							};

							// The id is sent as the string "-1" instead of an existing card's id,
							// and the preferred flag as false.
							ServerCommunicationHandler.getInstance().addCreditCard(
									scl,
									"" + -1,
									txtCardNumber.getText().toString().trim(),
									txtNameOnCard.getText().toString().trim(),
									txtCardAlias.getText().toString().trim(),
									txtBillingZip.getText().toString().trim(),
									expyear, expmonth,
									true, false);

						}
					} else {
						alertBoxMsg = "Please fill all the card details.";
						showDialog(DIALOG_ALERT);
						return;
					}
				}

			}
		});

		// The add button acts only in view mode, switching to add mode, which clears the form.
		btnAddCard.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (isInViewMode()) {
					screenMode = ADD_MODE;
					setScreenMode(screenMode);
				}

			}
		});

		cardAliasSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {

						// Each selection shows that card and records its position as the result.
						// The caller therefore gets the last card viewed even when the activity is
						// left without submitting.
						selectedIndex = position;
						Intent results = new Intent();
						results.putExtra(CARD_TO_SHOW, position);
						setResult(CREDIT_CARD_REQUEST_CODE, results);
						updateUI();
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		// Any value other than -1, including the default 0 when the extra is absent, loads the
		// card list and selects that card in the alias spinner; -1 starts in add mode with no
		// list.
		selectedIndex = getIntent().getIntExtra(CARD_TO_SHOW, 0);
		if (selectedIndex != -1) {
			this.cardsList = (ArrayList<Card>) getIntent().getSerializableExtra(
					CARD_ARRAYLIST);

			customAdapter adapter = new customAdapter(
					AddCreditCardActivity.this, cardsList);
			cardAliasSpinner.setAdapter(adapter);
			cardAliasSpinner.setSelection(selectedIndex);
		} else {
			screenMode = ADD_MODE;
		}

		// Months come from a resource array, one entry per position; updateUI and both submit
		// paths rely on position plus one being the month number.
		ArrayAdapter adapter = ArrayAdapter.createFromResource(this,
				R.array.months_array, R.layout.default_spinner_view);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		monthSpinner.setAdapter(adapter);

		ArrayAdapter adapter1 = new ArrayAdapter(this,
				R.layout.default_spinner_view);
		// Years are two-digit: the current year modulo 100 and the nine after it, ten entries in
		// all, so position 0 is the current year.
		int currentYear = Calendar.getInstance().get(Calendar.YEAR) % 100;
		for (int i = 0; i < 10; i++) {
			adapter1.add(new Integer(currentYear + i));
		}
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		yearSpinner.setAdapter(adapter1);

		// setScreenMode runs before updateUI. In view mode the fields are then filled read-only;
		// in add mode updateUI finds no list and leaves the cleared fields.
		setScreenMode(screenMode);

		this.updateUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Adapter for the alias spinner over the same card list. The closed spinner shows each card's
	 * toString, the drop-down shows its alias, and item ids are the positions.
	 */
	class customAdapter extends BaseAdapter {
		private ArrayList<Card> cardsList;
		private Context context;
		LayoutInflater mInflater;

		public customAdapter(Context context, ArrayList<Card> cards) {
			this.cardsList = cards;
			this.context = context;

			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return cardsList.size();
		}

		public Object getItem(int pos) {
			return cardsList.get(pos);
		}

		public long getItemId(int pos) {
			return pos;
		}

		public View getView(int pos, View convertView, ViewGroup parent) {
			return createResource(pos, convertView, parent,
					R.layout.spinner_main, true);
		}

		public View getDropDownView(int pos, View convertView, ViewGroup parent) {
			return createResource(pos, convertView, parent,
					android.R.layout.simple_spinner_dropdown_item, false);
		}

		/**
		 * Shared by getView and getDropDownView; resId and useText pick the layout and the
		 * TextView id. The ViewHolder stored as the view's tag lets a recycled view skip the
		 * findViewById lookup.
		 */
		public View createResource(int pos, View convertView, ViewGroup parent,
				int resId, boolean useText) {
			ViewHolder holder;

			View view = convertView;
			if (view == null) {
				RBLogger.d("Inside Inflate:", "Creating Inflater");
				view = mInflater.inflate(resId, parent, false);
				holder = new ViewHolder();

				if (useText)
					holder.text = (TextView) view.findViewById(R.id.text1);
				else
					holder.text = (TextView) view
							.findViewById(android.R.id.text1);

				view.setTag(holder);

			} else {
				holder = (ViewHolder) view.getTag();
			}

			// The text is set on every call, reused view or not, so a recycled row always shows
			// the card at pos.
			if (useText)
				holder.text.setText(cardsList.get(pos).toString());
			else
				holder.text.setText(cardsList.get(pos).getAlias());

			return view;
		}

		class ViewHolder {
			TextView text;
		}
	}
}
