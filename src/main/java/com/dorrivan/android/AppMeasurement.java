package com.dorrivan.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

/**
 * AppMeasurement is a general purpose analytics library.  
 * It can be used to track events, user paths, and traffic sources. 
 * 
 */
public class AppMeasurement
{
	//--------------------------------------------------------------------------
    // Libraries
    //--------------------------------------------------------------------------
	/** The Android application. */
	private Application application;

	//--------------------------------------------------------------------------
    // Private
    //--------------------------------------------------------------------------

	/** The singleton instance for this class. */
	private static AppMeasurement singletonInstance = null;

	/** The list of default required request variables (uses the variable names). */
	private String[] requiredVarList;

	/** The list of variables that can be set externally. */
	private ArrayList<String> accountVarList;

	/** The accouont variable mappings. (Uses variable names as keys and values
	 *  are Field objects). */
	private Map<String, Field> accountVars;

	/** The names of the configuration variables. */
	private ArrayList<String> accountConfigList;

	/** Queue of requests waiting to be sent. */
	private static LinkedList<Request> requestList;
	
	/** Request content. */
    private String pe;
	
	/** Request content. */
    private String pev1;
    
	/** Request content. */
    private String pev2;
	
	/** The tagging version of the application that generated the request. */
    private String version;
    
	/** Request content. */
    private String resolution;

	/** The tag for logging message. */
	private static final String DEBUG_TAG = "Dorrivan App Measurement Debug";
	
	
	//--------------------------------------------------------------------------
	// Constructor
	//--------------------------------------------------------------------------
	/**
	 * Initializes all of the local member variables and configurations.
	 * 
	 * @param application - The Android application instance.
	 */
	public AppMeasurement(Application application)
	{
		// store the application
		this.application = application;
				
		// required variables
        requiredVarList =  new String[] {
        		"dynamicVariablePrefix",
        		"visitorID",
        		"charSet",
        		"visitorNamespace",
        		"pageName",
        		"pageURL",
        		"referrer",
        		"currencyCode",
        		"pe",
        		"pev1",
        		"pev2",       		
        	};

        // list of additional account variables
        accountVarList = new ArrayList<String>();
        // The order of this list is the order of the parameters in the query string. The required
        // variables come first, and "resolution" is added last.
        accountVarList.addAll(Arrays.asList(requiredVarList));
        accountVarList.addAll(Arrays.asList(new String[] {
        		"purchaseID",
        		"channel",
        		"server",
        		"pageType",
        		"transactionID",
        		"campaign",
        		"state",
        		"zip",
        		"events",
        		"products"        		
        	}));

		// add the hierarchy variables to the account variable list
		for (int i = 1; i <= 5; i++)
			accountVarList.add("hier" + i);

		// add the property variables to the account variable list
		for (int i = 1; i <= 50; i++)
			accountVarList.add("prop" + i);

		// add the evar variables to the account variable list
		for (int i = 1; i <= 50; i++)
			accountVarList.add("eVar" + i);
        
		// the statistics account variable
		accountVarList.add("resolution");

		// configuration variables
		accountConfigList = new ArrayList<String>(Arrays.asList(new String[] {
				"linkURL",
				"linkName",
				"linkType",
				"linkTrackVars",
				"linkTrackEvents",
				"dc",
				"trackingServer",
				"trackingServerSecure",
				"userAgent"        			
			}));

		// initialize the account variables
		setupAccountVars();
		
		// defaults
		this.ssl = false;
		this.linkLeaveQueryString = false;
		this.debugTracking = false;
		this.usePlugins = false;

		// These defaults read the application, so they must come after it is stored above.
		this.userAgent = getDefaultUserAgent();
		this.visitorID = getDefaultVisitorID();
		this.charSet = getDefaultCharSet();
		this.delegate = null;

		// default 
		this.version = "JAN-1.0";
		
		// start the request queue
		if (requestList == null)
			startRequestProcessor();
			
	}
	
	//--------------------------------------------------------------------------
	// Helper Functions
	//--------------------------------------------------------------------------
	/**
	 * Returns an escaped string based on a character set encoding, or an empty string
	 * if the character set encoding is invalid.
	 * Specifically, URLEncoder.encode() encodes in charSet, the charset the request declares
	 * 
	 * @param value - The String value to escape.
	 */
	private String escape(String value)
	{
		if (value == null)
			return null;

		// escape the value
		try
		{
			// Encodes in the charSet field's encoding, UTF-8 while it is unset. A null value
			// passes through as null.
			return URLEncoder.encode(value, isSet(charSet) ? charSet : getDefaultCharSet());
		}
		catch (UnsupportedEncodingException err)
		{
			// return an empty string
			return "";
		}
	}
	
	/**
	 * Returns an account variable setting based on variable name.
	 * 
	 * @param varName - The variable name as a string.
	 */
	private String getAccountVar(String varName)
	{
		// get a reference to the variable field 
		Field field = accountVars.get(varName);

		try
		{
			// A name with no mapped field gives a null field. The resulting exception is caught,
			// so the name reads as unset.
			return (String)field.get(this);
		}
		catch (Exception err)
		{
			return null;
		}
	}

