/*
 * Downloads a set of files described by a JSON array of Name, Size and Url entries into the
 * temporary directory and then applies them to the main SQLite database. The list comes from the
 * intent or, failing that, from the last saved response. Each file gets its own AsyncTask, and the
 * service thread waits by polling the static task list, which updateProgress empties once every
 * task has ended and the update is applied. Tasks publish their byte counts through public fields,
 * which updateProgress sums into notifications, EventBus events and local broadcasts. The static
 * flags cancelRequested and updating carry cancellation and the apply phase between service, tasks
 * and callers. Partial files survive between runs, so an identical file set resumes with HTTP
 * Range requests.
 */
package com.valronor.elseviercp.download;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.database.DatabaseManager;
import com.valronor.elseviercp.pojo.event.DownloadProgressEvent;
import com.valronor.elseviercp.preferences.PreferenceStore;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.valronor.elseviercp.util.NotificationHelper;
import com.valronor.elseviercp.util.PreferenceHelper;
import com.valronor.elseviercp.util.StorageUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.valronor.elseviercp.util.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads update data using {@link DataDownloader.DownloadTask} objects and applies it to the database.
 */
public class DataDownloader extends IntentService {


    /**
     * Shared by the service and all tasks: cancelAll or any failing task sets it, and it is reset
     * at the start of each intent. While it is true, applyDatabaseUpdate refuses to run and
     * updateProgress reports cancellation instead of progress.
     */
    public static boolean cancelRequested = false;

    private static FirebaseCrashlytics crashReporter = FirebaseCrashlytics.getInstance();
    /**
     * Static, so the list outlives the service instance: onHandleIntent fills it, tasks read it
     * and remove themselves, and hasActiveDownloads lets other components inspect it.
     */
    private static volatile ArrayList<DownloadTask> downloadTasks;

    public DataDownloader() {
        super("DownloadService");
    }

    /**
     * Runs on the IntentService worker thread and must not return while tasks still run, because
     * the tasks execute on the AsyncTask pool. It parses the list, chooses between resume and a
     * fresh start, starts one task per entry, then sleeps in 500 ms steps until the list is empty.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.log("onHandleIntent");
        // Reset here so a cancel or failure left by a previous intent does not block this run's
        // database update.
        cancelRequested = false;
        JSONArray fileArray = null;
        try {
            String contentBody = intent.getStringExtra("FILE_URLS_RESPONSE_JSON_KEY");
            if (contentBody == null) {
                //fall back to the saved response
                contentBody = PreferenceHelper.getLastDownloadedResponse(DataDownloader.this);
                if (contentBody == null) {
                    //we never stored a response. can't proceed
                    StatusDispatcher.dispatchStatus(this, 4);
                    return;
                }
            }
            // Malformed JSON lands in the catch below, which dispatches status 4 and ends the
            // intent.
            fileArray = new JSONArray(contentBody);
            //check if saved response matches the response just obtained
            boolean resume = isSameFileSet(DataDownloader.this, fileArray);
            // A different file set makes leftover partial files useless, so the temporary
            // directory is emptied before any task starts; with resume, every task appends to what
            // is already on disk.
            if (!resume) {
                clearDownloadDir(DataDownloader.this);
            }

            // Saved only after the comparison above, so the next intent compares against this set;
            // applyDatabaseUpdate clears it again after an apply attempt.
            PreferenceHelper.setLastDownloadedResponse(DataDownloader.this, contentBody);
            for (int i = 0; i < fileArray.length(); i++) {
                JSONObject file = fileArray.getJSONObject(i);
                DownloadTask task = new DownloadTask(this, file, resume);
                getDownloadTasks().add(task);
            }


            for (DownloadTask task : getDownloadTasks()) {
                // tasks of an earlier run may still be listed; they have run already
                if (task.getStatus() == AsyncTask.Status.PENDING) {
                    // THREAD_POOL_EXECUTOR lets the files download in parallel rather than one
                    // after another on the serial executor.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            // The wait ends only when the list is emptied: by updateProgress after the update is
            // applied, or by onCancelled removing every cancelled task when a manual-cancel flag
            // is set.
            while (getDownloadTasks().size() > 0) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    crashReporter.recordException(e);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            crashReporter.recordException(e);
            StatusDispatcher.dispatchStatus(this, 4);
            return;
        }


        // With files listed, updateProgress applies them once the last task ends; this covers an
        // empty list (nothing new).
        if (fileArray == null || fileArray.length() == 0) {
            applyDatabaseUpdate(DataDownloader.this);
        }
    }


    /**
     * Creates the shared list on first use; the service, the tasks and outside callers all work on
     * this one instance.
     */
    public static ArrayList<DownloadTask> getDownloadTasks() {
        if (downloadTasks == null) {
            downloadTasks = new ArrayList<>();
        }
        return downloadTasks;
    }


