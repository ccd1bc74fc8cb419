package com.valronor.elseviercp.network;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.valronor.elseviercp.R;
import com.valronor.elseviercp.preferences.PreferenceStore;

/**
 * Requests to the account and content API, whose base URL is the setting API_BASE_URL_KEY
 * (default R.string.api_base_url).
 */
public class AuthRequests {

    public static String baseUrl(Context context) {
        String url = PreferenceStore.getString(context, "API_BASE_URL_KEY");
        return TextUtils.isEmpty(url) ? context.getString(R.string.api_base_url) : url;
    }

    /**
     * The body of POST /api/DataFile/GetFileUrls: whether the whole database or only the pending
     * deltas are wanted.
     */
    public static String createBodyGetFilesUrls(Context context, boolean fullDownload) {
        JsonObject body = new JsonObject();
        body.addProperty("FullDownload", fullDownload);
        return body.toString();
    }
}
