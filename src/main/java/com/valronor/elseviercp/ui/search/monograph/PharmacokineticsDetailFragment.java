/*
 * Shows one pharmacokinetics entry. The title and HTML detail arrive in the arguments under
 * KEY_PHARMACOKINETIC_NAME and KEY_PHARMACOKINETIC_DETAIL, which PharmacokineticsListFragment
 * writes; the title goes into a TextView and the detail is rendered in a WebView. On resume it
 * reports one of two analytics screens, depending on whether the name matches the notes string.
 */
package com.valronor.elseviercp.ui.search.monograph;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.valronor.elseviercp.util.KeyboardUtils;

public class PharmacokineticsDetailFragment extends MonographFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Content is built only when the base class supplies no view; a view from the base keeps
        // whatever was loaded into it earlier.
        if (view == null) {
            view = inflater.inflate(R.layout.monograph_pharmacokinetics_detail_fragment, null, false);

            // The cast requires the parent fragment to be a MonographContainerFragment; any other
            // parent throws ClassCastException.
            host = (MonographContainerFragment) getParentFragment();

            // Display information passed via the fragment arguments.
            Bundle pharmacokinetic = getArguments();
            String name = pharmacokinetic.getString("KEY_PHARMACOKINETIC_NAME");
            String detail = pharmacokinetic.getString("KEY_PHARMACOKINETIC_DETAIL");

            TextView title = (TextView) view.findViewById(R.id.monograph_pharmacokinetic_detail_title);
            title.setText(name);

            WebView detailWebview = (WebView) view.findViewById(R.id.monograph_pharmacokinetic_detail_detail);
            String htmlString = KeyboardUtils.buildStyledHtml("Pharmacokinetics", detail);
            detailWebview.loadDataWithBaseURL("file:///android_asset/", htmlString, "text/html", "UTF-8", null);
        }

        return view;
    }

    @Override
    public int getTabPosition() {
        return 3;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getArguments() != null) {
            String pharmacokineticName = getArguments().getString("KEY_PHARMACOKINETIC_NAME");
            // The notes entry is recognised by its name alone: the list fragment's notes button
            // passes this same string resource as the name, and any other name counts as a detail.
            if (getString(R.string.pharmacokinetics_note).equals(pharmacokineticName)) {
                AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_PharmacokineticsNote));
            } else {
                AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_PharmacokineticsDetail));
            }
        }

    }
}
