/*
 * Drives data updates. It decides whether an update is due, asks the server for the list of data
 * files, checks free disk space against their summed sizes and hands the list to the
 * DataDownloader service. checkForUpdates and handleConnectivityEvent are the entry points that
 * choose between a forced full download, a prompt dialog and an automatic start.
 * startDownloadInternal posts the GetFileUrls request, and FileUrlsCallback passes the reply to
 * handleFileUrlsResponse. Starting a new request cancels the previous one if it is still live.
 */
package com.valronor.elseviercp.download;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.database.DatabaseManager;
import com.valronor.elseviercp.network.AuthRequests;
import com.valronor.elseviercp.network.RequestTask;
import com.valronor.elseviercp.preferences.PreferenceStore;
import com.valronor.elseviercp.ui.MainActivity;
import com.valronor.elseviercp.util.ActivityStateHelper;
import com.valronor.elseviercp.util.DownloadPolicy;
import com.valronor.elseviercp.util.PreferenceHelper;
import com.valronor.elseviercp.util.ProgressHelper;
import com.valronor.elseviercp.util.StorageUtils;
import com.valronor.elseviercp.util.UpdatePolicy;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;

public class DownloadHelper {

    public static class FileUrlsCallback implements RequestTask.ResultListener{

        Context context;
        public FileUrlsCallback(Context context, String endpoint) {
            this.context = context;
        }

        @Override
        public void onResult(String result) {
            handleFileUrlsResponse(context, result);
        }

        @Override
        public void onAuthFailure(String result) {
            // The expired-credentials dialog appears only when the reply's status field is 1 or no
            // tokens are stored at all, and only if the context is a MainActivity; other failures
            // are ignored here.
            if (RequestTask.readJsonInt(result, "status") == 1
                    || (PreferenceStore.getString(context, "ACCESS_TOKEN_KEY") == null
                    && PreferenceStore.getString(context, "REFRESH_TOKEN_KEY") == null)) {
                // authentication failed, or neither an access nor a refresh token is stored
                if (context != null && context instanceof MainActivity) {
                    ActivityStateHelper.showCredentialsExpiredDialog((MainActivity) context, false);
                }
            }
        }

        @Override
        public boolean shouldShowProgress() {
            return false;
        }

        @Override
        public boolean shouldCache() {
            return false;
        }

    }

    /**
     * The GetFileUrls request started most recently; a new request cancels it first, unless it has
     * already been cancelled.
     */
    private static RequestTask currentTask;

    public static void startDownload(Context context, boolean fullDownload) {
        startDownloadWithCallback(context, fullDownload, null);
    }

    /**
     * True when more than maxAgeMillis has passed since the last completed update. With a 30-day
     * limit, data updated 31 days ago is outdated and data updated 29 days ago is not.
     */
    private static boolean isDataOutdated(Context context, long maxAgeMillis) {
        long finalUpdated = DataDownloader.getFinalUpdatedTime(context);
        long currentTime = System.currentTimeMillis();
        return currentTime - finalUpdated > maxAgeMillis;
    }

    /**
     * True only when the data directory holds exactly one file and its name ends in MainDB.db; a
     * null listing gives false. handleConnectivityEvent passes this as the full-download flag.
     */
    public static boolean isOnlyMainDbPresent(Context context) {
        File[] dbFiles = StorageUtils.getDataDir(context).listFiles();
        if (dbFiles != null && dbFiles.length == 1 && dbFiles[0].getName().endsWith("MainDB.db")) {
            return true;
        }

        return false;
    }

    public static void startDownloadWithCallback(Context context, boolean fullDownload, FileUrlsCallback callback) {
        startDownloadInternal(context, fullDownload, callback, false);
    }

    public static void startDownloadInternal(Context context, boolean fullDownload, FileUrlsCallback callback, boolean bypassCheckNetwork) {

        // The start time is stored before the network check, so it is updated even when the
        // download cannot begin.
        PreferenceStore.setLong(context, "downloadStart", System.currentTimeMillis());

        // bypassCheckNetwork skips the UpdatePolicy check; startDownload and
        // startDownloadWithCallback always pass false.
        if (bypassCheckNetwork || UpdatePolicy.canDownload(context)) {
            String postBody = AuthRequests.createBodyGetFilesUrls(context, fullDownload);
            if (callback == null)
                callback = new FileUrlsCallback(context, "/api/DataFile/GetFileUrls");

            if (currentTask != null && !currentTask.isCancelled()) {
                currentTask.cancel(true);
            }
            // Run the request on the thread pool so it executes in parallel with other async tasks.
            currentTask = new RequestTask(context, callback, "/api/DataFile/GetFileUrls", postBody, RequestTask.HttpMethod.POST);
            currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // When downloading is not allowed, the callback's auth-failure handler runs with a
            // null reply before the network error dialog appears.
            if (callback != null) {
                callback.onAuthFailure(null);
            }
            ProgressHelper.showAlertDialog(context, context.getString(R.string.alert_error_title), context.getString(R.string.alert_network_error_message));
        }
    }

