/*
 * Shows how one monograph's drug pairs for IV use with a single searched agent, as an expandable
 * list grouped by result type. loadCompatibility fills the host's title bar and builds a SQL query
 * from the KEY_CPNUM and KEY_DESCRIPTION arguments. It runs the query on a DatabaseQueryTask and,
 * in the callback, sorts the rows into four MatrixCursors, adds one group row for each list that
 * has rows, and hands both to CompatibilityAdapter. A group click collapses every other group,
 * toggles the clicked one and sends an analytics event. onPause cancels a running query and sets
 * reloadPending, so that onResume loads again; onResume also loads when no monograph has been
 * fetched yet.
 */
package com.valronor.elseviercp.ui.search.monograph;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.pojo.Monograph;
import com.valronor.elseviercp.tasks.DatabaseQueryTask;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.valronor.elseviercp.util.KeyboardUtils;
import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;

public class MonographIvCompatibilityFragment extends MonographFragment {

    /**
     * Set only when onPause cancels a query that is still running, cleared at the start of each
     * load, and read by onResume to decide whether to reload.
     */
    private boolean reloadPending = false;

    /**
     * Builds every row view itself in getGroupView and getChildView, so the newXView and bindXView
     * hooks are empty stubs. Child cursors are attached up front in the constructor rather than
     * fetched on demand, which is why getChildrenCursor returns null.
     */
    private class CompatibilityAdapter extends CursorTreeAdapter {
        public CompatibilityAdapter(Cursor cursor, HashMap<String, Cursor> childCursors,
                                    Context context) {

            super(cursor, context);

            // Walks each group row and attaches the child cursor stored under that row's
            // GroupTitle. The map keys and the group titles are the same strings, so the lookup
            // matches. For example, if only the Y-site and syringe lists have rows, positions 0
            // and 1 get those two cursors.
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                setChildrenCursor(i, childCursors.get(cursor.getString(cursor.getColumnIndex
                        ("GroupTitle"))));
            }
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View
                view, ViewGroup viewGroup) {

            Drawable drawable = null;

            if (view == null) {
                view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.iv_compat_childview, null);
            }

            final TextView textView = (TextView) view.findViewById(R.id.iv_compat_child_textview);
            // getChild returns the group's child cursor already moved to childPosition, so the
            // columns read below belong to this child.
            final Cursor myCursor = getChild(groupPosition, childPosition);
            textView.setText(myCursor.getString(myCursor.getColumnIndex("Agent")));

            final String compatibilityCode = myCursor.getString(myCursor.getColumnIndex
                    ("CompatibilityCode"));

            if (compatibilityCode.equalsIgnoreCase("C")) {
                drawable = getResources().getDrawable(R.drawable.mono_iv_greenc_icon);

            } else if (compatibilityCode.equalsIgnoreCase("U")) {
                drawable = getResources().getDrawable(R.drawable.mono_iv_yellowu_icon);

            } else if (compatibilityCode.equalsIgnoreCase("I")) {
                drawable = getResources().getDrawable(R.drawable.mono_iv_redi_icon);
            }

            if (null != drawable) {
                ((ImageView) view.findViewById(R.id.iv_compat_child_icon)).setImageDrawable
                        (drawable);
            }

