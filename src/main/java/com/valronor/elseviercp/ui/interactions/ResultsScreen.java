/*
 * Shows the interaction report from the arguments as an expandable list grouped by severity
 * ranking. onCreateView reads the drug and lifestyle lists, builds the restart dialog and calls
 * populateList. populateList files both kinds of interaction into groups keyed by ranking, orders
 * the groups by key and expands them all. Tapping an interaction logs an event and opens the
 * details screen with that interaction as its argument. The options menu opens definitions or the
 * restart dialog, whose Continue returns to the builder.
 */
package com.valronor.elseviercp.ui.interactions;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.appcompat.app.ActionBar;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.adapter.InteractionListAdapter;
import com.valronor.elseviercp.callbacks.ContinueListener;
import com.valronor.elseviercp.model.DrugInteraction;
import com.valronor.elseviercp.model.InteractionBase;
import com.valronor.elseviercp.model.LifestyleInteraction;
import com.valronor.elseviercp.ui.base.BaseFragment;
import com.valronor.elseviercp.util.ActionBarStyler;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.valronor.elseviercp.util.DialogFactory;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ResultsScreen extends BaseFragment
        implements ContinueListener
{

    //region Fields
    public static final String CLASS_NAME = ResultsScreen.class.getName();
    ExpandableListView reportList;
    InteractionListAdapter adapter;
    /**
     * Read once from the arguments in onCreateView.
     */
    ArrayList<DrugInteraction> drugInteractions;
    ArrayList<LifestyleInteraction> lifestyleInteractions;
    /**
     * Maps each severityRanking string to its interactions, with drug interactions before
     * lifestyle ones within a group.
     */
    HashMap<String, ArrayList<Object>> groups;
    /**
     * Shown by the restart menu item; Continue leads to onContinue.
     */
    AlertDialog.Builder restartDialog;
    //endregion

    //region Methods

    private void populateList()
    {
        for (DrugInteraction interaction : drugInteractions)
        {
            // A group is created the first time its ranking appears. Drug interactions are filed
            // first, so they come before lifestyle ones in shared groups.
            if (!groups.containsKey(interaction.severityRanking))
            {
                groups.put(interaction.severityRanking, new ArrayList<>());
            }

            groups.get(interaction.severityRanking).add(interaction);
        }

        for (LifestyleInteraction interaction : lifestyleInteractions)
        {
            if (!groups.containsKey(interaction.severityRanking))
            {
                groups.put(interaction.severityRanking, new ArrayList<>());
            }

            groups.get(interaction.severityRanking).add(interaction);
        }

        ArrayList<ArrayList<Object>> sortedItems = new ArrayList<>();
        String keys[] = new String[groups.size()];
        groups.keySet().toArray(keys);
        // Keys sort as strings. One-digit rankings come out 1, 2, 3, 4, the order from severe to
        // minor colours in the details screen.
        Arrays.sort(keys);

        for (String key : keys)
        {
            sortedItems.add(groups.get(key));
        }

        // The adapter's groups follow the sorted key order.
        adapter = new InteractionListAdapter(getActivity(), sortedItems);

        reportList.setAdapter(adapter);

        // Every group is expanded at once, and the group click listener below keeps them expanded.
        for (int i = 0; i < adapter.getGroupCount(); i++)
        {
            reportList.expandGroup(i);
        }

        reportList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
            @Override public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
            {
                //Consume group clicks so the groups stay expanded.
                return true;
            }
        });

        reportList.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            @Override public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
            {
                InteractionListAdapter expAdapter = (InteractionListAdapter) parent.getExpandableListAdapter();
                Object item = expAdapter.getChild(groupPosition, childPosition);

                // Only interaction children open details. Any other child is ignored.
                if (item instanceof InteractionBase)
                {
                    InteractionBase interaction = (InteractionBase) item;

                    String entityId = "";
                    String label = "";

                    if (interaction instanceof DrugInteraction)
                    {
                        entityId = ((DrugInteraction) interaction).drugInteractionId;
                        label = getString(R.string.ga_label_drugdrug);
                    }
                    else if (interaction instanceof LifestyleInteraction)
                    {
                        entityId = ((LifestyleInteraction) interaction).cpConceptId;
                        label = getString(R.string.ga_label_druglifestyle);
                    }

                    HitBuilders.EventBuilder builder = AnalyticsTracker.newEventBuilder();
                    builder.setCategory(getString(R.string.ga_category_ddi))
                            .setAction(getString(R.string.ga_action_selectResult))
                            .setLabel(label)
                            .setValue(Integer.parseInt(interaction.severityRanking))
                            .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_entityId), entityId);
                    AnalyticsTracker.sendEvent(getActivity(), builder);

                    Bundle b = new Bundle();
                    // Passed under the key the details screen reads in onResume.
                    b.putSerializable("DRUG_INTERACTION_OBJECT_KEY", interaction);
                    navigator.selectItemWithArgs(InteractionDetailsFragment.CLASS_NAME, true, b);
                }

                // Returns false even after navigating, so the click is not reported as consumed.
                return false;
            }
        });
    }

    @Override protected void configureActionBar(ActionBar actionBar)
    {
        super.configureActionBar(actionBar);

        ActionBarStyler.setTitleResource(getActionBar(), R.string.home_interactions);
    }

    @Override public void onContinue()
    {
        // Back to the builder (kept under its tag), which empties the report when it resumes.
        InteractionsBuilderFragment builder = (InteractionsBuilderFragment) getActivity().getSupportFragmentManager().findFragmentByTag(InteractionsBuilderFragment.CLASS_NAME);
        builder.clearRequested = true;
        navigator.selectItem(InteractionsBuilderFragment.CLASS_NAME, true);
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        menu.clear();

        inflater.inflate(R.menu.ddi_interactions_menu, menu);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        if (v == null)
        {
            // Inflated with a null parent, so no layout params from a container are applied.
            v = inflater.inflate(R.layout.ddi_interactions_list_fragment, null, false);

            reportList = (ExpandableListView) v.findViewById(R.id.ddi_report_expandable_list);

            // A fresh map for each inflation, so populateList always starts from empty groups.
            groups = new HashMap<>();

            Bundle args = getArguments();

            //noinspection unchecked
            drugInteractions = (ArrayList<DrugInteraction>) args.getSerializable("DrugInteractionsListKey");
            //noinspection unchecked
            lifestyleInteractions = (ArrayList<LifestyleInteraction>) args.getSerializable("LifestyleInteractionsListKey");

            restartDialog = DialogFactory.buildRestartDialog(getActivity(), this);

            populateList();

            setHasOptionsMenu(true);
        }

        return v;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        if (R.id.action_show_ddi_definitions == item.getItemId())
        {
            navigator.selectItem(DefinitionsFragment.CLASS_NAME, true);
            return true;
        }
        if (R.id.action_restart_ddi_definitions == item.getItemId())
        {
            // Built in onCreateView on first inflation, alongside the list.
            restartDialog.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override public void onResume()
    {
        super.onResume();

        AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_DDIResults));

        getView().requestFocus();
    }

    //endregion

}//end class
