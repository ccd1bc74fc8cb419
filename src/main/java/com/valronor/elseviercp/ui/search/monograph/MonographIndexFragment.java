/*
 * Shows the index page for one monograph: its name and type, a three-line overview, an optional
 * list of confused drug names, medguide and REMS markers, and a menu of sections filtered by an
 * adult or pediatric tab. loadMonograph starts the confused-names and additional-info queries side
 * by side. The confused-names callback then starts the menu query, whose result picks a tab and
 * calls updateContent to build the menu. Each task field is non-null only while its query is
 * pending, so isIdle doubles as a busy flag that every click handler checks first. Lifecycle
 * callbacks cancel pending queries and set needsReload so that onResume loads the page again.
 */
package com.valronor.elseviercp.ui.search.monograph;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.model.MonoMenuEntry;
import com.valronor.elseviercp.pojo.Monograph;
import com.valronor.elseviercp.pojo.MonographConfusedDrugName;
import com.valronor.elseviercp.tasks.DatabaseQueryTask;
import com.valronor.elseviercp.ui.base.BaseFragment;
import com.valronor.elseviercp.ui.interactions.InteractionsBuilderFragment;
import com.valronor.elseviercp.util.ActionBarStyler;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;

public class MonographIndexFragment extends BaseFragment implements View.OnClickListener {
	public static final String TAG = MonographIndexFragment.class.getName();

	/**
	 * Compared with the integer value of MonographType on both monographs and menu entries;
	 * onClick writes the same 1 and 0 directly into its SQL.
	 */
	public static int pediatricTypeValue = 1;
	public static int adultTypeValue = 0;

	/**
	 * Holds every menu row from the last menu query, of both types; updateContent filters it by
	 * tab, and the whole list is handed to the container fragment.
	 */
	ArrayList<MonoMenuEntry> menuItems;
	Monograph monograph;
	View tabBarLayout, adultTab, pediatricTab, selectedMenuView;
	TextView nameView, typeView, overviewTitleView;
	ViewGroup menuContainer;

	/**
	 * Each field is set when its query starts and reset to null in its own callback or on
	 * cancellation, which is the state isIdle reads.
	 */
	DatabaseQueryTask confusedNamesTask, confusedMonographTask, overviewTask, menuTask;

	DatabaseQueryTask additionalInfoTask;

    /**
     * Set when a page-building query was cancelled before it delivered, so onResume knows the page
     * is incomplete and must be loaded again.
     */
    private boolean needsReload = false;

	/**
	 * True only when none of the five tracked queries is outstanding; the compatibility query for
	 * menu item 16 is not stored in a field, so it never blocks input.
	 */
	private boolean isIdle() {
		return overviewTask == null
				&& confusedNamesTask == null
				&& confusedMonographTask == null
				&& menuTask == null && additionalInfoTask == null;
	}

