/*
 * Shows the monographs that match one search term, grouped in an expandable list, and opens the
 * one the user picks. onCreateView reads the MonographSearchObject from the arguments and starts
 * one of three loads based on its table name. Indications and contraindications each run two
 * chained queries through helper callbacks that share one group cursor and one title-to-cursor
 * map. Adverse reactions run a single query. The last callback of each load sets the adapter and
 * expands every group. A child click queries the full Monograph row, and this fragment, acting as
 * that query's callback, opens it.
 */
package com.valronor.elseviercp.ui.search;

import com.devspark.robototextview.RobotoTypefaces;
import com.devspark.robototextview.style.RobotoTypefaceSpan;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.adapter.CursorGroupAdapter;
import com.valronor.elseviercp.adapter.MonographSearchCursorTreeAdapter;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.valronor.elseviercp.util.SearchHelper;
import com.valronor.elseviercp.pojo.Monograph;
import com.valronor.elseviercp.pojo.MonographSearchObject;
import com.valronor.elseviercp.tasks.DatabaseQueryTask;
import com.valronor.elseviercp.ui.base.BaseFragment;
import com.valronor.elseviercp.ui.search.monograph.MonographIndexFragment;

import java.util.HashMap;

public class MonographResultsFragment extends BaseFragment implements AdapterView.OnItemClickListener, DatabaseQueryTask.DatabaseQueryCallback {
    public static final String TAG = MonographResultsFragment.class.getName();
    ExpandableListView groupListView;
    /**
     * Set in onCreateView from the arguments. onResume reads its TableName without a null check,
     * so it must be set before the fragment resumes.
     */
    MonographSearchObject searchObject;

