/*
 * Keeps at most one chosen kiosk in a SQLite table, always stored at _id 1. setContext must run
 * before the first getInstance, because the private constructor passes the static context to
 * DBAdapter and creates the table. selectKiosk clears row 1 and inserts the row built by
 * prepareContentValue. getSelectedKiosk queries row 1 and turns it into a Kiosk through
 * populateKiosk, which closes the cursor. Each public method opens its own database handle and
 * closes it before returning.
 */
package com.lanvarel.android.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvarel.android.model.Kiosk;
import com.lanvarel.android.utils.RBLogger;

public class SelectedKioskDBAdapter extends DBAdapter
{

	/**
	 * Created lazily by the first getInstance call and reused after that.
	 */
	private static SelectedKioskDBAdapter instance;

	/**
	 * Read only by the constructor, so a later setContext call does not affect an instance that
	 * already exists.
	 */
	private static Context context;

	public static final String TABLE_NAME = "selected_kiosk_table";
	public static final String ROWID = "_id";

	public static final String KIOSKID = "Id";
	public static final String KIOSKNAME = "Name";
	public static final String LATITUDE = "Lat";
	public static final String LONGITUDE = "Log";
	public static final String ADDRESS = "Addr";
	public static final String CITY = "City";
	public static final String STATE = "St";
	public static final String ZIP = "Zip";
	public static final String DRV = "Drv";
	public static final String IND = "ind";
	public static final String DIST = "dist";
	public static final String FAV = "fav";
	public static final String MACHINENAME = "machineName";

	/**
	 * IF NOT EXISTS lets the constructor run this every time without losing the stored row; Id and
	 * fav are INTEGER and every other data column is TEXT.
	 */
	private static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME
			+ " ("
			+ ROWID
			+ " INTEGER PRIMARY KEY, "
			+ KIOSKID
			+ " INTEGER , "
			+ KIOSKNAME
			+ " TEXT, "
			+ LATITUDE
			+ " TEXT, "
			+ LONGITUDE
			+ " TEXT, "
			+ ADDRESS
			+ " TEXT, "
			+ CITY
			+ " TEXT, "
			+ STATE
			+ " TEXT, "
			+ ZIP
			+ " TEXT, "
			+ DRV
			+ " TEXT, "
			+ DIST
			+ " TEXT, "
			+ IND
			+ " TEXT, "
			+ FAV
			+ " INTEGER, " + MACHINENAME + " TEXT )";

	private static final String TABLE_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

	/**
	 * Creating the table here means every other method can assume the table exists.
	 */
	private SelectedKioskDBAdapter() {
		super(context);
		createTable();
	}

	private void closeDataBase(SQLiteDatabase db) {

		if (db != null && db.isOpen())
			db.close();
	}

	public static SelectedKioskDBAdapter getInstance() {

		if (instance == null)
			instance = new SelectedKioskDBAdapter();
		return instance;
	}

	/**
	 * Loops over every row but keeps only the Kiosk built from the last one, so a one-row cursor
	 * yields that row and an empty cursor yields null; the finally block closes the cursor even if
	 * reading a column throws.
	 */
	private Kiosk populateKiosk(Cursor cursor) {

		Kiosk kiosk = null;

		try {
			int indexkioskId = cursor.getColumnIndex(KIOSKID);
			int indexKioskName = cursor.getColumnIndex(KIOSKNAME);
			int indexKioskLatitude = cursor.getColumnIndex(LATITUDE);
			int indexKioskLongitude = cursor.getColumnIndex(LONGITUDE);
			int indexAddress = cursor.getColumnIndex(ADDRESS);
			int indexCity = cursor.getColumnIndex(CITY);
			int indexState = cursor.getColumnIndex(STATE);
			int indexKioskZip = cursor.getColumnIndex(ZIP);
			int indexDrv = cursor.getColumnIndex(DRV);
			int indexInd = cursor.getColumnIndex(IND);
			int indexMachineName = cursor.getColumnIndex(MACHINENAME);
			int indexDistance = cursor.getColumnIndex(DIST);
			int indexFavorite = cursor.getColumnIndex(FAV);

			RBLogger.d(this,
					"number of records in db : " + cursor.getCount());

			if (cursor.moveToFirst()) {
				do {
					kiosk = new Kiosk(cursor.getString(indexkioskId),
							cursor.getString(indexKioskName),
							cursor.getString(indexKioskLatitude),
							cursor.getString(indexKioskLongitude),
							cursor.getString(indexAddress),
							cursor.getString(indexState),
							cursor.getString(indexCity),
							cursor.getString(indexDrv),
							cursor.getString(indexInd),
							cursor.getString(indexKioskZip),
							cursor.getString(indexDistance),
							cursor.getInt(indexFavorite),
							cursor.getString(indexMachineName));

				} while (cursor.moveToNext());
			}

		} finally {
			// The caller's cursor is closed here, so callers must not read it after this method
			// returns.
			if (cursor.isClosed() == false)
				cursor.close();

		}

		return kiosk;
	}