	/**
	 * Needs menuItems already loaded and a live view, so it is only reached from onMenuItemsLoaded
	 * or from the overview query after a tab switch.
	 */
	private void updateContent() {
		nameView.setText(monograph.Name);
		// The parsed type indexes the label array, e.g. MonographType "1" selects
		// monographTypeToString[1]; a value outside the array would throw.
		int typeLookup = Integer.parseInt(monograph.MonographType);
		typeView.setText(Monograph.monographTypeToString[typeLookup]);

        TextView contentTextView = (TextView)getView().findViewById(R.id.monograph_index_overview_content);
        String descriptionNonHtml = monograph.DescriptionNonHtml;
        // Prefers the plain-text description and renders the HTML one only when the plain text is
        // null or empty.
        if (descriptionNonHtml != null && descriptionNonHtml.length() > 0) {
            contentTextView.setText(monograph.DescriptionNonHtml);
        } else {
            contentTextView.setText(Html.fromHtml(monograph.Description));
        }

        // Truncate the overview to three lines with an ellipsis
        if (contentTextView.getLineCount() > 3) {
            contentTextView.setLines(3);
            int lineEndIndex = contentTextView.getLayout().getLineEnd(2);
            // Cuts three characters before the end of the third line so the appended "..." fits in
            // their place; e.g. if line three ends at offset 180, characters 0 to 176 are kept
            // plus the dots.
            String text = contentTextView.getText().subSequence(0, lineEndIndex - 3) + "...";
            contentTextView.setText(text);
        }


        // Each entry goes into the slot menuOrder assigns to its menuItemId, so display order
        // follows menuOrder, not cursor order; two entries with the same id and type leave only
        // the later one.
        MonoMenuEntry[] menuEntriesArray = new MonoMenuEntry[MonoMenuEntry.menuOrder.size()];
		for (MonoMenuEntry mme : menuItems) {
			// The adult tab's selected state, set earlier by setSelectedMenuView, decides which
			// type of entries is kept.
			if (adultTab.isSelected()) {
				if (adultTypeValue == Integer.parseInt(mme.monographType)) {
					menuEntriesArray[(MonoMenuEntry.menuOrder.get(mme.menuItemId))] = mme;
				}
			} else {
				if (pediatricTypeValue == Integer.parseInt(mme.monographType)) {
					// Menu item 7 is left out of the pediatric menu
					if (Integer.parseInt(mme.menuItemId) != 7) {
						menuEntriesArray[(MonoMenuEntry.menuOrder.get(mme.menuItemId))] = mme;
					}
				}
			}
		}
		ArrayList<MonoMenuEntry> menu = new ArrayList<>();
		// Slots with no entry for the current tab stay null and are dropped here, compacting the
		// array into display order.
		for (MonoMenuEntry mme : menuEntriesArray) {
			if (mme != null) {
				menu.add(mme);
			}
		}

		// Cleared before filling so that a second call, for example after a tab switch, replaces
		// the rows instead of adding to them.
		menuContainer = (ViewGroup) getView().findViewById(R.id.monograph_index_content_layout);
		menuContainer.removeAllViews();

		for (final MonoMenuEntry entry : menu) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(R.layout.monograph_menu_item, null);

			((TextView) layout.findViewById(R.id.monograph_menu_item_text)).setText(entry.menuItemDescription);
			menuContainer.addView(layout);
            // Runs after each row is added; applyTheme recolors every row already in the
            // container, so the last call covers them all.
            applyTheme(monograph);

			// Menu item 16 stays hidden until its query returns rows
			if (Integer.parseInt(entry.menuItemId) == 16) {
				layout.setVisibility(View.GONE);
				// The task is kept in no field and its isStale always returns false, so it is
				// neither cancelled by the lifecycle methods nor counted by isIdle.
				IvCompatibilityAgentsFragment.CompatibilityQueryTask task = new IvCompatibilityAgentsFragment.CompatibilityQueryTask(getActivity(), 0, "MainDB.db", new DatabaseQueryTask.DatabaseQueryCallback() {
					@Override
					public boolean isStale() {
						return false;
					}

					@Override
					public void onQueryResult(int accessor, Cursor result) {
						if (result.getCount() > 0) {
							layout.setVisibility(View.VISIBLE);
						}
					}
				});
				task.setSkipProgress(true);
				task.runQuery(monograph.CpNum);
			}

			bindMenuItemClick(layout, entry);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// When the base class hands back an existing view, inflation and the first load are
		// skipped, and the page is refreshed only if onResume finds needsReload set.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (view == null) {
			view = inflater.inflate(R.layout.monograph_index_fragment, container, false);
			tabBarLayout = view.findViewById(R.id.monograph_type_toggle_tabbar_layout);
			adultTab = view.findViewById(R.id.monograph_type_toggle_tabbar_adult);
			adultTab.setOnClickListener(this);

			pediatricTab = view.findViewById(R.id.monograph_type_toggle_tabbar_pediatric);
			pediatricTab.setOnClickListener(this);

			nameView = (TextView) view.findViewById(R.id.monograph_name);
			typeView = (TextView) view.findViewById(R.id.monograph_type);
			overviewTitleView = (TextView) view.findViewById(R.id.monograph_index_overview_title);
			view.findViewById(R.id.monograph_index_overview_section).setOnClickListener(this);

			// The caller must supply a Monograph under "MonographKey"; onResume reads the same
			// argument when it reloads.
			Monograph chosenMono = (Monograph) getArguments().getSerializable("MonographKey");
			loadMonograph(chosenMono);
            needsReload = false;

			nameView.setText(chosenMono.Name);
		}
		setHasOptionsMenu(true);

