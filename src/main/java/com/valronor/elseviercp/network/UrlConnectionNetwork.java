/*
 * Runs one Volley request over a plain HttpURLConnection and turns the reply into a
 * NetworkResponse. Only the URL, the request's timeout and its headers are applied; no method or
 * body is set, so the connection makes a GET. The status decides which stream is read, and every
 * header value is copied. A status outside 2xx becomes a ServerError carrying the full response,
 * while I/O and header failures become a NoConnectionError.
 */
package com.valronor.elseviercp.network;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A Volley Network over HttpURLConnection, for GET requests such as photo downloads. Volley's own
 * BasicNetwork/HurlStack pair refers to the Apache HttpClient classes, which cannot be loaded
 * where that library is absent (the JVM under Robolectric).
 */
public class UrlConnectionNetwork implements Network {

    @Override
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            // The request's single timeout bounds both connecting and each read.
            connection.setConnectTimeout(request.getTimeoutMs());
            connection.setReadTimeout(request.getTimeoutMs());
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // getResponseCode sends the request and blocks until the status line arrives.
            int status = connection.getResponseCode();
            // From 400 up the body is available from the error stream; reading the input stream
            // there would throw.
            byte[] body = RequestTask.readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            List<Header> headers = new ArrayList<>();
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                // The status line is reported under a null key; skipping it keeps only real header
                // fields.
                if (field.getKey() != null) {
                    for (String value : field.getValue()) {
                        headers.add(new Header(field.getKey(), value));
                    }
                }
            }
            connection.disconnect();
            NetworkResponse response = new NetworkResponse(status, body, false, 0, headers);
            if (status < 200 || status > 299) {
                // ServerError is a VolleyError, not an IOException, so it leaves the method
                // unchanged and is not turned into a connection error below.
                throw new ServerError(response);
            }
            return response;
        } catch (IOException | AuthFailureError e) {
            // Malformed URLs, timeouts and failures from getHeaders all surface as a connection
            // error.
            throw new NoConnectionError(e);
        }
    }
}
