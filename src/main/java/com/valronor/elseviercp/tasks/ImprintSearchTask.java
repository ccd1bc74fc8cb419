/*
 * Searches the main database off the main thread with one or two raw SQL queries. The first lists
 * imprint strings, and the optional second looks for exactly one matching product. onPreExecute
 * shows a progress bar and opens the database, and doInBackground packs both outcomes into an
 * ImprintSearchResult. onPostExecute hides the bar and reports a single drug match in preference
 * to the imprint list. SQLExceptions are swallowed, leaving the matching part of the result null.
 */
package com.valronor.elseviercp.tasks;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.valronor.elseviercp.database.DatabaseManager;
import com.valronor.elseviercp.model.ProductInfo;
import com.valronor.elseviercp.util.ProgressHelper;

import timber.log.Timber;

public class ImprintSearchTask extends AsyncTask<String, Void, ImprintSearchTask.ImprintSearchResult> {

    private SQLiteDatabase database;

    private Context context;

    private ImprintSearchListener listener;

    public ImprintSearchTask(Context context, ImprintSearchListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected ImprintSearchResult doInBackground(String... params) {

        // check if we have been cancelled
        if (isCancelled()) {
            return null;
        }

        // imprint query
        String imprintQuery = params[0];
        long startImprints = System.currentTimeMillis();
        String[] imprints = null;
        // An SQLException before the array is created leaves imprints null; one thrown while
        // reading leaves the unread slots null.
        try {
            Cursor imprintCursor = database.rawQuery(imprintQuery, null);
            Timber.d("Imprint query [%sms] = %s", (System.currentTimeMillis() - startImprints),
                    imprintQuery);
            // check if we have been cancelled
            if (isCancelled()) {
                imprintCursor.close();
                // Cancelling between the query and the read closes the cursor and skips the drug
                // match query too.
                return null;
            }
            long startImprintResults = System.currentTimeMillis();
            // The array is sized from the row count up front, so each row fills one slot in order.
            imprints = new String[imprintCursor.getCount()];
            int i = 0;
            while (imprintCursor.moveToNext()) {
                imprints[i++] = imprintCursor.getString(imprintCursor.getColumnIndex("Imprint"));
            }
            imprintCursor.close();
            Timber.d("Build results array [%sms]", (System.currentTimeMillis() -
                    startImprintResults));
        } catch (SQLException ignored) {
        }

        ProductInfo drugMatch = null;
        // The drug match query is optional; callers passing only the imprint query get a null
        // drugMatch.
        if (params.length > 1) {

            // drug match query
            String drugMatchQuery = params[1];
            long startDrugMatch = System.currentTimeMillis();
            try {
                Cursor dmCursor = database.rawQuery(drugMatchQuery, null);
                Timber.d("Drug match query [%sms] = %s", (System.currentTimeMillis() -
                        startDrugMatch), drugMatchQuery);
                long startDmResults = System.currentTimeMillis();
                // Only a single row counts as a match; zero or several rows leave drugMatch null
                // so the imprint list is reported instead.
                if (dmCursor.getCount() == 1) {
                    dmCursor.moveToFirst();
                    // ProductInfo reads the cursor's current row, so moveToFirst must come first.
                    drugMatch = new ProductInfo(context, dmCursor);
                    Timber.d("Drug Match Found");
                }
                dmCursor.close();
                Timber.d("Build drug match [%sms]", (System.currentTimeMillis() - startDmResults));
            } catch (SQLException ignored) {
            }

        }

        return new ImprintSearchResult(imprints, drugMatch);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        ProgressHelper.showProgressBar(context);
        database = DatabaseManager.getDatabase(context, "MainDB.db");
    }

    @Override
    protected void onPostExecute(ImprintSearchResult imprintSearchResult) {
        super.onPostExecute(imprintSearchResult);
        ProgressHelper.hideProgressBar(context);
        // A drug match wins even when imprints were also found. If both are null, as when both
        // queries fail, no listener method runs.
        if (imprintSearchResult.drugMatch != null) {
            listener.onDrugMatched(imprintSearchResult.drugMatch);
        } else if (imprintSearchResult.imprints != null) {
            listener.onImprintsFound(imprintSearchResult.imprints);
        }
    }

    @Override
    protected void onCancelled(ImprintSearchResult imprintSearchResult) {
        // Only the progress bar is cleared; the listener hears nothing on cancel.
        ProgressHelper.hideProgressBar(context);
    }

    /**
     * Called on the UI thread, with at most one of the two methods invoked per search.
     */
    public interface ImprintSearchListener {
        void onImprintsFound(String[] imprints);

        void onDrugMatched(ProductInfo product);
    }

    /**
     * Carries both outcomes from the worker thread to onPostExecute; either field may be null.
     */
    static final class ImprintSearchResult {

        ProductInfo drugMatch;

        String[] imprints;

        ImprintSearchResult(String[] imprints, ProductInfo drugMatch) {
            this.imprints = imprints;
            this.drugMatch = drugMatch;
        }

    }

}
