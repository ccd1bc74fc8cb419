/*
 * Shows a monograph's indications either as a two-group expandable tree (labeled first, then
 * off-label) or as one flat list sorted by name, and opens the indication detail screen when an
 * entry is tapped. refreshContent picks the layout from sortMode, which the sort dialog sets. The
 * tree path runs two background queries in sequence, starting the second from the first's
 * callback, and builds the list only once both cursors exist. Each load replaces whatever list
 * view sits in the container layout. onPause cancels queries that are still running and records
 * this in taskPaused, so that onResume reloads.
 */
package com.valronor.elseviercp.ui.search.monograph;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

public class MonographIndicationsFragment extends MonographTypeFragment {

    /**
     * Both task fields are overwritten on every load; they are kept so that refreshContent and
     * onPause can cancel the most recent queries.
     */
    private DatabaseQueryTask indicationsTask;
    /**
     * Assigned inside the labeled query's callback, so it is null, or holds the previous load's
     * task, until the first query of a tree load finishes.
     */
    private DatabaseQueryTask offLabelTask;

    /**
     * An entry's index in this array is the value stored in sortMode: index 0 selects the tree and
     * index 1 the flat name list.
     */
    private String[] sortOptions = new String[]{"Label/Off-Label", "Name"};
    private int sortMode = 0;               // 0 - by category; 1 - by name
    private boolean taskPaused = false;     // track whether queries were stopped by onPause

