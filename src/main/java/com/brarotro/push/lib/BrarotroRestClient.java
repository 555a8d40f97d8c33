/*
 * Sends one HTTP request to a fixed URL and keeps its outcome. Callers add headers and JSON body
 * fields, call execute with a method code, and then read the status code, reason phrase and body.
 * The fields collect in a single JSONObject, which becomes the body of every request except GET,
 * so a GET ignores them. Each execute call overwrites the stored outcome.
 */
package com.brarotro.push.lib;

import com.brarotro.push.lib.util.Consts;
import com.brarotro.push.lib.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP client for the Brarotro Push REST service. The added params make the JSON body of a POST or
 * PUT; the response code, reason phrase and body of the last request are kept for the caller.
 */
public class BrarotroRestClient {

    private final String url;
    /**
     * A LinkedHashMap sends headers in the order they were added, and a repeated name replaces the
     * earlier value.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final JSONObject params = new JSONObject();

    private int responseCode;
    private String message;
    private String response;

    public BrarotroRestClient(String url) {
        this.url = url;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * A repeated key replaces the earlier value. A JSONException is only logged, so that field is
     * left out of the body.
     */
    public void addParam(String key, String value) {
        try {
            params.put(key, value);
        } catch (JSONException e) {
            Util.LogError(e.toString(), this);
        }
    }

    /**
     * Copies each top-level field of object into the body and overwrites fields that have the same
     * name.
     */
    public void addParams(JSONObject object) {
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                params.put(key, object.get(key));
            } catch (JSONException e) {
                Util.LogError(e.toString(), this);
            }
        }
    }

    /**
     * Sends the request with Consts.GET, Consts.POST or Consts.PUT. An error status is not thrown;
     * it is read back through getResponseCode.
     */
    public void execute(int method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any code other than GET or PUT is sent as POST.
            connection.setRequestMethod(method == Consts.GET ? "GET" : method == Consts.PUT ? "PUT" : "POST");
            // User-Agent is set before the custom headers, so addHeader("User-Agent", ...)
            // overrides it.
            connection.setRequestProperty("User-Agent", Consts.USER_AGENT);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (method != Consts.GET) {
                // The body is encoded to bytes first, so fixed-length mode gets the byte count.
                // This differs from the character count whenever multibyte characters appear.
                byte[] body = params.toString().getBytes(Consts.CHAR_SET);
                connection.setDoOutput(true);
                // Content-Type is set after the custom headers and so replaces any Content-Type
                // added through addHeader.
                connection.setRequestProperty("Content-Type", Consts.MIME_TYPE_JSON + "; charset=" + Consts.CHAR_SET);
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            responseCode = connection.getResponseCode();
            message = connection.getResponseMessage();
            // For codes of 400 and above, getInputStream throws, so the body is read from the
            // error stream instead. That stream can be null when there is no body, and the result
            // is then "".
            InputStream in = responseCode < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            response = in == null ? "" : read(in);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Bytes are collected in 4096-byte chunks and decoded once at the end, so a multibyte
        // character split across two chunks still decodes correctly.
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            body.write(buffer, 0, count);
        }
        in.close();
        return body.toString(Consts.CHAR_SET);
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getMessage() {
        return message;
    }

    public String getResponse() {
        return response;
    }
}
