/*
 * Runs one authenticated HTTP request against the push service through a BrarotroRestClient and
 * turns its outcome into an int code for a MessageSentListener. A caller builds an instance with a
 * URL, an optional JSON body and a method, then calls doInBackground, which starts a thread that
 * calls run. run adds the Push-Authorization header and then calls exec up to three times, pausing
 * a second after each try that yields OPERATION_RETRY. The final code is posted to a Handler
 * created on the calling thread, whose handleMessage maps it to onSendSuccess or onSendFailed.
 */
package com.brarotro.push.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.brarotro.push.lib.util.Util;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Sends a GET, POST or PUT request to the Brarotro Push Service on a background thread,
 * retrying while the service gives no usable answer, and reports the result to a listener.
 */
public class SendPostMessage {

    /**
     * Receives the outcome on the thread that called doInBackground; onSendFailed gets either an
     * HTTP status (400, 401, 403, 404, 405, 500) or one of the library codes 2 and 12.
     */
    public interface MessageSentListener {
        public static int ERROR_PUSH_SERVICE_NOT_AVAILABLE = 2;
        public static final int ERROR_BAD_REQUEST = 400;
        public static final int ERROR_UNAUTHORIZED = 401;
        public static final int ERROR_FORBIDDEN = 403;
        public static final int ERROR_NOT_FOUND = 404;
        public static final int ERROR_METHOD_NOT_ALLOWED = 405;
        public static final int ERROR_INTERNAL_SERVER_ERROR = 500;
        public static int OPERATION_FAILED = 12;

        void onSendSuccess();

        void onSendFailed(int statusCode);
    }

    /**
     * Together these bound a failing call: three tries with a one-second sleep after each, so a
     * service that keeps answering with an unmapped status is given up on after about three
     * seconds.
     */
    private static final int MAX_RETRY_COUNT = 3;
    private static final int SEND_REQUEST_WAIT_SECONDS = 1;

    /**
     * Values for the method field; exec sends no modelObject body with GET.
     */
    public static final int GET = 1;
    public static final int POST = 2;
    public static final int PUT = 3;

    /**
     * Result codes of run and exec; OPERATION_RETRY never leaves run, because run returns only
     * results that differ from it.
     */
    public static final int OPERATION_COMPLETED = 11;
    public static final int OPERATION_FAILED = 12;
    public static final int OPERATION_RETRY = 13;

    /**
     * The error codes equal the HTTP statuses they stand for, so a 404 response comes back as 404;
     * 2 collides with none of them nor with 11 to 13.
     */
    public static final int ERROR_PUSH_SERVICE_NOT_AVAILABLE = 2;
    public static final int ERROR_BAD_REQUEST = 400;
    public static final int ERROR_UNAUTHORIZED = 401;
    public static final int ERROR_FORBIDDEN = 403;
    public static final int ERROR_NOT_FOUND = 404;
    public static final int ERROR_METHOD_NOT_ALLOWED = 405;
    public static final int ERROR_INTERNAL_SERVER_ERROR = 500;

    /**
     * Request body; null when built through the URL-and-method constructor, in which case exec
     * adds nothing from it.
     */
    private JSONObject modelObject;
    private int method = POST;
    private BrarotroRestClient rest;

    /**
     * Leaves modelObject null; any parameters must then come through addParam or addParams.
     */
    public SendPostMessage(String url, int method) {
        this.method = method;
        rest = new BrarotroRestClient(url);
    }

    /**
     * Keeps the default method, POST.
     */
    public SendPostMessage(String url, JSONObject object) {
        modelObject = object;
        rest = new BrarotroRestClient(url);
    }

    public SendPostMessage(String url, JSONObject obj, int method) {
        modelObject = obj;
        this.method = method;
        rest = new BrarotroRestClient(url);
    }

    /**
     * Blocks the calling thread and sleeps between tries, which is why doInBackground calls it on
     * a separate thread.
     */
    protected int run(Context context) {
        addHeaders(context);
        int retryCount = 1;
        while (retryCount <= MAX_RETRY_COUNT) {
            Util.LogDebug("Performing request try #" + retryCount + " (of " + MAX_RETRY_COUNT + ")");
            // Defaults to retry so that a try made while the device reports no network counts
            // toward the three without sending anything; offline throughout means three checks,
            // three sleeps and a return of 2.
            int nextOperation = OPERATION_RETRY;
            try {
                if (Util.isNetworkConnected(context)) {
                    nextOperation = exec(modelObject);
                }
                if (nextOperation != OPERATION_RETRY) {
                    return nextOperation;
                }
            } catch (Exception e) {
                Util.LogError(e.toString(), this);
                return OPERATION_FAILED;
            }
            try {
                // The sleep follows every retry outcome, including the third; an interrupt during
                // it stops the loop with OPERATION_FAILED.
                Thread.sleep(SEND_REQUEST_WAIT_SECONDS * 1000);
                retryCount++;
            } catch (InterruptedException ie) {
                Util.LogError("Thread interrupted. Received message 'OPERATION_FAILED'", this);
                return OPERATION_FAILED;
            }
        }
        Util.LogDebug("Received message 'PUSH_SERVICE_NOT_AVAILABLE' - Brarotro Push Service is not available.", this);
        return ERROR_PUSH_SERVICE_NOT_AVAILABLE;
    }