	public static void setContext(Context context) {
		SelectedKioskDBAdapter.context = context;
	}

	public void createTable() {
		SQLiteDatabase db;
		db = getWritableDatabase();
		db.execSQL(TABLE_CREATE);
		closeDataBase(db);

	}

	/**
	 * Removes only row 1; returns true when a row was removed, and false when the table was
	 * already empty or the delete threw.
	 */
	public boolean deleteSelectedKiosk() {
		boolean result = false;
		int deletedRows = 0;
		SQLiteDatabase db;
		db = getWritableDatabase();
		try {
			deletedRows = db.delete(TABLE_NAME, ROWID + "= 1", null);

			if (deletedRows > 0)
				result = true;
		} catch (Exception e) {
			e.printStackTrace();
			RBLogger.e(this, "Exception while deleting kiosk");
		} finally {
			closeDataBase(db);
		}

		return result;

	}

	/**
	 * Filters on _id = 1; a count of 0 closes everything and returns null, any count other than 1
	 * also returns null, and only a single row reaches populateKiosk.
	 */
	public Kiosk getSelectedKiosk() {
		RBLogger.d(this, "recieved request to get all Fav Kiosks");
		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = db.query(true, TABLE_NAME,
				new String[] { KIOSKID, KIOSKNAME, LATITUDE, LONGITUDE,
						ADDRESS, CITY, STATE, ZIP, DRV, IND,
						DIST, FAV, MACHINENAME }, ROWID + "= 1", null, null, null, null
						+ " desc", null);
		if(cursor.getCount()==0)
		{
			RBLogger.i(this, "Seclected Kiosk Empty");
			cursor.close();
			closeDataBase(db);
			return null;
		}
		else if(cursor.getCount()!=1)
		{
			RBLogger.i(this, "Seclected Kiosk DB courrepted , more than one exists");
			return null;
		}
		
		Kiosk kiosk = populateKiosk(cursor);
		closeDataBase(db);
		RBLogger.d(this, "returning all Kiosks");
		return kiosk;
	}

	/**
	 * _id is always 1 so the new row takes the slot that deleteSelectedKiosk cleared; fav is set
	 * to 1 whatever the kiosk holds.
	 */
	public ContentValues prepareContentValue(Kiosk kiosk)
	{
		ContentValues cValue = new ContentValues();
		cValue.put(ROWID, 1);
		cValue.put(KIOSKID, kiosk.getId());
		cValue.put(KIOSKNAME, kiosk.getName());
		cValue.put(LATITUDE, kiosk.getLat());
		cValue.put(LONGITUDE, kiosk.getLon());
		cValue.put(ADDRESS, kiosk.getAddress());
		cValue.put(CITY, kiosk.getCity());
		cValue.put(STATE, kiosk.getState());
		cValue.put(ZIP, kiosk.getZip());
		cValue.put(DRV, kiosk.getDrv());
		cValue.put(IND, kiosk.getInd());
		cValue.put(DIST, kiosk.getDist());
		cValue.put(FAV, 1); 
		cValue.put(MACHINENAME, kiosk.getMachineName());

		return cValue;
	}
	/**
	 * The delete must come first, because an insert with _id 1 while row 1 exists breaks the
	 * primary key and insert returns -1. Because _id is the INTEGER PRIMARY KEY, a successful
	 * insert returns 1.
	 */
	public long selectKiosk(Kiosk kiosk) {
		deleteSelectedKiosk();
		SQLiteDatabase db = getWritableDatabase();
		long rowId = db.insert(TABLE_NAME, null, prepareContentValue(kiosk));
		closeDataBase(db);
		RBLogger.d(this, "Added Item : " + kiosk.getName());

		return rowId;
	}

}
