/*
 * Shows one monograph indication: its heading, a labeled or off-label tag, its notes, per-route
 * age dosing rows in web views, and clickable sub-indications that each open a new copy of this
 * screen. Loading is a chain of background database tasks started in onCreate. A column check
 * decides whether queries add sort clauses. Then either a walk up the parent links to the root
 * indication or a direct indication query runs, and that query starts the route query. bindViews
 * draws once the view and both lists exist, and the progress bar stays up until the web views stop
 * changing height.
 */
package com.valronor.elseviercp.ui.search.monograph;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.pojo.MonoIndi;
import com.valronor.elseviercp.tasks.ColumnExistsTask;
import com.valronor.elseviercp.tasks.DatabaseQueryTask;
import com.valronor.elseviercp.ui.MainActivity;
import com.valronor.elseviercp.ui.base.BaseWebView;
import com.valronor.elseviercp.ui.custom.CustomScrollView;
import com.valronor.elseviercp.util.ActivityStateHelper;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.valronor.elseviercp.util.KeyboardUtils;
import com.valronor.elseviercp.util.ProgressHelper;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the content height listener so that each route web view can postpone hiding the
 * progress bar while its content is still laying out.
 */
public class MonographIndicationDetailsFragment extends MonographFragment implements BaseWebView.ContentHeightListener {

    // Key for sectionId arg
    private static final String INDI_SECTION_ID_KEY = "INDICATION_SECTION_ID_KEY";

    // Key for startAtParent arg
    private static final String INDI_IS_START_AT_PARENT_KEY = "INDICATION_IS_START_AT_PARENT_KEY";

    // Key for isOffLabel arg
    private static final String INDI_IS_OFFLABEL_KEY = "INDICATION_IS_OFFLABEL_KEY";

    @Override
    public int getTabPosition() {
        return 4;
    }

    /**
     * List of indications.
     */
    private List<MonoIndi> indications;

    /**
     * List of IndicationRoute objects.
     */
    private List<IndicationRoute> routes;

    /**
     * Helper task for querying DB.
     */
    private DatabaseQueryTask queryTask;

    /**
     * Helper flag to reload data if a running query was cancelled.
     */
    private boolean needsReload = false;

    /**
     * Helper handler for runnable.
     */
    private final Handler handler = new Handler();

    /**
     * Runnable that hides the progress indicator.
     */
    private Runnable refreshRunnable;

    /**
     * Used in query text to sort result set by sort order column.
     */
    private boolean sortEnabled = false;

    /**
     * Android recreates fragments through this public no-argument constructor, so every input has
     * to travel in the arguments bundle.
     */
    public MonographIndicationDetailsFragment() {
        super();
    }

    /**
     * The getters here assume the fragment was created with an arguments bundle; the root search
     * below rewrites this id as it climbs.
     */
    private String getSectionId() {
        return getArguments().getString(INDI_SECTION_ID_KEY);
    }

    private boolean isOffLabel() {
        return getArguments().getBoolean(INDI_IS_OFFLABEL_KEY);
    }

    /**
     * True when the screen should first climb from the given id to its root indication;
     * findRootIndication clears it once the root is found.
     */
    private boolean isStartAtParent() {
        return getArguments().getBoolean(INDI_IS_START_AT_PARENT_KEY);
    }

