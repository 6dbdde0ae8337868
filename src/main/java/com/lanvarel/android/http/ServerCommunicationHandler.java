/*
 * Turns each rental-service operation into a URL or a JSON body and starts a fresh
 * AsyncHttpConnectionHandler for it, handing over the caller's listener. Each URL goes to the
 * production or QA host, chosen by Configuration.useProductionURL at the moment that URL is built;
 * the first getInstance loads that flag from LocalDataStore. Calls that carry key= use whatever
 * RuntimeCache.KEY holds at call time, so they rely on the init call having stored the key first.
 */
package com.lanvarel.android.http;

import com.lanvarel.android.adapter.LocalDataStore;
import com.lanvarel.android.model.Card;
import com.lanvarel.android.model.Cart;
import com.lanvarel.android.utils.Configuration;
import com.lanvarel.android.utils.RuntimeCache;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds each request of the rental service and sends it through a new
 * AsyncHttpConnectionHandler. Answers reach the given listener.
 */
public class ServerCommunicationHandler {

	private static ServerCommunicationHandler instance = null;

	/**
	 * The first call happens when the app starts, so the stored production / QA choice is read
	 * then.
	 */
	public static ServerCommunicationHandler getInstance() {
		if (instance == null) {
			instance = new ServerCommunicationHandler();
			// When no store exists yet, the production default held by Configuration stays in
			// force.
			LocalDataStore store = LocalDataStore.getInstance(null);
			if (store != null)
				Configuration.useProductionURL = store.getBoolean(
						LocalDataStore.PREFERENCES_URL_MODE, true);
		}
		return instance;
	}

	private String url(String path) {
		return "https://" + (Configuration.useProductionURL ? Configuration.DOMAIN
				: Configuration.QA_DOMAIN) + "/api/" + path;
	}

	private static String encode(String value) {
		try {
			// A null value is encoded as an empty string, so key() gives a bare "key=" before the
			// init call has set RuntimeCache.KEY.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	private static String key() {
		return "key=" + encode(RuntimeCache.KEY);
	}

	/**
	 * Arguments alternate name and value, so json("email", e, "password", p) gives
	 * {"email":e,"password":p}. With org.json, putting a null value removes that name, so a null
	 * field is left out of the body rather than sent as null.
	 */
	private static String json(Object... namesAndValues) {
		JSONObject object = new JSONObject();
		try {
			for (int i = 0; i < namesAndValues.length; i += 2)
				object.put((String) namesAndValues[i], namesAndValues[i + 1]);
		} catch (JSONException e) {
			// names are never null
		}
		return object.toString();
	}

	/**
	 * get takes a complete URL, so callers aiming at another host pass it unchanged; post always
	 * builds its URL through url().
	 */
	private void get(ServerCommunicationListener listener, String url) {
		new AsyncHttpConnectionHandler(listener, null).get(url);
	}

	private void post(ServerCommunicationListener listener, String path, String data) {
		new AsyncHttpConnectionHandler(listener, null).post(url(path), data);
	}

	public void mobileInitCall(MobileInitCallHandler listener) {
		post(listener, "Init", "{}");
	}

	public void getAllMovies(ServerCommunicationListener listener) {
		get(listener, url("Titles"));
	}

	/**
	 * Sends the Last-Modified and ETag of the stored list; an unchanged list answers 304.
	 */
	public void conditionalGetAllMovies(ServerCommunicationListener listener) {
		LocalDataStore store = LocalDataStore.getInstance(null);
		// The array holds Last-Modified first, then ETag.
		new AsyncHttpConnectionHandler(listener, null).conditionalGet(url("Titles"),
				new String[] { store.getLastModified(), store.getEtag() });
	}

	public void getMovieDetail(ServerCommunicationListener listener, int id) {
		get(listener, url("Titles/" + id));
	}

	public void getNearbyKiosks(ServerCommunicationListener listener, String lat, String lon) {
		get(listener, url("Kiosks/Nearby?lat=" + encode(lat) + "&lng=" + encode(lon) + "&"
				+ key()));
	}

	public void getKioskInventory(ServerCommunicationListener listener, int[] ids) {
		StringBuilder list = new StringBuilder();
		// Commas go only between ids: {1, 2} gives ids=1,2, and an empty array gives ids= with
		// nothing after it.
		for (int id : ids)
			list.append(list.length() == 0 ? "" : ",").append(id);
		get(listener, url("Kiosks/Inventory?ids=" + list + "&" + key()));
	}

	/**
	 * Goes to the geocoder URL rather than the rental host, and carries no key.
	 */
	public void lookup(ServerCommunicationListener listener, String address) {
		get(listener, Configuration.GEOCODER_URL + "?address=" + encode(address));
	}

	public void makeLoginRequest(ServerCommunicationListener listener, String email,
			String password) {
		post(listener, "Account/Login", json("email", email, "password", password));
	}

	public void changePassword(ServerCommunicationListener listener, String password) {
		post(listener, "Account/ChangePassword", json("password", password));
	}

	public void resetPassword(ServerCommunicationListener listener, String email) {
		post(listener, "Account/ResetPassword", json("email", email));
	}

	public void getcaptcha(ServerCommunicationListener listener) {
		get(listener, url("Account/Captcha?" + key()));
	}

	/**
	 * Unlike getcaptcha, this fetches the caller's URL exactly as given, with no host or key
	 * added.
	 */
	public void getCaptcha(ServerCommunicationListener listener, String url) {
		get(listener, url);
	}

	public void createAccount(ServerCommunicationListener listener, String email,
			String password, String captcha, String Hc, String Hcd) {
		post(listener, "Account/Create", json("email", email, "password", password, "captcha",
				captcha, "Hc", Hc, "Hcd", Hcd));
	}

	public void getCards(ServerCommunicationListener listener) {
		get(listener, url("Cards"));
	}

	/**
	 * An id of -1 adds a card; another id changes that stored card.
	 */
	public void addCreditCard(ServerCommunicationListener listener, String id, String number,
			String name, String alias, String zip, String expYear, String expMonth,
			boolean storeCard, boolean preferred) {
		// Long.parseLong throws NumberFormatException for a non-numeric id before any request
		// starts; "-1" becomes the number -1 in the body.
		post(listener, "Cards", json("ID", Long.parseLong(id), "CardNumber", number, "Name",
				name, "Alias", alias, "Zip", zip, "ExpYear", expYear, "ExpMonth", expMonth,
				"StoreCard", storeCard, "IsPreferred", preferred));
	}

	public void cartAddItem(ServerCommunicationListener listener, int titleId, String kioskId) {
		// The kiosk id is parsed to a number for the body, so a non-numeric id throws before any
		// request starts.
		post(listener, "Cart/AddItem", json("titleId", titleId, "kioskId", Long.parseLong(kioskId)));
	}

	public void cartRefresh(ServerCommunicationListener listener, boolean applyCredit) {
		post(listener, "Cart/Refresh", json("applyCredit", applyCredit));
	}

	public void reserveMovie(ServerCommunicationListener listener, Card card, Cart cart) {
		// The card and cart objects are nested inside the body as JSON objects, not as strings.
		post(listener, "Cart/Reserve", json("card", card.getJsonObject(), "cart",
				cart.getJsonObject()));
	}
}
