/*
 * Describes one rental location, built either from explicit values or from a JSON string with
 * abbreviated keys. Coordinates, distance and the id are all kept as strings; only the favourite
 * flag is numeric, and setFav and unsetFav toggle it.
 */
package com.lanvarel.android.model;

import com.lanvarel.android.utils.RBLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class Kiosk {

    private String id;
    private String name;
    private String latitude;
    private String longitude;
    private String address;
    private String state;
    private String city;
    private String drv;
    private String ind;
    private String zip;
    private String dist;
    private int isFav; // 1 = favourite, 0 = not
    private String machineName;

    public Kiosk(String id, String name, String latitude, String longitude, String address, String state, String city,
	    String drv, String ind, String zip, String dist, int isFav, String machineName) {
	this.id = id;
	this.name = name;
	this.latitude = latitude;
	this.longitude = longitude;
	this.address = address;
	this.state = state;
	this.city = city;
	this.drv = drv;
	this.ind = ind;
	this.zip = zip;
	this.dist = dist;
	this.isFav = isFav;
	this.machineName = machineName;
    }

    public Kiosk(String jsonString) {
	try {
	    // The JSON is parsed here, so malformed text is caught as well as missing keys; in either
	    // case the error is only logged, and any field not yet read stays null.
	    JSONObject obj = new JSONObject(jsonString);

	    id = obj.getString("ID");
	    // The "Vdr" key fills name, while the "Name" key fills machineName below.
	    name = obj.getString("Vdr");
	    latitude = obj.getString("Lat");
	    longitude = obj.getString("Lng");
	    address = obj.getString("Addr");
	    state = obj.getString("St");
	    city = obj.getString("City");
	    drv = obj.getString("Drv");
	    ind = obj.getString("Ind");
	    zip = obj.getString("Zip");
	    dist = obj.getString("Dist");
	    machineName = obj.getString("Name");

	    // JSON input carries no favourite state, so every kiosk built this way starts as not
	    // favourite until setFav is called.
	    isFav = 0;

	    RBLogger.i(this, "Created Kiosk Object");
	} catch (JSONException e) {
	    e.printStackTrace();
	    RBLogger.d(this, "Error parsing JSON");
	}
    }

    public String getAddress() {
	return address;
    }

    public String getCity() {
	return city;
    }

    public String getDist() {
	return dist;
    }

    public String getDrv() {
	return drv;
    }

    public String getId() {
	return id;
    }

    public String getInd() {
	return ind;
    }

    public String getLat() {
	return latitude;
    }

    public String getLon() {
	return longitude;
    }

    public String getMachineName() {
	return machineName;
    }

    public String getName() {
	return name;
    }

    public String getState() {
	return state;
    }

    public String getZip() {
	return zip;
    }

    public int isFav() {
	return isFav;
    }

    public void setFav() {
	isFav = 1;
    }

    public void unsetFav() {
	isFav = 0;
    }

}
