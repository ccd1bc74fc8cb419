/*
 * Fills a monograph overview screen. The description is written straight into a WebView, while the
 * classification hierarchy and the US drug names come from two background queries against
 * MainDB.db; their cursors return through onQueryResult and are told apart by request id.
 * refreshContent starts all three loads, using the inherited monograph and the containers found in
 * onCreateView, so it must run after the view exists. onPause cancels any query still pending and
 * sets restoreQueries, and onResume then reloads everything.
 */
package com.valronor.elseviercp.ui.search.monograph;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.tasks.DatabaseQueryTask;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.valronor.elseviercp.util.KeyboardUtils;

public class MonographOverviewFragment extends MonographTypeFragment implements
        DatabaseQueryTask.DatabaseQueryCallback, View.OnClickListener {

    /**
     * Each task field is non-null only while its query is pending: it is set when the query starts
     * and cleared in onQueryResult or onPause.
     */
    DatabaseQueryTask classificationsTask;
    DatabaseQueryTask drugNamesTask;

    /**
     * Both containers come from onCreateView, and onQueryResult rebuilds them from scratch on
     * every result.
     */
    ViewGroup classificationsContainer, drugNamesContainer;

    /**
     * Request ids are handed to DatabaseQueryTask and come back in onQueryResult, where they
     * select the container a cursor fills.
     */
    private final static int REQUEST_CLASS = 0x01;
    private final static int REQUEST_NAME = 0x02;

    /**
     * Set by onPause only when it had to cancel a pending query; refreshContent clears it.
     */
    private boolean restoreQueries = false;

    public MonographOverviewFragment() {
    }

    private void loadClassifications() {
        // Cancelling any earlier task before starting a new one means only one classification
        // query is tracked at a time.
        if (classificationsTask != null) {
            classificationsTask.cancel(true);
            classificationsTask = null;
        }

        // Each row is one classification path for this CpNum; onQueryResult reads the columns from
        // Parent2 onward plus ConceptName.
        String query = "SELECT Parent1, Parent2, Parent3, Parent4, Parent5, Parent6, ConceptName FROM MonographClassification WHERE CpNum = "
                + monograph.CpNum + ";";
        classificationsTask = new DatabaseQueryTask(getActivity(), REQUEST_CLASS, "MainDB.db", this);

        // THREAD_POOL_EXECUTOR lets this query and the drug-names query run in parallel instead of
        // queuing on AsyncTask's serial default.
        classificationsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
    }

    private void loadDescription() {
        String description = monograph.Description;
        String htmlString = KeyboardUtils.buildStyledHtml("", description);

        // getView() is non-null only while the fragment has a view, so this runs only after
        // onCreateView.
        WebView webview = (WebView) getView().findViewById(R.id.monograph_overview_expanded_description_webview);
        // The asset base URL lets relative references in the generated HTML resolve to files
        // bundled in the app's assets.
        webview.loadDataWithBaseURL("file:///android_asset/", htmlString, "text/html", "UTF-8", null);
    }

    private void loadDrugNames() {
        if (drugNamesTask != null) {
            drugNamesTask.cancel(true);
            drugNamesTask = null;
        }

        String query = "SELECT BrandedNameStubName FROM BrandedNameStub WHERE CpNum = " + monograph.CpNum + ";";
        drugNamesTask = new DatabaseQueryTask(getActivity(), REQUEST_NAME, "MainDB.db", this);

        drugNamesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
    }

    @Override
    public void onQueryResult(int id, Cursor results) {
        // The inflater comes from the activity, so the fragment must still be attached when a
        // result arrives.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        switch (id) {
            case REQUEST_CLASS:
                // Clearing the field marks the query finished, so a later onPause neither cancels
                // it nor asks for a reload.
                classificationsTask = null;
                // Removing old children first stops a repeated refresh from adding a second header
                // and duplicate rows.
                classificationsContainer.removeAllViews();

                // Add header
                View classificationsHeader = inflater.inflate(R.layout.monograph_section_header_textview, null);
                TextView classificationsHeaderText = (TextView) classificationsHeader
                        .findViewById(R.id.monograph_section_header_textview);
                classificationsHeaderText.setText(R.string.monograph_classifications_title);
                classificationsContainer.addView(classificationsHeader);

                // Each row becomes a nested chain of views. For example, with Parent2 "A", Parent3
                // "B", Parent4 null and ConceptName "C", the chain is A, then B inside it, then C
                // inside B; B and C show the child-link icon, and Parent5 and Parent6 are never
                // read.
                while (results.moveToNext()) {
                    ViewGroup nameLayout;

                    // Create top level
                    ViewGroup view = (ViewGroup) inflater.inflate(R.layout.product_detail_classification_layout, null);

                    TextView nameTextView = (TextView) view
                            .findViewById(R.id.product_detail_classification_name);
                    // Parent2 is the top level and is never skipped, unlike the deeper levels; its
                    // child-link icon keeps the layout's default visibility.
                    nameTextView.setText(results.getString(results.getColumnIndex("Parent2")));

                    // nameLayout always points at the innermost name layout built so far. Each new
                    // level is added into it and then takes its place, so the depth equals the
                    // number of non-null parents plus ConceptName.
                    nameLayout = (ViewGroup) view.findViewById(R.id.product_detail_classification_name_layout);

                    // when Parent3 exists, create a layer for it
                    String parent3Text = results.getString(results.getColumnIndex("Parent3"));

                    // A null column ends the chain: deeper columns are not read, so if Parent3 is
                    // null any Parent4 value is not shown.
                    if (parent3Text != null) {
                        ViewGroup parent3Layout = (ViewGroup) inflater.inflate(
                                R.layout.product_detail_classification_layout, null);
                        View gotoIcon = parent3Layout
                                .findViewById(R.id.product_detail_classification_childlink_icon);
                        gotoIcon.setVisibility(View.VISIBLE);

                        TextView parent3TextView = (TextView) parent3Layout
                                .findViewById(R.id.product_detail_classification_name);
                        parent3TextView.setText(parent3Text);

                        nameLayout.addView(parent3Layout);
                        nameLayout = (ViewGroup) parent3Layout
                                .findViewById(R.id.product_detail_classification_name_layout);

                        // when Parent4 exists, create a layer for it
                        String parent4Text = results.getString(results.getColumnIndex("Parent4"));

                        if (parent4Text != null) {
                            ViewGroup parent4Layout = (ViewGroup) inflater.inflate(
                                    R.layout.product_detail_classification_layout, null);
                            gotoIcon = parent4Layout
                                    .findViewById(R.id.product_detail_classification_childlink_icon);
                            gotoIcon.setVisibility(View.VISIBLE);

                            TextView parent4TextView = (TextView) parent4Layout
                                    .findViewById(R.id.product_detail_classification_name);
                            parent4TextView.setText(parent4Text);

                            nameLayout.addView(parent4Layout);
                            nameLayout = (ViewGroup) parent4Layout
                                    .findViewById(R.id.product_detail_classification_name_layout);

                            // when Parent5 exists, create a layer for it
                            String parent5Text = results.getString(results.getColumnIndex("Parent5"));

                            if (parent5Text != null) {
                                ViewGroup parent5Layout = (ViewGroup) inflater.inflate(
                                        R.layout.product_detail_classification_layout, null);
                                gotoIcon = parent5Layout
                                        .findViewById(R.id.product_detail_classification_childlink_icon);
                                gotoIcon.setVisibility(View.VISIBLE);

                                TextView parent5TextView = (TextView) parent5Layout
                                        .findViewById(R.id.product_detail_classification_name);
                                parent5TextView.setText(parent5Text);

                                nameLayout.addView(parent5Layout);
                                nameLayout = (ViewGroup) parent5Layout
                                        .findViewById(R.id.product_detail_classification_name_layout);

                                // when Parent6 exists, create a layer for it
                                String parent6Text = results.getString(results.getColumnIndex("Parent6"));

                                if (parent6Text != null) {
                                    ViewGroup parent6Layout = (ViewGroup) inflater.inflate(
                                            R.layout.product_detail_classification_layout, null);
                                    gotoIcon = parent6Layout
                                            .findViewById(R.id.product_detail_classification_childlink_icon);
                                    gotoIcon.setVisibility(View.VISIBLE);

                                    TextView parent6TextView = (TextView) parent6Layout
                                            .findViewById(R.id.product_detail_classification_name);
                                    parent6TextView.setText(parent6Text);

                                    nameLayout.addView(parent6Layout);
                                    nameLayout = (ViewGroup) parent6Layout
                                            .findViewById(R.id.product_detail_classification_name_layout);
                                }
                            }
                        }
                    }

                    // ConceptName is always added as the innermost layer
                    ViewGroup conceptNameTextLayout = (ViewGroup) inflater.inflate(
                            R.layout.product_detail_classification_layout, null);
                    // ConceptName goes into whichever layout nameLayout holds at this point, so it
                    // sits under the deepest non-null parent, or directly under Parent2 when
                    // Parent3 is null.
                    View conceptNameImageView = conceptNameTextLayout
                            .findViewById(R.id.product_detail_classification_childlink_icon);
                    conceptNameImageView.setVisibility(View.VISIBLE);

                    TextView conceptNameTextView = (TextView) conceptNameTextLayout
                            .findViewById(R.id.product_detail_classification_name);
                    conceptNameTextView.setText(results.getString(results.getColumnIndex("ConceptName")));

                    nameLayout.addView(conceptNameTextLayout);

                    classificationsContainer.addView(view);
                    // A gap view follows each classification block to separate consecutive rows.
                    View space = inflater.inflate(R.layout.gap_view, null);
                    classificationsContainer.addView(space);

                }
                break;

            case REQUEST_NAME:
                // Clearing the field and emptying the container here serve the same purpose as in
                // the classification branch.
                drugNamesTask = null;
                drugNamesContainer.removeAllViews();

                // Add header
                View drugNamesHeader = inflater.inflate(R.layout.monograph_section_header_textview, null);
                TextView drugNamesHeaderText = (TextView) drugNamesHeader
                        .findViewById(R.id.monograph_section_header_textview);
                drugNamesHeaderText.setText(R.string.monograph_us_drug_names_title);
                drugNamesContainer.addView(drugNamesHeader);

                // One content TextView is added per branded name, in cursor order, below the
                // header.
                while (results.moveToNext()) {
                    String drugName = results.getString(results.getColumnIndex("BrandedNameStubName"));
                    View view = inflater.inflate(R.layout.monograph_section_content_textview, null);
                    TextView tv = (TextView) view.findViewById(R.id.monograph_section_content_textview);
                    tv.setText(drugName);
                    drugNamesContainer.addView(view);
                }
                break;
        }
    }

    @Override
    protected void refreshContent() {
        // The flag is cleared first because a full reload is about to start, so no pending restore
        // is left.
        restoreQueries = false;

        loadDescription();
        loadClassifications();
        loadDrugNames();
    }

    @Override
    public boolean isStale() {
        // Stale means the fragment has no view, so the containers and WebView that a result would
        // fill are no longer shown.
        return (getView() == null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container lookups are cached here and refreshed every time the view is recreated.
        View view = inflater.inflate(R.layout.monograph_overview_expanded_fragment, container, false);

        classificationsContainer = (ViewGroup) view
                .findViewById(R.id.monograph_overview_expanded_classifications_content);
        drugNamesContainer = (ViewGroup) view.findViewById(R.id.monograph_overview_expanded_us_drug_names_content);

        return view;
    }

    @Override
    public void onPause() {
        // Either query still pending sets restoreQueries, and onResume then reruns all three
        // loads, including the description.
        if (classificationsTask != null) {
            classificationsTask.cancel(true);
            classificationsTask = null;

            restoreQueries = true;
        }
        if (drugNamesTask != null) {
            drugNamesTask.cancel(true);
            drugNamesTask = null;

            restoreQueries = true;
        }
        super.onPause();
    }

    @Override
    public int getTabPosition() {
        return -1;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A reload happens here only when onPause interrupted a query; a resume after both queries
        // finished re-runs nothing.
        if (restoreQueries) {
            refreshContent();

        }
        AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_MonographOverview));
    }
}
