/*
 * Shows the adverse reactions for the monographs passed in the fragment's arguments, as a list
 * with an empty view, a sort label and removable filter chips. onResume calls runQuery, which
 * cancels any unfinished query and builds SQL from the monographs and the selected sort and filter
 * options. Those options live in the shared SortFilter singleton, so changes made elsewhere apply
 * on the next run. The DatabaseQueryTask result comes back through onQueryResult to showResults,
 * which rebuilds the chips, fills or updates the adapter, swaps the empty view and list, and puts
 * the reaction count in the action bar. Deleting a chip or calling trackFilterAnalytics also
 * reruns the query.
 */
package com.valronor.elseviercp.ui.adr;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.adapter.AdverseReactionAdapter;
import com.valronor.elseviercp.pojo.MonographSearchObject;
import com.valronor.elseviercp.pojo.adr.AdverseReaction;
import com.valronor.elseviercp.pojo.adr.SortFilter;
import com.valronor.elseviercp.tasks.DatabaseQueryTask;
import com.valronor.elseviercp.ui.base.BaseFragment;
import com.valronor.elseviercp.util.ActionBarStyler;
import com.valronor.elseviercp.util.AdrQueryBuilder;
import com.valronor.elseviercp.util.AnalyticsTracker;

import java.util.ArrayList;

/**
 * Fragment showing the adverse reaction report for the bundled monographs
 */
