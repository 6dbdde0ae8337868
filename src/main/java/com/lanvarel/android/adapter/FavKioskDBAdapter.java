/*
 * Stores favourite kiosks in one SQLite table of the database opened by DBAdapter, through a
 * lazily created singleton. setContext must run before the first getInstance, because the private
 * constructor passes the static context to SQLiteOpenHelper and creates the table at once. Each
 * operation opens the database, runs one statement or query, turns any cursor into kiosks or ids,
 * and closes the database again. SQLException is logged and not thrown, so the caller gets the
 * default result. Inserts and deletes notify the registered FavouriteKioskListener afterwards,
 * whether or not a row changed.
 */
package com.lanvarel.android.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lanvarel.android.model.Kiosk;
import com.lanvarel.android.utils.RBLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Backend database for storing favourite kiosks
 *
 */

public class FavKioskDBAdapter extends DBAdapter {
    /**
     * IF NOT EXISTS lets createTable run on every construction without failing; Id is the integer
     * primary key, fav is an integer, and every other column, coordinates included, is text.
     */
    private static final String TABLE_CREATE =
        "CREATE TABLE IF NOT EXISTS kiosk_table (Id INTEGER PRIMARY KEY, Name TEXT, Lat TEXT, Log TEXT, Addr TEXT, City TEXT, St TEXT, Zip TEXT, Drv TEXT, dist TEXT, ind TEXT, fav INTEGER, machineName TEXT )";
    private static final String TABLE_DROP =
    	"DROP TABLE IF EXISTS kiosk_table";
    
    private static final String MACHINENAME = "machineName";
    /**
     * Holds the database opened by the most recent write or createTable; the finally blocks close
     * whatever it refers to.
     */
    private SQLiteDatabase db;
    /**
     * At most one listener, told after each insert or delete attempt.
     */
    private FavouriteKioskListener listener;

    public static final String TABLE_NAME 	= "kiosk_table";
    public static final String KIOSKID 		= "Id";
    public static final String KIOSKNAME 	= "Name";
    public static final String LATITUDE 	= "Lat";
    public static final String LONGITUDE 	= "Log";
    public static final String ADDRESS 		= "Addr";
    public static final String CITY 		= "City";
    public static final String STATE 		= "St";
    public static final String ZIP 			= "Zip";
    public static final String DRV 			= "Drv";
    public static final String DIST 		= "dist";
    public static final String IND 			= "ind";
    /**
     * Not read from Kiosk; prepareContentValue always writes 1 here.
     */
    private static final String FAV			= "fav";
    
    /**
     * Read only by the private constructor, so it must be set before the singleton is first
     * created.
     */
    private static Context context = null;
    private static FavKioskDBAdapter instance = null;
    
    /**
     * Private constructor, only used for the singleton pattern
     */
    private FavKioskDBAdapter() {
        // The static context is passed to SQLiteOpenHelper here; setting a different context later
        // has no effect on this instance.
        super(context);
        // The table exists before any caller can insert or query.
        createTable();
    }
    
    
    /**
     * Null and already-closed databases are skipped, so this can run from finally blocks even when
     * opening failed.
     */
    private void closeDataBase(SQLiteDatabase db) {
        if(db != null && db.isOpen()) {
            db.close();
        }
    }
    /**
     * Gets the singleton instance of the FavKioskDBAdapter.
     * 
     * @return
     * the instance of the FavKioskDBAdapter
     */
    public static FavKioskDBAdapter getInstance() {
        // Created on first call; every later call returns the same object.
        if(FavKioskDBAdapter.instance == null) {
        	FavKioskDBAdapter.instance = new FavKioskDBAdapter();
        }
        return FavKioskDBAdapter.instance;
    }

