/*
 * Drives a pill-identification screen where the user finds products by typing an imprint, choosing
 * appearance filters on swipeable tabs, or both, and then drills down to one product. Text changes
 * pass through the watcher to onSearchTextChanged, which either starts a suggestion lookup or a
 * full search; performSearch and the tap handlers send SQL to a background DatabaseQueryTask
 * through runQuery, and the rows come back in onQueryResult keyed by the query type. The integer
 * searchState, together with resultCount, searchResults and physicalResults, is shared by all
 * handlers, and updateViewState redraws the toolbar, list, placeholder and title from it after
 * each change. Filter choices from the tab pages are kept in selectedCriteria as SQL fragments and
 * in criteriaLabels for analytics, and cancelTasks runs before each new query to drop earlier
 * work.
 */
package com.valronor.elseviercp.ui.drugid;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnEditorAction;
import butterknife.Unbinder;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.adapter.DrugCardAdapter;
import com.valronor.elseviercp.adapter.DrugResultsAdapter;
import com.valronor.elseviercp.adapter.ImprintSuggestionAdapter;
import com.valronor.elseviercp.text.EditTextWatcher;
import com.valronor.elseviercp.application.ElsevierApplication;
import com.valronor.elseviercp.model.ProductInfo;
import com.valronor.elseviercp.pojo.Product;
import com.valronor.elseviercp.tasks.DatabaseQueryTask;
import com.valronor.elseviercp.tasks.ImprintSearchTask;
import com.valronor.elseviercp.ui.LightBoxActivity;
import com.valronor.elseviercp.ui.RecyclerDividerDecoration;
import com.valronor.elseviercp.ui.base.TopLevelFragment;
import com.valronor.elseviercp.ui.custom.ClearableEditText;
import com.valronor.elseviercp.ui.custom.SlidingTabView;
import com.valronor.elseviercp.ui.search.monograph.ProductDetailFragment;
import com.valronor.elseviercp.util.ActionBarStyler;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.valronor.elseviercp.util.KeyboardUtils;
import com.valronor.elseviercp.util.MapFactory;
import com.valronor.elseviercp.util.ProgressHelper;
import com.valronor.elseviercp.util.SqlQueries;
import com.valronor.elseviercp.util.StringUtils;

