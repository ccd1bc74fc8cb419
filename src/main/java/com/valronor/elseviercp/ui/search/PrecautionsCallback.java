/*
 * Finishes the contraindications load. It adds the precautions group if the second query returned
 * rows. It then builds the contraindications adapter from the group cursor and the title-to-cursor
 * map gathered through ContraindicationsCallback, and shows it with every group expanded.
 */
package com.valronor.elseviercp.ui.search;

import android.database.Cursor;
import android.widget.CursorTreeAdapter;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.adapter.ContraindicationsCursorTreeAdapter;
import com.valronor.elseviercp.tasks.DatabaseQueryTask;

class PrecautionsCallback implements DatabaseQueryTask.DatabaseQueryCallback {
    final ContraindicationsCallback contraindicationsCallback;

    PrecautionsCallback(ContraindicationsCallback contraindicationsCallback) {
        this.contraindicationsCallback = contraindicationsCallback;
    }

    @Override // com.valronor.elseviercp.tasks.DatabaseQueryTask.DatabaseQueryCallback
    public void onQueryResult(int i, Cursor cursor) {
        // Id 2 marks the second group; the absolute-contraindication group added earlier uses 1.
        // An empty result is closed and gets no row.
        if (cursor.getCount() > 0) {
            this.contraindicationsCallback.resultCursor.addRow(new Object[]{2, this.contraindicationsCallback.fragment.getString(R.string.contraindications_precautions)});
            this.contraindicationsCallback.map.put(this.contraindicationsCallback.fragment.getString(R.string.contraindications_precautions), cursor);
        } else {
            cursor.close();
        }
        // The adapter is built even when both queries came back empty, which gives a list with no
        // groups.
        CursorTreeAdapter contraindicationsCursorTreeAdapter = new ContraindicationsCursorTreeAdapter(this.contraindicationsCallback.resultCursor, this.contraindicationsCallback.map, this.contraindicationsCallback.fragment.getActivity());
        this.contraindicationsCallback.fragment.groupListView.setAdapter(contraindicationsCursorTreeAdapter);
        // Every group is expanded after setAdapter. The fragment consumes group clicks, so the
        // groups stay open.
        for (int groupPosition = 0; groupPosition < contraindicationsCursorTreeAdapter.getGroupCount(); groupPosition++) {
            this.contraindicationsCallback.fragment.groupListView.expandGroup(groupPosition);
        }
    }

    @Override // com.valronor.elseviercp.tasks.DatabaseQueryTask.DatabaseQueryCallback
    public boolean isStale() {
        // Checks the view rather than the activity, because this callback sets the adapter on
        // groupListView, which belongs to the fragment's view.
        return this.contraindicationsCallback.fragment.getView() == null;
    }
}
