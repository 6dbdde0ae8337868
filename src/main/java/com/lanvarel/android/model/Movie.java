/*
 * Builds a catalogue title from a JSON object and derives two values on the way: a comma-delimited
 * genre string, and an isGame flag from the format id. Unlike the other models here, a missing key
 * is logged and rethrown, so callers must handle JSONException. The image path is URL-encoded when
 * set.
 */
package com.lanvarel.android.model;

import com.lanvarel.android.utils.RBLogger;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Movie {

    boolean isGame;
    int id;
    String name;
    String sortName;
    String img;
    String release;
    String genreIds;
    String formatId;
    String productType;
    String def;
    String limited;
    String cst;

    public Movie() {
    }

    public Movie(JSONObject jsonMovieObject) throws JSONException {
	try {

	    setCst(jsonMovieObject.getString("Cst"));
	    setId(jsonMovieObject.getInt("ID"));
	    setName(jsonMovieObject.getString("Name"));
	    setSortName(jsonMovieObject.getString("SortName"));
	    setImg(jsonMovieObject.getString("Img"));
	    setRelease(jsonMovieObject.getString("Release"));

	    JSONArray genreArray = jsonMovieObject.getJSONArray("GenreIDs");
	    setGame(false);

	    // genre ids are stored as ",id1,id2,...,"
	    StringBuffer genreBuffer = new StringBuffer(",");
	    // An array holding 3 and 7 yields ",3,7,", and an empty array leaves just ",". Every id
	    // ends up bounded by commas on both sides.
	    for (int i = 0; i < genreArray.length(); i++) {
		genreBuffer.append(genreArray.getString(i) + ",");
	    }

	    setGenreIds(genreBuffer.toString());
	    // A FormatID that is not an integer makes Integer.parseInt below throw
	    // NumberFormatException, which the catch for JSONException does not intercept.
	    setFormatId(jsonMovieObject.getString("FormatID"));
	    // format ids 6 to 10 are games
	    if (Integer.parseInt(getFormatId()) > 5 && Integer.parseInt(getFormatId()) < 11) {
		setGame(true);
	    }
	    setProductType(jsonMovieObject.getString("ProductType"));
	    setDef(jsonMovieObject.getString("Def"));
	    setLimited(jsonMovieObject.getString("Limited"));
	} catch (JSONException e) {
	    RBLogger.e(this, "Exception while creating movie object: " + e.getMessage());
	    throw e;
	}
    }

    public String getCst() {
	return cst;
    }

    public String getDef() {
	return def;
    }

    public String getFormatId() {
	return formatId;
    }

    public String getGenreIds() {
	return genreIds;
    }

    public int getId() {
	return id;
    }

    public String getImg() {
	return img;
    }

    public String getLimited() {
	return limited;
    }

    public String getName() {
	return name;
    }

    public String getProductType() {
	return productType;
    }

    public String getRelease() {
	return release;
    }

    public String getSortName() {
	return sortName;
    }

    public boolean isGame() {
	return isGame;
    }

    /**
     * Returns true only for the twelve genre ids 1026 through 1037 inclusive; it reads no field of
     * the movie.
     */
    public boolean isGameID(int genreId) {
	switch (genreId) {

	case 1026:
	case 1027:
	case 1028:
	case 1029:
	case 1030:
	case 1031:
	case 1032:
	case 1033:
	case 1034:
	case 1035:
	case 1036:
	case 1037:
	    return true;
	}
	return false;
    }

    public void setCst(String cst) {
	this.cst = cst;
    }

    public void setDef(String def) {
	this.def = def;
    }

    public void setFormatId(String formatId) {
	this.formatId = formatId;
    }

    public void setGame(boolean isGame) {
	this.isGame = isGame;
    }

    public void setGenreIds(String genreIds) {
	this.genreIds = genreIds;
    }

    public void setId(int id) {
	this.id = id;
    }

    public void setImg(String imgP) {
	// URL-encodes the path and turns the form-encoded "+" for a space into "%20", so "a b.jpg"
	// becomes "a%20b.jpg". Characters that were already percent-encoded get their "%" encoded
	// again, so the next two lines map the doubled forms of comma and apostrophe back to the
	// literal characters; for example "x%2Cy" encodes to "x%252Cy" and ends as "x,y".
	imgP = URLEncoder.encode(imgP).replace("+", "%20");
	imgP = imgP.replace("%252C", ",");
	imgP = imgP.replace("%2527", "'");
	this.img = imgP;
    }

    public void setLimited(String limited) {
	this.limited = limited;
    }

    public void setName(String name) {
	this.name = name;
    }

    public void setProductType(String productType) {
	this.productType = productType;
    }

    public void setRelease(String release) {
	this.release = release;
    }

    public void setSortName(String sortName) {
	this.sortName = sortName;
    }
}
