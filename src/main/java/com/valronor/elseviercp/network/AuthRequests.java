/*
 * Builds the sign-in and token calls. The JSON account calls go through post, which serialises
 * their bodies with GSON. The token endpoint is reached two ways: refreshToken posts a form body
 * through Ion, and createRequestRefreshToken opens a blocking HttpURLConnection that LoginTask
 * uses. formValue encodes every value placed in a form body. Every URL starts from baseUrl, so a
 * changed API_BASE_URL_KEY takes effect on the next request.
 */
package com.valronor.elseviercp.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.valronor.elseviercp.R;
import com.valronor.elseviercp.application.ElsevierApplication;
import com.valronor.elseviercp.pojo.SamlResponse;
import com.valronor.elseviercp.pojo.ShibbolethAuth;
import com.valronor.elseviercp.pojo.csas.CredentialsRequest;
import com.valronor.elseviercp.pojo.csas.CredentialsResponse;
import com.valronor.elseviercp.pojo.csas.JwtReponse;
import com.valronor.elseviercp.pojo.csas.PathRequest;
import com.valronor.elseviercp.preferences.PreferenceStore;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Requests to the account and content API, whose base URL is the setting API_BASE_URL_KEY
 * (default R.string.api_base_url).
 *
 * The account requests are JSON POSTs made with Ion; each callback gets Ion's Response, whose
 * headers carry the HTTP code and whose result is the parsed reply (parsed whatever the code).
 */
public class AuthRequests {

    /**
     * Each path begins with "/" and is appended directly to baseUrl.
     */
    public static final String CREDENTIALS_PATH = "/api/auth/credentials";
    public static final String SHIBBOLETH_PATH = "/api/auth/shibboleth";
    public static final String PATH_CHOICE_PATH = "/api/auth/path";
    public static final String SAML_PATH = "/api/auth/saml";
    public static final String JWT_PATH = "/api/auth/jwt";
    public static final String TOKEN_PATH = "/oauth/token";

    /** Bodies carry only the fields marked @Expose. */
    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    public static String baseUrl(Context context) {
        String url = PreferenceStore.getString(context, "API_BASE_URL_KEY");
        // An empty or missing setting falls back to the bundled resource value.
        return TextUtils.isEmpty(url) ? context.getString(R.string.api_base_url) : url;
    }

    /**
     * The body of POST /api/DataFile/GetFileUrls: whether the whole database or only the pending
     * deltas are wanted, and the time of the data the app has (FINAL_UPDATED_KEY), so that only
     * files stamped later are listed.
     */
    public static String createBodyGetFilesUrls(Context context, boolean fullDownload) {
        JsonObject body = new JsonObject();
        body.addProperty("FullDownload", fullDownload);
        // Whatever PreferenceStore.getLong returns for FINAL_UPDATED_KEY is sent, including when
        // nothing has been stored yet.
        body.addProperty("LastUpdated", PreferenceStore.getLong(context, "FINAL_UPDATED_KEY"));
        return body.toString();
    }

    /** Password sign-in: {product, username, password}. */
    public static void requestCredentials(Context context, String username, String password,
                                          FutureCallback<Response<CredentialsResponse>> callback) {
        CredentialsRequest request = new CredentialsRequest();
        request.username = username;
        request.password = password;
        // The request must serialise to a JSON object; getAsJsonObject throws for any other kind
        // of element.
        post(context, CREDENTIALS_PATH, GSON.toJsonTree(request).getAsJsonObject(), CredentialsResponse.class, callback);
    }

    /**
     * Institutional sign-in, either with the provider cookies of the web login or with a stored
     * remember-me token (sent as remember_me_token).
     */
    public static void requestShibbolethCredentials(Context context, ShibbolethAuth auth,
                                                    FutureCallback<Response<CredentialsResponse>> callback) {
        // Which ShibbolethAuth fields are sent depends on its @Expose marks.
        post(context, SHIBBOLETH_PATH, GSON.toJsonTree(auth).getAsJsonObject(), CredentialsResponse.class, callback);
    }

