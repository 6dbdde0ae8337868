package com.lanvarel.android.adapter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Initializes the application's database.
 *
 */

public class DBAdapter extends SQLiteOpenHelper {
    /**
     * A schema change needs a higher version. onUpgrade does nothing, so existing tables are left
     * as they are.
     */
    protected static final int	DATABASE_VERSION 	= 1;
    protected static final String 	DATABASE_NAME 	= "redbox.db";		// the database name
    
    /**
     * Creates a new DBAdapter.
     * 
     * @param context
     * the context to use
     */
    public DBAdapter(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);  
   }
    
    /**
     * Subclasses create their own tables, as FavKioskDBAdapter.createTable does.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    
}
