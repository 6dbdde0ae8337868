/*
 * Reads a cart summary from a server JSON response, taking the amounts and the pickup deadline
 * from the top level and the location details from the nested "Kiosk" object. Amounts stay as the
 * strings the server sent, and nothing is computed here.
 */
package com.lanvarel.android.model;

import com.lanvarel.android.utils.RBLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class Cart {

	String displayName;
	int numberOfCredits;

	String price;
	String tax;
	String total;

	String reservationPeriod;

	String vendor;
	String address;
	String city;
	String state;
	String zip;
	JSONObject jsonObject;

	public Cart(JSONObject cartResponse) {
		try {
			// The response is kept by reference before parsing, so getJsonObject returns this same
			// object even if parsing later fails.
			jsonObject = cartResponse;

			price = cartResponse.getString("DiscountedSubTotal");
			tax = cartResponse.getString("Tax");
			total = cartResponse.getString("GrandTotal");
			reservationPeriod = cartResponse.getString("PickupBy");
			numberOfCredits = cartResponse.getInt("NumberOfCredits");

			JSONObject kioskJson = cartResponse.getJSONObject("Kiosk");
			vendor = kioskJson.getString("Vendor");
			address = kioskJson.getString("Address");
			city = kioskJson.getString("City");
			state = kioskJson.getString("State");
			zip = kioskJson.getString("Zip");
			displayName = kioskJson.getString("AddressDisplayName");

		} catch (JSONException e) {
			e.printStackTrace();
			RBLogger.e(this, "Exception while creating Card from json");
			// Only the four amount and pickup fields are reset; each kiosk field stays null unless
			// it was read before the failure, and numberOfCredits stays 0 unless it was read.
			price = "";
			tax = "";
			total = "";
			reservationPeriod = "";
		}
	}

	public String getAddress() {
		return address;
	}

	public String getCity() {
		return city;
	}

	public JSONObject getJsonObject() {
		return jsonObject;
	}

	public String getMachineName() {
		return displayName;
	}

	public int getNumberOfCredits() {
		return numberOfCredits;
	}

	public String getPrice() {
		return price;
	}

	public String getReservationPeriod() {
		return reservationPeriod;
	}

	public String getState() {
		return state;
	}

	public String getTax() {
		return tax;
	}

	public String getTotal() {
		return total;
	}

	public String getVendor() {
		return vendor;
	}

	public String getZip() {
		return zip;
	}

}