    @Override
    protected void refreshContent() {
        taskPaused = false;     // clear the 'paused' flag when we reload the content
        // A late result of the previous load would replace this one's list.
        if (indicationsTask != null) {
            indicationsTask.cancel(true);
        }
        if (offLabelTask != null) {
            offLabelTask.cancel(true);
        }
        // The monograph is fetched again from the host before the queries are built, because the
        // SQL below embeds its CpNum and MonographType.
        monograph = host.getMonograph();

        // this flag indicates whether we should show the indications list
        // sorted by name or categorized as labeled/off-label
        if (sortMode == 0) {
            loadTreeIndications();
        } else {
            loadSortedIndications();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflates only when no action_sort item is already in the menu, so a repeated menu
        // creation does not add a second sort entry.
        if (menu.findItem(R.id.action_sort) == null) {
            inflater.inflate(R.menu.monograph_sort, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.monograph_indications_list_fragment, container, false);
        // Without this call onCreateOptionsMenu is not invoked for the fragment, and the sort item
        // never appears.
        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.action_sort == item.getItemId()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.alert_sort_by_title));
            // The active mode is passed as the checked item, so the dialog opens with it
            // pre-selected; tapping an entry applies it at once, with no confirm button.
            builder.setSingleChoiceItems(sortOptions, sortMode, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // send event to analytics for which sort mode is selected by the user
                    HitBuilders.EventBuilder builder = AnalyticsTracker.newEventBuilder();
                    // The label is the "labeled" string for index 0 and the "name" string
                    // otherwise, and the event is tagged with the monograph's type and CpNum.
                    builder.setAction(getString(R.string.ga_action_changeSort))
                            .setLabel(which == 0 ? getString(R.string.ga_label_labeled) : getString(R.string.ga_label_name))
                            .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_monographType), monograph.MonographType)
                            .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_entityId), monograph.CpNum);
                    AnalyticsTracker.sendEvent(getActivity(), builder);

                    // set the active mode
                    sortMode = which;
                    // rebuild
                    refreshContent();
                    // close alert
                    dialog.dismiss();
                }
            });

            // show() returns without waiting; the listener above switches sortMode and reloads,
            // even when the entry that is already active is chosen again.
            builder.show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Only a task in RUNNING status is cancelled, since a finished task's result is already on
        // screen and needs no reload.
        if (indicationsTask != null && indicationsTask.getStatus() == AsyncTask.Status.RUNNING) {
            // cancel tasks and track that they were paused for an 'onResume refresh'
            indicationsTask.cancel(true);
            taskPaused = true;
        }
        if (offLabelTask != null && offLabelTask.getStatus() == AsyncTask.Status.RUNNING) {
            // cancel tasks and track that they were paused for an 'onResume refresh'
            offLabelTask.cancel(true);
            // Either task alone being interrupted flags a full reload, which reruns both queries
            // of the tree view.
            taskPaused = true;
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_IndicationsList));

        // if the activity was paused while the tasks were still running, in onResume we reload
        if (taskPaused == true) {
            // refreshContent clears taskPaused itself, so each interrupted pause causes exactly
            // one reload.
            refreshContent();
        }
        getView().requestFocus();
    }

    @Override
    public int getTabPosition() {
        // Constant position value returned to callers of getTabPosition; the screens shown here
        // return 2, 4 and 8.
        return 4;
    }

    /**
     * Runs the labeled query and then, from its callback, the off-label query. The labeled cursor
     * reaches the inner callback through a final capture, so the tree is built with both results.
     */
    private void loadTreeIndications() {
        // this is the main query that will get the labeled indications for the tree view
        final String rootQuery = "SELECT g.rowid _id, g.Name, mig.IndicationSectionId, mig.IsOffLabel"
                + " FROM GsTerm g"
                + "  INNER JOIN MonoIndiGsTerm mig ON mig.GsTermId = g.GsTermId"
                + "  INNER JOIN MonoIndi mi ON mig.IndicationSectionId = mi.IndicationSectionId"
                + " WHERE mi.CpNum = " + monograph.CpNum
                + "  AND mi.MonographType = " + monograph.MonographType
                + "  AND mig.IsOffLabel = 0"    // make sure only labeled entries are fetched
                + " ORDER BY g.Name";

        // All three queries in this class join terms through MonoIndiGsTerm to the MonoIndi rows
        // for this CpNum and MonographType and differ only in the IsOffLabel filter. Each aliases
        // rowid as _id because cursor adapters require an _id column.
        indicationsTask = new DatabaseQueryTask(getActivity(), 0, "MainDB.db",
                new DatabaseQueryTask.DatabaseQueryCallback() {
                    @Override
                    public void onQueryResult(int loaderId, final Cursor labeledCursor) {
                        // this is the query that will build the offlabel children
                        // for the tree view
                        final String offLabelQuery = "SELECT g.rowid _id, g.Name, mig.IndicationSectionId, mig.IsOffLabel"
                                + " FROM GsTerm g"
                                + "  INNER JOIN MonoIndiGsTerm mig ON mig.GsTermId = g.GsTermId"
                                + "  INNER JOIN MonoIndi mi ON mig.IndicationSectionId = mi.IndicationSectionId"
                                + " WHERE mi.CpNum = " + monograph.CpNum
                                + "  AND mi.MonographType = " + monograph.MonographType
                                + "  AND mig.IsOffLabel = 1"    // make sure only offlabel entries are fetched
                                + " ORDER BY g.Name";

                        // Now that we have the labeled cursor, we can build the off label entries
                        offLabelTask = new DatabaseQueryTask(getActivity(), 0, "MainDB.db",
                                new DatabaseQueryTask.DatabaseQueryCallback() {
                                    @Override
                                    public void onQueryResult(int id, Cursor offLabelCursor) {

                                        // DatabaseUtils.dumpCursor prints every labeled row to
                                        // standard output.
                                        DatabaseUtils.dumpCursor(labeledCursor);

                                        // prepare an adapter in case the query for this screen
                                        // doesn't return results
                                        HashMap<String, Cursor> childrenCursors = new HashMap<String, Cursor>();

                                        // Each group row's GroupTitle is the key
                                        // IndicationTreeAdapter uses to look up childrenCursors,
                                        // so the titles added here must equal the map keys
                                        // exactly.
                                        String[] groupColumns = {"_id", "GroupTitle"};
                                        MatrixCursor groupsCursor = new MatrixCursor(groupColumns);

                                        // Group 0 is always the labeled set and group 1 the
                                        // off-label set, so the tree has two groups whatever the
                                        // queries return.
                                        groupsCursor.addRow(new Object[]{0, getString(R.string.monograph_indications_labeled)});

                                        // Initialize a dummy cursor used to display the label
                                        String[] cols = {"_id", "Name", "IndicationSectionId", "IsOffLabel"};
                                        MatrixCursor emptyCursor = new MatrixCursor(cols);
                                        // One placeholder cursor is shared by both groups when
                                        // both queries return nothing. Its Name is the None Found
                                        // string that the click and view code compare against.
                                        emptyCursor.addRow(new Object[]{
                                                0,
                                                getString(R.string.monograph_indications_none_found),
                                                0,
                                                0
                                        });

                                        // Example: 3 labeled rows and 0 off-label rows map the
                                        // labeled title to labeledCursor (3 children) and the
                                        // off-label title to emptyCursor (1 None Found child).
                                        childrenCursors.put(getString(R.string.monograph_indications_labeled),
                                                labeledCursor.getCount() > 0 ? labeledCursor : emptyCursor);
                                        groupsCursor.addRow(new Object[]{1, getString(R.string.monograph_indications_offlabel)});
                                        childrenCursors.put(getString(R.string.monograph_indications_offlabel),
                                                offLabelCursor.getCount() > 0 ? offLabelCursor : emptyCursor);
                                        // A swapped-out empty result is not shown, so it is closed.
                                        closeEmptyCursors(labeledCursor, offLabelCursor);

                                        //prepare the adapter
                                        final IndicationTreeAdapter adapter =
                                                new IndicationTreeAdapter(groupsCursor, childrenCursors,
                                                        getActivity());

                                        // set up the listview
                                        ExpandableListView listView = new ExpandableListView(getActivity());
                                        // Removes the expand/collapse arrow, since the groups are
                                        // kept open.
                                        listView.setGroupIndicator(null);
                                        // Returning true consumes the group click, so
                                        // ExpandableListView never toggles the group.
                                        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                                            @Override
                                            public boolean onGroupClick(ExpandableListView listView, View view, int i, long l) {
                                                // don't allow collapse of group items
                                                return true;
                                            }
                                        });
                                        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                                            @Override
                                            public boolean onChildClick(ExpandableListView listView, View view, int groupPosition, int childPosition, long l) {
                                                // on child click, open up the Indication Detail branch of fragments
                                                Cursor c = adapter.getChild(groupPosition, childPosition);
                                                // Values are read from the child cursor that
                                                // getChild positions. IndicationSectionId is read as
                                                // a string because it is passed on as a string
                                                // argument.
                                                String name = c.getString(c.getColumnIndex("Name"));
                                                String indSectId = c.getString(c.getColumnIndex("IndicationSectionId"));
                                                int offLabel = c.getInt(c.getColumnIndex("IsOffLabel"));

                                                // the "None Found" placeholder row opens nothing
                                                if (!getString(R.string.monograph_indications_none_found).equals(name)) {
                                                    MonographIndicationDetailsFragment indicationDetailFragment = new MonographIndicationDetailsFragment();
                                                    Bundle args = new Bundle();
                                                    args.putString("INDICATION_SECTION_ID_KEY", indSectId);
                                                    args.putBoolean("INDICATION_IS_START_AT_PARENT_KEY", true);
                                                    // The stored flag becomes a boolean: 0 means labeled
                                                    // and any other value means off-label.
                                                    args.putBoolean("INDICATION_IS_OFFLABEL_KEY", offLabel == 0 ? false : true);
                                                    args.putBoolean("INDICATION_IS_ROOT_INDICATION", true);

                                                    host.replaceFragment(indicationDetailFragment, args, true);

                                                    // The selection event is sent only for real rows,
                                                    // labelled off-label or labeled and tagged with the
                                                    // indication section id.
                                                    HitBuilders.EventBuilder builder = AnalyticsTracker.newEventBuilder();
                                                    builder.setCategory(getString(R.string.ga_category_monographs))
                                                            .setAction(getString(R.string.ga_action_selectIndication))
                                                            .setLabel(offLabel != 0 ? getString(R.string.ga_label_offLabel) : getString(R.string.ga_label_labeled))
                                                            .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_entityId), indSectId);
                                                    AnalyticsTracker.sendEvent(getActivity(), builder);

                                                    return true;
                                                } else {
                                                    // A click on the placeholder is still reported as
                                                    // handled, so nothing else reacts to it.
                                                    return true;
                                                }
                                            }
                                        });

                                        // set the adapter
                                        listView.setAdapter(adapter);

                                        // place the listview in the frame layout
                                        ViewGroup listViewContainer = (ViewGroup) getView().findViewById(R.id.monograph_indications_list_listview_layout);
                                        // Called while the previous list is still in the
                                        // container, before removeAllViews detaches it.
                                        closeListCursors(listViewContainer);
                                        listViewContainer.removeAllViews();
                                        listViewContainer.addView(listView);

                                        // Groups are expanded after the list is attached. Together
                                        // with the group click listener, this keeps both sections
                                        // open.
                                        for (int i = 0; i < adapter.getGroupCount(); i++) {
                                            listView.expandGroup(i);
                                        }
                                    }

                                    @Override
                                    public boolean isStale() {
                                        // The tree is built through getView(), so the inner
                                        // callback reports stale once the fragment has no view.
                                        return getView() == null;
                                    }
                                });
                        offLabelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, offLabelQuery);
                    }

                    @Override
                    public boolean isStale() {
                        // The outer callback never reports stale, so the off-label query is always
                        // started; the check for a missing view happens in the inner callback.
                        return false;
                    }
                });
        // THREAD_POOL_EXECUTOR runs the query alongside other AsyncTasks instead of queuing it on
        // the serial default executor.
        indicationsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rootQuery);
    }

    /**
     * Runs one query that returns labeled and off-label terms together ordered by Name, and shows
     * them in a flat list whose rows mark off-label entries.
     */
    private void loadSortedIndications() {
        final String sortedQuery = "SELECT g.rowid _id, g.Name, mig.IndicationSectionId, mig.IsOffLabel"
                + " FROM GsTerm g"
                + "  INNER JOIN MonoIndiGsTerm mig ON mig.GsTermId = g.GsTermId"
                + "  INNER JOIN MonoIndi mi ON mig.IndicationSectionId = mi.IndicationSectionId"
                + " WHERE mi.CpNum = " + monograph.CpNum
                + "  AND mi.MonographType = " + monograph.MonographType
                + " ORDER BY g.Name";

        indicationsTask = new DatabaseQueryTask(getActivity(), 0, "MainDB.db",
                new DatabaseQueryTask.DatabaseQueryCallback() {
                    @Override
                    public void onQueryResult(int id, Cursor indicationsCursor) {
                        // The container is emptied and refilled on each result, so a previous tree
                        // or list is replaced rather than stacked.
                        ViewGroup listViewLayout = (ViewGroup) getView().findViewById(R.id.monograph_indications_list_listview_layout);
                        closeListCursors(listViewLayout);
                        listViewLayout.removeAllViews();

                        ListView listView = new ListView(getActivity());
                        // With autoRequery set to false, the adapter does not requery the cursor
                        // when its content changes.
                        listView.setAdapter(new IndicationSortedAdapter(getActivity(), indicationsCursor, false));
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                // on item click, open up the Indication Detail screen
                                Cursor c = (Cursor) adapterView.getItemAtPosition(position);

                                // This mode has no None Found placeholder, so every row opens the
                                // detail screen; unlike the tree, it sends no analytics event.
                                MonographIndicationDetailsFragment indicationDetailFragment = new MonographIndicationDetailsFragment();
                                Bundle args = new Bundle();
                                args.putString("INDICATION_SECTION_ID_KEY",
                                        c.getString(c.getColumnIndex("IndicationSectionId")));
                                args.putBoolean("INDICATION_IS_START_AT_PARENT_KEY", true);
                                args.putBoolean("INDICATION_IS_OFFLABEL_KEY",
                                        (c.getInt(c.getColumnIndex("IsOffLabel")) == 0 ? false : true));
                                args.putBoolean("INDICATION_IS_ROOT_INDICATION", true);
                                host.replaceFragment(indicationDetailFragment, args, true);
                            }
                        });
                        listViewLayout.addView(listView);
                    }

                    @Override
                    public boolean isStale() {
                        return getView() == null;
                    }
                });
        indicationsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sortedQuery);
    }

    /**
     * Binds each flat-list row: the term name, plus an off-label box that is shown only when
     * IsOffLabel is non-zero.
     */
    private class IndicationSortedAdapter extends CursorAdapter {

        public IndicationSortedAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Set the contents for the child row
            TextView textView = (TextView) view.findViewById(R.id.indications_sorted_listview_child_textview);
            textView.setText(cursor.getString(cursor.getColumnIndex("Name")));

            // Visibility is set in both branches because rows are recycled; a reused off-label row
            // would otherwise keep its box.
            if (cursor.getInt(cursor.getColumnIndex("IsOffLabel")) == 0) {
                view.findViewById(R.id.indications_sorted_listview_child_offlabel_box).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.indications_sorted_listview_child_offlabel_box).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so layout parameters on the row's root element are not
            // applied.
            return inflater.inflate(R.layout.monograph_indications_sorted_listview_childview, null);
        }
    }

    /**
     * Serves the two-group tree from cursors installed in the constructor. getGroupView and
     * getChildView are overridden directly, which is why the new and bind hooks below are empty.
     */
    private class IndicationTreeAdapter extends CursorTreeAdapter {

        public IndicationTreeAdapter(Cursor c, HashMap<String, Cursor> childrenCursors, Context context) {
            super(c, context);
            // Each group row's GroupTitle selects its children cursor, and a title missing from
            // the map would leave that group with a null cursor. Example: row 1 holds the
            // off-label title, so group 1 gets the off-label cursor or the placeholder.
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                Cursor childCursor = childrenCursors.get(c.getString(c.getColumnIndex("GroupTitle")));
                setChildrenCursor(i, childCursor);
            }
        }

        @Override
        protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
            // Placeholder to satisfy the CursorTreeAdapter
            return null;
        }

        @Override
        protected void bindGroupView(View convertView, Context context, Cursor cursor, boolean isExpanded) {
            // Placeholder to satisfy the CursorTreeAdapter
        }

        @Override
        protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
            // Placeholder to satisfy the CursorTreeAdapter
            return null;
        }

        @Override
        protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
            // Placeholder to satisfy the CursorTreeAdapter
        }

        /**
         * Children cursors are set up front in the constructor, so the two groups do not rely on
         * this lazy lookup.
         */
        @Override
        protected Cursor getChildrenCursor(Cursor cursor) {
            // Placeholder to satisfy the CursorTreeAdapter
            return null;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A supplied convertView is reused, and the group layout is inflated only for new
            // rows.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.monograph_indications_sorted_listview_groupview, null);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.indications_sorted_groupview_text);

            // Set the contents for the group row
            Cursor cursor = getGroup(groupPosition);
            textView.setText(cursor.getString(cursor.getColumnIndex("GroupTitle")));
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.monograph_indications_sorted_listview_childview, null);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.indications_sorted_listview_child_textview);

            // set the contents for the child row
            Cursor cursor = getChild(groupPosition, childPosition);
            String name = cursor.getString(cursor.getColumnIndex("Name"));
            textView.setText(name);

            // center the "None Found" text
            if (getString(R.string.monograph_indications_none_found).equals(name)) {
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
            } else {
                // Gravity is set in both branches because recycled rows keep their last setting; a
                // row that once showed None Found would otherwise stay centered.
                textView.setGravity(Gravity.LEFT);
            }
            return convertView;
        }
    }
}
