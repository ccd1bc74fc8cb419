/*
 * Shows a monograph's contraindication terms, read from MainDB.db, either grouped into absolute
 * contraindications and precautions in an expandable list or as one flat list sorted by name.
 * refreshContent cancels any running queries, takes the current monograph from the host and picks
 * a loader from sortMode, which the sort dialog in the options menu sets. The grouped loader
 * chains two background queries, starting the second from the first one's result, and builds the
 * tree adapter once both cursors are in. Both loaders swap their new list into the same layout
 * container, and onPause and onResume use pendingReload to redo a load that was cancelled while
 * paused.
 */
package com.valronor.elseviercp.ui.search.monograph;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.tasks.DatabaseQueryTask;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;

/**
 * Fills the tab's list container from the monograph field held by the base class, building a new
 * list view on each refresh rather than updating the old one in place.
 */
public class ContraindicationsFragment extends MonographTypeFragment {


    /**
     * Holds the latest first query: the absolute-contraindication query in grouped mode, or the
     * single query in flat mode; refreshContent and onPause cancel it.
     */
    private DatabaseQueryTask contentTask;
    /**
     * Only set in grouped mode, and only once contentTask's result arrives, so it can still refer
     * to an older task while a new contentTask is running.
     */
    private DatabaseQueryTask precautionsTask;

    /**
     * Labels for the sort dialog; the chosen index becomes sortMode, so index 0 means grouped and
     * 1 means a flat list by name.
     */
    private String[] sortOptions = new String[]{"Group", "Name"};
    private int sortMode = 0;
    /**
     * Set by onPause when it cancels a running query so that onResume loads again; cleared at the
     * start of refreshContent.
     */
    private boolean pendingReload = false;

    /**
     * Runs the absolute query (IsAbsolute = 1) first and, inside its callback, the precautions
     * query (IsAbsolute = 0), so both cursors are at hand before the expandable list is built.
     * Each query keeps only rows for the current monograph's CpNum and MonographType, sorted by
     * term name.
     */
    private void loadGroupedContraindications() {
        String sql = "SELECT gstc.rowid _id, gstc.CpNum, gstc.GsTermId, gstc.IsAbsolute, gstc.IsBlackBox, gst.Name "
                + "FROM GsTerm gst "
                + "INNER JOIN GsTermCont gstc ON gst.GsTermId = gstc.GsTermId "
                + "WHERE gstc.CpNum = " + monograph.CpNum
                + " AND gstc.MonographType = " + monograph.MonographType
                + " AND gstc.IsAbsolute = 1 "
                + "ORDER BY gst.Name";

        // This callback's isStale returns false, while the inner callback's returns true once the
        // fragment's view is gone.
        contentTask = new DatabaseQueryTask(getActivity(), 0, "MainDB.db", new DatabaseQueryTask.DatabaseQueryCallback() {
            @Override
            public void onQueryResult(int token, final Cursor absoluteCursor) {

                // Shadows the outer sql, so precautionsTask runs this IsAbsolute = 0 query while
                // contentTask ran the outer one.
                String sql = "SELECT gstc.rowid _id, gstc.CpNum, gstc.GsTermId, gstc.IsAbsolute, gstc.IsBlackBox, gst.Name "
                        + "FROM GsTerm gst "
                        + "INNER JOIN GsTermCont gstc ON gst.GsTermId = gstc.GsTermId "
                        + "WHERE gstc.CpNum = " + monograph.CpNum
                        + " AND gstc.MonographType = " + monograph.MonographType
                        + " AND gstc.IsAbsolute = 0 "
                        + "ORDER BY gst.Name";

                precautionsTask = new DatabaseQueryTask(getActivity(), 0, "MainDB.db", new DatabaseQueryTask.DatabaseQueryCallback() {
                    @Override
                    public void onQueryResult(int token, Cursor precautionsCursor) {

                        // Keyed by the same localized title that goes into the group cursor, which
                        // is how GroupCursorTreeAdapter matches each group row to its children.
                        HashMap<String, Cursor> childCursors = new HashMap<String, Cursor>();

                        // Holds at most two rows, _id 0 for absolute and 1 for precautions, in
                        // that order; an empty query adds no group. Example: 0 absolute rows and 3
                        // precautions rows give one group, precautions, at position 0.
                        MatrixCursor groupCursor = new MatrixCursor(new String[]{BaseColumns._ID, "GroupTitle"});
                        if (absoluteCursor.getCount() > 0)
                        {
                            groupCursor.addRow(new Object[]{0, getString(R.string.contraindications_absolute_contraindications)});
                            childCursors.put(getString(R.string.contraindications_absolute_contraindications), absoluteCursor);
                        }
                        else
                        {
                            // An empty cursor gets no group and is never handed to the adapter, so
                            // it is closed here.
                            absoluteCursor.close();
                        }

                        if (precautionsCursor.getCount() > 0) {
                            groupCursor.addRow(new Object[]{1, getString(R.string.contraindications_precautions)});
                            childCursors.put(getString(R.string.contraindications_precautions), precautionsCursor);
                        } else {
                            precautionsCursor.close();
                        }

                        GroupCursorTreeAdapter adapter = new GroupCursorTreeAdapter(groupCursor, childCursors, getActivity());

                        ExpandableListView expandableListView = new ExpandableListView(getActivity());
                        expandableListView.setDivider(null);
                        expandableListView.setGroupIndicator(null);
                        // Returning true consumes group clicks, so the groups, all expanded below,
                        // cannot be collapsed by tapping.
                        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                            @Override
                            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                                return true;
                            }
                        });

                        // Child clicks are consumed with no action; isChildSelectable also makes
                        // the rows unselectable.
                        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                            @Override
                            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                                return true;
                            }
                        });
                        expandableListView.setAdapter(adapter);

                        // closeListCursors runs on the container while the old list is still
                        // attached, before removeAllViews clears it and the new list is added.
                        ViewGroup list_layout = (ViewGroup) getView().findViewById(R.id.monograph_sortable_listview_layout);
                        closeListCursors(list_layout);
                        list_layout.removeAllViews();
                        list_layout.addView(expandableListView);

                        // Runs after setAdapter because the group count comes from the adapter;
                        // with no groups the loop does nothing and the list stays empty.
                        for (int i = 0; i < adapter.getGroupCount(); i++) {
                            expandableListView.expandGroup(i);
                        }
                    }

