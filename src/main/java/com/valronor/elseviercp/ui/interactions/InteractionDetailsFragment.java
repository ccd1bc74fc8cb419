/*
 * Shows one interaction taken from the arguments, with a professional tab and a consumer tab. When
 * onResume finds nothing loaded, or finds that onPause cut a query short, it reads the
 * interaction, wires both tabs, builds the restart dialog and runs the interaction's clinical
 * query on a thread pool. The query result refills interaction.entries and then calls bindView for
 * the tab that asked for it. A tab click calls bindView straight away. bindView logs an event,
 * marks the tab selected and fills the title, severity and notes, plus the rank and bulleted
 * clinical list on the professional tab. The options menu opens definitions or the restart dialog,
 * whose Continue goes back to the builder.
 */
package com.valronor.elseviercp.ui.interactions;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.callbacks.ContinueListener;
import com.valronor.elseviercp.model.DrugInteraction;
import com.valronor.elseviercp.model.InteractionBase;
import com.valronor.elseviercp.model.LifestyleInteraction;
import com.valronor.elseviercp.tasks.DatabaseQueryTask;
import com.valronor.elseviercp.ui.base.BaseFragment;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.valronor.elseviercp.util.DialogFactory;
import com.google.android.gms.analytics.HitBuilders;

import java.util.Locale;

import com.devspark.robototextview.RobotoTypefaces;
import com.devspark.robototextview.style.RobotoTypefaceSpan;