    /**
     * True only while applyDatabaseUpdate runs; each of its return paths resets it, and
     * hasActiveDownloads reports it once no task is active.
     */
    private volatile static boolean updating = false;

    /**
     * Last downloaded amount rendered in MiB to one decimal; progress is published only when this
     * text changes.
     */
    private static String lastProgressText;

    /**
     * Sends a progress update to all listeners and applies the downloaded update once every task
     * has finished.
     */
    private static synchronized void updateProgress(DataDownloader service) {
        // Called by each task's timer every 250 ms, from onPostExecute and from onCancelled. Being
        // static synchronized, these calls run one at a time and also exclude cancelAll,
        // broadcastError and the removals in onCancelled.
        long total = 0;
        long progressTotal = 0;
        boolean allFinished = true;
        for (DownloadTask task : getDownloadTasks()) {
            // A task counts as done when its finished flag is set, because onPostExecute sets the
            // flag and starts this call on a new thread before AsyncTask marks the status
            // FINISHED.
            if (task.getStatus() != AsyncTask.Status.FINISHED && !task.finished) {
                allFinished = false;
            }
        }
        // An empty list means this file set was already applied (a late progress call).
        if (allFinished && getDownloadTasks().size() > 0) {
                // The whole database update runs inside this lock, so progress calls from other
                // tasks wait until it ends.
                boolean successfulApplyUpdate = applyDatabaseUpdate(service);
                // One of one byte tells listeners the download is complete; successfulProcessing
                // carries the apply result.
                sendProgressBroadcast(service, 1, 1, true, true, successfulApplyUpdate);
                // Emptying the list ends the wait in onHandleIntent.
                getDownloadTasks().clear();
        } else if (cancelRequested) {
            if (getDownloadTasks().size() > 0) {
                for (DownloadTask task : getDownloadTasks()) {
                    total += task.expectedBytes;
                    progressTotal += task.downloadedBytes;
                }
            }
            // Status 3 is dispatched only when some task had learned its expected size; the
            // broadcast below is sent either way, with the progress bar hidden.
            if (total != 0) {
                StatusDispatcher.dispatchStatus(service, 3);
            }
            sendProgressBroadcast(service, total, progressTotal, false, false, false);
        } else {
            for (DownloadTask task : getDownloadTasks()) {
                total += task.expectedBytes;
                progressTotal += task.downloadedBytes;
            }
            if (total != 0) {
                // 0x100000 is the number of bytes in one MiB, so 5,242,880 bytes gives "5.0". The
                // default locale formats the text, so the decimal separator may be a comma.
                String totalText = String.format(Locale.getDefault(), "%.1f", total / (double) 0x100000);
                String progressTotalText = String.format(Locale.getDefault(), "%.1f", progressTotal / (double) 0x100000);
                // Example: 1,060,000 and 1,090,000 bytes both read "1.0", so the second tick sends
                // nothing; 1,110,000 reads "1.1" and sends the notification, the event and the
                // broadcast.
                if (!progressTotalText.equals(lastProgressText)) {
                    lastProgressText = progressTotalText;
                    DownloadProgressEvent progressEvent = new DownloadProgressEvent(progressTotal, total);
                    NotificationHelper.showDownloadProgressNotification(service, progressEvent);
                    EventBus.getDefault().post(progressEvent);
                    sendProgressBroadcast(service, total, progressTotal, false, true, false);
                }
            }

        }

    }