	/**
	 * Returns the application id as <Application Name>/<Version Name>.
	 */
	private String getApplicationID()
	{
		// get the package manager
		try
		{
			PackageManager manager = application.getPackageManager();
			ApplicationInfo info = manager.getApplicationInfo(application.getPackageName(), 0);		
			PackageInfo packageInfo = manager.getPackageInfo(application.getPackageName(), 0);
			String appName = (String)manager.getApplicationLabel(info);
			String versionName = packageInfo.versionName;			
			// A package that cannot be found gives an empty application ID, leaving the user agent
			// with a trailing space.
			return appName + "/" + versionName;
		}
		catch (NameNotFoundException error)
		{
			// can't find the app, then return an empty string
			return "";
		}
	}

	/**
	 * Returns current locale ID information.
	 */
	private String getCurrentLocaleID()
	{
		Locale locale = application.getResources().getConfiguration().locale;
		// The country is lowercased. For example, English in the United States gives "en-us",
		// which Request sends as Accept-Language.
		return locale.getLanguage() + '-' + locale.getCountry().toLowerCase();
	}
	
	/**
	 * Returns the default character set.
	 */
	private String getDefaultCharSet() 
	{
		return "UTF-8";
	}

	/**
	 * Returns the default user agent for Android devices.
	 */
	private String getDefaultUserAgent()
	{
	    // Produces, for example, "Mozilla/5.0 (Linux; U; Android 4.0; en-us; device; App/1.2)".
	    final String userAgent = "Mozilla/5.0 (Linux; U; Android %s; %s; %s) %s";
	    return String.format(userAgent, 
	                         Build.VERSION.RELEASE, 
	                         getCurrentLocaleID(),
	                         Build.DEVICE,
	                         getApplicationID());

	}

	/**
	 * Returns the default visitor ID.
	 */
	private String getDefaultVisitorID()
	{
		try
		{
		    TelephonyManager telephonyManager = (TelephonyManager)application.getSystemService(Context.TELEPHONY_SERVICE);
			// If this call throws, the fixed fallback ID is used. A null result leaves visitorID
			// unset, so validateRequiredRequestVariables tries again on every track.
			return telephonyManager.getSubscriberId();
		}
		catch (Exception err)
		{
			return "000000000000000";
		}
	}

	/**
	 * Returns the request timestamp in the format: 
	 * 	<day of month>/<month number>/<four digit year> <hour, 24 hour system>:<minute>:<second> <day of the week, 0 is sunday> <gmt offset in minutes>
	 */
	private String getFormattedTimestamp()
	{
		// get the current calendar setting
		GregorianCalendar calendar = new GregorianCalendar();

		// get the time from the calendar and the store the results
		// in the array list
		final String timeFormat = "%d/%d/%d %d:%d:%d %d %d";
		// GregorianCalendar months are zero-based, so January is sent as 0. DAY_OF_WEEK is 1 for
		// Sunday, so subtracting 1 makes Sunday 0. The offset is ZONE_OFFSET plus DST_OFFSET, the
		// daylight saving shift in force, converted from milliseconds to minutes with the sign
		// flipped. For example, UTC+2 is sent as -120.
		return String.format(timeFormat, 
		                    calendar.get(GregorianCalendar.DAY_OF_MONTH),
		                    calendar.get(GregorianCalendar.MONTH),
		                    calendar.get(GregorianCalendar.YEAR),
		                    calendar.get(GregorianCalendar.HOUR_OF_DAY),
		                    calendar.get(GregorianCalendar.MINUTE),
		                    calendar.get(GregorianCalendar.SECOND),
		                    calendar.get(GregorianCalendar.DAY_OF_WEEK) - 1,
		                    -1 * ((calendar.get(GregorianCalendar.ZONE_OFFSET) + calendar.get(GregorianCalendar.DST_OFFSET)) / 60000));
	}

	/**
	 * Returns either the singleton instance of this class if the singleton
	 * object has already been created; otherwise, it creates and returns 
	 * the singleton instance of this class.
	 */
	public static AppMeasurement getInstance(Application application)
	{
		// The first call creates the instance. Later calls return it and ignore their application
		// argument.
		if (singletonInstance == null)
			singletonInstance = new AppMeasurement(application);
		return singletonInstance;
	}