    /**
     * Runs the absolute-contraindication query now and hands the precautions query to
     * ContraindicationsCallback, which starts it after the first result returns.
     */
    public void loadContraindications(MonographSearchObject monographSearchObject) {
        String query = "select m.rowid _id, * from GsTermCont gtc inner join Monograph m on gtc.CpNum = m.CpNum and gtc.MonographType = m.MonographType where GsTermId = " + monographSearchObject.GsTermId + ";";
        // replaceAll swaps the base query's one trailing semicolon for the extra filter and
        // ordering. For GsTermId 42 the query ends "where GsTermId = 42 AND gtc.IsAbsolute=1 ORDER
        // BY m.Name;".
        String absoluteQuery = query.replaceAll(";", " AND gtc.IsAbsolute=1 ORDER BY m.Name;");
        String precautionsQuery = query.replaceAll(";", " AND gtc.IsAbsolute=0 ORDER BY m.Name;");
        // Filled by the callbacks. The map links each group title to that group's child cursor;
        // matrixCursor holds one (_id, group_title) row per non-empty group.
        HashMap hashMap = new HashMap();
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "group_title"});
        new DatabaseQueryTask(getActivity(), 0, "MainDB.db", new ContraindicationsCallback(this, matrixCursor, hashMap, precautionsQuery)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, absoluteQuery);
    }

    /**
     * Uses the same chain as contraindications: on-label rows first through IndicationsCallback,
     * then off-label rows through OffLabelCallback.
     */
    public void loadIndications(MonographSearchObject monographSearchObject) {
        // The term id is matched on both GsTermIndi and MonoIndiGsTerm, and DISTINCT drops
        // duplicate rows produced by the joins.
        String query = "SELECT DISTINCT m.rowid _id, gti.GsTermId, gti.CpNum, m.Name, m.MonographType, migt.IsOffLabel FROM GsTermIndi gti INNER JOIN MonoIndi mi ON gti.CpNum = mi.CpNum INNER JOIN MonoIndiGsTerm migt ON mi.IndicationSectionId = migt.IndicationSectionId INNER JOIN Monograph m ON gti.CpNum = m.CpNum AND mi.MonographType = m.MonographType  WHERE gti.GsTermId = " + monographSearchObject.GsTermId + " AND migt.GsTermId = " + monographSearchObject.GsTermId + ";";
        // Each variant filters on IsOffLabel and sorts by name, replacing the base query's single
        // semicolon in the same way as loadContraindications.
        String onLabelQuery = query.replaceAll(";", " AND migt.IsOffLabel=0 ORDER BY m.Name;");
        String offLabelQuery = query.replaceAll(";", " AND migt.IsOffLabel=1 ORDER BY m.Name;");
        HashMap hashMap = new HashMap();
        final MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "group_title"});
        new DatabaseQueryTask(getActivity(), 0, "MainDB.db", new IndicationsCallback(this, matrixCursor, hashMap, offLabelQuery)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, onLabelQuery);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // When the base class returns a view, it is reused as is, so the list is not inflated
        // again and no query is rerun.
        View existingView = super.onCreateView(layoutInflater, viewGroup, bundle);
        if (existingView != null) {
            return existingView;
        }
        View view = layoutInflater.inflate(R.layout.search_monograph_list, viewGroup, false);
        // Must run before showResults, because the query callbacks later set their adapter on
        // groupListView, which is assigned here.
        setupExpandableList(view);
        // If the arguments lack this entry, searchObject is null and showResults throws when it
        // reads the name.
        this.searchObject = (MonographSearchObject) getArguments().getSerializable("MonographSearchObjectKey");
        showResults(this.searchObject, view);
        return view;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        String subtype;
        // The adapter must be a CursorAdapter. moveToPosition puts its cursor on the clicked row
        // before Monograph reads from it.
        Cursor cursor = ((CursorAdapter) adapterView.getAdapter()).getCursor();
        cursor.moveToPosition(i);
        Monograph monograph = new Monograph(cursor);
        Bundle bundle = new Bundle();
        bundle.putSerializable("MonographKey", monograph);
        this.navigator.selectItemWithArgs(MonographIndexFragment.TAG, true, bundle);
        if (this.searchObject != null) {
            if ("GsTermIndi".equals(this.searchObject.TableName)) {
                subtype = getString(R.string.ga_dimension_monographSubType_indication);
            } else if ("GsTermCont".equals(this.searchObject.TableName)) {
                subtype = getString(R.string.ga_dimension_monographSubType_contraindication);
            } else if ("GsTermAdve".equals(this.searchObject.TableName)) {
                subtype = getString(R.string.ga_dimension_monographSubType_adverseReaction);
            } else {
                // Any table name other than these four logs an empty subtype.
                subtype = "Monograph".equals(this.searchObject.TableName) ? getString(R.string.ga_dimension_monographSubType_monograph) : "";
            }
            AnalyticsTracker.sendEvent(getActivity(), AnalyticsTracker.newEventBuilder().setAction(getString(R.string.ga_action_selectResult)).setLabel(getString(R.string.ga_label_monograph)).setCustomDimension(getResources().getInteger(R.integer.ga_dimension_searchMethod), getString(R.string.ga_dimension_searchMethod_searchResult)).setCustomDimension(getResources().getInteger(R.integer.ga_dimension_monographSubtype), subtype).setCustomDimension(getResources().getInteger(R.integer.ga_dimension_entityId), this.searchObject.GsTermId));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        String tableName = this.searchObject.TableName;
        if ("GsTermIndi".equals(tableName)) {
            AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_Indications));
        } else if ("GsTermCont".equals(tableName)) {
            AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_ContraIndications));
        } else if ("GsTermAdve".equals(tableName)) {
            AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_AdverseReactions));
        } else {
            AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_SearchResults));
        }
        getView().requestFocus();
    }

    /**
     * Wires the list clicks. Group clicks are consumed, so groups stay open. A child click either
     * shows the rest of a truncated group or loads the chosen monograph.
     */
    private void setupExpandableList(View view) {
        this.groupListView = (ExpandableListView) view.findViewById(R.id.monographs_group_list);
        // Groups stay expanded; clicking a group header does nothing.
        this.groupListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override // android.widget.ExpandableListView.OnGroupClickListener
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        this.groupListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override // android.widget.ExpandableListView.OnChildClickListener
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                CursorGroupAdapter cursorGroupAdapter = (CursorGroupAdapter) parent.getExpandableListAdapter();
                Cursor child = cursorGroupAdapter.getChild(groupPosition, childPosition);
                // The "more results" row shows the whole group instead of opening a monograph.
                if (CursorGroupAdapter.groupLoaderId == v.getId()) {
                    // Removes the child cap for this group. notifyDataSetChanged(false) then
                    // redraws the list so all of the group's children show.
                    cursorGroupAdapter.disableChildLimit(groupPosition);
                    cursorGroupAdapter.notifyDataSetChanged(false);
                    Cursor group = cursorGroupAdapter.getGroup(groupPosition);
                    String groupTitle = group.getString(group.getColumnIndex("group_title"));
                    // The label stays empty when the title is null or matches none of the four
                    // titles compared below.
                    String label = "";
                    if (groupTitle != null) {
                        if (groupTitle.equals(MonographResultsFragment.this.getString(R.string.monograph_indications_offlabel))) {
                            label = MonographResultsFragment.this.getString(R.string.ga_label_offLabel);
                        } else if (groupTitle.equals(MonographResultsFragment.this.getString(R.string.monograph_indications_onlabel))) {
                            label = MonographResultsFragment.this.getString(R.string.ga_label_labeled);
                        } else if (groupTitle.equals(MonographResultsFragment.this.getString(R.string.contraindications_absolute_contraindication))) {
                            label = MonographResultsFragment.this.getString(R.string.ga_label_absolute);
                        } else if (groupTitle.equals(MonographResultsFragment.this.getString(R.string.contraindications_precautions))) {
                            label = MonographResultsFragment.this.getString(R.string.ga_label_precautions);
                        } else {
                            groupTitle.equals(MonographResultsFragment.this.getString(R.string.adverse_reactions_title));
                        }
                    }
                    AnalyticsTracker.sendEvent(MonographResultsFragment.this.getActivity(), AnalyticsTracker.newEventBuilder().setAction(MonographResultsFragment.this.getString(R.string.ga_action_moreResults)).setLabel(label));
                    // Returning true marks the click as handled, so the loader row opens nothing.
                    return true;
                }
                // Looks up the full Monograph row by the child's CpNum and MonographType. The
                // fragment itself is the callback, so its onQueryResult receives and opens the
                // row.
                String query = ("SELECT rowid _id, * FROM Monograph WHERE CpNum = " + child.getString(child.getColumnIndex("CpNum"))) + " AND MonographType = " + child.getString(child.getColumnIndex("MonographType"));
                new DatabaseQueryTask(MonographResultsFragment.this.getActivity(), 0, "MainDB.db", MonographResultsFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query + ";");
                return false;
            }
        });
    }

    /**
     * Sets the title to the fixed prefix plus the term name, then starts the load for the term's
     * table. Any other table name starts no query and leaves the list without an adapter.
     */
    private void showResults(MonographSearchObject monographSearchObject, View view) {
        TextView textView = (TextView) view.findViewById(R.id.monograph_group_list_title_textview);
        String prefix = getString(R.string.results_for_prefix);
        SpannableString spannableString = new SpannableString(prefix + monographSearchObject.Name);
        // The light face spans indices 0 to prefix.length(). With a 12-character prefix that is 0
        // to 12, and the regular span starts at 12.
        spannableString.setSpan(new RobotoTypefaceSpan(getActivity(), RobotoTypefaces.TYPEFACE_ROBOTO_LIGHT), 0, prefix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The second span covers the whole name after the prefix.
        spannableString.setSpan(new RobotoTypefaceSpan(getActivity(), RobotoTypefaces.TYPEFACE_ROBOTO_REGULAR), prefix.length(), spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
        String tableName = monographSearchObject.TableName;
        if ("GsTermIndi".equals(tableName)) {
            loadIndications(monographSearchObject);
        } else if ("GsTermCont".equals(tableName)) {
            loadContraindications(monographSearchObject);
        } else if ("GsTermAdve".equals(tableName)) {
            loadAdverseReactions(monographSearchObject);
        }
    }

    /**
     * Single-query load. It produces one group with id 2 under the adverse-reactions title, or no
     * groups when nothing matches. Its own callback also sets the adapter and expands the group.
     */
    public void loadAdverseReactions(MonographSearchObject monographSearchObject) {
        // Unlike the two-group loads, ORDER BY is written into this query directly instead of
        // being added by replaceAll.
        String query = "select m.rowid _id, * from GsTermAdve gta inner join Monograph m on gta.CpNum = m.CpNum and gta.MonographType = m.MonographType where GsTermId = " + monographSearchObject.GsTermId + " ORDER BY m.Name;";
        final HashMap hashMap = new HashMap();
        final MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "group_title"});
        new DatabaseQueryTask(getActivity(), 0, "MainDB.db", new DatabaseQueryTask.DatabaseQueryCallback() {
            @Override // com.valronor.elseviercp.tasks.DatabaseQueryTask.DatabaseQueryCallback
            public void onQueryResult(int i, Cursor cursor) {
                // A cursor with rows stays open in the map for the adapter. An empty one is closed
                // here.
                if (cursor.getCount() > 0) {
                    matrixCursor.addRow(new Object[]{2, MonographResultsFragment.this.getString(R.string.adverse_reactions_title)});
                    hashMap.put(MonographResultsFragment.this.getString(R.string.adverse_reactions_title), cursor);
                } else {
                    cursor.close();
                }
                CursorTreeAdapter monographSearchCursorTreeAdapter = new MonographSearchCursorTreeAdapter(matrixCursor, hashMap, MonographResultsFragment.this.getActivity());
                MonographResultsFragment.this.groupListView.setAdapter(monographSearchCursorTreeAdapter);
                for (int groupPosition = 0; groupPosition < monographSearchCursorTreeAdapter.getGroupCount(); groupPosition++) {
                    MonographResultsFragment.this.groupListView.expandGroup(groupPosition);
                }
            }

            @Override // com.valronor.elseviercp.tasks.DatabaseQueryTask.DatabaseQueryCallback
            public boolean isStale() {
                // Stale once the fragment's view is gone, because the callback sets the adapter on
                // groupListView, which lives in that view.
                return MonographResultsFragment.this.getView() == null;
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
    }

    @Override // com.valronor.elseviercp.tasks.DatabaseQueryTask.DatabaseQueryCallback
    public void onQueryResult(int i, Cursor cursor) {
        SearchHelper.openMonograph(this, cursor);
    }

    @Override // com.valronor.elseviercp.tasks.DatabaseQueryTask.DatabaseQueryCallback
    public boolean isStale() {
        return getActivity() == null;
    }
}
