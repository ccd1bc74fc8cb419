/*
 * Shows a monograph's adverse reactions either grouped under expandable category headers (by
 * incidence, onset or severity) or as one flat list sorted by name, with rows read from MainDB.db
 * on background threads. refreshContent starts every load: it cancels earlier tasks, rereads the
 * monograph from host and picks a loader from sortMode, which the sort dialog sets. The grouped
 * loaders run one DatabaseQueryTask per category, each started from the previous task's callback,
 * and only the last callback builds the group cursor, the ReactionGroupAdapter and the expanded
 * list. The four task fields are shared with onPause, which cancels any running stage and sets
 * needsReload so that onResume loads again. Before a new adapter is attached, closeListCursors
 * replaces the cursors of both lists with null.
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
import android.widget.CursorAdapter;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.tasks.DatabaseQueryTask;
import com.valronor.elseviercp.tasks.DatabaseQueryTask.DatabaseQueryCallback;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;

public class MonographAdverseReactionsFragment extends MonographTypeFragment
{
	/**
	 * Both fields are looked up again on every refreshContent. The load callbacks show exactly one
	 * of them: the expandable list for sort modes 0 to 2, the plain list for any other mode.
	 */
	ExpandableListView groupedListView;
	ListView flatListView;

	/**
	 * One slot per chain stage. queryTask holds the first stage of every loader and the only stage
	 * of loadFlat, while the other three hold the second, third and fourth stages. refreshContent
	 * and onPause cancel through these fields.
	 */
	private DatabaseQueryTask queryTask;
	private DatabaseQueryTask childQueryTask;
	private DatabaseQueryTask grandchildQueryTask;
	private DatabaseQueryTask leafQueryTask;

	/**
	 * The order must match the sortMode branches in refreshContent and the switch in the sort
	 * dialog.
	 */
	private String[] sortOptions = new String[] { "Incidence Rate", "Onset", "Severity", "Name" };
	/**
	 * Starts at 0, so the first load groups by incidence. The sort dialog also passes it in as the
	 * preselected choice.
	 */
	private int sortMode = 0;
	/**
	 * onPause sets it only when it actually cancels a running task, and refreshContent clears it.
	 */
	private boolean needsReload = false;

	/**
	 * Keys are Severity column values as strings. "0" has no label, so a lookup for it returns
	 * null.
	 */
	public static final HashMap<String, String> SEVERITY_LABELS = new HashMap<String, String>();
	/**
	 * Filled once, when the class is loaded, and shared by both adapters.
	 */
	static
	{
		SEVERITY_LABELS.put("1", "Mild");
		SEVERITY_LABELS.put("2", "Moderate");
		SEVERITY_LABELS.put("3", "Severe");
	}


	/**
	 * Flat list adapter. Each row shows the name plus its severity label in parentheses, and only
	 * the first row shows the top margin spacer.
	 */
	private class SeverityChildAdapter extends CursorAdapter
	{
		/**
		 * autoRequery is passed straight to CursorAdapter; loadFlat passes false.
		 */
		public SeverityChildAdapter(Context context, Cursor c, boolean autoRequery)
		{
			super(context, c, autoRequery);
		}

		@Override
		public void bindView(View view, Context context, Cursor c)
		{
			// Name and Severity are looked up by column name on every bind, and every query in
			// this class selects both of them.
			TextView childTextView = (TextView)view.findViewById(R.id.child_title_textview);
			String childTitle = c.getString(c.getColumnIndex("Name"));
			String severity = c.getString(c.getColumnIndex("Severity"));
			// A severity with no label, such as "0", shows the bare name.
			String severityLabel = SEVERITY_LABELS.get(severity);
			// Worked example: Name "Headache" with Severity "2" shows "Headache - (Moderate)",
			// while Severity "0" shows just "Headache".
			childTextView.setText(severityLabel == null ? childTitle : childTitle + " - (" + severityLabel + ")");

			// Only the first row shows the top margin
			View listviewTopMarginWorkaround = view.findViewById(R.id.listview_childview_top_margin);

			// Rows are recycled, so visibility must be set in both branches, not only on the first
			// row.
			if (c.isFirst())
			{
				listviewTopMarginWorkaround.setVisibility(View.VISIBLE);
			}
			else
			{
				listviewTopMarginWorkaround.setVisibility(View.GONE);
			}
		}

		@Override
		public View newView(Context context, Cursor c, ViewGroup parent)
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Only called when the list has no recycled row to reuse; bindView then fills the row
			// in every case.
			return inflater.inflate(R.layout.listview_childview, null);
		}
	}


	/**
	 * Two-level adapter. Groups are category rows from a MatrixCursor, and children come from the
	 * per-category query cursors.
	 */
	private class ReactionGroupAdapter extends CursorTreeAdapter
	{

		/**
		 * Binds every group row to its children up front, matched by the GroupTitle text, so
		 * getChildrenCursor never has to load anything. Groups are only added when their cursor
		 * has rows, so each title is expected to find a cursor in the map. A title with no entry
		 * would bind a null child cursor at that position.
		 */
		public ReactionGroupAdapter(Cursor c, HashMap<String, Cursor> childCursors, Context context)
		{
			// The group cursor goes to CursorTreeAdapter, which reads group ids from its _id
			// column. The MatrixCursors built by the loaders supply that column.
			super(c, context);

			// The loop leaves the group cursor on its last row. getGroup repositions it later for
			// each group row, so nothing relies on where the loop stops.
			for (int i = 0 ; i < c.getCount(); i++)
			{
				c.moveToPosition(i);

				// Read by column name from the two-column MatrixCursor that each grouped loader
				// builds.
				String groupTitle = c.getString(c.getColumnIndex("GroupTitle"));

				// The map is keyed by the same localized title strings that the loaders put into
				// the GroupTitle column.
				Cursor childCursor = childCursors.get(groupTitle);

				// i is the cursor position, not the _id column. Groups are added with fixed ids 0
				// to 3, so when an empty category is skipped the ids have gaps while the positions
				// stay 0, 1, 2.
				setChildrenCursor(i, childCursor);
			}
		}

		/**
		 * getGroupView and getChildView are overridden to inflate and fill their own rows, so
		 * these factories and the empty bind methods are not reached from them.
		 */
		@Override
		protected View newGroupView(Context context, Cursor cursor, boolean isExpanded,
		                            ViewGroup parent)
		{
			return null;
		}

		@Override
		protected View newChildView(Context context, Cursor cursor, boolean isLastChild,
		                            ViewGroup parent)
		{
			return null;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
		                         ViewGroup parent)
		{
			// A recycled row skips inflation and is refilled below, so every field of the row is
			// set on each call.
			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater)getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.listview_groupview, null);
			}

			TextView groupTextView = (TextView)convertView.findViewById(R.id.group_title_textview);
			// getGroup returns the group cursor moved to groupPosition, so the title that is read
			// belongs to this row.
			Cursor groupCursor = getGroup(groupPosition);
			String groupTitle = groupCursor.getString(groupCursor.getColumnIndex("GroupTitle"));
			groupTextView.setText(groupTitle);

			// Because groups can never collapse and each one shows its children, a divider above
			// every group after the first separates one category's children from the next header.
			View sectionDivider = convertView.findViewById(R.id.listview_groupview_section_divider);

			// The first group has no divider above it. Both branches are needed because
			// convertView may be a recycled row whose divider was left hidden or shown.
			if (groupPosition == 0)
			{
				sectionDivider.setVisibility(View.GONE);
			}
			else
			{
				sectionDivider.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
		                         View convertView, ViewGroup parent)
		{
			// Child rows use the same layout as the flat list, including its top margin view,
			// which is never changed here.
			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater)getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.listview_childview, null);
			}

			TextView childTitleTextView = (TextView)convertView
					.findViewById(R.id.child_title_textview);

			// getChild returns the cursor set for this group in the constructor, moved to
			// childPosition.
			Cursor childCursor = getChild(groupPosition, childPosition);
			String childTitle = childCursor.getString(childCursor.getColumnIndex("Name"));
			String severity = childCursor.getString(childCursor.getColumnIndex("Severity"));

			// The parent title is read so that a label repeating the group header can be left out.
			Cursor parentCursor = getGroup(groupPosition);
			String groupTitle = parentCursor.getString(parentCursor.getColumnIndex("GroupTitle"));

			// A Severity with no label, such as "0", shows the bare name. The suffix is also
			// dropped when the label text equals the group title, e.g. Severity "3" under a group
			// whose title reads "Severe".
			String severityLabel = SEVERITY_LABELS.get(severity);

			//if parent and child have the same severity, or the severity has no label
			if (severityLabel == null || severityLabel.equals(groupTitle))
			{
				childTitleTextView.setText(childTitle);
			}
			else
			{
				childTitleTextView
						.setText(childTitle + " - (" + severityLabel + ")");
			}

			return convertView;
		}

		/**
		 * Returns null since every child cursor is already set in the constructor.
		 */
		@Override
		protected Cursor getChildrenCursor(Cursor cursor)
		{
			return null;
		}

		/**
		 * Left empty because getGroupView fills the row itself.
		 */
		@Override
		protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded)
		{

		}

		@Override
		protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild)
		{

		}
	}


	@Override
	public int getTabPosition()
	{
		return 9;
	}

	/**
	 * Every load in this class starts here: from the sort dialog, from onResume after a cancelled
	 * load, and wherever the base class calls it.
	 */
	@Override
	protected void refreshContent()
	{
		// Cleared before loading starts, so a load that is later cancelled in onPause sets it
		// again.
		needsReload = false;

		// A late result of the previous load would replace this one's list.
		for (DatabaseQueryTask task : new DatabaseQueryTask[] { queryTask, childQueryTask, grandchildQueryTask, leafQueryTask })
		{
			if (task != null)
			{
				// With true the worker may also be interrupted. Cancelling a task that has already
				// finished does nothing.
				task.cancel(true);
			}
		}

		// getView() is dereferenced here, so this must only run while the fragment has a view.
		groupedListView = (ExpandableListView)getView()
				.findViewById(R.id.monograph_adverse_reactions_expandablelistview);

		flatListView = (ListView)getView().findViewById(R.id.monograph_adverse_reactions_listview);

		// Reread on every refresh so a sort change or reload queries the monograph currently
		// selected.
		monograph = host.getMonograph();

		// sortMode is the index into sortOptions: 0 incidence, 1 onset, 2 severity. Any other
		// value falls through to the flat name list.
		if (sortMode == 0)
		{
			// Modes 0, 1 and 2 all end in the expandable list. Only the last stage of each chain
			// switches the views.
			loadByIncidence();
		}
		else if (sortMode == 1)
		{
			loadByOnset();
		}
		else if (sortMode == 2)
		{
			loadBySeverity();
		}
		else
		{
			// Reached for mode 3, "Name", the last entry of sortOptions.
			loadFlat();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		// Skips inflating when the menu already holds the sort item, so it appears only once.
		if (menu.findItem(R.id.action_sort) == null)
		{
			inflater.inflate(R.menu.monograph_sort, menu);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment's view is attached to the container by the
		// fragment system, not by this inflate call.
		View v = inflater.inflate(R.layout.monograph_adverse_reactions_fragment, container, false);

		// Without this, onCreateOptionsMenu is never called for this fragment and the sort item
		// never appears.
		setHasOptionsMenu(true);

		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the sort item is handled here. Every other item goes to the superclass.
		if (R.id.action_sort == item.getItemId())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(getString(R.string.alert_sort_by_title));

			// which is the index of the tapped entry in sortOptions, so it can be stored directly
			// as sortMode.
			builder.setSingleChoiceItems(sortOptions, sortMode, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{

					// Stays empty if which falls outside 0 to 3.
					String gaLabel = "";

					// The cases follow the same index order as sortOptions: 0 incidence, 1 onset,
					// 2 severity, 3 name.
					switch (which)
					{
						case 0:
							gaLabel = getString(R.string.ga_label_incidence);
							break;
						case 1:
							gaLabel = getString(R.string.ga_label_onset);
							break;
						case 2:
							gaLabel = getString(R.string.ga_label_severity);
							break;
						case 3:
							gaLabel = getString(R.string.ga_label_name);
							break;
					}

					// The event carries the monograph's type and CpNum. It reads the monograph
					// field before refreshContent rereads it from host, so it tags the monograph
					// that was on screen when the sort changed.
					HitBuilders.EventBuilder builder = AnalyticsTracker.newEventBuilder();
					builder
							.setAction(getString(R.string.ga_action_changeSort)).setLabel(gaLabel)
							.setCustomDimension(getResources().getInteger(R.integer.ga_dimension_monographType),
									monograph.MonographType)
							.setCustomDimension(getResources().getInteger(R.integer.ga_dimension_entityId),
									monograph.CpNum);

					AnalyticsTracker.sendEvent(getActivity(), builder);

					// Set before refreshContent, which reads it to choose the loader.
					sortMode = which;
					refreshContent();
					// refreshContent only starts tasks and returns, so the dialog closes at once
					// and the list is replaced when the last stage finishes.
					dialog.dismiss();
				}
			});

			builder.show();

			// Returning true marks the item as handled, so it is not passed on.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		// Which stage is running depends on how far the chain got, so all four tasks are checked.
		// Cancelling any of them sets needsReload, and onResume then calls reload.
		if (queryTask != null && queryTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			// A task found RUNNING here is cancelled even if it is one stage of a chain. Its later
			// stages are never started, because only its callback would create them.
			queryTask.cancel(true);
			needsReload = true;
		}

		if (childQueryTask != null && childQueryTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			childQueryTask.cancel(true);
			needsReload = true;
		}

		if (grandchildQueryTask != null && grandchildQueryTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			grandchildQueryTask.cancel(true);
			needsReload = true;
		}

		if (leafQueryTask != null && leafQueryTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			leafQueryTask.cancel(true);
			needsReload = true;
		}

		// The tasks are cancelled before the superclass pause runs.
		super.onPause();
	}

	@Override
	public void onResume()
	{
		// The superclass resume runs first, before the screen hit is sent and any reload is
		// started.
		super.onResume();

		AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_AdverseReactions));

		// Only a load that onPause actually cut short is repeated. A finished list stays as it is.
		if (needsReload)
		{
			refreshContent();
		}

		getView().requestFocus();
	}

	/**
	 * rowid is aliased to _id because CursorAdapter requires an _id column. CpNum and
	 * MonographType are inserted unquoted, and the tag goes in single quotes. For example,
	 * buildIncidenceQuery("Rare") filters on ai.IncidenceTag = 'Rare', with rows sorted by name.
	 */
	private String buildIncidenceQuery(String incidenceText)
	{
		// The inner joins keep only terms that have both an AdveIncidence row and a GsTermAdve row
		// with the same CpNum, GsTermId and MonographType. A term missing either one never appears
		// in any category.
		return "select ai.rowid _id, ai.CpNum, ai.GsTermId, gst.Name, ai.IncidenceTag, "
				+ "ai.Severity, gsta.Onset " + "from GsTerm gst "
				+ "inner join AdveIncidence ai on gst.GsTermId = ai.GsTermId "
				+ "inner join GsTermAdve gsta on ai.CpNum = gsta.CpNum "
				+ "and ai.GsTermId = gsta.GsTermId "
				+ "and ai.MonographType = gsta.MonographType " + "where ai.CpNum = "
				+ monograph.CpNum + " and ai.MonographType = " + monograph.MonographType
				+ " and ai.IncidenceTag = '" + incidenceText + "' " + "order by gst.Name;";
	}

	/**
	 * Same query shape, filtering on gsta.Onset. For example, buildOnsetQuery("Early") adds
	 * gsta.Onset = 'Early'.
	 */
	private String buildOnsetQuery(String onsetText)
	{
		// Onset is filtered through the GsTermAdve alias gsta rather than ai, since only that
		// table supplies the Onset column here.
		return "select ai.rowid _id, ai.CpNum, ai.GsTermId, gst.Name, ai.IncidenceTag, "
				+ "ai.Severity, gsta.Onset " + "from GsTerm gst "
				+ "inner join AdveIncidence ai on gst.GsTermId = ai.GsTermId "
				+ "inner join GsTermAdve gsta on ai.CpNum = gsta.CpNum "
				+ "and ai.GsTermId = gsta.GsTermId "
				+ "and ai.MonographType = gsta.MonographType " + "where ai.CpNum = "
				+ monograph.CpNum + " and ai.MonographType = " + monograph.MonographType
				+ " and gsta.Onset = '" + onsetText + "' " + "order by gst.Name;";
	}

	/**
	 * Severity is compared as text. For example, buildSeverityQuery("2") adds ai.Severity = '2'.
	 */
	private String buildSeverityQuery(String severity)
	{
		// Only the last filter differs from the other two builders. The joins, select list and
		// name ordering are the same for all three.
		return "select ai.rowid _id, ai.CpNum, ai.GsTermId, gst.Name, ai.IncidenceTag, "
				+ "ai.Severity, gsta.Onset " + "from GsTerm gst "
				+ "inner join AdveIncidence ai on gst.GsTermId = ai.GsTermId "
				+ "inner join GsTermAdve gsta on ai.CpNum = gsta.CpNum "
				+ "and ai.GsTermId = gsta.GsTermId "
				+ "and ai.MonographType = gsta.MonographType " + "where ai.CpNum = "
				+ monograph.CpNum + " and ai.MonographType = " + monograph.MonographType
				+ " and ai.Severity = '" + severity + "' " + "order by gst.Name;";
	}

	/**
	 * Runs four queries one after another, each started from the previous one's callback: Common,
	 * Infrequent, Rare, Unknown. The group order on screen follows this chain. Only the last
	 * callback touches views, so only it reports stale when the fragment has no view; the earlier
	 * ones always continue the chain. Each stage keeps its task in its own field so onPause can
	 * cancel whichever is running.
	 */
	private void loadByIncidence()
	{

		// Every stage passes id 0 and the same database name. The callbacks never read the taskId
		// they receive.
		queryTask = new DatabaseQueryTask(getActivity(), 0, "MainDB.db",
				new DatabaseQueryCallback()
				{
					@Override
					public void onQueryResult(int taskId, final Cursor commonCursor)
					{
						// Stage two starts only after Common has returned. commonCursor is final
						// so that the deeper callbacks can capture it, and it is not read until
						// the last stage.
						childQueryTask = new DatabaseQueryTask(getActivity(), 0,
								"MainDB.db", new DatabaseQueryCallback()
								{
									@Override
									public void onQueryResult(int taskId,
									                          final Cursor infrequentCursor)
									{
										// Stage three captures both earlier cursors in the same
										// way and starts only after Infrequent has returned.
										grandchildQueryTask = new DatabaseQueryTask(getActivity(), 0,
												"MainDB.db",
												new DatabaseQueryCallback()
												{
													@Override
													public void onQueryResult(int taskId,
													                          final Cursor rareCursor)
													{
														// The last stage. Its callback is the only one in
														// the chain that builds the adapter and touches the
														// views.
														leafQueryTask = new DatabaseQueryTask(
																getActivity(), 0,
																"MainDB.db",
																new DatabaseQueryCallback()
																{
																	@Override
																	public void onQueryResult(
																			int taskId,
																			Cursor unknownCursor)
																	{
																		// Keys are the localized group titles, which the
																		// adapter looks up again by GroupTitle. The title
																		// strings must differ, or a later cursor replaces an
																		// earlier one under the same key.
																		HashMap<String, Cursor> children = new HashMap<String, Cursor>();
																		// CursorTreeAdapter needs an _id column for group
																		// ids, and the adapter's constructor matches child
																		// cursors by GroupTitle.
																		String[] columnNames = new String[] {
																				BaseColumns._ID,
																				"GroupTitle" };
																		MatrixCursor groupCursor = new MatrixCursor(
																				columnNames);

																		// Worked example: with 3 Common rows, 0 Infrequent,
																		// 5 Rare and 0 Unknown, the group cursor holds
																		// Common with id 0 at position 0 and Rare with id 2
																		// at position 1.
																		if (commonCursor.getCount() > 0)
																		{
																			groupCursor.addRow(
																					new Object[] {
																							0,
																							getString(
																									R.string.adverse_reactions_common) });
																			children.put(
																					getString(
																							R.string.adverse_reactions_common),
																					commonCursor);
																		}

																		if (infrequentCursor.getCount() > 0)
																		{
																			groupCursor.addRow(
																					new Object[] {
																							1,
																							getString(
																									R.string.adverse_reactions_infrequent) });
																			children.put(
																					getString(
																							R.string.adverse_reactions_infrequent),
																					infrequentCursor);
																		}

																		if (rareCursor.getCount() > 0)
																		{
																			groupCursor.addRow(
																					new Object[] {
																							2,
																							getString(
																									R.string.adverse_reactions_rare) });
																			children.put(
																					getString(
																							R.string.adverse_reactions_rare),
																					rareCursor);
																		}

																		if (unknownCursor.getCount() > 0)
																		{
																			groupCursor.addRow(
																					new Object[] {
																							3,
																							getString(
																									R.string.adverse_reactions_unknown) });
																			children.put(
																					getString(
																							R.string.adverse_reactions_unknown),
																					unknownCursor);
																		}

																		// A category with no rows gets no group, so its cursor is closed here.
																		closeEmptyCursors(commonCursor, infrequentCursor, rareCursor, unknownCursor);

																		// The adapter is built with the new cursors before
																		// the old ones are released.
																		ReactionGroupAdapter groupAdapter = new ReactionGroupAdapter(
																				groupCursor,
																				children,
																				getActivity());

																		// Runs before setAdapter, so it releases the cursors
																		// of the adapters that are still attached, not the
																		// new one.
																		closeListCursors();
																		flatListView
																				.setVisibility(View.GONE);
																		groupedListView
																				.setVisibility(View.VISIBLE);

																		// Consuming the click keeps groups from collapsing.
																		// Together with expanding every group below, the
																		// list always shows all children.
																		groupedListView
																				.setOnGroupClickListener(
																						new ExpandableListView.OnGroupClickListener()
																						{
																							@Override
																							public boolean onGroupClick(
																									ExpandableListView parent,
																									View v,
																									int groupPosition,
																									long id)
																							{
																								return true;
																							}
																						});

																		// Attaching the adapter shows the grouped list that
																		// was made visible just above.
																		groupedListView
																				.setAdapter(
																						groupAdapter);

																		// Expansion runs after setAdapter because the groups
																		// exist only once the adapter is attached.
																		for (int i = 0; i < groupAdapter
																				.getGroupCount(); i++)
																		{
																			groupedListView
																					.expandGroup(i);
																		}
																	}

																	@Override
																	public boolean isStale()
																	{
																		// The check matters here because this callback is
																		// the one that updates views.
																		return (getView() == null);
																	}
																});

														// THREAD_POOL_EXECUTOR lets this task run alongside
														// other AsyncTasks instead of waiting on the serial
														// default executor.
														leafQueryTask.executeOnExecutor(
																AsyncTask.THREAD_POOL_EXECUTOR,
																new String[] { buildIncidenceQuery(
																		"Unknown") });
													}

													@Override
													public boolean isStale()
													{
														return false;
													}
												});

										// Started from inside stage two's callback, so Rare is
										// queried only after Infrequent has returned.
										grandchildQueryTask.executeOnExecutor(
												AsyncTask.THREAD_POOL_EXECUTOR,
												new String[] { buildIncidenceQuery("Rare") });
									}

									@Override
									public boolean isStale()
									{
										return false;
									}
								});

						// Each stage is started from the previous stage's callback, so the four
						// queries never overlap.
						childQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								new String[] { buildIncidenceQuery("Infrequent") });
					}

					@Override
					public boolean isStale()
					{
						return false;
					}
				});

		// Common is always queried first, and only its result starts the rest of the chain.
		queryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new String[] { buildIncidenceQuery("Common") });
	}

	/**
	 * Same chain as loadByIncidence with three stages: Delayed, Early, Rapid. No leaf task is used
	 * here, so leafQueryTask keeps whatever an earlier load left in it.
	 */
	private void loadByOnset()
	{
		// Same pattern as loadByIncidence, with three stages and group ids 0 to 2.
		queryTask = new DatabaseQueryTask(getActivity(), 0, "MainDB.db",
				new DatabaseQueryCallback()
				{
					@Override
					public void onQueryResult(int loaderID, final Cursor delayedCursor)
					{
						// Stage two of three. delayedCursor is captured and not read until the
						// third stage.
						childQueryTask = new DatabaseQueryTask(getActivity(), 0,
								"MainDB.db", new DatabaseQueryCallback()
								{
									@Override
									public void onQueryResult(int loaderID,
									                          final Cursor earlyCursor)
									{
										grandchildQueryTask = new DatabaseQueryTask(getActivity(), 0,
												"MainDB.db",
												new DatabaseQueryCallback()
												{
													@Override
													public void onQueryResult(int loaderID,
													                          final Cursor rapidCursor)
													{
														// Built in Delayed, Early, Rapid order, so groups
														// appear in that order on screen whenever their
														// cursors have rows.
														HashMap<String, Cursor> children = new HashMap<String, Cursor>();
														String[] columnNames = new String[] {
																BaseColumns._ID, "GroupTitle" };
														MatrixCursor groupCursor = new MatrixCursor(
																columnNames);

														// Worked example: if only Early and Rapid have rows,
														// they take positions 0 and 1 while keeping ids 1
														// and 2.
														if (delayedCursor.getCount() > 0)
														{
															groupCursor.addRow(new Object[] {
																	0, getString(
																	R.string.adverse_reactions_delayed) });
															children.put(getString(
																	R.string.adverse_reactions_delayed),
																	delayedCursor);
														}

														if (earlyCursor.getCount() > 0)
														{
															groupCursor.addRow(new Object[] {
																	1, getString(
																	R.string.adverse_reactions_early) });
															children.put(getString(
																	R.string.adverse_reactions_early),
																	earlyCursor);
														}

														if (rapidCursor.getCount() > 0)
														{
															groupCursor.addRow(new Object[] {
																	2, getString(
																	R.string.adverse_reactions_rapid) });
															children.put(getString(
																	R.string.adverse_reactions_rapid),
																	rapidCursor);
														}

														// A category with no rows gets no group, so its cursor is closed here.
														closeEmptyCursors(delayedCursor, earlyCursor, rapidCursor);

														ReactionGroupAdapter groupAdapter = new ReactionGroupAdapter(
																groupCursor, children,
																getActivity());

														// Releases the cursors of the previous adapters
														// before the new grouped adapter is attached.
														closeListCursors();
														flatListView.setVisibility(View.GONE);
														groupedListView
																.setVisibility(View.VISIBLE);
														// Consuming the click keeps every group expanded, as
														// in loadByIncidence.
														groupedListView
																.setOnGroupClickListener(
																		new ExpandableListView.OnGroupClickListener()
																		{
																			@Override
																			public boolean onGroupClick(
																					ExpandableListView parent,
																					View v,
																					int groupPosition,
																					long id)
																			{
																				return true;
																			}
																		});

														groupedListView
																.setAdapter(groupAdapter);

														// Each group returned by the adapter is expanded
														// after setAdapter, so all children are shown.
														for (int i = 0; i < groupAdapter
																.getGroupCount(); i++)
														{
															groupedListView.expandGroup(i);
														}
													}

													@Override
													public boolean isStale()
													{
														// The last stage checks for a view because its
														// callback sets adapters on the views.
														return (getView() == null);
													}
												});

										grandchildQueryTask.executeOnExecutor(
												AsyncTask.THREAD_POOL_EXECUTOR,
												new String[] { buildOnsetQuery("Rapid") });
									}

									@Override
									public boolean isStale()
									{
										return false;
									}
								});

						// Early is queried only after Delayed has returned.
						childQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								new String[] { buildOnsetQuery("Early") });
					}

					@Override
					public boolean isStale()
					{
						return false;
					}
				});

		// Delayed is queried first.
		queryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new String[] { buildOnsetQuery("Delayed") });
	}

	/**
	 * Four stages filtering Severity "0", "1", "2" and "3" in that order. "0" has no entry in
	 * SEVERITY_LABELS.
	 */
	private void loadBySeverity()
	{
		// Same four-stage chain as loadByIncidence, with the severity value as the only filter.
		queryTask = new DatabaseQueryTask(getActivity(), 0, "MainDB.db",
				new DatabaseQueryCallback()
				{
					@Override
					public void onQueryResult(int loaderID, final Cursor zeroCursor)
					{
						// zeroCursor is captured for the last stage, where it becomes the first
						// group if it has rows.
						childQueryTask = new DatabaseQueryTask(getActivity(), 0,
								"MainDB.db", new DatabaseQueryCallback()
								{
									@Override
									public void onQueryResult(int loaderID,
									                          final Cursor mildCursor)
									{
										grandchildQueryTask = new DatabaseQueryTask(getActivity(), 0,
												"MainDB.db",
												new DatabaseQueryCallback()
												{
													@Override
													public void onQueryResult(int loaderID,
													                          final Cursor moderateCursor)
													{

														// Stage four, Severity "3". Its callback builds all
														// the groups.
														leafQueryTask = new DatabaseQueryTask(
																getActivity(), 0,
																"MainDB.db",
																new DatabaseQueryCallback()
																{
																	@Override
																	public void onQueryResult(
																			int loaderID,
																			Cursor severeCursor)
																	{
																		HashMap<String, Cursor> children = new HashMap<String, Cursor>();
																		String[] columnNames = new String[] {
																				BaseColumns._ID,
																				"GroupTitle" };
																		MatrixCursor groupCursor = new MatrixCursor(
																				columnNames);

																		// Children of this group carry Severity "0", which
																		// has no label, so their names are shown without a
																		// suffix.
																		if (zeroCursor.getCount() > 0)
																		{
																			groupCursor.addRow(
																					new Object[] {
																							0,
																							getString(
																									R.string.adverse_reactions_zero) });
																			children.put(
																					getString(
																							R.string.adverse_reactions_zero),
																					zeroCursor);
																		}

																		// Under this group a child labelled "Mild" drops its
																		// suffix only when the group title string reads
																		// exactly "Mild", because getChildView compares the
																		// label with GroupTitle.
																		if (mildCursor.getCount() > 0)
																		{
																			groupCursor.addRow(
																					new Object[] {
																							1,
																							getString(
																									R.string.adverse_reactions_mild) });
																			children.put(
																					getString(
																							R.string.adverse_reactions_mild),
																					mildCursor);
																		}

																		if (moderateCursor.getCount() > 0)
																		{
																			groupCursor.addRow(
																					new Object[] {
																							2,
																							getString(
																									R.string.adverse_reactions_moderate) });
																			children.put(
																					getString(
																							R.string.adverse_reactions_moderate),
																					moderateCursor);
																		}

																		// Same rule for Severity "3": the "Severe" suffix is
																		// shown unless the group title text equals "Severe".
																		if (severeCursor.getCount() > 0)
																		{
																			groupCursor.addRow(
																					new Object[] {
																							3,
																							getString(
																									R.string.adverse_reactions_severe) });
																			children.put(
																					getString(
																							R.string.adverse_reactions_severe),
																					severeCursor);
																		}

																		// A category with no rows gets no group, so its cursor is closed here.
																		closeEmptyCursors(zeroCursor, mildCursor, moderateCursor, severeCursor);

																		ReactionGroupAdapter groupAdapter = new ReactionGroupAdapter(
																				groupCursor,
																				children,
																				getActivity());

																		// Releases the previous cursors just before this
																		// load's adapter goes in.
																		closeListCursors();
																		flatListView
																				.setVisibility(View.GONE);
																		groupedListView
																				.setVisibility(View.VISIBLE);

																		// Groups cannot collapse here, as in the other
																		// grouped loaders.
																		groupedListView
																				.setOnGroupClickListener(
																						new ExpandableListView.OnGroupClickListener()
																						{
																							@Override
																							public boolean onGroupClick(
																									ExpandableListView parent,
																									View v,
																									int groupPosition,
																									long id)
																							{
																								return true;
																							}
																						});

																		groupedListView
																				.setAdapter(
																						groupAdapter);

																		// All groups are expanded once the adapter has been
																		// attached.
																		for (int i = 0; i < groupAdapter
																				.getGroupCount(); i++)
																		{
																			groupedListView
																					.expandGroup(i);
																		}
																	}

																	@Override
																	public boolean isStale()
																	{
																		return (getView() == null);
																	}
																});

														// Severity "3" is the last query of the chain,
														// started only after "2" has returned.
														leafQueryTask.executeOnExecutor(
																AsyncTask.THREAD_POOL_EXECUTOR,
																new String[] { buildSeverityQuery(
																		"3") });
													}

													@Override
													public boolean isStale()
													{
														return false;
													}
												});

										grandchildQueryTask.executeOnExecutor(
												AsyncTask.THREAD_POOL_EXECUTOR,
												new String[] { buildSeverityQuery("2") });
									}

									@Override
									public boolean isStale()
									{
										return false;
									}
								});

						// Severity "1" follows "0".
						childQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								new String[] { buildSeverityQuery("1") });

					}

					@Override
					public boolean isStale()
					{
						return false;
					}
				});

		// Severity "0" is queried first.
		queryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new String[] { buildSeverityQuery("0") });
	}

	/**
	 * Single query with no category filter, shown in the plain list with each row's severity label
	 * appended.
	 */
	private void loadFlat()
	{
		// Uses the same joins as the builders but no category filter, so every matching reaction
		// row for the monograph appears once, sorted by name.
		String query = "select ai.rowid _id, ai.CpNum, ai.GsTermId, gst.Name, ai.IncidenceTag, "
				+ "ai.Severity, gsta.Onset " + "from GsTerm gst "
				+ "inner join AdveIncidence ai on gst.GsTermId = ai.GsTermId "
				+ "inner join GsTermAdve gsta on ai.CpNum = gsta.CpNum "
				+ "and ai.GsTermId = gsta.GsTermId "
				+ "and ai.MonographType = gsta.MonographType " + "where ai.CpNum = "
				+ monograph.CpNum + " and ai.MonographType = " + monograph.MonographType
				+ " order by gst.Name;";

		// The only stage, so just queryTask is replaced. The other three fields keep whatever an
		// earlier grouped load left in them.
		queryTask = new DatabaseQueryTask(getActivity(), 0, "MainDB.db",
				new DatabaseQueryCallback()
				{
					@Override
					public void onQueryResult(int loaderID, Cursor adverseReactionsCursor)
					{
						// Releases both lists' old cursors before the flat adapter takes the new
						// one.
						closeListCursors();
						groupedListView.setVisibility(View.GONE);
						flatListView.setVisibility(View.VISIBLE);

						// autoRequery is false, so the adapter does not requery on its own when
						// the data changes.
						SeverityChildAdapter severityChildAdapter = new SeverityChildAdapter(
								getActivity(), adverseReactionsCursor, false);

						flatListView.setAdapter(severityChildAdapter);
					}

					@Override
					public boolean isStale()
					{
						// This callback sets adapters and visibility on the views, so it reports
						// stale once the fragment has no view.
						return (getView() == null);
					}
				});

		queryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { query });
	}

	/**
	 * Closes the cursors of both lists, grouped and flat, before a load puts in its own.
	 */
	private void closeListCursors()
	{
		// Each list is checked on its own, since either may never have had an adapter. For
		// example, after only grouped loads, flatListView has none.
		if (groupedListView.getExpandableListAdapter() != null)
		{
			((CursorTreeAdapter)groupedListView.getExpandableListAdapter()).changeCursor(null);
		}
		if (flatListView.getAdapter() != null)
		{
			((CursorAdapter)flatListView.getAdapter()).changeCursor(null);
		}
	}
}