	/**
	 * Returns the query string for a request request.
     */
	private String getQueryString()
	{
		// the query string
		String queryString = "";
		
		// local variables
		String linkTrackVars = null;
		String linkTrackEvents = null;
		// linkTrackVars and linkTrackEvents only filter when linkType is set. A plain page view
		// sends every set variable no matter what these two hold.
		boolean isLinkTracking = isSet(this.linkType);

		// track event and track vars for links
		if (isLinkTracking)
		{
			linkTrackVars = this.linkTrackVars;
			linkTrackEvents = this.linkTrackEvents;
		}

		// required variables for link tracking
		if (isSet(linkTrackVars))
			linkTrackVars = String.format(",%s,%s,%s,",
					linkTrackVars, joinArray(requiredVarList, ","), joinArray(new String[] { "resolution" }, ","));

		// format the link track events
		if (isSet(linkTrackEvents))
			linkTrackEvents = "," + linkTrackEvents + ",";

		// loop through each account variable
		for (int i = 0; i < accountVarList.size(); i++)
		{
			// get the variable name and setting
            String varName   = accountVarList.get(i);
            String varValue  = getAccountVar(varName);
  
            // for prop, evar, and hier variables
            String varPrefix = null;
            String varNumber = null;

            // get the prefix and number
            if (varName.length() > 4)
            {
	            // Only names longer than 4 characters are split, for example "prop12" into "prop"
	            // and "12". Names such as "pageName" split into "page" and "Name". That suffix is
	            // not a number, so the name is not renamed below. Shorter names keep a null
	            // number, and isNumber rejects it.
	            varPrefix = varName.substring(0, 4);
	            varNumber = varName.substring(4);
            }

            // can we add the account variable to the query string
            boolean canAdd = true;

            // is the variable name set?
            if (canAdd)
            	canAdd = isSet(varValue);
            
            // are we link tracking?
            if (canAdd && isSet(linkTrackVars))
            {
            	// Both the name and the list are wrapped in commas, so "prop1" does not match
            	// inside ",prop10,". The list is built above as ",<linkTrackVars>,<required
            	// names>,resolution,". Required variables and the resolution therefore pass on
            	// every link request.
            	String key = "," + varName + ",";
            	canAdd = (linkTrackVars.indexOf(key) != -1);
            }
            
            // if we can add the variable then add it to the query string
            if (canAdd)
            {
            	// format the variable name
            	if (varName.equals("dynamicVariablePrefix"))
            		varName = "D";
            	else if (varName.equals("visitorID"))
            		varName = "vid";
            	else if (varName.equals("pageURL"))
            		varName = "g";
            	else if (varName.equals("referrer"))
            		varName = "r";
            	else if (varName.equals("charSet"))
            		varName = "ce";
            	else if (varName.equals("visitorNamespace"))
            		varName = "ns";
            	else if (varName.equals("currencyCode"))
            		varName = "cc";
            	else if (varName.equals("channel"))
            		varName = "ch";
            	else if (varName.equals("transactionID"))
            		varName = "xact";
            	else if (varName.equals("campaign"))
            		varName = "v0";
            	else if (varName.equals("resolution"))
            		varName = "s";
            	
            	// format the variable or events value
            	if (varName.equals("events"))
            	{
            		// for link tracking on specific events
            		if (isSet(linkTrackEvents))
            		{
            			// Keeps only the events listed in linkTrackEvents, in their original
            			// order. For example, events "event1,event2" with linkTrackEvents "event2"
            			// sends "event2". If none match, the value becomes empty and the events
            			// parameter is left out.
            			String[] eventList = varValue.split(",");
            			varValue = "";

            			for (int j = 0; j < eventList.length; j++)
            			{
            				String key = "," + eventList[j] + ",";
            				if (linkTrackEvents.indexOf(key) != -1)
            				{
            					if (isSet(varValue))
            						varValue += ',';
            					varValue += eventList[j];
            				}
            			}
            		}
            	}
            	else if (isNumber(varNumber))
            	{
            		if (varPrefix.equals("prop"))
            			varName = "c" + varNumber;
            		else if (varPrefix.equals("eVar"))
            			varName = "v" + varNumber;
            		else if (varPrefix.equals("hier"))
            		{
            			// create a hierarchy
            			varName = "h" + varNumber;
            			
            			// hierarchy data limited to 255 characters
            			if (varValue.length() > 255)
            				varValue = varValue.substring(0, 255);
            		}
            	}
            	
            	// if the varue has been set, add it to the query-string
            	if (isSet(varValue))
            	{
		            // add to the query string
            		if (varName.length() > 3 && varName.substring(0, 3).equals("pev"))
            			queryString += String.format("&%s=%s", escape(varName), varValue);
            		else
            			queryString += String.format("&%s=%s", escape(varName), escape(varValue));
            	}
            }
		}

		// return with the query string
		return queryString;
	}

	/**
	 * Handles updating the link tracking variables.
	 */
	private void handleLinkTracking()
	{ 
		// local variables
		String linkType = this.linkType;
		String linkURL = this.linkURL;
		String linkName = this.linkName;
		
		// we need linkType - linkURL or linkName
        if (isSet(linkType) && (isSet(linkURL) || isSet(linkName)))
        {
            // validate the link type
            linkType = linkType.toLowerCase();

            // Link types are case-insensitive. Anything other than "d" or "e" is sent as "o".
            if (!linkType.equals("d") && !linkType.equals("e"))
            	linkType = "o";

            // the linkURL with a query string
            if (isSet(linkURL) && !linkLeaveQueryString)
            {
            	// Unless linkLeaveQueryString is set, everything from the first '?' on is dropped.
            	// For example, "a/b?x=1" becomes "a/b".
            	int i = linkURL.indexOf('?');
            	
            	if (i != -1)
            		linkURL = linkURL.substring(0, i);
            }
            
            // save the link properties
            this.pe = "lnk_" + escape(linkType);
            // pev1 and pev2 are stored already escaped, so getQueryString adds them without
            // escaping them again.
            this.pev1 = escape(linkURL);
            this.pev2 = escape(linkName);
    	}
	}

