/*
 * Holds one payment card parsed from a JSON object with capitalised keys such as "CardNumber" and
 * "CVV", and keeps the raw JSON text beside the parsed fields. The constructor either fills every
 * field, or on any missing or mistyped key falls back to empty strings, false and an id of -1.
 * getJsonObject rebuilds JSON from the kept text rather than from the fields, and toString
 * shortens the alias for display.
 */
package com.lanvarel.android.model;

import com.lanvarel.android.utils.RBLogger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Card implements Serializable {

    private static final long serialVersionUID = 3006600694598389817L;

    long id;

    String jsonString;

    String cardType;
    String cardNumber;
    String cardNo4;
    String expMonth;
    String expYear;
    String name;
    String zip;
    String cvv;
    String alias;
    boolean isPreferred;
    boolean storeCard;

    public Card(JSONObject cardJson) {
	try {

	    // This is set before any key is read, so the original JSON text survives even when parsing
	    // fails, and getJsonObject depends on it.
	    jsonString = cardJson.toString();

	    id = cardJson.getLong("ID");
	    cardType = cardJson.getString("CardType");
	    cardNumber = cardJson.getString("CardNumber");
	    cardNo4 = cardJson.getString("CardNo4");
	    expMonth = cardJson.getString("ExpMonth");
	    expYear = cardJson.getString("ExpYear");
	    name = cardJson.getString("Name");
	    zip = cardJson.getString("Zip");
	    cvv = cardJson.getString("CVV");
	    alias = cardJson.getString("Alias");
	    isPreferred = cardJson.getBoolean("IsPreferred");
	    storeCard = cardJson.getBoolean("StoreCard");

	    RBLogger.d(this, "ID :" + id + "\ncardType :" + cardType + "\nisPreferred:" + isPreferred);
	} catch (JSONException e) {
	    e.printStackTrace();
	    RBLogger.e(this, "Exception while creating Card from json");

	    // An id of -1 marks a card whose JSON could not be parsed, and every string field becomes
	    // "" so toString does not hit a null alias after a failed parse.
	    id = -1;
	    cardType = "";
	    cardNumber = "";
	    cardNo4 = "";
	    expMonth = "";
	    expYear = "";
	    name = "";
	    zip = "";
	    cvv = "";
	    alias = "";
	    isPreferred = false;
	    storeCard = false;
	}
    }

    public String getAlias() {
	return alias;
    }

    public String getCardNo4() {
	return cardNo4;
    }

    public String getCardNumber() {
	return cardNumber;
    }

    public String getCardType() {
	return cardType;
    }

    public String getCvv() {
	return cvv;
    }

    public String getExpMonth() {
	return expMonth;
    }

    public String getExpYear() {
	return expYear;
    }

    public long getId() {
	return id;
    }

    /**
     * Re-parses the stored text and overwrites only "CVV" with the current field, so a value set
     * through setCvv appears in the result while changes made through the other setters do not.
     * Returns null if the stored text is not valid JSON.
     */
    public JSONObject getJsonObject() {
	try {
	    JSONObject object = new JSONObject(jsonString);
	    object.put("CVV", getCvv());
	    return object;
	} catch (JSONException e) {
	    e.printStackTrace();
	    RBLogger.e(this, "Error converting card string to json object");
	}
	return null;
    }

    public String getName() {
	return name;
    }

    public String getZip() {
	return zip;
    }

    public boolean isPreferred() {
	return isPreferred;
    }

    public boolean isStoreCard() {
	return storeCard;
    }

    public void setAlias(String alias) {
	this.alias = alias;
    }

    public void setCardNo4(String cardNo4) {
	this.cardNo4 = cardNo4;
    }

    public void setCardNumber(String cardNumber) {
	this.cardNumber = cardNumber;
    }

    public void setCardType(String cardType) {
	this.cardType = cardType;
    }

    public void setCvv(String cvv) {
	this.cvv = cvv;
    }

    public void setExpMonth(String expMonth) {
	this.expMonth = expMonth;
    }

    public void setExpYear(String expYear) {
	this.expYear = expYear;
    }

    public void setId(long id) {
	this.id = id;
    }

    public void setName(String name) {
	this.name = name;
    }

    public void setPreferred(boolean isPreferred) {
	this.isPreferred = isPreferred;
    }

    public void setStoreCard(boolean storeCard) {
	this.storeCard = storeCard;
    }

    public void setZip(String zip) {
	this.zip = zip;
    }

    @Override
    public String toString() {
	// An alias over 17 characters keeps its first 7 and last 7 characters joined by "...", giving
	// exactly 17; for example "ABCDEFGHIJKLMNOPQRST" becomes "ABCDEFG...NOPQRST". A shorter alias
	// is returned whole.
	if (alias.length() > 17) {
	    return alias.substring(0, 7) + "..." + alias.substring(alias.length() - 7, alias.length());
	}
	return alias;
    }
}
