/*
 * Wraps one private SharedPreferences file, named by PREFS_NAME, behind a lazily created
 * singleton. It offers typed getters and setters plus fixed keys for the auth token, ETag,
 * last-modified value, cache and login flags, and a running image-cache size. Every setter writes
 * its edit at once with commit(). The first getInstance() call must pass a non-null Context; after
 * that, each call returns the same instance whatever Context it passes.
 */
package com.lanvarel.android.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.lanvarel.android.utils.RBLogger;

/**
 * 
 *SharedPreferences Manager
 */
public class LocalDataStore 
{
	public static final String PREFS_NAME = "RBPrefsFile";	
	public static final String PREFERENCE_REDBOX = "Redbox";
	public static final String PREFERENCE_ETAG = "Etag";
	public static final String PREFERENCE_LASTMODIFIED = "LastModified";
	private static final String HAVE_CACHE = "haveCache";
	private static final String IS_LOGGED_IN = "isloggedin";
	private static final String THUMB_IMG_CACHE_SIZE = "THUMB_IMG_CACHE_SIZE";
	public static final String PREFERENCES_URL_MODE = "PREFERENCES_URL_MODE";
	
	Context context;
	SharedPreferences settings;
	private static LocalDataStore instance;
	
	/**
	 * Returns null only while no instance exists yet and the given context is null.
	 */
	public static LocalDataStore getInstance(Context context){
		if(instance==null){
			if(context == null)
				return null;
			instance = new LocalDataStore(context);
		}
		return instance;
	}
	private LocalDataStore(Context context){
		this.context = context;
		// The Context passed on the first call is kept for as long as the singleton lives.
		settings = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

	}
	public boolean cacheExists() {
		return settings.getBoolean(HAVE_CACHE, false);
	}
	public boolean getBoolean(String key, boolean b) {
		return settings.getBoolean(key, b);
	}
	public String getAuthToken() {
	return settings.getString(PREFERENCE_REDBOX, null);
	}
	
	public String getEtag() {
		return settings.getString(PREFERENCE_ETAG, null);

	}
	public float getFloat(String key) {
		// Missing keys read as 0 here and in getInt and getLong, while the string getters return
		// null instead.
		return settings.getFloat(key, 0);
	}
	
	public int getInt(String key) {
		return settings.getInt(key, 0);
	}
	
	public String getLastModified() {
		return settings.getString(PREFERENCE_LASTMODIFIED, null);

	}
	public long getLong(String key) {
		return settings.getLong(key, 0);
	}	
	
	
	public String getString(String key) {
		return settings.getString(key, null);
	}
	public boolean isImageCacheSizeOK(){
		// The size is kept in bytes; the limit is 1<<20 = 1,048,576 bytes, and exactly that size
		// still passes.
		long size = settings.getLong(THUMB_IMG_CACHE_SIZE, 0L);
		RBLogger.d(this, "size right now(kb): "+ size/1024);
		if(size <= (1<<20))//if size <= 1 MB
			return true;
		return false;
	}
	public boolean isLoggedIn() {
		return settings.getBoolean(IS_LOGGED_IN, false);
	}
	public void setAuthToken(String redboxHeader) {
		Editor editor = settings.edit();
		editor.putString(PREFERENCE_REDBOX, redboxHeader);
		editor.commit();
	}
	public void setBoolean(String key, boolean b) {
		settings.edit().putBoolean(key, b).commit();
	}
	public void setCacheExists() {
		Editor editor = settings.edit();
		editor.putBoolean(HAVE_CACHE, true);
		editor.commit();
	}
	public void setEtag(String etag) {
		Editor editor = settings.edit();
		editor.putString(PREFERENCE_ETAG, etag);
		editor.commit();
	}
	public void setFloat(String key, float f) {
		settings.edit().putFloat(key, f).commit();
	}
	
	public void setInt(String key, int i) {
		settings.edit().putInt(key, i).commit();
	}
	
	public void setLastModified(String lastModified) {
		Editor editor = settings.edit();
		editor.putString(PREFERENCE_LASTMODIFIED, lastModified);
		editor.commit();
	}
	
	public void setLogInState(boolean isLoggedIn) {
		Editor editor = settings.edit();
		if(!isLoggedIn){
			// Writing null for a key in a SharedPreferences editor removes it, so logging out
			// drops the stored auth token.
			editor.putString(PREFERENCE_REDBOX, null);//clear auth token when logging out
		}
		editor.putBoolean(IS_LOGGED_IN, isLoggedIn);
		editor.commit();
	}
	public void setLong(String key, long l) {
		settings.edit().putLong(key, l).commit();
	}
	
	public void setString(String key, String value) {
		settings.edit().putString(key, value).commit();
		
	}
	
	public void updateImageCacheSize(long delta){
		Editor editor =settings.edit();
		// Reads the current total and stores the total plus delta; a negative delta lowers it,
		// e.g. 500000 followed by -200000 leaves 300000.
		long oldsize = settings.getLong(THUMB_IMG_CACHE_SIZE, 0L);
		editor.putLong(THUMB_IMG_CACHE_SIZE, oldsize + delta);//adjusting
		editor.commit();
	}
	
}