	/**
	 * Handles updating technical variables.
	 */
	private void handleTechnology()
	{
		// get the display matrix
		DisplayMetrics metrics = application.getResources().getDisplayMetrics();
		
		// store the resolution
		this.resolution = metrics.widthPixels + "x" + metrics.heightPixels;		
	}

	/**
	 * Returns true if the string is an integer; otherwise, returns false.
	 */
	private boolean isNumber(String value)
	{
		try
		{ 
			Integer.parseInt(value); 
		}
		catch(Exception err)
		{
			return false; 
		} 
		return true; 
	}

	/**
	 * Returns true iff the string is set.
	 */
	private boolean isSet(String value)
	{
		// Null and empty are both treated as unset, so empty values are never sent and never saved
		// by the override snapshot.
		if (value == null || value.length() <= 0)
			return false;
		return true;
	}

	/**
	 * Returns the list items concatenated into a string.
	 */
	private String joinArray(String list[], String joinString)
	{
		// For example, {"a","b"} with "," gives "a,b". An empty array gives "".
		String result = "";
		
		boolean first = true;
		
		// concatenate each item
		for (String item : list)
		{	
			if (!first)
				result += joinString;
			result += item;
			first = false;
		}
		
		// return the result
		return result;
	}

	/**
	 * Write a message to logcat.
	 */
	private void log(String message)
	{
		// write out to the logcat
		if (debugTracking)
			Log.d(DEBUG_TAG, message);
	}

	/**
	 * Write out the server request. Assumes the request has been escaped.
	 */
	private void logRequest(String requestString)
	{
		// translate the request into readable text, one parameter per line
		String message = requestString;
		// The message holds the raw URL followed by each '&'-separated part decoded on its own
		// line.
		for (String param : requestString.split("&"))
			message += "\n\t" + unescape(param);

		// write out the request
		log("\nDorrivan App Measurement Debug: " + message);
	}

	/**
	 * Creates and the URL string based on the memeber variables and the query string.
	 */
	private void makeRequest(String sessionId, String queryString)
	{
		// the local variables
		String trackingServer = this.trackingServer;
		String visitorNamespace = this.visitorNamespace;
		String dc = this.dc;
		String url = null;

		// build the base URL
		if (!isSet(trackingServer))
        {
			int i;
			
            if (!isSet(visitorNamespace))
            {
                // With neither trackingServer nor visitorNamespace set, the namespace comes from
                // the first comma-separated entry of account, with '_' and '.' turned into '-'.
                // For example, "my_app.prod,other" becomes "my-app-prod". The account is always
                // set here, because track only calls makeRequest when it is.
                visitorNamespace = this.account;
                
                if (((i = visitorNamespace.indexOf(',')) >= 0))
                	visitorNamespace = visitorNamespace.substring(0, i);
                visitorNamespace = visitorNamespace.replace('_', '-');
                visitorNamespace = visitorNamespace.replace('.', '-');
            }

            dc = isSet(dc) ? dc.toLowerCase() : "";

            // Only "dc2" or "122", in any case, select "122". Every other value, including an
            // unset one, selects "112". The host becomes "<namespace>.<dc>.2o7.net".
            if (dc.equals("dc2") || dc.equals("122"))
            	dc = "122";
            else 
           		dc = "112";

            final String urlString = "%s.%s.2o7.net";
            trackingServer = String.format(urlString, visitorNamespace, dc);
        }
        else if (this.ssl && isSet(this.trackingServerSecure)) // if ssl is set then set the secure tracking server
        {
            // trackingServerSecure is used only when trackingServer is set and ssl is true. A
            // derived host is used for both protocols.
            trackingServer = this.trackingServerSecure;
        }

        // build the URL string
        final String urlString = "%s://%s/b/ss/%s/0/%s/%s?AQB=1&ndh=1&%s&AQE=1";
        String protocol = this.ssl ? "https" : "http";
        
        // construct the request url
        url = String.format(urlString, 
        		            protocol,
        		            trackingServer, 
        		            this.account,
        		            version, 
        		            sessionId, 
        		            queryString);

        // create a request object
        Request request = new Request(url, userAgent, getCurrentLocaleID(), ssl);
        
        // queue the request for the request processor thread
       	synchronized(requestList)
       	{
       		// Queued under the same lock the worker thread waits on. notify wakes that thread if
       		// the queue was empty.
       		requestList.addLast(request);
       		requestList.notify();
       	}

		// log the request if in debug mode
		if (debugTracking)
			logRequest(url);
	}

	/**
	 * Sets the account variable value.
	 * 
	 * @param varName - The variable name to set as a string.
	 * @param varValue - The string value to set for the variable.
	 */
	private void setAccountVar(String varName, String varValue)
	{
		// get a reference to the variable field 
		Field field = accountVars.get(varName);

		try
		{
			// Setting a name with no mapped field is silently ignored.
			field.set(this, varValue);
		}
		catch (Exception err)
		{
			// the variable could not be set
		}
	}