public class AdrReportFragment extends BaseFragment
		implements DatabaseQueryTask.DatabaseQueryCallback, AdapterView.OnItemClickListener
{
	public static final String TAG = AdrReportFragment.class.getName();

	//members with default (package) level access
	ArrayList<MonographSearchObject> monographs;

	/**
	 * Async task to run an asynchronous query against the local database
	 */
	private DatabaseQueryTask queryTask;

	/**
	 * Helper method to return the ListAdapter (if it exists)
	 *
	 * @return The adapter if it exists. null otherwise
	 */
	private AdverseReactionAdapter getListAdapter()
	{
		// Yields null both when the list view can't be found and before the first showResults has
		// attached an AdverseReactionAdapter, so callers read null as "no results shown yet".
		ListView lv = getListView();
		if (lv == null) return null;
		ListAdapter la = lv.getAdapter();
		if (!(la instanceof AdverseReactionAdapter)) return null;
		return (AdverseReactionAdapter) la;
	}

	/**
	 * Run the query to load adverse reactions from the database
	 *
	 * @return true if a query was started
	 */
	private boolean runQuery()
	{
		// With no monographs there is nothing to query, and the list keeps whatever it already
		// shows.
		if(monographs == null || monographs.isEmpty())
		{
			return false;
		}

		// Asks any unfinished earlier task to cancel before the field is replaced, so only the
		// newest query is tracked here.
		cancelTask(queryTask);
		// The query id 0 is passed back to onQueryResult, which ignores it because this fragment
		// runs only one kind of query.
		queryTask = new DatabaseQueryTask(getActivity(), 0, "MainDB.db", this);

		// The sort and filter selections are read fresh on every run, so a chip deletion or dialog
		// change is picked up the next time this runs.
		SortFilter sortFilterSettings = SortFilter.getInstance(getActivity());
		String query = AdrQueryBuilder.buildQuery(monographs,
				sortFilterSettings.sortOptions.getSelected(),
				sortFilterSettings.allFilterOptions.getSelected());
		// The serial executor runs queued tasks one at a time in submission order.
		queryTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, query);

		return true;
	}

	/**
	 * These lookups go through getView() on each call, so they are only usable while the
	 * fragment's view exists.
	 */
	private TextView getEmptyTextView()
	{
		return (TextView) this.getView().findViewById(R.id.empty_text);
	}

	private View getEmptyView()
	{
		return this.getView().findViewById(R.id.empty_view);
	}

	private ListView getListView()
	{
		return (ListView) this.getView().findViewById(R.id.listView);
	}

	/**
	 * Show a dialog to allow the user to edit sorting/filtering options.
	 */
	private void showRefineDialog()
	{
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		ReportFiltersFragment dialog = new ReportFiltersFragment();
		// Setting the target fragment gives the dialog a reference back to this report fragment.
		dialog.setTargetFragment(this, 0);
		dialog.show(fragmentManager, "dialog");
	}

	/**
	 * Update the title bar with the number of reactions in the list
	 */
	private void updateActionBarTitle()
	{
		ActionBar ab = getActionBar();
		if (ab == null) return;

		// The count comes from the adapter's cursor, so the title tracks the latest result. For
		// example, a count of 1 gets the single suffix, while 0 or 5 get the plural suffix.
		if (getListAdapter() != null)
		{
			int cursorCount = getListAdapter().getCursorCount();
			if (cursorCount == 1)
			{
				ActionBarStyler.setTitle(ab, String.valueOf(cursorCount) + getActivity().getString(R.string.adr_view_single_reaction_suffix));
			}
			else
			{
				ActionBarStyler.setTitle(ab, String.valueOf(cursorCount) + getActivity().getString(R.string.adr_view_multiple_reactions_suffix));
			}
		}
		else
		{
			// Before any result has been shown there is no count, so the title is blanked.
			ActionBarStyler.setTitle(ab, "");
		}
	}

	/**
	 * Configure the "active filters" section
	 */
	private void updateActiveFilters()
	{
		final SortFilter sortFilter = SortFilter.getInstance(getActivity());
		final View fragmentRootView = getView();

		final ViewGroup filtersContainer = (ViewGroup) fragmentRootView.findViewById(R.id.adr_report_current_filters_contentview);
		// Chips are rebuilt from scratch on every call, so repeated results don't stack duplicate
		// chips.
		filtersContainer.removeAllViews();

		// A chip is added only for a filter whose selected option title is not "All". Incidence,
		// severity and onset are each checked the same way.
		if (!sortFilter.allFilterOptions.filterIncidenceOptions.getSelected().getTitle().equals("All"))
		{
			//add the filter view
			final View v = View.inflate(getActivity(), R.layout.adr_report_active_filters_item, null);
			((TextView)v.findViewById(R.id.adr_active_filter_title_textview)).setText(getActivity().getString(R.string.adr_filter_incidence_prefix));
			((TextView)v.findViewById(R.id.adr_active_filter_selection_textview)).setText(sortFilter.allFilterOptions.filterIncidenceOptions.getSelected().getTitle());

			//set the delete button functionality
			ImageButton deleteButton = v.findViewById(R.id.adr_active_filter_delete_button);
			deleteButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Selects option index 1 for this filter, drops only this chip and reruns the
					// query. The resulting showResults then rebuilds all chips from the updated
					// selection.
					sortFilter.allFilterOptions.filterIncidenceOptions.setSelected(1);
					filtersContainer.removeView(v);
					runQuery();
				}
			});

			//add the view to the container
			filtersContainer.addView(v);
		}
		if (!sortFilter.allFilterOptions.filterSeverityOptions.getSelected().getTitle().equals("All"))
		{
			//add the filter view
			final View v = View.inflate(getActivity(), R.layout.adr_report_active_filters_item, null);
			((TextView)v.findViewById(R.id.adr_active_filter_title_textview)).setText(getActivity().getString(R.string.adr_filter_severity_prefix));
			((TextView)v.findViewById(R.id.adr_active_filter_selection_textview)).setText(sortFilter.allFilterOptions.filterSeverityOptions.getSelected().getTitle());

			//set the delete button functionality
			ImageButton deleteButton = v.findViewById(R.id.adr_active_filter_delete_button);
			deleteButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Same reset as for incidence, applied to the severity filter.
					sortFilter.allFilterOptions.filterSeverityOptions.setSelected(1);
					filtersContainer.removeView(v);
					runQuery();
				}
			});

			//add the view to the container
			filtersContainer.addView(v);
		}
		if (!sortFilter.allFilterOptions.filterOnsetOptions.getSelected().getTitle().equals("All"))
		{
			//add the filter view
			final View v = View.inflate(getActivity(), R.layout.adr_report_active_filters_item, null);
			((TextView)v.findViewById(R.id.adr_active_filter_title_textview)).setText(getActivity().getString(R.string.adr_filter_onset_prefix));
			((TextView)v.findViewById(R.id.adr_active_filter_selection_textview)).setText(sortFilter.allFilterOptions.filterOnsetOptions.getSelected().getTitle());

			//set the delete button functionality
			ImageButton deleteButton = v.findViewById(R.id.adr_active_filter_delete_button);
			deleteButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Same reset as for incidence, applied to the onset filter.
					sortFilter.allFilterOptions.filterOnsetOptions.setSelected(1);
					filtersContainer.removeView(v);
					runQuery();
				}
			});

			//add the view to the container
			filtersContainer.addView(v);
		}
	}

	public void trackFilterAnalytics()
	{
		// The query is rerun before logging, so the list reflects the current selection whatever
		// is tracked.
		runQuery();
		SortFilter sortFilter = SortFilter.getInstance(getActivity());
		// Sorting by "Frequency of Reaction" with no filters selected is logged as a single
		// clear-filters event. Any other combination logs the sort, then one event for each
		// selected filter.
		if(sortFilter.sortOptions.getSelected().getQueryParameter().equals("Frequency of Reaction")
				&& sortFilter.allFilterOptions.getSelected().size() == 0){
			AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_category_adr),
					getString(R.string.ga_adr_clearFilters), "", 0L);
		} else {
			AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_category_adr),
					getString(R.string.ga_adr_refineReportSorting), sortFilter.sortOptions.getSelected().getQueryParameter(), 0L);

			for (int i = 0; i < sortFilter.allFilterOptions.getSelected().size(); i++) {
				SortFilter.BaseSortFilterOption baseSortFilterOption = sortFilter.allFilterOptions.getSelected().get(i);
				if (baseSortFilterOption instanceof SortFilter.FilterIncidenceSortFilterOption) {
					AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_category_adr),
							getString(R.string.ga_adr_refineReportFiltering), "Incidence - " + baseSortFilterOption.getQueryParameter(), 0L);
				} else if (baseSortFilterOption instanceof SortFilter.FilterSeveritySortFilterOption) {
					// Severity query parameters map to labels: for example, a selected severity
					// with parameter "2" logs "Severity - Moderate". Values other than "1", "2"
					// and "3" log nothing.
					if (baseSortFilterOption.getQueryParameter().equals("1")) {
						AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_category_adr),
								getString(R.string.ga_adr_refineReportFiltering), "Severity - Mild ", 0L);
					} else if (baseSortFilterOption.getQueryParameter().equals("2")) {
						AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_category_adr),
								getString(R.string.ga_adr_refineReportFiltering), "Severity - Moderate", 0L);
					} else if (baseSortFilterOption.getQueryParameter().equals("3")) {
						AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_category_adr),
								getString(R.string.ga_adr_refineReportFiltering), "Severity - Severe", 0L);
					}
				} else if (baseSortFilterOption instanceof SortFilter.FilterOnsetSortFilterOption) {
					AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_category_adr),
							getString(R.string.ga_adr_refineReportFiltering), "Onset - " + baseSortFilterOption.getQueryParameter(), 0L);
				}
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		//reuse the saved view if there is one
		View view = super.onCreateView(inflater, container, savedInstanceState);

		//otherwise inflate a new view and read the monographs from the arguments
		if (view == null)
		{
			// The arguments are read only when a new view is inflated. When BaseFragment hands
			// back its saved root view, the monographs already loaded stay in place. Without the
			// bundle key, monographs stays null and runQuery never starts a query.
			view = inflater.inflate(R.layout.adr_report_fragment, container, false);
			monographs = (ArrayList<MonographSearchObject>) getArguments().getSerializable("BUNDLED_MONOGRAPHS_KEY");
		}

		return view;
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The list's adapter is the AdverseReactionAdapter set in showResults, and it maps the
		// tapped position to its reaction.
		AdverseReactionAdapter adapter = (AdverseReactionAdapter) parent.getAdapter();
		AdverseReaction selectedReaction = adapter.getReaction(position);

		//Create a bundle for the data
		Bundle data = new Bundle();

		//Bundle up the AdverseReaction
		data.putSerializable("KEY_REACTION", selectedReaction);

		//navigate to the detail fragment
		navigator.selectItemWithArgs(AdverseReactionDetailFragment.CLASS_NAME, true, data);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Rerunning on every resume refreshes the list after returning from the detail screen or
		// the refine dialog.
		runQuery();
	}

	/* (non-Javadoc)
	 * @see com.valronor.elseviercp.ui.base.BaseFragment#onViewCreated(android.view.View, android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// The base class stores this view as the root view on first creation; later onCreateView
		// calls return it.
		super.onViewCreated(view, savedInstanceState);

		//set the refine buttons onClick event handler to show the refine dialog
		Button refineButton = (Button) view.findViewById(R.id.adr_report_refine_button);
		refineButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showRefineDialog();
			}
		});

		final ListView listView = getListView();
		listView.setOnItemClickListener(this);

		getEmptyTextView().setTypeface(ResourcesCompat.getFont(getActivity(), R.font.roboto_light));
	}

	/* (non-Javadoc)
	 * @see com.valronor.elseviercp.ui.base.BaseFragment#configureActionBar(androidx.appcompat.app.ActionBar)
	 */
	@Override
	protected void configureActionBar(ActionBar ab)
	{
		// The base configuration clears the title, then the report title and orange style are
		// applied.
		super.configureActionBar(ab);

		// updateActionBarTitle, called right after, replaces this title with the count, or with an
		// empty string if no adapter exists yet.
		ActionBarStyler.setTitleResource(ab, R.string.adverse_reaction_report_title);
		ActionBarStyler.applyOrangeStyle(ab);

		//show the number of reactions in the list
		//rather than the title of the fragment
		updateActionBarTitle();
	}

	private void showResults(Cursor cursor)
	{
		//just in case
		if (this.getView() == null)
		{
			// A result can arrive after the view is gone. No adapter would take ownership of the
			// cursor, so it is closed here.
			cursor.close();
			return;
		}

		SortFilter sortFilter = SortFilter.getInstance(getActivity());

		//set the sort by text
		TextView sortByTextView = getView().findViewById(R.id.adr_report_sortby_textview);
		// The sort label is formatted from the selected option's short title.
		sortByTextView.setText(String.format(getString(R.string.adr_sort_results_by_prefix),
				sortFilter.sortOptions.getSelected().getShortTitle()));

		//always configure the active filters
		updateActiveFilters();

		final ListView listView = getListView();
		AdverseReactionAdapter listAdapter = getListAdapter();

		// The first result creates the adapter; later results only swap the cursor on the existing
		// adapter.
		if (listAdapter == null)
		{
			listAdapter = new AdverseReactionAdapter(getActivity(), cursor);
			listView.setAdapter(listAdapter);
		}
		else
		{
			listAdapter.setCursor(cursor, true);
		}

		// Exactly one of the empty view and the list is visible, chosen by whether the adapter has
		// rows.
		if (listAdapter.isEmpty())
		{
			getEmptyView().setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
		else
		{
			getEmptyView().setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}

		// The title is updated last so its count reads from the cursor just attached.
		updateActionBarTitle();
	}

	/**
	 * Helper function to cancel an async task that
	 * may not have finished
	 *
	 * @param task The task
	 */
	private void cancelTask(AsyncTask task)
	{
		// queryTask is null until the first query runs.
		if (task == null) return;

		// Finished tasks are left alone. cancel(true) lets a running task's thread be interrupted.
		if (task.getStatus() != AsyncTask.Status.FINISHED)
		{
			task.cancel(true);
		}
	}

	@Override
	public void onQueryResult(int query_id, Cursor results)
	{
		// Results are delivered on the fragment's callback and go straight to the display step.
		showResults(results);
	}

	@Override
	public boolean isStale()
	{
		return false;
	}
}