		return view;
	}

	@Override
	public void onDestroyView() {
		// Only the overview query is cancelled without setting needsReload; the other four build
		// the page content, so losing any of them marks the page for reload.
		if (overviewTask != null) {
			overviewTask.cancel(true);
			overviewTask = null;
		}

		if (confusedNamesTask != null) {
			confusedNamesTask.cancel(true);
			confusedNamesTask = null;
            needsReload = true;
		}

		if (confusedMonographTask != null) {
			confusedMonographTask.cancel(true);
			confusedMonographTask = null;
            needsReload = true;
		}

		if (menuTask != null) {
			menuTask.cancel(true);
			menuTask = null;
            needsReload = true;
		}

		if (additionalInfoTask != null) {
			additionalInfoTask.cancel(true);
			additionalInfoTask = null;
            needsReload = true;
		}
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		// Unlike onDestroyView, a task forces a reload here only if it is still RUNNING; a task in
		// any other state is just dropped from its field.
		if (overviewTask != null) {
			overviewTask.cancel(true);
			overviewTask = null;
		}
		if (confusedNamesTask != null) {
            if(confusedNamesTask.getStatus() == AsyncTask.Status.RUNNING) {
                confusedNamesTask.cancel(true);
                needsReload = true;
            }
            confusedNamesTask = null;

		}
		if (confusedMonographTask != null) {
            if(confusedMonographTask.getStatus() == AsyncTask.Status.RUNNING) {
                confusedMonographTask.cancel(true);
                needsReload = true;
            }
			confusedMonographTask = null;
		}
		if (menuTask != null) {
            if(menuTask.getStatus() == AsyncTask.Status.RUNNING) {
                menuTask.cancel(true);
                needsReload = true;
            }
			menuTask = null;
		}

		if (additionalInfoTask != null) {
            if(additionalInfoTask.getStatus() == AsyncTask.Status.RUNNING) {
                additionalInfoTask.cancel(true);
                needsReload = true;
            }
			additionalInfoTask = null;
		}

		super.onPause();
	}

    @Override
    public void onResume(){
        super.onResume();
	    AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_MonographIndex));

        // Reloads the monograph passed in the arguments, so a monograph opened through a confused
        // name is replaced by the original one.
        if(needsReload) {
            Monograph chosenMono = (Monograph) getArguments().getSerializable("MonographKey");
            loadMonograph(chosenMono);
        }
        getActivity().invalidateOptionsMenu();
        applyTheme(monograph);
    }

	/**
	 * Clears needsReload first and replaces the current monograph, then starts two parallel
	 * queries keyed by CpNum; the menu query waits for the confused-names result.
	 */
	private void loadMonograph(Monograph chosenMono) {
        needsReload = false;
		monograph = chosenMono;

		String queryString = "SELECT rowid _id, * FROM MonographConfusedDrugName " + "WHERE CpNum = "
				+ chosenMono.CpNum;

		confusedNamesTask = new DatabaseQueryTask(getActivity(), 0, "MainDB.db", new DatabaseQueryTask.DatabaseQueryCallback() {
			@Override
			public boolean isStale() {
				// Reports the callback as stale once the fragment no longer has a view, since the
				// result handlers all call getView().
				return getView() == null;
			}

			@Override
			public void onQueryResult(int accessor, Cursor result) {
				// With rows, the button is shown and the list is filled but left collapsed (see
				// the end of this branch); with none, both are cleared and the button hidden.
				if (result.getCount() > 0) {
					final View cnButton = getView().findViewById(R.id.monograph_confused_names_button);
					cnButton.setVisibility(View.VISIBLE);
					cnButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							final ViewGroup cnIndex = (ViewGroup) getView().findViewById(
									R.id.monograph_confused_names_container);
							// Each press flips the container between shown and hidden and sends an
							// open or close analytics event with the monograph's type and CpNum.
							if (cnIndex.getVisibility() != View.VISIBLE) {

								HitBuilders.EventBuilder builder = AnalyticsTracker.newEventBuilder();
								builder.setCategory(getString(R.string.ga_category_monographs))
										.setAction(getString(R.string.ga_action_toggleShowConfusedNames))
										.setLabel(getString(R.string.ga_label_open))
										.setCustomDimension(getResources().getInteger(R.integer.ga_dimension_monographType), monograph.MonographType)
										.setCustomDimension(getResources().getInteger(R.integer.ga_dimension_entityId), monograph.CpNum);
								AnalyticsTracker.sendEvent(getActivity(), builder);

								cnIndex.setVisibility(View.VISIBLE);
							} else {

								HitBuilders.EventBuilder builder = AnalyticsTracker.newEventBuilder();
								builder.setCategory(getString(R.string.ga_category_monographs))
										.setAction(getString(R.string.ga_action_toggleShowConfusedNames))
										.setLabel(getString(R.string.ga_label_close))
										.setCustomDimension(getResources().getInteger(R.integer.ga_dimension_monographType), monograph.MonographType)
										.setCustomDimension(getResources().getInteger(R.integer.ga_dimension_entityId), monograph.CpNum);
								AnalyticsTracker.sendEvent(getActivity(), builder);

								cnIndex.setVisibility(View.GONE);
							}
						}
					});

					LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					ViewGroup contentsContainer = (ViewGroup) getView().findViewById(
							R.id.monograph_confused_names_container);
					contentsContainer.removeAllViews();

					while (result.moveToNext()) {
						// Built from the current cursor row; its Confused_CpNum is what the item's
						// click handler looks up.
						final MonographConfusedDrugName name = new MonographConfusedDrugName(result);
						final View item = inflater.inflate(R.layout.monograph_confused_name_layout, null);
						((TextView) item.findViewById(R.id.monograph_confused_name_textview)).setText(result
								.getString(result.getColumnIndex("ConfusedDrugName")));
						item.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// A tap while any load is pending is ignored, which also stops two
								// confused-monograph lookups from running at once.
								if (!isIdle()) {
									return;
								}

								String queryString = "SELECT * FROM Monograph " + "WHERE CpNum = "
										+ name.Confused_CpNum;

								confusedMonographTask = new DatabaseQueryTask(getActivity(),
										0, "MainDB.db", new DatabaseQueryTask.DatabaseQueryCallback() {
									@Override
									public boolean isStale() {
										return getView() == null;
									}

									@Override
									public void onQueryResult(int accessor, Cursor result) {

										HitBuilders.EventBuilder builder = AnalyticsTracker.newEventBuilder();
										builder.setCategory(getString(R.string.ga_category_monographs))
												.setAction(getString(R.string.ga_action_selectConfusedDrug))
												.setLabel(name.ConfusedDrugName)
												.setCustomDimension(getResources().getInteger(R.integer.ga_dimension_monographType), monograph.MonographType)
												.setCustomDimension(getResources().getInteger(R.integer.ga_dimension_entityId), monograph.CpNum);
										AnalyticsTracker.sendEvent(getActivity(), builder);

										// A match restarts the whole load chain for the confused
										// monograph; no match leaves the page as it was. The
										// analytics event is sent either way.
										if (result.getCount() > 0) {
											result.moveToFirst();
											Monograph chosenMono = new Monograph(result);
											loadMonograph(chosenMono);
										}

										confusedMonographTask = null;
									}
								});

								confusedMonographTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queryString);
							}
						});

						contentsContainer.addView(item);
					}
					// The list starts collapsed; the button above toggles it.
					contentsContainer.setVisibility(View.GONE);
				} else {
					ViewGroup contentsContainer = ((ViewGroup) getView().findViewById(
							R.id.monograph_confused_names_container));
					contentsContainer.removeAllViews();
					getView().findViewById(R.id.monograph_confused_names_button).setVisibility(View.GONE);
				}

				// Started inside this callback so menuTask is set before confusedNamesTask is
				// cleared below, keeping isIdle false from start to the end of the menu load.
				String menuQuery = MonoMenuEntry.monoMenuQuery + " WHERE m.CpNum = " + chosenMono.CpNum
						+ MonoMenuEntry.monoMenuSuffix;

				menuTask = new DatabaseQueryTask(getActivity(), 0, "MainDB.db", new DatabaseQueryTask.DatabaseQueryCallback() {

					@Override
					public boolean isStale() {
                        return getView() == null;
					}

					@Override
					public void onQueryResult(int accessor, Cursor result) {
						onMenuItemsLoaded(result);
						menuTask = null;
					}
				});

				menuTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, menuQuery);

				confusedNamesTask = null;
			}
		});

		confusedNamesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queryString);

		// Runs at the same time as the confused-names query and touches only the medguide and REMS
		// markers.
		queryString = "Select * FROM MonographAdditionalInfo Where CpNum = " + chosenMono.CpNum;
		additionalInfoTask = new DatabaseQueryTask(getActivity(), 0, "MainDB.db", new DatabaseQueryTask.DatabaseQueryCallback() {
			@Override
			public boolean isStale() {
				return getView() == null;
			}

			@Override
			public void onQueryResult(int accessor, Cursor result) {
				// Only the first row is read; with no row both markers keep whatever visibility
				// they already had.
				if(result.moveToNext()) {
					if (result.getInt(result.getColumnIndex("HasMedGuides")) > 0) {
						getView().findViewById(R.id.monograph_medguides).setVisibility(View.VISIBLE);
					} else {
						getView().findViewById(R.id.monograph_medguides).setVisibility(View.GONE);
					}
					if (result.getInt(result.getColumnIndex("HasRems")) > 0) {
						getView().findViewById(R.id.monograph_rem).setVisibility(View.VISIBLE);
					} else {
						getView().findViewById(R.id.monograph_rem).setVisibility(View.GONE);
					}
				}
				additionalInfoTask = null;
			}
		});

		additionalInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queryString);
	}

	@Override
	protected void configureActionBar(ActionBar actionBar) {
		super.configureActionBar(actionBar);
		// Before a monograph is set, the adult styling is used.
		ActionBarStyler.applyTheme(actionBar, monograph == null || monograph.isAdultMonographType());
	}

	/**
	 * Called via menuTask when a Cursor is returned that
	 * contains the menu items.
	 */
	public void onMenuItemsLoaded(Cursor result) {

		// The cursor is fully read into menuItems and closed here, so later code works only from
		// the list.
		menuItems = new ArrayList<>();
		while (result.moveToNext()) {
			MonoMenuEntry mme = new MonoMenuEntry(result);
			menuItems.add(mme);
		}
		result.close();

		boolean hasAdult = false;
		boolean hasPediatric = false;
		for (MonoMenuEntry mme : menuItems) {
			if (!hasAdult && adultTypeValue == Integer.parseInt(mme.monographType)) {
				hasAdult = true;
			}
			if (!hasPediatric && pediatricTypeValue == Integer.parseInt(mme.monographType)) {
				hasPediatric = true;
			}
		}
		// Both types present shows the tab bar and selects the tab matching the monograph, e.g.
		// MonographType "1" selects pediatric. Otherwise the bar is hidden and the only available
		// type is selected, with adult also used when there are no rows.
		if(hasAdult && hasPediatric) {
			tabBarLayout.setVisibility(View.VISIBLE);
			if(adultTypeValue == Integer.parseInt(monograph.MonographType)) {
				setSelectedMenuView(adultTab);
			} else {
				setSelectedMenuView(pediatricTab);
			}
		} else {

			if(hasPediatric) {
				setSelectedMenuView(pediatricTab);
			} else {
				setSelectedMenuView(adultTab);
			}
			tabBarLayout.setVisibility(View.GONE);
		}
		updateContent();
	}

	/**
	 * Taps are ignored while a load is pending; each tap either opens the interactions builder or
	 * the container fragment on the chosen section.
	 */
	private void bindMenuItemClick(View menuItemView, final MonoMenuEntry menuEntry) {
		menuItemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if (!isIdle()) {
					return;
				}

				// Item 8 opens the interactions builder with no arguments and sends no analytics
				// event.
				if(Integer.parseInt(menuEntry.menuItemId) == 8) {
					navigator.selectItemWithArgs(InteractionsBuilderFragment.CLASS_NAME, true, null);
				} else {
					HitBuilders.EventBuilder builder = AnalyticsTracker.newEventBuilder();
					builder.setCategory(getString(R.string.ga_category_monographs))
							.setAction(getString(R.string.ga_action_selectIndexMenu))
							.setLabel(menuEntry.menuItemDescription)
							.setCustomDimension(getResources().getInteger(R.integer.ga_dimension_monographType), monograph.MonographType)
							.setCustomDimension(getResources().getInteger(R.integer.ga_dimension_entityId), monograph.CpNum);
					AnalyticsTracker.sendEvent(getActivity(), builder);

					Bundle args = new Bundle();
					args.putSerializable("MENU_ITEMS_KEY", menuItems);
					args.putSerializable("MONOGRAPH_KEY", monograph);
					args.putSerializable("SELECTED_MENU_ITEM_KEY", menuEntry);

					navigator.selectItemWithArgs(MonographContainerFragment.TAG, true, args);
				}
			}
		});
	}

	@Override
	public void onClick(final View view) {
        if (!isIdle()) {
			return;
		}

		// The overview section opens the container fragment with a placeholder entry whose
		// menuItemId is -1 instead of a real menu row.
		if (view.getId() == R.id.monograph_index_overview_section) {

			HitBuilders.EventBuilder builder = AnalyticsTracker.newEventBuilder();
			builder.setCategory(getString(R.string.ga_category_monographs))
					.setAction(getString(R.string.ga_action_selectIndexMenu))
					.setLabel(getString(R.string.ga_label_overview))
					.setCustomDimension(getResources().getInteger(R.integer.ga_dimension_monographType), monograph.MonographType)
					.setCustomDimension(getResources().getInteger(R.integer.ga_dimension_entityId), monograph.CpNum);
			AnalyticsTracker.sendEvent(getActivity(), builder);

			MonoMenuEntry mme = new MonoMenuEntry();
			mme.menuItemId = Integer.toString(-1);

			Bundle args = new Bundle();
			args.putSerializable("MENU_ITEMS_KEY", menuItems);
			args.putSerializable("MONOGRAPH_KEY", monograph);
			args.putSerializable("SELECTED_MENU_ITEM_KEY", mme);

			navigator.selectItemWithArgs(MonographContainerFragment.TAG, true, args);
		} else {
			// Any other click comes from a tab: the tab is selected first, then the same CpNum is
			// reloaded for that tab's type, e.g. CpNum 42 on pediatric gives "SELECT * FROM
			// Monograph WHERE CpNum = 42 AND MonographType = 1".
			setSelectedMenuView(view);
			String queryString = "SELECT * FROM Monograph WHERE CpNum = " + monograph.CpNum + ";";

			if (pediatricTab.isSelected()) {
				queryString = queryString.replace(";", " AND MonographType = 1");
			} else {
				queryString = queryString.replace(";", " AND MonographType = 0");
			}

			if (overviewTask != null) {
				overviewTask.cancel(true);
			}

			overviewTask = new DatabaseQueryTask(getActivity(), 0, "MainDB.db", new DatabaseQueryTask.DatabaseQueryCallback() {
				@Override
				public boolean isStale() {
					return getView() == null;
				}

				@Override
				public void onQueryResult(int accessor, Cursor result) {

					// With no row for that type the current monograph is kept, but the menu is
					// still rebuilt for the newly selected tab.
					if (result.moveToNext()) {
						monograph = new Monograph(result);
					}
					updateContent();
					overviewTask = null;
				}
			});

			overviewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queryString);
		}
	}

	/**
	 * Keeps one view selected at a time; updateContent reads the adult tab's selected state to
	 * filter the menu.
	 */
	private void setSelectedMenuView(View view) {
		if(selectedMenuView != null) {
			selectedMenuView.setSelected(false);
		}

		selectedMenuView = view;
		selectedMenuView.setSelected(true);
	}

    /**
     * Adult monographs get orange, all others blue; nothing is done without a view, because every
     * recolored element is found through it.
     */
    public void applyTheme(Monograph monograph) {
        if (getView() == null)
            return;

        int typeColor, typeDarkColor;
        if (Integer.parseInt(monograph.MonographType) == adultTypeValue) {
            typeColor = getActivity().getResources().getColor(R.color.els_orange);
            typeDarkColor = getActivity().getResources().getColor(R.color.els_orange_dark);
        }
        else {
            typeColor = getActivity().getResources().getColor(R.color.els_blue);
            typeDarkColor = getActivity().getResources().getColor(R.color.els_blue_dark);
        }
        refreshActionBar();

        getView().findViewById(R.id.monograph_confused_names_button).setBackgroundColor(typeDarkColor);

	    overviewTitleView.setTextColor(typeDarkColor);

        typeView.setTextColor(typeColor);

	    // menuContainer is null until the first updateContent; only LinearLayout rows are
	    // recolored.
	    if(menuContainer != null) {
		    for(int i = 0; i < menuContainer.getChildCount(); i++) {
			    View child = menuContainer.getChildAt(i);
			    if(child instanceof LinearLayout) {
				    ((TextView)(child.findViewById(R.id.monograph_menu_item_text))).setTextColor(typeDarkColor);
			    }
		    }
	    }
    }

}