	/**
	 * Sets up a map of all of the account variables which can be set by the 
	 * Java reflection of the Field of this class.
	 */
	private void setupAccountVars()
	{
		// setup the account variables
		accountVars = new HashMap<String, Field>();

		// combine list
		ArrayList<String> varList = new ArrayList<String>(accountVarList);
		// Configuration names are mapped for reflection so overrides can read and set them. They
		// are not in accountVarList, so they are never written into the query string.
		varList.addAll(accountConfigList);

		// iterate through all of the variables to add them to the required list
		int size = varList.size();
		
		// get a reference to this class
		Class<?> cls = this.getClass(); 
		
		for (int i = 0; i < size; i++)
		{
			try
			{
				String name = varList.get(i);
				// Fields are looked up on the runtime class. A name that has no field declared
				// there is left out of the map, reads back as null and ignores sets.
				accountVars.put(name, cls.getDeclaredField(name));
			}
			catch (Exception err)
			{
				// the field name does not exist
			}
		}
	}

	/**
	 * Creates a <code>Thread</code> that waits on the <code>requestList</code>.
	 * Whenever the list has a <code>Request</code> in it, the request is removed
	 * from the queue and sent.
	 * 
	 */
	private void startRequestProcessor() 
	{
		// The queue is static and shared by all instances. The constructor only creates it, and
		// starts the worker, while it is still null.
		requestList = new LinkedList<Request>();
		
		new Thread() 
		{
			public void run() 
			{
				while (true) 
				{
					Request request;

					synchronized(requestList)
					{
						// The wait loop re-checks the queue after every wakeup, including
						// interrupts, which are ignored. The worker never exits.
						while (true) 
						{
							if (!requestList.isEmpty()) 
							{
	                            // Requests are sent in the order they were queued, one at a time.
	                            request = requestList.removeFirst();
	                            break;
							} 
							else 
							{
	                            try 
	                            {
	                                requestList.wait();
	                            } 
	                            catch (InterruptedException err) 
	                            {
	                                // Nothing to do here,
	                            }
							}

						}
					}

					// send the request
					request.send();
				}
			}

		}.start();
	}
	
	/**
	 * Returns an unescaped string based on a character set encoding, or an empty string
	 * if the character set encoding is invalid.
	 * Specifically, URLEncoder.encode() encodes UTF-8
	 * 
	 * @param value - The String value to unescape.
	 */
	private String unescape(String value)
	{
		if (value == null)
			return null;

		// unescape the value
		try
		{
			return URLDecoder.decode(value, getDefaultCharSet());
		}
		catch (UnsupportedEncodingException err)
		{
			// return an empty string
			return "";
		}
	}
	
	/**
	 * Validates that all of the required request variables have been set.
	 * If the field has not been set, then it uses the default value for the variable.
	 */
	private void validateRequiredRequestVariables()
	{
		// required variables
		if (!isSet(userAgent))
			userAgent = getDefaultUserAgent();
		// Only null or empty values are replaced. Any value the caller set, even whitespace, is
		// kept.
		if (!isSet(visitorID))
			visitorID = getDefaultVisitorID();
		if (!isSet(charSet))
			charSet = getDefaultCharSet(); 
	}

	/**
	 * Sets the overridden account variables to the settings in the map.
	 */
	private void variableOverridesApply(Map<String, String> params)
	{
		// we need to adjust the variables
        for (int i = 0; i < accountVarList.size(); i++)
        {
        	String varName = accountVarList.get(i);
        	String varValue = params.get(varName);
        	// The clear flag is checked separately, because the value itself is unset whenever a
        	// clear is requested.
        	boolean isClearFlag = isSet(params.get("!" + varName));

        	// do we need to adjust the account variable
        	if (isSet(varValue) || isClearFlag)
        		setAccountVar(varName, varValue);
        }
        
        for (int i = 0; i < accountConfigList.size(); i++)
        {
        	String varName = accountConfigList.get(i);
        	String varValue = params.get(varName);
        	boolean isClearFlag = isSet(params.get("!" + varName));

        	// do we need to adjust the account variable
        	if (isSet(varValue) || isClearFlag)
        		setAccountVar(varName, varValue);
        }	
	}

	/**
	 * Stores a copy of the account varibles that will be overridden by
	 * the new setting, and stores them into newParams.
	 */
	private void variableOverridesBuild(Map<String, String> newParams)
	{
        // we need to adjust the variables
        for (int i = 0; i < accountVarList.size(); i++)
        {
        	String varName = accountVarList.get(i);
        	String varValue = getAccountVar(varName);
        
        	// if the variable is not set, then use the value
        	if (!isSet(newParams.get(varName)))
        	{
        		// save the account variable
    			if (isSet(varValue))
    				newParams.put(varName, varValue);
    			else
    				newParams.put("!" + varName, "1");
    		}
        }

    	// we need to adjust the configuration variables
        for (int i = 0; i < accountConfigList.size(); i++)
        {
        	String varName = accountConfigList.get(i);
        	String varValue = getAccountVar(varName);
        
        	// if the variable is not set, then use the value
        	if (!isSet(newParams.get(varName)))
        	{
        		// save the account variable
    			if (isSet(varValue))
    				newParams.put(varName, varValue);
    			else
    				newParams.put("!" + varName, "1");
    		}
        }		
	}
	