    /**
     * Query the routes of the indication.
     */
    private void queryRoutes() {
        // Each query method clears the flag, so a reload requested by onPause is consumed as soon
        // as any query in the chain restarts.
        needsReload = false;
        // Each row is one age entry joined to its route, so a route with three age rows yields
        // three rows. Ordering by route id keeps rows of the same route adjacent, which bindViews
        // relies on to show each route heading once.
        String sql = "SELECT mir.Heading, " +
                "mira.Heading as AgeHeading, " +
                "mira.AbbreviatedDescription, " +
                "mir.IndicationRouteSectionId " +
                "FROM monoindirouteage mira " +
                "INNER JOIN monoindiroute mir ON mir.IndicationRouteSectionId = mira.IndicationRouteSectionId " +
                "WHERE mir.indicationsectionid = " + getSectionId() +
                " ORDER BY mir.IndicationRouteSectionId";
        // The callback builds one IndicationRoute per row and then tries to bind; this is the last
        // query in the chain.
        queryTask = new DatabaseQueryTask(getActivity(), 0, "MainDB.db", new DatabaseQueryTask.DatabaseQueryCallback() {
            @Override
            public boolean isStale() {
                return false;
            }

            @Override
            public void onQueryResult(int queryToken, Cursor cursor) {
                routes = new ArrayList<>();
                while (cursor.moveToNext()) {
                    routes.add(new IndicationRoute(cursor));
                }
                bindViews();
            }
        });

        // Add orderby clause to sql string for available sort order column
        if (sortEnabled) {
            // Added as a second sort key, so rows stay grouped by route and the age rows within
            // each route follow sortOrder.
            sql += ", mira.sortOrder";
        }

        queryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sql);
    }

    /**
     * Loads the requested indication together with its direct children; it runs after the sort
     * check, either straight from onCreate or once the root search ends.
     */
    private void queryIndications() {
        needsReload = false;
        // The id is placed into the SQL as written and matches both the indication itself and any
        // row that names it as parent.
        String sql = "SELECT mi.indicationsectionid, mi.notes, mi.parentindicationsectionid, mi.heading FROM monoindi mi WHERE " +
                "mi.indicationsectionid = " + getSectionId() + " or mi.parentindicationsectionid = " + getSectionId();
        queryTask = new DatabaseQueryTask(getActivity(), 0, "MainDB.db", new DatabaseQueryTask.DatabaseQueryCallback() {
            @Override
            public boolean isStale() {
                return false;
            }

            @Override
            public void onQueryResult(int queryToken, Cursor cursor) {
                indications = new ArrayList<>();
                // Zero rows means the id is unknown; failing here also guarantees that bindViews
                // can read index 0.
                if (cursor.getCount() < 1) {
                    throw new RuntimeException("Database query expected to return at least one row for IndicationSectionId " + getSectionId());
                }
                while (cursor.moveToNext()) {
                    // Example: for requested id 12, rows arriving as 40, 12, 41 become 12, 40, 41,
                    // because 12 is inserted at index 0 and the others are appended at the current
                    // size.
                    MonoIndi indi = new MonoIndi(cursor);
                    // The requested indication goes first, ahead of its sub-indications.
                    indications.add(getSectionId().equals(indi.IndicationSectionId) ? 0 : indications.size(), indi);
                }
                // Routes are queried only after indications are stored, so both lists are set when
                // the route callback calls bindViews.
                queryRoutes();
            }
        });

        // Add orderby clause to sql string if column was created
        if (sortEnabled) {
            // Rows are ordered by parent id, so the sub-indications follow their sortOrder. bindViews
            // takes row 0 as the requested indication and every later row as a sub-indication.
            sql += " ORDER BY mi.parentindicationsectionid, mi.sortOrder";
        }

        queryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sql);
    }

    /**
     * Runs from onActivityCreated and from the route query callback. It returns early until the
     * view and both lists exist, so whichever of the two comes last draws the screen.
     */
    private void bindViews() {
        View view = getView();
        if (view == null || indications == null || routes == null) {
            return;
        }
        final Activity activity = getActivity();
        ProgressHelper.showProgressBar(activity);
        // A pending hide from an earlier bind is dropped before the new runnable is made, so the
        // bar stays up for this bind's web views.
        handler.removeCallbacksAndMessages(null);
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                ProgressHelper.hideProgressBar(activity);
            }
        };
        LinearLayout mainContentLayout = (LinearLayout) view.findViewById(android.R.id.content);

        // Create heading layout, title and subtitle
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a root and no attach flag attaches the layout and returns the root
        // itself, so the lookups below search the whole content layout.
        View headingLayout = inflater.inflate(R.layout.indication_name_label_layout, mainContentLayout);

        // Name
        TextView indicationName = (TextView) headingLayout.findViewById(R.id.indication_name_textview);
        indicationName.setText(Html.fromHtml(indications.get(0).Heading));

        // Label
        TextView labelView = (TextView) headingLayout.findViewById(R.id.indication_label_textview);
        labelView.setText(isOffLabel() ? R.string.monograph_indications_offlabel : R.string.monograph_indications_labeled);
        // With no sub-indications, the label shows only when the caller marked this as a root
        // indication; a screen opened from a sub-indication click passes false, so the label is
        // hidden there. With sub-indications, the label always shows.
        if (1 >= indications.size()) {
            if (getArguments() != null && getArguments().getBoolean("INDICATION_IS_ROOT_INDICATION", false)) {
                labelView.setVisibility(View.VISIBLE);
            } else {
                labelView.setVisibility(View.GONE);
            }
        } else {
            labelView.setVisibility(View.VISIBLE);
        }

        // Note
        TextView noteView = (TextView) headingLayout.findViewById(R.id.indication_note_textview);
        // Empty or null notes hide the view; otherwise surrounding whitespace is trimmed before
        // the HTML is parsed.
        if (!TextUtils.isEmpty(indications.get(0).Notes)) {
            noteView.setText(Html.fromHtml(indications.get(0).Notes.trim()));
        } else {
            noteView.setVisibility(View.GONE);
        }

        // Create routes page
        for (int routePosition = 0; routePosition < routes.size(); routePosition++) {

            IndicationRoute route = routes.get(routePosition);
            // Inflated without attaching so it can be filled in before addView.
            View routeItemLayout = inflater.inflate(R.layout.indication_details_item_layout, mainContentLayout, false);

            //heading view
            TextView headingView = (TextView) routeItemLayout.findViewById(R.id.indication_detail_route_heading_textview);
            headingView.setText(Html.fromHtml(route.heading));

            // check if route heading is the same as the one before and hide it
            if (routes.indexOf(route) > 0) {
                String previousRouteSectionId = routes.get(routes.indexOf(route) - 1).routeSectionId;
                if (route.routeSectionId.equals(previousRouteSectionId)) {
                    headingView.setVisibility(View.GONE);
                }
            }

            // initialize route age heading
            BaseWebView ageHeadingView = (BaseWebView) routeItemLayout.findViewById(R.id.indication_detail_age_heading);
            // Each web view reports its height changes, which restart the delayed progress bar
            // hide in onContentHeightChanged.
            ageHeadingView.setContentHeightListener(this);
            // The asset base URL lets the styled HTML resolve relative references against the app
            // assets.
            ageHeadingView.loadDataWithBaseURL("file:///android_asset/", KeyboardUtils.buildStyledHtml("DoseLimits", route.ageHeading),
                    "text/html", "UTF-8", null);

            // initialize route description
            BaseWebView descriptionView = (BaseWebView) routeItemLayout.findViewById(R.id.indication_detail_age_dosage_description_textview);
            descriptionView.setContentHeightListener(this);
            descriptionView.loadDataWithBaseURL("file:///android_asset/", KeyboardUtils.buildStyledHtml("DoseLimits", route.abbreviatedDescription),
                    "text/html", "UTF-8", null);

            // add view to the main layout
            mainContentLayout.addView(routeItemLayout);
        }

        // Create sub-indications page
        for (int indicationPosition = 1; indicationPosition < indications.size(); indicationPosition++) {

            // The loop starts at index 1 because index 0 holds the requested indication already
            // shown in the heading.
            final MonoIndi indi = indications.get(indicationPosition);
            View indicationItemLayout = inflater.inflate(R.layout.monograph_indications_listview_item, mainContentLayout, false);

            // Description view
            TextView descriptionView = (TextView) indicationItemLayout.findViewById(R.id.indications_item_text);
            descriptionView.setText(Html.fromHtml(indi.Heading));
            // Add onClick listener to start new fragment of indication details
            descriptionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records which child was chosen, tagged labeled or off-label, with the child
                    // id as the entity dimension.
                    HitBuilders.EventBuilder eventBuilder = AnalyticsTracker.newEventBuilder();

                    eventBuilder.setCategory(getString(R.string.ga_category_monographs)).setAction(getString(R.string.ga_action_selectIndication)).setLabel(
                            isOffLabel() ? getString(R.string.ga_label_offLabel) : getString(R.string.ga_label_labeled)).setCustomDimension(
                            getResources().getInteger(R.integer.ga_dimension_entityId), indi.IndicationSectionId);

                    AnalyticsTracker.sendEvent(getActivity(), eventBuilder);
                    // The child opens in a fresh fragment with start-at-parent false, so that
                    // child is shown directly, and the off-label choice is carried over. The
                    // parent fragment must be a MonographContainerFragment for the replacement
                    // cast.
                    MonographIndicationDetailsFragment newIndicationDetailsFragment = new MonographIndicationDetailsFragment();
                    Bundle args = new Bundle();
                    args.putString(INDI_SECTION_ID_KEY, indi.IndicationSectionId);
                    args.putBoolean(INDI_IS_START_AT_PARENT_KEY, false);
                    args.putBoolean(INDI_IS_OFFLABEL_KEY, isOffLabel());
                    args.putBoolean("INDICATION_IS_ROOT_INDICATION", false);
                    ((MonographContainerFragment) getParentFragment()).replaceFragment(newIndicationDetailsFragment, args, true);
                }
            });

            // add view to main layout
            mainContentLayout.addView(indicationItemLayout);
        }

        // In case the previous queries succeeded but there are no routes, start the hide progress handler.
        if (routes.size() == 0) {
            // Without routes, no web view will report a height, so the hide is posted now rather
            // than waiting for one.
            handler.post(refreshRunnable);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Covers the case where the queries finished before the view was ready.
        bindViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Queries begin only inside the column check callback, so sortEnabled is settled before
        // any SQL is built.
        super.onCreate(savedInstanceState);

        // Determine whether sort ranking column exists in database
        new ColumnExistsTask(getActivity(), new ColumnExistsTask.ColumnExistsListener() {

            @Override
            public void onResult(boolean result) {

                // Store whether sort order column exists
                sortEnabled = result;

                // Sort order column is missing
                if (!sortEnabled) {
                    // The host activity is cast to MainActivity whenever the column is missing;
                    // loading still goes on afterwards, only without the sort clauses.
                    ActivityStateHelper.showSortOrderUnavailableDialog(getActivity(), ((MainActivity) getActivity()).navigator);
                }

                // Retrieve indications
                if (isStartAtParent()) {
                    // Recursively retrieve parent indications until root is found (represented as the indication with no parent)
                    MonographIndicationDetailsFragment.this.findRootIndication(getSectionId(), 0); // 0 recursion count
                } else {
                    queryIndications();
                }
            }

        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "monoindi", "SortOrder"); // Table, column
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.monograph_indication_details_fragment, container, false);
    }

    @Override
    public void onPause() {
        // A query cancelled here leaves the chain unfinished, so needsReload marks it for a
        // restart on resume.
        if (queryTask != null && queryTask.getStatus() == AsyncTask.Status.RUNNING) {
            queryTask.cancel(true);
            needsReload = true;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_IndicationsDetail));

        // Refresh content if needed
        if(needsReload) {
            // The root search stores each parent id and clears start-at-parent in the arguments,
            // so a restart continues from the last id it reached.
            if (isStartAtParent()) {
                // Recursively retrieve parent indications until root is found (represented as the indication with no parent)
                MonographIndicationDetailsFragment.this.findRootIndication(getSectionId(), 0); // 0 recursion count
            } else {
                queryIndications();
            }
        }

        // The listener sends one scroll-end event and then removes itself; onResume adds it again,
        // so at most one event is sent per resume.
        final CustomScrollView scrollView = (CustomScrollView) getView().findViewById(R.id.monograph_indication_detail_scrollview);
        scrollView.setScrollListener(new CustomScrollView.ScrollListener() {

            @Override
            public void onScrollEnd() {
                // Track screen scroll to end
                HitBuilders.EventBuilder eventBuilder = AnalyticsTracker.newEventBuilder();
                eventBuilder.setAction(getString(R.string.ga_action_moreResults)).setCustomDimension(
                        getResources().getInteger(R.integer.ga_dimension_entityId), getSectionId());
                AnalyticsTracker.sendEvent(getActivity(), eventBuilder);
                scrollView.setScrollListener(null);
            }
        });
    }

    /**
     * Writes into the arguments bundle so that the id survives a restart of the query chain.
     */
    private void setSectionId(String sectionId) {
        getArguments().putString(INDI_SECTION_ID_KEY, sectionId);
    }

    private void setStartAtParent(boolean startAtParent) {
        getArguments().putBoolean(INDI_IS_START_AT_PARENT_KEY, startAtParent);
    }

    /**
     * Retrieve the root parent indication of given indication
     * @param sectionId Section id of parent or root indication to start search
     * @param recursionCount Number of parent lookups already done
     */
    private void findRootIndication(final String sectionId, final int recursionCount) {

        // Each step is one query. Counts 0 through 19 proceed, so a chain deeper than 20 lookups,
        // or a loop of parents, throws.
        needsReload = false;
        if (recursionCount >= 20) {
            throw new RuntimeException("Recursive indication parent retrieve mQueryTask assumed to be stuck in a loop (IndicationSectionId " + sectionId + ")");
        }
        String sql = "SELECT mi.indicationsectionid, mi.parentindicationsectionid FROM monoindi mi WHERE mi.indicationsectionid = " + sectionId;
        queryTask = new DatabaseQueryTask(getActivity(), 0, "MainDB.db", new DatabaseQueryTask.DatabaseQueryCallback() {

            @Override
            public boolean isStale() {
                return false;
            }

            @Override
            public void onQueryResult(int queryToken, Cursor cursor) {
                // A missing or duplicated id stops the walk with an exception.
                if (cursor.getCount() != 1) {
                    throw new RuntimeException("Database query expected to return one row only for IndicationSectionId " + sectionId);
                }
                cursor.moveToFirst();
                String parentIndicationSectionId = cursor.getString(cursor.getColumnIndex("ParentIndicationSectionId"));

                // A null or empty parent marks the root. Example: starting at 30, whose parent is
                // 12, and 12 having no parent, the walk queries 30 and then 12, stores 12 as the
                // section id, and loads 12 with its children.
                if (TextUtils.isEmpty(parentIndicationSectionId)) {
                    // Retrieved the root indication section, can now proceed to retrieve the indications using that root indication id
                    setStartAtParent(false);
                    queryIndications();
                } else {
                    // More parent indications, keep searching
                    MonographIndicationDetailsFragment.this.setSectionId(parentIndicationSectionId);
                    MonographIndicationDetailsFragment.this.findRootIndication(parentIndicationSectionId, recursionCount + 1);
                }
            }
        });

        // Add orderby clause to sql string if column was created
        if (sortEnabled) {
            // The query can only succeed with one row, so this ordering does not change the
            // result.
            sql = sql + " ORDER BY mi.sortOrder";
        }

        queryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sql);
    }

    @Override
    public void onContentHeightChanged(WebView view) {
        // Each height change cancels the pending hide and reschedules it, so the bar hides 250 ms
        // after the last change from any web view.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(refreshRunnable, 250);
    }

    /**
     * Holds one joined route and age row; its fields are read by the column names and aliases
     * selected in queryRoutes.
     */
    private static class IndicationRoute {

        public String heading;
        public String ageHeading;
        public String abbreviatedDescription;
        public String routeSectionId;

        public IndicationRoute(Cursor cursor) {
            heading = readColumn(cursor, "Heading");
            ageHeading = readColumn(cursor, "AgeHeading");
            routeSectionId = readColumn(cursor, "IndicationRouteSectionId");
            abbreviatedDescription = readColumn(cursor, "AbbreviatedDescription");
        }

        /**
         * Returns the column as text; columnName must match a selected column or alias.
         */
        private static String readColumn(Cursor cursor, String columnName) {
            return cursor.getString(cursor.getColumnIndex(columnName));
        }
    }
}
