/*
 * Builds a drug interaction report from typed drug names and chosen lifestyle items. Each edit of
 * the search field runs a LIKE query against the InteractionSearch table in MainDB.db on a
 * background task, leaving out drugs already added, and lists the matching names. Tapping a
 * suggestion adds that drug to an expandable builder list (group 0 holds drugs, group 1
 * lifestyles). refreshInteractions then runs a lifestyle query followed by a drug interaction
 * query, stores both result lists and shows their total on the footer button. That button hands
 * both lists to the results screen. Flags set on the fragment or its static pendingRefresh are
 * acted on, then reset, in onResume; fields are only wired up in onCreateView, so that must run
 * first.
 */
package com.valronor.elseviercp.ui.interactions;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.adapter.DdiBuilderAdapter;
import com.valronor.elseviercp.adapter.DrugNameSuggestionAdapter;
import com.valronor.elseviercp.callbacks.ContinueListener;
import com.valronor.elseviercp.model.DrugInteraction;
import com.valronor.elseviercp.model.LifestyleInteraction;
import com.valronor.elseviercp.pojo.InteractionSearch;
import com.valronor.elseviercp.pojo.LifestyleConceptMap;
import com.valronor.elseviercp.tasks.DatabaseQueryTask;
import com.valronor.elseviercp.tasks.DatabaseQueryTask.DatabaseQueryCallback;
import com.valronor.elseviercp.ui.base.TopLevelFragment;
import com.valronor.elseviercp.ui.custom.ClearableEditText;
import com.valronor.elseviercp.ui.custom.ListSwipeTouchListener;
import com.valronor.elseviercp.ui.custom.ViewDestroyCheck;
import com.valronor.elseviercp.util.ActionBarStyler;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.valronor.elseviercp.util.CollectionUtils;
import com.valronor.elseviercp.util.DialogFactory;
import com.valronor.elseviercp.util.KeyboardUtils;
import com.valronor.elseviercp.util.SqlQueries;
import com.google.android.gms.analytics.HitBuilders;

import com.devspark.robototextview.RobotoTypefaces;
import com.devspark.robototextview.style.RobotoTypefaceSpan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The fragment is its own listener for search text edits, editor actions, suggestion taps, button
 * clicks, the restart dialog's continue action and database query results, so each of those
 * callbacks is a method of this class.
 */
