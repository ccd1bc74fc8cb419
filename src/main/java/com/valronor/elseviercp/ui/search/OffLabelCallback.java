/*
 * Finishes the indications load. It adds the off-label group if the second query returned rows. It
 * then builds the indications adapter from the group cursor and the title-to-cursor map gathered
 * through IndicationsCallback, and shows it with every group expanded.
 */
package com.valronor.elseviercp.ui.search;

import android.database.Cursor;
import android.widget.CursorTreeAdapter;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.adapter.IndicationsCursorTreeAdapter;
import com.valronor.elseviercp.tasks.DatabaseQueryTask;

class OffLabelCallback implements DatabaseQueryTask.DatabaseQueryCallback {
    final IndicationsCallback indicationsCallback;

    OffLabelCallback(IndicationsCallback indicationsCallback) {
        this.indicationsCallback = indicationsCallback;
    }

    @Override // com.valronor.elseviercp.tasks.DatabaseQueryTask.DatabaseQueryCallback
    public void onQueryResult(int i, Cursor cursor) {
        // Id 2 marks the second group; the on-label group added earlier uses 1. An empty result is
        // closed and gets no row.
        if (cursor.getCount() > 0) {
            this.indicationsCallback.resultCursor.addRow(new Object[]{2, this.indicationsCallback.fragment.getString(R.string.monograph_indications_offlabel)});
            this.indicationsCallback.map.put(this.indicationsCallback.fragment.getString(R.string.monograph_indications_offlabel), cursor);
        } else {
            cursor.close();
        }
        // The adapter is built even when both queries came back empty, which gives a list with no
        // groups.
        CursorTreeAdapter indicationsCursorTreeAdapter = new IndicationsCursorTreeAdapter(this.indicationsCallback.resultCursor, this.indicationsCallback.map, this.indicationsCallback.fragment.getActivity());
        this.indicationsCallback.fragment.groupListView.setAdapter(indicationsCursorTreeAdapter);
        // Every group is expanded after setAdapter. The fragment consumes group clicks, so the
        // groups stay open.
        for (int groupPosition = 0; groupPosition < indicationsCursorTreeAdapter.getGroupCount(); groupPosition++) {
            this.indicationsCallback.fragment.groupListView.expandGroup(groupPosition);
        }
    }

    @Override // com.valronor.elseviercp.tasks.DatabaseQueryTask.DatabaseQueryCallback
    public boolean isStale() {
        // Checks the view rather than the activity, because this callback sets the adapter on
        // groupListView, which belongs to the fragment's view.
        return this.indicationsCallback.fragment.getView() == null;
    }
}