	//--------------------------------------------------------------------------
	// Public
	//--------------------------------------------------------------------------
    /**
     * Account variable.
     * The account the requests are reported to. Required to send a request.
     */
    public String account;

    /**
     * Account variable.
     * The campaign tracking code.
     */
    public String campaign;

    /**
     * Account variable.
     * A collection of products that are included in the user's events (shopping cart).
     */
    public String products;
    
    /**
     * Account variable.
     * A single event or a list of events that a user has performed on a page/screen.
     */
    public String events;

    /**
     * Account variable.
     * A value used for link tracking that defines the destination of the link.
     */
    public String linkURL;

    /**
     * Account variable.
     * The link type: d = file download, e = exit link, anything else is sent as o (other).
     */
    public String linkType;
    
    /**
     * Account variable.
     * A name used in conjunction with downloaded files and custom link tracking.
     */
    public String linkName;

    /**
     * Account variable.
     * The variable or group of variables used for a custom link event.
     */
    public String linkTrackVars;

    /**
     * Account variable.
     * Created Custom or Success Events to link with the linkTrackVars data.
     */
    public String linkTrackEvents;
    
    /**
     * Account variable.
     * Purchase ID.
     */
    public String purchaseID;
    
    /**
     * Account variable.
     * Custom segment tracking categorization for grouping pages/screens.
     */
    public String channel;

    /**
     * Account variable.
     * Server tracking code.
     */
    public String server;

    /**
     * Account variable.
     * Indicates the type of page.
     */
    public String pageType;

    /**
     * Account variable.
     * Transaction ID.
     */
    public String transactionID;

    /**
     * Account variable.
     * Postal code.
     */
    public String zip;

    /**
     * Account variable.
     * State.
     */
    public String state;

    /**
     * Evar 1.
     */
    public String eVar1;

    /**
     * Evar 2.
     */
    public String eVar2;

    /**
     * Evar 3.
     */
    public String eVar3;

    /**
     * Evar 4.
     */
    public String eVar4;

    /**
     * Evar 5.
     */
    public String eVar5;

    /**
     * Evar 6.
     */
    public String eVar6;

    /**
     * Evar 7.
     */
    public String eVar7;

    /**
     * Evar 8.
     */
    public String eVar8;

    /**
     * Evar 9.
     */
    public String eVar9;

    /**
     * Evar 10.
     */
    public String eVar10;

    /**
     * Evar 11.
     */
    public String eVar11;

    /**
     * Evar 12.
     */
    public String eVar12;

    /**
     * Evar 13.
     */
    public String eVar13;

    /**
     * Evar 14.
     */
    public String eVar14;

    /**
     * Evar 15.
     */
    public String eVar15;

    /**
     * Evar 16.
     */
    public String eVar16;

    /**
     * Evar 17.
     */
    public String eVar17;

    /**
     * Evar 18.
     */
    public String eVar18;

    /**
     * Evar 19.
     */
    public String eVar19;

    /**
     * Evar 20.
     */
    public String eVar20;

    /**
     * Evar 21.
     */
    public String eVar21;

    /**
     * Evar 22.
     */
    public String eVar22;

    /**
     * Evar 23.
     */
    public String eVar23;

    /**
     * Evar 24.
     */
    public String eVar24;

    /**
     * Evar 25.
     */
    public String eVar25;

    /**
     * Evar 26.
     */
    public String eVar26;

    /**
     * Evar 27.
     */
    public String eVar27;

    /**
     * Evar 28.
     */
    public String eVar28;

    /**
     * Evar 29.
     */
    public String eVar29;

    /**
     * Evar 30.
     */
    public String eVar30;

    /**
     * Evar 31.
     */
    public String eVar31;

    /**
     * Evar 32.
     */
    public String eVar32;

    /**
     * Evar 33.
     */
    public String eVar33;

    /**
     * Evar 34.
     */
    public String eVar34;

    /**
     * Evar 35.
     */
    public String eVar35;

    /**
     * Evar 36.
     */
    public String eVar36;

    /**
     * Evar 37.
     */
    public String eVar37;

    /**
     * Evar 38.
     */
    public String eVar38;

    /**
     * Evar 39.
     */
    public String eVar39;

    /**
     * Evar 40.
     */
    public String eVar40;

    /**
     * Evar 41.
     */
    public String eVar41;

    /**
     * Evar 42.
     */
    public String eVar42;

    /**
     * Evar 43.
     */
    public String eVar43;

    /**
     * Evar 44.
     */
    public String eVar44;

    /**
     * Evar 45.
     */
    public String eVar45;

    /**
     * Evar 46.
     */
    public String eVar46;

    /**
     * Evar 47.
     */
    public String eVar47;

    /**
     * Evar 48.
     */
    public String eVar48;

    /**
     * Evar 49.
     */
    public String eVar49;

    /**
     * Evar 50.
     */
    public String eVar50;

    /**
     * Property 1.
     */
    public String prop1;

    /**
     * Property 2.
     */
    public String prop2;

    /**
     * Property 3.
     */
    public String prop3;

    /**
     * Property 4.
     */
    public String prop4;

    /**
     * Property 5.
     */
    public String prop5;

    /**
     * Property 6.
     */
    public String prop6;

