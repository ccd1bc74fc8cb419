/*
 * Handles the first of two chained contraindication queries. It records the
 * absolute-contraindication group, then starts the precautions query, whose callback builds the
 * list adapter. The group cursor and the map are shared with that second callback, which reads
 * them through this object's fields.
 */
package com.valronor.elseviercp.ui.search;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.tasks.DatabaseQueryTask;

import java.util.HashMap;

class ContraindicationsCallback implements DatabaseQueryTask.DatabaseQueryCallback {
    final MonographResultsFragment fragment;
    /**
     * Each group title string is the key for that group's child cursor. It is the same string
     * written to the group_title column of resultCursor, so the two stay matched.
     */
    final HashMap map;
    final String precautionsQuery;
    final MatrixCursor resultCursor;

    ContraindicationsCallback(MonographResultsFragment monographResultsFragment, MatrixCursor matrixCursor, HashMap hashMap, String precautionsQuery) {
        this.fragment = monographResultsFragment;
        this.resultCursor = matrixCursor;
        this.map = hashMap;
        this.precautionsQuery = precautionsQuery;
    }

    @Override // com.valronor.elseviercp.tasks.DatabaseQueryTask.DatabaseQueryCallback
    public void onQueryResult(int i, Cursor cursor) {
        // A cursor with rows stays open in the map for the adapter. An empty one is closed here
        // and gets no group row.
        if (cursor.getCount() > 0) {
            this.resultCursor.addRow(new Object[]{1, this.fragment.getString(R.string.contraindications_absolute_contraindication)});
            this.map.put(this.fragment.getString(R.string.contraindications_absolute_contraindication), cursor);
        } else {
            cursor.close();
        }
        // The precautions query starts only after this result arrives, so the absolute group, if
        // present, is added before the precautions group.
        new DatabaseQueryTask(this.fragment.getActivity(), 0, "MainDB.db", new PrecautionsCallback(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.precautionsQuery);
    }

    @Override // com.valronor.elseviercp.tasks.DatabaseQueryTask.DatabaseQueryCallback
    public boolean isStale() {
        // Stale once the fragment has left its activity: the string lookups and the chained task
        // need it.
        return this.fragment.getActivity() == null;
    }
}
