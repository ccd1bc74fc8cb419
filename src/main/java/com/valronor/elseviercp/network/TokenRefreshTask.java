/*
 * Refreshes the stored access token over HTTP on a background thread and reports the outcome
 * through RefreshCallback. onPreExecute shows a progress bar, doInBackground builds a form body
 * from the stored refresh token and user id, sends it through AuthRequests and keeps the raw
 * response text, and onPostExecute, back on the UI thread, hides the bar, shows any server message
 * and then either saves the new tokens or clears the stored credentials. responseBody is the only
 * state handed from the background step to the UI step, so it must be set in doInBackground before
 * onPostExecute reads it.
 */
package com.valronor.elseviercp.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.valronor.elseviercp.preferences.PreferenceStore;
import com.valronor.elseviercp.util.KeyboardUtils;
import com.valronor.elseviercp.util.ProgressHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task to refresh access token
 */
public class TokenRefreshTask extends AsyncTask<Void, Void, Integer> {
    /**
     * Used both for preference reads and writes and for showing dialogs, and held for the whole
     * life of the task.
     */
    private Context context;
    /**
     * Raw text of the last response, taken from the error or success stream, or null when no body
     * could be read; onPostExecute reads it once for a server message and again as the token JSON.
     */
    private String responseBody;
    private RefreshCallback callback;

    public TokenRefreshTask(Context context, RefreshCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        ProgressHelper.showProgressBar(context);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Cleared first so that a run which fails before reading any body leaves null here rather
        // than text from an earlier run.
        responseBody = null;

        //Put statuscode as 1000 for error which is not accounted
        int statuscode = 1000;
        String refreshToken = "";
        HttpURLConnection connection = null;

        String username;
        try {
            String storedRefreshToken = PreferenceStore.getString(context, "REFRESH_TOKEN_KEY");
            // The stored token is sent Base64-encoded, not in the form it is stored.
            refreshToken = Base64.encodeToString(storedRefreshToken.getBytes(), Base64.DEFAULT);

            // The internal id is preferred as the username; the plain username is used only when
            // no internal id is stored.
            username = PreferenceStore.getString(context, "INTERNAL_ID_KEY");
            if (username == null) {
                username = PreferenceStore.getString(context, "USERNAME_KEY");
            }

            // Both values pass through AuthRequests.formValue before going into the positional
            // %1$s and %2$s slots of the form body.
            String refreshTokenParameter = String.format("grant_type=refresh_token&username=%1$s&refresh_token=%2$s", AuthRequests.formValue(username), AuthRequests.formValue(refreshToken));

            connection = AuthRequests.createRequestRefreshToken(refreshTokenParameter);
            if (connection == null) {
                // -1 lies outside 200 to 299, so onPostExecute takes the failure branch and clears
                // the stored tokens.
                return -1;
            }
            InputStreamReader inputStreamReader;
            BufferedReader bufferedReader;

            statuscode = connection.getResponseCode();
            String result;

            // Codes above 200 are read from getErrorStream and codes of 200 or below from
            // getInputStream; for example, a 401 reply yields the error body text.
            if (statuscode > 200) {
                inputStreamReader = new InputStreamReader(connection.getErrorStream());
                bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder sb = new StringBuilder();
                String str;
                while ((str = bufferedReader.readLine()) != null) {
                    sb.append(str + "\n");
                }
                // Every line gets a newline added, and one more newline follows the whole text.
                result = sb.toString() + "\n";
                responseBody = result;
                inputStreamReader.close();
                bufferedReader.close();
            } else {
                inputStreamReader = new InputStreamReader(connection.getInputStream());
                bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder sb = new StringBuilder();
                String str;
                while ((str = bufferedReader.readLine()) != null) {
                    sb.append(str + "\n");
                }
                result = sb.toString() + "\n";
                responseBody = result;
                inputStreamReader.close();
                bufferedReader.close();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            responseBody = null;
        } catch (IOException e) {
            e.printStackTrace();
            try {
                InputStreamReader inputStreamReader = null;
                BufferedReader bufferedReader;
                statuscode = connection.getResponseCode();
                String result;

                if (statuscode > 200) {
                    inputStreamReader = new InputStreamReader(connection.getErrorStream());
                    bufferedReader = new BufferedReader(inputStreamReader);
                    StringBuilder sb = new StringBuilder();
                    String str;
                    while ((str = bufferedReader.readLine()) != null) {
                        sb.append(str + "\n");
                    }
                    result = sb.toString() + "\n";
                    responseBody = result;
                    inputStreamReader.close();
                    bufferedReader.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                responseBody = null;
            }
        }
        // The result is the HTTP status, or 1000 when no status was ever obtained, for example
        // when the failure came before getResponseCode.
        return statuscode;
    }


    @Override
    protected void onPostExecute(Integer result) {

        ProgressHelper.hideProgressBar(context);
        // A parsed server message is shown even on success; the UPDATE_APPLICATION_NEEDED code
        // gets the store dialog and every other code a plain alert.
        final KeyboardUtils.ErrorInfo errorInfo = KeyboardUtils.parseServerMessage(responseBody);
        if (errorInfo != null) {
            if (!errorInfo.code.equals("UPDATE_APPLICATION_NEEDED")) {
                ProgressHelper.showAlertDialog(context, null, errorInfo.message);
            } else {
                ProgressHelper.showOpenInStoreDialog(context, null, errorInfo.message);
            }
        }
        // Only 2xx counts as success, so -1 and 1000 both fall into the else branch.
        if (result >= 200 && result <= 299) {
            try {
                // A JSONException is only logged, and onSuccess is still called; if access_token
                // is missing, neither token is saved.
                JSONObject jsonObject = new JSONObject(responseBody);
                String accessToken = jsonObject.getString("access_token");
                PreferenceStore.setString(context, "ACCESS_TOKEN_KEY", accessToken);
                String refreshToken = jsonObject.getString("refresh_token");
                PreferenceStore.setString(context, "REFRESH_TOKEN_KEY", refreshToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onSuccess();
        } else {
            // Any non-2xx result clears the access token, refresh token and username, leaves
            // INTERNAL_ID_KEY in place, and then calls onFailure.
            PreferenceStore.remove(context, "ACCESS_TOKEN_KEY");
            PreferenceStore.remove(context, "REFRESH_TOKEN_KEY");
            PreferenceStore.remove(context, "USERNAME_KEY");
            callback.onFailure();
        }
    }

    /**
     * Callback interface to handle refresh status
     */
    public interface RefreshCallback {
        /**
         * onPostExecute calls exactly one of these two methods per run.
         */
        void onFailure();

        void onSuccess();
    }
}