    /**
     * Property 7.
     */
    public String prop7;

    /**
     * Property 8.
     */
    public String prop8;

    /**
     * Property 9.
     */
    public String prop9;

    /**
     * Property 10.
     */
    public String prop10;

    /**
     * Property 11.
     */
    public String prop11;

    /**
     * Property 12.
     */
    public String prop12;

    /**
     * Property 13.
     */
    public String prop13;

    /**
     * Property 14.
     */
    public String prop14;

    /**
     * Property 15.
     */
    public String prop15;

    /**
     * Property 16.
     */
    public String prop16;

    /**
     * Property 17.
     */
    public String prop17;

    /**
     * Property 18.
     */
    public String prop18;

    /**
     * Property 19.
     */
    public String prop19;

    /**
     * Property 20.
     */
    public String prop20;

    /**
     * Property 21.
     */
    public String prop21;

    /**
     * Property 22.
     */
    public String prop22;

    /**
     * Property 23.
     */
    public String prop23;

    /**
     * Property 24.
     */
    public String prop24;

    /**
     * Property 25.
     */
    public String prop25;

    /**
     * Property 26.
     */
    public String prop26;

    /**
     * Property 27.
     */
    public String prop27;

    /**
     * Property 28.
     */
    public String prop28;

    /**
     * Property 29.
     */
    public String prop29;

    /**
     * Property 30.
     */
    public String prop30;

    /**
     * Property 31.
     */
    public String prop31;

    /**
     * Property 32.
     */
    public String prop32;

    /**
     * Property 33.
     */
    public String prop33;

    /**
     * Property 34.
     */
    public String prop34;

    /**
     * Property 35.
     */
    public String prop35;

    /**
     * Property 36.
     */
    public String prop36;

    /**
     * Property 37.
     */
    public String prop37;

    /**
     * Property 38.
     */
    public String prop38;

    /**
     * Property 39.
     */
    public String prop39;

    /**
     * Property 40.
     */
    public String prop40;

    /**
     * Property 41.
     */
    public String prop41;

    /**
     * Property 42.
     */
    public String prop42;

    /**
     * Property 43.
     */
    public String prop43;

    /**
     * Property 44.
     */
    public String prop44;

    /**
     * Property 45.
     */
    public String prop45;

    /**
     * Property 46.
     */
    public String prop46;

    /**
     * Property 47.
     */
    public String prop47;

    /**
     * Property 48.
     */
    public String prop48;

    /**
     * Property 49.
     */
    public String prop49;

    /**
     * Property 50.
     */
    public String prop50;

    /**
     * Hierarchy 1.
     */
    public String hier1;

    /**
     * Hierarchy 2.
     */
    public String hier2;

    /**
     * Hierarchy 3.
     */
    public String hier3;

    /**
     * Hierarchy 4.
     */
    public String hier4;

    /**
     * Hierarchy 5.
     */
    public String hier5;
    
    
    /**
     * Required account variable.
     * Default: UTF-8.
     */
    public String charSet;

    /**
     * Required account variable.
     * A label indicating which ad hoc item is present on a page/screen
     * example: dynamicVariablePrefix="D"; D=prop1 D=eVar1 D=channel
     */
    public String dynamicVariablePrefix;
    
    /**
     * Page name.
     */
    public String pageName;

    /**
     * Page URL.
     */
    public String pageURL;
    
    /**
     * Referrer. Cleared after each request.
     */
    public String referrer;


    /**
     * The name of the VisitorID namespace. 
     * If not set and no trackingServer is given, it is derived from the account.
     */
    public String visitorNamespace;

    /**
     * The VisitorID. If you do not assign a value to this field, then the
     * subscriber ID of the device is used.
     */
    public String visitorID;

    /**
     * currencyCode is used to describe the currency code in which all currency-related
     * variable data is expressed (such as purchase revenue).
     * <p>
     * The currency code should follow the ISO-4217 currency code format.
     * </p>
     * @see <a href="http://en.wikipedia.org/wiki/ISO_4217">http://en.wikipedia.org/wiki/ISO_4217</a>
     */
    public String currencyCode;

    /**
     *  The data center the request is sent to, if the trackingServer is
     *  not specified.
     *  If this value is empty, it will pick up 112.2o7.net as the default tracking DC
     *  
     */
    public String dc;

	/** If set to true, this causes the tagging library to use SSL for requests. */
	public boolean ssl;
        
	/** If set to true the query string of the link URL is not stripped
	 *  when link tracking. */
    public boolean linkLeaveQueryString;

	/** If set to true, this causes the tagging library to display the generated
	 *   HTTP GET requests in the device's logcat. */
	public boolean debugTracking;

	/** If set to true, this causes the tagging library to call the plugin method
	 *   of the delegate.  Required when using plugins. */
	public boolean usePlugins;
	
	/** The tracking server this request will be sent to, with an optional trailing port. */
    public String trackingServer;

	/** The tracking server used instead of trackingServer when ssl is set. */
    public String trackingServerSecure;

    /** The user agent for the request. */
    public String userAgent;
    