public class InteractionsBuilderFragment extends TopLevelFragment implements TextView.OnEditorActionListener,
		TextWatcher, DatabaseQueryCallback, AdapterView.OnItemClickListener, View.OnClickListener, ContinueListener, ViewDestroyCheck {

	public static final String CLASS_NAME = InteractionsBuilderFragment.class.getName();
    /**
     * Static, so it is shared by every instance. onLifestylesChanged sets it, and the next
     * onResume of any instance runs an update-only refresh and clears it.
     */
    private static boolean pendingRefresh = false;

	ClearableEditText searchView;
	ListView suggestionsList;
	ExpandableListView builderList;
	DrugNameSuggestionAdapter suggestionAdapter;
	DdiBuilderAdapter builderAdapter;
	RelativeLayout builderLayout;
	Button viewInteractionsButton;
	DatabaseQueryTask searchTask;
	DatabaseQueryTask drugTask;
	DatabaseQueryTask lifestyleTask;
	/**
	 * Set when onPause cancels a running interaction task; onResume then reruns a full refresh and
	 * clears it.
	 */
	private boolean reloadOnResume;
	/**
	 * Created in onCreateView and replaced by each drug query result; it is handed to the results
	 * screen and counted on the footer button.
	 */
	ArrayList<Object> drugInteractions;
	/**
	 * Null until the first refreshInteractions, which replaces it with a new list before querying.
	 */
	private ArrayList<Object> lifestyleInteractions;
	AlertDialog.Builder restartDialog;

	/**
	 * Read and cleared in onResume: it clears the whole report once.
	 */
	public boolean clearRequested = false;
	/**
	 * Read together with pendingSearch in onResume, where the drug is selected after clearing the
	 * report; both are reset there even when nothing is selected.
	 */
	public boolean selectPending = false;
	public InteractionSearch pendingSearch = null;


	/**
	 * Drives the restart menu item in onPrepareOptionsMenu. refreshInteractions sets it when it
	 * takes its no-query branch, and resetting the report clears it; invalidateOptionsMenu is
	 * called after each change so the menu is rebuilt.
	 */
	private boolean restartMenuVisible = false;

	@Override
	public void afterTextChanged(Editable s)
	{
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	/**
	 * Maps a flat list row to its packed expandable position so swipes can be allowed on child
	 * rows only, and not on group headers.
	 */
	private boolean isChildPosition(int position)
	{
        long packedPosition = builderList.getExpandableListPosition(position);
        int itemType = ExpandableListView.getPackedPositionType(packedPosition);

 		return itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD;
	}

	@Override
	protected void configureActionBar(ActionBar actionBar)
	{
		super.configureActionBar(actionBar);
		// Uses the report title once at least one drug has been added, and the new-report title
		// otherwise.
		int title = builderAdapter.getDrugs().size() >= 1 ? R.string.ddi_report_title_report : R.string.ddi_report_title_report_new;
		ActionBarStyler.setTitleResource(getActionBar(), title);
		ActionBarStyler.applyOrangeStyle(actionBar);
	}

	/**
	 * Returns the screen to its starting state: hides the builder, empties the adapter and drug
	 * results, restores the button text and title, hides the restart item and shows the empty
	 * message.
	 */
	private void resetReport() {

		builderLayout.setVisibility(View.GONE);
		builderAdapter.clearAll();
		drugInteractions.clear();
		viewInteractionsButton.setText(getString(R.string.ddi_no_interactions_button));
		ActionBarStyler.setTitleResource(getActionBar(), R.string.ddi_report_title_report_new);
		restartMenuVisible = false;
		getActivity().invalidateOptionsMenu();
		setEmptyMessageVisible(true);

	}
	/**
	 * Uses the same escape-then-strip steps as searchDrugs, so both agree on what counts as search
	 * text. Example: "a" is escaped to 'a', stripped back to a, and length 1 gives true.
	 */
	private boolean hasSearchText()
	{
		String sqlEscapedSearchText = DatabaseUtils.sqlEscapeString(searchView.getText().toString());
		if (sqlEscapedSearchText.startsWith("'") && sqlEscapedSearchText.endsWith("'")) {
			sqlEscapedSearchText = sqlEscapedSearchText.substring(1, sqlEscapedSearchText.length() - 1);
		}

		return sqlEscapedSearchText.length() >= 1;
	}

	/**
	 * Does nothing unless at least one of the two result lists has entries. Otherwise it logs an
	 * event and opens the results screen with both lists.
	 */
	private void showInteractions() {
		if (CollectionUtils.isNotEmpty(drugInteractions) || CollectionUtils.isNotEmpty(lifestyleInteractions)) {
			int totalInteractionsNumber = drugInteractions.size() + lifestyleInteractions.size();

			//Set the severity for the analytics event
			int maxSeverity = 4;
			// Each loop stops as soon as ranking 1 is reached, since nothing can be lower. Both
			// loops check both interaction types, so each list may hold either kind.
			loop: for (Object interaction : drugInteractions) {
				if (maxSeverity == 1) {
					break loop;
				}
				else if (interaction instanceof DrugInteraction) {
					maxSeverity = Math.min(maxSeverity, Integer.parseInt(((DrugInteraction) interaction).severityRanking));
				} else if (interaction instanceof LifestyleInteraction) {
					maxSeverity = Math.min(maxSeverity, Integer.parseInt(((LifestyleInteraction)interaction).severityRanking));
				}
			}
			loop:for (Object interaction : lifestyleInteractions) {
				if (maxSeverity == 1) {
					break loop;
				}
				else if (interaction instanceof DrugInteraction) {
					maxSeverity = Math.min(maxSeverity, Integer.parseInt(((DrugInteraction) interaction).severityRanking));
				} else if (interaction instanceof LifestyleInteraction) {
					maxSeverity = Math.min(maxSeverity, Integer.parseInt(((LifestyleInteraction)interaction).severityRanking));
				}
			}
				String severityLabel;
			// Only values 1 to 4 have their own label; a ranking below 1 falls to the default,
			// which reuses the minor label.
			switch(maxSeverity)	{
				case 1:
					severityLabel = getString(R.string.ga_label_severe);
					break;
				case 2:
					severityLabel = getString(R.string.ga_label_major);
					break;
				case 3:
					severityLabel = getString(R.string.ga_label_moderate);
					break;
				case 4:
					severityLabel = getString(R.string.ga_label_minor);
					break;
				default:
					severityLabel = getString(R.string.ga_label_minor);
					break;
			}

			// The event carries the severity label and, as its value, the combined count of drug
			// and lifestyle interactions.
			HitBuilders.EventBuilder interactionsTapped = AnalyticsTracker.newEventBuilder();
			interactionsTapped.setCategory(getString(R.string.ga_category_ddi))
							  .setAction(getString(R.string.ga_action_viewInteractions))
							  .setLabel(severityLabel)
							  .setValue(totalInteractionsNumber);
			AnalyticsTracker.sendEvent(getActivity(), interactionsTapped);

			// Both lists go into the bundle as Serializable values under fixed keys.
			Bundle screenParams = new Bundle();
			screenParams.putSerializable("DrugInteractionsListKey", drugInteractions);
			screenParams.putSerializable("LifestyleInteractionsListKey", lifestyleInteractions);
			navigator.selectItemWithArgs(ResultsScreen.CLASS_NAME, true, screenParams);
		}
	}

	/**
	 * Collects the concept names of the lifestyles already in the builder and opens the lifestyle
	 * screen with them under LIFESTYLE_LIST. The raw-type cast makes the list typed without
	 * checking it, so any element that is not a LifestyleConceptMap fails with ClassCastException
	 * inside the loop.
	 */
	private void showLifestyleEditor()
	{
		ArrayList<Object> children = builderAdapter.getLifestyles();
		ArrayList<String> lifestyles = new ArrayList<>();
		for (LifestyleConceptMap lifestyle : (ArrayList<LifestyleConceptMap>) (ArrayList) children) {
			lifestyles.add(lifestyle.CpConceptName);
		}

		Bundle args = new Bundle();
		args.putStringArrayList("LIFESTYLE_LIST", lifestyles);

		navigator.selectItemWithArgs(LifestyleScreen.CLASS_NAME, true, args);
	}

	/**
	 * Shows the swipe-to-delete hint as a long toast near the bottom centre, 200 pixels up, and
	 * only while the adapter reports room for more entries.
	 */
	private void showSwipeHint()
	{
		if (builderAdapter.hasRoomForMore()) {
			Toast toast = Toast.makeText(getActivity(), getString(R.string.ddi_swipe_to_delete_instruction), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM, 0, 200);
			toast.show();
		}
	}

	@Override
	public void refreshActionBar()
	{
        updateActionBarSilently();
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
	}

	@Override
	public void onClick(View v)
	{
		// The keyboard is hidden before any click is handled. Both lifestyle buttons lead to the
		// same editor.
		KeyboardUtils.hideKeyboard(getActivity());
		switch (v.getId()) {
			case R.id.edit_lifestyles_button:
			case R.id.add_lifestyle_button:
				showLifestyleEditor();
				break;

			case R.id.ddi_builder_footer_view_interactions_button:
				showInteractions();
				break;

		default:
			break;			
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.ddi_interactions_restart_menu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All setup below runs only when the base class returns no view. Otherwise that view is
        // returned unchanged and the fields keep the values they were given earlier.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        if (v == null) {
        	v = inflater.inflate(R.layout.interactions_fragment, container, false);
    		searchView = (ClearableEditText) v.findViewById(R.id.ddi_search_view);
    		//Disable auto complete
    		searchView.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    		// Without this call onCreateOptionsMenu is not invoked, and the restart item does not
    		// appear.
    		setHasOptionsMenu(true); 

    		searchView.setOnEditorActionListener(this);
    		searchView.addTextChangedListener(this);
    		// With an empty field the clear action only drops focus. Otherwise it logs the cleared
    		// text and how many suggestions were showing, then empties the field; that edit passes
    		// through onTextChanged, which runs searchDrugs with no text and restores the builder
    		// view.
    		searchView.setListener(new ClearableEditText.ClearListener() {
                @Override
                public void onClear() {
                    if (TextUtils.isEmpty(searchView.getText().toString())) {
                        searchView.clearFocus();
                    }else{
                        HitBuilders.EventBuilder clearSearch = AnalyticsTracker.newEventBuilder();
                        clearSearch.setCategory(getString(R.string.ga_category_ddi))
                                .setAction(getString(R.string.ga_action_searchCleared))
                                .setLabel(searchView.getText().toString())
                                .setValue(suggestionsList.getCount())
                                .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_searchString), searchView.getText().toString());
                        AnalyticsTracker.sendEvent(getActivity(), clearSearch);
                        searchView.setText("");
                    }
                }
            });

    		suggestionsList = (ListView) v.findViewById(R.id.ddi_suggestions_view);
			suggestionsList.setOnItemClickListener(this);
			// Scrolling the suggestions hides the keyboard so it does not cover the list.
			suggestionsList.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					KeyboardUtils.hideKeyboard(getActivity());
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {
				}			
			});
			
			builderList = (ExpandableListView) v.findViewById(R.id.ddi_builder_drug_and_lifestyle_list);
			builderAdapter = new DdiBuilderAdapter(getActivity(), this);
			builderList.setAdapter(builderAdapter);

			// Every group is expanded once, and group clicks are consumed by returning true, so
			// the drug and lifestyle sections cannot be collapsed.
			for(int i = 0; i < builderAdapter.getGroupCount(); i++)
			        builderList.expandGroup(i);
				builderList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					@Override
					public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
						return true;
					}
				});

			// Swipes are accepted only on child rows; the swiped flat positions go to
			// handleDeleteSelection.
			ListSwipeTouchListener swipeTouchListener = new ListSwipeTouchListener(builderList, new ListSwipeTouchListener.SwipeCallbacks() {

				@Override
				public boolean canSwipe(int position) {
					return isChildPosition(position);
				}

				@Override
				public void onSwipe(ListView listView, int[] selectedItemPositions) {
					handleDeleteSelection(listView, selectedItemPositions);
				}

			});
			builderList.setOnTouchListener(swipeTouchListener);

			// setOnScrollListener keeps only one listener, so the swipe helper's scroll listener
			// is wrapped and forwarded to. Without that it would not see scrolls; the wrapper also
			// hides the keyboard.
			final AbsListView.OnScrollListener swipeScrollListener = swipeTouchListener.getScrollListener();
			builderList.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					swipeScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					swipeScrollListener.onScrollStateChanged(view, scrollState);
					KeyboardUtils.hideKeyboard(getActivity());
				}
			});

			builderLayout = (RelativeLayout) v.findViewById(R.id.ddi_builder_view);
			ActionBarStyler.setTitleResource(getActionBar(), R.string.ddi_report_title_report_new);

			viewInteractionsButton = (Button) v.findViewById(R.id.ddi_builder_footer_view_interactions_button);
			viewInteractionsButton.setOnClickListener(this);
			
			// Only drugInteractions is created here; lifestyleInteractions waits for the first
			// refresh.
			drugInteractions = new ArrayList<>();		
			// The restart dialog gets this fragment as its ContinueListener, which leads to
			// onContinue.
			restartDialog = DialogFactory.buildRestartDialog(getActivity(), this);

			// Touching the root view takes focus from the search field, which hides the keyboard
			// through the focus listener. Returning false lets the touch reach other handlers.
			v.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					searchView.clearFocus();
					return false;
				}
			});

			// The soft keyboard follows the search field's focus: it is shown on gain and hidden
			// on loss.
			searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);

					if (hasFocus) {
						imm.showSoftInput(searchView.findFocus(), 0);
					} else {
						imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
					}

				}
			});

            // The empty-state text is rebuilt with a Roboto Light span over its full length.
            TextView emptyMessage = (TextView)v.findViewById(R.id.ddi_empty_message);

            SpannableString msg = new SpannableString(emptyMessage.getText());
            msg.setSpan(new RobotoTypefaceSpan(getActivity(), RobotoTypefaces.TYPEFACE_ROBOTO_LIGHT), 0, msg.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            emptyMessage.setText(msg);
		}
		
		return v;
	}

	/**
	 * Acts on IME actions (null event) and key-down events and consumes them by returning true;
	 * key-up events are left unhandled. Because event == null is tested first, getKeyCode is never
	 * called on a null event. Done, Enter or any null-event action drops focus.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
			if (actionId == EditorInfo.IME_ACTION_DONE || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {				
				searchView.clearFocus();
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        //Track adding a drug
        InteractionSearch search = new InteractionSearch((Cursor) parent.getItemAtPosition(position));

        // Logs the chosen drug's name, the number of suggestions, the typed text and the drug's
        // GpcId.
        HitBuilders.EventBuilder addDrugEvent = AnalyticsTracker.newEventBuilder();
		addDrugEvent.setCategory(getString(R.string.ga_category_ddi))
					.setAction(getString(R.string.ga_action_addDrug))
					.setLabel(search.Name)
					.setValue(parent.getCount())
					.setCustomDimension(getResources().getInteger(R.integer.ga_dimension_searchString),
					   searchView.getText().toString());
		addDrugEvent.setCustomDimension(getResources().getInteger(R.integer.ga_dimension_entityId), search.GpcId);
        AnalyticsTracker.sendEvent(getActivity(), addDrugEvent);

		// If search was handled, no need to go further
		if (isSearchHandled(search)) {
			return;
		}

		selectDrug(search, false);
	}

	private boolean isSearchHandled(InteractionSearch search)
	{
		return false;
	}

	/**
	 * Returns true for every call, so each caller takes the branch that hides the previous-session
	 * overlay and shows the builder layout.
	 */
	private boolean hasPreviousSession()
	{
		return true;
	}

	private void onPreviousSessionClick()
	{
	}

	/**
	 * The restart item opens the confirmation dialog; any other item goes to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case R.id.action_restart_ddi_definitions:
				restartDialog.show();
				return true;

			default:
				return super.onOptionsItemSelected(item);
			}
	}

	/**
	 * Only tasks in the RUNNING state are cancelled, and each cancellation marks the report for a
	 * full reload in onResume.
	 */
	@Override
	public void onPause()
	{
		KeyboardUtils.hideKeyboard(getActivity());
		if (drugTask != null && drugTask.getStatus() == AsyncTask.Status.RUNNING) {
			drugTask.cancel(true);
			reloadOnResume = true;
		}

		if (lifestyleTask != null && lifestyleTask.getStatus() == AsyncTask.Status.RUNNING) {
			lifestyleTask.cancel(true);
			reloadOnResume = true;
		}
		
		super.onPause();
	}

	/**
	 * Visibility of the restart item comes from restartMenuVisible, which the rest of the class
	 * keeps up to date.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		menu.findItem(R.id.action_restart_ddi_definitions).setVisible(restartMenuVisible);
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Steps run in this order: redraw the builder, consume pendingRefresh, consume clearRequested,
	 * select any pending drug after clearing, then reload if tasks were cancelled on pause. Each
	 * flag is reset right after use so it acts once.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_DDIReportBuilder));
		// Redraws the builder so lifestyles stored through onLifestylesChanged while away appear.
		builderAdapter.notifyDataSetChanged();
        if (pendingRefresh) {
            // An update-only refresh requeries lifestyle interactions but keeps the earlier drug
            // results.
            refreshInteractions(true);
            pendingRefresh = false;
        }
        if (clearRequested) {
            resetReport();
            setEmptyMessageVisible(true);
            clearRequested = false;
        }
		
		// Focus on search field upon entering the screen
		searchView.requestFocus();
		
		if (!hasPreviousSession()) {
			getView().findViewById(R.id.interactions_previous_session_overlay_view).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.interactions_search_builder_layout).setVisibility(View.INVISIBLE);
		} else {
			getView().findViewById(R.id.interactions_previous_session_overlay_view).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.interactions_search_builder_layout).setVisibility(View.VISIBLE);
		}
		
		// The overlay click listener is attached again on every resume.
		getView().findViewById(R.id.interactions_previous_session_overlay_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				onPreviousSessionClick();
			}
		});


        if (selectPending && pendingSearch != null) {
            selectDrug(pendingSearch, true);
        }
        selectPending = false;
        pendingSearch = null;
		
		if (reloadOnResume) {
			refreshInteractions(false);
		}
		reloadOnResume = false;
	}

	/**
	 * Toggles the empty-state message between VISIBLE and GONE; getView() must already exist.
	 */
	public void setEmptyMessageVisible(boolean visible)
	{
		View emptyView = getView().findViewById(R.id.ddi_empty_message);
		if (visible) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}

	/**
	 * Each result cursor gets a new adapter. With matches, the builder is hidden and the
	 * suggestion list shown; with none, the builder is hidden and the no-results message shown.
	 * The search event then logs the row count and typed text.
	 */
	private void showSearchResults(Cursor cursor) {
		suggestionAdapter = new DrugNameSuggestionAdapter(getActivity(), cursor);		
		suggestionsList.setAdapter(suggestionAdapter);

		if (suggestionAdapter.getCount() > 0) {
			suggestionAdapter.setQuery(searchView.getText().toString());
			builderLayout.setVisibility(View.GONE);
			suggestionsList.setVisibility(View.VISIBLE);
			getView().findViewById(R.id.ddi_no_results_message).setVisibility(View.GONE);
			getView().findViewById(R.id.interactions_previous_session_overlay_view).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.interactions_search_builder_layout).setVisibility(View.VISIBLE);
		} else {
			builderLayout.setVisibility(View.GONE);
			getView().findViewById(R.id.ddi_no_results_message).setVisibility(View.VISIBLE);
			if (!hasPreviousSession()) {
				getView().findViewById(R.id.interactions_previous_session_overlay_view).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.interactions_search_builder_layout).setVisibility(View.INVISIBLE);
			} else {
				getView().findViewById(R.id.interactions_previous_session_overlay_view).setVisibility(View.INVISIBLE);
				getView().findViewById(R.id.interactions_search_builder_layout).setVisibility(View.VISIBLE);
			}
		}

        HitBuilders.EventBuilder performSearch = AnalyticsTracker.newEventBuilder();
            performSearch.setCategory(getString(R.string.ga_category_ddi))
                .setAction(getString(R.string.ga_action_performSearch))
                .setValue(cursor.getCount())
                .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_searchString),
                        searchView.getText().toString());
        AnalyticsTracker.sendEvent(getActivity(), performSearch);
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// Every change to the text starts a new search.
		searchDrugs(s.toString());
	}

	/**
	 * Escapes the text and strips its outer quotes, then cancels the previous search task. Empty
	 * text returns to the builder or empty state without querying. Otherwise it builds the SQL and
	 * runs it on the thread pool with request code 0. It returns true on both paths.
	 */
	public boolean searchDrugs(String query)
	{
		String searchText = DatabaseUtils.sqlEscapeString(query);

		// trim wrapped single quotes
		if (searchText.startsWith("'") && searchText.endsWith("'")) {
			searchText = searchText.substring(1, searchText.length() - 1);
		}
		
		// Only the newest search should deliver results, so any earlier task not already cancelled
		// is cancelled first.
		if (searchTask != null && !searchTask.isCancelled()) {
			searchTask.cancel(true);
		}

		// With no text, the builder is shown if anything has been added; otherwise the empty
		// message is shown and the builder layout is made invisible.
		if (searchText.length() < 1) {
			suggestionsList.setVisibility(View.GONE);
			getView().findViewById(R.id.ddi_no_results_message).setVisibility(View.GONE);
			if (builderAdapter.getDrugs().size() > 0 || builderAdapter.getLifestyles().size() > 0) {
				builderLayout.setVisibility(View.VISIBLE);
				if (hasPreviousSession()) {
					getView().findViewById(R.id.interactions_search_builder_layout).setVisibility(View.VISIBLE);
				}
			}
			else
			{
				setEmptyMessageVisible(true);
				getView().findViewById(R.id.interactions_search_builder_layout).setVisibility(View.INVISIBLE);
				if (!hasPreviousSession())
					getView().findViewById(R.id.interactions_previous_session_overlay_view).setVisibility(View.VISIBLE);
			}
			return true;
		} else {
			if (hasPreviousSession()) {
				getView().findViewById(R.id.interactions_search_builder_layout).setVisibility(View.VISIBLE);
			}
		}

		// searchText is the sqlEscapeString result with its outer quotes removed, so inner quotes stay
		// doubled. Example: o'neil becomes 'o''neil' and then o''neil, which sits inside the LIKE
		// literal as one quote.
		String sql = "SELECT rowid _id, max(GpcId) as GpcId, * FROM InteractionSearch WHERE Name LIKE '%" + searchText + "%'";
		// Drugs already in the builder are left out by GpcId, joined unquoted. Example: added ids
		// 12 and 34 give AND GpcId NOT IN (12,34), with the order set by the HashSet.
		ArrayList<Object> drugs = builderAdapter.getDrugs();
		if (drugs.size() > 0) {
			Set<String> ids = new HashSet<>();
			for (InteractionSearch drug : (ArrayList<InteractionSearch>)(ArrayList)drugs) {
				ids.add(drug.GpcId);
			}
			sql += " AND GpcId NOT IN (" + TextUtils.join(",", ids) + ")";
		}
		
		// Grouping by Name gives one row per name, and max(GpcId) picks the GpcId reported for
		// that name.
		sql += " GROUP BY Name";
		// Rows are ranked by the relevance expression SqlQueries builds from the same stripped
		// text, then alphabetically.
		sql += " ORDER BY " + SqlQueries.matchRelevanceSql("Name", searchText) + ", " + "Name;";

		// Request code 0 routes the cursor through onQueryResult to showSearchResults.
		searchTask = new DatabaseQueryTask(getActivity(), 0, "MainDB.db", this);
		searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{ sql });
		setEmptyMessageVisible(false);
		
		return true;
	}

	/**
	 * Only request code 0 is handled. The interaction tasks use their own anonymous callbacks, so
	 * they never reach this method.
	 */
	@Override
	public void onQueryResult(int requestCode, Cursor cursor)
	{
		switch (requestCode) {
			case 0:
				showSearchResults(cursor);
				break;

			default:
				break;
		}
	}
	
	/**
	 * Reports this fragment as stale once its view has been destroyed.
	 */
	@Override
	public boolean isStale()
	{
		return getView() == null;
	}

	/**
	 * Logs the combined interaction count, treating a null list as empty, then resets the report.
	 * The empty message comes back only when the search field is empty, since suggestions may
	 * still be showing.
	 */
	@Override
	public void onContinue()
	{
		//Track reset for analytics
		ArrayList<Object> temp;
		int count = 0;
		temp = (drugInteractions != null) ? drugInteractions : new ArrayList<>();
		count += temp.size();
		temp = (lifestyleInteractions != null) ? lifestyleInteractions : new ArrayList<>();
		count += temp.size();

		HitBuilders.EventBuilder resetSearch = AnalyticsTracker.newEventBuilder();
			resetSearch.setCategory(getString(R.string.ga_category_ddi))
			.setAction(getString(R.string.ga_action_clearReport))
			.setValue(count);

		AnalyticsTracker.sendEvent(getActivity(), resetSearch);

		resetReport();
		setEmptyMessageVisible(!hasSearchText());
		
	}

	/**
	 * With clearFirst, the builder and drug results are emptied and the title, button and menu
	 * reset first, without hiding the builder. The drug is then added and the search text cleared.
	 * Clearing the text goes through searchDrugs with no text, which shows the builder, so the
	 * interaction refresh runs against the new drug list.
	 */
	public void selectDrug(InteractionSearch search, boolean clearFirst)
	{
		if (clearFirst) {
			builderAdapter.clearAll();
			drugInteractions.clear();
			viewInteractionsButton.setText(getString(R.string.ddi_no_interactions_button));
			ActionBarStyler.setTitleResource(getActionBar(), R.string.ddi_report_title_report_new);
			restartMenuVisible = false;
			getActivity().invalidateOptionsMenu();
		}

		suggestionsList.setVisibility(View.GONE);
		builderAdapter.addDrug(search);
		builderAdapter.notifyDataSetChanged();
		searchView.getText().clear();
		builderLayout.setVisibility(View.VISIBLE);
		refreshInteractions(false);
		searchView.clearFocus();
		showSwipeHint();
	}

	/**
	 * Interaction queries run only with at least two drugs, or at least one drug plus at least one
	 * lifestyle. Example: one drug and no lifestyles takes the else branch and shows the add cell;
	 * no drugs hides it. The lifestyle query runs first; its callback either updates the button
	 * (updateOnly) or starts the drug query, whose callback stores drug results and updates the
	 * button.
	 */
	public void refreshInteractions(final boolean updateOnly)
	{
		// lifestyleInteractions is replaced before any query, so until results arrive the button
		// count leaves out lifestyles.
		lifestyleInteractions = new ArrayList<>();
		ArrayList<Object> drugs = builderAdapter.getDrugs();
		ArrayList<Object> lifestyles = builderAdapter.getLifestyles();

		if ((drugs.size() > 1) || (drugs.size() > 0 && lifestyles.size() > 0)) {
			builderAdapter.setShowAddCell(false);
			
			// Unfinished earlier tasks are cancelled before new ones start.
			if (lifestyleTask != null && lifestyleTask.getStatus() != AsyncTask.Status.FINISHED) {
				lifestyleTask.cancel(true);
			}

			if (drugTask != null && drugTask.getStatus() != AsyncTask.Status.FINISHED) {
				drugTask.cancel(true);
			}

			Set<String> idSet = new HashSet<>();
			for (InteractionSearch drug : (ArrayList<InteractionSearch>)(ArrayList)drugs) {
				idSet.add(drug.GpcId);
			}

			// Drug ids are joined unquoted and captured by the nested callback for the drug query.
			// Example: GpcIds 12 and 34 give 12,34, in HashSet order.
			final String drugIds = TextUtils.join(",", idSet);

			idSet = new HashSet<>();
			final String lifestyleQuery;
			for (LifestyleConceptMap lifestyle : (ArrayList<LifestyleConceptMap>)(ArrayList)lifestyles) {
				if (!idSet.contains(lifestyle.CpConceptId)){
					idSet.add(lifestyle.CpConceptId);
				}
			}

			// Built from both id lists. Example: drugs 12,34 and lifestyle concept 7 pass "12,34"
			// and "7".
			lifestyleQuery = SqlQueries.lifestyleInteractionQuery(drugIds, TextUtils.join(",", idSet));

			lifestyleTask = new DatabaseQueryTask(getActivity(), 0, "MainDB.db", new DatabaseQueryCallback() {
				@Override
				public void onQueryResult(int requestCode, Cursor cursor)
				{
					ArrayList<Object> interactions = new ArrayList<>();
					while (cursor.moveToNext()) {
						interactions.add(new LifestyleInteraction(cursor));
					}
					lifestyleInteractions = interactions;

					// With updateOnly, drugInteractions keeps its earlier contents and only the
					// count is redrawn.
					if (updateOnly) {
						updateViewInteractionsButton();
					} else {
						String drugQuery = SqlQueries.drugInteractionQuery(drugIds);
						drugTask = new DatabaseQueryTask(getActivity(), 0, "MainDB.db", new DatabaseQueryCallback() {
									@Override
									public void onQueryResult(int requestCode, Cursor cursor)
									{
										ArrayList<Object> interactions = new ArrayList<>();
										while (cursor.moveToNext()) {
											interactions.add(new DrugInteraction(cursor));
										}
										drugInteractions = interactions;
										updateViewInteractionsButton();
									}

									@Override
									public boolean isStale()
									{
										return getView() == null;
									}
								});
								drugTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{ drugQuery });
						}
					}

				@Override
				public boolean isStale()
				{
					return getView() == null;
				}
			});
			lifestyleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{ lifestyleQuery });
		} else {
			// Below the query threshold both result lists are emptied, the report title is set and
			// the restart item becomes visible.
			if (drugs.size() == 1) {
				builderAdapter.setShowAddCell(true);
			} else {
				builderAdapter.setShowAddCell(false);
			}
			lifestyleInteractions.clear();
			drugInteractions.clear();
			ActionBarStyler.setTitleResource(getActionBar(), R.string.ddi_report_title_report);
			restartMenuVisible = true;
			getActivity().invalidateOptionsMenu();
			updateViewInteractionsButton();
		}
	}

	/**
	 * Adds both result counts, treating null as zero. Example: 3 gives prefix + "3" + suffix +
	 * "s"; 1 gives no "s"; 0 shows the no-interactions text.
	 */
	private void updateViewInteractionsButton()
	{
		int count = 0;
		count += (drugInteractions != null) ? drugInteractions.size() : 0;
		count += (lifestyleInteractions != null) ? lifestyleInteractions.size() : 0;
		
		if (count > 0) {
			StringBuilder title = new StringBuilder();
			title.append(getString(R.string.ddi_view_interactions_button_prefix));
			title.append(count);
			title.append(getString(R.string.ddi_view_interactions_button_suffix));
	
			if (count != 1) {
				title.append("s");
			}
			viewInteractionsButton.setText(title);
		} else {
			viewInteractionsButton.setText(getString(R.string.ddi_no_interactions_button));
		}

		viewInteractionsButton.invalidate();
	}

	/**
	 * Stores the selected lifestyles in the adapter and shows the swipe hint when there are any.
	 * The interaction refresh is deferred to the next onResume through the static pendingRefresh.
	 */
	public void onLifestylesChanged(ArrayList<Object> selected)
	{
		builderAdapter.setLifestyles(selected);
		if (selected.size() != 0) {
			showSwipeHint();
		}
        pendingRefresh = true;
	}

	/**
	 * Handles swipes from builderList only. Each swiped flat position is turned into a group and
	 * child, logged, and then removed. Group 0 items are read as drugs and group 1 items as
	 * lifestyles.
	 */
	private void handleDeleteSelection(ListView listView, int[] indexPositions)
	{
		KeyboardUtils.hideKeyboard(getActivity());
		if (listView.equals(builderList)) {
			for (int position : indexPositions) {
                long expandablePosition = builderList.getExpandableListPosition(position);
                int itemType = ExpandableListView.getPackedPositionType(expandablePosition);
                if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    int groupPosition = ExpandableListView.getPackedPositionGroup(expandablePosition);
                    int childPosition = ExpandableListView.getPackedPositionChild(expandablePosition);

                    if (groupPosition >= 0 && childPosition >= 0) {
						String label = "";
						String entityId = "";
						if (groupPosition == 0) {
                            InteractionSearch removedDrug = (InteractionSearch) builderAdapter.getChild(groupPosition, childPosition);
							label = removedDrug.Name;
							entityId = removedDrug.GpcId;
						} else if (groupPosition== 1) {
							label = ((LifestyleConceptMap) builderAdapter.getChild(groupPosition, childPosition)).CpConceptName;
						}
						// The event value is the total child count across both groups before this
						// removal, and the entity id is empty for lifestyles.
						HitBuilders.EventBuilder deleteDrug = AnalyticsTracker.newEventBuilder();
						deleteDrug.setCategory(getString(R.string.ga_category_ddi))
								  .setAction(getString(R.string.ga_action_deleteDrugs))
								  .setLabel(label)
								  .setValue(builderAdapter.getChildrenCount(0) + builderAdapter.getChildrenCount(1))
								  .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_entityId), entityId);
						AnalyticsTracker.sendEvent(getActivity(), deleteDrug);

                        // After a successful removal the interactions are requeried in full. If
                        // every group is then empty, the whole report is reset.
                        if (builderAdapter.removeChild(groupPosition, childPosition)) {
                            builderAdapter.notifyDataSetChanged();
                            refreshInteractions(false);
                            boolean isEmpty = true;
                            for (int group = 0; group < builderAdapter.getGroupCount(); group++)
                            {
                                if (builderAdapter.getChildrenCount(group) > 0)
                                {
                                    isEmpty = false;
                                    break;
                                }
                            }
                            if (isEmpty)
                            {
                                resetReport();
                            }
                        }
                    }
                }
			}
		}
	}
}
