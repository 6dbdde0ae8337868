/*
 * Holds the detail view of one title parsed from JSON, with small predicates over its format id
 * and rating. Parsing failures are absorbed in the constructor, which leaves empty strings as
 * described below, so construction does not throw on bad JSON.
 */
package com.lanvarel.android.model;

import com.lanvarel.android.utils.RBLogger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MovieDetail implements Serializable {

    private static final long serialVersionUID = -5518203177890570543L;

    private int id;
    private String name;
    private String img;
    private String rating;
    private String desc;

    private String yahooRating;
    private String runningTime;
    private String genre;
    private String actors;
    private String formatId;

    public MovieDetail(JSONObject movieJson) {

	// On failure the text fields and rating are reset to "", but runningTime is not reset, and id
	// keeps whatever was parsed, or 0.
	try {
	    id = movieJson.getInt("ID");
	    name = movieJson.getString("Name");
	    formatId = movieJson.getString("FormatID");
	    img = movieJson.getString("Img");
	    genre = movieJson.getString("Genre");
	    actors = movieJson.getString("Actors");
	    desc = movieJson.getString("Desc");
	    runningTime = movieJson.getString("RunningTime");
	    rating = movieJson.getString("Rating");

	    RBLogger.d(this, "ID: " + id + " :Name :" + name + "\nGenre :" + genre + "\nActors:" + actors + "\nDesc :"
		    + desc + "\n Rating :" + rating + "\n Running time:" + runningTime);

	} catch (JSONException e) {
	    e.printStackTrace();
	    RBLogger.e(this, "Exception while creating MovieDetail from json");

	    name = "";
	    img = "";
	    genre = "";
	    actors = "";
	    formatId = "";
	    desc = "";
	    rating = "";
	}
    }

    public String getActors() {
	return actors;
    }

    public String getDesc() {
	// Converts Windows line endings to plain newlines on every call and leaves the stored text
	// unchanged.
	return desc.replaceAll("\r\n", "\n");
    }

    public String getFormatId() {
	return formatId;
    }

    public String getGenre() {
	return genre;
    }

    public int getId() {
	return id;
    }

    public String getImg() {
	return img;
    }

    public String getName() {
	return name;
    }

    public String getRating() {
	return rating;
    }

    public String getRunningTime() {
	return runningTime;
    }

    public String getYahooRating() {
	return yahooRating;
    }

    /**
     * True only when the format id is "2"; after a failed parse formatId is "" and this returns
     * false.
     */
    public boolean isBluRay() {
	if (getFormatId().equalsIgnoreCase("2")) {
	    return true;
	}
	return false;
    }

    /**
     * Matches the rating string without regard to case, so "m" counts too; a rating reset to "" on
     * failure matches neither this nor isRRated.
     */
    public boolean isMRated() {
	if (getRating().equalsIgnoreCase("M")) {
	    return true;
	}
	return false;
    }

    public boolean isRRated() {
	if (getRating().equalsIgnoreCase("R")) {
	    return true;
	}
	return false;
    }

}