    /**
     * An instance of a class that implements the <code>AppMeasurementDelegate</code> 
     * interface.  If usePlugins is set, its plugin method is called before
     * each request:
     * 
     * <p><code>
     * appMeasurement.delegate = this;
     * </code></p>
     * 
     * @see AppMeasurementDelegate
     */
    public AppMeasurementDelegate delegate;

    //--------------------------------------------------------------------------
    // Functions
    //--------------------------------------------------------------------------
    /**
     * Clears all of the dimensional based variables including:
     * 		products
     * 		zip
     * 		state
     * 		hier1..hier5
     * 		prop1..prop50
     * 		eVar1..evar50
     */
    public void clearVars()
    {
        // iterate through all of the variables to add them to the required list
		int size = accountVarList.size();
		
		// Clears channel, events, purchaseID, transactionID, products, state, zip, campaign and
		// every prop, eVar and hier. Page, visitor and configuration values are kept.
		for (int i = 0; i < size; i++)
		{
			String varName = accountVarList.get(i);
			// Names of 4 characters or fewer get an empty prefix, so they can only match the exact
			// names listed.
			String prefix = varName.length() > 4 ? varName.substring(0, 4) : "";

			if (varName.equals("channel") ||
				varName.equals("events") ||
				varName.equals("purchaseID") ||
				varName.equals("transactionID") ||
				varName.equals("products") ||
				varName.equals("state") ||
				varName.equals("zip") ||
				varName.equals("campaign") ||
				prefix.equals("prop") ||
				prefix.equals("eVar") ||
				prefix.equals("hier"))
			{
				setAccountVar(varName, null);
			}
		}
    }
    
    /**
     * Tracks a page view on your impression or screen.
     * Set other parameters and call this method to report
     * page view data to your app measurement.
     */
    public void track()
    {
    	// Equivalent to track with no overrides, so no snapshot or restore is done.
    	track(null);
    }

    /**
     * Tracks a page view on your impression or screen.
     * Set other parameters and call this method to report
     * page view data to your app measurement.
     * The params are used to override the instance settings
     * for this request only.
     * 
     * @param params - Overriding for the fields
     */
	public void track(Map<String, String> params)
	{
		// required variables are using the defaults, so set them
		validateRequiredRequestVariables();
		
		// companion processing and storage
		Map<String, String> overrides = null;
		
		// generate a random session id and timestamp
		String sessionId = "s" + (int)Math.floor(Math.random() * 100000000);

		// timestamp is required 
        String queryString = "t=" + escape(getFormattedTimestamp());

		// 
		// override the parameters
		//
		if (params != null)
		{
			// Snapshot the current values before applying the overrides, so that restoring the
			// snapshot after the request puts the instance back as it was. Each name is saved
			// either with its value or, when unset, as "!name" = "1", which tells the later
			// restore to clear it.
			overrides = new HashMap<String, String>();
			variableOverridesBuild(overrides);
			// Overrides only change names that have a non-empty value in params or a "!name"
			// entry. A "!name" entry sets the field to whatever params holds for the name, which
			// is null when the name is absent.
			variableOverridesApply(params);
		}

		// call the plugin methods
		if (usePlugins && delegate != null)
			delegate.doPlugins(this);
	
		// we need the account to send a request
		if (isSet(account))
        {			
			// process the link tracking variables
			handleLinkTracking();

			// handle the technology variables
			handleTechnology();

			// 
			// build the request
			//
	        queryString += getQueryString();

	        // submit the request
	        makeRequest(sessionId, queryString);
        }

		// reset the parameters
		if (params != null)
			variableOverridesApply(overrides);

		// clear out the last request specific variables
		referrer = null;
	    // Request-specific values are cleared after every call, even when no request was sent
	    // because account was unset. Link values from trackLink therefore never carry into the
	    // next page view. The clearing happens after the overrides are restored, so these fields
	    // end up null even if params set them.
	    pe = null;
	    pev1 = null;
	    pev2 = null;
	    linkURL = null;
	    linkName = null;
	    linkType = null;
	}

	/**
     * Tracks an action taken by a user.  In addition, any number 
     * of instance variables can be set. 
     * 
     * @param linkURL - The URL of the link to be tracked. 
     * @param linkType - The link type.
     * 			d = file download
     * 			o = other
     * 			e = exit link
     * @param linkName - The link name, or file name for downloads.
     */
	public void trackLink(String linkURL, String linkType, String linkName)
	{
		// The link fields must be set before track, so that handleLinkTracking sees them. track
		// clears them afterwards.
		this.linkURL = linkURL;
		this.linkType = linkType;
		this.linkName = linkName;
		
		// submit the request
		track();
	}
	
    /**
     * Tracks an action taken by a user.  In addition, any number 
     * of instance variables can be set. 
     * 
     * @param linkURL - The URL of the link to be tracked. 
     * @param linkType - The link type.
     * 			d = file download
     * 			o = other
     * 			e = exit link
     * @param linkName - The link name, or file name for downloads.
     * @param params - The parameters to override.
     */
	public void trackLink(String linkURL, String linkType, String linkName, Map<String, String> params)
	{
		this.linkURL = linkURL;
		this.linkType = linkType;
		this.linkName = linkName;
		
		// submit the request
		track(params);
	}

}
