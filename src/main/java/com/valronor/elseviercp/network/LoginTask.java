/*
 * Runs one token request off the main thread and reports back on it. doInBackground builds the
 * form body, sends it through AuthRequests.createRequestRefreshToken, then either saves the tokens
 * or records an error. onPostExecute hides the progress bar and calls the listener. username and
 * error are fields because they are written in the background and read in onPostExecute, which
 * AsyncTask runs afterwards.
 */
package com.valronor.elseviercp.network;

import android.content.Context;
import android.os.AsyncTask;

import com.valronor.elseviercp.callbacks.SearchListener;
import com.valronor.elseviercp.preferences.PreferenceStore;
import com.valronor.elseviercp.util.ProgressHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets the access and refresh tokens from the token endpoint. Parameters: grant type ("password"
 * or "jwt-bearer"), user name, password or JWT, internal id (may be null).
 * On success it stores ACCESS_TOKEN_KEY, REFRESH_TOKEN_KEY, USERNAME_KEY and the internal id, then
 * calls listener.onLoginSuccess(username). On failure it calls listener.onLoginFailure with the server's
 * message (or "HTTP code" without one), or with null when no reply came at all.
 */
public class LoginTask extends AsyncTask<String, Void, Boolean> {

    private final Context context;
    private final SearchListener listener;
    private String username;
    /**
     * Stays null when the connection could not be made or an IOException occurred, so the listener
     * then gets null.
     */
    private String error;

    public LoginTask(Context context, SearchListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        ProgressHelper.showProgressBar(context);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        String grantType = params[0];
        username = params[1];
        String secret = params[2];
        // The fourth parameter is optional.
        String internalId = params.length > 3 ? params[3] : null;

        String body;
        if ("password".equals(grantType)) {
            body = String.format("grant_type=password&username=%1$s&password=%2$s", AuthRequests.formValue(username), AuthRequests.formValue(secret));
        } else {
            // grantType goes in as given, without encoding, so it must already be form-safe; the
            // JWT goes in assertion.
            body = String.format("grant_type=%1$s&username=%2$s&assertion=%3$s", grantType, AuthRequests.formValue(username), AuthRequests.formValue(secret));
        }

        HttpURLConnection connection = AuthRequests.createRequestRefreshToken(body);
        if (connection == null) {
            // error is still null here, so onLoginFailure gets null.
            return false;
        }
        try {
            int code = connection.getResponseCode();
            // For codes of 300 and above the body comes from the error stream; a null stream reads
            // as empty.
            String reply = new String(RequestTask.readAll(code >= 300 ? connection.getErrorStream() : connection.getInputStream()), StandardCharsets.UTF_8);
            if (code >= 200 && code < 300) {
                // A 2xx body without access_token or refresh_token throws JSONException, and its
                // message becomes error.
                JSONObject json = new JSONObject(reply);
                PreferenceStore.setString(context, "ACCESS_TOKEN_KEY", json.getString("access_token"));
                PreferenceStore.setString(context, "REFRESH_TOKEN_KEY", json.getString("refresh_token"));
                PreferenceStore.setString(context, "USERNAME_KEY", username);
                if (internalId != null) {
                    PreferenceStore.setString(context, "INTERNAL_ID_KEY", internalId);
                } else {
                    // A stale internal id is removed so that AuthRequests.refreshToken falls back
                    // to the user name.
                    PreferenceStore.remove(context, "INTERNAL_ID_KEY");
                }
                return true;
            }
            // For example, [{"status":400,"usermessage":"Bad"}] gives "Bad", while {} gives null
            // and becomes "HTTP 400".
            error = serverMessage(reply);
            if (error == null) {
                error = "HTTP " + code;
            }
            return false;
        } catch (IOException e) {
            return false;
        } catch (JSONException e) {
            error = e.getMessage();
            return false;
        } finally {
            // Runs on every path, success included.
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        ProgressHelper.hideProgressBar(context);
        if (success) {
            listener.onLoginSuccess(username);
        } else {
            listener.onLoginFailure(error);
        }
    }

    /** The usermessage of an error reply ({status, usermessage} or an array of them), else null. */
    private static String serverMessage(String reply) {
        try {
            String text = reply.trim();
            // Only the first element of an array reply is read. An empty reply throws
            // JSONException and gives null.
            JSONObject json = text.startsWith("[") ? new JSONArray(text).getJSONObject(0) : new JSONObject(text);
            return json.optString("usermessage", null);
        } catch (JSONException e) {
            return null;
        }
    }
}
