package com.lanvarel.android.utils;

/**
 * The service hosts and the date window of the title list. The hosts are settings: a run points
 * them elsewhere with the system properties rental.domain, rental.qaDomain and
 * rental.geocoderUrl.
 */
public class Configuration {

	public static final String DOMAIN = System.getProperty("rental.domain",
			"www.rental-service.example");

	public static final String QA_DOMAIN = System.getProperty("rental.qaDomain",
			"qa.rental-service.example");

	public static final String GEOCODER_URL = System.getProperty("rental.geocoderUrl",
			"https://maps.googleapis.com/maps/api/geocode/json");

	/**
	 * Production unless the stored choice says otherwise; ServerCommunicationHandler reads the
	 * stored choice when the app starts.
	 */
	public static boolean useProductionURL = true;

	public static final String TODAYS_DATE_MINUS_250_DAYS = Utils.todaysDateMinus250Days();
}