            return view;
        }

        @Override
        protected void bindChildView(View view, Context context, Cursor cursor, boolean b) {

        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup
                viewGroup) {

            if (view == null) {
                view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.iv_compat_groupview, null);
            }

            TextView textView = (TextView) view.findViewById(R.id.iv_compat_group_textview);
            Cursor myCursor = getGroup(groupPosition);
            textView.setText(myCursor.getString(myCursor.getColumnIndex("GroupTitle")));

            ImageView chevron = (ImageView) view.findViewById(R.id.iv_compat_group_chevron);
            chevron.setImageResource(R.drawable.accordion_arrow_icon);
            // Both branches set an angle, so a recycled view that was last used for an expanded
            // group is turned back for a collapsed one.
            if (isExpanded) {
                KeyboardUtils.rotateImage(chevron, 180.0f);
            } else {
                KeyboardUtils.rotateImage(chevron, 0.0f);
            }

            return view;
        }

        @Override
        protected View newChildView(Context context, Cursor cursor, boolean b, ViewGroup viewGroup) {
            return null;
        }

        @Override
        protected void bindGroupView(View view, Context context, Cursor cursor, boolean b) {

        }

        @Override
        protected View newGroupView(Context context, Cursor cursor, boolean b, ViewGroup viewGroup) {
            return null;
        }

        @Override
        protected Cursor getChildrenCursor(Cursor cursor) {
            return null;
        }

        /**
         * Children cannot be selected, so a tap on a compatibility row does nothing beyond the
         * consumed click below.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        /**
         * Left empty. CursorTreeAdapter's own version deactivates the group's children cursor, and
         * getChildrenCursor here cannot supply a new one because it returns null.
         */
        @Override
        public void onGroupCollapsed(int groupPosition) {

        }
    }

    private String buildCompatibilityQuery(final String cpnum, final String searchStr) {
        // Double single quotes so agent names containing an apostrophe stay inside the SQL literal
        final String quotedSearchStr = searchStr == null ? null : searchStr.replace("'", "''");

        return
                "SELECT a.cpnum, " +
                "      a.agent1 as Agent1, " +
                "      a.agent2 as Agent2, " +
                "      'U' AS CompatibilityCode, " +
                "      a.resulttype as ResultType " +
                "	FROM  (SELECT DISTINCT cpnum, " +
                "                  agent1, " +
                "                  COALESCE(agent2, solution) agent2,  " +
                "                  compatibilitycode, " +
                "                  resulttype " +
                "   FROM MOnographIvCompatibility miv " +
                "   WHERE miv.cpNum = " +cpnum+ " and COALESCE(agent2, solution) is not "
                + "null " +
                "  and (agent1 = '"+quotedSearchStr+"' " +
                "   or COALESCE(agent2, solution) = '"+quotedSearchStr+"') " +
                "   GROUP BY cpnum, " +
                "           agent1, " +
                "           agent2, " +
                "           solution, " +
                "          compatibilitycode, " +
                "           resulttype, " +
                "           agent1 + COALESCE(agent2, solution) " +
                "   ORDER BY resulttype) a " +

                "	GROUP BY a.cpnum, " +
                "        a.agent1, " +
                "        a.agent2, " +
                "        a.resulttype " +
                "HAVING count(a.cpnum) > 1 " +

                "	UNION " +

                "	SELECT a.cpnum, " +
                "      a.agent1, " +
                "      a.agent2, " +
                "      a.compatibilitycode, " +
                "      a.resulttype " +
                "	FROM   (SELECT DISTINCT cpnum, " +
                "                  agent1, " +
                "                  COALESCE(agent2, solution) agent2,  " +
                "                  compatibilitycode, " +
                "                  resulttype " +
                "   FROM MOnographIvCompatibility miv " +
                "   WHERE miv.cpNum = " +
                "          " +cpnum+" and COALESCE(agent2, solution) is not "
                + "null " +
                "   and (agent1 = '"+quotedSearchStr+"' " +
                "   or COALESCE(agent2, solution) = '"+quotedSearchStr+"') " +
                "   GROUP BY cpnum, " +
                "            agent1, " +
                "            agent2, " +
                "            solution, " +
                "            compatibilitycode, " +
                "            resulttype, " +
                "            agent1 + COALESCE(agent2, solution) " +
                "	ORDER BY resulttype) a " +
                "	GROUP BY a.cpnum, " +
                "         a.agent1, " +
                "         a.agent2, " +
                "         a.resulttype " +
                " HAVING count(a.cpnum) = 1 " +

                "	ORDER BY resulttype, " +
                "         agent1, " +
                "         agent2";
    }

    /**
     * Kept so that onPause can cancel the query while it is still running.
     */
    private DatabaseQueryTask queryTask;

    /**
     * Needs the host fragment's view and this fragment's view to exist, since it writes into both
     * before the query starts.
     */
    public void loadCompatibility() {

        reloadPending = false;

        monograph = host.getMonograph();
        final View titleBar = host.getView().findViewById(R.id.monograph_title_bar);
        ((TextView) titleBar.findViewById(R.id.monograph_title_bar_monograph_name)).setText(monograph
                .Name);

        TextView textView = (TextView) titleBar.findViewById(R.id
                .monograph_title_bar_monograph_type);

        // MonographType is parsed to an int that indexes monographTypeToString; type 0 gets the
        // dark orange bar and every other type gets dark blue.
        final int monographTypeInt = Integer.parseInt(monograph.MonographType);
        textView.setText(Monograph.monographTypeToString[monographTypeInt]);
        int color = (monographTypeInt == 0) ? getActivity().getResources().getColor(R.color.els_orange_dark) : getActivity().getResources().getColor(R.color.els_blue_dark);
        titleBar.setBackgroundColor(color);

        // KEY_DESCRIPTION holds the searched agent name, which is used for the heading, the query
        // and picking the partner agent in each result row.
        final String cpnum = getArguments().getString("KEY_CPNUM");
        final String searchStr = getArguments().getString("KEY_DESCRIPTION");
        SpannableString agentTitle = new SpannableString("of " + searchStr);
        ((TextView) getView().findViewById(R.id
                .monograph_iv_compatibility_agent_textview)).setText(agentTitle);

        String query = buildCompatibilityQuery(cpnum, searchStr);

        // CursorTreeAdapter needs an _id column; every row below puts 0 there.
        final String[] strColumns = { "_id", "Agent", "CompatibilityCode"};

        // The callback builds the whole list from the result cursor. isStale reports true once
        // this fragment's view is gone.
        queryTask = new DatabaseQueryTask(getActivity(), 0, "MainDB.db",
                new DatabaseQueryTask.DatabaseQueryCallback() {
            @Override
            public void onQueryResult(int id, Cursor cursor) {

                MatrixCursor groupCursor;
                MatrixCursor syringeLst = new MatrixCursor(strColumns);
                MatrixCursor dilutionLst = new MatrixCursor(strColumns);
                MatrixCursor admixtureLst = new MatrixCursor(strColumns);
                MatrixCursor yLst = new MatrixCursor(strColumns);

                // Each result row becomes one child row of Agent and CompatibilityCode.
                while (cursor.moveToNext()) {
                    String resultType = cursor.getString(cursor.getColumnIndex("ResultType"));
                    String agent1 = cursor.getString(cursor.getColumnIndex("Agent1"));
                    String agent2 = cursor.getString(cursor.getColumnIndex("Agent2"));
                    String compatCode = cursor.getString(cursor.getColumnIndex("CompatibilityCode"));
                    // show the agent paired with the searched one
                    Object[] ivCompatPairs = new Object[] { 0, ((searchStr.equalsIgnoreCase(agent1))?agent2:agent1), compatCode };

                    // The match against searchStr ignores case, so with a search of "Heparin" and
                    // agent1 "heparin" the partner shown is agent2. Ysite goes to yLst, Soln to
                    // dilution, Admix to admixture and Syr to syringe; rows with any other
                    // ResultType are dropped.
                    if ("Ysite".equalsIgnoreCase(resultType)) {
                        yLst.addRow(ivCompatPairs);
                    } else if ("Soln".equalsIgnoreCase(resultType)) {
                        dilutionLst.addRow(ivCompatPairs);
                    } else if ("Admix".equalsIgnoreCase(resultType)) {
                        admixtureLst.addRow(ivCompatPairs);
                    } else if ("Syr".equalsIgnoreCase(resultType)) {
                        syringeLst.addRow(ivCompatPairs);
                    }

                }

                HashMap<String, Cursor> map = new HashMap<>();
                final String[] strGroupColumns = {"_id", "GroupTitle"};
                groupCursor = new MatrixCursor(strGroupColumns);

                // Groups always appear in the order Y-site, dilution, admixture, syringe, whatever
                // order the query returns. A list with no rows gets no group, so a query with no
                // results leaves the list empty.
                if (yLst.getCount() > 0) {
                    groupCursor.addRow(new Object[]{0, getString(R.string.monograph_iv_ysite)});
                    map.put(getString(R.string.monograph_iv_ysite), yLst);
                }

                if (dilutionLst.getCount() > 0) {
                    groupCursor.addRow(new Object[]{0, getString(R.string.monograph_iv_dilution)});
                    map.put(getString(R.string.monograph_iv_dilution), dilutionLst);
                }

                if (admixtureLst.getCount() > 0) {
                    groupCursor.addRow(new Object[]{0, getString(R.string.monograph_iv_admixture)});
                    map.put(getString(R.string.monograph_iv_admixture), admixtureLst);
                }

                if (syringeLst.getCount() > 0) {
                    groupCursor.addRow(new Object[]{0, getString(R.string.monograph_iv_syringe)});
                    map.put(getString(R.string.monograph_iv_syringe), syringeLst);
                }

                CompatibilityAdapter adapter = new CompatibilityAdapter(groupCursor, map,
                        getActivity());

                ExpandableListView lv = (ExpandableListView) getView().findViewById(R.id.monograph_iv_compatibility_expandablelistview);
                // Returning true consumes child clicks, so tapping a child does nothing.
                lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int
                            childPosition, long id) {

                        return true;

                    }

                });

                // Returning true from this handler replaces the default expand behaviour, so the
                // loop below does all the collapsing and expanding.
                lv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                                                long id) {

                        // get group info
                        CompatibilityAdapter adapter = (CompatibilityAdapter) parent.getExpandableListAdapter();
                        Cursor group = adapter.getGroup(groupPosition);
                        String title = group.getString(group.getColumnIndex("GroupTitle"));

                        // A title that matches none of the four sections keeps an empty label.
                        String gaLabel = "";
                        if (getString(R.string.monograph_iv_ysite).equals(title)) {
                            gaLabel = getString(R.string.ga_label_ysite);
                        } else if (getString(R.string.monograph_iv_syringe).equals(title)) {
                            gaLabel = getString(R.string.ga_label_syr);
                        } else if (getString(R.string.monograph_iv_dilution).equals(title)) {
                            gaLabel = getString(R.string.ga_label_soln);
                        } else if (getString(R.string.monograph_iv_admixture).equals(title)) {
                            gaLabel = getString(R.string.ga_label_admix);
                        }

                        // collapse the other groups and toggle the clicked one
                        for (int i = 0; i < parent.getExpandableListAdapter().getGroupCount(); i++) {
                            if (i != groupPosition) {
                                parent.collapseGroup(i);
                            } else {
                                // Closing the clicked group sends value 0 and opening it sends
                                // value 1. Both events carry the monograph type and the CpNum as
                                // custom dimensions.
                                if (parent.isGroupExpanded(i)) {
                                    parent.collapseGroup(i);
                                    // close => 0
                                    HitBuilders.EventBuilder e = AnalyticsTracker.newEventBuilder()
                                            .setAction(getString(R.string.ga_action_toggleSection))
                                            .setLabel(gaLabel) // section title
                                            .setValue(0L)
                                            .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_monographType), monograph.MonographType)
                                            .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_entityId), monograph.CpNum);


                                    AnalyticsTracker.sendEvent(getActivity(), e);

                                } else {
                                    parent.expandGroup(i);
                                    // open => 1
                                    HitBuilders.EventBuilder e = AnalyticsTracker.newEventBuilder()
                                            .setAction(getString(R.string.ga_action_toggleSection))
                                            .setLabel(gaLabel)
                                            .setValue(1L)
                                            .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_monographType), monograph.MonographType)
                                            .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_entityId), monograph.CpNum);


                                    AnalyticsTracker.sendEvent(getActivity(), e);
                                }
                            }

                        }

                        return true;
                    }
                });

                // The adapter is set after both listeners are in place.
                lv.setAdapter(adapter);

            }

            @Override
            public boolean isStale() {
                // A load that finishes after the view is gone is reported as stale.
                return getView() == null;
            }

        });
        // The thread pool executor lets this query run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        queryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated and host is taken from the parent fragment only when
        // MonographFragment's onCreateView returns null.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            view = inflater.inflate(R.layout.monograph_iv_compatibility_fragment, null);
            host = (MonographContainerFragment)getParentFragment();
        }

        return view;
    }

    @Override
    public void onPause() {
        // Only a RUNNING task is cancelled and flagged for reload; a task that is pending or
        // finished is left alone.
        if (queryTask != null) {
            if (queryTask.getStatus() == AsyncTask.Status.RUNNING) {
                queryTask.cancel(true);
                reloadPending = true;
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen(getActivity(),getString(R.string.ga_screen_IVCompatibility));
        // Loads on the first resume, while monograph is still null, and again after a query was
        // cancelled in onPause.
        if (monograph == null || reloadPending) {
            loadCompatibility();
        }
        getView().requestFocus();
    }

    /**
     * Returns the fixed tab position 16 for this fragment.
     */
    @Override
    public int getTabPosition() {
        return 16;
    }
}
