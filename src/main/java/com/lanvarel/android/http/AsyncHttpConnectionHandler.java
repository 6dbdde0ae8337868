/*
 * Runs one HTTP request on a worker thread and reports progress, data and errors to a
 * ServerCommunicationListener. get, post, put, delete and conditionalGet store the method, URL and
 * body in fields, then push the handler to ConnectionManager; run performs the request and calls
 * didComplete on that manager at the end. While run handles the response it saves ETag and
 * Last-Modified headers to LocalDataStore, and on status 200 it hands the body to processEntity.
 * processEntity sends percentages to the listener and then the bytes. abortConnection sets a
 * volatile flag that run and the read loop check, so an aborted request delivers no data and
 * mostly no error callbacks.
 */
package com.lanvarel.android.http;

import com.lanvarel.android.adapter.LocalDataStore;
import com.lanvarel.android.controller.Controller;
import com.lanvarel.android.utils.RBLogger;
import com.lanvarel.android.utils.RuntimeCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class AsyncHttpConnectionHandler implements Runnable
{

    /**
     * Callbacks come from the worker running run and, for progress, from the status timer's
     * thread.
     */
    private ServerCommunicationListener listener;

    /**
     * One of the private constants below, set by create and switched on in run.
     */
    private int method;

    private String url;

    private String data;

    /**
     * The constructor builds a fresh client that shares the Controller cookie store; run shuts
     * down its connection manager, so one instance carries one request.
     */
    private DefaultHttpClient httpClient = null;

    private static final int GET = 0;

    private static final int POST = 1;

    private static final int PUT = 2;

    private static final int DELETE = 3;

    private static final int CONDITIONAL_GET = 4;

    private static final int HTTP_RESPONSE_OK = 200;

    public static final int HTTP_RESPONSE_NOT_CHANGED = 304;

    /**
     * Volatile because abortConnection sets it from another thread while run and the read loop
     * poll it.
     */
    private volatile boolean interrupted = false;

    /**
     * Stays -1 when no Content-Length header arrives; the value 0 makes run report
     * ERROR_NO_CONTENT.
     */
    private int contentLength;

    public static final int ERROR_NO_CONNECTIVITY = 0;

    public static final int ERROR_CONNECTION_ERROR = 1;

    public static final int ERROR_CONNECTION_TIMED_OUT = 2;

    public static final int ERROR_JSON_ERROR = 3;

    public static final int ERROR_NO_CONTENT = 5;

    public static final int EVENT_RECEIVING_DATA = 0;

    public static final int EVENT_RESPONSE_OK = 1;

    public static final int EVENT_TIMED_OUT = 2;

    public static final int EVENT_CONNECTION_ERROR = 3;

    public static final int EVENT_NO_CHANGE = 4;

    public static final String HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";

    public static final String HEADER_IF_NONE_MATCH = "If-None-Match";

    public static final String HEADER_LAST_MODIFIED = "Last-Modified";

    public static final String HEADER_ETAG = "ETag";

    /**
     * Bytes copied so far; the status timer reads it while the worker updates it.
     */
    int sizeRead;

    long totalLength;

    Timer statusTimer;

    String lastModified;

    String eTag;

    /**
     * 2 × 60 × 1000 = 120000 ms, applied as the client's connection timeout.
     */
    static final int CONNECTION_TIME_OUT = 2 * 60 * 1000;

    /**
     * ERROR_JSON_ERROR, ERROR_NO_CONTENT and any unknown code all get the default message.
     */
    public static String getMessage(int errorCode) {
        switch (errorCode) {
        case ERROR_NO_CONNECTIVITY:
            return "Network unavailable.Please check network connectivity";
        case ERROR_CONNECTION_ERROR:
            return "Unable to connect to the server.Try again later";
        case ERROR_CONNECTION_TIMED_OUT:
            return "Connection timed out.Please try again";
        default:
            return "Unexpected network error occured";
        }

    }

    public AsyncHttpConnectionHandler(ServerCommunicationListener listener,
            DefaultHttpClient client) {
        this.listener = listener;
        this.httpClient = new DefaultHttpClient();
        this.httpClient.getParams().setParameter("http.connection.timeout",
                CONNECTION_TIME_OUT);
        this.httpClient.setCookieStore(Controller.getController().getCookieStore());
        contentLength = -1;

    }

    /**
     * Copies the body into memory in 1024-byte reads while a timer reports progress every 500 ms,
     * starting at once. For example, 2048 bytes read of a declared 8192 gives 2048 × 100 / 8192 =
     * 25.
     */
    private void processEntity(HttpEntity entity) throws IllegalStateException,
            IOException {
        InputStream is = entity.getContent();
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream buf = new ByteArrayOutputStream();

        totalLength = entity.getContentLength();
        RBLogger.d(this, "Size of data: " + totalLength);
        sizeRead = 0;
        int len;

        statusTimer = new Timer();
        statusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A length not known (-1) counts as 100, so nothing is sent for it.
                int percentage = totalLength > 0 ? (int) ((sizeRead * 100) / totalLength) : 100;

                if (percentage != 100)
                    listener.status(EVENT_RECEIVING_DATA, percentage);
            }
        }, 0L, 500L);

        // The timer stops and the stream closes also when a read fails.
        try {
            while ((len = is.read(buffer)) != -1) {
                // On abort the loop stops and the bytes already read are dropped, because the
                // dataReceived call below is skipped.
                if (interrupted == true) {
                    break;
                }
                buf.write(buffer, 0, len);
                sizeRead += len;
                buffer = new byte[1024];
            }
        } finally {
            statusTimer.cancel();
            is.close();
        }

        // 100 is sent here even after an abort; a completed read sends it once more below, just
        // before dataReceived.
        listener.status(EVENT_RECEIVING_DATA, 100);
        statusTimer = null;
        RBLogger.d(this, "Running? = " + RuntimeCache.isRunning);
        if (!interrupted) {
            listener.status(EVENT_RECEIVING_DATA, 100);
            listener.dataReceived(buf.toByteArray());
        }
    }

    /**
     * Only the flag, the listener and the timer are touched. A request already inside execute runs
     * until it returns, and run then skips reading the body.
     */
    public void abortConnection() {
        RBLogger.e(this, "----------Connections killed----------");
        interrupted = true;
        listener.connectionAborted(); // Aborting User Action
        Timer timer = statusTimer; // the worker may null the field meanwhile
        if (timer != null) {
            timer.cancel();
        }

    }

    /**
     * Index 0 must hold the Last-Modified value and index 1 the ETag, so the array needs at least
     * two entries.
     */
    public void conditionalGet(String url, String cacheValidators[]) {
        RBLogger.d(this, "LastModified: setting: " + cacheValidators[0]);
        RBLogger.d(this, "ETag : setting: " + cacheValidators[1]);
        this.lastModified = cacheValidators[0];
        eTag = cacheValidators[1];
        create(CONDITIONAL_GET, url, null);
    }

    /**
     * Overwrites the request fields, so a second call before run starts replaces the pending
     * request.
     */
    public void create(int method, String url, String data)
    {
        this.method = method;
        this.url = url;
        this.data = data;
        ConnectionManager.getInstance().push(this);
    }

    public void delete(String url) {
        create(DELETE, url, null);
    }

    public void get(String url)
    {
        create(GET, url, null);
    }

    public void post(String url, String data)
    {
        create(POST, url, data);
    }

    public void put(String url, String data) {
        create(PUT, url, data);
    }

    /**
     * If the handler was aborted before it started, no request is sent, but the client is still
     * shut down and ConnectionManager still gets didComplete.
     */
    public void run() {

        RBLogger.d(this, "Starting connection");
        if (!interrupted) {
            try {
                long start = System.currentTimeMillis();

                HttpResponse response = null;
                RBLogger.d(this, "Start http execution:");

                switch (method) {
                case POST: {
                    HttpPost httppost = new HttpPost(url);
                    RBLogger.d(this, "post data: " + data);
                    RBLogger.d(this, "post url: " + url);
                    // The body is sent as UTF-8 JSON; data is the string passed to post.
                    StringEntity postingString = new StringEntity(data, "UTF-8");
                    postingString.setContentType("application/json");
                    httppost.setEntity(postingString);

                    httppost.setHeader("Content-Type", "application/json;charset=UTF-8");
                    httppost.addHeader("Referer", "http://app.example");
                    httppost.addHeader("User-Agent",
                            "Mozilla/5.0 Safari/534.3 AndroidNative/200");

                    response = httpClient.execute(httppost);
                }
                    break;
                case PUT: {
                    HttpPut httpput = new HttpPut(url);
                    httpput.setEntity(new StringEntity(data, "UTF-8"));
                    response = httpClient.execute(httpput);
                }
                    break;
                case GET: {
                    HttpGet httpget = new HttpGet(url);
                    httpget.setHeader("Content-Type", "html/text;charset=UTF-8");
                    httpget.addHeader("Referer", "http://app.example");
                    httpget.addHeader("User-Agent",
                            "Mozilla/5.0 Safari/534.3 AndroidNative/200");
                    response = httpClient.execute(httpget);

                }
                    break;
                case DELETE: {
                    HttpDelete httpdelete = new HttpDelete(url);
                    response = httpClient.execute(httpdelete);

                }
                    break;
                case CONDITIONAL_GET: {

                    HttpGet httpget = new HttpGet(url);
                    RBLogger.d(this, "LastModified:" + lastModified);
                    RBLogger.d(this, "ETag :" + eTag);
                    // Sends the validators that conditionalGet stored, so the server can answer
                    // 304 when nothing changed.
                    httpget.setHeader(HEADER_IF_MODIFIED_SINCE, lastModified);
                    httpget.setHeader(HEADER_IF_NONE_MATCH, eTag);
                    response = httpClient.execute(httpget);
                }
                    break;

                default:
                    break;
                }
                int responseCode = response.getStatusLine().getStatusCode();
                RBLogger.d(this,
                        "Response code: " + responseCode);
                Header[] hdrs = response.getAllHeaders();
                if (hdrs != null) {
                    for (Header header : hdrs) {
                        RBLogger.d(this, "Header name :" +
                                header.getName() + " : " + header.getValue());
                        // Header names are matched case-sensitively; the saved values can later be
                        // passed back to conditionalGet.
                        if (header.getName().equals(HEADER_ETAG)) {
                            RBLogger.d(this, "ETAG :" +
                                    header.getValue());
                            LocalDataStore.getInstance(null).setEtag(header.getValue());
                        }
                        if (header.getName().equals(HEADER_LAST_MODIFIED)) {

                            RBLogger
                                    .d(this, "Last modified:" +
                                            header.getValue());
                            LocalDataStore.getInstance(null).setLastModified(
                                    header.getValue());
                        }
                        // Integer.parseInt throws NumberFormatException on a non-numeric value,
                        // and neither catch block below handles that.
                        if (header.getName().equals("Content-Length")) {
                            contentLength = Integer
                                    .parseInt(header.getValue());
                        }

                    }
                }
                RBLogger.d(this, "Finished execution.Time taken:" +
                        (System.currentTimeMillis() - start));

                // An explicit zero length wins over the status code. For example, a 304 that
                // carries Content-Length: 0 reports ERROR_NO_CONTENT, not EVENT_NO_CHANGE. A
                // missing header (-1) goes on to the status check.
                if (contentLength != 0) {

                    // On 200, EVENT_RESPONSE_OK is sent even if an abort has just happened; only
                    // the body read is skipped.
                    if (responseCode == HTTP_RESPONSE_OK) {
                        listener.status(EVENT_RESPONSE_OK, 0);
                        if (!interrupted) {
                            processEntity(response.getEntity());
                        }
                    } else if (responseCode == HTTP_RESPONSE_NOT_CHANGED) {
                        listener.status(EVENT_NO_CHANGE, 0);
                    } else {
                        RBLogger.e(this,
                                String.valueOf(responseCode));
                        listener.connectionError(ERROR_CONNECTION_ERROR);
                    }
                } else {
                    RBLogger.e(this, "No Data Recieved");
                    listener.connectionError(ERROR_NO_CONTENT);
                }

            } catch (ClientProtocolException cpe) {
                // The stack trace is printed before the abort check, but the listener hears of the
                // error only when the request was not aborted.
                cpe.printStackTrace();
                if (!interrupted) {
                    RBLogger.e(this, "ClientProtocolException");
                    listener.connectionError(ERROR_CONNECTION_ERROR);
                }
            } catch (IOException ioe) {
                // IOExceptions after an abort, such as a read cut short, are not logged and not
                // reported.
                if (!interrupted) {
                    ioe.printStackTrace();
                    RBLogger.e(this, "IOException");
                    listener.connectionError(ERROR_CONNECTION_ERROR);
                }
            }

        }
        // Runs after both success and handled errors, so the client's connections are released
        // before the manager is told.
        httpClient.getConnectionManager().shutdown();
        ConnectionManager.getInstance().didComplete(this);
    }

}