    /**
     * The number of files a GetFileUrls reply lists; 0 when it is not a JSON array.
     */
    public static int countFiles(String response) {
        try {
            return new JSONArray(response).length();
        } catch (JSONException e) {
            return 0;
        }
    }

    public static boolean hasPendingUpdate(Context context) {
        return PreferenceHelper.getLastDownloadedResponse(context) != null;
    }
    /**
     * Sums the Size field of every listed file and starts the download service only if free space
     * exceeds the total; for sizes 100 and 250, free space must be above 350. A malformed reply is
     * only printed, while a null reply shows the network error dialog.
     */
    public static void handleFileUrlsResponse(Context context, String response) {
        if (response != null) {
            try {
                JSONArray array = new JSONArray(response);
                long spaceNeeded = 0;

                for (int i = 0, length = array.length(); i < length; i++) {
                    spaceNeeded += array.getJSONObject(i).getLong("Size");
                }

                if (isDiskSpaceEnough(context, spaceNeeded)) {
                    startDownloadService(context, array);
                } else {
                    ProgressHelper.showAlertDialog(context, context.getString(R.string.alert_error_title), context.getString(R.string.alert_download_not_enough_diskspace));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            ProgressHelper.showAlertDialog(context, context.getString(R.string.alert_error_title), context.getString(R.string.alert_network_error_message));
        }
    }

    /**
     * Checks run in priority order. Nothing happens while download tasks exist, and without an
     * access token a MainActivity opens the login screen. Otherwise, if the main database opens: a
     * stored restore version below 45 forces a full download; data older than 30 days prompts the
     * user; auto-update goes through handleConnectivityEvent; and a stored pending reply prompts
     * to resume or to download manually, depending on UpdatePolicy.canDownload.
     */
    public static void checkForUpdates(Context context) {

        if (DataDownloader.getDownloadTasks().size() > 0) {
            return; //something is already downloading
        }

        if (PreferenceStore.getString(context, "ACCESS_TOKEN_KEY") == null && context instanceof MainActivity) {
            ((MainActivity) context).openLoginScreen();
        } else {
            if (DatabaseManager.getDatabase(context, "MainDB.db") != null) {
                 int versionToUpdate = 45;
                if (PreferenceStore.getInt(context, "KEY_RESTORE_DATABASE_ON_VERSION") < versionToUpdate) {
                    startDownload(context, true);
                } else if (isDataOutdated(context, DateUtils.DAY_IN_MILLIS * 30)) {
                    ProgressHelper.showDownloadAvailableDialog(context, context.getString(R.string.alert_download_thirty_days_message));
                } else if (PreferenceHelper.isAutoUpdate(context)) {
                    handleConnectivityEvent(context, null);
                } else if (hasPendingUpdate(context)) {       // There is data to download
                    if (UpdatePolicy.canDownload(context)) {
                        ProgressHelper.showDownloadAvailableDialog(context, context.getString(R.string.alert_download_resume_message));
                    } else {
                        ProgressHelper.showDownloadAvailableDialog(context, context.getString(R.string.alert_download_manual_message));
                    }
                }
            }
        }
    }

    public static void handleConnectivityEvent(Context context, Intent intent) {

        // When neither auto-update nor a pending reply applies, all downloads are cancelled,
        // tagged with the failedOther or movedOffWifi analytics string depending on
        // UpdatePolicy.canDownload.
        if (!UpdatePolicy.shouldAutoUpdate(context) && !hasPendingUpdate(context)) {
            if (UpdatePolicy.canDownload(context)) {
                DataDownloader.cancelAll(context, context.getString(R.string.ga_label_failedOther));
            } else {
                DataDownloader.cancelAll(context, context.getString(R.string.ga_label_movedOffWifi));
            }
        } else {
            // Update data automatically
            if (DownloadPolicy.isNetworkConnected(context) && UpdatePolicy.canDownload(context) &&
                    !DataDownloader.hasActiveDownloads()) {
                if(PreferenceStore.getBoolean(context, "MANUALLY_CANCEL_UPDATE_KEY")){  //User manually cancelled.
                    return;
                }
                boolean isOnlyMainDb = isOnlyMainDbPresent(context);
                startDownload(context, isOnlyMainDb);
            }
        }
    }

    /**
     * The comparison is strictly greater, so free space exactly equal to the requirement counts as
     * too little.
     */
    public static boolean isDiskSpaceEnough (Context context, long requiredSpace) {
        long freeSpace = StorageUtils.getFreeSpace(context);
        return freeSpace > requiredSpace;
    }



    /**
     * Cancels and clears existing download tasks before starting the service, so the new file list
     * replaces earlier work; the list reaches the service as a JSON string extra.
     */
    private static void startDownloadService(Context context, JSONArray urls) throws JSONException {
        DataDownloader.cancelAll(context, context.getString(R.string.ga_label_cancelled));
        DataDownloader.getDownloadTasks().removeAll(DataDownloader.getDownloadTasks());

        Intent downloadIntent = new Intent(context, DataDownloader.class);
        downloadIntent.putExtra("FILE_URLS_RESPONSE_JSON_KEY", urls.toString());
        context.startService(downloadIntent);
    }
}
