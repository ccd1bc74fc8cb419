/*
 * Lists the current monograph's pharmacokinetic entries in an expandable list with up to two
 * groups, route-specific and specific-population, and opens a detail fragment for a tapped entry
 * or for the general notes. refreshContent chains two background queries: the route query's
 * callback starts the population query, and the population callback, holding both cursors, builds
 * a MatrixCursor of group titles, maps each title to its cursor and binds the adapter. All groups
 * are then expanded and group taps are consumed. onPause cancels both tasks, and onResume rebinds
 * when there is no monograph or adapter.
 */
package com.valronor.elseviercp.ui.search.monograph;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.tasks.DatabaseQueryTask;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;

public class PharmacokineticsListFragment extends MonographTypeFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflation happens here; refreshContent fills the button and list later through
        // getView().
        return inflater.inflate(R.layout.monograph_pharmacokinetics_list_fragment, container, false);
    }

    /**
     * populationTask is created only inside routeTask's callback, so it stays null until the route
     * result arrives.
     */
    DatabaseQueryTask routeTask, populationTask;

    /**
     * Group rows come from a cursor of titles, and the child cursors are handed over up front. The
     * lazy getChildrenCursor hook and the new/bind view hooks are therefore unused, and
     * getGroupView and getChildView inflate and fill the rows themselves.
     */
    private class PharmacokineticsAdapter extends CursorTreeAdapter {

        public PharmacokineticsAdapter(Cursor cursor, HashMap<String, Cursor> cursorMap, Context context) {
            super(cursor, context);

            // Walks the group cursor in order and registers the mapped cursor as the children of
            // the group at that position. For example, with an empty route cursor and a non-empty
            // population cursor there is one group row, and position 0 gets the population cursor.
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                String key = cursor.getString(cursor.getColumnIndex("GroupTitle"));
                setChildrenCursor(i, cursorMap.get(key));
            }
        }

        @Override
        protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
            // Not reached through getGroupView, because the override below inflates its own view
            // and never calls this.
            return null;
        }

        @Override
        protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A recycled convertView is reused, and a layout is inflated only when none is
            // supplied.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.monograph_pharmacokinetics_listview_groupview, parent, false);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.pharmacokinetics_groupview_text);
            // getGroup positions the group cursor at groupPosition, so the title read next belongs
            // to that row.
            Cursor cursor = getGroup(groupPosition);
            textView.setText(cursor.getString(cursor.getColumnIndex("GroupTitle")));

            return convertView;
        }

        @Override
        protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
            return null;
        }

        @Override
        protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            // Returns null because every group's children are registered eagerly in the
            // constructor.
            return null;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.monograph_pharmacokinetics_listview_childview, parent, false);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.pharmacokinetics_childview_text);
            // getChild positions the group's child cursor at childPosition; its Name column exists
            // in both the route and the population tables.
            Cursor cursor = getChild(groupPosition, childPosition);
            textView.setText(cursor.getString(cursor.getColumnIndex("Name")));

            return convertView;
        }

    }

    @Override
    protected void refreshContent() {
        // The monograph is fetched again from host on each refresh, so the queries use its current
        // CpNum and MonographType.
        monograph = host.getMonograph();

        Button notes = (Button) getView().findViewById(R.id.monograph_pharmacokinetics_view_notes_button);
        // The notes button opens the detail fragment with the monograph's Pharmacokinetic text and
        // the notes string as the name, the same keys and value the detail fragment reads to pick
        // its notes analytics screen.
        notes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();

                String name = getString(R.string.pharmacokinetics_note);
                String detail = monograph.Pharmacokinetic;

                args.putString("KEY_PHARMACOKINETIC_NAME", name);
                args.putString("KEY_PHARMACOKINETIC_DETAIL", detail);

                PharmacokineticsDetailFragment pdf = new PharmacokineticsDetailFragment();
                host.replaceFragment(pdf, args, true);
            }
        });

        // Aliasing SQLite's rowid as _id supplies the row-id column that cursor adapters require.
        String routeQuery = "SELECT rowid _id, * FROM MonographPharmacokineticRouteSpecific WHERE CpNum = " + monograph.CpNum
                + " AND MonographType = " + monograph.MonographType;
        // Request id 0 is not inspected, because each callback is its own object.
        routeTask = new DatabaseQueryTask(getActivity(), 0, "MainDB.db",
                new DatabaseQueryTask.DatabaseQueryCallback() {
                    @Override
                    public void onQueryResult(int id, final Cursor routeCursor) {
                        // The population query starts only after the route result arrives;
                        // routeCursor is final so that the inner callback can use it once both
                        // cursors are ready.
                        final String populationQuery = "SELECT rowid _id, * FROM MonographPharmacokineticSpecificPopulation WHERE CpNum = "
                                + monograph.CpNum + " AND MonographType = " + monograph.MonographType;
                        populationTask = new DatabaseQueryTask(getActivity(), 0, "MainDB.db",
                                new DatabaseQueryTask.DatabaseQueryCallback() {
                                    @Override
                                    public void onQueryResult(int id, Cursor populationCursor) {
                                        // The map keys are the same localized titles stored in
                                        // GroupTitle, so the adapter constructor can find each
                                        // group's cursor by its title.
                                        HashMap<String, Cursor> map = new HashMap<String, Cursor>();
                                        String[] columnNames = new String[] { "_id", "GroupTitle" };
                                        MatrixCursor matrixCursor = new MatrixCursor(columnNames);

                                        // A group is added only when its cursor has rows, route
                                        // first and population second. For example, 3 route rows
                                        // and 0 population rows give one route group with 3
                                        // children and no population group.
                                        if (routeCursor.getCount() > 0) {
                                            Object[] values = new Object[] { 0,
                                                    getString(R.string.pharmacokinetic_route_specific) };
                                            matrixCursor.addRow(values);

                                            map.put(getString(R.string.pharmacokinetic_route_specific), routeCursor);
                                        }
                                        if (populationCursor.getCount() > 0) {
                                            Object[] values = new Object[] { 1,
                                                    getString(R.string.pharmacokinetic_specific_population) };
                                            matrixCursor.addRow(values);

                                            map.put(getString(R.string.pharmacokinetic_specific_population), populationCursor);
                                        }

                                        final PharmacokineticsAdapter adapter = new PharmacokineticsAdapter(
                                                matrixCursor, map, getActivity());

                                        ExpandableListView listView = (ExpandableListView) getView().findViewById(
                                                R.id.monograph_pharmacokinetics_expandable_listview);

                                        // Returning true consumes every group tap, so the groups
                                        // stay in the expanded state set below.
                                        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                                            @Override
                                            public boolean onGroupClick(ExpandableListView parent, View v,
                                                                        int groupPosition, long id) {
                                                // do nothing. This prevents expanding/collapsing groups
                                                return true;
                                            }
                                        });
                                        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                                            @Override
                                            public boolean onChildClick(ExpandableListView parent, View v,
                                                                        int groupPosition,
                                                                        int childPosition, long id) {
                                                // Get cursor for set of routeSpecific/specificPopulation
                                                Cursor group = adapter.getGroup(groupPosition);

                                                // Get cursor for this route/population and get bundle arguments
                                                Cursor cursor = adapter.getChild(groupPosition, childPosition);
                                                Bundle args = new Bundle();

                                                // The Name and SpecificContent of the tapped row are
                                                // passed under the keys that
                                                // PharmacokineticsDetailFragment reads.
                                                String name = cursor.getString(cursor.getColumnIndex("Name"));
                                                String detail = cursor.getString(cursor.getColumnIndex("SpecificContent"));

                                                args.putString("KEY_PHARMACOKINETIC_NAME", name);
                                                args.putString("KEY_PHARMACOKINETIC_DETAIL", detail);

                                                String type = group.getString(group.getColumnIndex("GroupTitle"));
                                                String action;
                                                // Only the exact route-specific title selects the
                                                // route action; any other title counts as
                                                // specific-population.
                                                if (getString(R.string.pharmacokinetic_route_specific).equals(type)) {
                                                    action = getString(R.string.ga_action_selectRouteSpecific);
                                                } else {
                                                    action = getString(R.string.ga_action_selectSpecificPopulation);
                                                }

                                                HitBuilders.EventBuilder eb = AnalyticsTracker.newEventBuilder();
                                                // The event is labelled with the entry name, so taps
                                                // can be told apart per entry.
                                                eb.setCategory(getString(R.string.ga_category_monographs)).setAction(action).setLabel(name);
                                                AnalyticsTracker.sendEvent(getActivity(), eb);

                                                PharmacokineticsDetailFragment pdf = new PharmacokineticsDetailFragment();
                                                host.replaceFragment(pdf, args, true);

                                                // Returning true marks the tap as handled after the
                                                // detail fragment has been opened.
                                                return true;
                                            }
                                        });

                                        listView.setAdapter(adapter);

                                        // All groups are expanded right after binding; with group
                                        // taps consumed above, every entry stays visible.
                                        for (int i = 0; i < adapter.getGroupCount(); i++) {
                                            listView.expandGroup(i);
                                        }
                                    }

                                    @Override
                                    public boolean isStale() {
                                        return (getView() == null);
                                    }
                                });
                        populationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { populationQuery });
                    }

                    @Override
                    public boolean isStale() {
                        return false;
                    }
                });
        routeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { routeQuery });
    }

    @Override
    public void onPause() {
        // Both pending tasks are cancelled and cleared, so no result from this round binds the
        // list later.
        if (routeTask != null) {
            routeTask.cancel(true);
            routeTask = null;
        }
        if (populationTask != null) {
            populationTask.cancel(true);
            populationTask = null;
        }
        super.onPause();
    }

    @Override
    public int getTabPosition() {
        return 3;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_PharmacokineticsList));
        ExpandableListView listView = (ExpandableListView) getView().findViewById(
                R.id.monograph_pharmacokinetics_expandable_listview);
        // Rebinds through the inherited bindMonograph when no monograph is set or the list has no
        // adapter yet, for example when onPause cancelled the queries before binding.
        if (monograph == null || listView.getExpandableListAdapter() == null) {
            this.bindMonograph();
        }
        getView().requestFocus();
    }
}