    /** The organisation chosen from the credentials reply's path_choices. */
    public static void requestPath(Context context, PathRequest pathRequest,
                                   FutureCallback<Response<CredentialsResponse>> callback) {
        post(context, PATH_CHOICE_PATH, GSON.toJsonTree(pathRequest).getAsJsonObject(), CredentialsResponse.class, callback);
    }

    /** Checks the shibboleth_credential of an institutional sign-in. */
    public static void requestSamlResponse(Context context, String credential,
                                           FutureCallback<Response<SamlResponse>> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("credential", credential);
        post(context, SAML_PATH, body, SamlResponse.class, callback);
    }

    /** A JWT for the user, to be exchanged at the token endpoint (grant jwt-bearer). */
    public static void requestJwt(Context context, String userId, FutureCallback<Response<JwtReponse>> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("user_id", userId);
        post(context, JWT_PATH, body, JwtReponse.class, callback);
    }

    /**
     * New tokens for the stored refresh token. The form body has the same shape as
     * TokenRefreshTask's: the internal id (else the user name) and the Base64 refresh token.
     */
    public static void refreshToken(Context context, FutureCallback<Response<JsonObject>> callback) {
        String refreshToken = PreferenceStore.getString(context, "REFRESH_TOKEN_KEY");
        // A missing token is encoded as an empty string. Android's Base64.DEFAULT adds a trailing
        // newline, so "ab" becomes "YWI=\n", which formValue then turns into "YWI%3D%0A".
        String encoded = Base64.encodeToString((refreshToken == null ? "" : refreshToken).getBytes(), Base64.DEFAULT);
        String username = PreferenceStore.getString(context, "INTERNAL_ID_KEY");
        // The internal id is preferred over the user name. If both are missing, formValue sends
        // the text "null".
        if (username == null) {
            username = PreferenceStore.getString(context, "USERNAME_KEY");
        }
        // The positional markers %1$s and %2$s place the encoded user name and refresh token in
        // that order.
        String body = String.format("grant_type=refresh_token&username=%1$s&refresh_token=%2$s", formValue(username), formValue(encoded));
        // Ion parses the reply as a JSON object and passes it, with the response, to the callback.
        Ion.with(context)
                .load("POST", baseUrl(context) + TOKEN_PATH)
                .setHeader("Content-Type", "application/x-www-form-urlencoded")
                .setStringBody(body)
                .asJsonObject()
                .withResponse()
                .setCallback(callback);
    }

    /** A value as a form body carries it: URL-encoded as UTF-8 (null is written "null", as String.format writes it). */
    public static String formValue(String value) {
        try {
            // Spaces become "+" and reserved characters are escaped, e.g. "a b&c" becomes
            // "a+b%26c".
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not reached in practice.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens a form POST to the token endpoint with formBody written; the caller reads the reply.
     * Returns null when the connection could not be made.
     */
    public static HttpURLConnection createRequestRefreshToken(String formBody) {
        try {
            // No context is passed in, so the application instance must already be set.
            URL url = new URL(baseUrl(ElsevierApplication.getAppContext()) + TOKEN_PATH);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The connect and read steps each wait at most 30 seconds.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            byte[] bytes = formBody.getBytes(StandardCharsets.UTF_8);
            // The declared length is the UTF-8 byte count, which can be larger than the number of
            // characters in formBody.
            connection.setFixedLengthStreamingMode(bytes.length);
            // Opening the output stream makes the connection. A failure here or in the write goes
            // to the catch, and the method returns null.
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();
            // The reply has not been read yet; the caller reads the code and body and then
            // disconnects.
            return connection;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Shared by the JSON calls: Ion parses the reply into type and gives the callback the response
     * together with its headers.
     */
    private static <T> void post(Context context, String path, JsonObject body, Class<T> type,
                                 FutureCallback<Response<T>> callback) {
        Ion.with(context)
                .load("POST", baseUrl(context) + path)
                .setJsonObjectBody(body)
                .as(type)
                .withResponse()
                .setCallback(callback);
    }
}
