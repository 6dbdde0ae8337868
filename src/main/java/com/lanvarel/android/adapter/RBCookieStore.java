/*
 * Holds the HTTP client's cookies in memory and keeps the auth cookie in step with LocalDataStore.
 * When the user is logged in, the constructor rebuilds the saved token into a cookie so requests
 * carry it from the start; addCookie writes any later token back to LocalDataStore and replaces a
 * cookie of the same identity; logOff removes the auth cookies.
 */
package com.lanvarel.android.adapter;

import android.content.Context;

import com.lanvarel.android.utils.RBLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieIdentityComparator;

public class RBCookieStore implements CookieStore {

	/**
	 * Returned as-is by getCookies, so callers see later additions and removals.
	 */
	private ArrayList<Cookie> cookieList;
	private Context applicationContext;

	public RBCookieStore(Context context) {
		cookieList = new ArrayList<Cookie>();
		applicationContext = context;
		
		if(LocalDataStore.getInstance(applicationContext).isLoggedIn()){						
			final String authToken= LocalDataStore.getInstance(applicationContext).getAuthToken();
			
			// Secure, persistent, scoped to path "/" and never reported as expired, so the stored
			// token is sent until logOff removes it.
			Cookie c1 = new Cookie() {

				@Override
				public boolean isSecure() {
					return true;
				}

				@Override
				public boolean isPersistent() {
					return true;
				}

				@Override
				public boolean isExpired(Date date) {
					return false;
				}

				@Override
				public int getVersion() {
					return 0;
				}

				@Override
				public String getValue() {
					return authToken;
				}

				@Override
				public String getPath() {
					return "/";
				}

				@Override
				public int[] getPorts() {
					return null;
				}

				@Override
				public String getName() {
					return ".Redbox";
				}

				@Override
				public String getDomain() {
					return "www.rental-service.example";
				}

				@Override
				public String getCommentURL() {
					return null;
				}

				@Override
				public String getComment() {
					return null;
				}

				@Override
				public Date getExpiryDate() {
					return null;
				}
			};
			cookieList.add(c1);
		}			
		
	}

	@Override
	public void addCookie(Cookie c) {
		// The token is saved before the list changes, so a new store built after a restart starts
		// from the latest value.
		if (c.getName().equals(".Redbox"))
			LocalDataStore.getInstance(applicationContext).setAuthToken(c.getValue());		
		// A cookie of the same name, domain and path replaces the one held.
		for (Iterator<Cookie> it = cookieList.iterator(); it.hasNext();)
			if (new CookieIdentityComparator().compare(it.next(), c) == 0)
				it.remove();
		cookieList.add(c);

	}

	/**
	 * Leaves every cookie in place; removal happens only through the replacement in addCookie and
	 * through logOff.
	 */
	@Override
	public void clear() {

	}

	@Override
	public boolean clearExpired(Date date) {
		return false;
	}

	@Override
	public List<Cookie> getCookies() {		
		return cookieList;
	}

	/**
	 * Matches are collected first and removed in a second pass, because removing while iterating
	 * cookieList with for-each would throw ConcurrentModificationException. Every ".Redbox" cookie
	 * is removed, whichever host or path it was set for.
	 */
	public void logOff() {
		List<Cookie> redboxCookies = new ArrayList<Cookie>();
		for (Cookie cookie : cookieList) {
			if (cookie.getName().equals(".Redbox")) {
				RBLogger.d(this, "Found the redbox cookie :" + cookie);
				redboxCookies.add(cookie);				
			}
		}
		for(Cookie cookie : redboxCookies){
			RBLogger.d(this, "Removing the cookie :" + cookie);
			cookieList.remove(cookie);
		}
		
	}
}