    /**
     * Reads the kiosk ids from the contents of a database cursor.
     * 
     * @param cursor
     * the cursor containing the Fav Kiosk ids
     * 
     * @return
     * an array of Kiosk ids
     */
    private int[] populateFavKioskIds(Cursor cursor)
    {
    	int[] results = null;
	    try {
	    	int results_id 		= cursor.getColumnIndex(KIOSKID);
	    	
	    	RBLogger.d(this,"number of records in db : "+cursor.getCount());
	    	int item = 0;
	    	// Sized to the row count, so three rows give an array of length three in cursor order,
	    	// and an empty table gives an empty array, not null.
	    	results = new int[cursor.getCount()];
	    	
	    	if (cursor.moveToFirst()) {
	    	    do {
	    	    	// The Id is read as a string and parsed, so a stored "1042" becomes 1042.
	    	    	results[item] =  Integer.parseInt(cursor.getString(results_id));
	    	    	item++;
	    	    } while (cursor.moveToNext());
	    	}
	    }finally {
			// The cursor is closed even when parsing throws; such an exception still reaches the
			// caller, which catches only SQLException.
			if (!cursor.isClosed()){ 
				cursor.close();
			}
	    }
	    return results;
    }
    
    
    /**
     * Populates a list of Kiosks from the contents of a database cursor.
     * 
     * @param cursor
     * the cursor containing the Fav Kiosks
     * 
     * @return
     * a list of current Kiosks
     */
    private List<Kiosk> populateKioskList(Cursor cursor)
    {
    	// Stays empty when the cursor has no rows.
    	List<Kiosk>results = new ArrayList<Kiosk>();
	    try {
	    	int results_id 		= cursor.getColumnIndex(KIOSKID);
	    	int results_name 	= cursor.getColumnIndex(KIOSKNAME);
	    	int results_lat		= cursor.getColumnIndex(LATITUDE);
	    	int results_lon	 	= cursor.getColumnIndex(LONGITUDE);
	    	int results_addr 	= cursor.getColumnIndex(ADDRESS);
	    	int results_city 	= cursor.getColumnIndex(CITY);
	    	int results_state	= cursor.getColumnIndex(STATE);
	    	int results_zip 	= cursor.getColumnIndex(ZIP);
	    	int results_drv 	= cursor.getColumnIndex(DRV);
	    	int results_ind 	= cursor.getColumnIndex(IND);
	    	int results_dist 	= cursor.getColumnIndex(DIST);
	    	// getColumnIndex gives -1 for a column the cursor does not hold, so the query must
	    	// select all thirteen columns used here.
	    	int results_fav 	= cursor.getColumnIndex(FAV);
	    	int results_machineName = cursor.getColumnIndex(MACHINENAME);
	    	
	    	RBLogger.d(this,"number of records in db : "+cursor.getCount());
	    	
	    	if (cursor.moveToFirst()) {
	    	    do {
	    	    	// fav is the only value read as an int; every other column, including the id
	    	    	// and coordinates, is passed to Kiosk as a string.
	    	    	Kiosk thisKiosk = new Kiosk(	cursor.getString(results_id),
										    	cursor.getString(results_name),
										    	cursor.getString(results_lat),
										    	cursor.getString(results_lon),
										    	cursor.getString(results_addr),
										    	cursor.getString(results_state),
										    	cursor.getString(results_city),
										    	cursor.getString(results_drv),
										    	cursor.getString(results_ind),
										    	cursor.getString(results_zip),
										    	cursor.getString(results_dist),
										    	cursor.getInt(results_fav),
	    	    								cursor.getString(results_machineName));
	    	    	results.add(thisKiosk);
	    	    } while (cursor.moveToNext());
	    	}
	    }finally {
	        // Closed whether or not building a Kiosk threw.
	        if (!cursor.isClosed()){
	           cursor.close();
	        }
	    }
	    return results;
    }
	    
    /**
     * Set the application context.
     * 
     * @param context
     * the application context
     */
    public static void setContext(Context context) {
        // Only affects an instance created after this call.
        FavKioskDBAdapter.context = context;
    }
    
    /**
     * Creates the database table for holding favourite kiosks.
     */
    public void createTable() {
        try {
            // A writable database is needed because execSQL changes the schema; the finally block
            // closes it whether or not creation succeeded.
            db = this.getWritableDatabase();
            db.execSQL(FavKioskDBAdapter.TABLE_CREATE); 
        }catch(SQLException e) {
            RBLogger.e(this, "SQL exception\n" + e.getMessage());
        }finally {
            this.closeDataBase(db);
        } 
    }
    
    /**
     * Deletes a favourite Kiosk.
     * 
     * @param id
     * the id of the Kiosk to delete
     * 
     * @return
     * true if a row was deleted, false if it was not 
     */
    public boolean deleteKiosk(int id) {
    	boolean delete = false;
        try {
            db = this.getWritableDatabase();
            // The id is an int, so the where clause needs no quoting; delete returns the number of
            // rows removed, so an id that is not stored gives false.
            delete = (db.delete(TABLE_NAME, KIOSKID + "= " + id, null) > 0);
        } catch (SQLException e) {
            RBLogger.e(this, "SQL exception\n" + e.getMessage());
        } finally {
            this.closeDataBase(db);
        }
        RBLogger.d(this,"Deleted Item : "+ id);
        // Called even when nothing was deleted or an SQLException was logged.
        if(listener != null){
        	listener.favModified();
        }
        return delete ;
    }
    