    /**
     * Builds Basic-style credentials from the stored application id and secret, e.g. id abc and
     * secret xyz encode the text abc:xyz; NO_WRAP keeps the Base64 output free of line breaks,
     * which a header value cannot carry.
     */
    private void addHeaders(Context context) {
        Prefs prefs = new Prefs(context);
        String applicationId = prefs.getApplicationId();
        String applicationSecret = prefs.getApplicationSecret();

        String str = applicationId + ":" + applicationSecret;
        String strBase64 = Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
        rest.addHeader("Push-Authorization", "Basic " + strBase64);
    }

    /**
     * Sends the request with the method chosen at construction, then classifies the client's
     * response code: 200, 201, 202 and 204 complete, six error statuses map to codes of the same
     * number, and any other status, such as 503, asks run to retry. An exception from the client
     * is logged and becomes OPERATION_FAILED, which run returns without retrying.
     */
    private int exec(JSONObject object) {
        try {
            switch (method) {
                case GET:
                    rest.execute(GET);
                    break;
                case POST:
                    // The body goes only with POST and PUT; a null body leaves the request without
                    // these parameters.
                    if (object != null) {
                        rest.addParams(object);
                    }
                    rest.execute(POST);
                    break;
                case PUT:
                    if (object != null) {
                        rest.addParams(object);
                    }
                    rest.execute(PUT);
                    break;
            }

            switch (getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                case HttpURLConnection.HTTP_ACCEPTED:
                case HttpURLConnection.HTTP_NO_CONTENT:
                    Util.LogDebug("Received message 'OPERATION_COMPLETED'", this);
                    return OPERATION_COMPLETED;
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    Util.LogDebug("Received message 'BAD_REQUEST'", this);
                    return ERROR_BAD_REQUEST;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    Util.LogDebug("Received message 'UNAUTHORIZED'", this);
                    return ERROR_UNAUTHORIZED;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    Util.LogDebug("Received message 'FORBIDDEN'", this);
                    return ERROR_FORBIDDEN;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    Util.LogDebug("Received message 'NOT_FOUND'", this);
                    return ERROR_NOT_FOUND;
                case HttpURLConnection.HTTP_BAD_METHOD:
                    Util.LogDebug("Received message 'METHOD_NOT_ALLOWED'", this);
                    return ERROR_METHOD_NOT_ALLOWED;
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    Util.LogDebug("Received message 'INTERNAL_SERVER_ERROR'", this);
                    return ERROR_INTERNAL_SERVER_ERROR;
                default:
                    return OPERATION_RETRY;
            }
        } catch (Exception e) {
            Util.LogError(e.toString(), this);
        }
        return OPERATION_FAILED;
    }

    /**
     * Must be called on a thread that has a Looper, such as the main thread, because the
     * no-argument Handler binds to the current thread's Looper; listener callbacks then run on
     * that thread. Returns at once, and the result arrives later through the Handler.
     */
    public void doInBackground(final Context context, final MessageSentListener messageSentListener) {
        final Handler networkOperationCompleteHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // msg.what carries run's result unchanged; each known code becomes one listener
                // call, and a null listener drops the result.
                switch (msg.what) {
                    case ERROR_PUSH_SERVICE_NOT_AVAILABLE:
                        if (messageSentListener != null) {
                            messageSentListener.onSendFailed(ERROR_PUSH_SERVICE_NOT_AVAILABLE);
                        }
                        break;
                    case OPERATION_COMPLETED:
                        if (messageSentListener != null) {
                            messageSentListener.onSendSuccess();
                        }
                        break;
                    case OPERATION_FAILED:
                        if (messageSentListener != null) {
                            // Passes the interface's copy of the same value, 12.
                            messageSentListener.onSendFailed(MessageSentListener.OPERATION_FAILED);
                        }
                        break;
                    case ERROR_BAD_REQUEST:
                        if (messageSentListener != null) {
                            messageSentListener.onSendFailed(ERROR_BAD_REQUEST);
                        }
                        break;
                    case ERROR_UNAUTHORIZED:
                        if (messageSentListener != null) {
                            messageSentListener.onSendFailed(ERROR_UNAUTHORIZED);
                        }
                        break;
                    case ERROR_FORBIDDEN:
                        if (messageSentListener != null) {
                            messageSentListener.onSendFailed(ERROR_FORBIDDEN);
                        }
                        break;
                    case ERROR_NOT_FOUND:
                        if (messageSentListener != null) {
                            messageSentListener.onSendFailed(ERROR_NOT_FOUND);
                        }
                        break;
                    case ERROR_METHOD_NOT_ALLOWED:
                        if (messageSentListener != null) {
                            messageSentListener.onSendFailed(ERROR_METHOD_NOT_ALLOWED);
                        }
                        break;
                    case ERROR_INTERNAL_SERVER_ERROR:
                        if (messageSentListener != null) {
                            messageSentListener.onSendFailed(ERROR_INTERNAL_SERVER_ERROR);
                        }
                        break;
                }
            }

        };
        Thread networkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int operationResult = SendPostMessage.this.run(context);
                // Hands the int result back to the caller's thread as an empty message whose what
                // field is the code.
                networkOperationCompleteHandler.sendEmptyMessage(operationResult);
            }
        });
        networkThread.start();
    }

    /**
     * These read from the client, so they describe a request only after run has executed it, that
     * is once the listener has been called.
     */
    public int getResponseCode() {
        return rest.getResponseCode();
    }

    public String getMessage() {
        return rest.getMessage();
    }

    public String getResponse() {
        return rest.getResponse();
    }

    /**
     * Adds to the same client that exec later sends, alongside any modelObject entries for POST
     * and PUT.
     */
    public void addParam(String key, String value) {
        rest.addParam(key, value);
    }

    public void addParams(JSONObject obj) {
        rest.addParams(obj);
    }
}
