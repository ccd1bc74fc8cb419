/*
 * Lists the administration routes stored for the current monograph and opens a detail fragment for
 * the route tapped. Every resume calls refreshContent, which runs a MonoAdminDetail query on a
 * thread-pool AsyncTask filtered by the monograph's CpNum and MonographType. The task hands its
 * cursor to onQueryResult, which binds it to the list through an inner CursorAdapter. A tap reads
 * RouteName and RouteDetail from the tapped row, sends an analytics event, and swaps the parent's
 * subfragment container to the detail fragment with both strings as arguments. onPause cancels a
 * query still running.
 */
package com.valronor.elseviercp.ui.search.monograph;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.tasks.DatabaseQueryTask;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.google.android.gms.analytics.HitBuilders;

public class AdministrationListFragment extends MonographTypeFragment implements DatabaseQueryTask.DatabaseQueryCallback, AdapterView.OnItemClickListener {

	/**
	 * Latest query task, kept so onPause can cancel it while it runs.
	 */
	private DatabaseQueryTask queryTask;

	@Override
	public void onQueryResult(int queryId, Cursor data) {
		View v = getView();

		// The click listener is set again on each result, so the list responds to taps only after
		// the first query returns.
		ListView lv = (ListView) v.findViewById(R.id.monograph_administration_listview);
		lv.setOnItemClickListener(this);

		// Each result installs a new adapter over the returned cursor and replaces the previous
		// one, whose cursor is closed.
		if (lv.getAdapter() != null) {
			((CursorAdapter) lv.getAdapter()).changeCursor(null);
		}
		AdministrationRouteAdapter adapter = new AdministrationRouteAdapter(getActivity(), data, false);
		lv.setAdapter(adapter);
	}

	@Override
	protected void refreshContent() {
		// rowid is aliased to _id because CursorAdapter requires an _id column; the two monograph
		// fields are placed directly into the SQL text.
		String query = "SELECT rowid _id, * FROM MonoAdminDetail WHERE CpNum = " + monograph.CpNum + " and MonographType = " + monograph.MonographType + ";";
		// Query id 0 and the database file name go to the task, with this fragment as the callback
		// that receives the cursor.
		queryTask = new DatabaseQueryTask(getActivity(), 0, "MainDB.db", this);
		queryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.monograph_administration_list_fragment, container, false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		if (parent.getAdapter() instanceof AdministrationRouteAdapter) {
			Cursor cursor = ((AdministrationRouteAdapter) parent.getAdapter()).getCursor();
			// The cursor is moved to the tapped row before its columns are read, since the adapter
			// maps list positions to cursor rows one to one.
			cursor.moveToPosition(position);

			String route = cursor.getString(cursor.getColumnIndex("RouteName"));
			String detail = cursor.getString(cursor.getColumnIndex("RouteDetail"));
			
			HitBuilders.EventBuilder eventBuilder = AnalyticsTracker.newEventBuilder();
			// The label is the route name, and two custom dimensions, whose indexes come from
			// integer resources, carry the monograph type and CpNum.
			eventBuilder.setCategory(getString(R.string.ga_category_monographs))
					.setAction(getString(R.string.ga_action_selectAdministration))
					.setLabel(route)
					.setCustomDimension(getResources().getInteger(R.integer.ga_dimension_monographType), monograph.MonographType)
					.setCustomDimension(getResources().getInteger(R.integer.ga_dimension_entityId), monograph.CpNum);
			AnalyticsTracker.sendEvent(getActivity(), eventBuilder);

			// Display detail for route tapped
			Bundle b = new Bundle();
			b.putString("ADMINISTRATION_ROUTE_NAME", route);
			b.putString("ADMINISTRATION_ROUTE_DETAIL", detail);

			Fragment f = new AdministrationDetailFragment();
			f.setArguments(b);

			// Replaces the container's subfragment container in its child manager and adds the change
			// to the back stack, so going back shows the list again.
			getParentFragment().getChildFragmentManager().beginTransaction().replace(R.id.subfragment_container, f, AdministrationDetailFragment.TAG)
					.addToBackStack("innerFragmenTransactionTag").commit();
		}
	}

	@Override
	public void onPause() {
		// If the query is still executing, cancel it
		if (queryTask != null && queryTask.getStatus() == AsyncTask.Status.RUNNING) {
			queryTask.cancel(true);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_AdministrationList));
		// The list is re-queried on every resume, so returning from the detail screen or the
		// background reloads it.
		refreshContent();
		// The root view takes focus once the query has started.
		getView().requestFocus();
	}

	@Override
	public int getTabPosition() {
		return 5;
	}

	@Override
	public boolean isStale() {
		// The fragment counts as stale when it has no view, either because none was created yet or
		// because it was destroyed.
		return getView() == null;
	}

	/**
	 * Each row reuses the pharmacokinetics child layout and shows only that row's RouteName.
	 */
	private class AdministrationRouteAdapter extends CursorAdapter {
		public AdministrationRouteAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView textView = (TextView) view.findViewById(R.id.pharmacokinetics_childview_text);

			int routeIndex = cursor.getColumnIndex("RouteName");
			String routeName = cursor.getString(routeIndex);
			textView.setText(routeName);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return inflater.inflate(R.layout.monograph_pharmacokinetics_listview_childview, null);
		}
	}
}
