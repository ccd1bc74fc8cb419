/*
 * Shows a fixed definitions screen under the interactions title with an up arrow, and records a
 * screen view each time it resumes.
 */
package com.valronor.elseviercp.ui.interactions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.ui.base.BaseFragment;
import com.valronor.elseviercp.util.ActionBarStyler;
import com.valronor.elseviercp.util.AnalyticsTracker;

public class DefinitionsFragment extends BaseFragment {

    public static final String CLASS_NAME = DefinitionsFragment.class.getName();

    @Override protected void configureActionBar(ActionBar actionBar) {
        super.configureActionBar(actionBar);
        // The five flags go to the styler unchanged, and the up arrow is then also enabled
        // directly on the bar returned by getActionBar().
        ActionBarStyler.configureDisplay(actionBar, true, true, false, false, false);
        ActionBarStyler.setTitleResource(getActionBar(), R.string.home_interactions);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // A view from the base class is reused as is, so the definitions layout is inflated only
        // when the base supplies none.
        if (v == null) {
            v = inflater.inflate(R.layout.ddi_definitions_fragment, container, false);
        }

        return v;
    }

    @Override public void onResume() {
        super.onResume();

        AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_Definitions));
    }

}//end class
