/*
 * An AsyncTask that makes one HTTP call. doInBackground opens the connection, adds the bearer
 * token, writes the body, records statusCode and reads the body from the input or error stream.
 * onPostExecute chooses the callback from statusCode. statusCode is the state passed from the
 * background thread to the main thread. It starts at -1, so a call that fails before any response
 * ends in onResult(null). readAll is also used by LoginTask.
 */
package com.valronor.elseviercp.network;

import android.content.Context;
import android.os.AsyncTask;

import com.valronor.elseviercp.preferences.PreferenceStore;
import com.valronor.elseviercp.util.ProgressHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One JSON request to the content API (base URL from AuthRequests.baseUrl) with the stored access
 * token as a Bearer header. The listener gets the reply body through onResult (null when no reply
 * could be read or the server failed), or through onAuthFailure on 401/403.
 */
public class RequestTask extends AsyncTask<Void, Void, String> {

    public enum HttpMethod {
        GET,
        POST
    }

    public interface ResultListener {
        void onResult(String result);

        void onAuthFailure(String result);

        boolean shouldShowProgress();

        boolean shouldCache();
    }

    private final Context context;
    private final ResultListener listener;
    private final String endpoint;
    private final String body;
    private final HttpMethod method;
    /**
     * Stays -1 until a response code has been read.
     */
    private int statusCode = -1;

    public RequestTask(Context context, ResultListener listener, String endpoint, String body, HttpMethod method) {
        this.context = context;
        this.listener = listener;
        this.endpoint = endpoint;
        this.body = body;
        this.method = method;
    }

    /**
     * The int under key in a JSON object text; -1 when json is null, not an object or has no such
     * int.
     */
    public static int readJsonInt(String json, String key) {
        if (json == null) {
            return -1;
        }
        try {
            // For example, {"n":5} with key "n" gives 5, and "[1]" throws and gives -1.
            return new JSONObject(json).optInt(key, -1);
        } catch (JSONException e) {
            return -1;
        }
    }

    /** The whole stream, which is then closed; empty for null. */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            // The stream is closed only after being read to the end.
            in.close();
        }
        return out.toByteArray();
    }

    @Override
    protected void onPreExecute() {
        if (listener.shouldShowProgress()) {
            ProgressHelper.showProgressBar(context);
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(AuthRequests.baseUrl(context) + endpoint).openConnection();
            // The enum constant's name is used as the HTTP verb, e.g. POST gives "POST".
            connection.setRequestMethod(method.name());
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", "application/json");
            String accessToken = PreferenceStore.getString(context, "ACCESS_TOKEN_KEY");
            // With no stored token the request is sent without an Authorization header.
            if (accessToken != null) {
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            }
            // A GET never sends a body, even when one is given.
            if (body != null && method != HttpMethod.GET) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // Not in streaming mode, which loses a 401's error body under the JDK's connection.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }
            statusCode = connection.getResponseCode();
            // Codes of 400 and above are read from the error stream, which can be null; that gives
            // a null result.
            InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                return null;
            }
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (listener.shouldShowProgress()) {
            ProgressHelper.hideProgressBar(context);
        }
        // A 401 or 403 sends the error body, which may be null, to onAuthFailure instead of
        // onResult.
        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
            listener.onAuthFailure(result);
        } else {
            // Only 2xx codes pass the body on. Any other code, including -1, gives onResult(null).
            listener.onResult(statusCode >= 200 && statusCode <= 299 ? result : null);
        }
    }

    @Override
    protected void onCancelled(String result) {
        // On cancel only the progress bar is hidden; the listener gets no callback.
        if (listener.shouldShowProgress()) {
            ProgressHelper.hideProgressBar(context);
        }
    }
}