    /**
     * Gets a list of all the current Fav Kiosk data.
     * 
     * @return
     * list of Kiosks
     */
    public List<Kiosk> getAllFavKiosks() {
        Cursor cursor = null;
        // Stays null if an SQLException is caught, so callers may get null instead of an empty
        // list.
        List<Kiosk> favKioskList = null;
        RBLogger.d(this,"recieved request to get all Fav Kiosks");

        // Selects every row and all thirteen columns with distinct set; since Id is the primary
        // key, no rows are merged.
        try {
            // Get a list of favorites from the database
        	SQLiteDatabase readableDatabase = this.getReadableDatabase();
            // ordering by the constant "null" leaves the rows unordered
            cursor = readableDatabase.query(	true, 
            					TABLE_NAME, 
            					new String[]{
	            					KIOSKID, 
	            					KIOSKNAME, 
	            					LATITUDE, 
	            					LONGITUDE, 
	            					ADDRESS, 
	            					CITY, 
	            					STATE, 
	            					ZIP,
	            					DRV, 
	            					IND, 
	            					DIST, 
	            					FAV,
	            					MACHINENAME},
            					null, 
            					null, 
            					null, 
            					null, 
            					"null desc",
            					null);
            // populateKioskList closes the cursor before the database is closed on the next line.
            favKioskList = populateKioskList(cursor);
            
            this.closeDataBase(readableDatabase);
            RBLogger.d(this,"returning all Kiosks");
        }catch(SQLException e) {
            RBLogger.e(this, "SQL exception\n" + e.getMessage());
        } finally {
            this.closeDataBase(db);
        }

        return favKioskList;
    }
    
    /**
     * Gets the ids of all the current Fav Kiosks.
     * 
     * @return
     * list of Kiosk Ids
     */
    public int[] getAllKioskIds() {
        Cursor cursor = null;
        int kiosk_query_Ids[] = null;
        
        RBLogger.d(this,"recieved request to get all Fav Kiosks");

        try {
            // Get a list of favorites from the database
        	SQLiteDatabase readableDatabase = this.getReadableDatabase();
            // Same distinct, unfiltered query as getAllFavKiosks, but it selects only the Id
            // column.
            cursor = readableDatabase.query(	true, 
            					TABLE_NAME, 
            					new String[]{
	            					KIOSKID},
            					null, 
            					null, 
            					null, 
            					null, 
            					"null desc",
            					null);
            // Null if an SQLException is caught; an empty array when no favourites are stored.
            kiosk_query_Ids = populateFavKioskIds(cursor);
            
            this.closeDataBase(readableDatabase);
            RBLogger.d(this,"returning all Kiosks");
        }catch(SQLException e) {
            RBLogger.e(this, "SQL exception\n" + e.getMessage());
        } finally {
            this.closeDataBase(db);
        }

        return kiosk_query_Ids;  
    }
    

    /**
     * Insert a Kiosk into the favourites table.
     * 
     * @param favItem
     * the Kiosk to insert
     */
	public long insertKiosk (Kiosk favItem) {
        // Stays -1 when an SQLException is caught; SQLiteDatabase.insert also returns -1 when the
        // row cannot be added, such as a duplicate Id.
        long recordId = -1;

        try {
            db = this.getWritableDatabase();
            ContentValues initialValues = prepareContentValue(favItem);	
			recordId = db.insert(TABLE_NAME, null, initialValues);

        } catch (SQLException e) {
            RBLogger.e(this, "SQL exception\n" + e.getMessage());
        } finally {
            this.closeDataBase(db);
        }   
        RBLogger.d(this,"Added Item");
        // Notified after the insert attempt, even if it failed.
        if(listener != null){
        	listener.favModified();
        }
        return recordId;
	}
	
	
	/**
	 * Maps the kiosk's getters onto the table columns. The kiosk's own id becomes the primary key,
	 * so inserting the same kiosk twice yields -1 from insertKiosk.
	 */
	public ContentValues prepareContentValue(Kiosk kiosk){
		ContentValues initialValues = new ContentValues();	
		initialValues.put(KIOSKID, 		kiosk.getId());       
		initialValues.put(KIOSKNAME, 	kiosk.getName());
		initialValues.put(LATITUDE, 	kiosk.getLat());
		initialValues.put(LONGITUDE,	kiosk.getLon());
		initialValues.put(ADDRESS, 		kiosk.getAddress());
		initialValues.put(CITY, 		kiosk.getCity());
		initialValues.put(STATE, 		kiosk.getState());
		initialValues.put(ZIP, 			kiosk.getZip());
		initialValues.put(DRV, 			kiosk.getDrv());
		initialValues.put(IND, 			kiosk.getInd());
		initialValues.put(DIST, 		kiosk.getDist());
		initialValues.put(FAV, 			1);
		initialValues.put(MACHINENAME,  kiosk.getMachineName());
		return initialValues;
	}

	/**
	 * Replaces any earlier listener; passing null stops notifications.
	 */
	public void setDBupdateListener(FavouriteKioskListener listener) {
		this.listener =  listener;
		
	}
	
}
