/*
 * Shows a fixed definitions screen and reveals its pregnancy risk section only when asked. The
 * flag for that section travels in the fragment arguments set by newInstance, and onCreateView
 * reads it back from there.
 */
package com.valronor.elseviercp.ui.search.monograph;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.ui.base.BaseFragment;
import com.valronor.elseviercp.util.AnalyticsTracker;

public class DefinitionsFragment extends BaseFragment {

    /**
     * The flag goes into the arguments bundle rather than a field because the framework keeps
     * arguments when it recreates the fragment, so onCreateView still finds it under the same key.
     */
    public static DefinitionsFragment newInstance(boolean monographHasRatingForPreg) {
        DefinitionsFragment frag = new DefinitionsFragment();
        Bundle args = new Bundle();
        args.putBoolean("EXTRA_SHOW_PREGNANCY_RATINGS", monographHasRatingForPreg);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        // The layout is inflated and the pregnancy flag checked only when the base class returns
        // no view; a view from the base is returned unchanged.
        view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            view = inflater.inflate(R.layout.monograph_pregnancy_rating_and_orange_book_definitions_fragment, null);

            // Show the pregnancy risk definitions when the monograph has a rating for pregnancy
            if (getArguments().getBoolean("EXTRA_SHOW_PREGNANCY_RATINGS")) {
                view.findViewById(R.id.pregnancy_risk_definitions_layout).setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_Definitions));
    }

}
