/*
 * Wraps the grid's adapter so header rows come first. Each header occupies one full grid row: its
 * view sits in the first cell, stretched across the grid, and invisible fillers take the other
 * cells. addHeaderView collects the headers, and setAdapter consults them when it runs. The
 * wrapper answers header cells itself and maps every later position back to the caller's adapter.
 */
package com.valronor.elseviercp.ui.custom;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A GridView that can show header views above its items. Each header fills a whole row, so it
 * takes numColumns grid positions (the header and invisible fillers): the adapter's positions
 * are shifted by headers * numColumns.
 */
public class HeaderGridView extends GridView {

    /**
     * view is the caller's view; container is the full-width frame holding it, which is what the
     * grid displays.
     */
    private static final class Header {
        View view;
        ViewGroup container;
        Object data;
        boolean isSelectable;
    }

    private final ArrayList<Header> headers = new ArrayList<>();

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must be called before {@link #setAdapter}.
     */
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        Header header = new Header();
        FrameLayout container = new FullWidthLayout(getContext());
        container.addView(v);
        header.view = v;
        header.container = container;
        header.data = data;
        header.isSelectable = isSelectable;
        headers.add(header);
    }

    public int getHeaderViewCount() {
        return headers.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // With no headers, or with a null adapter, the grid uses the adapter as given.
        super.setAdapter(headers.isEmpty() || adapter == null ? adapter : new HeaderAdapter(adapter));
    }

    /** A header's frame, as wide as the grid itself rather than one column. */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The grid's content width, padding excluded, replaces the single-column width the
            // grid offers.
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                    - HeaderGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    private class HeaderAdapter implements ListAdapter {
        private final ListAdapter adapter;

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * For example, 2 headers in 3 columns take positions 0 to 5, so position 7 is item 1 of
         * the wrapped adapter.
         */
        private int headerCells() {
            return headers.size() * getNumColumns();
        }

        @Override
        public int getCount() {
            return headerCells() + adapter.getCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            if (position < headerCells()) {
                // Only a header's first cell can be enabled, and only if the header was added as
                // selectable; fillers never are.
                return position % getNumColumns() == 0 && headers.get(position / getNumColumns()).isSelectable;
            }
            return adapter.isEnabled(position - headerCells());
        }

        @Override
        public Object getItem(int position) {
            if (position < headerCells()) {
                // The header's data comes back for its first cell, and null for fillers.
                return position % getNumColumns() == 0 ? headers.get(position / getNumColumns()).data : null;
            }
            return adapter.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            return position < headerCells() ? -1 : adapter.getItemId(position - headerCells());
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < headerCells()) {
                // With 3 columns, position 4 is header 1, column 1, so it gets a filler.
                ViewGroup container = headers.get(position / getNumColumns()).container;
                if (position % getNumColumns() == 0) {
                    return container;
                }
                View filler = new View(parent.getContext());
                filler.setVisibility(View.INVISIBLE);
                // Taking the header's last laid-out height keeps the fillers as tall as the header
                // row; before the header's first layout this height is 0.
                filler.setMinimumHeight(container.getHeight());
                return filler;
            }
            return adapter.getView(position - headerCells(), convertView, parent);
        }

        @Override
        public int getItemViewType(int position) {
            // This view type is kept out of recycling, so header containers and fillers are never
            // handed back as convertView.
            return position < headerCells() ? AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER
                    : adapter.getItemViewType(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            // The header type sits outside the counted types, so the wrapped adapter's count
            // stands.
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            // Only the wrapped adapter is checked, so a grid with headers but no items counts as
            // empty.
            return adapter.isEmpty();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Change notifications come straight from the wrapped adapter, and getCount reads it
            // again on each call.
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
