/*
 * Lists the distinct generic products that belong to the monograph passed in the arguments, and
 * opens the product list for the one tapped. onCreateView reads the Monograph once, and onResume
 * runs an asynchronous query keyed by its CpNum. onQueryResult binds the result to a fresh
 * SimpleCursorAdapter. onItemClick reads the name and GpcId from the tapped row, logs an analytics
 * event and replaces this fragment with HowSuppliedProductsFragment, which takes those two values.
 * isStale answers the query callback's staleness check with whether the view is gone.
 */
package com.valronor.elseviercp.ui.search.monograph;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.pojo.Monograph;
import com.valronor.elseviercp.tasks.DatabaseQueryTask;
import com.valronor.elseviercp.tasks.DatabaseQueryTask.DatabaseQueryCallback;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.google.android.gms.analytics.HitBuilders.EventBuilder;

public class HowSuppliedListFragment extends MonographTypeFragment implements DatabaseQueryCallback, AdapterView.OnItemClickListener {
    // member variables
    private Monograph argumentMonograph;

    @Override
    protected void refreshContent() {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (parent.getAdapter() instanceof SimpleCursorAdapter) {
            Cursor genericCursor = ((SimpleCursorAdapter) parent.getAdapter()).getCursor();
            // The adapter's cursor is shared by all rows, so it must be moved to the tapped
            // position before any column is read.
            genericCursor.moveToPosition(position);
            int nameColumn = genericCursor.getColumnIndex("GenericProductName");
            int codeColumn = genericCursor.getColumnIndex("GpcId");
            String name = genericCursor.getString(nameColumn);
            String gpcId = genericCursor.getString(codeColumn);

            EventBuilder event = AnalyticsTracker.newEventBuilder();

            event.setCategory(getString(R.string.ga_category_monographs))
                    .setAction(getString(R.string.ga_action_selectProduct))
                    .setLabel(name)
                    .setCustomDimension(this.getResources().getInteger(R.integer.ga_dimension_entityId),  gpcId);

            AnalyticsTracker.sendEvent(getActivity(), event);

            HowSuppliedProductsFragment fragment = new HowSuppliedProductsFragment();

            Bundle args = new Bundle();
            // These two keys are the ones HowSuppliedProductsFragment reads in its onCreateView,
            // for the header text and for the product query.
            args.putString( "GENERIC_PRODUCT_NAME_KEY", name );
            args.putString( "GPC_ID_KEY", gpcId );
            // The new fragment gets its arguments through the host together with the true flag,
            // rather than through setArguments here.
            host.replaceFragment( fragment, args, true );
        }
    }

    @Override
    public void onQueryResult( int token, Cursor resultsCursor ) {
        // Each result builds a new adapter, so every resume replaces the list and closes the
        // cursor of the one before.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter( getActivity(), R.layout.monograph_list_item, resultsCursor, new String[] { "GenericProductName" } , new int[] { R.id.monograph_list_item_text }, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER );
        ListView listView = ( ListView ) getView().findViewById( R.id.monograph_how_supplied_list_listview );
        // Order matters: the old adapter must still be on the list for closeCursor to find it.
        closeCursor( listView );
        listView.setAdapter( adapter );
        listView.setOnItemClickListener( this );
    }

    /**
     * changeCursor(null) closes the adapter's current cursor and detaches it. When the list has no
     * adapter yet, as on the first result, it does nothing.
     */
    private void closeCursor( ListView listView ) {
        if ( listView.getAdapter() != null ) {
            ( ( SimpleCursorAdapter ) listView.getAdapter() ).changeCursor( null );
        }
    }

    @Override
    public void onDestroyView() {
        // The list is queried again on the next resume.
        closeCursor( ( ListView ) getView().findViewById( R.id.monograph_how_supplied_list_listview ) );
        super.onDestroyView();
    }

    @Override
    public boolean isStale() {
        return getView() == null;
    }

    @Override
    public int getTabPosition() {
        return 24;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);
        // The superclass may hand back an existing view; only a fresh inflate reads the arguments,
        // so argumentMonograph is set once per created view.
        if (null == fragmentView) {
            fragmentView = inflater.inflate(R.layout.monograph_how_supplied_list_fragment, container, false);

            Bundle arguments = getArguments();

            // The arguments must carry a Monograph under MONOGRAPH_KEY, because onResume
            // dereferences its CpNum with no null check.
            argumentMonograph = (Monograph) arguments.getSerializable("MONOGRAPH_KEY");
        }
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_HowSuppliedList));

        // launch db query
        String queryStatement = "SELECT DISTINCT GpcId _id, GpcId, GenericProductName FROM Product WHERE CpNum = " + argumentMonograph.CpNum + " ORDER BY GenericProductName";
        // The query aliases GpcId as _id because cursor adapters need an _id column. DISTINCT
        // folds products that share a GpcId into one row, sorted by name.
        DatabaseQueryTask genericQueryTask = new DatabaseQueryTask(getActivity(),0,"MainDB.db",this );
        // THREAD_POOL_EXECUTOR lets this query run alongside other tasks instead of queueing
        // behind them.
        genericQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queryStatement);
        getView().requestFocus();
    }
}