public class InteractionDetailsFragment extends BaseFragment
        implements View.OnClickListener,
        ContinueListener
{

    //region Fields
    public static final String CLASS_NAME = InteractionDetailsFragment.class.getName();
    /**
     * Read from the "DRUG_INTERACTION_OBJECT_KEY" argument on a reload. Each query result refills
     * its entries list, and bindView reads every field it shows from here.
     */
    private InteractionBase interaction;
    /**
     * The last query started by loadEntries, kept so onPause can cancel it while it is still
     * running.
     */
    private DatabaseQueryTask queryTask;
    /**
     * Set by onPause when it cancels a running query, so the next onResume reloads. Each onResume
     * clears it.
     */
    private boolean reloadOnResume;
    /**
     * Shown by the restart menu item; Continue leads to onContinue.
     */
    private AlertDialog.Builder restartDialog;
    //endregion

    //region Methods

    @Override public void onClick(View v)
    {
        // Only the two tab bars get this listener in onResume, so the clicked id picks the
        // professional or consumer tab.
        bindView(getView(), v.getId());
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // Clearing first leaves only the interactions menu items, whatever the menu held before.
        menu.clear();

        inflater.inflate(R.menu.ddi_interactions_menu, menu);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v == null)
        {
            // Inflated with a null parent, so no layout params from a container are applied to the
            // root.
            v = inflater.inflate(R.layout.ddi_interaction_details_tabs_fragment, null, false);

            // Set only on first inflation. The menu itself comes from onCreateOptionsMenu.
            setHasOptionsMenu(true);
        }
        return v;
    }

    @Override public void onContinue()
    {
        // Back to the builder (kept under its tag), which empties the report when it resumes.
        InteractionsBuilderFragment builder = (InteractionsBuilderFragment) getActivity().getSupportFragmentManager().findFragmentByTag(InteractionsBuilderFragment.CLASS_NAME);
        builder.clearRequested = true;
        navigator.selectItem(InteractionsBuilderFragment.CLASS_NAME, true);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        // Both ids come from ddi_interactions_menu. Any other item goes to the base class.
        if (R.id.action_show_ddi_definitions == item.getItemId())
        {
            navigator.selectItem(DefinitionsFragment.CLASS_NAME, true);
            return true;
        }
        if (R.id.action_restart_ddi_definitions == item.getItemId())
        {
            // The dialog is built in onResume whenever the screen loads its data.
            restartDialog.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override public void onPause()
    {
        // Only a query still running is cancelled. The flag then makes the next onResume start it
        // again.
        if (queryTask != null && queryTask.getStatus() == AsyncTask.Status.RUNNING)
        {
            queryTask.cancel(true);
            reloadOnResume = true;
        }

        super.onPause();
    }

    @Override public void onResume()
    {
        super.onResume();

        AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_DDIDetails));

        // Reload on the first resume, while interaction is still null, or after a cancelled query.
        // Otherwise the view keeps what it showed.
        if (interaction == null || reloadOnResume)
        {
            Bundle args = getArguments();

            if (args.containsKey("DRUG_INTERACTION_OBJECT_KEY"))
            {
                interaction = (InteractionBase) args.getSerializable("DRUG_INTERACTION_OBJECT_KEY");
            }

            // Listeners and the dialog are set here rather than in onCreateView, so they are
            // redone on every reload.
            getView().findViewById(R.id.ddi_tabbar_professional).setOnClickListener(this);
            getView().findViewById(R.id.ddi_tabbar_consumer).setOnClickListener(this);

            restartDialog = DialogFactory.buildRestartDialog(getActivity(), this);

            // A reload always opens on the professional tab, even if the consumer tab was showing
            // before the pause.
            loadEntries(R.id.ddi_tabbar_professional);
        }

        // Cleared after every resume, so a later resume with no cancelled query keeps the loaded
        // data.
        reloadOnResume = false;
    }

    private void loadEntries(final int viewId)
    {
        // The interaction supplies the SQL. The task is given request code 0 and "MainDB.db".
        String query = interaction.getClinicalQuery();

        queryTask = new DatabaseQueryTask(getActivity(), 0, "MainDB.db", new DatabaseQueryTask.DatabaseQueryCallback()
        {
            @Override public void onQueryResult(int request, Cursor cursor)
            {
                // Entries are replaced, not appended, so a reload after a pause does not duplicate
                // the bullets.
                interaction.entries.clear();

                while (cursor.moveToNext())
                {
                    // Each row adds its ClinicalManagementText column, in cursor order.
                    interaction.entries.add(cursor.getString(cursor.getColumnIndex("ClinicalManagementText")));
                }

                cursor.close();

                // viewId is the tab that asked for the load, so the result is drawn on that same
                // tab.
                bindView(getView(), viewId);
            }

            @Override public boolean isStale()
            {
                // The result counts as stale whenever the fragment has no view, since binding
                // needs getView().
                return getView() == null;
            }
        });

        // Runs on the shared thread pool rather than the serial default, so it does not queue
        // behind other AsyncTasks.
        queryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
    }

    private void bindView(View view, int viewId)
    {
        if (interaction == null)
        {
            loadEntries(viewId);
            return;
        }

        // The analytics entity id is the drug interaction id or the lifestyle concept id. Any
        // other subtype leaves it empty.
        String entityId = "";

        if (interaction instanceof DrugInteraction)
        {
            entityId = ((DrugInteraction) interaction).drugInteractionId;
        }
        else if (interaction instanceof LifestyleInteraction)
        {
            entityId = ((LifestyleInteraction) interaction).cpConceptId;
        }

        String tabLabel = "";

        // An id other than the two tabs leaves the label empty.
        switch (viewId)
        {
            case R.id.ddi_tabbar_professional:
                tabLabel = getString(R.string.ga_label_professional);
                break;

            case R.id.ddi_tabbar_consumer:
                tabLabel = getString(R.string.ga_label_consumer);
                break;
        }

        // Every bind sends a toggle-notes event with the tab label and entity id, including the
        // first one from a reload.
        HitBuilders.EventBuilder builder = AnalyticsTracker.newEventBuilder();
        builder.setCategory(getString(R.string.ga_category_ddi))
                .setAction(getString(R.string.ga_action_toggleNotes))
                .setLabel(tabLabel)
                .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_entityId), entityId);
        AnalyticsTracker.sendEvent(getActivity(), builder);

        View professionalTab = view.findViewById(R.id.ddi_tabbar_professional);
        View consumerTab = view.findViewById(R.id.ddi_tabbar_consumer);

        // One tab is marked selected and the other cleared. Other ids leave both as they are.
        switch (viewId)
        {
            case R.id.ddi_tabbar_professional:
                professionalTab.setSelected(true);
                consumerTab.setSelected(false);
                break;

            case R.id.ddi_tabbar_consumer:
                professionalTab.setSelected(false);
                consumerTab.setSelected(true);
                break;
        }

        TextView titleTextView = (TextView) view.findViewById(R.id.ddi_title_textview);
        SpannableString title = null;
        // A drug interaction is titled by its summary and a lifestyle one by its display name. The
        // Roboto Light span then covers the whole title.
        if (interaction instanceof DrugInteraction)
        {
            title = new SpannableString(interaction.getSummary());
        }
        else if (interaction instanceof LifestyleInteraction)
        {
            title = new SpannableString(interaction.getDisplayName());
        }
        else
        {
            title = new SpannableString("");
        }
        title.setSpan(new RobotoTypefaceSpan(getActivity(), RobotoTypefaces.TYPEFACE_ROBOTO_LIGHT), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleTextView.setText(title);

        TextView severityTextView = (TextView)view.findViewById(R.id.ddi_severity_textview);
        // Upper-cased with the device's default locale.
        severityTextView.setText(interaction.severityText.toUpperCase(Locale.getDefault()));
        // severityRanking is a numeric string, and parseInt throws if it is not numeric. Values 1
        // to 4 map to severe, major, moderate and minor colours, and any other number gets white;
        // for example "3" gives moderate.
        switch(Integer.parseInt(interaction.severityRanking))
        {
            case 1:

                severityTextView.setBackgroundResource(R.color.interaction_severe);
                break;

            case 2:

                severityTextView.setBackgroundResource(R.color.interaction_major);
                break;

            case 3:

                severityTextView.setBackgroundResource(R.color.interaction_moderate);
                break;

            case 4:

                severityTextView.setBackgroundResource(R.color.interaction_minor);
                break;

            default:

                severityTextView.setBackgroundResource(R.color.white_bg);
                break;
        }

        TextView documentationRankTitle = (TextView)view.findViewById(R.id.ddi_documentation_rank_title);
        TextView documentationRankDetail = (TextView)view.findViewById(R.id.ddi_documentation_rank_detail);
        TextView notesTitleTextView = (TextView)view.findViewById(R.id.notes_title);
        TextView notesDetailTextView = (TextView)view.findViewById(R.id.notes_details);
        TextView clinicalManagementTextView = (TextView)view.findViewById(R.id.clinical_management_title);
        ViewGroup contentLayout = (ViewGroup)view.findViewById(R.id.clinical_management_content_linearlayout);
        // Emptied on every bind, so switching tabs or reloading never stacks old bullets.
        contentLayout.removeAllViews();
        switch (viewId)
        {
            // The professional tab shows professional notes, the documentation rank, and one
            // bulleted TextView per entry.
            case R.id.ddi_tabbar_professional:

                notesTitleTextView.setText(getString(R.string.ddi_details_professional_notes));
                notesDetailTextView.setText(interaction.professionalNotes);
                documentationRankTitle.setVisibility(View.VISIBLE);
                documentationRankDetail.setVisibility(View.VISIBLE);
                documentationRankTitle.setText(getString(R.string.ddi_details_documentation_rank));
                documentationRankDetail.setText(interaction.documentationText);
                clinicalManagementTextView.setVisibility(View.VISIBLE);
                clinicalManagementTextView.setText(getString(R.string.ddi_details_clinical_management));

                for(String clinicalEntry: interaction.entries)
                {
                    TextView entryText = new TextView(getActivity());
                    entryText.setText("\u2022 " + clinicalEntry);
                    contentLayout.addView(entryText);
                }

                break;

            // The consumer tab shows consumer notes and hides the rank and clinical title. The
            // content layout stays empty because it was cleared above.
            case R.id.ddi_tabbar_consumer:

                notesTitleTextView.setText(getString(R.string.ddi_details_consumer_notes));
                notesDetailTextView.setText(interaction.consumerNotes);
                documentationRankTitle.setVisibility(View.GONE);
                documentationRankDetail.setVisibility(View.GONE);
                clinicalManagementTextView.setVisibility(View.GONE);

                break;
        }
    }
    //endregion

}//end class