    /**
     * Started on a new thread by onPostExecute of a failed task. It dispatches status 4 and sends
     * the progress action with only DownloadError set, so receivers tell it apart from a normal
     * progress broadcast by that extra.
     */
    private static synchronized void broadcastError(DataDownloader service) {
        long progressTotal = 0;
        if (getDownloadTasks().size() > 0) {
            for (DownloadTask task : getDownloadTasks()) {
                progressTotal += task.expectedBytes;
                long total = task.downloadedBytes;
            }
        }
        StatusDispatcher.dispatchStatus(service, 4);
        Intent i = new Intent("com.valronor.DOWNLOAD_PROGRESS");
        i.putExtra("DownloadError", true);
        LocalBroadcastManager.getInstance(service).sendBroadcast(i);
    }

    /**
     * Uses the same action as broadcastError and goes through LocalBroadcastManager, so only
     * receivers inside this app process get it.
     */
    private static void sendProgressBroadcast(DataDownloader service, long total, long progressTotal, boolean isFinished, boolean showProgressBar, boolean successfulProcessing) {
        Intent i = new Intent("com.valronor.DOWNLOAD_PROGRESS");
        i.putExtra("total", total);
        i.putExtra("progressTotal", progressTotal);
        i.putExtra("isFinished", isFinished);
        i.putExtra("showProgressBar", showProgressBar);
        i.putExtra("successfulProcessing", successfulProcessing);
        LocalBroadcastManager.getInstance(service).sendBroadcast(i);
    }

