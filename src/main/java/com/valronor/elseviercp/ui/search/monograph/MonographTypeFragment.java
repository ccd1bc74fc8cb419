/*
 * Base for monograph tabs that carry an adult/pediatric toggle. On each resume it takes the
 * current monograph from the host container, writes its name and type into the host's title bar,
 * and shows the toggle only when the host holds more than one monograph. It then asks the subclass
 * to redraw through refreshContent. Tapping the toggle for the other type logs an analytics event,
 * replaces monograph with the host's monograph of that type, updates the label and colours, and
 * refreshes again. host must be set in onCreate before onResume runs, because bindMonograph reads
 * it.
 */
package com.valronor.elseviercp.ui.search.monograph;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.pojo.Monograph;
import com.valronor.elseviercp.util.ActionBarStyler;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.google.android.gms.analytics.HitBuilders;

public abstract class MonographTypeFragment extends MonographFragment implements View.OnClickListener {
    /**
     * Title bar found in the host's view by bindMonograph. It is null until then, or when the host
     * has no view, and a null value makes applyTitleColor do nothing.
     */
    private View titleBar;
    /**
     * Type label inside titleBar. bindMonograph looks it up and switchType rewrites it.
     */
    private TextView monographTypeText;

    /**
     * Colours the title bar from the monograph passed in: orange-dark for adult, blue-dark
     * otherwise. The action bar theme instead follows the field monograph, and a null field counts
     * as adult.
     */
    private void applyTitleColor(Monograph monograph) {
        // Returns early while the fragment has no view, when no monograph was given, or before
        // bindMonograph has found the title bar.
        if(getView() == null || monograph == null || titleBar == null) {
            return;
        }
        titleBar.setBackgroundColor(getResources().getColor(monograph.isAdultMonographType() ?
                R.color.els_orange_dark : R.color.els_blue_dark));

        boolean isAdultMonographType = this.monograph != null ? this.monograph.isAdultMonographType() : true;
        ActionBarStyler.applyTheme(getActionBar(), isAdultMonographType);
    }

