/*
 * Color page that allows up to two colors at once instead of a single choice. checkedPositions
 * holds adapter indices in the order they were chosen, with 0 standing for "all colors". offset
 * converts between those indices and grid positions, which are shifted by the header cells. Each
 * click updates the list and the grid's checked state. notifySelection then reports either the
 * "all" item alone or the chosen colors.
 */
package com.valronor.elseviercp.ui.drugid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.Nullable;

import com.valronor.elseviercp.R;

import java.util.LinkedList;

public class DrugColorFragment extends DrugAppearanceFragment {

    /**
     * Number of grid positions taken by the header: the header count times the column count. It is
     * set in onViewCreated.
     */
    private int offset;
    private LinkedList<Integer> checkedPositions = new LinkedList<>();

    public DrugColorFragment() {
        adapter = new DrugColorAdapter();
    }

    /**
     * Drops "all", appends the new index and evicts the oldest entries beyond two. With [2, 5] and
     * a click on 7, the list becomes [2, 5, 7]; then 2 is polled and unchecked, leaving [5, 7].
     */
    private void selectPosition(int index) {
        updateItem(0, false);
        checkedPositions.removeFirstOccurrence(0);
        checkedPositions.add(index);

        while (checkedPositions.size() > 2) {
            updateItem(checkedPositions.poll(), false);
        }
    }

    /**
     * When the last color is removed, the list falls back to [0] and "all" is checked again, so
     * the list is never left empty.
     */
    private void deselectPosition(int index) {
        checkedPositions.removeFirstOccurrence(index);
        if (checkedPositions.size() == 0) {
            checkedPositions.add(0);
            updateItem(0, true);
        }
    }

    private void notifySelection() {
        if (listener != null) {
            DrugFilterItem[] items = new DrugFilterItem[checkedPositions.size()];

            for (int i = 0; i < checkedPositions.size(); i++) {
                // Any 0 in the list means "all", and that item is reported on its own. Otherwise
                // the items go out in selection order.
                if (checkedPositions.get(i) == 0) {
                    listener.onItemsSelected(pageIndex, adapter.getItem(0));
                    return;
                }
                items[i] = adapter.getItem(checkedPositions.get(i));
            }
            listener.onItemsSelected(pageIndex, items);
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.drug_color_grid_view;
    }

    @Override
    protected void inflateHeader(LayoutInflater inflater, ViewGroup parent) {
        super.inflateHeader(inflater, parent);
        final View header = inflater.inflate(R.layout.drug_color_header_view, parent, false);
        gridView.addHeaderView(header, null, false);
    }

    @Override
    public void selectAll() {
        if (gridView != null) {
            // disable other selections
            while (checkedPositions.size() > 0) {
                gridView.setItemChecked(checkedPositions.poll() + offset, false);
            }
            checkedPositions.add(0);
            gridView.setItemChecked(offset + 0, true);
            if (null != listener) {
                listener.onItemsSelected(pageIndex, adapter.getItem(0));
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Converts the grid position into an adapter index. For example, with one header row and
        // three columns, grid position 5 is color index 2.
        position -= offset;
        if (position == 0) {
            selectAll();
        } else {
            // The clicked cell's activated state decides whether the color is added to or removed
            // from the selection.
            if (view.isActivated()) {
                styleItem(view, true);
                selectPosition(position);
            } else {
                styleItem(view, false);
                deselectPosition(position);
            }
            notifySelection();
        }
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        // Replaces the base version, which checks grid position 0, by checking the "all" cell at
        // the offset position instead. The list is seeded with 0 only when it is empty.
        offset = gridView.getHeaderViewCount() * getResources().getInteger(R.integer.drug_appearance_grid_num_columns);
        gridView.setItemChecked(offset + 0, true);
        if (checkedPositions.size() == 0) {
            checkedPositions.add(0);
        }
    }

    private void updateItem(int position, boolean checked) {
        styleItem(gridView.getChildAt(offset + position), checked);
        gridView.setItemChecked(position + offset, checked);
    }

    private void styleItem(View view, boolean checked) {
    }
}