                    @Override
                    public boolean isStale() {
                        return getView() == null;
                    }
                });
                precautionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sql);
            }
            @Override
            public boolean isStale() {
                return false;
            }
        });
        contentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sql);


    }
    /**
     * Runs one query for all of the monograph's terms, absolute and precautions mixed, sorted by
     * name, and shows them in a plain ListView.
     */
    private void loadFlatContraindications() {
        String sql = "SELECT gstc.rowid _id, gstc.CpNum, gstc.GsTermId, gstc.IsAbsolute, gstc.IsBlackBox, gst.Name "
                + "FROM GsTerm gst "
                + "INNER JOIN GsTermCont gstc ON gst.GsTermId = gstc.GsTermId "
                + "WHERE gstc.CpNum = " + monograph.CpNum
                + " AND gstc.MonographType = " + monograph.MonographType
                + " ORDER BY gst.Name";

        contentTask = new DatabaseQueryTask(getActivity(), 0, "MainDB.db", new DatabaseQueryTask.DatabaseQueryCallback() {
            @Override
            public void onQueryResult(int token, Cursor cursor) {
                ViewGroup list_layout = (ViewGroup) getView().findViewById(R.id.monograph_sortable_listview_layout);
                closeListCursors(list_layout);
                list_layout.removeAllViews();

                ListView listView = new ListView(getActivity());
                listView.setDivider(null);
                listView.setClickable(false);
                // autoRequery is false; the adapter reads Name and IsBlackBox from each row of the
                // query result.
                ChildCursorAdapter adapter = new ChildCursorAdapter(getActivity(), cursor, false);
                listView.setAdapter(adapter);

                list_layout.addView(listView);
            }
            @Override
            public boolean isStale() {
                return getView() == null;
            }
        });
        contentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sql);
    }

    // ---------------------------------------------------
    // Base Class Overrides
    // ---------------------------------------------------

    @Override
    protected void refreshContent() {
        // Cleared here because this call reloads whatever onPause cancelled.
        pendingReload = false;
        // A late result of the previous load would replace this one's list.
        if (contentTask != null) {
            contentTask.cancel(true);
        }
        if (precautionsTask != null) {
            precautionsTask.cancel(true);
        }
        // Re-read from the host each time so a refresh shows the monograph the host holds now.
        monograph = host.getMonograph();
        // sortMode 0 (Group) loads the grouped tree; any other value, which the dialog only sets
        // to 1 (Name), loads the flat list.
        if (sortMode == 0){
            loadGroupedContraindications();
        }
        else{
            loadFlatContraindications();
        }
    }


    // ---------------------------------------------------
    // Life Cycle
    // ---------------------------------------------------

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflates the sort item only when the menu lacks one, so repeated calls into the same
        // menu do not add a duplicate item.
        if (menu.findItem(R.id.action_sort) == null) {
            inflater.inflate(R.menu.monograph_sort, menu);

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.monograph_contraindications_precautions_fragment, container, false);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.action_sort == item.getItemId()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.alert_sort_by_title));
            // Opens with the current sortMode checked; picking an option logs an analytics event
            // with the monograph's type and CpNum, stores the choice and reloads at once, even
            // when the same option is picked again.
            builder.setSingleChoiceItems(sortOptions, sortMode, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    HitBuilders.EventBuilder gaEvent = AnalyticsTracker.newEventBuilder();
                    gaEvent.setAction(getString(R.string.ga_action_changeSort))
                            .setLabel(which == 0 ? getString(R.string.ga_label_group) : getString(R.string.ga_label_name))
                            .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_monographType), monograph.MonographType)
                            .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_entityId), monograph.CpNum);
                    AnalyticsTracker.sendEvent(getActivity(), gaEvent);

                    // Set before refreshContent, which reads sortMode to pick the loader.
                    sortMode = which;
                    refreshContent();
                    dialog.dismiss();
                }
            });

            builder.show();

            return true;
        }

        // Other menu items go to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Only tasks still RUNNING are cancelled and flagged; a finished task leaves pendingReload
        // unchanged.
        if (contentTask != null && contentTask.getStatus() == AsyncTask.Status.RUNNING) {
            contentTask.cancel(true);
            pendingReload = true;
        }
        if (precautionsTask != null && precautionsTask.getStatus() == AsyncTask.Status.RUNNING) {
            precautionsTask.cancel(true);
            pendingReload = true;
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_ContraindicationsPrecautions));

        // Loads again when nothing has been bound yet or when onPause cancelled a load.
        if (monograph == null || pendingReload) {
            bindMonograph();
        }

        getView().requestFocus();
    }

    // ---------------------------------------------------
    // Properties
    // ---------------------------------------------------

    @Override
    public int getTabPosition() {
        return 6;
    }

    // ---------------------------------------------------
    // Private Classes
    // ---------------------------------------------------
    private class ChildCursorAdapter extends CursorAdapter {
        /**
         * Adapter for the flat list; each row uses the listview_childview layout, shows the term
         * Name, and shows the black-box label only when IsBlackBox is 1.
         */
        public ChildCursorAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView titleTextView = (TextView) view.findViewById(R.id.child_title_textview);
            String title = cursor.getString(cursor.getColumnIndex("Name"));
            boolean isBlackBox = 1 == cursor.getInt(cursor.getColumnIndex("IsBlackBox"));
            titleTextView.setText(title);
            TextView blackTextView = (TextView) view.findViewById(R.id.contraindication_black_box);
            if (isBlackBox == true) {
                blackTextView.setVisibility(View.VISIBLE);
            } else {
                blackTextView.setVisibility(View.GONE);
            }

            View listview_childview_top_margin = view.findViewById(R.id.listview_childview_top_margin);
            // Only the first row shows the top spacer, giving the list a single top margin;
            // recycled views come back with it shown, so every other row must hide it again.
            if (cursor.isFirst()) {
                listview_childview_top_margin.setVisibility(View.VISIBLE);
            } else {
                listview_childview_top_margin.setVisibility(View.GONE);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the layout params of the XML root are not applied
            // against the list.
            return inflater.inflate(R.layout.listview_childview, null);
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }

    /**
     * Tree adapter whose group rows come from the GroupTitle cursor and whose children are fixed
     * in the constructor from the title-keyed map; getGroupView and getChildView inflate and bind
     * views themselves.
     */
    private class GroupCursorTreeAdapter extends CursorTreeAdapter {
        public GroupCursorTreeAdapter(Cursor cursor,
                                      HashMap<String, Cursor> childCursors,
                                      Context context) {
            super(cursor, context);

            // Populate the child cursors
            for (int i = 0; i < cursor.getCount(); i++) {
                // Moves the group cursor to row i so the title read below is that group's, and the
                // matching child cursor is set at the same position i.
                cursor.moveToPosition(i);

                int groupTitleColumnIndex = cursor.getColumnIndex("GroupTitle");
                String groupTitle = cursor.getString(groupTitleColumnIndex);

                // get returns null for a title missing from the map; with the map built by the
                // loader, every group title is present.
                Cursor childCursor = childCursors.get(groupTitle);
                setChildrenCursor(i, childCursor);
            }
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            // Children are set via setChildrenCursor in the constructor, so just return null
            return null;
        }

        @Override
        public View getChildView(int groupPosition,
                                 int childPosition,
                                 boolean isLastChild,
                                 View childView,
                                 ViewGroup parent) {
            // Reuses a recycled view when one is passed in; only new rows inflate
            // listview_childview, with a null parent.
            if (childView == null) {
                LayoutInflater inflater =
                        (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                childView = inflater.inflate(R.layout.listview_childview, null);
            }
            TextView titleTextView = (TextView) childView.findViewById(R.id.child_title_textview);
            boolean isBlackBox;
            // getChild returns the group's children cursor moved to childPosition, so the reads
            // below belong to that child row.
            Cursor cursor = getChild(groupPosition, childPosition);
            int titleColumnIndex = cursor.getColumnIndex("Name");
            String title = cursor.getString(titleColumnIndex);
            int BlackBoxIndex = cursor.getColumnIndex("IsBlackBox");
            isBlackBox = 1 == cursor.getInt(BlackBoxIndex);
            titleTextView.setText(title);
            TextView blackTextView = (TextView) childView.findViewById(R.id.contraindication_black_box);
            if (isBlackBox == true) {
                blackTextView.setVisibility(View.VISIBLE);
            } else {
                blackTextView.setVisibility(View.GONE);
            }

            return childView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        /**
         * getChildView above inflates and binds the child row itself rather than calling this
         * method or bindChildView.
         */
        @Override
        protected View newChildView(Context context, Cursor cursor,
                                    boolean isLastChild, ViewGroup parent) {
            return null;
        }

        @Override
        protected void bindChildView(View view, Context context, Cursor cursor,
                                     boolean isLastChild) {
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View groupView, ViewGroup parent) {
            if (groupView == null) {
                LayoutInflater inflater =
                        (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                groupView = inflater.inflate(R.layout.listview_groupview, null);
            }
            TextView titleTextView =
                    (TextView) groupView.findViewById(R.id.group_title_textview);
            // getGroup returns the group cursor moved to groupPosition, whose GroupTitle was set
            // in the loader.
            Cursor cursor = getGroup(groupPosition);
            int titleColumnIndex = cursor.getColumnIndex("GroupTitle");
            String title = cursor.getString(titleColumnIndex);
            titleTextView.setText(title);


            View divider = groupView.findViewById(R.id.listview_groupview_section_divider);
            // The first group shown hides its section divider and later groups show it; with only
            // precautions present, that group sits at position 0 and has no divider.
            if (groupPosition == 0){divider.setVisibility(View.GONE);}
            else{divider.setVisibility(View.VISIBLE);}

            return groupView;
        }

        /**
         * Like newChildView, bypassed by the overridden getGroupView, which inflates and binds the
         * group row itself.
         */
        @Override
        protected View newGroupView(Context context, Cursor cursor,
                                    boolean isExpanded, ViewGroup parent) {
            return null;
        }

        @Override
        protected void bindGroupView(View view, Context context, Cursor cursor,
                                     boolean isExpanded) {
        }
    }
}
