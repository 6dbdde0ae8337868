/*
 * Keeps a local SQLite copy of the title catalogue in one table and serves the app's title lists
 * from it. setContext must be called before the first getInstance, because the private constructor
 * hands the static context to the DBAdapter superclass and then creates the table.
 * saveAllMoviesTitles parses a downloaded JSON array, writes every parsed title in one transaction
 * and marks the cache as present. getMoviesByID and getMoviesFromTo build WHERE clauses from a
 * name search and a genre choice, then turn the cursor into Movie objects through
 * populateMovieList.
 */
package com.lanvarel.android.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.lanvarel.android.model.Movie;
import com.lanvarel.android.utils.Configuration;
import com.lanvarel.android.utils.RBLogger;
import com.lanvarel.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MovieService extends DBAdapter {

	public static final String TABLE_NAME = "movie_table";
	public static final String CST = "Cst";
	public static final String ID = "ID";
	public static final String NAME = "Name";
	public static final String SORT_NAME = "SortName";
	public static final String IMG = "Img";
	public static final String RELEASE = "Release";
	public static final String GENRE_IDS = "GenreIDs";
	public static final String FORMAT_ID = "FormatID";
	public static final String PRODUCT_TYPE = "ProductType";
	public static final String DEF = "Def";
	public static final String LIMITED = "Limited";
	/**
	 * prepareContentValue stores 1 here for game titles and 0 for all others, so the "all" queries
	 * select IS_GAME = 0.
	 */
	public static final String IS_GAME = "isGame";

	// Database fields
	private static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + " ( "
			+ CST + " TEXT, "
			+ ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ NAME
			+ " TEXT, "
			+ SORT_NAME + " TEXT, "
			+ IMG
			+ " TEXT, "
			+ RELEASE
			+ " TEXT, "
			+ GENRE_IDS + " TEXT, "
			+ FORMAT_ID
			+ " TEXT, "
			+ PRODUCT_TYPE + " TEXT, "
			+ DEF + " TEXT, "
			+ LIMITED + " TEXT, "
			+ IS_GAME + " INTEGER );";
	
	private static final String TABLE_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
	/**
	 * Last connection opened by createTable or insertMovie; the query methods close it again in
	 * their finally blocks.
	 */
	private SQLiteDatabase db;
	private static MovieService instance = null;
	/**
	 * Read once, by the constructor's super call, and again by saveAllMoviesTitles to reach
	 * LocalDataStore.
	 */
	private static Context context;

	private MovieService() {
		super(context);
		createTable();

	}

	private void closeDataBase(SQLiteDatabase db) {

		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	/**
	 * Builds the instance on the first call only, so a later setContext changes what
	 * saveAllMoviesTitles uses but not the context the superclass already holds.
	 */
	public static MovieService getInstance() {

		if (null == instance) {
			instance = new MovieService();
		}
		return instance;

	}

	/**
	 * Columns are looked up by name, so the order of the projection in the callers does not
	 * matter; only the eleven named columns are read.
	 */
	private List<Movie> populateMovieList(
			final Cursor qryCursor) {
		final List<Movie> movies = new ArrayList<Movie>();
		Movie temp = null;
		try {
			final int CST_INDEX = qryCursor.getColumnIndex(CST);
			final int ID_INTEGER_INDEX = qryCursor.getColumnIndex(ID);
			final int NAME_INDEX = qryCursor.getColumnIndex(NAME);
			final int SORT_NAME_INDEX = qryCursor
					.getColumnIndex(SORT_NAME);
			final int IMG_INDEX = qryCursor.getColumnIndex(IMG);
			final int RELEASE_INDEX = qryCursor.getColumnIndex(RELEASE);
			final int GENRE_IDS_INDEX = qryCursor
					.getColumnIndex(GENRE_IDS);
			final int FORMAT_ID_INDEX = qryCursor.getColumnIndex(FORMAT_ID);
			final int PRODUCT_TYPE_INDEX = qryCursor
					.getColumnIndex(PRODUCT_TYPE);
			final int DEF_INDEX = qryCursor.getColumnIndex(DEF);
			final int LIMITED_INDEX = qryCursor.getColumnIndex(LIMITED);

			RBLogger.d(this, "number of records in db : "
					+ qryCursor.getCount());

			// An empty cursor makes moveToFirst return false, so the result is an empty list
			// rather than null.
			if (qryCursor.moveToFirst()) {
				do {
					temp = new Movie();

					temp.setCst(qryCursor.getString(CST_INDEX));
					temp.setId(qryCursor.getInt(ID_INTEGER_INDEX));
					temp.setName(qryCursor.getString(NAME_INDEX));
					temp.setSortName(qryCursor.getString(SORT_NAME_INDEX));
					temp.setImg(qryCursor.getString(IMG_INDEX));
					temp.setRelease(qryCursor.getString(RELEASE_INDEX));
					temp.setGenreIds(qryCursor.getString(GENRE_IDS_INDEX));
					temp.setFormatId(qryCursor.getString(FORMAT_ID_INDEX));
					temp.setProductType(qryCursor
							.getString(PRODUCT_TYPE_INDEX));
					temp.setDef(qryCursor.getString(DEF_INDEX));
					temp.setLimited(qryCursor.getString(LIMITED_INDEX));

					// A row is kept only when Movie.isGame() reports false for the values just
					// set, on top of any IS_GAME filter in the query.
					if (temp.isGame() == false) {
						movies.add(temp);

					}

				} while (qryCursor.moveToNext());
			}
		} finally {
			// The cursor is closed here even if reading fails, so callers must not touch it after
			// this method returns.
			if (!qryCursor.isClosed()) {
				qryCursor.close();
			}
		}

		return movies;
	}

	
	public static void setContext(Context ctxt) {
		context = ctxt;

	}

	/**
	 * Runs from the constructor: opens a writable connection, creates the table if it is absent,
	 * and closes the connection again. An SQLException is only logged.
	 */
	public void createTable() {

		try{
			
			 db = MovieService.this.getWritableDatabase();
			 db.execSQL(TABLE_CREATE);

		}catch (SQLException e) {
			RBLogger.e(this, "SQL exception\n" + e.getMessage());
		}finally{
			
			closeDataBase(db);
		}
		
		
		
	} // end of create table method

	/**
	 * Doubling each quote keeps a name inside the quoted literal, e.g. Ocean's becomes Ocean''s.
	 */
	public String encodeString(String name) {
		
		return name.replace("'", "''");  // escape single quotes for use inside SQL string literals
	}
	
	/**
	 * Returns null when an SQLException is caught, and otherwise a list that may be empty.
	 */
	public synchronized List<Movie> getMoviesByID(ArrayList<Integer> movieIds, String genreId,
			String name) {

		List<Movie> movie = null;
		try {
			
			// A non-blank name search overrides the genre, so typed searches always cover all
			// non-game titles.
			if (name != null && name.trim().length() > 0) {
				genreId = Utils.GENRE_ID_ALL;
			}
			
			SQLiteDatabase sqlConnection= getReadableDatabase();
			
			//id's string formation
			String movieIDs="";
			// For ids [12, 40, 7] this yields "ID in (12,40,7) AND "; an empty list adds no ID
			// clause, so matching is by name alone.
			if(movieIds.size() > 0){
				movieIDs = String.valueOf(movieIds.get(0));
				for (int j = 1; j < movieIds.size(); j++) {
					movieIDs += ","	+ String.valueOf(movieIds.get(j));
				}
				
				movieIDs = "ID in ("+movieIDs+") AND ";
			}
			
			// An empty name gives "like '%%'", which matches every name.
			String likeString= movieIDs + NAME +" like '%"+encodeString(name)+"%'";
			
			Cursor cursor;
			
			
			
			// genre "0": titles that are not games
			if (genreId.equalsIgnoreCase(Utils.GENRE_ID_ALL)) {
				
				cursor=sqlConnection.query(true, TABLE_NAME, new String[] { CST , ID , NAME , SORT_NAME , IMG , RELEASE , GENRE_IDS , FORMAT_ID , PRODUCT_TYPE , DEF , LIMITED }, likeString +" AND "+IS_GAME+" = 0", null, null, null, RELEASE+" desc ,"+SORT_NAME+" asc", null);
				
			} else if (genreId.equalsIgnoreCase(Utils.GENRE_ID_GAME)) {
				
				cursor=sqlConnection.query(true, TABLE_NAME, new String[] { CST , ID , NAME , SORT_NAME , IMG , RELEASE , GENRE_IDS , FORMAT_ID , PRODUCT_TYPE , DEF , LIMITED }, likeString +" AND "+IS_GAME+" = 11111", null, null, null, RELEASE+" desc ,"+SORT_NAME+" asc", null);
				
				
			} else {
				
				// The commas around the id mean a list stored as ",3,5,9," matches genre 5 while
				// ",15," does not.
				cursor=sqlConnection.query(true, TABLE_NAME, new String[] { CST , ID , NAME , SORT_NAME , IMG , RELEASE , GENRE_IDS , FORMAT_ID , PRODUCT_TYPE , DEF , LIMITED }, likeString +" AND "+GENRE_IDS+" like '%,"+encodeString(genreId)+",%'", null, null, null, RELEASE+" desc ,"+SORT_NAME+" asc", null);
			}

			movie = populateMovieList(cursor);

			closeDataBase(sqlConnection);

			RBLogger.i(this,"No of movies by ID :" + movie.size());

		} catch (SQLException e) {
			RBLogger.e(this, "SQL exception\n" + e.getMessage());
		} finally {
			
			closeDataBase(db);
			
		}
		return movie;
	} // end of movie by id method

	/**
	 * Results are distinct rows, newest release first and then by sort name; returns null when an
	 * SQLException is caught.
	 */
	public synchronized List<Movie> getMoviesFromTo(int from, int to, String genreId,
			String name) {

		List<Movie> movie = null;

		try{
			
			if (name != null && name.trim().length() > 0) {
					genreId = Utils.GENRE_ID_ALL;
				}

			SQLiteDatabase sqlConnection= getReadableDatabase();
		
			// row limit for the query; empty means no limit
			String limit="";
				
			// For to = 20 at most twenty rows come back; zero or a negative value leaves the row
			// count open.
			if(to > 0){
				limit = String.valueOf(to);
			}	
						
			RBLogger.d(this, "minus 250= "+ Configuration.TODAYS_DATE_MINUS_250_DAYS);
			// Only titles whose release is at or after the configured cutoff are considered.
			String likeString= RELEASE +" >= "+ Configuration.TODAYS_DATE_MINUS_250_DAYS +" AND "+NAME +" like '%"+encodeString(name)+"%'";
			
			Cursor genreMovie;
			if (genreId.equalsIgnoreCase(Utils.GENRE_ID_ALL)) {
				
				genreMovie=sqlConnection.query(true, TABLE_NAME, new String[] { CST , ID , NAME , SORT_NAME , IMG , RELEASE , GENRE_IDS , FORMAT_ID , PRODUCT_TYPE , DEF , LIMITED }, likeString +" AND "+IS_GAME+" = 0", null, null, null, RELEASE+" desc ,"+SORT_NAME+" asc", limit);
				
			} else if (genreId.equalsIgnoreCase(Utils.GENRE_ID_GAME)) {
				
				genreMovie=sqlConnection.query(true, TABLE_NAME, new String[] { CST , ID , NAME , SORT_NAME , IMG , RELEASE , GENRE_IDS , FORMAT_ID , PRODUCT_TYPE , DEF , LIMITED }, likeString +" AND "+IS_GAME+" = 11111", null, null, null, RELEASE+" desc ,"+SORT_NAME+" asc", limit);
				
				
			} else {
				
				genreMovie=sqlConnection.query(true, TABLE_NAME, new String[] { CST , ID , NAME , SORT_NAME , IMG , RELEASE , GENRE_IDS , FORMAT_ID , PRODUCT_TYPE , DEF , LIMITED }, likeString +" AND "+GENRE_IDS+" like '%,"+encodeString(genreId)+",%'", null, null, null, RELEASE+" desc ,"+SORT_NAME+" asc", limit);
				
			}
			
			
			movie=populateMovieList(genreMovie);
			
			closeDataBase(sqlConnection);
			
			RBLogger.d(this, "returning movies");
		
		} catch (SQLException e) {
			RBLogger.e(this, "SQL exception\n" + e.getMessage());
		}finally{
			closeDataBase(db);
		}
		return movie;
		
		
	}

	/**
	 * Returns the row id from insert, or 0 when an SQLException is caught before it.
	 */
	public long insertMovie(Movie movie) {
		long rowId = 0;
		try {
			db = MovieService.this.getWritableDatabase();
			ContentValues values = prepareContentValue(movie);
			rowId = db.insert(TABLE_NAME, null, values);

		} catch (SQLException e) {
			RBLogger.e(this, "SQL exception\n" + e.getMessage());
			
		}finally {
			closeDataBase(db);
		}
		return rowId;
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_CREATE);
		RBLogger.d(this, "DataBase onCreate methode");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		RBLogger.d(
				this,
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		// Dropping the table discards every cached title; the next saveAllMoviesTitles refills it.
		db.execSQL(TABLE_DROP);
		onCreate(db);
	}

	/**
	 * The title's own ID is written, so rows keep the catalogue's IDs instead of taking
	 * AUTOINCREMENT values.
	 */
	public ContentValues prepareContentValue(Movie title) {
		ContentValues values = new ContentValues();
		values.put(CST, title.getCst());
		values.put(ID, title.getId());
		values.put(NAME, title.getName());
		values.put(SORT_NAME, title.getSortName());
		values.put(IMG, title.getImg());
		values.put(RELEASE, title.getRelease());
		values.put(GENRE_IDS, title.getGenreIds());
		values.put(FORMAT_ID, title.getFormatId());
		values.put(PRODUCT_TYPE, title.getProductType());
		values.put(DEF, title.getDef());
		values.put(LIMITED, title.getLimited());
		values.put(IS_GAME, title.isGame() ? 1 : 0);
		return values;
	}

	// Stores every parsed title in the db; only non-game titles released within the last 250 days are returned
	// Synchronized with the two queries above: the title download saves on its own thread, and
	// each of them closes the one shared database when it is done.
	public synchronized List<Movie> saveAllMoviesTitles(String jsonObj) {
		RBLogger.d(this,"Starting to store in db");

		List<Movie> movieTitleList = new ArrayList<Movie>();

		try {
			JSONArray moviesTitleJArray = new JSONArray(jsonObj);
			int moviesTitleSize = moviesTitleJArray.length();
			Movie movie = null;
			SQLiteDatabase writableDatabase = MovieService.this.getWritableDatabase();
			writableDatabase.beginTransaction();
			
			String todaysDateMinus250Days =Utils.todaysDateMinus250Days();
			RBLogger.d(this, "Today - 250: "+todaysDateMinus250Days);
			
			// Each title gets its own try, so one bad element does not stop the rest of the array.
			for (int index = 0; index < moviesTitleSize; index++) {
				
				movie = null;
				try {
					movie = new Movie(moviesTitleJArray.getJSONObject(index));

					// Both values are parsed as whole numbers and compared numerically.
					if(Integer.parseInt(movie.getRelease()) >= Integer.parseInt(todaysDateMinus250Days) && !movie.isGame()){
						
						movieTitleList.add(movie);
						
					}
				} catch (JSONException e) {
					RBLogger.e(this, "Ignoring movie");
				} catch (NumberFormatException e) {
					// An empty release date (or format id) is no number; that title is not listed.
					RBLogger.e(this, "Not listing movie: " + e.getMessage());
				}

				// movie stays null only when parsing the JSON element failed; a
				// NumberFormatException leaves it set, so that title is still stored though not
				// listed.
				if (movie != null) {

					ContentValues values = prepareContentValue(movie);
					try {
						writableDatabase.insert(TABLE_NAME, null, values);
					} catch (SQLiteConstraintException e) {
						// If movie already exists
						RBLogger.e(this,"Ignoring movie , alread present in database");
					}
				}

			}
			// Inserts become visible only at this commit.
			writableDatabase.setTransactionSuccessful();
			writableDatabase.endTransaction();
			closeDataBase(writableDatabase);

			// Reached only after the commit; a top-level JSON error skips it and returns an empty
			// list.
			LocalDataStore.getInstance(context).setCacheExists();
			RBLogger.d(this,"Saved in db");

		} catch (JSONException e) {
			RBLogger.e(this,"Problem with JSON format. : " + e.getMessage());
		}

		return movieTitleList;

	}

}
