/*
 * Runs the movie reservation screen. On creation it asks the server to add the movie passed in the
 * intent to the cart for the selected kiosk, and separately fetches the user's saved cards. The
 * add-item reply triggers a cart refresh, and that reply stores a new Cart and redraws the screen
 * through updateUI. The card list and indexOfCardShown are shared by the get-cards listener, the
 * card-picker results in onActivityResult and the confirm button. Each listener ignores callbacks
 * after connectionAborted, and failures go through problemReserving, whose dialog can only finish
 * the activity.
 */
package com.lanvarel.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvarel.android.http.ConnectionManager;
import com.lanvarel.android.http.ServerCommunicationHandler;
import com.lanvarel.android.http.ServerCommunicationListener;
import com.lanvarel.android.model.Card;
import com.lanvarel.android.model.Cart;
import com.lanvarel.android.model.MovieDetail;
import com.lanvarel.android.model.SelectedKioskManager;
import com.lanvarel.android.utils.RBLogger;
import com.lanvarel.android.utils.RBTracker;
import com.lanvarel.android.view.HeaderView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReserveActivity extends RBBaseActivity {
	/**
	 * Intent extra key holding the MovieDetail to reserve, read once in onCreate.
	 */
	public static final String MOVIE_DETAIL_OBJECT = "moviedetail.obj";

	HeaderView headerView;

	TextView activityTitle;

	Cart cart;

	MovieDetail movie;

	/**
	 * Filled by HandleGetCardsRequest and by card-picker results; updateUI and the confirm button
	 * read from it through indexOfCardShown.
	 */
	ArrayList<Card> cards = new ArrayList<Card>();

	/**
	 * -1 means no card is chosen, so the screen offers "Add New Card" and the confirm button
	 * refuses to reserve; any other value is an index into cards.
	 */
	int indexOfCardShown = -1;

	CheckBox rRatingCb;
	CheckBox mRatingCb;
	CheckBox blurayFormatCb;
	CheckBox applyCreditCb;
	/**
	 * Last state of the apply-credit checkbox, passed to cartRefresh by the add-item reply so that
	 * request carries the user's current choice.
	 */
	boolean applyCredit = false;

	/**
	 * onActivityResult compares CREDIT_CARD_REQUEST_CODE with the request code, but compares
	 * NEW_CREDIT_CARD_REQUEST_CODE and CHANGED_CREDIT_CARD_REQUEST_CODE with the result code
	 * returned by the picker.
	 */
	public static final int CREDIT_CARD_REQUEST_CODE = 5;
	public static final int CHANGED_CREDIT_CARD_REQUEST_CODE= 11;
	public static final int NEW_CREDIT_CARD_REQUEST_CODE = 7;

	EditText cvv;

	private void closeActivity() {
		RBLogger.d(this, "Finishing activity");
		finish();
	}

	/**
	 * Called from server listener callbacks, so the dialog work is posted to handler. backendDown
	 * is true for connection errors, which show the server error text. It is false for unparsable
	 * replies or a refused add-item, which show the reserve error. The dialog is not cancelable,
	 * so its exit button is the only way out.
	 */
	private void problemReserving(final boolean backendDown) {
		RBLogger.d(this, "Network error while reserving movie");
		handler.post(new Runnable() {
			public void run() {
				// Removes the progress spinner so the error dialog is not hidden behind it.
				removeDialog(DIALOG_PROGRESS_SPINNER);
				AlertDialog.Builder builder = new AlertDialog.Builder(ReserveActivity.this);
				if (backendDown)
					builder.setMessage(getString(R.string.server_error_msg));
				else
					builder.setMessage(getString(R.string.reserve_error));
				builder.setCancelable(false).setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ReserveActivity.this.finish();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	/**
	 * Reads both movie and cart, so it gives a full screen only after a cart refresh reply has set
	 * cart. It runs again after every refresh and after card changes, and it rebuilds the
	 * listeners each time.
	 */
	private void updateUI() {
		ImageView movieImage = (ImageView) findViewById(R.id.movie_image);

		TextView movieName = (TextView) findViewById(R.id.movie_name);
		movieName.setText(movie.getName());
		// The poster is read from the app cache under "full_" plus the image name. If that file is
		// absent, the image view is left as it is.
		String imgURL = "full_" + movie.getImg();
		File image = new File(this.getCacheDir(), imgURL);
		if (image.exists()) {
			Bitmap bm = BitmapFactory.decodeFile(image.getAbsolutePath());
			movieImage.setImageBitmap(bm);
		}

		TextView textView;

		textView = (TextView) findViewById(R.id.price);
		textView.setText(cart.getPrice());

		textView = (TextView) findViewById(R.id.tax);
		textView.setText(cart.getTax());

		textView = (TextView) findViewById(R.id.total);
		textView.setText(cart.getTotal());

		textView = (TextView) findViewById(R.id.kiosk_vendor);
		textView.setText(cart.getVendor());

		TextView kioskName, kioskAddress;
		kioskName = (TextView) findViewById(R.id.kiosk_machine);
		kioskAddress = (TextView) findViewById(R.id.kiosk_address);
		// Builds three lines: the street, then "city, state", then the zip.
		String details = cart.getAddress() + "\n" + cart.getCity() + ", " + cart.getState() + "\n" + cart.getZip();
		kioskName.setText(cart.getMachineName());
		kioskAddress.setText(details);

		textView = (TextView) findViewById(R.id.reservation_period);
		textView.setText(cart.getReservationPeriod());

		// With a chosen card, tapping the alias or chooser opens AddCreditCardActivity with the
		// whole list and the current index under CREDIT_CARD_REQUEST_CODE. With no card, the same
		// views open it without the list under NEW_CREDIT_CARD_REQUEST_CODE.
		if (indexOfCardShown != -1) {
			View.OnClickListener listener = new View.OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent(ReserveActivity.this, AddCreditCardActivity.class);
					intent.putExtra("cards.arraylist", cards);
					intent.putExtra("cards.index", indexOfCardShown);
					startActivityForResult(intent, CREDIT_CARD_REQUEST_CODE);
				}
			};

			Card card = cards.get(indexOfCardShown);
			TextView cardAlias = (TextView)findViewById(R.id.card_alias);
			View chooseCard = findViewById(R.id.select_card);
			cardAlias.setText(card.getAlias());
			cardAlias.setOnClickListener(listener);
			cardAlias.setVisibility(View.VISIBLE);
			chooseCard.setOnClickListener(listener);
			chooseCard.setVisibility(View.VISIBLE);
			cvv.setVisibility(View.VISIBLE);
		} else {
			TextView cardAlias = (TextView)findViewById(R.id.card_alias);
			View chooseCard = findViewById(R.id.select_card);
			View.OnClickListener listener = new View.OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent(ReserveActivity.this, AddCreditCardActivity.class);
					intent.putExtra("cards.index", indexOfCardShown);
					startActivityForResult(intent, NEW_CREDIT_CARD_REQUEST_CODE);
				}
			};
			cardAlias.setOnClickListener(listener);
			chooseCard.setOnClickListener(listener);
			cardAlias.setVisibility(View.VISIBLE);
			cardAlias.setText("Add New Card");
			chooseCard.setVisibility(View.VISIBLE);
		}

		// Each confirmation checkbox is looked up only when the movie needs it, so it stays null
		// otherwise. The confirm button depends on this.
		if (movie.isRRated()) {
			rRatingCb = (CheckBox) findViewById(R.id.rRated);
			findViewById(R.id.rRatedCheck).setVisibility(View.VISIBLE);
			findViewById(R.id.rRatedDivider).setVisibility(View.VISIBLE);
		}

		if (movie.isMRated()) {
			mRatingCb = (CheckBox) findViewById(R.id.mRated);
			findViewById(R.id.mRatedCheck).setVisibility(View.VISIBLE);
			findViewById(R.id.mRatedDivider).setVisibility(View.VISIBLE);
		}

		if (movie.isBluRay()) {
			blurayFormatCb = (CheckBox) findViewById(R.id.blueray);
			findViewById(R.id.bluerayCheck).setVisibility(View.VISIBLE);
			findViewById(R.id.bluerayDivider).setVisibility(View.VISIBLE);
		}

		// Shown only when the cart holds credits. Toggling it shows the spinner and asks the
		// server for a cart refresh with the new flag, and the refresh reply replaces cart and
		// redraws the screen.
		if (cart.getNumberOfCredits() > 0) {
			applyCreditCb = (CheckBox) findViewById(R.id.applyCredit);
			findViewById(R.id.applyCreditCheck).setVisibility(View.VISIBLE);
			findViewById(R.id.applyCreditDivider).setVisibility(View.VISIBLE);
			applyCreditCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					handler.post(new Runnable() {
						public void run() {
							showDialog(DIALOG_PROGRESS_SPINNER);
							progressDialog.setMessage(getString(R.string.loading));
						}

					});
					ServerCommunicationHandler.getInstance().cartRefresh(new HandleCartRefreshRequest(), isChecked);
					applyCredit = isChecked;
				}

			});

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // The picker returns the index the user selected. The alias label is updated at once,
	  // without a full redraw.
	  if (requestCode == CREDIT_CARD_REQUEST_CODE && data != null) {
		  // If the picker returns no data or no extra, the current index is kept.
		  indexOfCardShown  = data.getIntExtra("cards.index", indexOfCardShown);
			Card card = cards.get(indexOfCardShown);
			TextView cardAlias = (TextView)findViewById(R.id.card_alias);
			cardAlias.setText(card.getAlias());
	  }
	  // The picker's result code, not the request code, decides whether a card was added or
	  // edited.
	  switch (resultCode) {
		  case NEW_CREDIT_CARD_REQUEST_CODE: {
				Card card = (Card) data.getSerializableExtra("new.card");
				cards.add(card);
				// The new card is appended and becomes the shown card; with two cards already
				// loaded, it gets index 2.
				indexOfCardShown = cards.size() - 1;
				// only the last four digits go to the log
				String cardNumber = String.valueOf(card.getCardNumber());
				// Numbers of four digits or fewer log nothing after the mask.
				RBLogger.d(this, "New card : ****" + (cardNumber.length() > 4 ? cardNumber.substring(cardNumber.length() - 4) : ""));

				card = cards.get(indexOfCardShown);
				TextView cardAlias = (TextView)findViewById(R.id.card_alias);
				cardAlias.setText(card.getAlias());

				updateUI();
				break;
			}

		  case CHANGED_CREDIT_CARD_REQUEST_CODE: {
	        Card newCard = (Card) data.getSerializableExtra("card.changed");
	        // Despite its name, the "card.index" extra holds the edited card's id as a long, and
	        // that id is matched against Card.getId below.
	        RBLogger.d(this, "Card ID " + data.getLongExtra("card.index", 0));
	        
	        indexOfCardShown = -1;
	        // The loop does not break, so if several cards share the id, the last match is used.
	        for(int i=0; i< cards.size(); i++){
	        	if(cards.get(i).getId() == data.getLongExtra("card.index", 0)){
	        		indexOfCardShown = i;
	        	}
	        }
	        
	        if (indexOfCardShown != -1){
	        	// The edited card is moved to the end of the list. For example, [A, B, C] with B
	        	// edited becomes [A, C, B'] and the shown index becomes 2.
	        	cards.remove(indexOfCardShown);
	        	cards.add(newCard);
	        	indexOfCardShown = cards.size() - 1;
				RBLogger.d(this, "->Card changed : "+indexOfCardShown+","+data.getLongExtra("card.index", 0));
				
				TextView cardAlias = (TextView)findViewById(R.id.card_alias);
				cardAlias.setText(newCard.getAlias());
		        
				updateUI();
	        }else{
	        	RBLogger.d(this, "Error modifing card");
	        	// When no card matches the id, the method returns here, so neither the final log
	        	// nor super.onActivityResult runs.
	        	return;
	        }
	        break;
	      }
		  
	  }
	  RBLogger.d(this, "Result :"+resultCode+","+CHANGED_CREDIT_CARD_REQUEST_CODE);
	  
	  super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The confirm listener is set before any data arrives. Its null checks call updateUI when a
	 * checkbox has not been looked up yet.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reserve_movie_screen);

		cvv = (EditText) findViewById(R.id.card_cvv);

		activityTitle = (TextView)findViewById(R.id.headerLogoTitle);
		if(activityTitle == null){
			RBLogger.i(this, "Title View Null");
		}
		activityTitle.setText(getString(R.string.reserve_title));
		activityTitle.setVisibility(View.VISIBLE);
		findViewById(R.id.headerLogoImg).setVisibility(View.GONE);

		headerView = (HeaderView) findViewById(R.id.header_layout);
		headerView.setTermsButton();

		// The tracker is given the application before the cart-addition event is recorded.
		RBTracker.getInstance().setApplication(this.getApplication());
		RBTracker.getInstance().trackCartAddition(this.getApplication());

		movie = (MovieDetail) getIntent().getSerializableExtra(MOVIE_DETAIL_OBJECT);

		ImageButton reserve = (ImageButton) findViewById(R.id.confirm_reservation);
		reserve.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Each confirmation the movie requires must be ticked. The first unticked one
				// shows its alert and stops the reservation.
				if (movie.isRRated()) {
					if (rRatingCb == null)
						updateUI();
					if (rRatingCb.isChecked() == false) {
						alertBoxMsg = getString(R.string.rating_confirm_error);
						showDialog(DIALOG_ALERT);
						return;
					}
				}

				if (movie.isMRated()) {
					if (mRatingCb == null)
						updateUI();
					if (mRatingCb.isChecked() == false) {
						alertBoxMsg = getString(R.string.rating_confirm_error);
						showDialog(DIALOG_ALERT);
						return;
					}
				}

				if (movie.isBluRay()) {
					if (blurayFormatCb == null)
						updateUI();
					if (blurayFormatCb.isChecked() == false) {
						alertBoxMsg = getString(R.string.bluray_confirm_error);
						showDialog(DIALOG_ALERT);
						return;
					}
				}
				// A card must be chosen; with indexOfCardShown at -1 the user gets the no-card
				// alert instead.
				Card card = null;
				if (indexOfCardShown != -1) {
					card = cards.get(indexOfCardShown);
				} else {
					alertBoxMsg = getString(R.string.no_card_selected);
					showDialog(DIALOG_ALERT);
					return;
				}

				if (indexOfCardShown != -1) {
					// A blank or whitespace-only CVV is rejected. Otherwise the untrimmed text is
					// stored on the card sent with the reservation.
					if (cvv.getText().toString().trim().equalsIgnoreCase("")) {
						alertBoxMsg = getString(R.string.cvv_confirm_error);
						showDialog(DIALOG_ALERT);
						return;
					}
					card.setCvv(cvv.getText().toString());
				}

				// The spinner stays up until the reserve reply removes it or problemReserving
				// replaces it with an error dialog.
				showDialog(DIALOG_PROGRESS_SPINNER);
				progressDialog.setMessage(getString(R.string.reserving));

				ServerCommunicationHandler.getInstance().reserveMovie(new HandleReserveMovieRequest(), card, cart);
			}
		});

		// Cancelling this first spinner shuts the connection manager down and closes the screen,
		// so pending replies may then arrive as aborted.
		showDialog(DIALOG_PROGRESS_SPINNER);
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				ConnectionManager.getInstance().shutDown();
				ReserveActivity.this.finish();
			}
		});
		// The two requests are sent back to back, so their replies may arrive in either order. The
		// cart is filled only after add-item succeeds and its follow-up refresh returns.
		ServerCommunicationHandler.getInstance().cartAddItem(new HandleCartAddItemRequest(), movie.getId(),
				SelectedKioskManager.getInstance().getSelected().getId());

		ServerCommunicationHandler.getInstance().getCards(new HandleGetCardsRequest());

		// The keyboard is kept hidden on entry and again on resume, so the CVV field does not open
		// it by itself.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (headerView != null)
			headerView.updateButtons();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	/*
	 * Get cards
	 */
	class HandleGetCardsRequest implements ServerCommunicationListener {
		/**
		 * Set once the connection is aborted; every later callback then returns without effect.
		 */
		private boolean aborted = false;

		public void connectionAborted() {
			aborted = true;
		}

		public void connectionError(int reason) {
			if (aborted)
				return;
			problemReserving(true);
		}

		/**
		 * Loads the cards but does not redraw; they appear the next time updateUI runs.
		 */
		public void dataReceived(byte[] data) {
			if (aborted)
				return;
			String rawData = new String(data);

			d(rawData);

			handler.post(new Runnable() {
				public void run() {
					progressDialog.setMessage(getString(R.string.loading));
				}
			});

			try {
				JSONObject json = new JSONObject(rawData);
				JSONArray jsonArray = json.getJSONArray("d");
				if (jsonArray.length() > 0)
					for (int i = 0; i < jsonArray.length(); ++i) {
						Card card = new Card(jsonArray.getJSONObject(i));
						// Entries whose id parses as -1 are skipped. The first valid card becomes
						// the shown card, and a preferred card overrides it. For example, ids [-1,
						// 10, 20] with 20 preferred give cards [10, 20] and index 1; if several
						// are preferred, the last one wins.
						if (card.getId() != -1) {
							cards.add(card);
							if (indexOfCardShown == -1)
								indexOfCardShown = 0;

							if (card.isPreferred())
								indexOfCardShown = cards.size() - 1;

							d("Card #" + i + " :: " + card.toString());
						}
					}
				RBLogger.d(this, "post card load");
			} catch (JSONException e) {
				e.printStackTrace();
				e("Problem converting getCards request to json object");
				e(rawData);
				problemReserving(false);
				return;
			}
		}

		/**
		 * Download progress is not displayed; the method only returns.
		 */
		public void status(int downloaded, int total) {
			if (aborted)
				return;

		}
	}

	/*
	 * Reserve movie
	 */
	class HandleReserveMovieRequest implements ServerCommunicationListener {
		private boolean aborted = false;

		public void connectionAborted() {
			aborted = true;
		}

		public void connectionError(int reason) {
			if (aborted)
				return;
			problemReserving(true);
		}

		public void dataReceived(byte[] data) {
			if (aborted)
				return;
			String rawData = new String(data);

			d(rawData);

			try {
				JSONObject jsnobject = new JSONObject(rawData);
				RBLogger.d(this, "Response : " + jsnobject.toString());
				// A missing "d", "msgKeys" or "msgs" key raises JSONException. The outer catch
				// handles the first two; a missing "msgs" is only logged inside the posted
				// runnable.
				final JSONObject json = jsnobject.getJSONObject("d");
				final JSONArray jsonKeys = json.getJSONArray("msgKeys");

				removeDialog(DIALOG_PROGRESS_SPINNER);

				handler.post(new Runnable() {
					public void run() {
						if (jsonKeys.length() > 0) {
							try {
								JSONArray msgs = json.getJSONArray("msgs");

								try {
									// Only the first server message is shown, with line breaks
									// normalised and list tags stripped. For example,
									// "Declined.<BR><UL><LI>Retry</LI></UL>" becomes
									// "Declined.\nRetry".
									alertBoxMsg = (String) msgs.get(0);
									alertBoxMsg = alertBoxMsg.replaceAll("\r\n", "\n");
									alertBoxMsg = alertBoxMsg.replaceAll("<BR>", "\n");
									alertBoxMsg = alertBoxMsg.replaceAll("<UL>", "");
									alertBoxMsg = alertBoxMsg.replaceAll("<LI>", "");
									alertBoxMsg = alertBoxMsg.replaceAll("</UL>", "");
									alertBoxMsg = alertBoxMsg.replaceAll("</LI>", "");
									// Removes each pair of spaces, so four spaces vanish and three
									// leave one.
									alertBoxMsg = alertBoxMsg.replaceAll("  ", "");
									showDialog(DIALOG_ALERT);
									alertBox.setOnDismissListener(new DialogInterface.OnDismissListener() {

										public void onDismiss(DialogInterface dialog) {
											// On refusal the screen stays open and only the result
											// code is set. On success, the listener below sets
											// MOVIE_RESERVED and closes the screen, so
											// callers can tell the two outcomes apart by code.
											ReserveActivity.this.setResult(MOVIE_RESERVATION_FAILED);
										}

									});
								} catch (Exception e) {
									e.printStackTrace();
									e("No error mesage");
								}
							} catch (JSONException e) {
								e.printStackTrace();
								e("Error while reading json of reserve");
							}
						} else {
							// Builds the kiosk block for the success text, for example
							// "\n\nVendor, Machine\nAddress, City, State, Zip.\n\n". The machine
							// part is dropped when its name is empty.
							String details = "\n\n" + cart.getVendor();
							if (cart.getMachineName().length() > 0)
								details += ", " + cart.getMachineName();
							details += "\n" + cart.getAddress() + ", " + cart.getCity() + ", " + cart.getState() + ", " + cart.getZip()
									+ ".\n\n";
							alertBoxMsg = getString(R.string.reserve_success, movie.getName(), details, cart.getReservationPeriod());
							alertBoxTitle = getString(R.string.reserve_success_title);
							showDialog(DIALOG_ALERT);
							RBTracker.getInstance().setApplication(getApplication());
							RBTracker.getInstance().trackReservationConfirmation(this);
							// The screen stays open until the success dialog is dismissed; the
							// caller then receives MOVIE_RESERVED with an empty intent.
							alertBox.setOnDismissListener(new DialogInterface.OnDismissListener() {
								public void onDismiss(DialogInterface dialog) {
									RBLogger.d(this, "Movie reserved, Result code set to : " + MOVIE_RESERVED);
									Intent intent = new Intent();
									setResult(MOVIE_RESERVED, intent);

									closeActivity();
								}

							});
						}
					}
				});

			} catch (JSONException e) {
				e.printStackTrace();
				e("Problem converting reserveMovie request to json object");
				e(rawData);
				problemReserving(false);
				return;
			}
		}

		public void status(int downloaded, int total) {
			if (aborted)
				return;

		}
	}

	/**
	 * Handles cart refresh replies for both the add-item follow-up and the credit checkbox. It
	 * replaces cart with the "cart" object inside "d".
	 */
	class HandleCartRefreshRequest implements ServerCommunicationListener {
		private boolean aborted = false;

		public void connectionAborted() {
			aborted = true;
		}

		public void connectionError(int reason) {
			if (aborted)
				return;
			problemReserving(true);
		}

		public void dataReceived(byte[] data) {
			if (aborted)
				return;
			String rawData = new String(data);

			d(rawData);

			try {
				JSONObject json = new JSONObject(rawData).getJSONObject("d");
				ReserveActivity.this.cart = new Cart(json.getJSONObject("cart"));

			} catch (JSONException e) {
				e.printStackTrace();
				e("Problem converting cart refresh request to json object");
				e(rawData);
				problemReserving(false);
				return;
			}

			// The redraw runs on the handler because this callback may not be on the UI thread.
			// The spinner is removed right after the posts are queued, not after they run.
			handler.post(new Runnable() {
				public void run() {
					updateUI();
				}
			});
			
			handler.post(new Runnable(){
				public void run(){
					progressDialog.setMessage(getString(R.string.loading));
				}
			});
			removeDialog(DIALOG_PROGRESS_SPINNER);
		}

		public void status(int downloaded, int total) {
			if (aborted)
				return;

		}
	}

	/*
	 * Add item to cart
	 */
	class HandleCartAddItemRequest implements ServerCommunicationListener {
		private boolean aborted = false;

		public void connectionAborted() {
			aborted = true;
		}

		public void connectionError(int reason) {
			if (aborted)
				return;
			problemReserving(true);
		}

		public void dataReceived(byte[] data) {
			if (aborted)
				return;
			String rawData = new String(data);

			d(rawData);
			handler.post(new Runnable(){
				public void run(){
					progressDialog.setMessage(getString(R.string.loading));
				}
			});

			try {
				JSONObject json = new JSONObject(rawData);
				// {"d": 0} means the movie was added to the cart

				if (json.getInt("d") == 0) {
					d("goto Step 3");
					ServerCommunicationHandler.getInstance().cartRefresh(new
							HandleCartRefreshRequest(), applyCredit);
				} else {
					problemReserving(false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				e("Problem converting card/addItem request to json object");
				e(rawData);
				problemReserving(false);
			}
		}

		/**
		 * Download progress is not displayed; the method only returns.
		 */
		public void status(int downloaded, int total) {
			if (aborted)
				return;

		}
	}

}
