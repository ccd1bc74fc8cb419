/*
 * Lets the user tick lifestyle concepts to check against. selectedNames comes from the
 * "LIFESTYLE_LIST" argument. Each onResume queries the concept table on a thread pool, and
 * onQueryResult rebuilds the list and the ticked set from those names. Tapping a row toggles its
 * checkbox, adds the concept to or removes it from selected, and updates the title. Either button
 * logs an event and returns to the builder. Apply also gives the builder the new selection when
 * its names differ from those passed in.
 */
package com.valronor.elseviercp.ui.interactions;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.adapter.LifestyleConceptAdapter;
import com.valronor.elseviercp.pojo.LifestyleConceptMap;
import com.valronor.elseviercp.tasks.QueryTask;
import com.valronor.elseviercp.ui.base.BaseFragment;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;

public class LifestyleScreen extends BaseFragment
        implements
        QueryTask.QueryCallback,
        AdapterView.OnItemClickListener,
        View.OnClickListener
{

    //region Fields
    public static final String CLASS_NAME = LifestyleScreen.class.getName();
    ListView lifestyleList;
    LifestyleConceptAdapter adapter;
    TextView cancelButton;
    TextView applyButton;
    /**
     * Names of the concepts already chosen, from the arguments. They are read here but never
     * changed.
     */
    ArrayList<String> selectedNames;
    /**
     * Ticked concept maps, held as Object. onQueryResult reseeds it from selectedNames and
     * onItemClick edits it.
     */
    ArrayList<Object> selected;
    /**
     * Cancelled in onPause if it is still running.
     */
    QueryTask queryTask;
    //endregion

    //region Methods
    private void updateTitle()
    {
        TextView titleTextView = (TextView) getView().findViewById(R.id.ddi_edit_lifestyles_title_text);
        // The title reads add-lifestyle when nothing is ticked and edit-lifestyles otherwise.
        titleTextView.setText(selected.size() == 0 ? R.string.ddi_add_lifestyle : R.string.ddi_edit_lifestyles);
    }

    @Override public void onQueryResult(int request, Cursor cursor, boolean isStale)
    {
        ArrayList<LifestyleConceptMap> lifestyleMaps = new ArrayList<>();
        // Rebuilt from the names passed in, as the rows are drawn, so a second resume does not
        // add the preselected concepts twice.
        selected.clear();

        while (cursor.moveToNext())
        {
            LifestyleConceptMap conceptMap = new LifestyleConceptMap(cursor);
            lifestyleMaps.add(conceptMap);

            // Matched on CpConceptName. The same list of names is also handed to the adapter.
            if (selectedNames.contains(conceptMap.CpConceptName))
            {
                selected.add(conceptMap);
            }
        }

        cursor.close();

        // The adapter is made once. Later results replace its items in place, so the list keeps
        // the same adapter.
        if (adapter == null)
        {
            adapter = new LifestyleConceptAdapter(getActivity(), lifestyleMaps, selectedNames);

            lifestyleList.setAdapter(adapter);
        }
        else
        {
            adapter.clear();
            adapter.addAll(lifestyleMaps);
            adapter.notifyDataSetChanged();
        }

        updateTitle();
    }

    public void queryLifestyles()
    {
        queryTask = new QueryTask(getActivity(), true, -1, false, this);
        // GROUP BY CpConceptId yields one row per CpConceptId, and rowid is aliased to _id.
        queryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "SELECT DISTINCT rowid _id, * FROM LifestyleConceptMap GROUP BY CpConceptId;");
    }

    @Override public void onClick(View v)
    {
        // Only Apply can set this. Cancel falls through and logs the cancel event.
        boolean changes = false;

        switch (v.getId())
        {
            case R.id.ddi_edit_lifestyles_apply_button:
                ArrayList<String> names = new ArrayList<>();
                for (Object lifestyle : selected)
                {
                    names.add(((LifestyleConceptMap) lifestyle).CpConceptName);
                }
                // Compared as sets by size and containsAll. Passed [A, B] against ticked [B, A] is
                // no change, while [A, B] against [A] is a change.
                changes = !(selectedNames.size() == names.size() && selectedNames.containsAll(names));
                if (changes)
                {
                    // The builder is found by its tag and given the ticked concept maps.
                    InteractionsBuilderFragment builder = (InteractionsBuilderFragment) getActivity().getSupportFragmentManager().findFragmentByTag(InteractionsBuilderFragment.CLASS_NAME);
                    builder.onLifestylesChanged(selected);
                }
                break;
            default:
                break;
        }

        if (changes)
        {
            StringBuilder stringBuilder = new StringBuilder();

            // Joins the ConceptName values, not CpConceptName, with commas, so A and B give "A,B"
            // for the lifestyle-list dimension.
            for (int i = 0; i < selected.size(); i++)
            {
                stringBuilder.append(((LifestyleConceptMap) selected.get(i)).ConceptName);

                if (i < selected.size() - 1)
                {
                    stringBuilder.append(",");
                }
            }

            HitBuilders.EventBuilder builder = AnalyticsTracker.newEventBuilder();
            builder.setCategory(getString(R.string.ga_category_ddi))
                    .setAction(getString(R.string.ga_action_editLifestyles))
                    .setLabel(getString(R.string.ga_label_apply))
                    .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_lifestyleList), stringBuilder.toString());
            AnalyticsTracker.sendEvent(getActivity(), builder);
        }
        else
        {
            HitBuilders.EventBuilder builder = AnalyticsTracker.newEventBuilder();
            builder.setCategory(getString(R.string.ga_category_ddi))
                    .setAction(getString(R.string.ga_action_editLifestyles))
                    .setLabel(getString(R.string.ga_label_cancel));
            AnalyticsTracker.sendEvent(getActivity(), builder);
        }

        // Both buttons end by returning to the builder.
        navigator.selectItem(InteractionsBuilderFragment.CLASS_NAME, true);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v == null)
        {
            v = inflater.inflate(R.layout.ddi_edit_lifestyles_fragment, container, false);

            lifestyleList = (ListView) v.findViewById(R.id.lifestyles_list);
            lifestyleList.setOnItemClickListener(this);

            cancelButton = (TextView) v.findViewById(R.id.ddi_edit_lifestyles_cancel_button);
            cancelButton.setOnClickListener(this);

            applyButton = (TextView) v.findViewById(R.id.ddi_edit_lifestyles_apply_button);
            applyButton.setOnClickListener(this);

            // Created only when the base class gives no view, so a reused view keeps its list.
            selected = new ArrayList<>();
        }
        return v;
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        CheckBox checkbox = (CheckBox) view.findViewById(R.id.lifestyle_item_checkbox);
        TextView label = (TextView) view.findViewById(R.id.lifestyle_item_text);
        checkbox.toggle();
        // The list items and the entries in selected are the same instances from the last query,
        // so remove finds the concept ticked earlier.
        LifestyleConceptMap conceptMap = (LifestyleConceptMap) parent.getAdapter().getItem(position);
        if (checkbox.isChecked())
        {
            label.setTextColor(getResources().getColor(R.color.els_orange));
            selected.add(conceptMap);
        }
        else
        {
            label.setTextColor(getResources().getColor(R.color.dark_gray3));
            selected.remove(conceptMap);
        }

        updateTitle();
    }

    @Override public void onPause()
    {
        if (queryTask != null && queryTask.getStatus() == AsyncTask.Status.RUNNING)
        {
            queryTask.cancel(true);
        }

        super.onPause();
    }

    @Override public void onResume()
    {
        super.onResume();

        // Runs on every resume, which also resets selected to the names passed in.
        queryLifestyles();

        AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_DDIEditLifestyles));
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Read here, before onResume starts the query whose result needs it.
        selectedNames = getArguments().getStringArrayList("LIFESTYLE_LIST");
    }

    @Override public boolean hidesActionBar()
    {
        // The layout has its own title and buttons in place of the action bar.
        return true;
    }

    //endregion

}//end class
