/*
 * Base page of the drug appearance pager. newInstance maps a page index through
 * DrugIdentifierTab.TABS to the shape, color, dosage or scoring subclass and stores the index in
 * the arguments, which onCreate reads back. Each subclass sets the adapter in its constructor and
 * names the grid layout. onCreateView inflates that grid, lets the subclass add a header, then
 * attaches the adapter and this click listener. Clicks and selectAll report the chosen items, with
 * the page index, to the registered listener.
 */
package com.valronor.elseviercp.ui.drugid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.valronor.elseviercp.application.ElsevierApplication;
import com.valronor.elseviercp.ui.custom.HeaderGridView;

public abstract class DrugAppearanceFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Receives the selected filter items together with the index of the page they came from. A
     * plain click or the "all" entry passes a single item.
     */
    public interface OnFilterSelectedListener {
        public void onItemsSelected(int pageIndex, DrugFilterItem... items);
    }

    protected int pageIndex;
    protected HeaderGridView gridView = null;
    protected DrugFilterAdapter adapter = null;
    protected OnFilterSelectedListener listener = null;

    public static DrugAppearanceFragment newInstance(int pageIndex) {
        DrugAppearanceFragment fragment;

        // TABS.get throws for an index outside the list. The default branch is reached only if a
        // tab constant has no page class here.
        switch (DrugIdentifierTab.TABS.get(pageIndex)) {
            case SHAPE:
                fragment = new DrugAppearanceGridFragment();
                break;
            case COLOR:
                fragment = new DrugColorFragment();
                break;
            case DOSAGE:
                fragment = new DrugDosageFragment();
                break;
            case SCORING:
                fragment = new DrugScoringFragment();
                break;
            default:
                throw new IllegalArgumentException("Invalid position: " + pageIndex);
        }
        Bundle args = new Bundle();
        args.putInt("page_index", pageIndex);
        fragment.setArguments(args);
        return fragment;
    }

    protected abstract int getLayoutRes();

    protected void inflateHeader(LayoutInflater inflater, ViewGroup parent) {
    }

    public void setOnFilterSelectedListener(OnFilterSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Checks grid position 0, which holds the "all" entry in the shown filter enums, and reports
     * it. Nothing happens before the grid view exists.
     */
    public void selectAll() {
        if (gridView != null) {
            gridView.setItemChecked(0, true);
            if (listener != null) {
                listener.onItemsSelected(pageIndex, adapter.getItem(0));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageIndex = getArguments().getInt("page_index");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base Fragment returns null here when no content layout was given, so the grid is
        // normally built below.
        gridView = (HeaderGridView) super.onCreateView(inflater, container, savedInstanceState);
        if (gridView == null) {

            gridView = (HeaderGridView) inflater.inflate(getLayoutRes(), container, false);
            // The subclass header is added after the grid is inflated and before the adapter is
            // attached.
            this.inflateHeader(inflater, container);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(this);
        }
        return gridView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The pager destroys only the view of a page it keeps, so the page is watched once it is
        // destroyed itself.
        ElsevierApplication.getRefWatcher(getActivity()).watch(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The grid position is used directly as the adapter index. The color page overrides this
        // method to subtract the header cells first.
        if (null != listener) {
            DrugFilterItem item = adapter.getItem(position);
            listener.onItemsSelected(pageIndex, item);
        }
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        gridView.setItemChecked(0, true);
    }
}
