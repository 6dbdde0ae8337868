package com.dorrivan.android;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Request creates an HTTP URL Connection and sends the request.
 * It allows both HTTP and HTTPS requests if either protocol is specified.
 *
 */
class Request 
{

	/** The HTTP connection timeout in milliseconds. */
	private static final int TIMEOUT_IN_MILLIS = 5000;

	/** The request string. */
	private String requestString;

	/** The user agent string for the request. */
	private String userAgent;

	/** The locale identifier string for the request. */
	private String localeID;
	
	/** If set to true, this causes the tagging library to use SSL for requests. */
    private boolean ssl;
	
	/**
	 * Creates a Request object with the given parameters.
	 * It stores the parameters in corresponding fields for later use.
	 *
	 * @param requestString - URL to send the request to.
	 * @param userAgent - User agent string header for the request.
	 * @param localeID - the language string.
	 * @param ssl - If set to true, this causes the tagging library to use SSL for requests.
	 */
	public Request(String requestString, String userAgent, String localeID, boolean ssl) 
	{
		this.requestString = requestString;
		this.userAgent = userAgent;
		this.localeID = localeID;
		this.ssl = ssl;
	}

	/**
	 * Opens an HttpURLConnection based on the HTTP protocol of the request.
	 *
	 * @param requestString - URL to send a GET request to.
	 * @return HttpURLConnection - an instance of an HttpURLConnection for the specified URL.
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	private HttpURLConnection openConnection(String requestString) throws MalformedURLException, IOException 
	{
		// instantiate a URL object
		URL url = new URL(requestString);

		// This flag only decides the cast. The URL scheme picks the protocol, and the cast holds
		// because makeRequest builds an https URL whenever ssl is true.
		if (ssl)
		{
			// the default hostname verifier checks the server's host name
			return (HttpsURLConnection) url.openConnection();
		}
		else
		{
			return (HttpURLConnection) url.openConnection();
		}
	}
	
	/**
	 * The solitary method for each request to send itself to the server.
	 * It handles the user agent and the locale by adding them as headers.
	 */
	public void send() 
	{
		// Any failure drops the request without retrying it. The worker thread goes on to the next
		// queued request.
		try 
		{
			// get a connection for the request
			HttpURLConnection connection = openConnection(requestString);
			
			// set the timeout
			connection.setConnectTimeout(TIMEOUT_IN_MILLIS);
			// Connecting and reading are each limited to 5000 ms, so a stalled server blocks the
			// single worker thread for at most that long per phase.
			connection.setReadTimeout(TIMEOUT_IN_MILLIS);

			// set both the user agent and the locale in the header 
			connection.setRequestProperty("User-Agent", userAgent);
			// The locale is sent as computed when the request was made, for example "en-us".
			connection.setRequestProperty("Accept-Language", localeID);

			// reading the response code sends the request; the answer is not read, so the
			// connection is let go at once
			connection.getResponseCode();
			connection.disconnect();
		} 
		catch (Exception err) 
		{
			// the request is dropped
		}
	}
}