    /**
     * Called from onClick with "0" for adult or "1" for pediatric. The event is built before
     * monograph is replaced, so its type and entity dimensions report the monograph being left.
     */
    protected void switchType(String type) {
        // The label defaults to adult, and only type "1" picks the pediatric label.
        String gaMonographType = getString(R.string.ga_label_adult);
        if("1".equals(type)) {
            gaMonographType = getString(R.string.ga_label_pediatric);
        } else if("1".equals(type)) {
            gaMonographType = getString(R.string.ga_label_adult);
        }
        HitBuilders.EventBuilder eb = AnalyticsTracker.newEventBuilder()
                .setCategory(getString(R.string.ga_category_monographs))
                .setAction(getString(R.string.ga_action_toggleAdultPediatric))
                .setLabel(gaMonographType)
                .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_monographType),
                        monograph.MonographType)
                .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_entityId),
                        monograph.CpNum);

        AnalyticsTracker.sendEvent(getActivity(), eb);

        // The host supplies the monograph of the requested type. type is then parsed as an index
        // into monographTypeToString, so it must be a digit string within that array.
        monograph = host.findMonographByType(type);
        monographTypeText.setText(Monograph.monographTypeToString[Integer.parseInt(type)]);
        // Runs after the swap so the colours follow the newly chosen type.
        applyTitleColor(monograph);
        refreshContent();
    }


    protected abstract void refreshContent();

    @Override
    public void onClick(View v) {
        // Both buttons update their selected state at once, but switchType runs only when the
        // chosen type differs from the current monograph's. A repeat tap therefore sends no event
        // and does not refresh.
        switch (v.getId()) {
            case R.id.monograph_type_toggle_tabbar_adult:
                getView().findViewById(R.id.monograph_type_toggle_tabbar_adult).setSelected(true);
                getView().findViewById(R.id.monograph_type_toggle_tabbar_pediatric).setSelected(false);
                if(!monograph.MonographType.equals("0")) {
                    switchType("0");
                }

                break;
            case R.id.monograph_type_toggle_tabbar_pediatric:
                getView().findViewById(R.id.monograph_type_toggle_tabbar_adult).setSelected(false);
                getView().findViewById(R.id.monograph_type_toggle_tabbar_pediatric).setSelected(true);
                if(!monograph.MonographType.equals("1")) {
                    switchType("1");
                }

                break;
        }
    }

    @Override
    public void onCreate(Bundle b){
        // host is set only when the parent is a MonographContainerFragment, and bindMonograph and
        // switchType both read it.
        super.onCreate(b);
        if(getParentFragment() instanceof MonographContainerFragment) {
            host = (MonographContainerFragment) getParentFragment();
        }
    }

    @Override
    public void onDestroy(){
        // Clears any target fragment before destruction so this fragment keeps no reference to it.
        setTargetFragment(null, -1);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds on every resume so the tab shows whatever monograph the host holds now.
        bindMonograph();
        applyTitleColor(monograph);
    }

    /**
     * The monograph is taken from the host in every case. The title bar and toggle steps run only
     * when the host has a view, and colouring and refreshContent run at the end either way.
     */
    protected void bindMonograph(){
        monograph = host.getMonograph();
        if(host.getView() != null) {
            titleBar = host.getView().findViewById(R.id.monograph_title_bar);
            if (titleBar != null) {
                ((TextView) titleBar.findViewById(R.id.monograph_title_bar_monograph_name))
                        .setText(monograph.Name);
                monographTypeText = ((TextView) titleBar.findViewById(R.id.monograph_title_bar_monograph_type));
                // MonographType is a numeric string used as an array index, e.g. "1" shows
                // monographTypeToString[1].
                monographTypeText.setText(Monograph.monographTypeToString[Integer.parseInt(monograph.MonographType)]);
            }
            // Listeners are attached on every bind; setting one again replaces the previous
            // listener.
            if(host.hasMultipleMonographs()) {
                getView().findViewById(R.id.monograph_type_toggle_tabbar_layout).setVisibility(View.VISIBLE);

                View adultButton = getView().findViewById(R.id.monograph_type_toggle_tabbar_adult);
                adultButton.setOnClickListener(this);

                View pediatricButton = getView().findViewById(R.id.monograph_type_toggle_tabbar_pediatric);
                pediatricButton.setOnClickListener(this);

                // Any type other than "0" selects the pediatric button.
                if(monograph.MonographType.equals("0")) {
                    adultButton.setSelected(true);
                    pediatricButton.setSelected(false);
                } else {
                    adultButton.setSelected(false);
                    pediatricButton.setSelected(true);
                }
            } else {
                getView().findViewById(R.id.monograph_type_toggle_tabbar_layout).setVisibility(View.GONE);
            }
        }
        applyTitleColor(monograph);
        refreshContent();
    }

    /**
     * Closes each cursor that has no rows, which a list leaves out.
     */
    protected static void closeEmptyCursors(Cursor... cursors) {
        // Only cursors with zero rows are closed; cursors with rows are left open for the caller.
        for (Cursor cursor : cursors) {
            if (cursor.getCount() == 0) {
                cursor.close();
            }
        }
    }

    /**
     * Closes the cursors of the list about to be replaced, grouped or flat.
     */
    protected void closeListCursors(ViewGroup listLayout) {
        // Only the first child of listLayout is examined. Calling changeCursor(null) on the
        // adapter closes the cursor it currently holds.
        View list = listLayout.getChildAt(0);
        // ExpandableListView is tested first because it extends ListView and would otherwise fall
        // into the flat-list branch.
        if (list instanceof ExpandableListView) {
            ((CursorTreeAdapter) ((ExpandableListView) list).getExpandableListAdapter()).changeCursor(null);
        } else if (list instanceof ListView) {
            ((CursorAdapter) ((ListView) list).getAdapter()).changeCursor(null);
        }
    }
}