import com.devspark.robototextview.RobotoTypefaces;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DrugIdentifierFragment extends TopLevelFragment
		implements DrugAppearanceFragment.OnFilterSelectedListener,
		DatabaseQueryTask.DatabaseQueryCallback, DrugAppearanceListener,
		ImprintSearchTask.ImprintSearchListener,
		ImprintSuggestionAdapter.ImprintSelectionListener,
		SlidingTabView.OnTabClickListener {
	public static final String
			FRAGMENT_TAG = DrugIdentifierFragment.class.getName();

	/**
	 * Sentinel passed to showPlaceholder to hide the message; the other three placeholder values
	 * are string resource ids that showPlaceholder puts into the text view.
	 */
	private static final int PLACEHOLDER_GONE = -1;
	private static final int PLACEHOLDER_START = R.string
			.drug_id_results_placeholder_message_start;
	private static final int PLACEHOLDER_TOO_MANY = R.string
			.drug_id_results_placeholder_message_too_many;
	private static final int PLACEHOLDER_NO_RESULTS = R.string
			.drug_id_results_placeholder_message_none;

	// Screen states
	private static final int STATE_IDLE = 0;
	private static final int STATE_SUGGESTIONS = 1;
	private static final int STATE_EDITING_CRITERIA = 2;
	private static final int STATE_SEARCHING = 3;
	private static final int STATE_RESULTS = 4;
	private static final int STATE_PRODUCT_RESULTS = 5;

	// Query types passed to the database task
	private static final int QUERY_CODE = 0;
	private static final int QUERY_TEXT = 1;
	private static final int QUERY_PHYSICAL = 2;

	@BindView(R.id.view_pager)
	ViewPager mViewPager;
	@BindView(R.id.tabs)
	SlidingTabView mSlidingTabView;
	@BindView(R.id.drug_search_tool_bar)
	RelativeLayout mSearchToolBar;
	@BindView(R.id.drug_id_search_edit_text)
	ClearableEditText mImprintEditText;
	@BindView(R.id.lst_drug_search)
	RecyclerView mDrugSearchRecyclerView;
	@BindView(R.id.drug_id_suggestions)
	RecyclerView mSuggestionsRecyclerView;
	@BindView(R.id.drug_id_suggestions_wrapper)
	View mSuggestionsLayout;
	@BindView(R.id.drug_match_view)
	DrugMatchView mDrugMatchView;
	@BindView(R.id.suggestions_text_view)
	TextView mSuggestionsTextView;
	@BindView(R.id.drug_id_results_placeholder_text_view)
	TextView mPlaceholderTextView;

	private Unbinder unbinder;
	private LinearLayoutManager layoutManager;
	private RecyclerDividerDecoration itemDecoration;
	private DrugPagerAdapter pagerAdapter = null;
	/**
	 * True gives the compact list built by DrugResultsAdapter with dividers; false gives
	 * DrugCardAdapter cards with extra top padding. The options item flips it.
	 */
	private boolean gridMode = true;
	/**
	 * Set by onImprintSelected just before it writes the chosen text, so the text change it causes
	 * runs a full search rather than fetching suggestions again.
	 */
	private boolean suppressSuggestions = false;
	/**
	 * Position the first visible result must pass while scrolling down before the toolbar hides;
	 * scrolling up resets it to the first fully visible row.
	 */
	private int toolbarThreshold = 0;
	private int lastVisiblePosition = 0;
	/**
	 * Stored when a result is tapped or long-pressed, and restored by updateViewState so the list
	 * returns to the same row after the user comes back.
	 */
	private int savedFirstPosition;
	private boolean toolbarVisible = true;

	private ArrayList<ProductInfo> searchResults;
	private int resultCount;
	private DatabaseQueryTask productQueryTask;
	private ImprintSearchTask imprintSearchTask;

	private int searchState = STATE_IDLE;
	/**
	 * Tab to SQL code list for that tab's chosen filters, e.g. "'A','B'" for two color codes, or
	 * "1,2" for scoring, whose codes are not quoted. A tab set to its "all" item has no entry.
	 */
	private final HashMap<DrugIdentifierTab, String> selectedCriteria = MapFactory
			.newHashMap();
	private ArrayList<ProductInfo> physicalResults;
	/**
	 * Tab to the chosen filters' toString values joined with "-"; used only to build the analytics
	 * label in performSearch.
	 */
	private final HashMap<DrugIdentifierTab, String>
			criteriaLabels = MapFactory.newHashMap();
	/**
	 * Chooses between the first-search and changed-search analytics actions; resetSearch sets it
	 * back to true.
	 */
	private boolean firstSearch = true;
	/** Back-stack entries when Drug ID was last shown; cancelTasks pops only those stacked later. */
	private int backStackDepth;

	public DrugIdentifierFragment() {
		// Without this the host would not call onCreateOptionsMenu or onPrepareOptionsMenu for
		// this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public boolean isStale() {
		return false;
	}

	public boolean hasPendingResults() {
		return false;
	}

	/**
	 * Runs before every new query or text change. It cancels with interruption and also clears the
	 * screens stacked above Drug ID, keeping the entries under it, its own among them.
	 */
	private void cancelTasks() {
		if (productQueryTask != null && !productQueryTask.isCancelled()) {
			productQueryTask.cancel(true);
		}
		if (imprintSearchTask != null && !imprintSearchTask.isCancelled()) {
			imprintSearchTask.cancel(true);
		}

		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		// Example: backStackDepth is 2 and four entries exist; the entry at index 2 is popped
		// inclusively, so indexes 2 and 3 go and 0 and 1 stay.
		if (fragmentManager.getBackStackEntryCount() > backStackDepth) {
			fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(backStackDepth).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	/**
	 * Returns the screen to its base layout: toolbar shown at its resting offset, filter pager
	 * hidden, text box usable again, and the inactive tab heights that onCriteriaToggled swaps for
	 * the active ones.
	 */
	private void resetSearchViews() {
		showPlaceholder(PLACEHOLDER_GONE);
		mSearchToolBar.setVisibility(View.VISIBLE);
		mSearchToolBar.setTranslationY(0);
		mViewPager.setVisibility(View.GONE);
		mImprintEditText.setEnabled(true);
		mSlidingTabView.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.drug_id_tab_indicator_height));
		mSlidingTabView.setUnderlineHeight(getResources().getDimensionPixelSize(R.dimen.drug_id_tab_underline_height));
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Choosing "all" on a tab removes that tab's entry, so a screen with blank text and every tab
	 * on "all" counts as empty.
	 */
	private boolean isCriteriaEmpty() {
		return StringUtils.isEmpty(mImprintEditText.getText()) && selectedCriteria.isEmpty();
	}

	/**
	 * Runs the text-and-filter product search; the rows arrive later in onQueryResult as
	 * QUERY_TEXT. With no criteria it resets the screen instead of querying.
	 */
	private void performSearch() {
		if (!isCriteriaEmpty()) {
			searchState = STATE_SEARCHING;
			// SqlQueries escapes the text itself, so the raw text is passed.
			final String imprint = mImprintEditText.getText().toString();
			final String query = SqlQueries.productNameQuery(imprint, selectedCriteria);
			// The analytics label is the imprint followed by the list form of the
			// criteria labels, e.g. "ABC[X-Y]". Entries come in HashMap order, so the order of
			// several tabs is not fixed.
			String label = imprint+criteriaLabels.values().toString();
			AnalyticsTracker.trackEvent(getActivity(),getString(R.string.ga_category_drugID),firstSearch?getString(R.string.ga_drudid_searchResultParameters):getString(R.string.ga_drudid_changeSearchResultParameters),label, 0);
			runQuery(QUERY_TEXT, query);
			// searchState is already STATE_SEARCHING here, so this only restores the base views
			// while the query runs.
			updateViewState();
			firstSearch = false;
		} else {
			resetSearch();
		}
	}

	/**
	 * Redraws the screen from searchState, resultCount and the stored lists. Every branch falls
	 * through to restoring savedFirstPosition and the list's top padding, which starts at the
	 * search toolbar's measured height.
	 */
	private void updateViewState() {
		int paddingTop = mSearchToolBar.getMeasuredHeight();
		switch (searchState) {
			case STATE_SUGGESTIONS:
				getActionBar().setTitle(getString(R.string.drug_identifier));
				break;
			case STATE_IDLE:
				resetSearchViews();
				getActionBar().setTitle(getString(R.string.drug_identifier));
				showPlaceholder(PLACEHOLDER_START);
				break;
			case STATE_EDITING_CRITERIA:
				mSearchToolBar.setVisibility(View.VISIBLE);
				break;
			case STATE_SEARCHING:
				resetSearchViews();
				break;
			case STATE_RESULTS:
				resetSearchViews();
				toolbarVisible = true;
				toolbarThreshold = 0;
				mDrugSearchRecyclerView.setVisibility(View.VISIBLE);
				showResults(searchResults);
				setResultTitle(resultCount, R.string.search_result);
				getActionBar().setDisplayHomeAsUpEnabled(false);
				getActionBar().setHomeButtonEnabled(false);
				if (!gridMode) {
					// getDimension returns a float; the compound assignment truncates the sum,
					// e.g. a height of 120 and a margin of 8.5 gives 128.
					paddingTop += getResources().getDimension(R.dimen.cardview_margin);
				}
				// Example: 0 rows shows the no-results message, 300 rows the too-many message, and
				// 40 rows leaves the list built by showResults visible.
				if (resultCount == 0) {
					showPlaceholder(PLACEHOLDER_NO_RESULTS);
				} else if (resultCount >= 250) {
					showPlaceholder(PLACEHOLDER_TOO_MANY);
				}
				break;
			case STATE_PRODUCT_RESULTS:
				// Group results are shown without the search toolbar, so the padding below is 0 in
				// the compact list or just the card margin.
				mSearchToolBar.setVisibility(View.GONE);
				mSearchToolBar.setTranslationY(0);
				showResults(physicalResults);
				getActionBar().setDisplayHomeAsUpEnabled(true);
				setResultTitle(resultCount, R.string.search_product);
				paddingTop = gridMode ? 0 : (int) getResources()
						.getDimension(R.dimen.cardview_margin);
				break;
		}
		layoutManager.scrollToPosition(savedFirstPosition);
		mDrugSearchRecyclerView.setPadding(0, paddingTop, 0, 0);
	}

	private void showResetDialog() {
		new AlertDialog.Builder(getActivity()).setMessage(R.string
				.reset_search_criteria_message).setPositiveButton(R.string
				.button_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface di, final int i) {
				AnalyticsTracker.trackEvent(DrugIdentifierFragment.this.getActivity(),
						getString(R.string.ga_category_drugID),
						getString(R.string.ga_drudid_resetSearch), "", 0);

				resetSearch();
			}
		}).setNegativeButton(R.string.button_no, new DialogInterface
				.OnClickListener() {
			@Override
			public void onClick(final DialogInterface di, final int i) {
			}
		}).show();
	}

	/**
	 * Clears every criterion and result and returns to the start screen. Each appearance page is
	 * set back to "all", which may create pages not yet built, since getItem creates them on
	 * demand.
	 */
	private void resetSearch() {
		ProgressHelper.hideProgressBar(getActivity());
		if (productQueryTask != null && productQueryTask.getStatus() == AsyncTask.Status.RUNNING) {
			productQueryTask.cancel(true);
		}
		for (int i = 0; i < pagerAdapter.getCount(); i++) {
			final DrugAppearanceFragment page = (DrugAppearanceFragment) pagerAdapter.getItem(i);
			page.selectAll();
		}
		mDrugSearchRecyclerView.setAdapter(null);
		searchState = STATE_IDLE;
		searchResults = null;
		physicalResults = null;
		toolbarThreshold = 0;
		resultCount = 0;
		// The criteria must be cleared before the text is emptied: the watcher then finds no
		// criteria and shows the start placeholder instead of calling onSearchTextChanged.
		selectedCriteria.clear();
		criteriaLabels.clear();
		firstSearch = true;
		mImprintEditText.setText("");
		getActivity().invalidateOptionsMenu();
		updateViewState();
	}

	/**
	 * Back (the key, or Up in the group list) steps back through the screen's own states before
	 * leaving it.
	 */
	@Override
	public void onBackPressed() {
		switch (searchState) {
			default:
				super.onBackPressed();
				break;
			case STATE_SUGGESTIONS:
				super.onBackPressed();
				break;
			case STATE_EDITING_CRITERIA:
				// Example: leaving the filter editor after a search that found 12 rows returns to
				// those results; with no prior results it returns to the start screen.
				if (resultCount > 0) {
					searchState = STATE_RESULTS;
				} else {
					searchState = STATE_IDLE;
				}
				break;
			// Back while a query runs asks before resetting and skips the redraw below, so the
			// screen stays as it is if the user answers No.
			case STATE_SEARCHING:
				showResetDialog();
				return;
			case STATE_RESULTS:
				super.onBackPressed();
				break;
			case STATE_PRODUCT_RESULTS:
				// Going back from a product group restores the text-result count, since
				// resultCount held the group's row count.
				resultCount = searchResults.size();
				searchState = STATE_RESULTS;
				break;
		}
		updateViewState();
	}

	@Override
	public void onPanelDismissed() {
		closePanel();
	}

	/**
	 * Hides the filter pager, then searches with the chosen criteria, or goes idle without any.
	 */
	private void closePanel() {
		mViewPager.setVisibility(View.GONE);
		if (isCriteriaEmpty()) {
			searchState = STATE_IDLE;
			updateViewState();
		} else {
			performSearch();
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater
			inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.drug_id_menu, menu);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup
			container, final Bundle savedState) {
		// The base class may hand back an existing view; only when it returns null is the layout
		// inflated and a new pager adapter made, so the adapter lives as long as that view.
		View v = super.onCreateView(inflater, container, savedState);
		if (v == null) {
			v = inflater.inflate(R.layout.drug_id_fragment, container, false);
			pagerAdapter = new DrugPagerAdapter(getChildFragmentManager(),
					inflater);
		}
		unbinder = ButterKnife.bind(this, v);
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The watcher is detached before unbinding so no text callback runs against views that are
		// being released.
		mImprintEditText.removeTextChangedListener(imprintTextWatcher);
		unbinder.unbind();
	}

	@OnEditorAction(R.id.drug_id_search_edit_text)
	boolean onImprintEditorAction(final TextView view, final int actionId, KeyEvent event) {
		// Key-up events from a hardware Enter are ignored so one press starts one search;
		// returning false leaves them to the default handling.
		if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
			return false;
		}
		// A null event means the keyboard sent an editor action rather than a key press, which is
		// handled as a search too.
		if (actionId == EditorInfo.IME_ACTION_SEARCH
				|| event == null
				|| event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			mSuggestionsLayout.setVisibility(View.GONE);
			animateToolbar(mSlidingTabView, true, 300);
			KeyboardUtils.hideKeyboard(getActivity());
			// Clearing focusable drops the focus and the cursor; setting focusable in touch mode
			// makes the field focusable again so a later tap can edit it.
			view.setFocusable(false);
			view.setFocusableInTouchMode(true);
			performSearch();
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up is handled here only inside a product group, where it acts like Back;
				// otherwise it goes to the base class.
				if (searchState == STATE_PRODUCT_RESULTS) {
					onBackPressed();
					return true;
				}
				break;
			case R.id.action_done:
				closePanel();
				item.setVisible(false);
				return true;
			case R.id.action_reset:
				showResetDialog();
				return true;
			case R.id.action_switch_view:
				gridMode = !gridMode;
				AnalyticsTracker.trackEvent(getActivity(),getString(R.string.ga_category_drugID),getString(R.string.ga_drudid_changeSearchResultView),gridMode?getString(R.string.ga_drudid_listView):getString(R.string.ga_drudid_cardView), 0);
				item.setIcon(gridMode ? R.drawable.ic_menu_grid : R.drawable.ic_menu_list);
				// updateViewState below rebuilds the adapter for the new mode and also scrolls to
				// savedFirstPosition.
				mDrugSearchRecyclerView.scrollToPosition(lastVisiblePosition);
				updateViewState();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		mImprintEditText.removeTextChangedListener(imprintTextWatcher);
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// While the filter pager is open the only action offered is Done; reset and view switching
		// appear once a search has criteria and no suggestions are showing.
		if (mViewPager.getVisibility() == View.VISIBLE) {
			menu.findItem(R.id.action_done).setVisible(true);
			menu.findItem(R.id.action_reset).setVisible(false);
			menu.findItem(R.id.action_switch_view).setVisible(false);
		} else {
			menu.findItem(R.id.action_done).setVisible(false);
			if (isCriteriaEmpty() || searchState == STATE_SUGGESTIONS) {
				menu.findItem(R.id.action_reset).setVisible(false);
				menu.findItem(R.id.action_switch_view).setVisible(false);
			} else {
				menu.findItem(R.id.action_reset).setVisible(true);
				menu.findItem(R.id.action_switch_view).setVisible(true);
				menu.findItem(R.id.action_switch_view).setIcon(gridMode ? R.drawable.ic_menu_grid : R.drawable.ic_menu_list);
			}
			menu.findItem(R.id.action_switch_view).setIcon(gridMode ? R.drawable.ic_menu_grid : R.drawable.ic_menu_list);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Records how deep the back stack is when this screen is shown, so cancelTasks can later
		// pop just the screens opened from here.
		backStackDepth = getActivity().getSupportFragmentManager().getBackStackEntryCount();
		// The watcher is added here and removed in onPause, so text changes made while paused
		// start no search.
		mImprintEditText.addTextChangedListener(imprintTextWatcher);
		updateViewState();

	}

	@Override
	public void onViewCreated(View view, final Bundle savedState) {
		super.onViewCreated(view, savedState);

		// Labels are rebuilt from tab selections, so any left from an earlier view are dropped.
		criteriaLabels.clear();

		mImprintEditText.setListener(new ClearableEditText.ClearListener() {
			@Override
			public void onClear() {
				// Clearing the text runs performSearch, which searches by the remaining filters or
				// resets the screen when none are left.
				performSearch();
			}
		});

		mImprintEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				onFocusChanged(hasFocus);
			}
		});

		// The keyboard's own word suggestions are turned off so they don't compete with the
		// imprint suggestion list.
		mImprintEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		mViewPager.setAdapter(pagerAdapter);
		mSlidingTabView.setViewPager(mViewPager);
		mSlidingTabView.setOnTabClickListener(this);

		layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mDrugSearchRecyclerView.setLayoutManager(layoutManager);
		layoutManager.setSmoothScrollbarEnabled(true);
		mDrugSearchRecyclerView.addOnScrollListener(new RecyclerView
				.OnScrollListener() {
			@Override
			public void onScrollStateChanged(final RecyclerView recyclerView,
											 final int newState) {
				// Image loading is paused while a fling settles and resumed in every other scroll
				// state, so images are not fetched for rows that scroll past quickly.
				if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
					ElsevierApplication.getInstance().getImageLoader().pause();
				} else {
					ElsevierApplication.getInstance().getImageLoader().resume();
				}
			}

			@Override
			public void onScrolled(final RecyclerView recyclerView,
								   final int dx, final int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Any real movement of the list dismisses the keyboard and text focus.
				if (dx != 0 || dy != 0) {
					mImprintEditText.clearFocus();
					KeyboardUtils.hideKeyboard(getActivity());
				}
				lastVisiblePosition = layoutManager
						.findLastVisibleItemPosition();
				final int first = layoutManager.findFirstVisibleItemPosition();
				final boolean scrollDown = dy > 0;
				// Example: the threshold is 0 and a downward scroll makes row 1 the first visible,
				// so the toolbar slides up; scrolling up slides it back and the threshold becomes
				// the first fully visible row, e.g. 3.
				if (scrollDown) {
					if (toolbarVisible && first > toolbarThreshold) {
						animateToolbar(mSearchToolBar, false, 500);
						toolbarVisible = !toolbarVisible;
					}
				} else {
					if (!toolbarVisible) {
						animateToolbar(mSearchToolBar, true, 500);
						toolbarVisible = !toolbarVisible;
					}
					toolbarThreshold = layoutManager
							.findFirstCompletelyVisibleItemPosition();
				}
			}
		});

		// A separate manager for the suggestions list, since the field manager is already attached
		// to the results list.
		final LinearLayoutManager layoutManager = new LinearLayoutManager
				(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		layoutManager.setSmoothScrollbarEnabled(true);
		mSuggestionsRecyclerView.setLayoutManager(layoutManager);
	}

	/**
	 * Called from the watcher only when text or filters are present. It has three paths: a chosen
	 * suggestion or any active filter runs a full search, three or more characters fetch
	 * suggestions, and shorter text hides the suggestion list.
	 */
	private void onSearchTextChanged(final String imprint) {
		cancelTasks();
		boolean animateToolbar = true;
		if (suppressSuggestions) {
			suppressSuggestions = false;
			mSuggestionsLayout.setVisibility(View.GONE);
			KeyboardUtils.hideKeyboard(getActivity());
			mImprintEditText.setFocusable(false);
			mImprintEditText.setFocusableInTouchMode(true);
			AnalyticsTracker.trackEvent(getActivity(),getString(R.string.ga_category_drugID),getString(R.string.ga_drudid_imprintsuggestionselected),imprint, 0);
			performSearch();
		} else if (!selectedCriteria.isEmpty()) {
			performSearch();
		} else if (imprint.length() >= 3) {
			//Start a search
			searchState = STATE_SUGGESTIONS;
			searchResults = null;
			resultCount = 0;
			updateViewState();
			showPlaceholder(PLACEHOLDER_GONE);
			// SqlQueries escapes the text itself, so the raw text is passed.
			final String query = SqlQueries.imprintQuery(imprint, selectedCriteria);
			final String names = SqlQueries.productNameQuery(imprint, selectedCriteria);
			cancelTasks();
			imprintSearchTask = new ImprintSearchTask(getActivity(), this);
			imprintSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query, names);
			// The tab strip slides away only while suggestions are being fetched and is shown
			// again in the other paths.
			animateToolbar = false;
		} else {
			mSuggestionsLayout.setVisibility(View.GONE);
			mSuggestionsRecyclerView.setAdapter(null);
		}
		animateToolbar(mSlidingTabView, animateToolbar, 300);
	}

	void onFocusChanged(final boolean hasFocus) {
		if (!hasFocus) {
			getActivity().invalidateOptionsMenu();
			KeyboardUtils.hideKeyboard(getActivity());
		}
	}

	/**
	 * Runs the query for all products in the tapped result's group; the rows come back as
	 * QUERY_PHYSICAL.
	 */
	private void searchByDrug(final ProductInfo drug) {
		final String query = SqlQueries.drugIdentificationQuery(drug);
		runQuery(QUERY_PHYSICAL, query);
	}

	/**
	 * Looks up one product by id; onQueryResult opens its detail screen when exactly one row
	 * matches.
	 */
	private void searchByCode(final String code) {
		final String query = SqlQueries.productQueryById(code);
		runQuery(QUERY_CODE, query);
	}

	private void showPlaceholder(final int resId) {
		if (resId == PLACEHOLDER_GONE) {
			mPlaceholderTextView.setVisibility(View.GONE);
		} else {
			// Any message replaces the results list, which is hidden while the message shows.
			mDrugSearchRecyclerView.setVisibility(View.GONE);
			mPlaceholderTextView.setText(resId);
			mPlaceholderTextView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCriteriaToggled(final int index) {
		getActivity().invalidateOptionsMenu();
		getActionBar().setTitle(getString(R.string.drug_identifier));
		showPlaceholder(PLACEHOLDER_GONE);
		mDrugSearchRecyclerView.setVisibility(View.GONE);
		// Opening a tab puts the screen into filter editing: results and placeholder are hidden,
		// the text box is disabled, and the tab strip switches to its taller active indicator
		// until resetSearchViews restores it.
		searchState = STATE_EDITING_CRITERIA;
		mImprintEditText.setEnabled(false);
		mSlidingTabView.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.drug_id_tab_indicator_height_active));
		mSlidingTabView.setUnderlineHeight(getResources().getDimensionPixelSize(R.dimen.drug_id_tab_underline_height_active));
		AnalyticsTracker.trackEvent(getActivity(),getString(R.string.ga_category_drugID),getString(R.string.ga_drudid_togglePhysicalCriteria),DrugIdentifierTab.TABS.get(index).toString(), 0);
	}

	@Override
	public void onItemLongClick(final View view, final int position) {
		Intent lightbox = new Intent(getActivity(),
				LightBoxActivity.class);
		savedFirstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		final List<? extends Parcelable> photos;
		// The photos come from the list on screen, which is the group list inside a product group
		// and the text results otherwise.
		if (searchState == STATE_PRODUCT_RESULTS) {
			photos = physicalResults.get(position).photos;
		} else {
			photos = searchResults.get(position).photos;
		}
		if (photos != null && photos.size() > 0) {
			lightbox.putParcelableArrayListExtra("drugreference",
					new ArrayList<>(photos));
			// When the long-pressed view is an image pager, the lightbox opens at the photo that
			// is showing.
			if (view instanceof ViewPager) {
				lightbox.putExtra("imageIndex",
						((ViewPager) view).getCurrentItem());
			}
			startActivity(lightbox);
			AnalyticsTracker.trackEvent(getActivity(),getString(R.string.ga_category_drugID),getString(R.string.ga_drudid_reportListViewLargeImage),"",0);
			getActivity().overridePendingTransition(R.anim
					.slide_in_from_bottom, R.anim.slide_out_to_bottom);
		} else {
			// A result without photos handles the long press as a normal tap.
			onItemClick(view, position);
		}
	}

	/**
	 * resultCount is set to the full row count even when no rows are read, so the placeholder
	 * logic can tell zero from too many. Rows are read only for counts from 1 to 250 inclusive,
	 * and the cursor is closed before returning.
	 */
	private ArrayList<ProductInfo> toDrugList(final Cursor cursor) {
		final ArrayList<ProductInfo> results = new ArrayList<>();
		if (cursor != null) {
			cursor.moveToFirst();
			resultCount = cursor.getCount();
			if (cursor.getCount() > 0 && cursor.getCount() <= 250) {
				do {
					results.add(new ProductInfo(getActivity(), cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return results;
	}

	@Override
	public void onQueryResult(final int type, final Cursor cursor) {
		switch (type) {
			case QUERY_TEXT:
				searchState = STATE_RESULTS;
				searchResults = toDrugList(cursor);
				resultCount = cursor.getCount();
				updateViewState();
				break;
			case QUERY_PHYSICAL:
				searchState = STATE_PRODUCT_RESULTS;
				physicalResults = toDrugList(cursor);
				resultCount = cursor.getCount();
				updateViewState();
				break;
			case QUERY_CODE:
				// A code lookup opens the detail screen only when exactly one product matches;
				// zero or several rows post a notice instead.
				if (cursor.getCount() == 1) {
					cursor.moveToFirst();
					final Product product = new Product(cursor);
					final Bundle productInfo = new Bundle();
					productInfo.putSerializable("ProductKey", product);
					AnalyticsTracker.trackEvent(getActivity(),getString(R.string.ga_category_drugID),getString(R.string.ga_drudid_productDetail),product.ProductName, 0);
					navigator.selectItemWithArgs(ProductDetailFragment.TAG, true, productInfo);
				} else {
					ProgressHelper.clearNotice(getActivity(),"Got 0 or >=2 results.");
				}
				cursor.close();
				break;
		}
	}

	/**
	 * Any running query or suggestion task is cancelled first, and screens stacked above this one
	 * are popped.
	 */
	private void runQuery(final int type, final String query) {
		cancelTasks();
		productQueryTask = new DatabaseQueryTask(getActivity(), type, "MainDB.db", DrugIdentifierFragment.this);
		productQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
	}

	private void showResults(final ArrayList<ProductInfo> drugs) {
		// A count of 0 or 250 and above leaves the list as it is, since updateViewState covers it
		// with a placeholder.
		if (searchResults == null || resultCount == 0 || resultCount >= 250) {
			return;
		}
		if (gridMode) {
			// The divider decoration is added once and kept in itemDecoration, so repeated redraws
			// in compact mode don't stack dividers.
			if (itemDecoration == null) {
				itemDecoration = new RecyclerDividerDecoration(getActivity());
				mDrugSearchRecyclerView.addItemDecoration(itemDecoration);
			}
			final DrugResultsAdapter adapter = new DrugResultsAdapter(drugs,
					DrugIdentifierFragment.this);
			mDrugSearchRecyclerView.setAdapter(adapter);
		} else {
			mDrugSearchRecyclerView.removeItemDecoration(itemDecoration);
			itemDecoration = null;
			final DrugCardAdapter adapter = new DrugCardAdapter(drugs,
					DrugIdentifierFragment.this);
			mDrugSearchRecyclerView.setAdapter(adapter);
		}
	}

	@Override
	@SuppressLint("ResourceAsColor")
	protected void configureActionBar(final ActionBar ab) {
		super.configureActionBar(ab);
		ActionBarStyler.setTitleWithColor(ab,
				getString(R.string.drug_identifier), android.R.color.white);
		ActionBarStyler.applyOrangeStyle(ab);
	}

	/**
	 * Called by a tab page with the filters chosen there; the tab's value text and
	 * selectedCriteria are keyed by the first filter's category.
	 */
	@Override
	public void onItemsSelected(final int tab, DrugFilterItem... filters) {
		final View tabView = pagerAdapter.getTabView(tab);
		final TextView value = (TextView) tabView.findViewById(R.id.drug_id_value_textview);
		final StringBuilder valueText = new StringBuilder();
		final StringBuilder valueCode = new StringBuilder();
		final DrugFilterItem firstFilter = filters[0];
		// Any "all" item in first place means no filter for that tab: the value shows the "all"
		// string and the tab's criterion is removed.
		if (firstFilter == DrugColor.ALL_COLORS
				|| firstFilter == DrugShape.ALL_SHAPES
				|| firstFilter == DrugDosage.ALL_DOSAGES
				|| firstFilter == DrugScoring.ALL_SCORING) {
			valueText.append(getResources().getString(R.string.all));
			if (selectedCriteria.containsKey(firstFilter.getCategory())) {
				selectedCriteria.remove(firstFilter.getCategory());
			}
		} else {
			String valueLabel = "";
			// Example: two colors with codes A and B give value text with the two titles on
			// separate lines, codes "'A','B'", and a label of the two toString values joined by
			// "-".
			for (final DrugFilterItem filterItem : filters) {
				if (valueText.length() > 0) {
					valueText.append(",\n");
					valueCode.append(",");
				}
				if(valueLabel.length() > 0)
				{
					valueLabel += "-";
				}
				valueLabel += filterItem.toString();

				valueText.append(getResources().getString(filterItem
						.getTitleRes()));
				if (filterItem.getCategory() == DrugIdentifierTab.SCORING) {
					valueCode.append(filterItem.getCode());
				} else {
					valueCode.append("'").append(filterItem.getCode()).append
							("'");
				}
			}
			selectedCriteria.put(firstFilter.getCategory(), valueCode
					.toString());
			criteriaLabels.put(firstFilter.getCategory(),valueLabel);

		}
		value.setText(valueText.toString());

	}

	/**
	 * Example: a count of 12 sets the title to "12" followed by the given string's text; a
	 * negative count shows the plain screen title. Each call also reports the count to analytics.
	 */
	private void setResultTitle(final int count, final int textResId) {
		if (count >= 0) {
			getActionBar().setTitle(count + getString(textResId));
		} else {
			getActionBar().setTitle(R.string.drug_identifier);
		}
		AnalyticsTracker.trackEvent(getActivity(),getString(R.string.ga_category_drugID),getString(R.string.ga_drudid_searchResultCount),Integer.toString(count), 0);
	}

	@Override
	public void onItemClick(final View view, final int position) {
		savedFirstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (searchState == STATE_PRODUCT_RESULTS) {
			// The state and count go back to the text results before the product lookup, so
			// returning from the detail screen lands on the text result list.
			searchState = STATE_RESULTS;
			resultCount = searchResults.size();
			searchByCode(physicalResults.get(position).productId);
		} else {
			final ProductInfo selected = searchResults.get(position);
			// A result standing for a group of more than one product opens the group list; a
			// single product goes straight to its detail screen.
			if (selected.groupCount > 1) {
				searchByDrug(selected);
			} else {
				searchByCode(selected.productId);
			}
		}
	}

	private void animateToolbar(final View view, final boolean visible, final
								int duration) {
		// Hiding moves the view up by its own measured height; showing moves it back to its
		// resting offset of 0.
		view.animate().translationY(visible ? 0 : -view.getMeasuredHeight()).setDuration(duration).setInterpolator(new DecelerateInterpolator()).start();
	}

	@Override
	public void onImprintsFound(final String[] imprints) {
		// Suggestions that arrive after the text was cut below three characters are dropped.
		if (mImprintEditText.getText().length() >= 3) {
			mDrugMatchView.setVisibility(View.GONE);
			// The suggestions get their own divider; itemDecoration belongs to the results list.
			if (mSuggestionsRecyclerView.getItemDecorationCount() == 0) {
				mSuggestionsRecyclerView.addItemDecoration(new RecyclerDividerDecoration(getActivity()));
			}
			final ImprintSuggestionAdapter adapter = new
					ImprintSuggestionAdapter(imprints, DrugIdentifierFragment.this);
			mSuggestionsRecyclerView.setAdapter(adapter);
			mSuggestionsTextView.setText(R.string.suggestions);
			mSuggestionsLayout.setVisibility(View.VISIBLE);
			mSuggestionsTextView.setVisibility(View.VISIBLE);
			mSuggestionsRecyclerView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A direct imprint match replaces the suggestion list with one match card; tapping the card
	 * opens that product by its id.
	 */
	@Override
	public void onDrugMatched(final ProductInfo drug) {
		mSuggestionsRecyclerView.setVisibility(View.GONE);
		mDrugSearchRecyclerView.setVisibility(View.GONE);
		mSuggestionsLayout.setVisibility(View.VISIBLE);
		mSuggestionsTextView.setText(R.string.drug_match);
		mDrugMatchView.bind(drug);
		mDrugMatchView.setVisibility(View.VISIBLE);
		mDrugMatchView.setClickable(true);
		AnalyticsTracker.trackEvent(getActivity(),getString(R.string.ga_category_drugID),getString(R.string.ga_drudid_imprintdirectmatch),drug.imprint, 0);
		mDrugMatchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				KeyboardUtils.hideKeyboard(getActivity());
				mImprintEditText.setFocusable(false);
				mImprintEditText.setFocusableInTouchMode(true);
				DrugIdentifierFragment.this.searchByCode(drug.productId);
			}
		});
	}

	@Override
	public void onImprintSelected(final CharSequence imprint) {
		// The flag must be set before setText, because the text change it causes reaches
		// onSearchTextChanged, which reads and clears it.
		suppressSuggestions = true;
		mSuggestionsLayout.setVisibility(View.GONE);
		mImprintEditText.setText(imprint);
	}

	/**
	 * Builds one tab view per entry of DrugIdentifierTab.TABS up front, each starting with its
	 * title and an "all" value, and creates the matching appearance pages on demand in getItem.
	 */
	private class DrugPagerAdapter extends FragmentPagerAdapter implements
			SlidingTabView.TabViewProvider {
		private final DrugAppearanceFragment[] fragments;
		private final View[] tabViews;

		public DrugPagerAdapter(final FragmentManager fm, LayoutInflater
				inflater) {
			super(fm);
			tabViews = new View[DrugIdentifierTab.TABS.size()];
			for (int i = 0; i < DrugIdentifierTab.TABS.size(); i++) {
				final View tabView = inflater.inflate(R.layout
						.drug_id_tab_view, mViewPager);
				final TextView title = (TextView) tabView.findViewById(R.id
						.drug_id_label_textview);
				title.setText(DrugIdentifierTab.TABS.get(i).getTitleRes());
				RobotoTypefaces.setUpTypeface(title, RobotoTypefaces.TYPEFACE_ROBOTO_REGULAR);
				final TextView value = (TextView) tabView.findViewById(R.id
						.drug_id_value_textview);
				value.setText(getResources().getString(R.string.all));
				RobotoTypefaces.setUpTypeface(value, RobotoTypefaces.TYPEFACE_ROBOTO_MEDIUM);
				tabViews[i] = tabView;
			}
			fragments = new DrugAppearanceFragment[tabViews.length];
		}

		@Override
		public View getTabView(final int position) {
			return tabViews[position];
		}

		@Override
		public int getCount() {
			return DrugIdentifierTab.TABS.size();
		}

		@Override
		public Fragment getItem(final int position) {
			// Each page is created once and cached with this fragment as its filter listener, so
			// resetSearch and the pager work on the same instances.
			if (fragments[position] == null) {
				fragments[position] = DrugAppearanceFragment.newInstance
						(position);
				fragments[position].setOnFilterSelectedListener
						(DrugIdentifierFragment.this);
			}
			return fragments[position];
		}

		@Override
		public CharSequence getPageTitle(final int position) {
			return getString(DrugIdentifierTab.TABS.get(position).getTitleRes
					());
		}
	}

	private final EditTextWatcher imprintTextWatcher = new EditTextWatcher
			(mImprintEditText,
					new EditTextWatcher.TextChangeCallback() {
						@Override
						public void onValueChanged(final EditText view,
												   final String value) {
							// With no text and no filters, the screen goes back to its start
							// message without querying; otherwise the new text goes to
							// onSearchTextChanged.
							if (isCriteriaEmpty()) {
								mSuggestionsLayout.setVisibility(View.GONE);
								animateToolbar(mSlidingTabView, true, 300);
								showPlaceholder(PLACEHOLDER_START);
								getActionBar().setTitle(getString(R.string.drug_identifier));
							} else {
								onSearchTextChanged(value);
							}
						}
					});
}