    /**
     * Takes the last path segment starting with "GSMobile_", strips that prefix and parses the
     * rest as yyyyMMddHHmmss in UTC, so fourteen digits become epoch milliseconds. Without such a
     * segment, or when parsing fails, -1 is stored. Every task calls this, so the last one to
     * reach it sets INTERIM_UPDATED_KEY, which becomes final only after a successful apply.
     */
    public static void saveTimestampFromUrl(Context context, String url) {
        String timestamp = null;
        for (String part : url.split("[/]")) {
            if (part.startsWith("GSMobile_")) {
                timestamp = part.replace("GSMobile_", "");
            }
        }
        long time = -1;
        if (timestamp != null) {
            DateFormat dateFormat;
            dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                time = dateFormat.parse(timestamp).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
                crashReporter.recordException(e);
            }
        }
        PreferenceStore.setLong(context, "INTERIM_UPDATED_KEY", time);
    }

    /**
     * Does nothing when no task is listed. cancelRequested is set before any task is cancelled, so
     * their onCancelled calls reach the cancel branch of updateProgress and no database update
     * starts. cancel(true) may interrupt the worker, and the copy loop also checks isCancelled
     * before each read. Status 3 is dispatched once per listed task.
     */
    public static synchronized void cancelAll(Context context, String cancelReason) {
        if (getDownloadTasks().size() == 0) {
            return;
        }
        cancelRequested = true;
        for (DownloadTask task : getDownloadTasks()) {
            task.cancel(true);
            StatusDispatcher.dispatchStatus(context, 3);
        }
    }

    /**
     * Transfers one file. Its worker thread writes the byte counters, and the main-thread
     * callbacks hand off to the static methods above.
     */
    private class DownloadTask extends AsyncTask<Void, Void, Void> {

        private DataDownloader service;
        private JSONObject fileInfo;

        /**
         * Both counters cover the whole file, including bytes kept on disk from a resumed run, so
         * the sums in updateProgress describe complete files.
         */
        public long expectedBytes;
        public long downloadedBytes;
        /**
         * Set only in onPostExecute, never on cancel; updateProgress and hasActiveDownloads read
         * it alongside getStatus.
         */
        public boolean finished = false;
        /**
         * Decides between updateProgress and broadcastError once the task ends.
         */
        private boolean failed;
        private boolean resume;
        /**
         * Last path segment of the URL with its query string still attached; it is reported as a
         * dimension when the task is cancelled.
         */
        public String fileName = null;

        public DownloadTask(DataDownloader service, JSONObject fileInfo, boolean resume) {
            this.service = service;
            this.fileInfo = fileInfo;
            this.resume = resume;
            failed = false;

        }

        /**
         * Runs on the main thread for each publishProgress call made by the timer below.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            updateProgress(service);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Whole hours since the last applied update: 7,200,000 ms gives 2.
            long timeSinceLastUpdate = (System.currentTimeMillis() - getFinalUpdatedTime(service)) / 1000 / 60 / 60;
            HitBuilders.EventBuilder builder = AnalyticsTracker.newEventBuilder();
            builder = builder.setAction(service.getString(R.string.ga_action_downloadBegin)).setCategory(service.getString(R.string.ga_category_downloadUpdate))
                    .setValue(timeSinceLastUpdate);
            AnalyticsTracker.addNetworkDimensions(service, builder);
            AnalyticsTracker.sendEvent(service,builder);

            // Every task dispatches status 2 when it starts.
            StatusDispatcher.dispatchStatus(service, 2);
            // Created before the try so the cancel at the end stops it on every path, including
            // paths that never scheduled it.
            final Timer t = new Timer();
            try {
                // Cancellation is checked before each costly step: setting up the file, opening
                // the connection and connecting.
                if (isCancelled()) {
                    return null;
                }

                String urlString = fileInfo.getString("Url");
                saveTimestampFromUrl(service, urlString);
                File file = new File(urlString);
                // getName keeps the part after the last '/', query included: ".../dir/a.sql?x=1"
                // gives "a.sql?x=1", which the split below trims to "a.sql".
                String fileNameWithExtension = file.getName();
                fileName = fileNameWithExtension;
                if (fileNameWithExtension.contains("gsmobile_Core.db")) {
                    // The core database is always stored as MainDB.db, the name
                    // applyDatabaseUpdate looks for to tell a full database from SQL patches.
                    fileNameWithExtension = "MainDB.db";
                } else {
                    fileNameWithExtension = fileNameWithExtension.split("[?]")[0];
                }

                File downloadDir = StorageUtils.getTempDir(service);
                if (!downloadDir.exists()) {
                    downloadDir.mkdirs();
                }

                File outputFile = new File(downloadDir.getPath() + "/" + fileNameWithExtension);
                long offset = 0;
                // With resume, the length of an existing file becomes the Range start; without
                // resume, any leftover file is replaced by an empty one.
                if (resume) {
                    if (outputFile.exists()) {
                        offset = outputFile.length();
                    } else {
                        outputFile.createNewFile();
                    }
                } else {
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }
                    outputFile.createNewFile();
                }

                if (isCancelled()) {
                    return null;
                }
                URL url = new URL(urlString);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Only connecting is limited, to 15 s.
                urlConnection.setConnectTimeout(15000);
                if (isCancelled()) {
                    return null;
                }
                if (offset > 0) {
                    urlConnection.setRequestProperty("Range", "bytes=" + offset + "-");
                }
                urlConnection.connect();
                int statusCode = urlConnection.getResponseCode();
                // Any 2xx reply is downloaded; 206 means the server honoured the Range.
                if (statusCode >= 200 && statusCode <= 299) {
                    if (statusCode != HttpURLConnection.HTTP_PARTIAL) {
                        // the server ignored the range and sends the whole file
                        offset = 0;
                    }
                    // a reply without Content-Length (chunked) has the size the file list gives
                    long fullFileSize = urlConnection.getContentLengthLong() >= 0 ? urlConnection.getContentLengthLong() : fileInfo.getLong("Size") - offset;
                    // Example: 300 bytes on disk and a 206 reply with Content-Length 700 give
                    // expectedBytes 1000 and an append. A 200 reply with Content-Length 1000
                    // resets offset, so the stream below opens without append and overwrites the
                    // file.
                    expectedBytes = fullFileSize + offset;
                    InputStream is = new BufferedInputStream(urlConnection.getInputStream());
                    // Appends only when the partial content is kept; otherwise FileOutputStream
                    // truncates the file.
                    OutputStream os = new FileOutputStream(outputFile, offset > 0);
                    int count = 0;
                    byte buffer[] = new byte[50 * 1024];
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            publishProgress();
                        }
                    };
                    // First tick after 250 ms, then every 250 ms until the cancel after the loop.
                    t.schedule(task, 250, 250);

                    try {
                        // Reads at most 50 KiB per pass; the loop stops at end of stream, on
                        // cancellation, or once count exceeds fullFileSize.
                        while (!isCancelled()) {
                            int bytesCopied = is.read(buffer);
                            if (bytesCopied == -1 || count > fullFileSize) {
                                break;
                            }
                            count += bytesCopied;
                            // progress includes the bytes already on disk from a resumed download
                            offset += bytesCopied;
                            os.write(buffer, 0, bytesCopied);
                            // downloadedBytes mirrors offset, so it holds the file's size on disk
                            // so far, not just the bytes of this run.
                            this.downloadedBytes = offset;
                        }
                    } catch (IOException e) {
                        // A broken transfer fails the whole file set: cancelRequested stops the
                        // database update and status 4 is dispatched at once. The streams below
                        // are still closed.
                        cancelRequested = true;
                        failed = true;
                        StatusDispatcher.dispatchStatus(service, 4);
                    }
                    t.cancel();
                    os.flush();
                    os.close();
                    is.close();
                } else {
                    // 416 answers the resume of a file already complete; any other reply fails the download
                    if (statusCode != 416 || offset == 0) {
                        cancelRequested = true;
                        failed = true;
                    }
                    // Returning without setting failed lets onPostExecute count an already
                    // complete file as a success.
                    return null;
                }
            } catch (JSONException e) {
                // A missing Url or Size key, or an error creating the file or the connection, ends
                // here and, through cancelRequested, blocks the update for every file.
                cancelRequested = true;
                failed = true;
                e.printStackTrace();
                crashReporter.recordException(e);
            } catch (IOException e) {
                cancelRequested = true;
                failed = true;
                e.printStackTrace();
            }

            // Timer.cancel may run a second time after the inner cancel; later calls have no
            // effect.
            t.cancel();
            return null;
        }

        /**
         * Runs on the main thread only when the task was not cancelled, including the early
         * returns with failed set and the 416 case.
         */
        @Override
        public void onPostExecute(Void result) {
            // The first task to finish removes downloadStart, so later tasks find it already gone.
            long startTime = PreferenceStore.getLong(service, "downloadStart");
            PreferenceStore.remove(service, "downloadStart");
            long totalTime = System.currentTimeMillis() - startTime;
            HitBuilders.EventBuilder builder = AnalyticsTracker.newEventBuilder();
            builder = builder.setAction(service.getString(R.string.ga_action_downloadEnd)).setCategory(service.getString(R.string.ga_category_downloadUpdate))
                    .setLabel(service.getString(R.string.ga_label_complete))
                    .setCustomMetric(service.getResources().getInteger(R.integer.ga_metric_timeTaken),totalTime);
            AnalyticsTracker.addNetworkDimensions(service, builder);
            AnalyticsTracker.sendEvent(service, builder);
            // Set before the thread starts, so the new updateProgress call sees this task as done
            // while its status is still RUNNING.
            finished = true;
            if (!failed) {
                // The new thread keeps the database update, which the last task triggers inside
                // updateProgress, off the main thread.
                new Thread(() -> updateProgress(service)).start();
            } else {
                new Thread(() -> broadcastError(service)).start();
            }
        }

        /**
         * Runs on the main thread instead of onPostExecute after a cancel. finished stays false,
         * so updateProgress does not treat the set as complete.
         */
        @Override
        public void onCancelled(Void result) {
            HitBuilders.EventBuilder builder = AnalyticsTracker.newEventBuilder();
            builder = builder.setAction(service.getString(R.string.ga_label_filecancelled))
                    .setCategory(service.getString(R.string.ga_category_downloadUpdate))
                    .setCustomMetric(service.getResources().getInteger(R.integer.ga_metric_downloadExpectedSize),expectedBytes)
                    .setCustomMetric(service.getResources().getInteger(R.integer.ga_metric_downloadProgressTotal),downloadedBytes);
            builder = builder.setCustomDimension(service.getResources().getInteger(R.integer.ga_dimension_downloadFileName), fileName);
            AnalyticsTracker.addNetworkDimensions(service, builder);
            AnalyticsTracker.sendEvent(service, builder);
            updateProgress(service);
            // the list is changed under the lock its other users iterate it with
            synchronized (DataDownloader.class) {
                // Without either manual-cancel flag, the cancelled task stays in the list.
                if (PreferenceStore.getBoolean(service, "MANUALLY_CANCEL_UPDATE_KEY")) {
                    // A plain manual cancel drops the task but keeps its partial file, so a later
                    // run with the same file set can resume it.
                    getDownloadTasks().remove(this);
                    if (getDownloadTasks().size() == 0) {
                        PreferenceStore.remove(service, "MANUALLY_CANCEL_UPDATE_KEY");
                    }
                } else if (PreferenceStore.getBoolean(service, "MANUALLY_CANCEL_UPDATE_KEY_SETTINGS")) {
                    getDownloadTasks().remove(this);
                    if (getDownloadTasks().size() == 0) {
                        // The settings cancel discards partial files once the last task is gone.
                        // The following update, with an empty list and cancelRequested set,
                        // broadcasts zero totals without dispatching status 3.
                        clearDownloadDir(service);
                        PreferenceStore.remove(service, "MANUALLY_CANCEL_UPDATE_KEY_SETTINGS");
                        updateProgress(service);
                    }
                }
            }

        }
    }

    /**
     * Refuses to run when cancelRequested is set. A temporary directory holding exactly one file
     * ending in MainDB.db is treated as a whole database and moved into the data directory;
     * anything else is run as SQL text against MainDB.db in one transaction. Afterwards the
     * downloaded files are deleted and the saved response is cleared, so the next run starts
     * fresh.
     */
    private static boolean applyDatabaseUpdate(Context context) {
        if (cancelRequested) {
            return false;
        }
        StatusDispatcher.dispatchStatus(context, 5);
        updating = true;
        PreferenceStore.remove(context, "TEMPORARY_UPDATE_OVER_CELLULAR_KEY");

        // a failed SQL statement or an unreadable file marks the patch as unsuccessful
        boolean patchSuccessful = true;
        boolean isRestoreDb = false;

        File downloadDir = StorageUtils.getTempDir(context);
        // Made here too, as an empty file list never creates it.
        downloadDir.mkdirs();
        File[] downloadList = downloadDir.listFiles();

        // A full database counts as one only when it arrives alone; next to other files it is run
        // as one more SQL file.
        if (downloadList != null && downloadList.length == 1 && downloadList[0].getName().endsWith("MainDB.db")) {
            File newDb = new File(StorageUtils.getDataDir(context) + "/" + downloadList[0].getName());
            boolean renamed =  downloadList[0].renameTo(newDb);
            if (renamed) {
                try {
                    // The current app version code is recorded only when the rename succeeds.
                    int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    PreferenceStore.setInt(context, "KEY_RESTORE_DATABASE_ON_VERSION", versionCode);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    crashReporter.recordException(e);
                }
            }
            patchSuccessful = renamed;
        } else {
            try {
                SQLiteDatabase db = DatabaseManager.getDatabase(context, "MainDB.db");
                // Returns before the cleanup below, so the downloaded files stay on disk.
                if (db == null || downloadList == null) {
                    updating = false;
                    StatusDispatcher.dispatchStatus(context, 4);
                    return false;
                }
                // All files share one transaction: a failing statement in any file leaves
                // setTransactionSuccessful uncalled, so endTransaction rolls back the changes of
                // every file.
                db.beginTransaction();

                InputStream in = null;
                BufferedReader buf = null;
                StringBuilder statement = null;

                try {
                    for (File file : downloadList) {
                        in = new BufferedInputStream(new FileInputStream(file));
                        buf = new BufferedReader(new InputStreamReader(in));
                        String line;
                        // a statement ends on a line ending with ';'
                        Pattern pattern = Pattern.compile(".*;(\\s)*[\n\r]*");
                        statement = new StringBuilder();
                        while ((line = buf.readLine()) != null) {
                            statement.append(line).append(" ");
                            if (pattern.matcher(line).matches()) {
                                db.execSQL(statement.toString());
                                statement = new StringBuilder();
                            }
                        }
                        in.close();
                        buf.close();
                    }
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    e.printStackTrace();
                    AnalyticsTracker.trackEvent(context, context.getString(R.string.ga_category_downloadPatch), context.getString(R.string.ga_action_deltaQueryFailed), null,-1);
                    isRestoreDb = true;
                    patchSuccessful = false;
                    PreferenceHelper.markDbRestoreNeeded(context);
                    crashReporter.setUserId(PreferenceStore.getString(context, "USERNAME_KEY"));
                    crashReporter.setCustomKey("file_url", PreferenceHelper.getLastDownloadedResponse(context));
                    crashReporter.setCustomKey("data_timestamp", formatTimestamp(getFinalUpdatedTime(context), true));
                    crashReporter.setCustomKey("sql_statement", statement.toString());
                    crashReporter.recordException(e);
                } finally {
                    db.endTransaction();
                    if (in != null) {
                        in.close();
                    }
                    if (buf != null) {
                        buf.close();
                    }
                }
            } catch (FileNotFoundException e) {
                patchSuccessful = false;
                e.printStackTrace();
                crashReporter.recordException(e);
            } catch (IOException e) {
                patchSuccessful = false;
                e.printStackTrace();
                crashReporter.recordException(e);
            }
        }

        // Downloaded files are removed whatever the outcome, so a failed patch is downloaded again
        // rather than resumed.
        for (File file : downloadList) {
            file.delete();
        }
        if (patchSuccessful) {
            AnalyticsTracker.trackEvent(context,context.getString(R.string.ga_category_downloadPatch), context.getString(R.string.ga_action_deltaQuerySuccess), null, -1);
            PreferenceHelper.markSyncSucceeded(context);
            // The timestamp parsed from the download URLs becomes final only here.
            finalizeUpdateTimestamp(context);
            PreferenceHelper.clearLastDownloadedResponse(context);
            DatabaseManager.clearDatabases();

            try {
                DatabaseManager.rebuildIndexes(context);
                DatabaseManager.rebuildMonographSearchIndex(context);
            } catch (SQLiteDatabaseCorruptException e) {
                crashReporter.recordException(e);
                // A corrupt database found while rebuilding starts one replacement download;
                // KEY_CORRUPT_DB_DOWNLOAD stays set, so later corruption does not start another.
                boolean isCorruptDbDownloadPerformed = PreferenceStore.getBoolean(context, "KEY_CORRUPT_DB_DOWNLOAD");
                if (!isCorruptDbDownloadPerformed) {
                    DownloadHelper.startDownload(context, true);
                    PreferenceStore.setBoolean(context, "KEY_CORRUPT_DB_DOWNLOAD", true);
                }
                updating = false;
                StatusDispatcher.dispatchStatus(context, 4);
                return false;
            }

            updating = false;
            PreferenceHelper.clearDbRestoreNeeded(context);
            StatusDispatcher.dispatchStatus(context, 8);
            return true;
        } else {
            PreferenceHelper.clearLastDownloadedResponse(context);
            updating = false;
            // Only an SQL failure starts a new download here, with the same argument the
            // corruption path passes; a missing or unreadable file just fails.
            if (isRestoreDb) {
                DownloadHelper.startDownload(context, true);
            }
            StatusDispatcher.dispatchStatus(context, 4);
            return false;
        }
    }

    /**
     * Epoch milliseconds of the last applied data, as finalizeUpdateTimestamp stores them; used
     * for the hours-since-update analytics value and for a crash key.
     */
    public static long getFinalUpdatedTime(Context context) {
        return PreferenceStore.getLong(context, "FINAL_UPDATED_KEY");
    }

    /**
     * Returns true only when both lists have the same length and every new entry has a saved entry
     * with equal Name, Size and Url, the Url compared without its query string. So
     * ".../a.sql?sig=1" and ".../a.sql?sig=2" match, and changed query parameters alone still
     * allow a resume. A missing or malformed saved response, or a missing key, gives false.
     */
    public static boolean isSameFileSet(DataDownloader service, JSONArray fileArray) {
        String previousResponse = PreferenceHelper.getLastDownloadedResponse(service);
        if (previousResponse != null) {
            try {
                JSONArray previousFileArray = new JSONArray(previousResponse);
                if (fileArray.length() == previousFileArray.length()) {
                    boolean[] matches = new boolean[fileArray.length()];
                    Arrays.fill(matches, false);
                    for (int i = 0; i < fileArray.length(); i++) {
                        JSONObject thisFile = fileArray.getJSONObject(i);
                        String name = thisFile.getString("Name");
                        long size = thisFile.getLong("Size");
                        String thisUrl = thisFile.getString("Url");
                        // An entry with an empty Url never matches, so any such entry forces a
                        // fresh start.
                        if (thisUrl != null && thisUrl.length() > 0) {
                            thisUrl = thisUrl.split("[?]")[0];
                            for (int j = 0; j < previousFileArray.length(); j++) {
                                JSONObject thatFile = previousFileArray.getJSONObject(j);
                                String prevName = thatFile.getString("Name");
                                long prevSize = thatFile.getLong("Size");
                                String prevUrl = thatFile.getString("Url");
                                if (prevUrl != null && prevUrl.length() > 0) {
                                    prevUrl = prevUrl.split("[?]")[0];
                                    // Matching is not one-to-one: one saved entry may satisfy
                                    // several new entries.
                                    if (name.equals(prevName) && size == prevSize && thisUrl.equals(prevUrl)) {
                                        matches[i] = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    boolean allMatch = true;
                    for (boolean matched : matches) {
                        if (!matched) {
                            allMatch = false;
                            break;
                        }
                    }
                    if (allMatch) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                crashReporter.recordException(e);
            }
        }
        return false;
    }

    /**
     * Copies the interim timestamp that saveTimestampFromUrl stored into FINAL_UPDATED_KEY,
     * including -1 when no timestamp was parsed.
     */
    public static void finalizeUpdateTimestamp(Context context) {
        long interimUpdated = PreferenceStore.getLong(context, "INTERIM_UPDATED_KEY");
        PreferenceStore.setLong(context, "FINAL_UPDATED_KEY", interimUpdated);
    }

    /**
     * Deletes the files directly inside the temporary directory; when the directory is missing,
     * listFiles returns null and nothing happens.
     */
    public static void clearDownloadDir(Context context) {
        File downloadDir = StorageUtils.getTempDir(context);
        File[] downloadList = downloadDir.listFiles();
        if (downloadList != null) {
            for (File file : downloadList) {
                file.delete();
            }
        }
    }

    /**
     * Produces month/day/year text with a 12-hour clock and an AM/PM marker, in UTC or the device
     * zone; the crash key above uses it with UTC.
     */
    public static String formatTimestamp(long timestamp, boolean isUtc) {
        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy h:mm aa", Locale.getDefault());
        if (isUtc) {
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        } else {
            dateFormat.setTimeZone(TimeZone.getDefault());
        }
        return dateFormat.format(new Date(timestamp));
    }

    /**
     * True while any task is neither FINISHED, flagged finished nor cancelled; after that, true
     * only while the database update runs.
     */
    public static boolean hasActiveDownloads() {
        if (getDownloadTasks().size() > 0) {
            for (DownloadTask task : getDownloadTasks()) {
                if (task.getStatus() != AsyncTask.Status.FINISHED && !task.finished && task.isCancelled() == false) {
                    return true;
                }
            }
        }
        return updating;
    }
}
