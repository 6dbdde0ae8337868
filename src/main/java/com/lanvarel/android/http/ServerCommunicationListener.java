package com.lanvarel.android.http;

/**
 * Receives the outcome of one request run by AsyncHttpConnectionHandler.
 */
public interface ServerCommunicationListener {

	public void connectionAborted();

	public void connectionError(int errorCode);

	public void dataReceived(byte[] data);

	public void status(int event, int percent);
}
